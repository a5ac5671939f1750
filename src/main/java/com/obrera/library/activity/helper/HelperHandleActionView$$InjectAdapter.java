/*
 * Dagger binding that builds HelperHandleActionView with its no-argument constructor and then
 * fills its three protected fields. attach looks up each dependency by key through the Linker.
 * getDependencies reports them as field-injection dependencies. get and injectMembers read values
 * from those bindings, so attach must run before either of them is called.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.model.manager.GalleryRecordManager;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperHandleActionView$$InjectAdapter extends Binding<HelperHandleActionView> {

	private Binding<HelperProjectImport> helperProjectImport;

	private Binding<Bus> bus;
	private Binding<GalleryRecordManager> galleryRecordManager;

	public HelperHandleActionView$$InjectAdapter() {
		// The first key names the provided type and the second the members-injection key; the true
		// flag marks the binding as a singleton, which matches the @Singleton annotation on the
		// class.
		super("com.obrera.library.activity.helper.HelperHandleActionView", "members/com.obrera.library.activity.helper.HelperHandleActionView", true, HelperHandleActionView.class);
	}

	@Override
	public void attach(final Linker linker) {
		helperProjectImport = (Binding<HelperProjectImport>) linker.requestBinding("com.obrera.library.activity.helper.HelperProjectImport", HelperHandleActionView.class, getClass().getClassLoader());
		bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperHandleActionView.class, getClass().getClassLoader());
		galleryRecordManager = (Binding<GalleryRecordManager>) linker.requestBinding("com.obrera.library.model.manager.GalleryRecordManager", HelperHandleActionView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> bindings, final Set<Binding<?>> injectBindings) {
		// They go into injectBindings rather than bindings because they feed field injection, not
		// constructor arguments.
		injectBindings.add(helperProjectImport);
		injectBindings.add(bus);
		injectBindings.add(galleryRecordManager);
	}

	@Override
	public HelperHandleActionView get() {
		final HelperHandleActionView result = new HelperHandleActionView();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final HelperHandleActionView object) {
		object.helperProjectImport = helperProjectImport.get();
		object.bus = bus.get();
		object.galleryRecordManager = galleryRecordManager.get();
	}
}
