/*
 * Dagger members-injection binding for NumberPickerView. attach looks up the Formatter binding by
 * key through the linker, getDependencies lists it, and injectMembers sets the view's formatter
 * field from it, so attach must come first.
 */
package com.obrera.library.widget;

import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection binding
 */
public final class NumberPickerView$$InjectAdapter extends Binding<NumberPickerView> {
    private Binding<Formatter> formatter;

    public NumberPickerView$$InjectAdapter() {
        // The members-only key, with no provide key and no singleton flag, means this binding only
        // fills fields of an existing view.
        super(null, "members/com.obrera.library.widget.NumberPickerView", false, NumberPickerView.class);
    }

    @Override
    public void attach(Linker linker) {
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", NumberPickerView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(formatter);
    }

    @Override
    public void injectMembers(NumberPickerView object) {
        object.formatter = formatter.get();
    }
}
