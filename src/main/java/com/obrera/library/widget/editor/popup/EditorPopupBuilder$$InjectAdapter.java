/*
 * Dagger binding that supplies an EditorPopupBuilder by calling its no-argument constructor. It
 * asks for no dependencies, so get() works without any attach step, and the third constructor
 * argument marks the binding as a singleton.
 */
package com.obrera.library.widget.editor.popup;

import dagger.internal.Binding;

/**
 * Dagger binding that creates {@link EditorPopupBuilder} instances.
 */
public final class EditorPopupBuilder$$InjectAdapter extends Binding<EditorPopupBuilder> {

    public EditorPopupBuilder$$InjectAdapter() {
        super("com.obrera.library.widget.editor.popup.EditorPopupBuilder",
              "members/com.obrera.library.widget.editor.popup.EditorPopupBuilder",
              true,
              EditorPopupBuilder.class);
    }

    /**
     * Returns the value for the binding.
     */
    @Override
    public EditorPopupBuilder get() {
        EditorPopupBuilder result = new EditorPopupBuilder();
        return result;
    }
}
