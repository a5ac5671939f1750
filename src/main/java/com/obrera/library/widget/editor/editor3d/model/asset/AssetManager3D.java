/*
 * Binds one editor and scene at a time, runs at most one loading session tracked by a
 * LoadingState, and forwards model and texture work to the two helpers. The lock guards
 * loaderState, editor and scene. A loader gets a session from startLoading for the bound pair and
 * must end it with finishLoading, because rebinding and new sessions wait until the current
 * session is marked finished.
 */
package com.obrera.library.widget.editor.editor3d.model.asset;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.obrera.library.activity.helper.event.ErrorMessageEvent;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.Editor3DInterface;
import com.obrera.library.widget.editor.editor3d.model.LoadingState;
import com.obrera.library.widget.editor.editor3d.model.Material3D;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetManager3D {

    @Inject
    public BuiltInDataManager builtInDataManager;

    @Inject
    protected Bus bus;
    @Inject
    protected AssetManager3DModelHelper helperModel;
    @Inject
    protected AssetManager3DTextureHelper helperTexture;

    /**
     * Current loading session, or null when none runs; set only by startLoading and cleared only
     * by finishLoading.
     */
    private LoadingState loaderState = null;
    private final Object lock = new Object();
    private Editor3DInterface editor = null;
    private Scene3D scene = null;

    /**
     * Returns false and changes nothing when the same pair is already bound. Otherwise it ends the
     * current session until none is left, then rebinds inside the same lock, so no new session can
     * start between the check and the rebind.
     */
    public boolean setEditorAndScene(final Editor3DInterface editor, final Scene3D scene, final LoadingState editorState) {
        synchronized (lock) {
            if (this.scene == scene && this.editor == editor) {
                return false;
            }
        }
        while (true) {
            finishLoading(loaderState);
            synchronized (lock) {
                if (loaderState == null) {
                    setEditorAndSceneInternal(editor, scene, editorState);
                    return true;
                }
            }
        }
    }

    /**
     * Runs with lock held. Unloads the incoming scene, disposes every model the model helper holds
     * and clears the texture helper; passing nulls just tears everything down.
     */
    private void setEditorAndSceneInternal(final Editor3DInterface editor, final Scene3D scene, final LoadingState editorState) {
        if (scene != null) {
            scene.unloadAll();
        }
        this.scene = scene;
        helperModel.clear(true);
        helperModel.setEditor(this.editor = editor);
        helperTexture.clear();
        helperTexture.setEditorState(editorState);
    }

    /**
     * Acts only when the disposed editor is still the bound one, so a late call from a replaced
     * editor does nothing; a running session is left alone.
     */
    public void setEditorDisposed(final Editor3DInterface editor) {
        synchronized (lock) {
            if (editor == this.editor) {
                setEditorAndSceneInternal(null, null, null);
            }
        }
    }

    /**
     * Flags the current session as stopping and yields until finishLoading marks it finished; the
     * outer loop re-reads loaderState because another session may have started meanwhile.
     */
    private void waitForStop() {
        while (true) {
            final LoadingState state;
            synchronized (lock) {
                state = loaderState;
            }
            if (state != null) {
                state.setStopping();
                while (!state.getFinished()) {
                    Thread.yield();
                }
            } else {
                return;
            }
        }
    }

    /**
     * For a session that is not current, or for null, this only flags the passed state as
     * stopping. For the current session, temporary textures are cleared outside the lock, and the
     * state is checked again afterwards because another thread may have ended it in the meantime.
     */
    public void finishLoading(final LoadingState state) {
        synchronized (lock) {
            if (loaderState != state || loaderState == null) {
                if (state != null) {
                    state.setStopping();
                }
                return;
            }
        }
        helperTexture.clearTemporary();
        synchronized (lock) {
            if (loaderState == state) {
                state.setFinished();
                helperTexture.setLoaderState(loaderState = null);
            }
        }
    }

    /**
     * Opens a session only if the caller's editor and scene are still the bound pair, and throws
     * otherwise. The loop retries when another caller claims the slot between waitForStop and the
     * lock.
     */
    public LoadingState startLoading(final Editor3DInterface editor, final Scene3D scene) throws Exception {
        while (true) {
            waitForStop();
            synchronized (lock) {
                if (loaderState == null) {
                    if (this.editor != editor || this.scene != scene) {
                        throw new Exception("Editor or scene changed");
                    }
                    helperTexture.setLoaderState(loaderState = new LoadingState());
                    return loaderState;
                }
            }
        }
    }

    /**
     * Also true when no session exists, e.g. before the first startLoading.
     */
    public boolean isLoadingFinished() {
        synchronized (lock) {
            return loaderState == null || loaderState.getFinished();
        }
    }

    public void setupBackground() {
        helperTexture.setupBackground();
    }

    public void setup() {
        helperTexture.setup();
    }

    public void loadModelBackground(final String modelId, final int[] bounds) throws Throwable {
        helperModel.loadModelBackground(modelId, bounds);
    }

    public Model3D loadModel(final String modelId) throws Throwable {
        return helperModel.loadModel(modelId);
    }

    public Model3D registerModel(final Model3D model3D) {
        return helperModel.register(model3D);
    }

    public void unregisterModel(final Model3D model3D) {
        helperModel.unregister(model3D);
    }

    public Texture createTexture(final com.obrera.library.model.Texture texture) {
        return helperTexture.createTexture(texture);
    }

    public void loadTexture(final com.obrera.library.model.Texture texture) {
        helperTexture.loadTexture(texture);
    }

    public void loadTexture(final ItemMaterial material) {
        helperTexture.loadTexture(material);
    }

    public void loadTextures(final ItemMaterial[] materials) {
        helperTexture.loadTextures(materials);
    }

    public void setMaterial(final Item item, final Material to, final ItemMaterial from) {
        helperTexture.setMaterial(item, to, from);
    }

    public Material3D createMaterial(final Item item, final ItemMaterial material) {
        return helperTexture.createMaterial(item, material);
    }

    public Cubemap getEnvironmentMap() {
        return helperTexture.getEnvironmentMap();
    }

    public void showError(final ErrorMessageException error) {
        bus.post(new ErrorMessageEvent(error));
    }

    /**
     * A session counts as stopping once it has been flagged, whether or not it is still the
     * current session.
     */
    public boolean isStopping(final LoadingState state) {
        // state must be non-null, unlike in finishLoading.
        synchronized (lock) {
            return state.getStopping();
        }
    }
}
