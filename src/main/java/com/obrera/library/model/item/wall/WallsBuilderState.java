/*
 * Holds the working state of each wall for one build, indexed as a closed loop, plus a scratch
 * vector the processors share. The wraparound lookup makes the first and last walls neighbours of
 * each other. build collects each wall's current info into a WallsInfo.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;

class WallsBuilderState {

	final Vector2 temp = new Vector2();
	final WallsBuilderStateWall[] list;

	WallsBuilderState(Wall[] list) {
		this.list = new WallsBuilderStateWall[list.length];
		for(int i = 0; i < list.length; i++) {
			this.list[i] = new WallsBuilderStateWall(new WallsInfoWall(list[i]));
		}
	}

	WallsBuilderStateWall getNext(int index) {
		return getPositionWithDelta(index, 1);
	}

	WallsBuilderStateWall getPrevious(int index) {
		return getPositionWithDelta(index, -1);
	}

	WallsBuilderStateWall get(int index) {
		return list[index];
	}

	/**
	 * Wraps by one step only: index -1 maps to the last wall and index length maps to 0.
	 */
	private WallsBuilderStateWall getPositionWithDelta(int index, int delta) {
		int position = index + delta;
		if(position < 0) {
			position = list.length - 1;
		} else if(position >= list.length) {
			position = 0;
		}
		return get(position);
	}

	WallsInfo build() {
		final WallsInfoWall[] result = new WallsInfoWall[list.length];
		for(int i = 0; i < list.length; i++) {
			result[i] = list[i].info;
		}
		return new WallsInfo(result);
	}
}
