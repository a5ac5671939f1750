package com.obrera.library.model.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.obrera.library.AppTest;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentManagerTest extends AppTest {

    @Test
    public void purchaseThroughGooglePlayEndsUnpaidAndLeavesTheCatalogLocked() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub());
        PurchaseDialog dialog = Application.inject(new PurchaseDialog());
        PaymentManager payments = field(dialog, "paymentManager");
        UserManager users = field(dialog, "userManager");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProductSku.create("catalog30", true, null, null);

        long payment = payments.purchase(users.getLoggedIn(), new Product("catalog30", "4.99"), activity);
        assertEquals("Could not setup purchase", awaitError(payments.waitForPurchaseFinish(activity, users.getLoggedIn(), payment)).getMessage());
        assertFalse(payments.getPayment(payment).hasPurchase());
        assertFalse(users.getIsPaidFromAnySource(users.getLoggedIn()));
    }
}
