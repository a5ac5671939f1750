/*
 * Keeps an editable outline for one wall next to a fixed default. The infoDefault field supplies
 * the wall and middle line. The info field is rebuilt by the setNew overloads, which all end in
 * the four-argument form. Each setNew returns this, so calls can be chained.
 */
package com.obrera.library.model.item.wall;

import com.obrera.library.services.utility.LineSegment;

class WallsBuilderStateWall {

    WallsInfoWall infoDefault;
    WallsInfoWall info;

    WallsBuilderStateWall(WallsBuilderStateWall info) {
        // The default is shared, not copied. The WallsInfoWall copy rebuilds start and end as
        // single caps from top and bottom.
        this.infoDefault = info.infoDefault;
        this.info = new WallsInfoWall(info.info);
    }

    WallsBuilderStateWall(WallsInfoWall info) {
        infoDefault = new WallsInfoWall(info);

        // The starting outline reuses the given info's own start and end arrays.
        setNew(info.top, info.bottom, info.start, info.end);
    }

    WallsBuilderStateWall setNew(WallsBuilderStateWall info) {

        return setNew(
                info.info.top, info.info.bottom,
                info.info.start,
                info.info.end);
    }

    WallsBuilderStateWall setNew(LineSegment top) {

        // Keeps the current bottom; the caps are recomputed to fit the new top.
        return setNew(top, info.bottom);
    }

    WallsBuilderStateWall setNew(LineSegment top, LineSegment bottom) {

        return setNew(top, bottom,
                new LineSegment[] {
                        new LineSegment(
                                bottom.start,
                                top.start)
                },
                new LineSegment[] {
                        new LineSegment(
                                bottom.end,
                                top.end)
                }
        );
    }

    WallsBuilderStateWall setNew(LineSegment top, LineSegment bottom, LineSegment[] start,  LineSegment[] end) {

        // The wall and middle always come from infoDefault, so only the outline lines change.
        info = new WallsInfoWall(infoDefault.wall, top, infoDefault.middle, bottom, start, end);

        return this;
    }
}
