/*
 * Moves the current wall's top endpoints onto a neighbour's cap when that neighbour's top joint
 * still sits at its default point. The start moves to where prev's first end-cap segment crosses
 * the current default top line, and the end moves to where next's first start-cap segment crosses
 * it.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.MathUtils;

class WallsBuilderProcessorSideIntersections implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp) {
		Vector2 end = current.info.top.end;
		Vector2 start = current.info.top.start;
		if(prev.infoDefault.top.end.equals(prev.info.top.end)) {
			final Vector2 point = prev.info.end[0].intersectionSegmentWithLine(current.infoDefault.top);
			if(point != MathUtils.INTERSECTION_NONE) {
				start = point;
			}
		}
		if(next.infoDefault.top.start.equals(next.info.top.start)) {
			final Vector2 point = next.info.start[0].intersectionSegmentWithLine(current.infoDefault.top);
			if(point != MathUtils.INTERSECTION_NONE) {
				end = point;
			}
		}
		// The new top line is applied only if an endpoint changed and it does not point opposite
		// to the current top direction, which would mean the endpoints crossed over.
		if((!end.equals(current.info.top.end) || !start.equals(current.info.top.start)) && !temp.set(end).sub(start).nor().isCollinearOpposite(current.info.top.direction)) {
			current.setNew(new LineSegment(start, end));
		}
	}
}
