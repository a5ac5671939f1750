/*
 * Immutable tag pairing a numeric id with its display title.
 */
package com.obrera.library.model;

public class Tag {
    public final long id;
    public final String title;

    public Tag(long id, String title) {
        this.id = id;
        this.title = title;
    }
}
