/*
 * Builds the grid page of the project settings dialog and wires its three controls to view option
 * changes. The constructor inflates the page into the dialog's flipper, sets the two switches from
 * the dialog's stored options and only then attaches their listeners. The size field shows the
 * stored size, which is kept in centimeters, converted to the selected metric unit. Typed sizes
 * are converted back with that same unit. The dialog calls onMetricUnitChanged when the unit
 * changes, which refreshes the unit, range, value and label together.
 */
package com.obrera.library.activity.fragment.dialog.projectsettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ViewFlipper;

import com.obrera.library.R;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

/**
 * The grid page (page 4) of the project settings: show grid, snap to grid and the grid size in
 * the current metric unit. Each change goes through the dialog as a view option change.
 */
class ProjectSettingsGrid {

	/**
	 * Source of oldViewOptions, the base that every builder starts from, and the receiver of every
	 * change through setViewOptions.
	 */
	private final ProjectSettings dialog;
	private final MetricUnitManager metricUnitManager;
	private final PropertiesInputView inputSize;
	/**
	 * The unit the size field is currently shown in; input is converted back with it, so it must
	 * always match what onMetricUnitChanged last displayed.
	 */
	private MetricUnit unit;

	ProjectSettingsGrid(ProjectSettings dialog, MetricUnitManager metricUnitManager, View view) {
		this.dialog = dialog;
		this.metricUnitManager = metricUnitManager;

		// The page goes into the flipper's fifth child when the layout holds one, else it becomes it.
		ViewFlipper viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
		// getChildCount() > 4 keeps getChildAt(4) within bounds; a fifth child that is not a
		// ViewGroup also makes the flipper itself the container.
		ViewGroup container = viewFlipper.getChildCount() > 4 && viewFlipper.getChildAt(4) instanceof ViewGroup ? (ViewGroup) viewFlipper.getChildAt(4) : viewFlipper;
		// Inflated without attaching so its layout params come from the container, then added
		// explicitly on the next line.
		View page = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_project_settings_grid, container, false);
		container.addView(page);

		CompoundButton checkRender = (CompoundButton) page.findViewById(R.id.grid_render);
		CompoundButton checkSnap = (CompoundButton) page.findViewById(R.id.grid_snap);
		inputSize = (PropertiesInputView) page.findViewById(R.id.grid_size);

		// The switches are set before their listeners exist, so showing the stored values never
		// sends a view option change back to the dialog.
		checkRender.setChecked(dialog.oldViewOptions.gridRender);
		checkSnap.setChecked(dialog.oldViewOptions.gridSnap);
		// Each listener copies dialog.oldViewOptions at the moment of the click and changes only
		// its own field.
		checkRender.setOnCheckedChangeListener((button, checked) -> dialog.setViewOptions(new ViewOptions.Builder(dialog.oldViewOptions).setGridRender(checked)));
		checkSnap.setOnCheckedChangeListener((button, checked) -> dialog.setViewOptions(new ViewOptions.Builder(dialog.oldViewOptions).setGridSnap(checked)));

		// Must run before the subscription below, because the size handler converts with unit,
		// which is first set here.
		onMetricUnitChanged();
		inputSize.changed().subscribe(value -> {
			// Empty or non-positive input is ignored, so clearing the field or typing 0 leaves the
			// stored grid size as it was.
			if (value != null && value > 0) {
				dialog.setViewOptions(new ViewOptions.Builder(dialog.oldViewOptions).setGridSize(metricUnitManager.toCentimeters(value, unit)));
			}
		});
	}

	/**
	 * Shows the size again in the unit now selected.
	 */
	void onMetricUnitChanged() {
		unit = metricUnitManager.get();
		// The range runs from 1 to 1000 cm expressed in the current unit and truncated to an int,
		// so a conversion giving 393.7 becomes a maximum of 393.
		inputSize.setRange(1, (int) metricUnitManager.fromCentimeters(1000, unit))
				.setValue(metricUnitManager.fromCentimeters(dialog.oldViewOptions.gridSize, unit), false)
				.setLabel(dialog.getString(R.string.grid_size), unit);
	}
}
