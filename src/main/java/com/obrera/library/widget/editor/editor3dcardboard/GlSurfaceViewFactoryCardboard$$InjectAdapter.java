/*
 * Lets a Dagger 1 object graph build GlSurfaceViewFactoryCardboard through its constructor. attach
 * resolves the ApplicationConfiguration binding, getDependencies reports it, and each get call
 * builds a new factory from it.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import com.obrera.library.application.ApplicationConfiguration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder<com.obrera.library.widget.editor.editor3dcardboard.GlSurfaceViewFactoryCardboard>} implementation
 * which satisfies JSR-330 injection requirements using {@link javax.inject.Inject @Inject} annotations a
 * compile-time.
 */
public final class GlSurfaceViewFactoryCardboard$$InjectAdapter extends Binding<GlSurfaceViewFactoryCardboard> {

	// Field bindings.
	private Binding<ApplicationConfiguration> configuration;

	/**
	 * Public no-arg constructor.
	 */
	public GlSurfaceViewFactoryCardboard$$InjectAdapter() {
		// The provide key and members key are type names, and the false flag marks the binding as
		// non-singleton, so each get builds a new factory.
		super("com.obrera.library.widget.editor.editor3dcardboard.GlSurfaceViewFactoryCardboard", "members/com.obrera.library.widget.editor.editor3dcardboard.GlSurfaceViewFactoryCardboard", false, GlSurfaceViewFactoryCardboard.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Must run before get, which reads this field.
		configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", GlSurfaceViewFactoryCardboard.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Added to getBindings rather than injectMembersBindings because the value goes to the
		// constructor, not to a field.
		getBindings.add(configuration);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public GlSurfaceViewFactoryCardboard get() {
		// Fetches the configuration on every call and injects no members afterwards.
		GlSurfaceViewFactoryCardboard result = new GlSurfaceViewFactoryCardboard(configuration.get());
		return result;
	}
}
