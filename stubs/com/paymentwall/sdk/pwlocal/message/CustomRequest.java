// Stands in for PaymentWall's local payments SDK (com.paymentwall.sdk.pwlocal), which no registry serves; its payment
// page answers unpaid (see PwLocalActivity). Here: the widget request, its parameters with the signing secret and version.
package com.paymentwall.sdk.pwlocal.message;

import java.util.HashMap;

public class CustomRequest extends HashMap<String, String> {
    private int signVersion;
    private String secret;

    public void setSignVersion(int signVersion) {
        this.signVersion = signVersion;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
