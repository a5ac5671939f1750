// Stands in for PaymentWall's local payments SDK (com.paymentwall.sdk.pwlocal), which no registry serves. Its payment
// page answers unpaid: it closes at once with result 5, the payment cancelled, so no transaction ever appears.
// The app's manifest must declare it to start it on a device.
package com.paymentwall.sdk.pwlocal.ui;

import android.app.Activity;
import android.os.Bundle;

public class PwLocalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(5);
        finish();
    }
}
