/*
 * Sorts renderables before drawing by the mode set in setSortType: left as given, grouped by
 * shader hash code, or ordered back to front by distance from the camera. The camera passed to
 * sort is stored so the blended comparator can read it.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.support.annotation.IntDef;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.DefaultRenderableSorter;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Comparator;

class Scene3DRenderableSorter extends DefaultRenderableSorter {

    /**
     * Lint-time check that setSortType only receives one of the three constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SORT_NONE, SORT_BY_SHADER, SORT_BLENDED})
    public @interface RenderablesSortType{}

    static final int SORT_NONE = 0, SORT_BY_SHADER = 1, SORT_BLENDED = 2;

    private final Vector3 position = new Vector3();

    private Camera camera;
    private int sort = SORT_NONE;

    void setSortType(@RenderablesSortType int type) {
        sort = type;
    }

    @Override
    public void sort (final Camera camera, final Array<Renderable> renderables) {
        if(sort != SORT_NONE) {
            this.camera = camera;
            renderables.sort(sort == SORT_BLENDED ? comparatorBlended : this);
        }
    }

    @Override
    public int compare(final Renderable o1, final Renderable o2) {
        return o1.shader.hashCode() - o2.shader.hashCode();
    }

    private final Comparator<Renderable> comparatorBlended = new Comparator<Renderable>() {

        private Vector3 getPosition(Renderable renderable, Vector3 position) {
            // A Vector3 in userData overrides the world-transform translation as the point used
            // for distance.
            if(renderable.userData != null) {
                position.set((Vector3)renderable.userData);
            } else {
                renderable.worldTransform.getTranslation(position);
            }
            return position;
        }

        @Override
        public int compare(final Renderable o1, final Renderable o2) {
            // Squared distances keep the order without a square root. A farther o1 gives a
            // positive difference and returns -1, so farther renderables are drawn first.
            double distance = (camera.position.dst2(getPosition(o1, position)) - camera.position.dst2(getPosition(o2, position)));
            return distance < 0 ? 1 : (distance > 0 ? -1 : 0);
        }
    };

}
