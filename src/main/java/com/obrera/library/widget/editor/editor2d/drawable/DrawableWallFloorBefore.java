/*
 * Plain wall drawable with no behaviour of its own beyond DrawableWall.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import com.obrera.library.model.item.wall.WallsInfoWall;

public class DrawableWallFloorBefore extends DrawableWall {

    public DrawableWallFloorBefore(final WallsInfoWall info) {
        super(info);
    }
}
