/*
 * A stepwise furniture layout search: layoutStart returns a token, and each layoutNext call yields
 * the next layouts.
 */
package com.obrera.library.assistant;

public interface AssistantFurnitureLayout {
	LayoutToken layoutStart(Area area, ProviderFurniture provider);

	Layout[] layoutNext(LayoutToken token);
}
