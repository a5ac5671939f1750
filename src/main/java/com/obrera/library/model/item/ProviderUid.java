/*
 * Supplies uids for items that are built or copied with a provider.
 */
package com.obrera.library.model.item;

@FunctionalInterface
public interface ProviderUid {
	String createUid();
}
