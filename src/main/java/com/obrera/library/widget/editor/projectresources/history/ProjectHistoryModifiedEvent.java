/*
 * Carries the action involved and whether undo and redo are still possible, so listeners can
 * refresh their controls.
 */
package com.obrera.library.widget.editor.projectresources.history;

import com.obrera.library.widget.editor.editaction.EditAction;

/**
 * Posted after an action was added to the history or taken from it for undo or redo.
 */
public class ProjectHistoryModifiedEvent {
    public final EditAction action;
    /**
     * hasBack and hasForward describe the history after the change.
     */
    public final boolean hasBack;
    public final boolean hasForward;

    public ProjectHistoryModifiedEvent(EditAction action, boolean hasBack, boolean hasForward) {
        this.action = action;
        this.hasBack = hasBack;
        this.hasForward = hasForward;
    }
}
