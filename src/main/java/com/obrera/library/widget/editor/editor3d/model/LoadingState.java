/*
 * Two one-way flags, stopping and finished, which are never cleared once set; volatile makes a set
 * by one thread visible to reads on any other thread.
 */
package com.obrera.library.widget.editor.editor3d.model;

/**
 * Flags of one loading session, read and written from several threads.
 */
public class LoadingState {
    private volatile boolean stopping = false;
    private volatile boolean finished = false;

    public void setStopping() {
        stopping = true;
    }

    public boolean getStopping() {
        return stopping;
    }

    public void setFinished() {
        finished = true;
    }

    public boolean getFinished() {
        return finished;
    }
}
