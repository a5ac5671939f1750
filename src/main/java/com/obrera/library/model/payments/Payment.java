/*
 * ActiveAndroid model that stores one payment attempt as a database row. The row holds the method,
 * a state code, start and finish dates, an error text, and the purchase serialized as JSON bytes.
 * setPurchase and createPurchase convert between a Purchase and those bytes, so the stored form is
 * whatever Purchase.toJSON writes.
 */
package com.obrera.library.model.payments;

import android.support.annotation.IntDef;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends Model {

    @IntDef({
    STATE_UNKNOWN,
    STATE_STARTED,
    STATE_FINISHED,
    STATE_VALIDATED,
    STATE_CONSUMED,
    STATE_FAILED,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PaymentState {
    }

    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_STARTED = 10;
    public static final int STATE_FINISHED = 20;
    public static final int STATE_VALIDATED = 30;
    public static final int STATE_CONSUMED = 40;
    public static final int STATE_FAILED = 50;

    @Column(name = "method")
    public int method;

    @Column(name = "state")
    public int state = STATE_UNKNOWN;

    @Column(name = "purchase")
    public byte[] purchase;

    @Column(name = "date_started")
    public Date dateStarted;

    @Column(name = "date_finished")
    public Date dateFinished;

    @Column(name = "error")
    public String error;

    public boolean hasPurchase(){
        return purchase != null;
    }

    public void setPurchase(final Purchase purchase) throws JSONException {
        // The platform default charset is used both here and in createPurchase, so the bytes
        // round-trip on the same device. Passing null clears the stored purchase.
        this.purchase = purchase == null ? null : purchase.toJSON().toString().getBytes();
    }

    public Purchase createPurchase() throws JSONException {
        // A row with no purchase bytes is reported as a JSONException, so callers handle it
        // together with malformed data.
        if (purchase == null){
            throw new JSONException("Empty payment purchase");
        }
        return new Purchase(new JSONObject(new String(purchase)));
    }
}
