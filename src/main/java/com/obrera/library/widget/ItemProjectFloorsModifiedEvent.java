package com.obrera.library.widget;

/**
 * Posted by the editor after the project's floors changed, so the floors popup reloads them.
 */
public class ItemProjectFloorsModifiedEvent {
}
