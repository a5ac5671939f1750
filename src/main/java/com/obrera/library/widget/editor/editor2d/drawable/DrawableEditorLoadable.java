/*
 * Adds a load-state query for drawables whose material loads asynchronously.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

public interface DrawableEditorLoadable extends DrawableEditor {
	boolean getIsLoaded();
}
