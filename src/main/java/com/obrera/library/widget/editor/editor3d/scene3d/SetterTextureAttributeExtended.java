/*
 * Passes the diffuse TextureAttributeExtended's scale and rotation to one four-component shader
 * uniform.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;

class SetterTextureAttributeExtended extends BaseShader.LocalSetter {

    @Override
    public void set(BaseShader shader, int uniform, Renderable renderable, Attributes attributes) {
        TextureAttributeExtended attribute = (TextureAttributeExtended) attributes.get(TextureAttribute.Diffuse);
        if (attribute == null) {
            return;
        }

        // Rotation is converted to radians and negated, e.g. 90° → −1.5708; the last two
        // components are zero.
        shader.set(uniform, attribute.scale, -(float) Math.toRadians(attribute.rotate), 0f, 0f);
    }
}
