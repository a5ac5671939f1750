/*
 * Orders fits by ascending ratingValue and breaks ties with getSum, so the lower scores sort
 * first.
 */
package com.obrera.library.assistant.evolution;

import java.util.Comparator;

public class EvolutionComparator implements Comparator<EvolutionFit> {
    /**
     * Shared instance; the comparator holds no state.
     */
    static EvolutionComparator instance = new EvolutionComparator();

    @Override
    public int compare(EvolutionFit a, EvolutionFit b) {
        int result = 1;
        if (a.ratingValue == b.ratingValue) {
            float delta = a.getSum() - b.getSum();
            result = delta > 0 ? 1 : (delta < 0 ? -1 : 0);
        } else {
            result = a.ratingValue > b.ratingValue ? 1 : -1;
        }
        return result;
    }
}
