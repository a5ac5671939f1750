package com.eltenix.core.network;

/**
 * The callback CoreAsyncTask calls on the main thread with the finished Response.
 */
public interface OnRequestSend {
    void OnSend(Response response);
}
