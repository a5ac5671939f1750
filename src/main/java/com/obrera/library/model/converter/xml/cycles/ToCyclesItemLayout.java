/*
 * Builds the 4×4 matrix that moves an item's local geometry into the Cycles scene, and writes it
 * as a transform element. The matrix starts as a z mirror. libGDX's translate, rotate and scale
 * then each multiply on the right, so vertices are scaled first, then rotated about z, y and x,
 * then moved, then mirrored.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.converter.xml.cycles.ToCyclesProject.ItemConverterData;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;

/**
 * Places an item in the scene as the 3D editor does (scale with flips, rotation, position plus
 * the floor height), with z mirrored as the camera is (its translate is x y -z). begin opens a
 * transform element with that matrix around the item's geometry, end closes it.
 */
public class ToCyclesItemLayout {

    /**
     * Every begin must be matched by end on the same builder, with the item's meshes written
     * between them.
     */
    public void begin(ItemConverterData<? extends Item> data) {
        // Cycles reads the matrix transposed, which is libGDX's column order.
        data.builder.begin("transform").set("matrix", createTransformMatrix(data, new Matrix4()).val);
    }

    public void end(ItemConverterData<? extends Item> data) {
        data.builder.end("transform");
    }

    public static Matrix4 createTransformMatrix(ItemConverterData<? extends Item> data, Matrix4 matrix) {
        final ItemLayout layout = ItemLayout3DHelper.item(data.item, new ItemLayout());
        final Vector3 position = ItemLayout.to3DScale(layout.getPosition(new Vector3()));

        // Plan x stays x, the height plus the floor offset goes to y, and plan y goes to z.
        // Position (200, 300, 50) cm with zOffset 2.8 gives a move of (2, 3.3, 3), which the
        // mirror turns into z = -3.
        matrix.setToScaling(1, 1, -1).translate(position.x, position.z + data.zOffset, position.y);
        rotateAndScale(layout, matrix);
        return matrix;
    }

    /**
     * The same without the translation, for light directions and axes.
     */
    public static Matrix4 createTransformMatrixForLight(ItemConverterData<? extends Item> data, Matrix4 matrix) {
        rotateAndScale(ItemLayout3DHelper.item(data.item, new ItemLayout()), matrix.setToScaling(1, 1, -1));
        return matrix;
    }

    /**
     * Cycles' "angle x y z" form, the angle in degrees when degrees is set, else in radians.
     */
    public static String toRotationString(Quaternion quaternion, boolean degrees) {
        final Vector3 axis = new Vector3();
        // getAxisAngle gives the angle in degrees, so 90° about y becomes about "1.5708 0 1 0"
        // when degrees is false.
        final float angle = quaternion.getAxisAngle(axis);
        return (degrees ? angle : angle * MathUtils.degreesToRadians) + " " + axis.x + " " + axis.y + " " + axis.z;
    }

    private static void rotateAndScale(ItemLayout layout, Matrix4 matrix) {
        // XOR: with both flips set no 180° is added; with exactly one, the y rotation gains 180°.
        final boolean flipped = layout.isFlippedHorizontally() ^ layout.isFlippedVertically();
        final Vector3 rotation = layout.getRotation(new Vector3());
        final Vector3 scale = layout.getScale(new Vector3());

        // The plan rotation turns about the -y axis. A vertical flip negates the x scale and a
        // horizontal flip negates the depth scale, with scale.z used as the height.
        matrix.rotate(1, 0, 0, rotation.x).rotate(0, -1, 0, rotation.y + (flipped ? 180 : 0)).rotate(0, 0, 1, rotation.z)
            .scale(layout.isFlippedVertically() ? -scale.x : scale.x, scale.z, layout.isFlippedHorizontally() ? -scale.y : scale.y);
    }
}
