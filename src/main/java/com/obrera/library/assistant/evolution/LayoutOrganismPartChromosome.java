/*
 * Stores three genes, x, y and rotation, each clamped by setGene into a [min, max] pair from a
 * genesLimits array shared between copies. Crossover, delta mutation and random mutation all write
 * through setGene. copy uses arraycopy instead and takes the parent's values as they are.
 */
package com.obrera.library.assistant.evolution;

import com.obrera.library.services.utility.MathUtils;

class LayoutOrganismPartChromosome {
    /**
     * Largest random step per gene before elasticity: 100 for x and y, 45 for rotation.
     */
    private static final float GENE_MUTATION_SCALE[] = {100, 100, 45};
    private final float genes[] = {0, 0, 0};
    private final float[] genesLimits;

    LayoutOrganismPartChromosome(LayoutOrganismPartChromosome part) {
        // The limits array is shared with the source, not copied.
        this.genesLimits = part.genesLimits;
        copy(part);
    }

    LayoutOrganismPartChromosome(float[] genesLimits, float... genes) {
        this.genesLimits = genesLimits;
        // With fewer than three values the rest stay 0 and unclamped. More than three run past the
        // limits array and throw.
        for (int i = 0; i < genes.length; i++) {
            setGene(i, genes[i]);
        }
    }

    //copy gene data from parent
    void copy(LayoutOrganismPartChromosome parent) {
        System.arraycopy(parent.genes, 0, genes, 0, genes.length);
    }

    //combine two parents in 3 steps:
    //1 - select random cross point (geneIndex)
    //2 - do one point crossover at the crosspoint
    //3 - copy genes from parent B to child
    void crossover(LayoutOrganismPartChromosome parent) {
        //select random cross point (geneIndex)
        int crossoverIndex = MathUtils.random(genes.length - 1);
        //do one point crossover at the crosspoint
        for (int i = crossoverIndex; i < genes.length; i++) {
            // Genes from crossoverIndex to the end come from the parent; earlier ones stay as they
            // are.
            setGene(i, parent.genes[i]);
        }
    }

    void mutateWithDelta(float... geneDelta) {
        // geneDelta may be shorter than genes, in which case only the leading genes change.
        for (int i = 0; i < geneDelta.length; i++) {
            setGene(i, genes[i] + geneDelta[i]);
        }
    }


    void mutate(float elasticity) {
        int index = MathUtils.random(genes.length - 1);
        // Math.random is raised to at least 0.05, so (0.5 - r) lies in (-0.5, 0.45]. Example:
        // elasticity 2, index 0 and r = 0.3 give 2*2*0.2*100 = 80.
        double delta = 2 * elasticity * (0.5 - Math.max(0.05, Math.random())) * GENE_MUTATION_SCALE[index];
        // Steps smaller than 1 in size are widened to -1 or +1, and a delta of exactly 0 becomes
        // +1, so every mutation moves its gene before clamping.
        setGene(index, genes[index] + (float) (delta < 0 ? Math.min(delta, -1) : Math.max(delta, 1)));
    }

    private void setGene(int i, float value) {
        // Example: gene 2 with limits -360 and 360 turns 400 into 360.
        genes[i] = Math.min(Math.max(value, genesLimits[(i * 2)]), genesLimits[(i * 2) + 1]);
    }

    //return gene data
    float[] getGenes() {
        // Returns the internal array; writes to it skip clamping.
        return genes;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof LayoutOrganismPartChromosome) {
            result = true;
            float[] target = ((LayoutOrganismPartChromosome) obj).genes;
            for (int i = 0; i < genes.length; i++) {
                // Uses exact float comparison. The loop runs on after a mismatch, but the result
                // stays false.
                if (target[i] != genes[i]) {
                    result = false;
                }
            }
        }
        return result;
    }
}
