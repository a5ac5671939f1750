/*
 * Reshapes the joint where a hidden wall meets a visible one. At the joints before and after the
 * current wall, it acts when exactly one side is hidden and the walls turn by a right angle. The
 * visible wall's top endpoint is then moved to 5 units off its default point, along its direction,
 * and its cap becomes a single segment to that point. The hidden neighbour's bottom line and cap
 * are rerouted to meet the same point.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorHidden implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp) {

		if(prev.info.wall.isHidden()) {
			if(!current.info.wall.isHidden()) {
				createDefaultStart(prev, current);
			}
		} else if(current.info.wall.isHidden()) {
			createDefaultEnd(prev, current);
		}
		if(current.info.wall.isHidden()) {
			if(!next.info.wall.isHidden()) {
				createDefaultStart(current, next);
			}
		} else if(next.info.wall.isHidden()) {
			createDefaultEnd(current, next);
		}
	}

	/**
	 * The first argument is the visible wall. An angle of 90 moves its top end 5 units forward
	 * along its direction and -90 moves it 5 units back; the hidden next wall's bottom then starts
	 * at that point.
	 */
	private void createDefaultEnd(WallsBuilderStateWall current, WallsBuilderStateWall next) {
		final float angle = getAngle(current, next);
		if(isNeededAngle(angle)) {
			final Vector2 offset = new Vector2(current.info.middle.direction).scl((angle == 90 ? 1 : -1) * 5);

			final LineSegment line = new LineSegment(current.info.top.start, new Vector2(current.infoDefault.top.end).add(offset));
			current.setNew(line, current.info.bottom, current.info.start, new LineSegment[] {new LineSegment(current.info.bottom.end, line.end)});

			final LineSegment line2 = new LineSegment(line.end, next.info.bottom.end);
			next.setNew(next.info.top, line2, new LineSegment[] {new LineSegment(line2.start, next.info.top.start)}, next.info.end);
		}
	}

	/**
	 * The second argument is the visible wall, whose top start moves, with signs mirrored from
	 * createDefaultEnd: 90 moves it 5 back and -90 moves it 5 forward. The hidden prev wall's
	 * bottom then ends there.
	 */
	private void createDefaultStart(WallsBuilderStateWall prev, WallsBuilderStateWall current) {
		final float angle = getAngle(prev, current);
		if(isNeededAngle(angle)) {
			final Vector2 offset = new Vector2(current.info.middle.direction).scl((angle == 90 ? -1 : 1) * 5);

			final LineSegment line = new LineSegment(new Vector2(current.infoDefault.top.start).add(offset), current.info.top.end);
			current.setNew(line, current.info.bottom, new LineSegment[] {new LineSegment(current.info.bottom.start, line.start)}, current.info.end);

			final LineSegment line2 = new LineSegment(prev.info.bottom.start, line.start);
			prev.setNew(prev.info.top, line2, prev.info.start, new LineSegment[] {new LineSegment(line2.end, prev.info.top.end)});
		}
	}

	/**
	 * True for multiples of 90 that are not multiples of 180, so 90 and -90 pass while 0, 180 and
	 * -180 do not.
	 */
	private boolean isNeededAngle(float angle) {
		return angle % 90f == 0 && angle % 180f != 0;
	}

	/**
	 * Rounds the signed angle in degrees between the two middle directions, so nearly
	 * perpendicular walls such as 89.6 count as 90.
	 */
	private float getAngle(WallsBuilderStateWall current, WallsBuilderStateWall next) {
		return Math.round(current.info.middle.direction.angle(next.info.middle.direction));
	}
}
