/*
 * Draws the live preview of a move or rotate of the selected item, one frame at a time. execute
 * latches Data's current ModifyingSelectedState, starts the move or rotate helper and the render
 * helper once, then on each frame copies the latest point or angle under data.lock and has the
 * render helper draw into the bitmap for the texture view. isFinishing sees that Data no longer
 * holds the latched token, stops all three helpers and clears the latch.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.obrera.library.model.item.Item;

class HelperModify {

	private HelperModifyMove
		helperMove = new HelperModifyMove();

	private HelperModifyRender
		helperRender = new HelperModifyRender();

	private HelperModifyRotate
		helperRotate = new HelperModifyRotate();

	private PointF
		dataPoint = new PointF();

	private float
		dataAngle = 0;

	private Data.ModifyingSelectedState
		modifyingState = null;

	/**
	 * Stays true while a token is latched even after Data has cleared it, so isFinishing still
	 * gets to clean up.
	 */
	boolean canExecute(Data data){
		return modifyingState != null || data.isModifyingSelected();
	}

	boolean isFinishing(Data data){
		if (modifyingState != null && !data.isModifyingSelected(modifyingState)){
			helperRender.stop();
			helperMove.stop();
			helperRotate.stop();
			modifyingState = null;
			return true;
		}
		else {
			return false;
		}
	}

	void execute(Data data, Canvas canvas, Bitmap bitmap){
		synchronized (data.lock){
			if (modifyingState == null){
				modifyingState = data.getModifyingSelectedState();
			}
			if (modifyingState == null){
				return;
			}
		}
		// The kind of modification is fixed by the latched token: a null angle means translation.
		boolean translation = modifyingState.angle == null;
		// Starts the helpers only on the first frame of a modification, and seeds a move from its
		// initial point.
		if (!getHelperInitialized(translation)){
			helperRender.start(modifyingState.item, canvas, data, helperStart(translation, data, modifyingState));
			if (translation){
				dataPoint.set(modifyingState.pointInitial);
			}
		}
		// Data's modify methods write point and angle under the same lock, so the copy is taken
		// under it.
		synchronized (data.lock){
			if (translation){
				if (!dataPoint.equals(modifyingState.point)){
					dataPoint.set(modifyingState.point);
				}
			}
			else if (!modifyingState.angle.equals(dataAngle)){
				dataAngle = modifyingState.angle;
			}
		}
		if (getHelperInitialized(translation)){
			helperExecute(translation);
			helperRender.move(bitmap, data.textureView, data);
		}
	}

	private boolean getHelperInitialized(boolean translation){
		return translation ? helperMove.getInitialized() : helperRotate.getInitialized();
	}

	private void helperExecute(boolean translation){
		if (translation){
			helperMove.execute(dataPoint);
		}
		else {
			helperRotate.execute(dataAngle);
		}
	}

	/**
	 * Chooses the move or rotate helper; the Item array it returns is passed to the render helper.
	 */
	private Item[] helperStart(boolean translation, Data data, Data.ModifyingSelectedState state){
		return translation ?
			helperMove.start(data.scene, state.item, state.pointInitial, data.viewOptions) :
			helperRotate.start(state.item)
		;
	}
}
