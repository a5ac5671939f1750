/*
 * A candidate layout made of parts, each pairing a furniture item with its own box and chromosome.
 * The copy constructor deep-copies every part, so offspring can change without touching the
 * source. crossover and both mutate methods change genes in place through the parts, which keep
 * their boxes in step. distance and equals compare parts by index, so both organisms must list the
 * same items in the same order.
 */
package com.obrera.library.assistant.evolution;

public class LayoutOrganism {
    public final LayoutOrganismPart[] parts;

    public LayoutOrganism(LayoutOrganism organism) {
        this(organism.parts);
    }

    public LayoutOrganism(LayoutOrganismPart... parts) {
        // Each part is copied, so no box or chromosome is shared with the source.
        this.parts = new LayoutOrganismPart[parts.length];
        for (int i = 0; i < parts.length; i++) {
            this.parts[i] = new LayoutOrganismPart(parts[i]);
        }
    }

    //combine two parents in 3 steps
    //1 - select random cross point (0.4 - 0.7)
    //2 - do crossover at the crosspoint
    //3 - copy genes from parent B to child
    void crossover(LayoutOrganism parent) {
        // The point falls 40% to 70% of the way along the part indices, rounded. Example: 6 parts
        // give 0.4*5 = 2 to 0.7*5 = 3.5, so index 2 through 4; a single part always gives 0.
        int crossoverPoint = (int) Math.round((0.4 + Math.random() * 0.3) * (parts.length - 1));
        // Parts before the point keep this organism's genes, the part at the point mixes genes
        // from both, and parts after it copy the parent's.
        parts[crossoverPoint].crossover(parent.parts[crossoverPoint]);
        for (int i = crossoverPoint + 1; i < parts.length; i++) {
            parts[i].copyChromosome(parent.parts[i]);
        }
    }

    /**
     * Shifts genes of one chosen part by fixed deltas rather than by random steps.
     */
    void mutate(int part, float... geneScale) {
        parts[part].mutateWithDelta(geneScale);
    }

    void mutate(float rate, float elasticity) {
        for (LayoutOrganismPart part : parts) {
            // Each part is mutated independently with probability rate.
            if (Math.random() < rate) {
                part.mutate(elasticity);
            }
        }
    }

    /**
     * Sums the squared position distance and the absolute rotation difference of each part pair.
     * The loop runs over the argument's length, so this organism needs at least as many parts.
     */
    float distance(LayoutOrganism organism) {
        float distance = 0;
        for (int i = 0; i < organism.parts.length; i++) {
            distance += parts[i].layout.position.dst2(organism.parts[i].layout.position);
            distance += Math.abs(parts[i].layout.getRotation() - organism.parts[i].layout.getRotation());
        }
        return distance;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof LayoutOrganism) {
            LayoutOrganism target = (LayoutOrganism) obj;
            if (target.parts.length == parts.length) {
                result = true;
                for (int i = 0; i < parts.length; i++) {
                    if (!parts[i].equals(target.parts[i])) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
