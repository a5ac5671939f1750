/*
 * Supplies Editor3DApplication instances to Dagger's object graph by field injection. attach asks
 * the Linker for bindings of the four injected field types, getDependencies reports them as
 * members-injection dependencies, and get builds an instance with the no-argument constructor and
 * fills its fields through injectMembers. attach must run before get or injectMembers, because the
 * binding fields stay null until then.
 */
package com.obrera.library.widget.editor.editor3d;

import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Editor3DApplication$$InjectAdapter extends Binding<Editor3DApplication> {
    private Binding<Editor3D> editor;
    private Binding<HelperEditor> helper;
    private Binding<HelperEditorDragItem> helperEditorDragItem;
    private Binding<Bus> bus;

    public Editor3DApplication$$InjectAdapter() {
        // The first key is used for provision and the second for members injection, and the false
        // flag marks the binding as not singleton, so every get call builds a new
        // Editor3DApplication.
        super("com.obrera.library.widget.editor.editor3d.Editor3DApplication", "members/com.obrera.library.widget.editor.editor3d.Editor3DApplication", false, Editor3DApplication.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key string must be the fully qualified type name of the field it fills, and
        // Editor3DApplication.class is passed as the class that needs it so that linking errors
        // can name it.
        editor = (Binding<Editor3D>) linker.requestBinding("com.obrera.library.widget.editor.editor3d.Editor3D", Editor3DApplication.class, getClass().getClassLoader());
        helper = (Binding<HelperEditor>) linker.requestBinding("com.obrera.library.widget.editor.helper.HelperEditor", Editor3DApplication.class, getClass().getClassLoader());
        helperEditorDragItem = (Binding<HelperEditorDragItem>) linker.requestBinding("com.obrera.library.widget.editor.helper.HelperEditorDragItem", Editor3DApplication.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Editor3DApplication.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(editor);
        injectMembersBindings.add(helper);
        injectMembersBindings.add(helperEditorDragItem);
        injectMembersBindings.add(bus);
    }

    @Override
    public Editor3DApplication get() {
        Editor3DApplication result = new Editor3DApplication();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Editor3DApplication object) {
        // The fields are protected rather than private so that this adapter, in the same package,
        // can assign them directly.
        object.editor = editor.get();
        object.helper = helper.get();
        object.helperEditorDragItem = helperEditorDragItem.get();
        object.bus = bus.get();
    }
}
