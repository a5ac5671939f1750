/*
 * Immutable holder for the three strings of a finished sign-in, all fixed at construction.
 */
package com.obrera.library.activity.helper.auth.googleplus;

/**
 * Google account id, display name and ID token from a finished sign-in.
 */
public class GooglePlusAuthResult {
    public final String id;
    public final String name;
    /**
     * Kept as the plain string received.
     */
    public final String token;

    public GooglePlusAuthResult(String id, String name, String token) {
        this.id = id;
        this.name = name;
        this.token = token;
    }
}
