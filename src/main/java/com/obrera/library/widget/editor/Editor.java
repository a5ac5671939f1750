/*
 * Declares what the rest of the app calls on either editor: loading a project, running edit
 * actions, selection, converting between screen and scene coordinates, rotate and move operations,
 * saving and restoring state in a Bundle, disposing, rendering to a Bitmap and directional input.
 * Slow work returns RxJava Observables, and scene positions use libGDX Vector2 and Vector3.
 * ViewOption names the toggles an editor can offer, and LoadingData carries load progress.
 */
package com.obrera.library.widget.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.helper.HelperEditor;

import rx.Observable;

/**
 * Common surface of the 2D and 3D editors, driven by HelperEditor.
 */
public interface Editor {
    /**
     * Each option is a single shared instance; ViewOption does not override equals, so options are
     * told apart by reference.
     */
    ViewOption VIEW_OPTION_OBJECTS = new ViewOption(R.string.view_option_objects);
    ViewOption VIEW_OPTION_MEASUREMENTS = new ViewOption(R.string.view_option_measurements);
    ViewOption VIEW_OPTION_TARGET_LINES = new ViewOption(R.string.view_option_target_lines);
    ViewOption VIEW_OPTION_SNAP_TO_POINTS = new ViewOption(R.string.view_option_snap_to_points);
    ViewOption VIEW_OPTION_SNAP_TO_RULERS = new ViewOption(R.string.view_option_snap_to_rulers);
    ViewOption VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION = new ViewOption(R.string.view_option_move_walls_on_one_dimension);
    ViewOption VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR = new ViewOption(R.string.view_option_position_in_3d_first_floor);
    ViewOption VIEW_OPTION_TRANSPARENT_WALLS = new ViewOption(R.string.view_option_transparent_walls);
    ViewOption VIEW_OPTION_VIRTUAL_JOYSTICK = new ViewOption(R.string.view_option_virtual_joystick);
    ViewOption VIEW_OPTION_LOCK_WALLS = new ViewOption(R.string.view_option_lock_walls);

    /**
     * Emits loading progress from 0 to 100 and completes once the scene shows the project.
     */
    Observable<LoadingData> setItemProject(ItemProject item);

    void execute(EditAction action, ItemProject itemProject, BuiltInDataManager builtInDataManager);

    Observable<Void> setSelected(Item item);

    Item getSelectedItem();

    /**
     * Screen position to scene position.
     */
    PointF project(PointF point);

    /**
     * Scene position to screen position.
     */
    PointF unproject(Vector3 point);

    void setHelper(HelperEditor helper);

    void rotateStart(float angle, boolean aroundY);

    void rotate(float angle, boolean aroundY);

    void rotateEnd();

    void moveStart();

    void moveUpDown(float z);

    void moveEnd();

    Bundle getState();

    void setState(Bundle bundle);

    Observable<Void> disposeObserve();

    Observable<Bitmap> renderToImage();

    RenderCamera getRenderCamera();

    void onDirectionalEvent(Vector2 direction, Vector2 secondDirection);

    final class ViewOption {
        /**
         * A string resource id that is resolved only when getTitle is called, so the text follows
         * the Context passed at that time.
         */
        @StringRes private final int title;

        /**
         * The private constructor limits options to the constants declared in Editor.
         */
        private ViewOption(@StringRes int title) {
            this.title = title;
        }

        public String getTitle(Context context) {
            return context.getString(title);
        }
    }

    class LoadingData {
        /**
         * An Integer rather than an int, so it can be null and must be checked before unboxing.
         */
        public final Integer progress;

        public LoadingData(Integer progress) {
            this.progress = progress;
        }
    }
}
