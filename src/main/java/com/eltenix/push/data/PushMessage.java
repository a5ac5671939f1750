/*
 * Serializable wrapper over a string map. It lets a push payload travel as an intent extra and be
 * read back through typed getters.
 */
package com.eltenix.push.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A push payload: "id", "title", "message", "icon" (a drawable name), "channel" and "hidden"
 * ("true" for a message that is only counted, not shown).
 */
public class PushMessage implements Serializable {

    /**
     * A fixed version number keeps messages that were serialized into pending intents readable
     * after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> data;

    public PushMessage(HashMap<String, String> data) {
        // The map is stored as given, not copied, so later changes by the caller show through.
        this.data = data;
    }

    /**
     * The notification id: the payload's "id" when it is a number, else a hash of it.
     */
    public int getSystemId() {
        String id = data.get("id");
        // With no id, the hash of the whole map is used, so equal payloads get equal ids.
        if (id == null)
            return data.hashCode();
        try {
            // Example: "42" gives 42, while "abc" and "99999999999" (too large for int) both fall
            // back to their String hash.
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return id.hashCode();
        }
    }

    public boolean isHidden() {
        // Only the exact lowercase "true" hides the message; "TRUE" or a missing key means it is
        // shown.
        return "true".equals(data.get("hidden"));
    }

    public String getChannel() {
        return data.get("channel");
    }

    public String getTitle() {
        return data.get("title");
    }

    public String getMessage() {
        return data.get("message");
    }

    public String getIcon() {
        return data.get("icon");
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
