/*
 * Immutable bus message made of an int event code and a service name, both fixed at construction.
 */
package com.obrera.library.activity.helper.auth;

/**
 * External sign-in event on the bus. type: 1 login request, 2 logout request, 3 success, 4 failed,
 * 5 network error; service: "facebook", "google+" or "vkontakte".
 */
public class AuthExternalEvent {
    /**
     * A plain int, with nothing in the class limiting it to the listed codes.
     */
    public final int type;
    public final String service;

    public AuthExternalEvent(int type, String service) {
        this.type = type;
        this.service = service;
    }
}
