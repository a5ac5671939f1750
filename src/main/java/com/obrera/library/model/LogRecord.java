/*
 * Persisted log entry holding an action name and a text body stamped with its creation time. The
 * throwable constructor appends a stack trace to that body.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class LogRecord extends Model {
    @Column(name = "data")
    public String data;
    @Column(name = "action")
    public String action;

    public LogRecord() {
    }

    public LogRecord(String action, String data) {
        this.action = action;
        // The body is the current Date's toString, a newline, then the data, with null data
        // treated as empty.
        this.data = new Date() + "\n" + (data == null ? "" : data);
    }

    public LogRecord(String action, String additionalData, Throwable error) {
        // Extra text, when non-empty, gets a newline before the trace; null or empty extra text
        // adds nothing.
        this(action, (additionalData == null || additionalData.isEmpty() ? "" : additionalData + "\n") + throwableString(error));
    }

    private static String throwableString(Throwable exception) {
        // The stack trace is printed into an in-memory writer and returned as one string.
        Writer writer = new StringWriter();
        ThrowableExtension.printStackTrace(exception, new PrintWriter(writer));
        return writer.toString();
    }
}
