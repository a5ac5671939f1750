/*
 * Dagger binding for PaymentMethodPaymentWall. attach asks the Linker for the PaymentManager,
 * ObreRa and Formatter bindings, getDependencies reports them, and get builds an instance through
 * the constructor from their current values. attach must run before get, or the binding fields are
 * still null.
 */
package com.obrera.library.model.payments.paymentmethod;

import com.obrera.library.api.ObreRa;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.services.utility.Formatter;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@linkplain Binding binding} that uses field and/or constructor
 * injection.
 */
public final class PaymentMethodPaymentWall$$InjectAdapter extends Binding<PaymentMethodPaymentWall> {
    private Binding<PaymentManager> paymentManager;
    private Binding<ObreRa> api;
    private Binding<Formatter> formatter;

    public PaymentMethodPaymentWall$$InjectAdapter() {
        // The true argument marks the binding as a singleton, which matches the class's
        // @Singleton.
        super("com.obrera.library.model.payments.paymentmethod.PaymentMethodPaymentWall", "members/com.obrera.library.model.payments.paymentmethod.PaymentMethodPaymentWall", true, PaymentMethodPaymentWall.class);
    }

    @Override
    public void attach(Linker linker) {
        paymentManager = (Binding<PaymentManager>) linker.requestBinding("com.obrera.library.model.payments.PaymentManager", PaymentMethodPaymentWall.class, getClass().getClassLoader());
        api = (Binding<ObreRa>) linker.requestBinding("com.obrera.library.api.ObreRa", PaymentMethodPaymentWall.class, getClass().getClassLoader());
        formatter = (Binding<Formatter>) linker.requestBinding("com.obrera.library.services.utility.Formatter", PaymentMethodPaymentWall.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(paymentManager);
        getBindings.add(api);
        getBindings.add(formatter);
    }

    @Override
    public PaymentMethodPaymentWall get() {
        // No member injection follows construction; every dependency arrives through the
        // constructor.
        PaymentMethodPaymentWall result = new PaymentMethodPaymentWall(paymentManager.get(), api.get(), formatter.get());
        return result;
    }

}
