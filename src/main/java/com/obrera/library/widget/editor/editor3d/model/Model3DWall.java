/*
 * Model3D copied from another model that also carries a WallSideDrawInfo alongside it.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.obrera.library.widget.editor.editor3d.model.builder.WallSideDrawInfo;

public class Model3DWall extends Model3D {

    public final WallSideDrawInfo info;

    public Model3DWall(Model3D model, WallSideDrawInfo info) {
        super(model);
        this.info = info;
    }
}
