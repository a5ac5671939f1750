package com.obrera.library.assistant.evolution;

import com.obrera.library.assistant.Area;
import com.obrera.library.assistant.Furniture;
import com.obrera.library.assistant.LayoutToken;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the data one evolutionary layout search carries between generations: a generation counter,
 * population lists, fit pools, a fit map and the best organism so far. It also holds the area and
 * the furniture being placed. The constructor derives the gene limits from the area's bounding
 * envelope.
 */
public class EvolutionState implements LayoutToken {
    int generation;
    final List<LayoutOrganism> topTear = new ArrayList<>();
    final List<LayoutOrganism> survivors = new ArrayList<>();
    final List<EvolutionFit> parents = new ArrayList<>();
    final EvolutionFitPool pool = new EvolutionFitPool(), pool2 = new EvolutionFitPool();
    final EvolutionFitPool poolBest = new EvolutionFitPool(), poolTournament = new EvolutionFitPool();
    final EvolutionFitPool poolTopTear = new EvolutionFitPool();
    final EvolutionFit temp = new EvolutionFit();
    final List<LayoutOrganismPart> tempParts = new ArrayList<>();
    final Map<LayoutOrganism, EvolutionFit> fitMap = new HashMap<>();

    LayoutOrganism best = null;
    final Area area;
    final Furniture[] furniture;
    final int generationSize;
    final float[] genesLimits;

    EvolutionState(int generationSize, Area area, Furniture[] furniture) {
        this.area = area;
        this.furniture = furniture;
        this.generationSize = generationSize;
        Envelope envelope = area.geometry.getEnvelopeInternal();
        // Limits come in [min, max] pairs per gene: x from the envelope's X range, y from its Y
        // range, rotation from -360 to 360. setGene clamps gene i to entries 2i and 2i+1, so an x
        // of 620 in an envelope spanning 0 to 500 becomes 500.
        this.genesLimits = new float[]{
                (float) envelope.getMinX(),
                (float) envelope.getMaxX(),
                (float) envelope.getMinY(),
                (float) envelope.getMaxY(),
                -360,
                360};
    }
}
