/*
 * Pairs a room type id with its title; toString returns the bare title so list widgets show it as
 * the label.
 */
package com.obrera.library.model;

public class RoomTitle {
    public final int id;
    public final String title;

    public RoomTitle(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The spinner of room types shows this text. */
    @Override
    public String toString() {
        return title;
    }
}
