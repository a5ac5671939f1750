/*
 * Shows a fixed tile for creating a project: the constructor tints the icon and title with the
 * toolbar colour from UiState, and a click posts a ProjectRequestCreateEvent on the bus. It loads
 * no bitmap, since loadImageStart starts nothing and no fallback is enabled.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

public class ListItemNewView extends ListItemView {

	public ListItemNewView(Context context, BitmapTargetManager targetManager, Bus bus, UiState uiState) {
		super(context, R.layout.view_list_item_new, targetManager);

		// The same toolbar colour tints both the vector icon and the title text.
		int colorToolbar = uiState.colorToolbarBackground;

		ImageView viewImage = (ImageView) findViewById(R.id.image);
		viewImage.setImageDrawable(Drawable.vector(context, R.drawable.icon_new_project_big, colorToolbar));

		TextView viewTitle = (TextView) findViewById(R.id.title);
		viewTitle.setText(R.string.new_project);
		viewTitle.setTextColor(colorToolbar);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				bus.post(new ProjectManager.ProjectRequestCreateEvent());
			}
		});
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int size) {
		// Returning null leaves ListItemView with no load to cancel later.
		return null;
	}

	@Override
	protected boolean hasImageFallback() {
		return false;
	}
}
