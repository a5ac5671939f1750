/*
 * Dagger members-injection binding for LoginExternalView. attach looks up the Bus and
 * StatisticsManager bindings by key through the linker. getDependencies reports both as members
 * dependencies. injectMembers copies their current instances into the view's protected fields.
 * attach must run before injectMembers, because both binding fields stay null until then.
 */
package com.obrera.library.widget;

import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding
 */
public final class LoginExternalView$$InjectAdapter extends Binding<LoginExternalView> {
    private Binding<Bus> bus;
    private Binding<StatisticsManager> statisticsManager;

    public LoginExternalView$$InjectAdapter() {
        // There is no provide key and no singleton flag, and the members-prefixed key means this
        // binding only fills fields of an existing view.
        super(null, "members/com.obrera.library.widget.LoginExternalView", false, LoginExternalView.class);
    }

    @Override
    public void attach(Linker linker) {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LoginExternalView.class, getClass().getClassLoader());
        statisticsManager = (Binding<StatisticsManager>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsManager", LoginExternalView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(bus);
        injectMembersBindings.add(statisticsManager);
    }

    @Override
    public void injectMembers(LoginExternalView object) {
        object.bus = bus.get();
        object.statisticsManager = statisticsManager.get();
    }
}
