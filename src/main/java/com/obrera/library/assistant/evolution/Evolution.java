/*
 * Runs a genetic search for furniture placements inside an area: each LayoutOrganism holds one
 * part per furniture item, and evolutionStart builds the EvolutionState that every later call
 * reads and rewrites. Each evolute call runs one generation, which fills the population with
 * random organisms, scores them through fit and computeFitRatingValues, keeps a top tier refined
 * by local mutation and cross-breeding, rebuilds the rest by tournament breeding plus random
 * newcomers, and re-adds the top tier and a copy of the best. getLayouts turns the best organism
 * and the survivors into Layout objects. Scratch lists and vectors are instance fields, so one
 * instance must not run two calls at once.
 */
package com.obrera.library.assistant.evolution;

import android.util.Log;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.assistant.Area;
import com.obrera.library.assistant.AreaWall;
import com.obrera.library.assistant.Furniture;
import com.obrera.library.assistant.Layout;
import com.obrera.library.assistant.LayoutBox;
import com.obrera.library.assistant.LayoutFurniture;
import com.obrera.library.services.utility.MathUtils;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Provider;

public class Evolution {

	public Evolution() {}

	/**
	 * Scratch copy of the parts being scored; fit clears and refills it on each call, so it
	 * carries nothing between calls.
	 */
	final List<LayoutOrganismPart> listTempFitCompute = new ArrayList<>();
	/**
	 * Creates one pooled EvolutionFit per part, in part order. Each part is removed from the
	 * scratch list before it is rated, so it is checked for overlap only against the parts after
	 * it and each overlapping pair is counted once, on the earlier part: with parts A, B, C where
	 * A overlaps C, A counts 1 and C counts 0. Index 0 gets the overlap rating and index 2 the
	 * wall distance; index 1 is not set here.
	 */
	public void fit (final EvolutionState data, LayoutOrganism organism, Provider<EvolutionFit> poolTemp) {

		listTempFitCompute.clear();
		Collections.addAll(listTempFitCompute, organism.parts);

		for (Iterator<LayoutOrganismPart> iterator = listTempFitCompute.iterator(); iterator.hasNext();) {

			EvolutionFit fitItem = poolTemp.get();
			fitItem.reset();

			fitItem.organismPart = iterator.next();
			fitItem.organism = organism;

			iterator.remove();

			fitItem.rating[0] = computeIntersectionsRating(data, listTempFitCompute, fitItem.organismPart.getGeometry());
			fitItem.rating[2] = computeNearestWallFit(data.area, fitItem.organismPart);
		}
	}

	/**
	 * True when the geometry lies wholly inside the area geometry; under JTS coveredBy, touching
	 * the boundary still counts as inside.
	 */
	private boolean isInArea (EvolutionState data, Geometry geometry) {

		return geometry.coveredBy(data.area.geometry);
	}

	/**
	 * Leaving the area counts as one extra overlap, so a part that sticks out of the area and
	 * overlaps two later parts counts 3.
	 */
	private float computeIntersectionsRating(EvolutionState data, List<LayoutOrganismPart> list, Geometry geometry) {

		return computeIntersectionsRating(((!isInArea(data, geometry) ? 1 : 0) + computeGeometryIntersections(list, geometry)));
	}
	private int computeGeometryIntersections (List<LayoutOrganismPart> list, Geometry geometry) {

		int result = 0;
		for (LayoutOrganismPart item : list) {
			result += geometry.intersects(item.getGeometry()) ? 1 : 0;
		}
		return result;
	}
	/**
	 * Zero overlaps rate 0, while any overlap jumps to at least 1010, setting even one collision
	 * far apart from a clean placement: 3 overlaps give 1000 + 30 = 1030.
	 */
	private float computeIntersectionsRating(int intersections) {

		return intersections <= 0 ? 0 : 1000 + (intersections * 10);
	}



	/**
	 * Scratch vectors and corner indices reused by computeNearestWallFit so it allocates nothing
	 * per wall; each call overwrites them.
	 */
	final private Vector2 temp0 = new Vector2();
	final private Vector2 temp1 = new Vector2();
	final private int[] pointsNTemp = new int[] {0,0};
	/**
	 * Scores how far the side of a part that must touch a wall lies from the nearest wall: 0 for
	 * furniture that attaches to no wall, otherwise the smallest, over all area walls, of the
	 * summed distances of two chosen corners. Returns null when the furniture attaches to a side
	 * but the area has no walls.
	 */
	public Float computeNearestWallFit (Area area, LayoutOrganismPart part) {

		Float result = null;

		if (part.furniture.attachToWallSide == Furniture.ATTACH_NONE) {
			result = 0f;
		} else {

			Vector2[] points = part.layout.getPoints();

			// The mapping treats layout corners 0-1 as the top side, 1-2 as right, 2-3 as bottom
			// and 3-0 as left; an attach value outside these four cases keeps the indices left by
			// the previous call.
			switch (part.furniture.attachToWallSide) {
				case Furniture.ATTACH_LEFT:
					pointsNTemp[0] = 3;
					pointsNTemp[1] = 0;
					break;
				case Furniture.ATTACH_TOP:
					pointsNTemp[0] = 0;
					pointsNTemp[1] = 1;
					break;
				case Furniture.ATTACH_RIGHT:
					pointsNTemp[0] = 1;
					pointsNTemp[1] = 2;
					break;
				case Furniture.ATTACH_BOTTOM:
					pointsNTemp[0] = 2;
					pointsNTemp[1] = 3;
					break;
			}

			float value;
			for (AreaWall wall : area.walls) {
				value = 0;
				for (int pointN : pointsNTemp) {
					// Per corner, temp1 becomes the corner's offset from the wall start, temp0 the
					// wall direction scaled by MathUtils.project of that offset, and the length of
					// their difference is added; the argument is evaluated before sub(temp1), so
					// temp1 already holds the offset.
					value += temp0.set(wall.direction).scl(MathUtils.project(temp1.set(points[pointN]).sub(wall.start), wall.direction)).sub(temp1).len();
				}
				// Keeps the smallest sum; the null check lets the first wall set it.
				if (result == null || value < result) {
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * Places every furniture item at a uniform random point in the bounding box of the area
	 * boundary, with a rotation from MathUtils.random(180); in a non-rectangular area a part can
	 * land outside and is then penalised by fit. For a box from x 0 to 10 the centre is 5 and x
	 * falls in (0, 10].
	 */
	private LayoutOrganism createRandom (EvolutionState data) {

		LayoutOrganismPart[] parts = new LayoutOrganismPart[data.furniture.length];

		Envelope envelope = data.area.geometry.getBoundary().getEnvelopeInternal();

		Furniture furniture;
		for (int type = 0; type < data.furniture.length; type++) {
			furniture = data.furniture[type];
			parts[type] = new LayoutOrganismPart(
				data.genesLimits,
				new LayoutBox(
					furniture,
					(float)envelope.centre().x + (0.5f - (float)Math.random()) * (float)(envelope.getWidth()),
					(float)envelope.centre().y + (0.5f - (float)Math.random()) * (float)(envelope.getHeight()),
					MathUtils.random(180)
				),
				furniture
			);
		}

		return new LayoutOrganism(parts);
	}


	/**
	 * Only builds the state; the population is filled by the first evolute call.
	 */
	public EvolutionState evolutionStart(int generationSize, Area area, Furniture[] furnitureList) {

		return new EvolutionState(
			generationSize,
			area,
			furnitureList
		);
	}

	/**
	 * Advances one generation and returns this so calls can be chained.
	 */
	public Evolution evolute(EvolutionState data) {

		evoluteGeneration(data);
		return this;
	}

	/**
	 * Lists the best organism first, then each survivor not already present by equals; organisms
	 * without parts give no layout. Each LayoutFurniture is built from the part's furniture and
	 * layout with 0 for its two trailing arguments.
	 */
	public Layout[] getLayouts (EvolutionState data) {

		List<Layout> layouts = new ArrayList<>();
		List<LayoutFurniture> furnitureList = new ArrayList<>();

		List<LayoutOrganism> organisms = new ArrayList<>();
		if (data.best != null) {
			organisms.add(data.best);
		}
		for (LayoutOrganism organism : data.survivors) {
			if (organisms.contains(organism) == false) {
				organisms.add(organism);
			}
		}

		for (LayoutOrganism organism : organisms) {

			furnitureList.clear();

			for (LayoutOrganismPart part : organism.parts) {
				furnitureList.add(new LayoutFurniture(part.furniture,part.layout, 0, 0));
			}

			if (furnitureList.isEmpty() == false) {
				layouts.add(
					new Layout(
						data.area,
						furnitureList.toArray(new LayoutFurniture[furnitureList.size()])
					)
				);
			}
		}

		return layouts.toArray(new Layout[layouts.size()]);
	}


	/**
	 * Turns per-part fits in data.pool into one EvolutionFit per organism drawn from poolFitQueue,
	 * then sorts them with EvolutionComparator; callers treat index 0 as the best. With computeFit
	 * true it first refits every survivor; with false it uses whatever the caller has just put in
	 * data.pool. It clears data.fitMap and data.temp, so results of an earlier call must be read
	 * from the list it returned.
	 */
	private List<EvolutionFit> computeFitRatingValues(EvolutionState data, boolean computeFit, EvolutionFitPool poolFitQueue) {

		if (computeFit) {
			data.pool.reset();
			for (LayoutOrganism organism : data.survivors) {
				fit(data, organism, data.pool);
			}
		}

		poolFitQueue.reset();

		//Find largest points and compute weights

		data.temp.reset();

		// data.temp.rating ends up holding, per rating index, the largest absolute value seen
		// among all part fits.
		List<EvolutionFit> fitItems = data.pool.getUsed();
		for (EvolutionFit fitItem : fitItems) {
			for (int rN = 0; rN < fitItem.rating.length; rN++) {
				if (fitItem.rating[rN] != null) {
					float value = Math.abs(fitItem.rating[rN]);
					if (data.temp.rating[rN] == null || value > data.temp.rating[rN]) {
						data.temp.rating[rN] = value;
					}
				}
			}
		}

		float value;
		// Doubles each maximum, using 1 where no part had that rating: a largest overlap rating of
		// 1030 becomes 2060. These doubled values are the scale passed to computeRatingValue and
		// the fill-in for missing ratings.
		for (int i = 0; i < data.temp.rating.length; i++) {
			value = data.temp.rating[i] == null ? 1 : data.temp.rating[i];
			data.temp.rating[i] = value * 2;
		}

		//Find values for each organism

		data.fitMap.clear();

		EvolutionFit fitOrganism;

		for (EvolutionFit fitItem : fitItems) {

			//Find value using compound max values
			fitItem.computeRatingValue(data.temp);

			// fitMap groups part fits by organism, so one organism-level entry collects the
			// ratings of all its parts.
			if (data.fitMap.containsKey(fitItem.organism)) {
				fitOrganism = data.fitMap.get(fitItem.organism);
			} else {

				fitOrganism = poolFitQueue.get();
				fitOrganism.reset();
				fitOrganism.organism = fitItem.organism;
				for (int rN = 0; rN < fitOrganism.rating.length; rN++) {
					fitOrganism.rating[rN] = 0f;
				}

				data.fitMap.put(fitOrganism.organism,fitOrganism);
			}

			for (int rN = 0; rN < fitOrganism.rating.length; rN++) {
				// A missing part rating counts as the doubled maximum, twice the worst value seen
				// for that index.
				fitOrganism.rating[rN] += fitItem.rating[rN] == null ? data.temp.rating[rN] : fitItem.rating[rN];
			}
			fitOrganism.ratingValue += fitItem.ratingValue;
		}

		// The returned list is the pool's used list; callers remove entries from it directly.
		fitItems = poolFitQueue.getUsed();
		Collections.sort(fitItems, EvolutionComparator.instance);

		return fitItems;
	}

	/**
	 * Drops each entry whose ratingValue equals the one before it, so only adjacent equal values
	 * are thinned; on a sorted list this keeps one entry per value: 5, 5, 5, 7 becomes 5, 7.
	 */
	private void removeDuplicateRatings(List<EvolutionFit> fitItems) {

		EvolutionFit fitItemLast = null;
		for (Iterator<EvolutionFit> iterator = fitItems.iterator(); iterator.hasNext();) {
			EvolutionFit fitItem = iterator.next();
			if (fitItemLast != null && fitItemLast.ratingValue == fitItem.ratingValue) {
				iterator.remove();;
			}
			fitItemLast = fitItem;
		}
	}

	/**
	 * Order matters: the top-tier pass takes entries out of fitItems, and what remains then seeds
	 * survivors and parents for the tournament pass.
	 */
	private void evoluteGeneration(EvolutionState data) {

		data.generation++;

		// Fills any shortfall with random organisms; in the first generation this creates the
		// whole population.
		while (data.survivors.size() < data.generationSize) {
			data.survivors.add(createRandom(data));
		}

		LayoutOrganism organismParent;
		// Rated with pool2, which no other call in this generation resets, so fitItems can still
		// be read after the top-tier and keepOnlyBest passes rate other organisms.
		List<EvolutionFit> fitItems = computeFitRatingValues(data, true, data.pool2);
		if (removeDuplicateRatings) { removeDuplicateRatings(fitItems); }

		if (elitism) {
			// A copy of the best organism that skips breeding and is re-added at the end.
			organismParent = new LayoutOrganism(fitItems.get(0).organism);
		} else {
			organismParent = null;
		}

		// Stored for getLayouts, which lists it first.
		data.best = new LayoutOrganism(fitItems.get(0).organism);
		String topString = fitItems.size() < 2 ? fitItems.toString() : fitItems.get(0).toString() + " ::" + fitItems.get(1).toString();
		String topString1 = null;

		if (topTearSize > 0) {

			data.survivors.clear();
			data.parents.clear();

			EvolutionFit fitItem;

			//--- TOP TIER ---

			//If not set yet, select the best items
			//If set, add up to two new items from the current list

			if (data.topTear.isEmpty()) {

				// First generation with a tier: the first topTearSize entries move out of fitItems
				// into it, so they are not bred again as ordinary parents.
				Iterator<EvolutionFit> iterator = fitItems.iterator();
				while (iterator.hasNext() && data.topTear.size() < topTearSize) {
					data.topTear.add(iterator.next().organism);
					iterator.remove();
				}

			} else {

				int addedFittest = 0;
				// Later generations: entries already in the tier leave fitItems, and copies of the
				// first two entries not in it join the tier while their originals stay in
				// fitItems.
				Iterator<EvolutionFit> iterator = fitItems.iterator();
				while (iterator.hasNext()) {

					LayoutOrganism organism = iterator.next().organism;
					if (data.topTear.contains(organism)) {
						iterator.remove();
					} else {
						if (addedFittest++ < 2) { //Add two top non existing items from current list
							data.topTear.add(new LayoutOrganism(organism));
						}
					}
				}
			}

			// Survivors now hold only the tier, so the next rating covers just these organisms.
			data.survivors.addAll(data.topTear);

			//Rate top tier and breed from it

			List<EvolutionFit> fitItemsTopTear = computeFitRatingValues(data, true, data.poolTopTear);

			// Adds children bred from the tier to survivors; topTearSize also serves as the number
			// of cross-breeding rounds.
			reproduceTopTear(data, fitItemsTopTear, fitItems, topTearSize);

			//Make sure all top tier organisms are rated again

			for (LayoutOrganism organism : data.topTear) {
				// Re-adds any tier member missing from survivors, so the rerating below can keep
				// or drop each one against the new children.
				if (data.survivors.contains(organism) == false) {
					data.survivors.add(organism);
				}
			}

			//Recompute ratings and select the new top tier

			List<EvolutionFit> fitItemsTopTear2 = computeFitRatingValues(data, true, data.poolTopTear);


			if (removeDuplicateRatings) { removeDuplicateRatings(fitItemsTopTear2); }

			// The new tier is the best topTearSize of the old tier and its children after
			// rerating.
			data.topTear.clear();

			Iterator<EvolutionFit> iterator = fitItemsTopTear2.iterator();
			while (iterator.hasNext() && data.topTear.size() < topTearSize) {
				fitItem = iterator.next();
				data.topTear.add(fitItem.organism);
			}

			topString1 = fitItemsTopTear2.size() < 2 ? fitItemsTopTear2.toString() : fitItemsTopTear2.get(0).toString() + " :: " + fitItemsTopTear2.get(1).toString();
		}

		// The best remaining fitItems, up to generationSize, become both survivors and tournament
		// parents.
		data.survivors.clear();
		data.parents.clear();

		String topStringEnd = fitItems.size() < 2 ? fitItems.toString() : fitItems.get(0).toString() + " ::" + fitItems.get(1).toString();

		for (EvolutionFit fitItem : fitItems) {
			if (data.survivors.size() < data.generationSize) {
				data.survivors.add(fitItem.organism);
				data.parents.add(fitItem);
			} else {
				break;
			}
		}

		reproduceRandomTournament(data);

		// Tier members and the elite copy join after breeding, so they are not picked as parents
		// in this pass.
		data.survivors.addAll(data.topTear);

		if (organismParent != null) {
			data.survivors.add(organismParent); //Flow will keep best organism
		}

		Log.d("TEST", data.generation + ": best - " + topString);
		if (topString1 != null) {
			Log.d("TEST", data.generation + ": top - " + topString1);
			Log.d("TEST", data.generation + ": lower - " + topStringEnd);
		}
	}


	/**
	 * Scratch list of mutants built by reproduceTopTearBest.
	 */
	private final List<LayoutOrganism> listTemp = new ArrayList<>();

	/**
	 * elitism keeps a copy of each generation's best; removeDuplicateRatings thins equal
	 * ratingValue entries; topTearSize sets the tier size and the cross-breeding rounds in
	 * reproduceTopTear, and 0 skips the tier.
	 */
	private boolean elitism = true;
	private boolean removeDuplicateRatings = true;
	private int topTearSize = 20;


	/**
	 * Each round picks two parents with findParent, possibly the same one, and keeps only the best
	 * of both parents and eight children bred each way at mutation scales 0.01, 0.1, 1 and 4. With
	 * reduceParents the first pick leaves the parent list. Stops once the list is empty.
	 */
	private void reproduce (EvolutionState data, boolean reduceParents, int repeats) {

		//Same parent can send genome to offspring

		for (int reproduceI = 0; reproduceI < repeats; reproduceI++) {

			EvolutionFit organism1 = findParent(data.parents);
			if (organism1 == null) { break; }

			EvolutionFit organism2 = findParent(data.parents);

			if (reduceParents) {
				data.parents.remove(organism1);
				if (organism1 == organism2) { data.parents.remove(organism2); }
			}

			keepOnlyBest(
				data,
				data.survivors,
				organism1.organism,
				organism2.organism,
				breed(organism1.organism, organism2.organism, 1f, 0.25f, 0.01f),
				breed(organism2.organism, organism1.organism, 1f, 0.25f, 0.01f),
				breed(organism1.organism, organism2.organism, 1f, 0.25f, 0.1f),
				breed(organism2.organism, organism1.organism, 1f, 0.25f, 0.1f),
				breed(organism1.organism, organism2.organism, 1f, 0.25f, 1f),
				breed(organism2.organism, organism1.organism, 1f, 0.25f, 1f),
				breed(organism1.organism, organism2.organism, 1f, 0.25f, 4f),
				breed(organism2.organism, organism1.organism, 1f, 0.25f, 4f)
			);
		}
	}


		/**
		 * Local search on one random part of the best tier organism. The random pass builds
		 * mutants that shift the part by MathUtils.randomAround(offsetNear) on each axis,
		 * offsetNear being four times the larger furniture side, and turn it by
		 * MathUtils.random(90); the fixed pass tries unit shifts in eight directions and turns of
		 * 1, 45, 90 and 180. Each pass adds only its best mutant to survivors, and since the
		 * parent is not a candidate, a mutant is added even if it rates worse.
		 */
		private void reproduceTopTearBest (EvolutionState data, LayoutOrganism organism) {

			//Select random item and shift/rotate

			int partN = MathUtils.random(organism.parts.length - 1);
			int offsetNear = Math.max(organism.parts[partN].furniture.width, organism.parts[partN].furniture.height) * 4;
			for (int i = 0; i < 4; i++) {

				listTemp.clear();
				while (listTemp.size() < 8) {
					listTemp.add(breed(
						organism,
						partN,
						new float[]{
							MathUtils.randomAround(offsetNear),
							MathUtils.randomAround(offsetNear),
							MathUtils.random(90) //Delta
						}
					));
				}
			}

			keepOnlyBest(data,data.survivors,listTemp);

			//Try fixed deltas on the same item

			listTemp.clear();
			Collections.addAll(
				listTemp,
				breed(organism, partN, new float[] {-1f,-1f, 0f}),
				breed(organism, partN, new float[] {-1f, 0f, 0f}),
				breed(organism, partN, new float[] {-1f, 1f, 0f}),
				breed(organism, partN, new float[] { 0f,-1f, 0f}),
				breed(organism, partN, new float[] { 0f, 1f, 0f}),
				breed(organism, partN, new float[] { 1f,-1f, 0f}),
				breed(organism, partN, new float[] { 1f, 0f, 0f}),
				breed(organism, partN, new float[] { 1f, 1f, 0f}),
				breed(organism, partN, new float[] { 0f, 0f, 180f}),
				breed(organism, partN, new float[] { 0f, 0f, 1f}),
				breed(organism, partN, new float[] { 0f, 0f, -1f}),
				breed(organism, partN, new float[] { 0f, 0f, 45f}),
				breed(organism, partN, new float[] { 0f, 0f, -45f}),
				breed(organism, partN, new float[] { 0f, 0f, 90f}),
				breed(organism, partN, new float[] { 0f, 0f, -90f})
			);

			keepOnlyBest(data,data.survivors,listTemp);
		}

	/**
	 * Does nothing when the tier rating is empty. Otherwise each of the repeats rounds picks a
	 * tier parent and an ordinary parent by findParent and adds eight unfiltered children to
	 * survivors, bred both ways, with crossover rate rising alongside mutation scale from 0.2 at
	 * 0.01 to 0.8 at 4. Stops when fitItems is empty; 20 rounds add up to 160 children.
	 */
	private void reproduceTopTear (EvolutionState data, List<EvolutionFit> fitItemsTopTear, List<EvolutionFit> fitItems, int repeats) {

		if (fitItemsTopTear.isEmpty() == false) {

			//Select absolute top and try small changes on it
			reproduceTopTearBest(data, fitItemsTopTear.get(0).organism);

			//Repeat one to one reproduction between top tier and other items
			for (int repeat = 0; repeat < repeats; repeat++) {

				EvolutionFit parentBest = findParent(fitItemsTopTear);
				EvolutionFit parentOther = findParent(fitItems);
				if (parentOther == null) { break; }

				data.survivors.add(breed(parentBest.organism, parentOther.organism, 0.2f, 0.1f, 0.01f));
				data.survivors.add(breed(parentBest.organism, parentOther.organism, 0.4f, 0.1f, 0.1f));
				data.survivors.add(breed(parentBest.organism, parentOther.organism, 0.6f, 0.1f, 1f));
				data.survivors.add(breed(parentBest.organism, parentOther.organism, 0.8f, 0.1f, 4f));

				data.survivors.add(breed(parentOther.organism, parentBest.organism, 0.2f, 0.1f, 0.01f));
				data.survivors.add(breed(parentOther.organism, parentBest.organism, 0.4f, 0.1f, 0.1f));
				data.survivors.add(breed(parentOther.organism, parentBest.organism, 0.6f, 0.1f, 1f));
				data.survivors.add(breed(parentOther.organism, parentBest.organism, 0.8f, 0.1f, 4f));
			}
		}
	}

	/**
	 * Unused variant: about 60% of generationSize rounds of reproduce that use up parents, then
	 * about 10% rounds that either cross a tournament pick with a random organism, keeping the
	 * better of parent and child, or add the random organism as is.
	 */
	@SuppressWarnings("unused")
	private void reproduceRandom (EvolutionState data) {

		reproduce(data, true, (int)(data.generationSize * 0.6));

		//10% - Random create

		for (int i = 0; i < data.generationSize * 0.1; i++) { //breed (one of worst) with random
			EvolutionFit organismBad = findParentTournament(data, data.parents);
			LayoutOrganism organismRandom = createRandom(data);
			if (organismBad != null && MathUtils.random(1) != 0) {
				data.parents.remove(organismBad);
				keepOnlyBest(
					data,
					data.survivors,
					organismBad.organism,
					breed(organismBad.organism, organismRandom, 1f, 0.25f, 4f)
				);
			} else {
				data.survivors.add(organismRandom);
			}
		}
	}

	/**
	 * Rank-based pairing; parents stay in the list, so one can breed many times. Each partner
	 * competes only with its own child, and the better of the two is kept.
	 */
	private void reproduceRanked (EvolutionState data) {

		for (int i = 0; i < data.generationSize * 0.6; i++) {

			EvolutionFit organismIn1 = findParentRanked(data.parents);
			if (organismIn1 == null) { break; }

			EvolutionFit organismIn2 = findParentRanked(data.parents);

			keepOnlyBest(data, data.survivors, organismIn1.organism, breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 4f));
			keepOnlyBest(data, data.survivors, organismIn2.organism, breed(organismIn2.organism, organismIn1.organism, 1f, 0.25f, 4f));
		}
	}

	/**
	 * Rounds run while i < 0.6 × generationSize, e.g. 6 for size 10 and 7 for size 11. Each round
	 * removes both tournament winners from parents, so at most half of them breed, and a lone last
	 * parent breeds with itself. The best of both parents and ten children goes to survivors in
	 * place of the parents.
	 */
	private void reproduceTournament (EvolutionState data) {

		for (int i = 0; i < data.generationSize * 0.6; i++) {

			EvolutionFit organismIn1 = findParentTournament(data, data.parents);
			if (organismIn1 == null) { break; }

			data.parents.remove(organismIn1);

			EvolutionFit organismIn2;
			if (data.parents.isEmpty()) {
				organismIn2 = organismIn1;
			} else {
				organismIn2 = findParentTournament(data, data.parents);
				data.parents.remove(organismIn2);
			}

			keepOnlyBest(
				data,
				data.survivors,
				organismIn1.organism,
				organismIn2.organism,
				breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 0.1f),
				breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 0.1f),
				breed(organismIn2.organism, organismIn1.organism, 1f, 0.25f, 0.1f),
				breed(organismIn2.organism, organismIn1.organism, 1f, 0.25f, 0.1f),
				breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 1f),
				breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 1f),
				breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 4f),
				breed(organismIn2.organism, organismIn1.organism, 1f, 0.25f, 1f),
				breed(organismIn2.organism, organismIn1.organism, 1f, 0.25f, 1f),
				breed(organismIn2.organism, organismIn1.organism, 1f, 0.25f, 4f)
			);
		}
	}

	/**
	 * After tournament breeding, adds about 5% brand-new random organisms, then runs about 5%
	 * rounds that cross a roulette-picked remaining parent with a random organism and keep the
	 * best of that parent and two children. For generationSize 100 each loop runs 5 times; for 30,
	 * i < 1.5 gives 2.
	 */
	private void reproduceRandomTournament (EvolutionState data) {

		reproduceTournament(data);

		//5% - Scatter random

		for (int i = 0; i < data.generationSize * 0.05; i++) {
			data.survivors.add(createRandom(data));
		}

		//5% - Random create

		//breed one of worst with random
		for (int i = 0; i < data.generationSize * 0.05; i++) {
			EvolutionFit organismBad = findParent(data.parents);
			if (organismBad == null) { break; }
			LayoutOrganism organismRandom = createRandom(data);
			data.parents.remove(organismBad);
			keepOnlyBest(data, data.survivors, organismBad.organism, breed(organismBad.organism, organismRandom, 1f, 0.25f, 0.1f), breed(organismBad.organism, organismRandom, 1f, 0.25f, 4f));
		}
	}

	/**
	 * Unused variant that picks the second parent by findParentTournamentDiversity; if none is
	 * found, the first parent goes back to the list and breeding stops.
	 */
	@SuppressWarnings("unused")
	private void reproduceTournamentDiversity (EvolutionState data) {

		for (int i = 0; i < data.generationSize * 0.6; i++) {

			EvolutionFit organismIn1 = findParent(data.parents);
			if (organismIn1 == null) { break; }

			data.parents.remove(organismIn1);

			EvolutionFit organismIn2 = findParentTournamentDiversity(data, organismIn1.organism, data.parents);
			if (organismIn2 == null) {
				data.parents.add(organismIn1);
				break;
			}
			data.parents.remove(organismIn2);

			keepOnlyBest(data, data.survivors, organismIn1.organism, breed(organismIn1.organism, organismIn2.organism, 1f, 0.25f, 4f));
		}
	}


	/**
	 * Fits every candidate into a freshly reset data.pool, removes the candidates from listToPut
	 * and adds back only the organism ranked first, so candidates already there, such as parents,
	 * are replaced by the winner. Ratings are normalised against these candidates alone. The list
	 * must not be empty, since get(0) is read from the result.
	 */
	private void keepOnlyBest(EvolutionState data, List<LayoutOrganism> listToPut, List<LayoutOrganism> listOrganism) {

		data.pool.reset();
		for (LayoutOrganism organism : listOrganism) {
			fit(data, organism, data.pool);
		}

		for (LayoutOrganism organism : listOrganism) {
			listToPut.remove(organism);
		}

		List<EvolutionFit> rating = computeFitRatingValues(data, false, data.poolBest);
		listToPut.add(rating.get(0).organism);
	}

	/**
	 * Same as the list version, for candidates passed one by one.
	 */
	private void keepOnlyBest(EvolutionState data, List<LayoutOrganism> listToPut, LayoutOrganism... listOrganism) {

		data.pool.reset();
		for (LayoutOrganism organism : listOrganism) {
			fit(data, organism, data.pool);
		}

		for (LayoutOrganism organism : listOrganism) {
			listToPut.remove(organism);
		}

		List<EvolutionFit> rating = computeFitRatingValues(data, false, data.poolBest);
		listToPut.add(rating.get(0).organism);
	}


	/**
	 * Linear rank selection over the list in its current order: item i weighs length - i, so 3
	 * items weigh 3, 2, 1 with total 6, and a draw below 3 picks the first, below 5 the second,
	 * else the third. Null on an empty list; the last return covers a draw at or past the total.
	 */
	private EvolutionFit findParentRanked(List<EvolutionFit> organisms) {

		if (organisms.isEmpty()) { return null; }
		int length = organisms.size();
		int total = 0;
		for (int i = 0; i < length; i++) { total += length - i; }
		int selected = MathUtils.random(total);
		int with = 0;
		for (int i = 0; i < length; i++) {

			with += length - i;
			if (with > selected) {
				return organisms.get(i);
			}
		}

		return organisms.get(organisms.size() - 1);
	}


	/**
	 * Samples int(0.1 × generationSize) entries with replacement and returns the one with the
	 * lowest ratingValue. Below generationSize 10 the sample size is 0 and null comes back even
	 * for a non-empty list, which callers read as no parent left.
	 */
	private EvolutionFit findParentTournament(EvolutionState data, List<EvolutionFit> organisms) {

		if (organisms.isEmpty()) { return null; }

		int tournament = (int) (data.generationSize * 0.1f);

		EvolutionFit organismBest = null;
		EvolutionFit organism;

		for (int i = 0; i < tournament; i++) {
			organism = organisms.get(MathUtils.random(organisms.size() - 1));
			if (organismBest == null || organism.ratingValue < organismBest.ratingValue) {
				organismBest = organism;
			}
		}

		return organismBest;
	}

	/**
	 * Tournament that favours distance from organismParent: distances and ratingValues are scaled
	 * to 0..1 within the sample, and the scaled value is multiplied by 0.875 - 0.75 × distance, so
	 * the farthest candidate keeps 0.125 of its value and the nearest 0.875; the lowest product
	 * wins. Null for an empty list or a zero sample size.
	 */
	private EvolutionFit findParentTournamentDiversity(EvolutionState data, LayoutOrganism organismParent, List<EvolutionFit> organisms) {

		if (organisms.isEmpty()) { return null; }

		int tournament = (int) (data.generationSize * 0.1f);

		EvolutionFit organismBest = null;

		//Compute max distances and total value
		List<EvolutionFit> organismsTemp = new ArrayList<>();
		EvolutionFit organism;
		float[] distanceRange = null;
		float[] valueRange = null;
		float distance, valueAdjusted, value = 0f;

		for (int i = 0; i < tournament; i++) {

			organism = organisms.get(MathUtils.random(organisms.size() - 1));

			distance = organismParent.distance(organism.organism);

			if (distanceRange == null) {
				distanceRange = new float[]{distance, distance};
				valueRange = new float[]{organism.ratingValue, organism.ratingValue};
			} else {
				distanceRange[0] = Math.min(distanceRange[0], distance);
				distanceRange[1] = Math.max(distanceRange[1], distance);
				valueRange[0] = Math.min(valueRange[0], organism.ratingValue);
				valueRange[1] = Math.max(valueRange[1], organism.ratingValue);
			}

			organismsTemp.add(organism);
		}

		//Adjust distances to 0..1 range and compose with fitness value
		if (distanceRange != null) {

			for (EvolutionFit temp : organismsTemp) {

				distance = (organismParent.distance(temp.organism) - distanceRange[0]) / (distanceRange[1] - distanceRange[0]);

				valueAdjusted = (temp.ratingValue - valueRange[0]) / (valueRange[1] - valueRange[0]);
				valueAdjusted = valueAdjusted * (1f - (0.5f + 0.75f * (distance - 0.5f)));

				if (organismBest == null || valueAdjusted < value) {
					organismBest = temp;
					value = valueAdjusted;
				}
			}
		}

		return organismBest;
	}

	/**
	 * Roulette selection: each entry's chance is proportional to its ratingValue, with ratings
	 * taken as non-negative. For values 1 and 3 the total is 4, and a draw of 2.5 passes 1 and
	 * stops at 4, picking the second. Null only for an empty list; a zero total picks the first
	 * entry.
	 */
	private EvolutionFit findParent(List<EvolutionFit> organisms) {

		float total = 0;

		for (EvolutionFit organism : organisms) {
			total += organism.ratingValue;
		}

		float value;
		float selected = (float)Math.random() * total;

		value = 0;
		for (EvolutionFit organism : organisms) {
			value += organism.ratingValue;
			if (value >= selected) {
				return organism;
			}
		}

		return organisms.isEmpty() ? null : organisms.get(organisms.size() - 1);
	}

	/**
	 * Copies the parent and shifts only part partN by the given deltas.
	 */
	private LayoutOrganism breed(LayoutOrganism parent, int partN, float... genomeDelta) {

		LayoutOrganism child = new LayoutOrganism(parent);
		child.mutate(partN, genomeDelta);
		return child;
	}

	/**
	 * Copies parent1, crosses it with parent2 with probability crossoverRate, so a rate of 1
	 * always crosses, then always mutates with the given chance and scale.
	 */
	private LayoutOrganism breed(LayoutOrganism parent1, LayoutOrganism parent2, float crossoverRate, float mutationChance, float mutationScale) {

		LayoutOrganism child = new LayoutOrganism(parent1);

		if (Math.random() < crossoverRate) {
			child.crossover(parent2);
		}

		child.mutate(mutationChance, mutationScale);

		return child;
	}
}
