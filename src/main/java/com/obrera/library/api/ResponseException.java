/*
 * Carries a server-refused Response through Retrofit, which allows the converter to throw only
 * ConversionException.
 */
package com.obrera.library.api;

import retrofit.RetrofitError;
import retrofit.converter.ConversionException;

/**
 * Thrown by the converter for a reply with an error; Retrofit wraps it, so the RetrofitError
 * message is the server's error message.
 */
public class ResponseException extends ConversionException {
    public final Response response;

    public ResponseException(Response response) {
        // Falls back to the error code when the server sent no message. For example, {"error":"x"}
        // gives the message x.
        super(response.errorMessage != null ? response.errorMessage : response.error);
        this.response = response;
    }

    public static Response extractResponse(RetrofitError error) {
        // Returns null for network or parse failures, whose cause is not a ResponseException.
        return error.getCause() instanceof ResponseException ? ((ResponseException) error.getCause()).response : null;
    }
}
