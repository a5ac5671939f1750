/*
 * Runs the furniture-layout assistant on a 400 by 300 rectangular room built with the wall helper
 * of WallsBuilderTest, calling layoutNext thirty times on one token and keeping the last result.
 * Every piece of its first layout must lie inside the walls' envelope and overlap no other piece
 * by any area, and the piece ids must be exactly 121, 121 and 78.
 */
package com.obrera.library.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrera.library.AppTest;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.wall.WallsBuilderTest;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The furniture-layout assistant as the room properties popup runs it. */
public class AssistantFactoryTest extends AppTest {

    @Test
    public void laysOutBedAndWardrobesInTheRoomWithoutOverlap() {
        ItemRoom room = WallsBuilderTest.room(-200, -150, -200, 150, 200, 150, 200, -150);
        AssistantFactory factory = new AssistantFactory();
        LayoutToken token = factory.layoutStart(room);
        Layout[] layouts = null;
        // Every call advances the same token; only the last returned array is checked, and it must
        // hold at least one layout.
        for (int i = 0; i < 30; i++) layouts = factory.layoutNext(token);

        LayoutFurniture[] pieces = layouts[0].furniture;
        List<String> ids = new ArrayList<>();
        // The wall centre lines run at ±200 and ±150, and one unit more on each side allows for
        // rounding.
        Envelope walls = new Envelope(-201, 201, -151, 151);
        for (int i = 0; i < pieces.length; i++) {
            ids.add(pieces[i].furniture.id);
            assertTrue(pieces[i].layout + " outside the room", walls.contains(pieces[i].layout.createGeometry().getEnvelopeInternal()));
            for (int j = i + 1; j < pieces.length; j++) {
                assertEquals(pieces[i].layout + " overlaps " + pieces[j].layout, 0, pieces[i].layout.createGeometry().intersection(pieces[j].layout.createGeometry()).getArea(), 0);
            }
        }
        Collections.sort(ids);
        // The ids are sorted as strings, so "78" comes after "121".
        assertEquals("[121, 121, 78]", ids.toString());
    }
}
