/*
 * Pairs a forward edit action with the action that undoes it. It can also name an earlier event of
 * the same kind that this one may replace in the history.
 */
package com.obrera.library.widget.editor.event;

import com.obrera.library.widget.editor.editaction.EditAction;

/**
 * Asks the editor to run an action and record it with its undo action. When replaceIfPrevious is
 * still the newest history entry, it is dropped first, so a run of edits makes one undo step.
 */
public class EditorHistoryChangedEvent extends EditorEvent {
    public final EditAction actionForward;
    public final EditAction actionBack;
    /**
     * Null, as the two-argument constructor passes, means no entry is dropped, and the event adds
     * its own undo step.
     */
    public final EditorHistoryChangedEvent replaceIfPrevious;

    public EditorHistoryChangedEvent(EditAction actionForward, EditAction actionBack) {
        this(actionForward, actionBack, null);
    }

    public EditorHistoryChangedEvent(EditAction actionForward, EditAction actionBack, EditorHistoryChangedEvent replaceIfPrevious) {
        this.actionForward = actionForward;
        this.actionBack = actionBack;
        this.replaceIfPrevious = replaceIfPrevious;
    }
}
