/*
 * A libGDX camera whose view and projection come per eye from the VR SDK. setEyeViewAdjustMatrix
 * and setEyeProjection are meant to run before update, which builds view, combined and the frustum
 * from them.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * Camera of one eye: the view looks from position along direction, then the eye's view matrix (head pose and eye
 * offset) is applied; the projection is the eye's own.
 */
public class CardboardCamera extends Camera {
    private final Matrix4 eyeViewAdjust = new Matrix4();
    /**
     * Scratch vector that holds the look-at target without allocating each frame.
     */
    private final Vector3 tmp = new Vector3();

    public void setEyeViewAdjustMatrix(float[] eyeView) {
        eyeViewAdjust.set(eyeView);
    }

    public void setEyeProjection(float[] eyeProjection) {
        projection.set(eyeProjection);
    }

    @Override
    public void update() {
        update(true);
    }

    @Override
    public void update(boolean updateFrustum) {
        // mulLeft makes view = eyeView × lookAt, so the head pose and eye offset act after the
        // camera's own placement.
        view.setToLookAt(position, tmp.set(position).add(direction), up).mulLeft(eyeViewAdjust);
        // The projection is taken as given; near, far and fieldOfView play no part.
        combined.set(projection).mul(view);
        if (updateFrustum) {
            // update(false) skips the inverse and frustum, which keep the values of the last full
            // update.
            invProjectionView.set(combined).inv();
            frustum.update(invProjectionView);
        }
    }
}
