/*
 * Carries a file download both ways in one type: a request fills mirrors, uri, file and hash with
 * error null, and a reply fills only file or error. It is sent as a Parcel.
 */
package com.obrera.library.services.filedownloader;

import android.os.Parcel;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;

/**
 * Request: a path on the mirrors, the file to write and its expected MD5 (null: unchecked).
 * Reply: the written file, or an error.
 */
public class BackgroundExecutorFileMessage extends BackgroundExecutorMessage {

    public final String[] mirrors;
    public final String uri;
    public final String file;
    public final String hash;
    public final String error;

    public BackgroundExecutorFileMessage(long id, String[] mirrors, String uri, String file, String hash, String error) {
        super(id);
        this.mirrors = mirrors;
        this.uri = uri;
        this.file = file;
        this.hash = hash;
        this.error = error;
    }

    /**
     * Reads in exactly the order writeToParcel writes, after the base fields; changing one side
     * means changing the other.
     */
    private BackgroundExecutorFileMessage(Parcel in) {
        super(in);
        mirrors = in.createStringArray();
        uri = in.readString();
        file = in.readString();
        hash = in.readString();
        error = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Null arrays and null strings survive the trip as null.
        out.writeStringArray(mirrors);
        out.writeString(uri);
        out.writeString(file);
        out.writeString(hash);
        out.writeString(error);
    }

    /**
     * Android finds the unmarshalling factory through this field name.
     */
    public static final Creator<BackgroundExecutorFileMessage> CREATOR = new Creator<BackgroundExecutorFileMessage>() {
        @Override
        public BackgroundExecutorFileMessage createFromParcel(Parcel in) {
            return new BackgroundExecutorFileMessage(in);
        }

        @Override
        public BackgroundExecutorFileMessage[] newArray(int size) {
            return new BackgroundExecutorFileMessage[size];
        }
    };
}
