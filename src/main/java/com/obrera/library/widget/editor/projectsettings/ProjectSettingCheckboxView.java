/*
 * A settings row that inflates a layout with a title text view and adds a switch in code, placed
 * at the end of the row and centred vertically. Callers set the title and checked state and attach
 * a change listener, all of which are forwarded to the two child views.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.services.Compatibility;

public class ProjectSettingCheckboxView extends FrameLayout {
    private final TextView viewTitle;
    private final SwitchCompat viewCheckbox;

    public ProjectSettingCheckboxView(Context context) {
        this(context, null);
    }

    public ProjectSettingCheckboxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProjectSettingCheckboxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(context, R.layout.view_list_item_project_setting_checkbox, this);
        // The background colour is set in code as a packed ARGB int, not taken from the layout.
        setBackgroundColor(-1052175);

        viewTitle = (TextView) findViewById(R.id.title);

        // The switch is created in code and added after inflation, so it sits above the inflated
        // content in this FrameLayout.
        viewCheckbox = Compatibility.createSwitchCompat(context, false);

        LayoutParams layoutParamsCheckbox = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Uses the same dimension for start and end padding so the switch keeps clear of the row
        // edge.
        viewCheckbox.setPadding((int) getResources().getDimension(R.dimen.project_settings_margin), 0,
                (int) getResources().getDimension(R.dimen.project_settings_margin), 0);

        layoutParamsCheckbox.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        addView(viewCheckbox, layoutParamsCheckbox);
    }

    /**
     * CompoundButton also calls this listener when setChecked changes the state from code, not
     * only on taps.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        viewCheckbox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setChecked(boolean checked) {
        viewCheckbox.setChecked(checked);
    }

    public void setTitle(CharSequence title) {
        viewTitle.setText(title);
    }
}
