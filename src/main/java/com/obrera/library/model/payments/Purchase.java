/*
 * Immutable store purchase record: a signature, the raw purchase JSON text and a sku name. Three
 * factories cover receipts, signed data that must pass an RSA check against a Base64 public key,
 * and bare transactions holding only an order id. Fields inside the JSON text are parsed on each
 * call, and parse errors become defaults. toJSON and the JSONObject constructor round-trip the
 * three fields, which is how Payment stores a purchase.
 */
package com.obrera.library.model.payments;

import android.text.TextUtils;

import com.google.android.vending.licensing.util.Base64;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    /**
     * getOrderId returns this when the data has no orderId or cannot be parsed.
     */
    static final String ORDER_ID_INVALID = "?";

    public final String signature;
    public final String data;
    private final String sku;

    public static Purchase createForReceipt(final String signature, final JSONObject data, final ProductSku sku) {
        return new Purchase(signature, data.toString(), sku.name);
    }

    public static Purchase createForData(final String signature, final String data, final String publicKey) {
        // Returns null when the signature does not verify; otherwise the sku comes from the data's
        // productId.
        return verify(signature, data, publicKey) ? new Purchase(signature, data, null) : null;
    }

    public static Purchase createForTransaction(final ProductSku product, final String id){

        JSONObject data = new JSONObject();

        try {
            // A non-null key with a string value cannot make put fail. A null id removes the key,
            // so getOrderId then yields ORDER_ID_INVALID.
            data.put("orderId", id);
        } catch (JSONException ignored) {
        }

        return new Purchase(null, data.toString(), product.name);
    }

    public Purchase(JSONObject data) throws JSONException {
        // The signature is optional in the stored form, while a missing data or sku key throws
        // JSONException.
        this(data.has("signature") ? data.getString("signature") : null, data.getString("data"), data.getString("sku"));
    }

    private Purchase(final String signature, final String data, String sku) {
        this.signature = signature;
        this.data = data;
        // With no sku given, it is read from the data's productId; unparsable data or a missing
        // field leaves it null.
        if(sku == null) {
            try {
                sku = new JSONObject(data).getString("productId");
            } catch (JSONException ignored) {
            }
        }
        this.sku = sku;
    }

    public boolean getIsCanceledOrRefunded() {
        try {
            final JSONObject object = new JSONObject(data);
            // Data without purchaseState is checked for the cancel flag key instead. Any
            // purchaseState other than 0 counts as canceled or refunded.
            if (!object.has("purchaseState")){
                return object.has("amazon_canceled") && object.getBoolean("amazon_canceled");
            }
            return object.getInt("purchaseState") != 0;
        } catch (JSONException ignored) {
        }
        // Unparsable data counts as not canceled.
        return false;
    }

    public String getOrderId() {

        String result = ORDER_ID_INVALID;

        try {
            result = new JSONObject(data).getString("orderId");
        } catch (JSONException ignored) {
        }

        return result;
    }

    public ProductSku getSku(){
        return ProductSku.get(sku);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();
        // A null signature or sku removes that key from the object rather than storing null.
        data.put("signature", signature);
        data.put("data", this.data);
        data.put("sku", sku);
        return data;
    }

    @Override
    public boolean equals(Object temp) {
        // All three fields must match, compared null-safely, so two nulls count as equal.
        if (temp == null || !(temp instanceof Purchase)) {
            return false;
        }
        Purchase other = (Purchase) temp;
        return StringUtils.equals(signature, other.signature) && StringUtils.equals(this.data, other.data) && StringUtils.equals(this.sku, other.sku);
    }

    private static boolean verify(final String signature, final String data, final String base64PublicKey) {
        // Any empty input fails verification before any crypto work.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The public key is Base64-decoded X.509 DER. The signature, also Base64, is checked
            // as SHA1withRSA over the data's default-charset bytes.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes())));
            sig.initVerify(key);
            sig.update(data.getBytes());
            // calls the verification engine directly through reflection
            Method method = SignatureSpi.class.getDeclaredMethod("engineVerify", byte[].class);
            // setAccessible is needed because engineVerify is protected.
            method.setAccessible(true);
            // Any exception, including a bad key, bad Base64 or a reflection failure, yields
            // false.
            return (Boolean) method.invoke(sig, Base64.decode(signature));
        } catch (Exception ignored) {
            return false;
        }
    }
}
