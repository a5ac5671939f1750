/*
 * A bus event with one flag: true for back, false for forward.
 */
package com.obrera.library.widget.editor.projectresources.history;

/**
 * Asks for undo (back) or redo.
 */
public class ProjectHistoryGoEvent {
    public final boolean back;

    public ProjectHistoryGoEvent(boolean back) {
        this.back = back;
    }
}
