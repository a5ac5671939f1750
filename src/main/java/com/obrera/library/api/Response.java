/*
 * Wraps one parsed server reply. It reads the error code and message once, at construction, so
 * hasError is a plain field check.
 */
package com.obrera.library.api;

import org.json.JSONObject;

/**
 * A server reply: the JSON object, and the error code and message when the server refused.
 */
public class Response {
    public final JSONObject object;
    public final String error;
    public final String errorMessage;

    public Response(JSONObject object) {
        this.object = object;
        // isNull is true both for a missing key and for JSON null, so both give null. optString
        // turns any other value into its string form.
        this.error = object.isNull("error") ? null : object.optString("error");
        this.errorMessage = object.isNull("errorMessage") ? null : object.optString("errorMessage");
    }

    public boolean hasError() {
        return error != null;
    }
}
