/*
 * Keeps profile values as text in a map, and isSet reports whether any entry is present.
 */
package com.eltenix.core.logic.people;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Profile values of a user (age, gender, name...); set once any value is present.
 */
public class PeopleData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> values = new HashMap<String, String>();

    public boolean isSet() {
        return !values.isEmpty();
    }
}
