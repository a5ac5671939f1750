/*
 * Bundles what an EditAction receives: the project, the built-in data manager, the editor helper,
 * and either the 2D scene or the 3D scene with its asset manager. The public constructors pick the
 * editor kind and fill the other slots with null. getItem resolves an action's uid in the project.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperEditor;

/**
 * What an action may touch: the project, and the scene of the editor that runs it (the other
 * scene is null).
 */
public class EditActionProvider {
	public final ItemProject itemProject;
	public final BuiltInDataManager builtInDataManager;
	public final Scene2D scene2D;
	public final Scene3D scene3D;
	public final AssetManager3D manager;
	public final HelperEditor helper;

	/**
	 * For the 2D editor: scene3D and manager stay null.
	 */
	public EditActionProvider(ItemProject itemProject, BuiltInDataManager builtInDataManager, Scene2D scene2D, HelperEditor helper) {
		this(itemProject, builtInDataManager, scene2D, null, null, helper);
	}

	/**
	 * For the 3D editor: scene2D stays null.
	 */
	public EditActionProvider(ItemProject itemProject, BuiltInDataManager builtInDataManager, Scene3D scene3D, AssetManager3D manager, HelperEditor helper) {
		this(itemProject, builtInDataManager, null, scene3D, manager, helper);
	}

	private EditActionProvider(ItemProject itemProject, BuiltInDataManager builtInDataManager, Scene2D scene2D, Scene3D scene3D, AssetManager3D manager, HelperEditor helper) {
		this.itemProject = itemProject;
		this.builtInDataManager = builtInDataManager;
		this.scene2D = scene2D;
		this.scene3D = scene3D;
		this.manager = manager;
		this.helper = helper;
	}

	/**
	 * Looks the uid up in the whole project tree, floors included; null when it is not there.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> T getItem(String uid) {
		// The cast is unchecked. When the item found is not a T, the ClassCastException appears
		// where the caller stores the result.
		return itemProject == null || uid == null ? null : (T) itemProject.getChild(uid);
	}
}
