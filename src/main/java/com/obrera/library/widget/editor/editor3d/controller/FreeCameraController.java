/*
 * Keeps one Editor3DNavigation for the mode named in the helper's view options, built on first use
 * and rebuilt only when that mode changes. Every navigation shares one NavigationState, so
 * switching modes, saving and restoring keep the camera's state. Only pointers 0 and 1 are
 * tracked. A single finger that stays within touch slop and lifts is a tap, which selects through
 * a pick ray; moving past the slop pans by per-move deltas, and a second finger turns the gesture
 * into a pinch. tick advances the navigation and then writes it into the camera.
 */
package com.obrera.library.widget.editor.editor3d.controller;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.ViewConfiguration;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.collision.Ray;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.helper.ItemProjectPosition;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigation;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationFirstPerson;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationIsometric;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationSimple;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationSpherical;
import com.obrera.library.widget.editor.editor3d.controller.navigation.NavigationState;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import javax.inject.Inject;

/**
 * Moves the 3D camera by touch and directional input in the navigation mode of the view options,
 * and selects what a tap hits. One finger pans, two fingers pinch; the camera follows the shared
 * navigation state on every tick. Runs on the render thread.
 */
public class FreeCameraController {
    private final Context context;
    private final NavigationState state;
    /**
     * The platform's scaled touch slop in pixels; a single-finger move that stays this close to
     * tapStart still counts as a tap.
     */
    private final float touchSlop;
    /**
     * Positions of both fingers when the pinch began, indexed by pointer.
     */
    private final Vector2[] start = {new Vector2(), new Vector2()};
    /**
     * Latest position of each tracked pointer, indexed by pointer.
     */
    private final Vector2[] current = {new Vector2(), new Vector2()};
    private final boolean[] down = {false, false};
    private final Vector2 tapStart = new Vector2();
    /**
     * Position of the previous pan step; each pan moves by the difference from it.
     */
    private final Vector2 last = new Vector2();

    private Editor3DNavigation navigation = null;
    /**
     * Starts as spherical and stays as it is while no view options are available.
     */
    private int mode = Editor3DNavigation.NAVIGATION_SPHERICAL;
    private Scene3D scene = null;
    private Camera camera = null;
    private HelperEditor helper = null;
    private float aboveFloor = 0;
    private boolean tap = false;

    @Inject
    public FreeCameraController(Application application) {
        context = application;
        // Shared by every navigation that create builds.
        state = new NavigationState(application);
        touchSlop = ViewConfiguration.get(application).getScaledTouchSlop();
    }

    public void setHelper(HelperEditor helper) {
        this.helper = helper;
    }

    /**
     * Also picks the navigation mode of the view options, if it is not the current one.
     */
    public FreeCameraController setScene(Scene3D scene) {
        this.scene = scene;
        selectMode(false);
        return this;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Height in cm of the floor the camera stands on.
     */
    public void setAboveFloor(float aboveFloor) {
        this.aboveFloor = aboveFloor;
    }

    public void setPosition(PointF position) {
        getNavigation().setPosition(position.x, position.y);
    }

    /**
     * Switches to the mode the view options name now, with an animation into its starting view.
     */
    public void resetNavigationMode() {
        selectMode(true);
    }

    public Bundle saveState() {
        return state.toBundle();
    }

    public void restoreState(Bundle bundle) {
        state.fromBundle(bundle);
    }

    public void resetCamera() {
        if (camera != null) {
            getNavigation().resetCamera(aboveFloor, camera);
        }
    }

    public void tick() {
        if (camera != null) {
            final Editor3DNavigation navigation = getNavigation();
            navigation.tick();
            // The navigation advances before it is written into the camera, so the camera shows
            // this tick's state.
            navigation.resetCamera(aboveFloor, camera);
        }
    }

    void onDirectionalEvent(Vector2 direction, Vector2 secondDirection) {
        getNavigation().onDirectionalEvent(aboveFloor, direction, secondDirection);
    }

    void touchDown(int x, int y, int pointer, int button) {
        // Pointers above 1 are ignored, so a third finger never changes the gesture.
        if (pointer > 1) {
            return;
        }
        down[pointer] = true;
        current[pointer].set(x, y);
        if (down[0] && down[1]) {
            // A second finger starts a pinch measured from where both fingers are now.
            tap = false;
            start[0].set(current[0]);
            start[1].set(current[1]);
            getNavigation().cancel();
        } else {
            // Any single finger down, pointer 0 or pointer 1 alone, starts a possible tap and
            // becomes the pan origin.
            tap = true;
            tapStart.set(x, y);
            last.set(x, y);
        }
    }

    void touchDragged(int x, int y, int pointer) {
        // Moves of a pointer that is not down are dropped.
        if (pointer > 1 || !down[pointer]) {
            return;
        }
        current[pointer].set(x, y);
        if (down[0] && down[1]) {
            // Pinch gets the start and current positions of both fingers rather than deltas, so
            // the whole gesture is measured from where it began.
            getNavigation().pinch(start[0], start[1], current[0], current[1]);
        } else if (!tap || tapStart.dst(x, y) > touchSlop) {
            // Screen y grows downwards; the navigation takes y upwards.
            tap = false;
            getNavigation().pan(aboveFloor, x - last.x, last.y - y);
            last.set(x, y);
        }
    }

    void touchUp(int x, int y, int pointer, int button) {
        if (pointer > 1 || !down[pointer]) {
            return;
        }
        down[pointer] = false;
        // Selection happens only when no pan or pinch cleared tap since the finger went down.
        if (tap) {
            select(x, y);
        }
        tap = false;
        getNavigation().cancel();
        // A finger left down goes on panning from where it is.
        last.set(current[1 - pointer]);
    }

    /**
     * A tap inside the selected object's bounds keeps it; otherwise the scene picks what the tap
     * hits, or clears the selection.
     */
    private void select(int x, int y) {
        final Scene3D scene = this.scene;
        final HelperEditor helper = this.helper;
        final ViewOptions viewOptions = helper == null ? null : helper.getViewOptions();
        // Without a scene, a camera or view options, a tap selects nothing and leaves the
        // selection views as they are.
        if (scene == null || camera == null || viewOptions == null) {
            return;
        }
        final Ray ray = camera.getPickRay(x, y);
        final Item selected = scene.getSelectedItem();
        // Checking the selected item first keeps it selected even where the scene's own pick might
        // hit something else.
        if (selected != null && scene.getIsOnSelected(ray)) {
            helper.showSelectedItemViews(selected);
        } else if (scene.select(ray, viewOptions)) {
            helper.showSelectedItemViews(scene.getSelectedItem());
        } else {
            helper.hideItemSelectedViews();
        }
    }

    private Editor3DNavigation getNavigation() {
        // Built on first use, so setPosition, pan and the other calls always have a navigation.
        if (navigation == null) {
            selectMode(false);
        }
        return navigation;
    }

    private void selectMode(boolean animated) {
        final HelperEditor helper = this.helper;
        final ViewOptions viewOptions = helper == null ? null : helper.getViewOptions();
        final int mode = viewOptions == null ? this.mode : viewOptions.navigation3D;
        // Rebuilt only when there is none or the mode changed, so repeated calls keep the running
        // navigation. The old one is cancelled first, and the new one starts from the current
        // aboveFloor.
        if (navigation == null || mode != this.mode) {
            if (navigation != null) {
                navigation.cancel();
            }
            this.mode = mode;
            navigation = create(mode);
            navigation.initialize(aboveFloor, animated);
        }
    }

    private Editor3DNavigation create(int mode) {
        switch (mode) {
            case Editor3DNavigation.NAVIGATION_SIMPLE:
                return new Editor3DNavigationSimple(state, context);
            case Editor3DNavigation.NAVIGATION_FIRST_PERSON:
                // The lambda reads the scene field at each call, so a later setScene is seen
                // without rebuilding.
                return new Editor3DNavigationFirstPerson(state, () -> scene);
            case Editor3DNavigation.NAVIGATION_ISOMETRIC:
                return new Editor3DNavigationIsometric(state, context, this::getCenter);
            // Any mode other than the three named ones falls back to spherical.
            default:
                return new Editor3DNavigationSpherical(state);
        }
    }

    private PointF getCenter() {
        final Scene3D scene = this.scene;
        final ItemProject project = scene == null ? null : scene.getItemProject();
        // Without a scene or project the centre is the origin (0,0); otherwise it is the project's
        // default position.
        return project == null ? new PointF() : ItemProjectPosition.getDefault(project);
    }
}
