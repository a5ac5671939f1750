/*
 * Supplies Editor3DController instances to Dagger 1 by field injection. The controller's own field
 * receives a Provider of Editor3DApplication, and the fields inherited from
 * AndroidApplicationCompatibleController are filled by delegating to that class's members binding.
 * attach must run before get or injectMembers.
 */
package com.obrera.library.widget.editor.editor3d;

import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Editor3DController$$InjectAdapter extends Binding<Editor3DController> {
    private Binding<Provider<Editor3DApplication>> factoryApplication;
    private Binding<AndroidApplicationCompatibleController> supertype;

    public Editor3DController$$InjectAdapter() {
        super("com.obrera.library.widget.editor.editor3d.Editor3DController", "members/com.obrera.library.widget.editor.editor3d.Editor3DController", false, Editor3DController.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key asks for a Provider rather than an instance, so the controller can create an
        // Editor3DApplication whenever it needs one.
        factoryApplication = (Binding<Provider<Editor3DApplication>>) linker.requestBinding("javax.inject.Provider<com.obrera.library.widget.editor.editor3d.Editor3DApplication>", Editor3DController.class, getClass().getClassLoader());
        // Requested under the members key, so this binding injects only the superclass's fields
        // into an existing object and never constructs one.
        supertype = (Binding<AndroidApplicationCompatibleController>) linker.requestBinding("members/com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController", Editor3DController.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(factoryApplication);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Editor3DController get() {
        Editor3DController result = new Editor3DController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Editor3DController object) {
        object.factoryApplication = factoryApplication.get();
        // Filling the superclass fields after the subclass field means both levels are set on the
        // same object before it is returned.
        supertype.injectMembers(object);
    }
}
