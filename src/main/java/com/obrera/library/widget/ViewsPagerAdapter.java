/*
 * PagerAdapter over a fixed set of views with parallel titles. Each page's key is its Integer
 * position: instantiateItem adds the stored view and returns the position, and isViewFromObject
 * maps that position back to the view. TabConfig pairs a title with a view, and the constructors
 * flatten such lists into the two arrays.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewsPagerAdapter extends PagerAdapter {

	public static class TabConfig {

		private final String title;
		private final View content;

		public TabConfig(Context context, @StringRes int title, View content) {
			this(context.getString(title), content);
		}

		public TabConfig(String title, View content) {
			this.title = title;
			this.content = content;
		}
	}

	private String[] titles = null;
	private View[] views = null;

	/**
	 * Leaves both arrays null, so a subclass must call setup before the pager asks for the count,
	 * the pages or the titles.
	 */
	protected ViewsPagerAdapter() {
	}

	public ViewsPagerAdapter(View[] views, String[] titles) {
		setup(views, titles);
	}
	public ViewsPagerAdapter(TabConfig[] tabs) {
		View[] views = new View[tabs.length];
		String[] titles = new String[tabs.length];

		for(int i = 0; i < tabs.length; i++){
			TabConfig tab = tabs[i];
			views[i] = tab.content;
			titles[i] = tab.title;
		}

		setup(views, titles);

	}
	public ViewsPagerAdapter(List<TabConfig> tabs) {
		this(tabs.toArray(new TabConfig[tabs.size()]));
	}

	/**
	 * The arrays are kept by reference and need equal length, since page i uses views[i] and
	 * titles[i].
	 */
	protected void setup(View[] views, String[] titles) {
		this.views = views;
		this.titles = titles;
	}

	protected View getView(int position) {
		return views[position];
	}

	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views[position]);
		return position;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return views[(int) object] == view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same stored view, so it can be added again when the page is re-created.
		container.removeView(views[position]);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
