/*
 * Lets a Dagger 1 object graph create HelperEditor and fill its injected fields. attach resolves
 * one binding for each of the twelve dependencies, and getDependencies reports them all as member
 * dependencies. get builds the helper with its no-argument constructor and then assigns every
 * field from its binding through injectMembers. injectMembers can also be called on an instance
 * created some other way, which fills the same twelve fields.
 */
package com.obrera.library.widget.editor.helper;

import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.popup.EditorPopupBuilder;
import com.obrera.library.widget.editor.projectresources.ProjectResourcesProvider;
import com.squareup.otto.Bus;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder<com.obrera.library.widget.editor.helper.HelperEditor>} implementation
 * which satisfies JSR-330 injection requirements using {@link javax.inject.Inject @Inject}
 * annotations a compile-time.
 */
public final class HelperEditor$$InjectAdapter extends Binding<HelperEditor> {

	// Field bindings.
	private Binding<ProjectManager> projectManager;
	private Binding<MenuManager> menuManager;
	private Binding<Synchronization> synchronization;
	private Binding<ItemBuilder> itemBuilder;
	private Binding<UserManager> userManager;
	private Binding<Bus> bus;
	private Binding<ProjectResourcesProvider> projectResources;
	private Binding<BuiltInDataManager> builtInDataManager;
	/**
	 * Bound to the Lazy wrapper rather than to SnapshotManager, so the field receives a handle
	 * that obtains the manager only when its get is first called.
	 */
	private Binding<Lazy<SnapshotManager>> snapshotManager;
	private Binding<EditorPopupBuilder> editorPopupBuilder;
	private Binding<LogRecordManager> logRecordManager;
	private Binding<ApplicationConfiguration> configuration;

	/**
	 * Public no-arg constructor.
	 */
	public HelperEditor$$InjectAdapter() {
		// Non-singleton, so each get yields a new HelperEditor. The members key lets this adapter
		// also serve requests to inject an existing instance.
		super("com.obrera.library.widget.editor.helper.HelperEditor", "members/com.obrera.library.widget.editor.helper.HelperEditor", false, HelperEditor.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each key is the fully qualified type name, with HelperEditor passed as the class that
		// requires the binding.
		projectManager = (Binding<ProjectManager>) linker.requestBinding("com.obrera.library.model.manager.ProjectManager", HelperEditor.class, getClass().getClassLoader());
		menuManager = (Binding<MenuManager>) linker.requestBinding("com.obrera.library.model.manager.MenuManager", HelperEditor.class, getClass().getClassLoader());
		synchronization = (Binding<Synchronization>) linker.requestBinding("com.obrera.library.api.synchronization.Synchronization", HelperEditor.class, getClass().getClassLoader());
		itemBuilder = (Binding<ItemBuilder>) linker.requestBinding("com.obrera.library.model.item.builder.ItemBuilder", HelperEditor.class, getClass().getClassLoader());
		userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperEditor.class, getClass().getClassLoader());
		bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", HelperEditor.class, getClass().getClassLoader());
		projectResources = (Binding<ProjectResourcesProvider>) linker.requestBinding("com.obrera.library.widget.editor.projectresources.ProjectResourcesProvider", HelperEditor.class, getClass().getClassLoader());
		builtInDataManager = (Binding<BuiltInDataManager>) linker.requestBinding("com.obrera.library.model.manager.builtin.BuiltInDataManager", HelperEditor.class, getClass().getClassLoader());
		// The key for a Lazy dependency wraps the target type name in dagger.Lazy<...>, which the
		// linker resolves to a lazy handle over the SnapshotManager binding.
		snapshotManager = (Binding<Lazy<SnapshotManager>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.manager.SnapshotManager>", HelperEditor.class, getClass().getClassLoader());
		editorPopupBuilder = (Binding<EditorPopupBuilder>) linker.requestBinding("com.obrera.library.widget.editor.popup.EditorPopupBuilder", HelperEditor.class, getClass().getClassLoader());
		logRecordManager = (Binding<LogRecordManager>) linker.requestBinding("com.obrera.library.model.manager.LogRecordManager", HelperEditor.class, getClass().getClassLoader());
		configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperEditor.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All twelve bindings go into injectMembersBindings and none into getBindings, because the
		// constructor takes no arguments and every value is set on a field.
		injectMembersBindings.add(projectManager);
		injectMembersBindings.add(menuManager);
		injectMembersBindings.add(synchronization);
		injectMembersBindings.add(itemBuilder);
		injectMembersBindings.add(userManager);
		injectMembersBindings.add(bus);
		injectMembersBindings.add(projectResources);
		injectMembersBindings.add(builtInDataManager);
		injectMembersBindings.add(snapshotManager);
		injectMembersBindings.add(editorPopupBuilder);
		injectMembersBindings.add(logRecordManager);
		injectMembersBindings.add(configuration);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public HelperEditor get() {
		// The constructor runs first. Fields hold their defaults until injectMembers returns, so
		// the constructor cannot rely on them.
		HelperEditor result = new HelperEditor();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#injectMembers(Object)
	 */
	@Override
	public void injectMembers(HelperEditor object) {
		// Requires attach to have run first. The fields are assigned directly, so they must stay
		// non-private for this to compile.
		object.projectManager = projectManager.get();
		object.menuManager = menuManager.get();
		object.synchronization = synchronization.get();
		object.itemBuilder = itemBuilder.get();
		object.userManager = userManager.get();
		object.bus = bus.get();
		object.projectResources = projectResources.get();
		object.builtInDataManager = builtInDataManager.get();
		// Stores the Lazy handle itself, so SnapshotManager is not obtained until the helper calls
		// get on it.
		object.snapshotManager = snapshotManager.get();
		object.editorPopupBuilder = editorPopupBuilder.get();
		object.logRecordManager = logRecordManager.get();
		object.configuration = configuration.get();
	}
}
