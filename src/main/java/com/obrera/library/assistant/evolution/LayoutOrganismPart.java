/*
 * Ties one furniture item to a box whose position and rotation are driven by a three-gene
 * chromosome of x, y and rotation. Every gene change goes through updatePosition, which pushes the
 * genes into the box and drops both cached geometries. getGeometry and getGeometryClearance then
 * rebuild them lazily on the next call.
 */
package com.obrera.library.assistant.evolution;

import com.obrera.library.assistant.Furniture;
import com.obrera.library.assistant.LayoutBox;
import com.vividsolutions.jts.geom.Geometry;

public class LayoutOrganismPart {
    public final LayoutBox layout;
    final Furniture furniture;
    final LayoutOrganismPartChromosome chromosome;

    private Geometry geometry = null;
    private Geometry geometryClearance = null;

    public LayoutOrganismPart(LayoutOrganismPart part) {
        // The box and chromosome are both copied, and updatePosition then aligns the new box with
        // the copied genes.
        this.layout = new LayoutBox(part.layout);
        this.furniture = part.furniture;
        this.chromosome = new LayoutOrganismPartChromosome(part.chromosome);
        updatePosition();
    }

    public LayoutOrganismPart(float[] genesLimits, LayoutBox layout, Furniture furniture) {
        this.layout = new LayoutBox(layout);
        this.furniture = furniture;
        // Genes start from the box's position and rotation, clamped to the limits. mutate(2) then
        // perturbs one random gene by at least 1 before clamping.
        this.chromosome = new LayoutOrganismPartChromosome(genesLimits, this.layout.position.x, this.layout.position.y, this.layout.getRotation());
        mutate(2);
    }

    void copyChromosome(LayoutOrganismPart parent) {
        chromosome.copy(parent.chromosome);
        updatePosition();
    }

    void crossover(LayoutOrganismPart parent) {
        chromosome.crossover(parent.chromosome);
        updatePosition();
    }

    void mutateWithDelta(float... geneScale) {
        chromosome.mutateWithDelta(geneScale);
        updatePosition();
    }

    void mutate(float elasticity) {
        chromosome.mutate(elasticity);
        updatePosition();
    }

    Geometry getGeometry() {
        if (geometry == null) {
            // This is the box's shared polygon, so it follows later moves of the box even while
            // cached.
            geometry = layout.createGeometry();
        }
        return geometry;
    }

    Geometry getGeometryClearance() {
        if (geometryClearance == null) {
            geometryClearance = layout.createGeometryClearance(furniture);
        }
        return geometryClearance;
    }

    /**
     * The box is moved first, then the caches are cleared so the next geometry call reflects the
     * new genes.
     */
    private void updatePosition() {
        float[] genes = chromosome.getGenes();
        layout.setPositionAndRotation(genes[0], genes[1], genes[2]);
        geometry = null;
        geometryClearance = null;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof LayoutOrganismPart) {
            LayoutOrganismPart target = (LayoutOrganismPart) obj;
            // Requires the same furniture instance, compared by identity, and equal genes.
            result = target.furniture == furniture && target.chromosome.equals(chromosome);
        }
        return result;
    }
}
