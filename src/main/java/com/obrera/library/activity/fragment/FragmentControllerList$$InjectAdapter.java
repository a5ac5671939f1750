/*
 * Injects FragmentControllerList's fields from a Dagger object graph. attach() looks up one
 * binding per injected field plus a members binding for FragmentController. getDependencies()
 * reports them to the graph, and injectMembers() fills an existing instance. attach() has to run
 * before injectMembers(), because every binding field stays null until then.
 */
package com.obrera.library.activity.fragment;

import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FragmentControllerList$$InjectAdapter extends Binding<FragmentControllerList> {
	private Binding<FolderManager> folderManager;
	private Binding<Synchronization> synchronization;
	private Binding<Bus> bus;
	private Binding<UserManager> userManager;
	/**
	 * Members-injection binding for the superclass, used to fill the fields FragmentController
	 * declares.
	 */
	private Binding<FragmentController> supertype;

	public FragmentControllerList$$InjectAdapter() {
		// Has no provide key, only a "members/" key, so this binding can inject into an existing
		// instance but cannot create one.
		super(null, "members/com.obrera.library.activity.fragment.FragmentControllerList", false, FragmentControllerList.class);
	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		folderManager = (Binding<FolderManager>) linker.requestBinding("com.obrera.library.model.manager.FolderManager", FragmentControllerList.class, getClass().getClassLoader());
		synchronization = (Binding<Synchronization>) linker.requestBinding("com.obrera.library.api.synchronization.Synchronization", FragmentControllerList.class, getClass().getClassLoader());
		bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FragmentControllerList.class, getClass().getClassLoader());
		userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", FragmentControllerList.class, getClass().getClassLoader());
		// The "members/" prefix asks for FragmentController's field injector rather than a
		// provider of FragmentController instances.
		supertype = (Binding<FragmentController>) linker.requestBinding("members/com.obrera.library.activity.fragment.FragmentController", FragmentControllerList.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All five go into injectMembersBindings and none into getBindings, since they are used
		// only while injecting fields.
		injectMembersBindings.add(folderManager);
		injectMembersBindings.add(synchronization);
		injectMembersBindings.add(bus);
		injectMembersBindings.add(userManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(FragmentControllerList object) {
		object.folderManager = folderManager.get();
		object.synchronization = synchronization.get();
		object.bus = bus.get();
		object.userManager = userManager.get();
		// Fields declared here are set first, then the superclass injector fills the fields
		// inherited from FragmentController.
		supertype.injectMembers(object);
	}
}
