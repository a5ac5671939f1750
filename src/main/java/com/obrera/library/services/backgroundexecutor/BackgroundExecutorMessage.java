/*
 * Base for parcelled requests and replies that carries the request id, so a reply can be matched
 * to the waiting caller.
 */
package com.obrera.library.services.backgroundexecutor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to, or reply from, the background executor process. Both carry the request's id.
 */
public abstract class BackgroundExecutorMessage implements Parcelable {

    public final long id;

    protected BackgroundExecutorMessage(long id) {
        this.id = id;
    }

    /**
     * Subclasses must call this first, and write id first, since fields are read back in written
     * order.
     */
    protected BackgroundExecutorMessage(Parcel in) {
        id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
    }
}
