/*
 * Restores the default top points at the joint between prev and current when either side still
 * sits at its default position, so a moved joint is kept only when both walls moved to it.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorIntersectionsMatch implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp) {
		if(prev.info.top.end.equals(prev.infoDefault.top.end) || current.info.top.start.equals(current.infoDefault.top.start)) {
			prev.setNew(new LineSegment(prev.info.top.start, prev.infoDefault.top.end));
			current.setNew(new LineSegment(current.infoDefault.top.start, current.info.top.end));
		}
	}
}
