/*
 * Serves as both request and reply of the bitmap executor. Three public constructors pick which
 * fields are filled, and the rest are left zero or null. The post-process object travels as a
 * class name and a bundle, since only parcelable data crosses to the service process.
 */
package com.obrera.library.services.bitmaploader.background;

import android.os.Bundle;
import android.os.Parcel;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;

/**
 * Request: what to load and how. Reply: the loaded size and byte count, or an error.
 */
public class BackgroundExecutorBitmapMessage extends BackgroundExecutorMessage {

    public final int source;
    public final String uri;
    public final int width;
    public final int height;
    public final long cacheExpire;
    /**
     * {"class": post-process class name, "data": its state}, rebuilt in the service process.
     */
    public final Bundle postProcessData;
    public final String error;
    public final int size;

    /**
     * Request: what to load and how; error and size stay empty.
     */
    public BackgroundExecutorBitmapMessage(long id, int source, String uri, int width, int height, long cacheExpire, PostProcess postProcess) {
        this(id, source, uri, width, height, cacheExpire, createPostProcessData(postProcess), null, 0);
    }

    /**
     * Success reply: the bitmap's width, height and size, with the source fields cleared.
     */
    public BackgroundExecutorBitmapMessage(long id, int width, int height, int size) {
        this(id, 0, null, width, height, 0, null, null, size);
    }

    /**
     * Failure reply: only the id and the error text.
     */
    public BackgroundExecutorBitmapMessage(long id, String error) {
        this(id, 0, null, 0, 0, 0, null, error, 0);
    }

    private BackgroundExecutorBitmapMessage(long id, int source, String uri, int width, int height, long cacheExpire, Bundle postProcessData, String error, int size) {
        super(id);
        this.source = source;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.cacheExpire = cacheExpire;
        this.postProcessData = postProcessData;
        this.error = error;
        this.size = size;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one means changing both.
     */
    private BackgroundExecutorBitmapMessage(Parcel in) {
        super(in);
        source = in.readInt();
        uri = in.readString();
        width = in.readInt();
        height = in.readInt();
        cacheExpire = in.readLong();
        // The nested bundle needs a class loader to rebuild its contents in either process.
        postProcessData = in.readBundle(BackgroundExecutorBitmapMessage.class.getClassLoader());
        error = in.readString();
        size = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(source);
        out.writeString(uri);
        out.writeInt(width);
        out.writeInt(height);
        out.writeLong(cacheExpire);
        out.writeBundle(postProcessData);
        out.writeString(error);
        out.writeInt(size);
    }

    /**
     * A null post-process gives a null bundle, meaning none is applied.
     */
    private static Bundle createPostProcessData(PostProcess postProcess) {
        if (postProcess == null) {
            return null;
        }
        final Bundle data = new Bundle();
        data.putString("class", postProcess.getClass().getName());
        data.putBundle("data", postProcess.toBundle());
        return data;
    }

    /**
     * Parcel uses this to rebuild messages on the receiving side.
     */
    public static final Creator<BackgroundExecutorBitmapMessage> CREATOR = new Creator<BackgroundExecutorBitmapMessage>() {
        @Override
        public BackgroundExecutorBitmapMessage createFromParcel(Parcel in) {
            return new BackgroundExecutorBitmapMessage(in);
        }

        @Override
        public BackgroundExecutorBitmapMessage[] newArray(int size) {
            return new BackgroundExecutorBitmapMessage[size];
        }
    };
}
