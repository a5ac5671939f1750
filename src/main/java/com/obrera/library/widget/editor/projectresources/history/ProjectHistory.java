/*
 * Keeps an undo/redo list of paired forward and back edit actions, with a cursor into that list.
 * add records a new pair and drops anything that could still be redone. move steps the cursor back
 * or forward and hands back the action the caller should apply. Each change posts a
 * ProjectHistoryModifiedEvent on the injected bus, carrying the action and the current undo/redo
 * availability. All list and cursor access goes through one lock object.
 */
package com.obrera.library.widget.editor.projectresources.history;

import com.obrera.library.widget.editor.editaction.EditAction;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ProjectHistory {
    @Inject protected Bus bus;

    private final List<Record> list = new ArrayList<>();
    /**
     * The number of records currently applied: records below this index can be undone, and records
     * from it onward can be redone.
     */
    private int position = 0;
    private final Object lock = new Object();

    public <T extends EditAction> T add(T actionForward, EditAction actionBack){
        synchronized (lock) {
            // Discards the redo tail before appending. For example, with 3 records and position 1
            // after two undos, indexes 1 and 2 are removed, the new record lands at index 1, and
            // position becomes 2.
            for (; list.size() > position; ) {
                list.remove(position);
            }

            list.add(new Record(actionForward, actionBack));
            position = list.size();

            // Posted after position is updated, so the event's back/forward flags reflect the new
            // state.
            notifyChanged(actionForward);

            return actionForward;
        }
    }

    public boolean isLast(EditAction actionForward, EditAction actionBack){
        synchronized (lock) {
            if (!list.isEmpty()) {
                Record record = list.get(list.size() - 1);
                // Compares by reference, so only the exact action instances passed to add match.
                if (record.actionBack == actionBack && record.actionForward == actionForward) {
                    return true;
                }
            }

            return false;
        }
    }

    public void removeIfLast(EditAction actionForward, EditAction actionBack){
        if(!list.isEmpty()){
            synchronized (lock) {
                if(isLast(actionForward, actionBack)){
                    int index = list.size() - 1;
                    list.remove(index);
                    // position drops only if the removed last record counted as applied, which
                    // keeps position within 0..list.size().
                    if(position > index){
                        --position;
                    }
                }
            }
        }
    }

    public EditAction move(boolean back){
        synchronized (lock){
            final EditAction next;
            if(back){
                next = back();
            }else{
                next = forward();
            }
            if(next != null){
                notifyChanged(next);
            }
            return next;
        }
    }

    /**
     * getHasBack and getHasForward are read at posting time, so callers must update position
     * before calling this.
     */
    private void notifyChanged(EditAction next) {
        bus.post(new ProjectHistoryModifiedEvent(next, getHasBack(), getHasForward()));
    }

    private EditAction back(){
        synchronized (lock) {
            // Decrements first, then reads, so it returns the back action of the most recently
            // applied record. From position 2 it reads index 1 and leaves position at 1.
            return getHasBack() ? list.get(--position).actionBack : null;
        }
    }

    private EditAction forward(){
        synchronized (lock) {
            // Reads at position, then increments, so it re-applies the first undone record. From
            // position 1 it reads index 1 and leaves position at 2.
            return getHasForward() ? list.get(position++).actionForward : null;
        }
    }

    public boolean getHasBack(){
        synchronized (lock) {
            return position > 0;
        }
    }

    public boolean getHasForward(){
        synchronized (lock) {
            return position < list.size();
        }
    }

    private class Record {
        final EditAction actionForward, actionBack;

        Record(EditAction actionForward, EditAction actionBack){
            this.actionForward = actionForward;
            this.actionBack = actionBack;
        }
    }
}
