/*
 * Keeps a texture's identity and scale values in final fields. The data constructor leaves the
 * material overrides null. The copying constructor keeps every data field and adds the overrides,
 * so one built-in texture can back many materials with different settings.
 */
package com.obrera.library.model;

import com.obrera.library.model.manager.TextureManager;

/**
 * A texture by name ("ut/..." for the user's own), with the colour and scale the data gives it and
 * the scale and rotation a material sets on top.
 */
public class Texture implements TextureManager.TextureSource {
    public final String name;
    public final int color;
    public final String groupId;
    public final Float scale;
    public final Float rotate;
    private final float scaleDefault;

    public Texture(String name) {
        // The name-only form gets opaque white, a data scale of 1 and no group.
        this(name, 0xFFFFFFFF, 1f, null);
    }

    public Texture(String name, int color, float scaleDefault, String groupId) {
        this.name = name;
        this.color = color;
        this.scaleDefault = scaleDefault;
        this.groupId = groupId;
        this.scale = null;
        this.rotate = null;
    }

    public Texture(Texture texture, Float scale, Float rotate) {
        this.name = texture.name;
        this.color = texture.color;
        this.scaleDefault = texture.scaleDefault;
        this.groupId = texture.groupId;
        this.scale = scale;
        this.rotate = rotate;
    }

    public float getScaleMultipliedByDefault() {
        // An unset material scale falls back to the data scale alone; otherwise the two multiply,
        // e.g. a scale of 2 over a default of 0.5 gives 1.
        return scale == null ? scaleDefault : scale * scaleDefault;
    }
}
