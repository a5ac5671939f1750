/*
 * Holds one floor change as fixed fields. Which fields matter depends on type, so a handler must
 * read type before it uses itemFloor, title or the two positions.
 */
package com.obrera.library.widget.editor.event;

import com.obrera.library.model.item.ItemFloor;

/**
 * A floor change asked for in the floors popup. Types: 0 make active, 1 add, 2 clone, 3 remove,
 * 4 rename to title, 5 move from initialPosition to newPosition.
 */
public class EditorFloorModifiedEvent extends EditorEvent {
    public final ItemFloor itemFloor;
    public final String title;
    /**
     * A plain int code, so a value outside 0 to 5 is not rejected here.
     */
    public final int type;
    public final int newPosition;
    public final int initialPosition;

    public EditorFloorModifiedEvent(ItemFloor itemFloor, String title, int type) {
        // The short form sets both positions to 0, since only a move (type 5) reads them.
        this(itemFloor, title, type, 0, 0);
    }

    public EditorFloorModifiedEvent(ItemFloor itemFloor, String title, int type, int newPosition, int initialPosition) {
        this.itemFloor = itemFloor;
        this.title = title;
        this.type = type;
        this.newPosition = newPosition;
        this.initialPosition = initialPosition;
    }
}
