/*
 * Declares what the service runs for each kind of message: it is started once, asked whether it
 * takes a message, then asked to consume and clean up requests by id.
 */
package com.obrera.library.services.backgroundexecutor;

import android.content.Context;

/**
 * Work done in BackgroundExecutorService's process for one kind of message.
 */
public interface BackgroundExecutor<M extends BackgroundExecutorMessage> {

    /**
     * The service hands a message to the first executor in its list that answers true.
     */
    boolean canConsume(BackgroundExecutorMessage message);

    void startup(Context context);

    /**
     * Returns the reply, or null when the request was cancelled.
     */
    M consume(Context context, M message);

    /**
     * The client is done with the request, or gave up on it.
     */
    void cleanup(M message);
}
