/*
 * Loads texture bitmaps as shaders for 2D painting and shares one load per texture name among all
 * callers. A request finds or creates a LoadInfo entry in listLoad under lock. Only the call that
 * created the entry starts the load, when it is subscribed, and every subscriber waits on that
 * entry until TextureManager reports back. Each subscriber gets its result once, and finished
 * entries stay cached, so later requests for the same name are answered at once. clear() completes
 * pending subscribers and drops the cache.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.obrera.library.model.Texture;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.Image;
import com.obrera.library.services.bitmaploader.target.BitmapTargetShader;
import com.obrera.library.services.utility.RxUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PainterResources {

    /**
     * Guards listLoad and each LoadInfo's subscribers and shader; it is taken both on the
     * subscribe path and in the loader callbacks.
     */
    private final Object lock = new Object();
    private boolean enabled = true;

    static public final PainterResources INSTANCE = new PainterResources();

    private final List<LoadInfo> listLoad = new ArrayList<>();
    /**
     * Stored for failed loads and returned when disabled; LoadInfo.sendResults compares against it
     * by identity, so a failed load emits nothing.
     */
    private final LoadInfoShader FAILED_SHADER = new LoadInfoShader(
            new BitmapShader(Image.createBitmap(1, 1, Bitmap.Config.ALPHA_8), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP), 1, 1, null
    );

    private PainterResources() {
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Observable<LoadInfoShader> loadBitmapShader(final Texture texture) {
        if (!enabled) {
            // Unlike a failed load, this path emits the placeholder itself as one item.
            return Observable.just(FAILED_SHADER);
        }

        final boolean load;
        final LoadInfo info;
        synchronized (lock) {
            LoadInfo loadTemp = null;
            // The loop has no break, so the last entry with the same texture name wins; a null
            // texture or null name never matches and always gets a fresh entry.
            for (LoadInfo item : listLoad) {
                if (texture != null && texture.name != null && item.texture != null && texture.name.equals(item.texture.name)) {
                    loadTemp = item;
                }
            }
            load = loadTemp == null;
            info = load ? new LoadInfo(texture) : loadTemp;
            if (load) {
                listLoad.add(info);
            }
        }

        return RxUtils.background(new Observable.OnSubscribe<LoadInfoShader>() {
            @Override
            public void call(final Subscriber<? super LoadInfoShader> subscriber) {
                synchronized (lock) {
                    // The entry is gone only after clear(), so such a late subscriber completes
                    // with no item.
                    if (!listLoad.contains(info)) {
                        subscriber.onCompleted();
                        return;
                    }
                    info.subscribers.add(subscriber);
                    // The entry has already finished loading, so this subscriber is answered right
                    // away.
                    if (info.shader != null) {
                        info.sendResults();
                    }
                }
                // The load starts outside the lock and after the subscriber is queued, so even a
                // fast callback finds it.
                if (load) {
                    PainterResources.this.load(info);
                }
            }
        });
    }

    private void load(final LoadInfo info) {
        TextureManager.getInstance().getBitmap(info.texture, "diffuse", new BitmapTargetShader() {
            @Override
            protected void onLoadedBitmapShader(BitmapShader shader, int width, int height) {
                LoadInfoShader infoShader = new LoadInfoShader(shader, width, height, null);
                synchronized (lock) {
                    info.shader = infoShader;
                    sendResults(info);
                }
            }

            @Override
            public void onLoadFailed(Throwable e) {
                synchronized (lock) {
                    info.shader = FAILED_SHADER;
                    sendResults(info);
                }
            }
        });
    }

    private void sendResults(LoadInfo info) {
        synchronized (lock) {
            // Skips entries dropped by clear(), whose subscribers were already completed there.
            if (listLoad.contains(info)) {
                info.sendResults();
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            for (LoadInfo info : listLoad) {
                // Subscribers still waiting for a shader only get onCompleted.
                info.sendResults();
            }
            listLoad.clear();
        }
    }

    private class LoadInfo {
        private final Texture texture;
        private final List<Subscriber<? super LoadInfoShader>> subscribers = new ArrayList<>();
        private LoadInfoShader shader = null;

        private LoadInfo(Texture texture) {
            this.texture = texture;
        }

        private void sendResults() {
            for (Iterator<Subscriber<? super LoadInfoShader>> iterator = subscribers.iterator(); iterator.hasNext(); ) {
                Subscriber<? super LoadInfoShader> subscriber = iterator.next();
                // Removing before notifying means each subscriber is served once, even when
                // sendResults runs again for a later request.
                iterator.remove();
                // a failed load completes without emitting a shader
                if (shader != null && shader != FAILED_SHADER) {
                    // Each subscriber gets its own copy, with multiplier 1 and no rotation, so its
                    // matrix can be changed independently.
                    subscriber.onNext(new LoadInfoShader(shader, null));
                }
                subscriber.onCompleted();
            }
        }
    }

    public static class LoadInfoShader {
        private final BitmapShader shader;
        private final Matrix matrix = new Matrix();
        private final int width;
        private final int height;

        private LoadInfoShader(BitmapShader shader, int width, int height, Texture texture) {
            final float multiplier = texture == null ? 1 : texture.getScaleMultipliedByDefault();
            this.shader = shader;
            this.width = width;
            this.height = height;
            // Maps one bitmap tile onto 100 units: a 200x50 bitmap with multiplier 1 gets scale
            // 0.5 by 2, and with multiplier 2 each tile spans 200 units.
            this.matrix.setScale(100f / width * multiplier, 100f / height * multiplier);
            if (texture != null && texture.rotate != null) {
                // The angle is negated, in degrees, and applied after the scale.
                this.matrix.postRotate(-texture.rotate.floatValue());
            }
        }

        public LoadInfoShader(LoadInfoShader infoShader, Texture texture) {
            this(infoShader.shader, infoShader.width, infoShader.height, texture);
        }

        public void setupPaint(Paint paint) {
            // The BitmapShader is shared by every copy, so its local matrix is set on each call,
            // just before the shader is used.
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
    }
}
