/*
 * Pairs a furniture item with a candidate box and a weight, the distance from the wall center plus
 * a clearance count; LayoutState sorts candidates by this weight, lowest first.
 */
package com.obrera.library.assistant;

public class LayoutFurniture {
    public final Furniture furniture;
    public final LayoutBox layout;
    final float weight;


    public LayoutFurniture(Furniture furniture, LayoutBox layout, float distanceFromWallCenter, float clearance) {
        this.furniture = furniture;
        this.layout = layout;
        this.weight = distanceFromWallCenter + clearance;
    }
}
