/*
 * Where two adjacent walls lie along the same line but differ in width, splits the single-segment
 * cap of the wider wall at a distance equal to the narrower wall's width. This gives the joint a
 * vertex where the narrow wall meets it. The joints before and after the current wall are both
 * checked.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorOnLine implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp) {
		process(prev, current);
		process(current, next);
	}

	private void process(WallsBuilderStateWall prev, WallsBuilderStateWall current) {
		if(prev.info.middle.direction.isOnLine(current.info.middle.direction)) {
			if(prev.info.wall.getWidth() < current.info.wall.getWidth() && current.info.start.length == 1) {
				current.info = new WallsInfoWall(current.info.wall, current.info.top, current.info.middle, current.info.bottom,
					split(current.info.start[0], prev.info.wall.getWidth()),
					current.info.end
				);
			} else if(prev.info.wall.getWidth() > current.info.wall.getWidth() && prev.info.end.length == 1) {
				prev.info = new WallsInfoWall(prev.info.wall, prev.info.top, prev.info.middle, prev.info.bottom,
					prev.info.start,
					split(prev.info.end[0], current.info.wall.getWidth())
				);
			}
		}
	}

	/**
	 * The split point is the start moved along the segment's direction scaled by offset. An offset
	 * of zero or less, or of at least the segment length, leaves the segment whole.
	 */
	private LineSegment[] split(LineSegment segment, float offset) {
		final LineSegment[] segments;
		if(offset <= 0 || offset >= segment.length) {
			segments = new LineSegment[] {segment};
		} else {
			final Vector2 newEnd = new Vector2(segment.direction).scl(offset).add(segment.start);
			segments = new LineSegment[] {
				new LineSegment(segment.start, newEnd),
				new LineSegment(newEnd, segment.end)
			};
		}
		return segments;
	}
}
