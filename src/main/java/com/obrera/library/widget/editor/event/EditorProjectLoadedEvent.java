/*
 * Tells listeners which project the editor shows and whether its scene is still loading. Unlike
 * the other editor events, it extends nothing.
 */
package com.obrera.library.widget.editor.event;

import com.obrera.library.model.item.ItemProject;

/**
 * Posted while the editor scene loads (loading true) and once it shows the project (false).
 */
public class EditorProjectLoadedEvent {
    public final ItemProject item;
    public final boolean loading;

    public EditorProjectLoadedEvent(ItemProject item, boolean loading) {
        this.item = item;
        this.loading = loading;
    }
}
