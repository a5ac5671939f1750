/*
 * Dagger binding that builds StatisticsManager. attach asks the linker for the
 * StatisticsBackendFactory binding, getDependencies reports it to the graph, and get constructs a
 * new manager from the factory's instance. attach must run before get, since factory stays null
 * until then.
 */
package com.obrera.library.model.manager.statistics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatisticsManager$$InjectAdapter extends Binding<StatisticsManager> {
    private Binding<StatisticsBackendFactory> factory;

    public StatisticsManager$$InjectAdapter() {
        // The third argument marks the binding as singleton-scoped, matching the @Singleton on the
        // class.
        super("com.obrera.library.model.manager.statistics.StatisticsManager", "members/com.obrera.library.model.manager.statistics.StatisticsManager", true, StatisticsManager.class);
    }

    @Override
    public void attach(Linker linker) {
        factory = (Binding<StatisticsBackendFactory>) linker.requestBinding("com.obrera.library.model.manager.statistics.StatisticsBackendFactory", StatisticsManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(factory);
    }

    @Override
    public StatisticsManager get() {
        // A new manager is created on each call; the factory binding supplies the backend source.
        StatisticsManager result = new StatisticsManager(factory.get());
        return result;
    }
}
