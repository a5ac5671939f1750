/*
 * Single-method callback that hands back a NetworkStorage once it is available.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface StorageCallback {
    void onResult(NetworkStorage networkStorage);
}
