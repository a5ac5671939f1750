/*
 * Dagger binding that builds and member-injects the 3D Cardboard activity. attach must run first:
 * it resolves one binding for the helper and one for GvrActivity's member injection.
 * getDependencies reports both as members-injection dependencies. get constructs the activity with
 * its no-argument constructor and passes it to injectMembers. injectMembers fills the helper field
 * and then hands the object to the GvrActivity members binding.
 */
package com.obrera.library.activity;

import com.google.vr.sdk.base.GvrActivity;
import com.obrera.library.activity.helper.HelperActivityMainStartup;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Project3DCardboard$$InjectAdapter extends Binding<Project3DCardboard> {

    private Binding<HelperActivityMainStartup> helper;
    private Binding<GvrActivity> supertype;

    public Project3DCardboard$$InjectAdapter() {
        // The first key provides instances and the "members/" key covers member injection; false
        // marks the binding as not a singleton.
        super("com.obrera.library.activity.Project3DCardboard", "members/com.obrera.library.activity.Project3DCardboard", false, Project3DCardboard.class);
    }

    @Override
    public void attach(Linker linker) {
        helper = (Binding<HelperActivityMainStartup>) linker.requestBinding("com.obrera.library.activity.helper.HelperActivityMainStartup", Project3DCardboard.class, getClass().getClassLoader());
        // The "members/" key asks for GvrActivity's member injection, not for a GvrActivity
        // instance.
        supertype = (Binding<GvrActivity>) linker.requestBinding("members/com.google.vr.sdk.base.GvrActivity", Project3DCardboard.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(helper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Project3DCardboard get() {
        Project3DCardboard result = new Project3DCardboard();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Project3DCardboard object) {
        object.helper = helper.get();
        // The superclass members are injected after the helper field is set.
        supertype.injectMembers(object);
    }

}
