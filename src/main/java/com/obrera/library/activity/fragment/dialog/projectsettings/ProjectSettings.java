/*
 * Shows a dialog for editing one project's settings: its title, background, metric unit, shadow
 * type, grid page and the editor's on/off view options. createContentView needs the "id" and
 * "viewOptions" arguments; it builds the settings list and then loads the project asynchronously,
 * and loaded() fills the views once the model arrives. Each title, background, metric unit or view
 * option change is posted on the bus at once as an EditorHistoryChangedEvent holding a redo action
 * and an undo action. A ViewFlipper shows the list on page 0 and the detail pages opened from link
 * rows on pages 1 to 4.
 */
package com.obrera.library.activity.fragment.dialog.projectsettings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.MetricUnitManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.services.Keyboard;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.SpinnerAdapter;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.MetricUnitChangeAction;
import com.obrera.library.widget.editor.editaction.ProjectBackgroundChangeAction;
import com.obrera.library.widget.editor.editaction.ProjectTitleChangeAction;
import com.obrera.library.widget.editor.editaction.ViewOptionChangeAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.helper.ProjectLoadInfo;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.obrera.library.widget.editor.projectsettings.ListBackgrounds;
import com.obrera.library.widget.editor.projectsettings.ProjectSettingsAdapter;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * validate() is the callback handed to the title input through setValidated, so each valid edit of
 * the title is saved straight away.
 */
public class ProjectSettings extends Dialog<Void> implements EditTextWithValidator.Validated {

	@Inject protected ProjectManager projectManager;
	@Inject protected MetricUnitManager metricUnitManager;
	@Inject protected UserManager userManager;
	@Inject protected Bus bus;
	@Inject protected ApplicationConfiguration configuration;
	@Inject protected GlobalSettingsManager globalSettingsManager;
	/**
	 * The model and item are set only by the load callback, so they are null until loading
	 * succeeds; saveTitle checks model for this reason.
	 */
	private Project model = null;
	private ItemProject item = null;
	/**
	 * This manager is shared with the backgrounds list and destroyed in onDestroyView.
	 */
	private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

	private ViewFlipper viewFlipper = null;
	private Button buttonBack = null;
	private EditTextWithValidator inputProjectTitle = null;
	private ProjectSettingsAdapter listAdapter = null;
	private ListBackgrounds viewBackgrounds = null;
	/**
	 * The background last posted as a change, which is the baseline for deciding whether a new
	 * selection is a real change.
	 */
	private ItemMaterial materialOld = null;
	/**
	 * The last saved title; the "project title" link row also shows it as its value.
	 */
	private String titleOld = null;
	/**
	 * The view options the checkboxes currently show and the baseline for change detection; both
	 * the field and setViewOptions are package-private, and the grid page is given this dialog.
	 */
	ViewOptions oldViewOptions = null;
	/**
	 * The options as they were when the dialog opened; every view-option event uses them as its
	 * undo target.
	 */
	private ViewOptions initialViewOptions = null;
	private ProjectSettingsGrid settingsGrid = null;
	/**
	 * The last view-option event posted, which is passed into the next event's constructor so each
	 * one is linked to the one before.
	 */
	private EditorHistoryChangedEvent oldViewOptionsChangeEvent = null;

	private final HelperProjectPersistence helperProjectPersistence = new HelperProjectPersistence();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The dialog gets a fixed width from a dimension resource and a height that wraps its
		// content.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dialog_project_settings_width), ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	@Override
	protected View createContentView(ViewGroup root, Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		// If either required argument is missing, the dialog closes and no content view is built.
		if (arguments == null || !arguments.containsKey("id") || !arguments.containsKey("viewOptions")) {
			dismiss();
			return null;
		}

		final MetricUnit[] listUnits = metricUnitManager.getList();

		setTitle(getString(R.string.project_settings), null, null);
		// The progress message stays visible until loaded() hides it.
		setProgress(getString(R.string.loading_project_settings));

		final View view = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_project_settings, root, false);

		viewBackgrounds = (ListBackgrounds) view.findViewById(R.id.list_backgrounds);
		viewBackgrounds.setBitmapTargetManager(bitmapTargetManager);
		viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);

		// Both buttons belong to the dialog frame in root, not to the inflated content view.
		final Button buttonSave = (Button) root.findViewById(R.id.button_save);
		this.buttonBack = (Button) root.findViewById(R.id.button_back);

		// The button is labelled "close" because changes take effect when they are made, and in
		// loaded() its click only dismisses.
		buttonSave.setText(R.string.close);
		TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(buttonBack, Drawable.vector(getContext(), R.drawable.icon_back, R.drawable.icon_forward, ContextCompat.getColor(getContext(), R.color.main_theme_color)), null, null, null);

		// Both fields start as the same instance, so setViewOptions posts nothing until an option
		// actually differs from these values.
		this.initialViewOptions = this.oldViewOptions = new ViewOptions.Builder(arguments.getBundle("viewOptions")).build();

		final List<ProjectSettingsAdapter.ProjectSetting> list = new ArrayList<>();
		// The page numbers given to link rows are ViewFlipper child indexes: 1 title, 2
		// background, 3 shadows, 4 grid, while 0 is the list itself.
		Collections.addAll(list, createForLink(R.string.project_title, 1, true), createForLink(R.string.project_background, 2, false), createForHeader(R.string.metric_unit));

		for (MetricUnit unit : listUnits) {
			list.add(createForMetricUnit(unit));
		}

		Collections.addAll(list, createForHeader(R.string.graphics), createForLink(R.string.shadows, 3, false),
				createForViewOption(Editor.VIEW_OPTION_TRANSPARENT_WALLS), createForHeader(R.string.view_options),
				createForLink(R.string.grid, 4, false),
				createForViewOption(Editor.VIEW_OPTION_TARGET_LINES), createForViewOption(Editor.VIEW_OPTION_OBJECTS),
				createForViewOption(Editor.VIEW_OPTION_MEASUREMENTS), createForHeader(R.string.controls_navigation),
				createForViewOption(Editor.VIEW_OPTION_VIRTUAL_JOYSTICK),
				createForViewOption(Editor.VIEW_OPTION_SNAP_TO_POINTS),
				createForViewOption(Editor.VIEW_OPTION_SNAP_TO_RULERS), createForViewOption(Editor.VIEW_OPTION_LOCK_WALLS),
				createForViewOption(Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION),
				createForViewOption(Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR));

		// Rows read their state lazily through isChecked and getValue, so invalidating the adapter
		// is enough to show new values.
		listAdapter = new ProjectSettingsAdapter(list.toArray(new ProjectSettingsAdapter.ProjectSetting[list.size()]));

		// Page 0 is shown first, so there is nothing to go back to yet.
		buttonBack.setVisibility(View.GONE);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goTo(0);
			}
		});

		inputProjectTitle = ((EditTextWithValidator) view.findViewById(R.id.title_project)).setValidated(this);

		// load

		helperProjectPersistence.load(projectManager, userManager, arguments.getString("id"))
				.subscribe(new Action1<ProjectLoadInfo>() {
			@Override
			public void call(ProjectLoadInfo data) {
				if (data.model == null) {
					dismiss();
				} else {
					model = data.model;
					item = data.item;
					loaded();
				}
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				dismiss();
			}
		});

		return view;
	}

	private ProjectSettingsAdapter.ProjectSetting createForMetricUnit(final MetricUnit unit) {
		// The metric unit rows act like radio buttons, and a row counts as checked when its unit
		// is the current one.
		return new ProjectSettingsAdapter.ProjectSettingCheckbox() {
			@Override
			public boolean isChecked() {
				return metricUnitManager.get() == unit;
			}
			@Override
			public void setChecked(boolean checked) {
				final MetricUnit unitOld = metricUnitManager.get();
				// Unchecking picks the first unit in the list that is not this row's unit. With
				// units [A, B, C], unchecking A selects B and unchecking B selects A. If the list
				// holds only this unit, index 0 stays and the unit does not change.
				if (!checked) {
					final MetricUnit[] list = metricUnitManager.getList();
					int active = 0;
					for (int i = 0; i < list.length; i++) {
						if (unit != list[i]) {
							active = i;
							break;
						}
					}
					metricUnitManager.set(list[active]);
				}else{
					metricUnitManager.set(unit);
				}

				// An event is posted only on a real change, with the new unit as redo and the
				// previous unit as undo.
				if (unitOld != metricUnitManager.get()) {
					bus.post(new EditorHistoryChangedEvent(new MetricUnitChangeAction(null, metricUnitManager.get(), metricUnitManager), new MetricUnitChangeAction(null, unitOld, metricUnitManager)));
					// The grid page exists only after loaded(), so it is null before that.
					if (settingsGrid != null) {
						settingsGrid.onMetricUnitChanged();
					}
				}
			}
			@Override
			public String getTitle() {
				return unit.getTitle();
			}
		};
	}

	private ProjectSettingsAdapter.ProjectSetting createForLink(@StringRes final int title, final int page, final boolean forProjectTitle) {
		return new ProjectSettingsAdapter.ProjectSettingLink() {
			@Override
			public String getTitle() {
				return getString(title);
			}
			@Override
			public String getValue() {
				// Only the title link shows a value; the other links show just a title.
				return forProjectTitle ? titleOld : null;
			}
			@Override
			public void onClick() {
				goTo(page);
			}
		};
	}

	private ProjectSettingsAdapter.ProjectSetting createForHeader(@StringRes final int title) {
		return new ProjectSettingsAdapter.ProjectSetting() {
			@Override
			public String getTitle() {
				return getString(title);
			}
		};
	}

	private ProjectSettingsAdapter.ProjectSetting createForViewOption(final Editor.ViewOption option) {
		return new ProjectSettingsAdapter.ProjectSettingCheckbox() {
			@Override
			public boolean isChecked() {
				// An option that matches none of these cases reads as unchecked.
				return option == Editor.VIEW_OPTION_OBJECTS ? oldViewOptions.objects
						: option == Editor.VIEW_OPTION_MEASUREMENTS ? oldViewOptions.measurements
						: option == Editor.VIEW_OPTION_TARGET_LINES ? oldViewOptions.targetLines
						: option == Editor.VIEW_OPTION_SNAP_TO_POINTS ? oldViewOptions.snapToPoints
						: option == Editor.VIEW_OPTION_SNAP_TO_RULERS ? oldViewOptions.snapToRulers
						: option == Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION ? oldViewOptions.moveWallsOnOneDimension
						: option == Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR ? oldViewOptions.positionIn3dFirstFloor
						: option == Editor.VIEW_OPTION_TRANSPARENT_WALLS ? oldViewOptions.transparentWalls
						: option == Editor.VIEW_OPTION_VIRTUAL_JOYSTICK ? oldViewOptions.virtualJoystick
						: option == Editor.VIEW_OPTION_LOCK_WALLS ? oldViewOptions.lockWalls : false;
			}
			@Override
			public void setChecked(boolean checked) {
				// The builder copies the current options and replaces only the field that matches
				// this row's option with the new state.
				setViewOptions(new ViewOptions.Builder(oldViewOptions)
						.setObjects(option == Editor.VIEW_OPTION_OBJECTS ? checked : oldViewOptions.objects)
						.setMeasurements(option == Editor.VIEW_OPTION_MEASUREMENTS ? checked : oldViewOptions.measurements)
						.setTargetLines(option == Editor.VIEW_OPTION_TARGET_LINES ? checked : oldViewOptions.targetLines)
						.setLockWalls(option == Editor.VIEW_OPTION_LOCK_WALLS ? checked : oldViewOptions.lockWalls)
						.setSnapToPoints(option == Editor.VIEW_OPTION_SNAP_TO_POINTS ? checked : oldViewOptions.snapToPoints)
						.setSnapToRulers(option == Editor.VIEW_OPTION_SNAP_TO_RULERS ? checked : oldViewOptions.snapToRulers)
						.setMoveWallsOnOneDimension(option == Editor.VIEW_OPTION_MOVE_WALLS_ON_ONE_DIMENSION ? checked : oldViewOptions.moveWallsOnOneDimension)
						.setPositionIn3DFirstFloor(option == Editor.VIEW_OPTION_POSITION_IN_3D_FIRST_FLOOR ? checked : oldViewOptions.positionIn3dFirstFloor)
						.setTransparentWalls(option == Editor.VIEW_OPTION_TRANSPARENT_WALLS ? checked :  oldViewOptions.transparentWalls)
						.setVirtualJoystick(option == Editor.VIEW_OPTION_VIRTUAL_JOYSTICK ? checked : oldViewOptions.virtualJoystick)
				);
			}
			@Override
			public String getTitle() {
				return option.getTitle(getActivity());
			}
		};
	}

	/**
	 * Nothing is posted when the built options equal the current ones. The undo action always goes
	 * back to the options from when the dialog opened, not to the previous step.
	 */
	void setViewOptions(ViewOptions.Builder builder) {
		final ViewOptions viewOptions = builder.build();
		if (!oldViewOptions.equals(viewOptions)) {
			bus.post(oldViewOptionsChangeEvent = new EditorHistoryChangedEvent(new ViewOptionChangeAction(viewOptions),
					new ViewOptionChangeAction(initialViewOptions), oldViewOptionsChangeEvent));
			oldViewOptions = viewOptions;
		}
	}

	private void goTo(int n){
		// The back button is visible on every page except the list (page 0).
		buttonBack.setVisibility(n>0 ? View.VISIBLE : View.GONE);
		// Slide directions are mirrored in right-to-left layouts, so going forward slides left-in
		// in LTR and right-in in RTL.
		if(com.obrera.library.services.utility.System.isRTL(getContext())) {
			viewFlipper.setInAnimation(getActivity(), n > 0 ? R.anim.slide_right_in : R.anim.slide_left_in);
			viewFlipper.setOutAnimation(getActivity(), n > 0 ? R.anim.slide_right_out : R.anim.slide_left_out);
		}else{
			viewFlipper.setInAnimation(getActivity(), n > 0 ? R.anim.slide_left_in : R.anim.slide_right_in);
			viewFlipper.setOutAnimation(getActivity(), n > 0 ? R.anim.slide_left_out : R.anim.slide_right_out);
		}
		viewFlipper.setDisplayedChild(n);
		// The text is set again on every page change.
		this.buttonBack.setText(R.string.back);
	}

	private void loaded(){
		// The view may already be gone when the asynchronous load finishes; in that case nothing
		// is filled.
		final View view = getView();
		if(view!=null){
			hideProgress();
			view.findViewById(R.id.settings_content_container).setVisibility(View.VISIBLE);
			inputProjectTitle.clearFocus();
			// titleOld is set together with the text, so the validate() call at the end sees no
			// change and posts no event.
			inputProjectTitle.setText(titleOld = model.title);
			viewBackgrounds.setSelected(item.getEarth().getMaterial());
			// The baseline is read back from the list after selection, so it matches what the list
			// reports in later comparisons.
			materialOld = viewBackgrounds.getSelected();
			// Each background the list emits is passed to saveBackground, which posts only real
			// changes.
			viewBackgrounds.changed().subscribe(new Subscriber<ItemMaterial>() {
				@Override
				public void onCompleted() {

				}
				@Override
				public void onError(Throwable e) {

				}
				@Override
				public void onNext(ItemMaterial itemMaterial) {
					saveBackground();
				}
			});
			view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			((ListView)view.findViewById(R.id.list)).setAdapter(listAdapter);
			setupShadows(view);
			settingsGrid = new ProjectSettingsGrid(this, metricUnitManager, view);
			// Calling this here runs the title check once the field is filled; an unchanged title
			// posts nothing.
			validate();
		}
	}

	private void saveBackground(){
		final ItemMaterial material = viewBackgrounds.getSelected();
		// The event holds the new material as redo and the previous one as undo, and the baseline
		// then moves to the new material.
		if(!material.equals(materialOld)){
			bus.post(new EditorHistoryChangedEvent(new ProjectBackgroundChangeAction(material), new ProjectBackgroundChangeAction(materialOld)));
			materialOld = material;
		}
	}

	private void saveTitle(){
		final View view = getView();
		if(view!=null && model!=null) {
			final String value = ((EditText) view.findViewById(R.id.title_project)).getText().toString();
			// Both actions carry the same project id, persistence helper and logged-in user, and
			// differ only in the title they apply.
			if(!value.equals(titleOld)) {
				final User user = userManager.getLoggedIn();
				bus.post(new EditorHistoryChangedEvent(
						new ProjectTitleChangeAction(model.getId(), value, projectManager, helperProjectPersistence, user),
						new ProjectTitleChangeAction(model.getId(), titleOld, projectManager, helperProjectPersistence, user)));
				titleOld = value;
				// Invalidating the adapter refreshes the title link row, which shows titleOld.
				listAdapter.notifyDataSetInvalidated();
			}
		}
	}

	private void setupShadows(View view) {
		final Spinner dropdown = (Spinner)view.findViewById(R.id.shadows_type);
		((android.widget.TextView)view.findViewById(R.id.shadows_description)).setText(Html.fromHtml(getString(R.string.shadows_description)));

		// Each option is identified by its shadowType string, which is compared with the global
		// setting below.
		final ShadowTypeOption[] types = new ShadowTypeOption[]{
				new ShadowTypeOption(getContext(), "NONE"),
				new ShadowTypeOption(getContext(), "SIMPLE"),
				new ShadowTypeOption(getContext(), "SIMPLE_SOFT"),
				new ShadowTypeOption(getContext(), "VSM_SOFT_1"),
				new ShadowTypeOption(getContext(), "VSM_SOFT_2")
		};
		dropdown.setAdapter(new SpinnerAdapter(getActivity(), types, false));
		// The spinner is set to the entry that matches the stored shadow type; if none matches, it
		// keeps its default selection.
		for(int i = 0; i < types.length; i++){
			if(types[i].shadowType.equals(globalSettingsManager.getShadowType())){
				dropdown.setSelection(i);
				break;
			}
		}
		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The shadow type is written straight to the global settings, with no history
				// event on the bus.
				globalSettingsManager.setShadowType(((ShadowTypeOption) parent.getAdapter().getItem(position)).shadowType);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.dialog_layout_project_settings;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the bitmap targets the backgrounds list used.
		bitmapTargetManager.destroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(getView()!=null) {
			// Hides the soft keyboard for the title field when the dialog stops.
			Keyboard.setVisible(getView().findViewById(R.id.title_project), false);
		}
	}

	@Override
	public boolean validate() {
		// An empty title is invalid and is not saved; any other title is saved at once through
		// saveTitle.
		boolean valid = inputProjectTitle.getText().length() > 0;
		if (valid) {
			saveTitle();
		}
		return valid;
	}
}
