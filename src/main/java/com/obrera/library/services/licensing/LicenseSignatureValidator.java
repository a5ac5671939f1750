/*
 * Verifies a license reply remotely. It posts the signed data, the signature and details of the
 * install as one JSON request, then accepts only an answer whose "crypted" field decrypts to JSON
 * whose "success" reads "true". The constructor captures package name, version code and device id
 * once, and each verify call reuses them. Network errors propagate to the caller, and every other
 * failure yields false.
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;

import org.json.JSONObject;

/**
 * Checks a license response by sending the signed data and signature to the ObreRa payments API
 * instead of verifying it locally.
 */
public class LicenseSignatureValidator implements SignatureValidator {

    private final String packageName;
    private final int version;
    private final String deviceId;
    private final ObreRa api;
    private final Formatter formatter;

    public LicenseSignatureValidator(final Activity activity, final String deviceId, final ObreRa api, final Formatter formatter) {
        this.packageName = activity.getPackageName();
        this.version = AndroidApplication.getApplicationVersionCode(activity);
        this.deviceId = deviceId;
        this.api = api;
        this.formatter = formatter;
    }

    @Override
    public boolean verify(final String signedData, final String signature) throws Throwable {
        // Describes the requesting install; nested under "info" in the request body.
        final JSONObject info = new JSONObject();
        info.put("application", packageName);
        info.put("application_version", version);
        info.put("operating_system", SystemInformation.android());
        info.put("device", SystemInformation.device());
        info.put("device_id", deviceId);

        final JSONObject json = new JSONObject();
        json.put("os", "android");
        json.put("signature", signature);
        json.put("data", signedData);
        json.put("packageName", packageName);
        json.put("info", info);

        try {
            final Response response = api.payments(json);
            // A reply with an error, or without a "crypted" field, falls through to false.
            if (! response.hasError() && response.object.has("crypted")) {
                final String decryptedData = Crypt.decrypt(response.object.getString("crypted"));
                // Decryption that gives null or an empty string counts as a rejection.
                if (decryptedData != null && ! decryptedData.isEmpty()) {
                    final JSONObject jsonResponse = formatter.json(decryptedData);
                    // The value must read exactly "true"; a missing key or any other value
                    // rejects.
                    if (jsonResponse.has("success") && "true".equals(jsonResponse.getString("success"))) {
                        return true;
                    }
                }
            }
        } catch (final ErrorMessageException e) {
            // Only network errors are rethrown, so the licensing layer can tell them apart from a
            // rejection. Every other ErrorMessageException, and any other throwable, is swallowed
            // and gives false.
            if (ErrorMessageException.isWithCode(e, R.string.error_network)) {
                throw e;
            }
        } catch (final Throwable e) {}

        return false;
    }
}
