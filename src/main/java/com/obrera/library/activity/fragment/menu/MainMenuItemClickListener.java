/*
 * Turns a tap on a drawer row into an action, choosing by the row's MenuItem subclass. Menu rows
 * switch content through ContentRequestBuilder. Status rows post purchase or dialog events, or
 * start logout. Link rows open a URI, and bus-event rows post their payload. Most branches also
 * post RequestDrawerCloseEvent on the shared Otto bus.
 */
package com.obrera.library.activity.fragment.menu;

import android.app.Activity;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.dialog.InstallationInfoDialog;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.activity.helper.event.RequestDrawerCloseEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Menu;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class MainMenuItemClickListener {

	@Inject protected Bus bus;
	@Inject protected UserManager userManager;
	@Inject protected MenuManager menuManager;
	@Inject protected OpenLink openLink;

	/**
	 * Dispatches by runtime class. The four classes do not extend one another, so the check order
	 * does not matter. Any other MenuItem is ignored.
	 */
	@SuppressWarnings("unchecked")
	void onItemClick(FragmentController controller, MainMenuAdapter.MenuItem item) {
		if (item instanceof MainMenuAdapter.MenuItemMenu) {
			onItemClickMenu(((MainMenuAdapter.MenuItemMenu) item).data);
		} else if (item instanceof MainMenuAdapter.MenuItemSimple) {
			onItemClickSimple(controller, ((MainMenuAdapter.MenuItemSimple) item).data);
		} else if (item instanceof MainMenuAdapter.MenuItemLink) {
			onItemClickLink(controller.getActivity(), ((MainMenuAdapter.MenuItemLink) item));
		} else if (item instanceof MainMenuAdapter.MenuItemBusEvent) {
			onItemClickBusEvent(((MainMenuAdapter.MenuItemBusEvent) item));
		}
	}

	private void onItemClickSimple(FragmentController controller, int type) {
		switch (type) {
			case MainMenuAdapter.ITEM_VIEW_TYPE_USER_CATALOG:
				// The catalog purchase opens only for a user who has not paid forever. The
				// drawer-close event is posted before the purchase event.
				if (!userManager.getIsPaidForever(userManager.getLoggedIn())) {
					bus.post(new RequestDrawerCloseEvent());
					bus.post(new PurchaseEvent(ProductSkuType.TYPE_CATALOG, null));
				}
				break;
			case MainMenuAdapter.ITEM_VIEW_TYPE_USER_SNAPSHOTS:
				// Unlike the other status rows, this one posts the purchase event without closing
				// the drawer.
				bus.post(new PurchaseEvent(ProductSkuType.TYPE_SNAPSHOT, null));
				break;
			case MainMenuAdapter.ITEM_VIEW_TYPE_INSTALLATION:
				bus.post(new DialogEvent<>(InstallationInfoDialog.class));
				bus.post(new RequestDrawerCloseEvent());
				break;
			case MainMenuAdapter.ITEM_VIEW_TYPE_USER_LOGOUT:
				// Logout runs asynchronously and its results are handled on the Android main
				// thread. Success requests the default fragment, and failure shows a network error
				// in the controller's activity.
				userManager.logout()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								dummy -> new ContentRequestBuilder(menuManager.getDefaultFragmentClass(), null).request(),
								throwable -> HelperMessage.showNetworkError(controller.getActivity())
						);
				break;
		}
	}

	private void onItemClickMenu(Menu model) {
		// If the menu has no fragment or its fragment is already active, the tap only closes the
		// drawer.
		if (model.fragmentClass != null && !model.fragmentClass.equals(menuManager.getActiveClass())) {
			ContentRequest previous = null;
			// Only Login and Settings targets carry the currently active content request as their
			// previous request.
			if (Login.class.isAssignableFrom(model.fragmentClass) || Settings.class.isAssignableFrom(model.fragmentClass)) {
				previous = menuManager.getActiveEvent();
			}
			new ContentRequestBuilder(model.fragmentClass, null).setPrevious(previous).request();
		} else {
			bus.post(new RequestDrawerCloseEvent());
		}
	}

	private void onItemClickLink(Activity activity, MainMenuAdapter.MenuItemLink item) {
		// getUri resolves a resource-id payload through the activity before the link is opened.
		openLink.open(activity, item.getUri(activity));
		bus.post(new RequestDrawerCloseEvent());
	}

	private void onItemClickBusEvent(MainMenuAdapter.MenuItemBusEvent item) {
		// The row's own payload object is posted as the event, followed by a request to close the
		// drawer.
		bus.post(item.data);
		bus.post(new RequestDrawerCloseEvent());
	}
}
