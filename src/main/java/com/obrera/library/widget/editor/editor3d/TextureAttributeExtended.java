/*
 * Extends libGDX's texture attribute with two read-only values. Both copy() and the copy
 * constructor keep them, so copies of a material do not lose them.
 */
package com.obrera.library.widget.editor.editor3d;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemWall;

/**
 * Diffuse texture with the texture scale and rotation (degrees) of a material; the scene shader
 * reads them through the diffuse UV transform.
 */
public class TextureAttributeExtended extends TextureAttribute {
    public final float scale;
    public final float rotate;

    public TextureAttributeExtended(TextureAttribute attribute) {
        super(attribute);
        // A plain TextureAttribute yields scale 1 and rotation 0.
        scale = attribute instanceof TextureAttributeExtended ? ((TextureAttributeExtended) attribute).scale : 1f;
        rotate = attribute instanceof TextureAttributeExtended ? ((TextureAttributeExtended) attribute).rotate : 0f;
    }

    /**
     * Grounds and walls turn their texture the other way than models, as the realistic render
     * does.
     */
    public TextureAttributeExtended(Texture texture, Item item, com.obrera.library.model.Texture source) {
        super(Diffuse, texture);
        // Without a source texture: scale 1 and no rotation.
        scale = source == null ? 1f : source.getScaleMultipliedByDefault();
        final float rotation = source == null || source.rotate == null ? 0f : source.rotate;
        // Example: a source rotate of 30 gives -30 on a ground or a wall and 30 on anything else.
        rotate = item instanceof ItemGround || item instanceof ItemWall ? -rotation : rotation;
    }

    @Override
    public Attribute copy() {
        // Overridden so that libGDX copies stay TextureAttributeExtended.
        return new TextureAttributeExtended(this);
    }
}
