/*
 * Feeds the navigation drawer list with rows built from a flat list of MenuItem objects. Each row
 * has an integer type that picks both its layout and its binding logic. refresh rebuilds the list
 * from MenuManager and the logged-in user, and it is also called from the constructor. createMenu
 * fixes the row order: menu entries first, then optional purchase and status rows, then a logout
 * row. Flags read once from ApplicationConfiguration decide which purchase rows appear and how
 * bindView fills them. bindView also queries UserManager, SnapshotManager and InstallationManager
 * on every bind, so the status text reflects the state at the time the row is drawn.
 */
package com.obrera.library.activity.fragment.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Menu;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class MainMenuAdapter extends BaseAdapter {

	/**
	 * View type ids run from 0 to 7. getViewTypeCount returns 8, so any new type has to stay below
	 * that count or the count must grow with it.
	 */
	private static final int ITEM_VIEW_TYPE_MENU = 0;
	protected static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
	public static final int ITEM_VIEW_TYPE_USER_CATALOG = 2;
	public static final int ITEM_VIEW_TYPE_USER_SNAPSHOTS = 3;
	public static final int ITEM_VIEW_TYPE_USER_LOGOUT = 4;
	protected static final int ITEM_VIEW_TYPE_SEPARATOR_2 = 5;
	public static final int ITEM_VIEW_TYPE_INSTALLATION = 6;
	private static final int ITEM_VIEW_TYPE_LINK = 7;

	private final boolean purchaseFreeUnlocks;
	private final boolean purchaseUnlocksItems;
	private final boolean showSnapshotCountOnServerOnly;
	private final boolean showAndroidOnly;
	private final boolean canPurchase;
	private final boolean anonymous;
	private final List<MenuItem> list;

	/**
	 * Stores white-tinted icons for highlighted menu entries, keyed by Menu. It is filled lazily
	 * in bindView and never cleared, so each Menu's tinted icon is built once per adapter.
	 */
	private final Map<Menu, Drawable> iconCache;

	private final MenuManager menuManager;
	private final UserManager userManager;
	private final SnapshotManager snapshotManager;
	private final InstallationManager installationManager;
	private final Formatter formatter;

	@Inject
	public MainMenuAdapter(
			MenuManager menuManager,
			UserManager userManager,
			SnapshotManager snapshotManager,
			InstallationManager installationManager,
			ApplicationConfiguration configuration,
			Formatter formatter) {
		super();

		this.list = new ArrayList<>();
		this.iconCache = new HashMap<>();

		this.menuManager = menuManager;
		this.userManager = userManager;
		this.installationManager = installationManager;
		this.snapshotManager = snapshotManager;
		this.formatter = formatter;

		this.purchaseUnlocksItems = configuration.purchaseUnlocksItems();
		// Free unlocks can only be true when purchases unlock items.
		this.purchaseFreeUnlocks = purchaseUnlocksItems && configuration.allowPurchaseWithFreeUnlocks();
		// True only when the configuration does not force anonymous use and the payment provider
		// id is not 2.
		this.showAndroidOnly = !configuration.onlyAnonymous() && configuration.paymentProvider() != 2;
		// Purchase rows are offered only when the licensing type is 0 and some payment provider is
		// set, that is, the id is not 0.
		this.canPurchase = configuration.licensingType() == 0 && configuration.paymentProvider() != 0;
		this.anonymous = configuration.onlyAnonymous();
		// only the server-side snapshot count is shown when rendering on device is enabled without a payment provider
		this.showSnapshotCountOnServerOnly = configuration.enableRenderOnDevice() && configuration.licensingType() == 0 && configuration.paymentProvider() == 0;

		// Runs last, after every field is assigned, because createMenu and refresh read those
		// fields. This means the list is populated before the first getCount.
		refresh();
	}

	public void refresh() {

		final User user = userManager.getLoggedIn();

		list.clear();
		// The free-unlocks row is requested only when the configuration allows it and the user has
		// not paid from any source. The user may be null when no one is logged in.
		list.addAll(createMenu(menuManager.getList(user), canPurchase, purchaseFreeUnlocks && !userManager.getIsPaidFromAnySource(user), user));
		notifyDataSetChanged();
	}

	/**
	 * Base row model: type selects the layout and binding branch, and data carries the row's
	 * payload.
	 */
	static public class MenuItem<T> {
		public final int type;
		public final T data;

		public MenuItem(int type, T data) {
			this.type = type;
			this.data = data;
		}
	}

	static public class MenuItemMenu extends MenuItem<Menu> {
		public MenuItemMenu(Menu menu) {
			super(MainMenuAdapter.ITEM_VIEW_TYPE_MENU, menu);
		}
	}

	/**
	 * data simply repeats the type, so MainMenuItemClickListener can switch on data to learn which
	 * status row was tapped.
	 */
	static public class MenuItemSimple extends MenuItem<Integer> {
		public MenuItemSimple(int type) {
			super(type, type);
		}
	}

	/**
	 * Rendered exactly like a link row because of the shared LINK type. Only
	 * MainMenuItemClickListener tells the two apart, by class, and posts data to the bus.
	 */
	static public class MenuItemBusEvent extends MenuItemWithTitle<Object> {
		public MenuItemBusEvent(@StringRes int title, Object event) {
			super(event, title);
		}

		public MenuItemBusEvent(@StringRes int title, Object event, @DrawableRes Integer icon, @ColorInt Integer iconColor) {
			super(event, title, icon, iconColor);
		}
	}

	/**
	 * data holds either a String URI or an Integer string resource id, depending on which
	 * constructor was used.
	 */
	static public class MenuItemLink extends MenuItemWithTitle<Object> {
		public MenuItemLink(@StringRes int title, String uri) {
			super(uri, title);
		}

		public MenuItemLink(@StringRes int title, String uri, @DrawableRes Integer icon, @ColorInt Integer iconColor) {
			super(uri, title, icon, iconColor);
		}

		public MenuItemLink(@StringRes int title, @StringRes int uri) {
			super(uri, title);
		}

		public MenuItemLink(@StringRes int title, @StringRes int uri, @DrawableRes Integer icon, @ColorInt Integer iconColor) {
			super(uri, title, icon, iconColor);
		}

		public String getUri(Context context) {
			// An Integer payload is treated as a string resource and resolved through the context.
			// Anything else is cast to String.
			return data instanceof Integer ? context.getString((int) data) : (String) data;
		}
	}

	/**
	 * Every subclass gets type LINK, so getViewTypeLayout and bindView treat link rows and
	 * bus-event rows the same way.
	 */
	static private class MenuItemWithTitle<T> extends MenuItem<T> {
		@StringRes private final int title;
		@DrawableRes private final Integer icon;
		@ColorInt private final Integer iconColor;

		private MenuItemWithTitle(T data, @StringRes int title) {
			// Without an explicit icon, the row uses the link icon tinted with a fixed dark grey.
			this(data, title, R.drawable.icon_link, 0xff3e4547);
		}

		private MenuItemWithTitle(T data, @StringRes int title, @DrawableRes Integer icon, @ColorInt Integer iconColor) {
			super(MainMenuAdapter.ITEM_VIEW_TYPE_LINK, data);
			this.title = title;
			this.icon = icon;
			this.iconColor = iconColor;
		}

		private String getTitle(Context context) {
			return context.getString(title);
		}

		private Drawable getIcon(Context context) {
			// A null icon id gives a row with no leading drawable.
			return icon == null ? null : com.obrera.library.widget.drawable.Drawable.vector(context, icon, iconColor);
		}
	}

	/**
	 * Example: with canPurchase, purchaseUnlocksItems and freeUnlocks all true, three menus, and a
	 * logged-in user who is not anonymous, the list has nine rows. They are three menus,
	 * SEPARATOR, USER_CATALOG, USER_SNAPSHOTS, INSTALLATION, SEPARATOR_2 and USER_LOGOUT. The
	 * purchaseUnlocksItems check reads the field, while canPurchase and freeUnlocks come from the
	 * arguments.
	 */
	protected List<MenuItem> createMenu(Menu[] menus, boolean canPurchase, boolean freeUnlocks, User user) {

		List<MenuItem> menuItems = new ArrayList<>();

		for (Menu item : menus) {
			menuItems.add(new MenuItemMenu(item));
		}

		if (canPurchase) {
			menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_SEPARATOR));
			menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_USER_CATALOG));
			if (purchaseUnlocksItems) {
				menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_USER_SNAPSHOTS));
				if (freeUnlocks) {
					menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_INSTALLATION));
				}
			}
		} else if (showSnapshotCountOnServerOnly && user != null) {
			menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_SEPARATOR));
			menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_USER_SNAPSHOTS));
		}

		// The logout row needs both a logged-in user and a configuration that is not
		// anonymous-only.
		if (!anonymous && user != null) {
			menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_SEPARATOR_2));
			menuItems.add(new MenuItemSimple(ITEM_VIEW_TYPE_USER_LOGOUT));
		}

		return menuItems;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Must be larger than the highest type id (7), because the list view expects
		// getItemViewType results in the range 0 to count minus 1.
		return 8;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Drives view recycling. A recycled convertView always comes from a row of the same type,
		// so its layout already fits.
		return list.get(position).type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		final int type = getItemViewType(position);

		if (convertView == null) {
			// Inflates only when there is nothing to recycle. Binding then runs on every call, so
			// recycled views are fully overwritten.
			convertView = LayoutInflater.from(context).inflate(getViewTypeLayout(type), parent, false);
		}

		bindView(context, convertView, getItem(position));

		return convertView;
	}

	@LayoutRes
	protected int getViewTypeLayout(int type) {
		switch (type) {
			case ITEM_VIEW_TYPE_MENU:
			case ITEM_VIEW_TYPE_USER_LOGOUT:
			case ITEM_VIEW_TYPE_LINK:
				return R.layout.view_item_menu;
			case ITEM_VIEW_TYPE_SEPARATOR:
				return R.layout.view_item_menu_separator;
			case ITEM_VIEW_TYPE_SEPARATOR_2:
				return R.layout.view_item_menu_separator_2;

			case ITEM_VIEW_TYPE_USER_CATALOG:
			case ITEM_VIEW_TYPE_USER_SNAPSHOTS:
			case ITEM_VIEW_TYPE_INSTALLATION:
			// Any unknown type falls through to the user-info layout.
			default:
				return R.layout.view_item_menu_user_info;

		}
	}

	protected void bindView(Context context, View view, MenuItem item) {

		boolean separator = item.type == ITEM_VIEW_TYPE_SEPARATOR || item.type == ITEM_VIEW_TYPE_SEPARATOR_2;

		// These three types share view_item_menu, whose root must be a TextView for the cast
		// below.
		if (item.type == ITEM_VIEW_TYPE_MENU || item.type == ITEM_VIEW_TYPE_USER_LOGOUT || item.type == ITEM_VIEW_TYPE_LINK) {

			TextView textView = (TextView) view;

			String title;
			@Nullable @ColorInt Integer color = null;
			Drawable icon;

			if (item.type == ITEM_VIEW_TYPE_LINK) {
				MenuItemWithTitle menuItem = (MenuItemWithTitle) item;
				title = menuItem.getTitle(context);
				icon = menuItem.getIcon(context);
			} else if (item.type == ITEM_VIEW_TYPE_USER_LOGOUT) {
				title = context.getString(R.string.logout);
				icon = com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_exit, 0xff566272);
			} else {

				Menu menu = (Menu) item.data;

				title = menuManager.getTitle(context, menu);

				// A menu counts as active when the active fragment class is its fragmentClass or a
				// subclass of it. Active menus get the menu's colour as background, white text and
				// a white-tinted icon.
				if (menu.fragmentClass.isAssignableFrom(menuManager.getActiveClass())) {
					color = menu.iconColor;
					if (!iconCache.containsKey(menu)) {
						iconCache.put(menu, com.obrera.library.widget.drawable.Drawable.tint(menu.createIcon(context), Color.WHITE));
					}
					icon = iconCache.get(menu);
				} else {
					icon = menu.getIcon(context);
				}
			}

			// A null colour means the row is not highlighted: it gets a transparent background and
			// black text.
			textView.setBackgroundColor(color == null ? 0 : color);
			textView.setTextColor(color == null ? Color.BLACK : Color.WHITE);
			textView.setText(title);
			com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, icon, null, null, null);

		} else if (item.type == ITEM_VIEW_TYPE_INSTALLATION) {

			TextView textView = (TextView) view;

			// The unlock count is formatted into the string, which is then parsed as HTML. This
			// row shows a lock icon at the start and a plus icon at the end.
			String title = textView.getContext().getString(R.string.installation_menu, formatter.number(installationManager.getUnlocksAvailable()));

			textView.setText(Html.fromHtml(title));
			com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(textView,
					com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_locked, null),
					null,
					com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_menu_user_plus, null),
					null);

		} else if (separator) {

			view.setFocusable(true);

		} else {

			TextView textView = (TextView) view;

			// The remaining branch handles USER_CATALOG and USER_SNAPSHOTS rows.
			boolean isPaidByKeys = purchaseUnlocksItems && !userManager.getIsPaidByLicense();
			int title = item.type == ITEM_VIEW_TYPE_USER_SNAPSHOTS ? R.string.hd_snapshots_access : R.string.full_catalog_access;

			// Starts the HTML with the bold heading. A line break is added when a second line will
			// follow, which happens in server-only mode or when the purchase comes from keys
			// rather than a license.
			String info = "<b>" + context.getString(purchaseUnlocksItems ? title : R.string.full_version) + "</b>" + (showSnapshotCountOnServerOnly || isPaidByKeys ? "<br />" : "");
			// Formats the header with an empty argument and strips its markup through fromHtml and
			// toString. Spaces become &nbsp; so the suffix does not wrap when re-parsed as HTML.
			String android_only = Html.fromHtml(context.getString(R.string.purchase_header_android_only, "")).toString().replace(" ", "&nbsp;");
			boolean plus = false;

			User user = userManager.getLoggedIn();

			if (item.type == ITEM_VIEW_TYPE_USER_SNAPSHOTS) {
				// When the server can render, the row shows the server count. The plus icon
				// appears unless the row is in server-only mode. Otherwise the plus appears only
				// if the device has no paid snapshots.
				if (snapshotManager.canRenderOnServer()) {
					plus = !showSnapshotCountOnServerOnly;
					info += context.getString(R.string.snapshots_remaining_on_server, "<b>" + formatter.number(userManager.getPaidSnapshotsOnServer(user)) + "</b>") + (showSnapshotCountOnServerOnly ? "" : "<br />");
				} else {
					plus = !userManager.getHasPaidSnapshotsOnDevice();
				}
				if (!showSnapshotCountOnServerOnly) {
					// The device line shows either the unlimited text or a formatted 0. There is
					// no other count.
					info += context.getString(R.string.snapshots_remaining_on_device, "<b>" + (userManager.getHasPaidSnapshotsOnDevice() ? context.getString(R.string.purchase_access_unlimited) : formatter.number(0)) + "</b>");
				}
			} else if (user != null && !userManager.isPaidOnUserPaymentProviderForCatalog() && !userManager.getIsPaidByLicense()) {
				info += context.getString(!userManager.getIsPaidForever(user)
								? R.string.full_catalog_access_days_remaining
								: R.string.purchase_access_unlimited,
						"<b>" + userManager.getDaysRemaining(user) + "</b>");

				plus = !userManager.getIsPaidForever(user);
			} else {
				// Key-based access appends the unlimited text or the provider's days remaining.
				// The Android-only suffix is added only when showAndroidOnly is set.
				if (isPaidByKeys) {
					String suffix = showAndroidOnly ? android_only : "";
					if (userManager.isPaidOnUserPaymentProviderForCatalogForever()) {
						info += context.getString(R.string.purchase_access_unlimited) + "<b>" + suffix + "</b>";
					} else {
						info += context.getString(R.string.full_catalog_access_days_remaining, "<b>" + formatter.number(userManager.getDaysRemainingOnUserPaymentProviderForCatalog()) + suffix + "</b>");
					}
				} else if (userManager.getIsPaidFromAnySource(user)) {
					info += "<br />" + context.getString(R.string.purchased);
				}

				// The plus icon is shown to anyone who has not paid from any source.
				plus = !userManager.getIsPaidFromAnySource(user);
			}

			textView.setText(Html.fromHtml(info));
			com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(textView,
					com.obrera.library.widget.drawable.Drawable.vector(context, item.type == ITEM_VIEW_TYPE_USER_SNAPSHOTS ? R.drawable.icon_menu_user_snapshots : R.drawable.icon_menu_user_catalog, null),
					null,
					plus ? com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_menu_user_plus, null) : null,
					null);
			// The row is focusable only when no plus icon is shown.
			textView.setFocusable(!plus);

		}
	}
}
