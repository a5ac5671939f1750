/*
 * Holds three rating components for an organism or part; a null component means not yet rated.
 * computeRatingValue weights each component with RATING_SCALE and fills nulls from a max fit.
 * getSum treats nulls as zero. reset clears everything so a pooled instance can be reused.
 */
package com.obrera.library.assistant.evolution;

import org.apache.commons.lang3.StringUtils;

class EvolutionFit {
    /**
     * Index 1 has weight 0, so the second component never affects either score.
     */
    private static final float RATING_SCALE[] = new float[]{
            1000,
            0,
            10};
    LayoutOrganism organism = null;
    LayoutOrganismPart organismPart = null;
    final Float[] rating = new Float[]{
            null,
            null,
            null,
    };
    float ratingValue = 0;

    EvolutionFit() {
    }

    EvolutionFit(EvolutionFit fit) {
        // Copies the Float references. The organism and part are shared, not duplicated.
        System.arraycopy(fit.rating, 0, rating, 0, rating.length);
        this.organism = fit.organism;
        this.organismPart = fit.organismPart;
        this.ratingValue = fit.ratingValue;
    }

    void reset() {
        organism = null;
        organismPart = null;
        ratingValue = 0;
        for (int i = 0; i < rating.length; i++) {
            rating[i] = null;
        }
    }

    void computeRatingValue(EvolutionFit max) {
        ratingValue = 0;
        for (int i = 0; i < rating.length; i++) {
            // Example: rating {2, null, 0.5} with max.rating[1] = 7 gives 2*1000 + 7*0 + 0.5*10 =
            // 2005. If the matching max component is also null, unboxing throws
            // NullPointerException.
            ratingValue += (rating[i] == null ? max.rating[i] : rating[i]) * RATING_SCALE[i];
        }
    }

    float getSum() {
        float sum = 0;
        for (int i = 0; i < rating.length; i++) {
            sum += (rating[i] == null ? 0 : rating[i] * RATING_SCALE[i]);
        }
        return sum;
    }

    @Override
    public String toString() {
        return getSum() + " (" + StringUtils.join(rating, ',') + ":" + ratingValue + ") " + (organism == null ? "?" : organism.hashCode());
    }
}
