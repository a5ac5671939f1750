/*
 * Dagger binding that builds a PaymentManager and fills its injected fields. attach asks the
 * Linker for one binding per field. getDependencies reports them all as members-injection
 * dependencies. get creates the object with its no-argument constructor and then runs
 * injectMembers. attach must run before get or injectMembers, because until then every binding
 * field is null.
 */
package com.obrera.library.model.payments;

import android.content.SharedPreferences;

import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodAmazon;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodPaymentWall;
import com.obrera.library.services.utility.Formatter;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} that creates {@link PaymentManager} and injects its {@code @Inject} fields.
 */
@SuppressWarnings("unused")
public final class PaymentManager$$InjectAdapter extends Binding<PaymentManager> {

    /**
     * The three payment-method bindings supply dagger.Lazy wrappers, so PaymentManager holds a
     * handle and each method object is built only when its get is first called.
     */
    private Binding<Lazy<PaymentMethodGooglePlayInApp>> googlePlayInApp;
    private Binding<Lazy<PaymentMethodPaymentWall>> paymentWall;
    private Binding<Lazy<PaymentMethodAmazon>> paymentMethodAmazon;
    /**
     * Plain bindings; each yields whatever instance the graph provides for that key at injection
     * time.
     */
    private Binding<ApplicationConfiguration> configuration;
    private Binding<UserManager> userManager;
    private Binding<ObreRa> api;
    private Binding<InstallationManager> installationManager;
    private Binding<SharedPreferences> preferences;
    private Binding<Application> application;
    private Binding<Formatter> formatter;

    /**
     * Creates a new binding to {@code @Inject} annotated constructors and members of com.obrera.library.model.payments.PaymentManager.  This constructor automatically adds the
     * binding {@code members/com.obrera.library.model.payments.PaymentManager}, which performs field and method
     * injections even if the constructor was not annotated.
     */
    public PaymentManager$$InjectAdapter() {
        // The first key is the provides key and the second the members-injection key. The true
        // flag marks the binding as a singleton, matching @Singleton on PaymentManager, and the
        // class is recorded as the requester.
        super("com.obrera.library.model.payments.PaymentManager", "members/com.obrera.library.model.payments.PaymentManager", true, PaymentManager.class);
    }

    /**
     * Links {@code @Inject} bindings to their dependencies.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each lookup key is the fully qualified type string Dagger resolves. PaymentManager.class
        // is named as the requester and this adapter's class loader loads the type.
        googlePlayInApp = (Binding<Lazy<PaymentMethodGooglePlayInApp>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp>", PaymentManager.class, getClass().getClassLoader());
        paymentWall = (Binding<Lazy<PaymentMethodPaymentWall>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.payments.paymentmethod.PaymentMethodPaymentWall>", PaymentManager.class, getClass().getClassLoader());
        paymentMethodAmazon = (Binding<Lazy<PaymentMethodAmazon>>) linker.requestBinding("dagger.Lazy<com.obrera.library.model.payments.paymentmethod.PaymentMethodAmazon>", PaymentManager.class, getClass().getClassLoader());
        configuration = (Binding<ApplicationConfiguration>) linker.requestBinding("com.obrera.library.application.ApplicationConfiguration", PaymentManager.class, getClass().getClassLoader());
        userManager = (Binding<UserManager>) linker.requestBinding("com.obrera.library.model.manager.UserManager", PaymentManager.class, getClass().getClassLoader());
        api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", PaymentManager.class, getClass().getClassLoader());
        installationManager = (Binding<InstallationManager>) linker.requestBinding("com.obrera.library.model.manager.InstallationManager", PaymentManager.class, getClass().getClassLoader());
        preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", PaymentManager.class, getClass().getClassLoader());
        application = (Binding<Application>) linker.requestBinding("com.obrera.library.application.Application", PaymentManager.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", PaymentManager.class, getClass().getClassLoader());
    }

    /**
     * Collects the dependencies of this Binding.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members set and none into the get set, because all of
        // them are field injections and the constructor takes no arguments.
        injectMembersBindings.add(googlePlayInApp);
        injectMembersBindings.add(paymentWall);
        injectMembersBindings.add(paymentMethodAmazon);
        injectMembersBindings.add(configuration);
        injectMembersBindings.add(userManager);
        injectMembersBindings.add(api);
        injectMembersBindings.add(installationManager);
        injectMembersBindings.add(preferences);
        injectMembersBindings.add(application);
        injectMembersBindings.add(formatter);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public PaymentManager get() {
        // Construction and injection are kept separate so that injectMembers can also fill an
        // instance created elsewhere.
        PaymentManager result = new PaymentManager();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the fields of the provided instance.
     */
    @Override
    public void injectMembers(PaymentManager object) {
        // Fields are assigned directly, which works because PaymentManager declares them protected
        // and this adapter is in the same package; for the three Lazy fields only the wrapper is
        // stored.
        object.googlePlayInApp = googlePlayInApp.get();
        object.paymentWall = paymentWall.get();
        object.paymentMethodAmazon = paymentMethodAmazon.get();
        object.configuration = configuration.get();
        object.userManager = userManager.get();
        object.api = api.get();
        object.installationManager = installationManager.get();
        object.preferences = preferences.get();
        object.application = application.get();
        object.formatter = formatter.get();
    }
}
