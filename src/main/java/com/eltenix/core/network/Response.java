/*
 * Holds an HTTP status code and its message. Both are set once in the constructor and are only
 * read back through the getters.
 */
package com.eltenix.core.network;

/**
 * An HTTP answer; code -1 and a null message mean the request did not reach the server.
 */
public class Response {
    private final int responseCode;
    private final String responseMessage;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
