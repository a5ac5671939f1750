/*
 * Orbit mode: pan slides the target, and a pinch both orbits around the target and zooms. The
 * orbit follows the motion of the pointers' midpoint, and the zoom follows the change in their
 * spacing. Every gesture first ends the opening animation. centroidOld and zoomOld keep the
 * previous gesture values, and cancel resets them so that a new gesture starts without a jump.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.support.annotation.NonNull;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemLayout;

public class Editor3DNavigationSpherical extends Editor3DNavigation {
    private final Vector2 vectorTempCentroid = new Vector2(), vectorTemp2 = new Vector2();
    private Vector2 centroidOld = null;
    private float zoomOld = 0f;

    public Editor3DNavigationSpherical(NavigationState state) {
        super(state);
    }

    @Override
    public void initialize(float positionVisibleFloorY, boolean animated) {
        NavigationState to = new NavigationState(state);
        // Clamps the direction first, then sets the distance to 2500.
        to.clampDirectionSphericalCoordinates();
        to.setDistanceFromTarget(2500f);
        animationInitialize.start(state, to, animated);
    }

    @Override
    public void resetCamera(float positionVisibleFloorY, @NonNull Camera camera) {
        state.setToCamera(camera, positionVisibleFloorY);
    }

    @Override
    public void cancel() {
        zoomOld = 0;
        centroidOld = null;
    }

    @Override
    public void setPosition(float x, float y) {
        animationInitialize.end();
        state.setTarget(x, y);
    }

    @Override
    public void pan(float positionVisibleFloorY, double distanceX, double distanceY) {
        animationInitialize.end();
        state.moveTarget(distanceX, distanceY);
    }

    @Override
    public void pinch(Vector2 pointer1Old, Vector2 pointer2Old, Vector2 pointer1, Vector2 pointer2) {
        animationInitialize.end();

        // Passes the midpoint of the two current pointers.
        rotate(vectorTempCentroid.set(pointer1.x + pointer2.x, pointer1.y + pointer2.y).scl(0.5f));
        // The spacing change is current spacing minus old spacing; zoom then subtracts the
        // previous value it received.
        zoom(pointer1.dst(pointer2) - pointer1Old.dst(pointer2Old));
    }

    private void rotate(Vector2 centroid) {
        animationInitialize.end();

        if (centroidOld == null) {
            // The first call after cancel seeds the old centroid, so it rotates by zero.
            centroidOld = new Vector2(centroid);
        }

        // y is subtracted the other way round. For example, a move from (200,300) to (210,280)
        // gives (0.1, 0.2).
        vectorTemp2.set(centroid.x - centroidOld.x, centroidOld.y - centroid.y).scl(0.01f);

        state.rotateAroundTargetWithSphericalCoordinates(vectorTemp2);

        centroidOld.set(centroid);
    }

    private void zoom(float dZoom) {
        animationInitialize.end();
        // Same formula as the other modes with no clamp: a scaled change of 0.2 divides the
        // distance by 1.3.
        state.setDistanceFromTarget(state.getDistanceFromTarget() / (1f + ItemLayout.to3DScale(dZoom - zoomOld) * 1.5f));
        zoomOld = dZoom;
    }
}
