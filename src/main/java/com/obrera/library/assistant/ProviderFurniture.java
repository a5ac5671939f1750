/*
 * Lets the layout search ask for candidate furniture of a given kind.
 */
package com.obrera.library.assistant;

/**
 * Supplies the furniture the layout may use of a kind, best choice first.
 */
public interface ProviderFurniture {
	Furniture[] get(Class<? extends Furniture> type);
}
