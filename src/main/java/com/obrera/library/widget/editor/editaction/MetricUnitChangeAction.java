/*
 * Switches the active metric unit through the manager and, when a 2D scene exists, makes shown
 * measurements redraw. Each room on every floor has its drawables reset and every ruler is reset;
 * 3D needs no refresh here.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.metricunit.MetricUnit;

public class MetricUnitChangeAction extends EditAction {

	private final MetricUnit metricUnit;
	private final MetricUnitManager manager;

	public MetricUnitChangeAction(String uid, MetricUnit metricUnit, MetricUnitManager manager) {
		super(uid);
		this.metricUnit = metricUnit;
		this.manager = manager;
	}

	@Override
	public void execute(EditActionProvider provider) {
		manager.set(metricUnit);
	}

	@Override
	public void update(EditActionProvider provider) {
		if (provider.scene2D != null) {
			ItemFloor[] list = provider.itemProject.getFloorArray();

			for (ItemFloor itemFloor : list) {
				// Null entries in the floor array are skipped.
				if (itemFloor != null) {
					Item[] listChildren = itemFloor.getChildren();

					for (Item item : listChildren) {
						if(item instanceof ItemRoom) {
							((ItemRoom)item).resetDrawables();
						}
					}
				}
			}

			// Rulers come from the helper, so a 2D scene assumes a non-null helper.
			ItemRuler[] rulers = provider.helper.getRulers().get();

			for (ItemRuler ruler : rulers) {
				ruler.reset();
			}
		}
	}
}
