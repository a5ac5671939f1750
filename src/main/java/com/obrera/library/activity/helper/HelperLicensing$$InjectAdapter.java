/*
 * Dagger binding that builds HelperLicensing by constructor injection from five bindings. attach
 * looks each one up by key through the Linker. getDependencies lists them as constructor
 * dependencies. get passes their values to the constructor in the order api, formatter,
 * userManager, configuration, factory. There is no injectMembers override because the class has no
 * injected fields.
 */
package com.obrera.library.activity.helper;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.licensing.LicenseCheckerFactory;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HelperLicensing$$InjectAdapter extends Binding<HelperLicensing> {

	private Binding<ObreRa> api;
	private Binding<Formatter> formatter;
	private Binding<UserManager> userManager;
	private Binding<ApplicationConfiguration> configuration;
	private Binding<LicenseCheckerFactory> factory;

	public HelperLicensing$$InjectAdapter() {
		// The true flag marks the binding as a singleton, which matches the @Singleton annotation
		// on the class.
		super("com.obrera.library.activity.helper.HelperLicensing", "members/com.obrera.library.activity.helper.HelperLicensing", true, HelperLicensing.class);
	}

	@Override
	public void attach(final Linker linker) {
		api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", HelperLicensing.class, getClass().getClassLoader());
		formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", HelperLicensing.class, getClass().getClassLoader());
		userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", HelperLicensing.class, getClass().getClassLoader());
		configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", HelperLicensing.class, getClass().getClassLoader());
		factory = (Binding<LicenseCheckerFactory>) linker.requestBinding("com.obrera.library.services.licensing.LicenseCheckerFactory", HelperLicensing.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> bindings, final Set<Binding<?>> injectBindings) {
		// These are constructor arguments, so they go into bindings, and injectBindings stays
		// empty.
		bindings.add(api);
		bindings.add(formatter);
		bindings.add(userManager);
		bindings.add(configuration);
		bindings.add(factory);
	}

	@Override
	public HelperLicensing get() {
		final HelperLicensing result = new HelperLicensing(api.get(), formatter.get(), userManager.get(), configuration.get(), factory.get());
		return result;
	}
}
