/*
 * Writes XML incrementally through a buffered UTF-8 writer, keeping a stack of open element names
 * and a flag for an unfinished start tag. E.g. root "r", then begin("a"), set("x", "1") and
 * finish, writes the declaration followed by <r>, <a x="1" /> and </r> on separate lines.
 */
package com.obrera.library.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Streams an XML document to a file. begin opens an element, set adds attributes to the element
 * opened last, end closes it and finish closes the root and the file. A start tag is completed
 * only when its first child begins or it ends, so attributes may be set until then. The first
 * write error is kept and thrown by finish.
 */
public class XmlBuilder {

    private final Writer writer;
    /**
     * The innermost open element is on top, and end must name it.
     */
    private final Deque<String> open = new ArrayDeque<>();
    private boolean startTagOpen = false;
    private IOException error = null;

    /**
     * Creates the file and opens the root element, which stays on the stack until finish.
     */
    public XmlBuilder(String root, File file) throws IOException {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        begin(root);
    }

    public XmlBuilder begin(String name) {
        // When the parent's start tag is still open, ">" completes it first, so after a child
        // begins no more attributes can go on the parent.
        write(startTagOpen ? ">\n<" : "\n<", name);
        open.push(name);
        startTagOpen = true;
        return this;
    }

    public XmlBuilder set(String name, String value) {
        if (!startTagOpen) {
            throw new IllegalStateException("No start tag open for attribute " + name);
        }
        // & is replaced first; replacing it later would turn the &lt; just written into &amp;lt;.
        write(" ", name, "=\"", value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"), "\"");
        return this;
    }

    public XmlBuilder set(String name, int value) {
        return set(name, String.valueOf(value));
    }

    public XmlBuilder set(String name, float value) {
        return set(name, String.valueOf(value));
    }

    /**
     * Several numbers in one attribute, separated by spaces, e.g. "1.0 2.0 0.5".
     */
    public XmlBuilder set(String name, float... values) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // With a single float argument, Java picks set(String, float) instead of this varargs
            // overload.
            builder.append(i == 0 ? "" : " ").append(values[i]);
        }
        return set(name, builder.toString());
    }

    public XmlBuilder end(String name) {
        if (!name.equals(open.peek())) {
            throw new IllegalStateException("Closing " + name + " while " + open.peek() + " is open");
        }
        open.pop();
        if (startTagOpen) {
            // An element without children is written self-closing.
            write(" />");
        } else {
            write("\n</", name, ">");
        }
        startTagOpen = false;
        return this;
    }

    public void finish() throws IOException {
        try {
            while (!open.isEmpty()) {
                // end is called with the top name, so its check always passes and elements close
                // innermost first.
                end(open.peek());
            }
            write("\n");
        } finally {
            // Closing flushes the buffered text to the file.
            writer.close();
        }
        if (error != null) {
            throw error;
        }
    }

    private void write(String... parts) {
        // After the first failure nothing more is written, so finish reports that first error.
        if (error == null) {
            try {
                for (String part : parts) {
                    writer.write(part);
                }
            } catch (IOException e) {
                error = e;
            }
        }
    }
}
