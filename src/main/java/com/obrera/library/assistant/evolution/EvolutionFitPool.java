/*
 * Pools EvolutionFit objects so rating rounds avoid new allocations. get hands out the next pooled
 * object and creates one only when all are in use. reset rewinds the counter, so the pool never
 * shrinks.
 */
package com.obrera.library.assistant.evolution;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

/**
 * Reuses EvolutionFit objects between rating rounds: get hands out the next one, reset makes all
 * of them available again.
 */
class EvolutionFitPool implements Provider<EvolutionFit> {
	private final List<EvolutionFit> list = new ArrayList<>();
	private int used = 0;

	@Override
	public EvolutionFit get() {
		// Grows by one only when every pooled object has been handed out.
		if (used == list.size()) {
			list.add(new EvolutionFit());
		}
		return list.get(used++);
	}

	void reset() {
		// Objects are reused as they are and still hold the previous round's values.
		used = 0;
	}

	/**
	 * A new list of the objects handed out since the last reset, in order.
	 */
	List<EvolutionFit> getUsed() {
		return new ArrayList<>(list.subList(0, used));
	}
}
