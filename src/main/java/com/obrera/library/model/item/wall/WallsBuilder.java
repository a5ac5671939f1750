/*
 * Turns walls, treated as a closed loop, into WallsInfo outlines. Zero-length walls are dropped
 * first. With more than two walls left, an intersection pass computes every wall's new top and
 * bottom lines from its neighbours' default outlines. Then five processors run in a fixed order,
 * each finishing every wall before the next processor starts.
 */
package com.obrera.library.model.item.wall;

import java.util.ArrayList;
import java.util.List;

public class WallsBuilder {

	private final WallsBuilderProcessor[] processors;
	private final WallsBuilderProcessorIntersections processorIntersections;
	/**
	 * Used by the static build method; each call still gets its own state, including the scratch
	 * vector handed to the processors.
	 */
	private static WallsBuilder INSTANCE = new WallsBuilder();

	public WallsBuilder() {
		this.processorIntersections = new WallsBuilderProcessorIntersections();
		this.processors = new WallsBuilderProcessor[] {
			new WallsBuilderProcessorIntersectionsMatch(),
			new WallsBuilderProcessorSideIntersections(),
			new WallsBuilderProcessorSharpCorners(),
			new WallsBuilderProcessorOnLine(),
			new WallsBuilderProcessorHidden()
		};
	}

	public static WallsInfo build(Wall ... walls) {
		return INSTANCE.buildInternal(walls);
	}

	private WallsInfo buildInternal(Wall ... list) {
		list = removeZeroLengthWalls(list);

		final WallsBuilderState state = new WallsBuilderState(list);
		// With two walls or fewer, prev and next wrap onto the same wall or onto itself, so the
		// outlines from WallsInfoWall are returned untouched.
		if(list.length > 2) {
			processWithIntersections(state);
			process(state, processors);
		}
		return state.build();
	}

	private Wall[] removeZeroLengthWalls(Wall ... list) {
		final List<Wall> filtered = new ArrayList<>();
		for(Wall wall : list) {
			if(!wall.isZero()) {
				filtered.add(wall);
			}
		}
		list = filtered.toArray(new Wall[filtered.size()]);
		return list;
	}

	private void processWithIntersections(WallsBuilderState state) {
		// Results are held in a separate array and written to the state only after every wall is
		// computed, so no wall sees a neighbour's updated lines during this pass.
		final WallsBuilderStateWall[] infos = new WallsBuilderStateWall[state.list.length];

		for(int i = 0; i < infos.length; i++) {
			processorIntersections.process(state.getPrevious(i), infos[i] = new WallsBuilderStateWall(state.get(i)), state.getNext(i), state.temp);
		}

		for(int i = 0; i < infos.length; i++) {
			state.list[i].setNew(infos[i]);
		}
	}

	/**
	 * Order matters here: later processors read the info changed by earlier ones, and also by
	 * neighbours already handled in the same loop.
	 */
	private void process(WallsBuilderState state, WallsBuilderProcessor ... processors) {
		for(WallsBuilderProcessor processor : processors) {
			for(int i = 0; i < state.list.length; i++) {
				processor.process(state.getPrevious(i), state.get(i), state.getNext(i), state.temp);
			}
		}
	}
}
