/*
 * Wall drawable for room walls, drawn at level -3 with stronger default colours. It decides once,
 * at construction, whether the wall is a ruler; the measurement subclass reads that flag.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.wall.WallsInfoWall;

public class DrawableWallRoom extends DrawableWall {

    private final boolean renderForRuler;

    public DrawableWallRoom(final DrawableWallRoom drawableWall) {
        super(drawableWall);
        this.renderForRuler = drawableWall.renderForRuler;
    }

    public DrawableWallRoom(final WallsInfoWall info) {
        super(info);
        this.renderForRuler = info != null && info.wall instanceof ItemRuler;
    }

    @Override
    protected int getColorDefault(final boolean hidden, final boolean selected) {
        // Opaque colours also get an outline in DrawableWall; only a hidden selected wall stays
        // translucent.
        return selected ? hidden ? 0x6600b368 : 0xff00b368 : 0xff5f6975;
    }

    @Override
    public int getLevel() {
        return -3;
    }

    public boolean isForRuler() {
        return renderForRuler;
    }
}
