/*
 * Cuts off acute corners between consecutive walls. At each joint it tries the top lines first
 * and, only if no cut fits there, the bottom lines. A cut replaces the sharp tip with a pair of
 * short segments. Both walls' side lines are shortened to meet that pair, and their caps are
 * rebuilt around it.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.MathUtils;

class WallsBuilderProcessorSharpCorners implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp) {
		// Uses the wider wall, rounded, and half of it by integer division as the cut depth;
		// widths 10 and 15 give a depth of 7.
		final int wallWidth = Math.round(Math.max(prev.info.wall.getWidth(), current.info.wall.getWidth()));
		final int cutWidth = wallWidth / 2;
		// Walls that run back exactly opposite along one line are skipped.
		if(!prev.info.middle.direction.isCollinearOpposite(current.info.middle.direction)) {
			LineSegment[] sides = computeSharpCorner(prev.info.top, current.info.top, prev.infoDefault.top, current.infoDefault.top, current.info.middle.start, cutWidth, temp);
			if(sides != null) {
				current.setNew(new LineSegment(sides[1].end, current.info.top.end), current.info.bottom, new LineSegment[] {new LineSegment(current.info.bottom.start, sides[1].start), sides[1]}, current.info.end);
				prev.setNew(new LineSegment(prev.info.top.start, sides[0].start), prev.info.bottom, prev.info.start, new LineSegment[] {new LineSegment(prev.info.bottom.end, sides[0].end), new LineSegment(sides[0].end, sides[0].start)});
			} else {
				sides = computeSharpCorner(prev.info.bottom, current.info.bottom, prev.infoDefault.bottom, current.infoDefault.bottom, current.info.middle.start, cutWidth, temp);
				if(sides != null) {
					current.setNew(current.info.top, new LineSegment(sides[1].end, current.info.bottom.end), new LineSegment[] {new LineSegment(sides[1].end, sides[1].start), new LineSegment(sides[1].start, current.info.top.start)}, current.info.end);
					prev.setNew(prev.info.top, new LineSegment(prev.info.bottom.start, sides[0].start), prev.info.start, new LineSegment[] {sides[0], new LineSegment(sides[0].end, prev.info.top.end)});
				}
			}
		}
	}

	private LineSegment[] computeSharpCorner(LineSegment prev, LineSegment next, LineSegment prevDef, LineSegment nextDef, Vector2 commonPoint, int width, Vector2 temp) {
		final Vector2 toCommonPoint = new Vector2(prev.end).sub(commonPoint);
		// No cut unless the two lines meet at one point more than width away from commonPoint, the
		// default lines are not collinear, and the default segments do not cross. The angle
		// between next and reversed prev must also be at most 45 degrees, which means an interior
		// angle of 45 or less.
		if(
			!prev.end.equals(next.start) ||
			toCommonPoint.len() <= width ||
			prevDef.direction.isOnLine(nextDef.direction) ||
			Math.abs(nextDef.direction.angle(temp.set(prevDef.direction).scl(-1f))) > 45 ||
			prevDef.intersectionWithSegment(nextDef) != MathUtils.INTERSECTION_NONE
		) {
			return null;
		}
		// The base line is the one whose direction lies closer to a multiple of 90 degrees, and a
		// tie goes to prev. Example: prev at 3 degrees and next at 140 give distances 3 and 40, so
		// prev is the base.
		final boolean prevIsOrto = Math.min(Math.abs(prevDef.direction.angle() % 90f), 90f - Math.abs(prevDef.direction.angle() % 90f)) <= Math.min(Math.abs(nextDef.direction.angle() % 90f), 90f - Math.abs(nextDef.direction.angle() % 90f));
		final LineSegment prevSide = prevIsOrto ? prev : next;
		final LineSegment nextSide = prevIsOrto ? next : prev;
		// inSide is the point width away from commonPoint toward the tip. side runs to it from the
		// base line's start, moved along the base direction by inSide's projection, with at least
		// 1.
		final Vector2 inSide = toCommonPoint.nor().scl(width).add(commonPoint);
		final LineSegment side = new LineSegment(temp.set(prevSide.direction).scl(Math.max((float) 1, MathUtils.project(inSide, prevSide.start, prevSide.end))).add(prevSide.start), inSide);
		final Vector2 inNextSide = computePointOnSideByIntersection(nextSide, side, prevSide.direction, width, temp);
		// Returns null when no crossing is found. In both orientations, sides[0] runs from the
		// prev line to inSide and sides[1] from inSide to the next line, which is the order the
		// callers rely on.
		return inNextSide == MathUtils.INTERSECTION_NONE ? null : prevIsOrto ? new LineSegment[] {side, new LineSegment(side.end, inNextSide)} : new LineSegment[] {new LineSegment(inNextSide, side.end), new LineSegment(side.end, side.start)};
	}

	/**
	 * If the crossing with the cut line lies more than width from the cut's inner end, it crosses
	 * a perpendicular to base through that end instead, which keeps the second cut segment short.
	 */
	private Vector2 computePointOnSideByIntersection(LineSegment side, LineSegment inSide, Vector2 base, int width, Vector2 temp) {
		Vector2 inNextSide = side.intersectionWithLine(inSide);
		if(temp.set(inNextSide).sub(inSide.end).len() > width) {
			inNextSide = side.intersectionWithLine(new LineSegment(inSide.end, temp.set(base).rotate90(1).add(inSide.end)));
		}
		return inNextSide;
	}
}
