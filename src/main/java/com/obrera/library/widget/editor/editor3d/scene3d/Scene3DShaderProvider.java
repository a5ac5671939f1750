/*
 * Creates and caches Scene3DShader instances from GLSL sources in raw resources. The sources get
 * shadow defines taken from the renderable's environment and the library's per-renderable defines.
 * The provider also holds the GL line width and color mask last set by its shaders, plus the
 * shadow camera direction they upload. A failed compile is logged through LogRecordManager; the
 * calling thread waits for that to finish and then an exception is thrown.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;
import android.opengl.GLES20;
import android.support.annotation.RawRes;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.obrera.library.R;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.io.IOUtils;

import rx.Subscriber;

public class Scene3DShaderProvider extends DefaultShaderProvider {

    /**
     * Mirrors of GL state shared by all shaders of this provider; the starting values equal the
     * OpenGL defaults of line width 1 and all color channels writable.
     */
    float currentLineWidth = 1;
    boolean currentColorMask = true;

    Vector3 shadowCameraDirection = new Vector3();

    private final Context context;
    private final LogRecordManager logRecordManager;
    private final List<Shader> shaders = new ArrayList<>();

    Scene3DShaderProvider(Context context, LogRecordManager logRecordManager) {
        this.context = context;
        this.logRecordManager = logRecordManager;
    }

    /**
     * Restores the full color mask and updates the mirror in one step so the cached value matches
     * GL; does nothing when the mask is already on.
     */
    void clearColorMask() {
        if(!currentColorMask) {
            currentColorMask = true;
            GLES20.glColorMask(true, true, true, true);
        }
    }

    /**
     * Reads the whole raw resource as text; an IOException becomes a GdxRuntimeException naming
     * the resource id.
     */
    public static String readShader(Context context, @RawRes int resource) {
        try {
            return IOUtils.toString(context.getResources().openRawResource(resource));
        } catch (IOException e) {
            throw new GdxRuntimeException("Error reading shader from resource: " + resource);
        }
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        //check if similar shader already exists
        for(Shader shader : shaders) {
            // The first shader whose canRender accepts the renderable is reused, so the list is
            // checked in creation order.
            if (shader.canRender(renderable)) {
                return shader;
            }
        }

        // A null environment means no shadow batch, which, like the type NONE, leaves the fragment
        // source without shadow defines.
        Scene3DEnvironmentWithShadow environment = (Scene3DEnvironmentWithShadow) renderable.environment;
        ShadowMapBatch shadowMapBatch = environment == null ? null : environment.getShadowMapRenderer();

        //create shader
        String vertex = readShader(context, R.raw.shader_vertex);
        // For shadow type X and map size 1024 the header is #define SHADOW_X then #define
        // TEXEL_SIZE 1.0 / 1024.0, placed ahead of the fragment source.
        String fragment = (shadowMapBatch == null || "NONE".equals(shadowMapBatch.getShadowType()) ? "" :
        "#define SHADOW_" + shadowMapBatch.getShadowType() + "\n" +
        "#define TEXEL_SIZE 1.0 / " + shadowMapBatch.getSize() + ".0\n") +
                readShader(context, R.raw.shader_fragment);

        DefaultShader.Config config = new DefaultShader.Config(vertex, fragment);
        // Both stages get the same prefix so their defines agree.
        String prefix = DefaultShader.createPrefix(renderable, config);
        vertex = prefix + config.vertexShader;
        fragment = prefix + config.fragmentShader;

        ShaderProgram shaderProgram = new ShaderProgram(vertex, fragment);

        //check if compilation is success
        if(!shaderProgram.isCompiled()) {
            // The handles are private in ShaderProgram and are read by reflection only to add them
            // to the log.
            int vertexShaderHandle = (Integer)ReflectionSupport.getFieldValue(shaderProgram, ShaderProgram.class, "vertexShaderHandle");
            int fragmentShaderHandle = (Integer)ReflectionSupport.getFieldValue(shaderProgram, ShaderProgram.class, "fragmentShaderHandle");
            LogRecord record = new LogRecord("shader_compilation", shaderProgram.getLog() + " (vertex: " + vertexShaderHandle + ", fragment: " + fragmentShaderHandle + ")\nVertex shader:\n" + vertex + "\nFragment shader:\n" + fragment);

            //save and post the log
            final CyclicBarrier barrier = new CyclicBarrier(2);
            logRecordManager.saveAndPost(record).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    try {
                        barrier.await();
                    } catch (Exception e) {}
                }

                @Override
                public void onError(Throwable e) {
                    onCompleted();
                }

                @Override
                public void onNext(Void v) {}
            });

            //wait until the log is handled
            try {
                barrier.await();
            } catch (Exception e) {}

            //throw exception with error log message
            throw new GdxRuntimeException("Shader error: " + record.data);
        }

        Scene3DShader shader = new Scene3DShader(renderable, config, shaderProgram, this);
        // Cached so later renderables that it can render reuse it.
        shaders.add(shader);

        return shader;
    }

    @Override
    public void dispose() {
        // Empties the local cache before the base class disposes its shaders.
        shaders.clear();
        super.dispose();
    }

}
