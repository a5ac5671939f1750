/*
 * An immutable built-in language: its numeric id, its code and its display title.
 */
package com.obrera.library.model;

/**
 * A language of the built-in data; name is its code, e.g. "en".
 */
public class Language {
    public final int languageId;
    public final String name;
    public final String title;

    public Language(int languageId, String name, String title) {
        this.languageId = languageId;
        this.name = name;
        this.title = title;
    }
}
