/*
 * An event type with no fields or behavior of its own.
 */
package com.obrera.library.widget.editor.event;

public class EditorEvent {
}
