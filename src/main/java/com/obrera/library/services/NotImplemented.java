/*
 * Defines an unchecked exception with the fixed message "Not implemented".
 */
package com.obrera.library.services;

public class NotImplemented extends RuntimeException {

    public NotImplemented() {
        super("Not implemented");
    }
}
