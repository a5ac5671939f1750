/*
 * Adapts an array of settings into list rows of four kinds: header, separator, link, and checkbox.
 * The constructor copies the array and inserts a separator between any two adjacent link or
 * checkbox items. getItemViewType and getView classify items with the same instanceof order, so
 * recycled views always match their item kind. Checkbox and link rows send user actions back to
 * their setting objects.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.widget.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ProjectSettingsAdapter extends BaseAdapter {
    private final ProjectSetting[] list;

    /**
     * Input [header, link, checkbox, header, link] becomes [header, link, separator, checkbox,
     * header, link]; one separator instance is shared by every gap.
     */
    public ProjectSettingsAdapter(@NonNull ProjectSetting[] list) {
        List<ProjectSetting> listTemp = new ArrayList<>();

        ProjectSettingSeparator separator = new ProjectSettingSeparator();
        ProjectSetting previous = null;

        for(ProjectSetting item : list){
            // previous starts as null, which fails both instanceof tests, so no separator is
            // placed before the first item.
            if((item instanceof ProjectSettingLink || item instanceof ProjectSettingCheckbox) &&
                (previous instanceof ProjectSettingLink || previous instanceof ProjectSettingCheckbox)){
                listTemp.add(separator);
            }
            listTemp.add(previous = item);
        }

        this.list = listTemp.toArray(new ProjectSetting[listTemp.size()]);
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public ProjectSetting getItem(int position) {
        return list[position];
    }

    @Override
    public int getViewTypeCount() {
        // Matches the codes 0 to 3 from getItemViewType, so the ListView recycles a view only for
        // rows of the same kind.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        ProjectSetting item = getItem(position);
        // Checkbox is tested before link, the same order getView uses, so an item implementing
        // both is treated as a checkbox in both places.
        return item instanceof ProjectSettingCheckbox ? 3 : item instanceof ProjectSettingLink ? 2 : item instanceof ProjectSettingSeparator ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ProjectSetting item = getItem(position);

        return
            item instanceof ProjectSettingCheckbox ? getViewCheckbox((ProjectSettingCheckbox) item, view, parent) :
            item instanceof ProjectSettingLink ? getViewLink((ProjectSettingLink) item, view, parent) :
            item instanceof ProjectSettingSeparator ? getViewSeparator(view, parent) :
            getViewHeader((item), view, parent);
    }

    private View getViewSeparator(View view, ViewGroup parent) {
        // A separator has no content, so a recycled view is returned untouched.
        return view == null ? LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_project_setting_separator, parent, false) : view;
    }

    private View getViewHeader(ProjectSetting item, View view, ViewGroup parent) {
        if(view == null){
            // The header layout's root must be a TextView, because the cast below assumes it.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_project_setting_header, parent, false);
        }
        ((TextView)view).setText(item.getTitle());
        return view;
    }

    private View getViewLink(final ProjectSettingLink item, View view, ViewGroup parent) {
        if(view == null){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_project_setting_link, parent, false);
            // The trailing arrow icon is set only when the view is inflated; recycled link views
            // keep it.
            com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ((TextView)view.findViewById(R.id.value)), null, null,
                Drawable.vector(parent.getContext(), R.drawable.icon_forward, R.drawable.icon_back, Integer.valueOf(-8158332)), null);
        }
        ((TextView)view.findViewById(R.id.value)).setText(item.getValue());
        ((TextView)view.findViewById(R.id.title)).setText(item.getTitle());
        // The listener is replaced on every bind so that clicks reach the item currently shown,
        // not the one the view was made for.
        view.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.onClick();
                }
            });
        return view;
    }

    private View getViewCheckbox(ProjectSettingCheckbox item, View view, ViewGroup parent) {
        final ProjectSettingCheckboxView checkboxView;
        if (view == null) {
            checkboxView = new ProjectSettingCheckboxView(parent.getContext());
            // Installed once per view, it reads the current item from the tag because the view is
            // reused for other positions.
            checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    ((ProjectSettingCheckbox) checkboxView.getTag()).setChecked(checked);
                    // Redraws the list after the setting changes, since toggling one setting may
                    // change other rows.
                    notifyDataSetChanged();
                }
            });
        } else {
            checkboxView = (ProjectSettingCheckboxView) view;
        }
        // The tag is set before setChecked, so a listener call triggered by setChecked writes to
        // this item, with the same value it already holds.
        checkboxView.setTag(item);
        checkboxView.setTitle(item.getTitle());
        checkboxView.setChecked(item.isChecked());
        return checkboxView;
    }

    public interface ProjectSetting {
        String getTitle();
    }

    public interface ProjectSettingCheckbox extends ProjectSetting {
        boolean isChecked();
        void setChecked(boolean checked);
    }

    /**
     * Placed only by the constructor; its null title is never read, because getView renders
     * separators without text.
     */
    private static class ProjectSettingSeparator implements ProjectSetting{
        @Override
        public String getTitle() {
            return null;
        }
    }

    public interface ProjectSettingLink extends ProjectSetting {
        String getValue();
        void onClick();
    }
}
