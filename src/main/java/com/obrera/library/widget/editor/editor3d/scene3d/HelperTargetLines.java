/*
 * Keeps a three-axis guide model in line with the position of one item, and only for ItemNs and
 * ItemPr items. start builds the model sized to the ground and caches its axisX, axisY and axisZ
 * nodes. getModelInstance moves those nodes whenever the item's position changes and returns the
 * model, or null before start. dispose frees the model.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderTargetLines;

class HelperTargetLines {
	private final ItemLayout layout = new ItemLayout();
	private final Vector3 vector = new Vector3();
	private final Vector3 vectorOld = new Vector3();
	private final Node[] targetLinesNodes = new Node[3];
	private Model3DInstance targetLines = null;
	private Item item = null;

	void start(Item item, ItemEarth ground) {
		if (item != null && (item instanceof ItemNs || item instanceof ItemPr)) {
			this.item = item;
			this.targetLines = new Model3DInstance(
				null,
				null,
				new Model3DBuilderTargetLines(ground.getSize(new Vector2())).build(null), 0, null, false
			);
			final ModelInstance instance = this.targetLines.instance;
			this.targetLinesNodes[0] = instance.getNode("axisX");
			this.targetLinesNodes[1] = instance.getNode("axisY");
			this.targetLinesNodes[2] = instance.getNode("axisZ");
			// Reset so that any non-zero position counts as a change on the next getModelInstance
			// call.
			this.vectorOld.setZero();
		}
	}

	Model3DInstance getModelInstance() {
		if (targetLines != null) {
			// Swaps the item's y and z into 3D order, then scales to 3D units.
			ItemLayout.to3DScale(item.getLayout(layout).getPosition(this.vector).set(this.vector.x, this.vector.z, this.vector.y));

			if (!this.vectorOld.equals(this.vector)) {
				this.vectorOld.set(this.vector);
				// Each axis line is moved through the item's point on the other two axes, with its
				// own coordinate left at 0.
				this.targetLinesNodes[0].translation.set(0, this.vector.y, this.vector.z);
				this.targetLinesNodes[1].translation.set(this.vector.x, 0, this.vector.z);
				this.targetLinesNodes[2].translation.set(this.vector.x, this.vector.y, 0);

				for (Node node : this.targetLinesNodes) {
					node.calculateTransforms(false);
				}
			}
		}
		return targetLines;
	}

	void dispose() {
		item = null;

		if (targetLines != null) {
			targetLines.instance.model.dispose();
			targetLines = null;
		}
	}
}
