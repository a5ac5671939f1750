/*
 * Adds one or more items to a floor and then shows them in whichever 2D or 3D scenes exist. The
 * constructors store the items after passing them through ItemCloner.clone, together with the
 * floor uid and one insertion index per item. They can also store a room uid that each ItemNs is
 * attached to. execute resolves the floor, inserts a freshly cloned item at each index and
 * attaches non-structural items to walls. update then looks each item up by the uid of the stored
 * copy, adds it to the scenes and, for single-item adds only, selects the last one.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;
import com.obrera.library.widget.editor.helper.HelperAttach;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class AddAction extends EditAction {
	/**
	 * Parallel to positions: items[i] is inserted at positions[i], so positions must be at least
	 * as long as items.
	 */
	private final Item[] items;
	private final int[] positions;
	private final String floorUid;
	/**
	 * True only for the single-item constructors, and it gates onItemChanged and all selection in
	 * update.
	 */
	private final boolean select;
	private final String attachRoomId;

	public AddAction(Item[] items, ItemRoom itemRoom) {
		// Appends after the existing children of the room's parent floor, and ItemNs items are
		// later attached to this room.
		this(items, createPositions(itemRoom.getParentItem().getChildren().length, items.length), null, itemRoom);
	}

	public AddAction(Item[] items, int[] positions, ItemFloor itemFloor) {
		this(items, positions, itemFloor, null);
	}

	/**
	 * Exactly one of itemFloor or itemRoom must be non-null, or resolving the floor uid fails; the
	 * action has no single uid, so the base receives null.
	 */
	private AddAction(Item[] items, int[] positions, ItemFloor itemFloor, ItemRoom itemRoom) {
		super(null);

		this.select = false;
		this.floorUid = (itemFloor == null ? itemRoom.getParentItem() : itemFloor).getUid();
		this.positions = positions;

		this.items = new Item[items.length];

		for (int i = 0; i < items.length; i++) {
			this.items[i] = ItemCloner.clone(items[i], null, null);
		}

		this.attachRoomId = itemRoom != null ? itemRoom.getUid() : null;
	}

	public AddAction(Item item, ItemFloor itemFloor) {
		// Appends at the end of the floor's current children.
		this(item, itemFloor, itemFloor.getChildren().length);
	}

	/**
	 * Single-item add that also drives selection in update.
	 */
	public AddAction(Item item, ItemFloor itemFloor, int position) {
		super(item.getUid());

		this.items = new Item[] { ItemCloner.clone(item, null, null) };
		this.positions = new int[] { position };
		this.floorUid = itemFloor.getUid();
		this.select = true;
		this.attachRoomId = null;
	}

	@Override
	public void execute(EditActionProvider provider) {
		ItemFloor itemFloor = provider.getItem(floorUid);

		// If the stored floor uid no longer resolves, the project's active floor receives the
		// items instead.
		if (itemFloor == null) {
			itemFloor = provider.itemProject.getActiveFloor();
		}

		Item itemClone;

		HelperAttachWindow attachWindow = new HelperAttachWindow();

		HelperAttach attach = new HelperAttach();

		for (int i = 0; i < items.length; i++) {
			itemClone = items[i];

			// The floor receives a result of ItemCloner.clone rather than the stored item, so the
			// stored array is never put into the model by this step.
			itemClone = ItemCloner.clone(itemClone, null, null);

			itemFloor.addItem(itemClone, positions[i]);

			// Ground items only need their parent set; ItemNs items are first tied to the room, if
			// any, then attached with the window helper or the general helper depending on type.
			if (itemClone instanceof ItemGround) {
				itemClone.setParentItem(itemFloor);
			} else if (itemClone instanceof ItemNs) {
				if (attachRoomId != null) {
					((ItemNs)itemClone).setAttachedTo(attachRoomId);
				}

				if (itemClone instanceof ItemWindow) {
					attachWindow.attach(itemFloor, (ItemWindow)itemClone, null);
				} else {
					attach.attach(itemFloor, (ItemNs)itemClone);
				}
			}
		}
	}

	@Override
	public void update(final EditActionProvider provider) {
		Item item = null;

		// Clears the current selection first, only when select is set, so nothing stale stays
		// selected while items load.
		select(provider, null);

		final List<Item> list = new ArrayList<>();

		for (Item s : items) {
			item = provider.getItem(s.getUid());

			if (select) {
				onItemChanged(provider, item);
			}

			list.add(item);
		}

		// The last added item is the one selected; with an empty list nothing is.
		final Item itemToSelect = list.isEmpty() ? null : list.get(list.size() - 1);

		if (provider.scene2D != null) {
			for (Item i : list) {
				provider.scene2D.add(i);
			}

			select(provider, itemToSelect);
		}

		if (provider.scene3D != null) {
			// Models load asynchronously; once instances arrive, walls are rebuilt at most once if
			// any added item is a window or ground, shadows are invalidated and the selection is
			// reapplied.
			Model3DLoaderTask.create(list.toArray(new Item[list.size()]), provider.manager, provider.scene3D, select).subscribe(new Subscriber<Model3DInstance[]>() {
				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable e) {
				}

				@Override
				public void onNext(Model3DInstance[] instances) {
					for (Item i : list) {
						if (i instanceof ItemWindow || i instanceof ItemGround) {
							provider.scene3D.rebuildWalls(false);
							break;
						}
					}

					provider.scene3D.invalidateShadowMap();

					select(provider, itemToSelect);
				}
			});
		}
	}

	private void select(EditActionProvider provider, Item item) {
		// Selection only happens for single-item adds and when a helper is present.
		if (select && provider.helper != null) {
			provider.helper.select(item);
		}
	}

	/**
	 * Builds consecutive indices from start, for example start 5 and length 3 give {5, 6, 7};
	 * length 0 gives an empty array.
	 */
	private static int[] createPositions(int start, int length) {
		int[] result = new int[length];

		for (int i = 0; i < length; i++) {
			result[i] = start + i;
		}

		return result;
	}
}
