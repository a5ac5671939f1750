/*
 * Turns an offscreen render into an Android Bitmap, delivered as an Observable. On subscription,
 * the render call is posted through AndroidApplicationCompatible.post, and the returned bytes are
 * then copied into an ARGB_8888 bitmap inside an RxUtils.background observable. Errors from either
 * step reach the outer subscriber's onError. Nothing runs until something subscribes.
 */
package com.obrera.library.widget.editor.editor3d;

import android.graphics.Bitmap;

import com.badlogic.gdx.graphics.Camera;
import com.obrera.library.services.Image;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;

import java.nio.ByteBuffer;

import rx.Observable;
import rx.Subscriber;

class RenderToImageHelper {
    private RenderToImageHelper() {

    }

    /**
     * Passes a null camera; the Renderer implementation decides what a null camera means.
     */
    public static Observable<Bitmap> render(final int width, final int height, final Renderer renderer) {
        return render(width, height, renderer, null);
    }

    private static Observable<Bitmap> render(final int width, final int height, final Renderer renderer, final Camera camera) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(final Subscriber<? super Bitmap> subscriber) {
                AndroidApplicationCompatible.post(new Runnable() {
                    @Override
                    public void run() {
                        final byte[] image;

                        try {
                            // A failed render ends the observable at once, and no bitmap is
                            // created.
                            image = renderer.render(width, height, camera);
                        } catch (Throwable e) {
                            subscriber.onError(e);
                            return;
                        }

                        // Moves bitmap creation and copying off the thread that ran the render.
                        RxUtils.background(new Observable.OnSubscribe<Bitmap>() {
                            @Override
                            public void call(Subscriber<? super Bitmap> subscriberLocal) {
                                try {
                                    final Bitmap bitmap = Image.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    // copyPixelsFromBuffer needs at least width times height times
                                    // 4 bytes for ARGB_8888, so 100 by 50 needs 20000 bytes; a
                                    // shorter array throws and is reported through onError.
                                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image));

                                    subscriber.onNext(bitmap);
                                    subscriber.onCompleted();
                                } catch (Throwable e0) {
                                    subscriber.onError(new Exception(e0));
                                }
                                // The inner observable is completed in both the success and the
                                // error path.
                                subscriberLocal.onCompleted();
                            }
                        }).subscribe();

                    }
                });
            }
        });
    }

    /**
     * Implementations return raw pixel bytes for the given size, and they may throw anything,
     * since callers catch Throwable.
     */
    interface Renderer {
        byte[] render(final int width, final int height, final Camera camera) throws Throwable;
    }
}
