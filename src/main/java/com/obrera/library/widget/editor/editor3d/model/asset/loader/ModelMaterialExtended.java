/*
 * Holds the extra surface values the loader's parser reads from each material's JSON, fixed once
 * built. The parser sets the other ModelMaterial fields after construction.
 */
package com.obrera.library.widget.editor.editor3d.model.asset.loader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;

/**
 * A model material with the surface values the realistic render reads from model files.
 */
public class ModelMaterialExtended extends ModelMaterial {
    public final float emit;
    public final float alpha;
    /**
     * When the file does not say, the parser sets this to whether alpha is below 1.
     */
    public final boolean useTransparency;
    public final float specularIntensity;
    public final float translucency;

    public ModelMaterialExtended(Color diffuse, float emit, float alpha, boolean useTransparency, float specularIntensity, float translucency) {
        // diffuse is the only base field set here; the parser copies the rest in afterwards.
        this.diffuse = diffuse;
        this.emit = emit;
        this.alpha = alpha;
        this.useTransparency = useTransparency;
        this.specularIntensity = specularIntensity;
        this.translucency = translucency;
    }
}
