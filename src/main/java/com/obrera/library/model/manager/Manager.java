package com.obrera.library.model.manager;

/**
 * Common base of the data managers.
 */
public class Manager {
}
