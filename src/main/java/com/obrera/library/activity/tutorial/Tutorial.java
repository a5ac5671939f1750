package com.obrera.library.activity.tutorial;

/**
 * The tutorial screen's injection target (DaggerConfiguration lists it); it holds nothing yet.
 */
public class Tutorial {
}
