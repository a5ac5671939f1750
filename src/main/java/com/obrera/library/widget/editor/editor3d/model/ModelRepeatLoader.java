/*
 * Watches network changes for one scene and, on each broadcast, queues the scene's still-unloaded
 * items for another load attempt, unregistering itself once none remain. The receiver field
 * doubles as the started flag, so start does nothing while one is registered. The disposed flag
 * makes every later start do nothing. All four methods are synchronized on the instance, so a
 * broadcast that calls stop and a caller's start or dispose never interleave.
 */
package com.obrera.library.widget.editor.editor3d.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrera.library.model.item.ItemNs;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

/**
 * While models of a scene are still shown as placeholders, loads them again each time the network
 * comes back.
 */
public class ModelRepeatLoader {
    /**
     * Every re-queue from this class goes into this one group.
     */
    private static final String GROUP = "model_repeat_loader";

    /**
     * Non-null exactly while a receiver is registered; disposed only ever turns true.
     */
    private BroadcastReceiver receiver = null;
    private boolean disposed = false;

    public synchronized void start(final Context context, final Scene3D scene, final AssetManager3D manager) {
        // Nothing is registered when every model has already loaded, and a second start never
        // stacks a second receiver.
        if (disposed || receiver != null || scene.getNotLoadedNs().length == 0) {
            return;
        }
        receiver = SystemInformation.registerReceiverNetworkChange(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The list is read again at each broadcast, since models may have loaded since
                // start.
                final ItemNs[] items = scene.getNotLoadedNs();
                if (items.length == 0) {
                    // Once nothing is left to load, the receiver unregisters itself, so later
                    // network changes cost nothing.
                    stop(context);
                } else if (SystemInformation.isOnline(context) && !scene.isDisposed()) {
                    // Offline broadcasts and disposed scenes queue nothing, and the receiver waits
                    // for the next change.
                    Model3DLoaderTask.queue(items, manager, scene, false, GROUP);
                }
            }
        });
    }

    public synchronized void stop(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public synchronized void restart(Context context, Scene3D scene, AssetManager3D manager) {
        // start returns early while a receiver is registered, so dropping it first lets the new
        // one bind the new scene and manager.
        stop(context);
        start(context, scene, manager);
    }

    public synchronized void dispose(Context context) {
        stop(context);
        // Set after stop, so start returns at once from now on, even through restart.
        disposed = true;
    }
}
