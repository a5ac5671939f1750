/*
 * Extends or trims each wall's top and bottom lines to where they cross the neighbours' matching
 * lines. It reads only the default outlines, so the result does not depend on which neighbours
 * were already processed. For each end, a segment from the original endpoint to the crossing shows
 * whether moving that endpoint would trim or extend the line. Parallel neighbours and overshooting
 * trims leave the endpoint where it was.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorIntersections implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall prev, WallsBuilderStateWall current, WallsBuilderStateWall next, Vector2 temp) {
		current.setNew(
			createLineUsingIntersections(prev.infoDefault.top, current.infoDefault.top, next.infoDefault.top),
			createLineUsingIntersections(prev.infoDefault.bottom, current.infoDefault.bottom, next.infoDefault.bottom)
		);
	}

	public LineSegment createLineUsingIntersections(LineSegment prev, LineSegment line, LineSegment next) {
		// hasSameDirection on these segments tells where the crossing lies. For the start, same
		// direction means the crossing is inside the line, which is a trim. For the end, same
		// direction means the crossing is past the end, which is an extension.
		final LineSegment lineNewStart = new LineSegment(line.start, prev.intersectionWithLine(line, line.start));
		final LineSegment lineNewEnd = new LineSegment(line.end, line.intersectionWithLine(next, line.end));
		final boolean linesSameStart = lineNewStart.direction.hasSameDirection(line.direction);
		final boolean linesSameEnd = lineNewEnd.direction.hasSameDirection(line.direction);
		return new LineSegment(
			canUseNewStart(line, prev, lineNewStart, linesSameStart, lineNewEnd, linesSameEnd) ? lineNewStart.end : line.start,
			canUseNewEnd(line, next, lineNewStart, linesSameStart, lineNewEnd, linesSameEnd) ? lineNewEnd.end : line.end);
	}

	private boolean linesIntersect(LineSegment line, LineSegment newLine) {
		return !line.direction.isOnLine(newLine.direction);
	}

	private boolean isLineNotShorter(LineSegment line, LineSegment lineNewStart, LineSegment lineNewEnd) {
		return lineNewStart.length + lineNewEnd.length <= line.length;
	}

	/**
	 * An extension at the start is always taken. A trim is taken only if it does not pass the far
	 * end and either the end extends, both trims together fit in the line, or the end trim is the
	 * longer one.
	 */
	private boolean canUseNewStart(LineSegment line, LineSegment prev, LineSegment lineNewStart, boolean linesSameStart, LineSegment lineNewEnd, boolean linesSameEnd) {
		if(!linesIntersect(line, prev)) {
			return false;
		}
		if(linesSameStart) {
			return !(lineNewStart.length > line.length) &&
				(linesSameEnd || isLineNotShorter(line, lineNewStart, lineNewEnd) || lineNewEnd.length > lineNewStart.length);
		} else {
			return true;
		}
	}

	private boolean canUseNewEnd(LineSegment line, LineSegment next, LineSegment lineNewStart, boolean linesSameStart, LineSegment lineNewEnd, boolean linesSameEnd) {
		if(!linesIntersect(line, next)) {
			return false;
		}
		if(linesSameEnd) {
			return true;
		} else {
			return !(lineNewEnd.length > line.length) &&
				(!linesSameStart || isLineNotShorter(line, lineNewStart, lineNewEnd) || lineNewStart.length > lineNewEnd.length);
		}
	}
}
