/*
 * Fragment for the app's main menu: it fills a ListView from an injected adapter factory and heads
 * it with either a logo or the user's profile, depending on the configuration. onActivityCreated
 * does all setup, injecting the fragment first when needed. While resumed it is registered on the
 * Otto bus, and payment or installation events make the list adapter refresh. Profile image loads
 * are tracked by a BitmapTargetManager and destroyed with the view.
 */
package com.obrera.library.activity.fragment.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.helper.HelperUIToolbar;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.ProfileView;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;
import javax.inject.Provider;

/*
 * Displays user profile in sign in/sign out states.
 * Provides a list of main menu options.
 */
public class MainMenu extends FragmentController {

    @Inject protected UserManager userManager;
    @Inject protected SnapshotManager snapshotManager;
    @Inject protected Bus bus;
    @Inject protected MenuManager menuManager;
    @Inject protected InstallationManager installationManager;
    @Inject protected Provider<MainMenuAdapter> menuAdapter;
    @Inject protected Provider<MainMenuItemClickListener> menuItemClickListener;
    @Inject protected ApplicationConfiguration configuration;

    /**
     * Set in onActivityCreated and read by refresh(); while it is null, refresh does nothing.
     */
    private ListView list = null;
    private BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceSaved) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The fragment is injected here when bus is still null, since everything below relies on
        // the injected fields.
        if (bus == null) Application.inject(this);

        View layout = getView();
        if (layout == null) return;

        list = (ListView) layout.findViewById(R.id.list_menu);
        ProfileView profileView = (ProfileView) layout.findViewById(R.id.profile_view);
        ViewGroup logoView = (ViewGroup) layout.findViewById(R.id.logo_view);

        View profileViewSeparator = layout.findViewById(R.id.profile_view_separator);
        // Any missing view aborts setup, leaving the list without an adapter and the header
        // untouched.
        if (profileView == null || profileViewSeparator == null || list == null) return;

        list.setAdapter(menuAdapter.get());
        // A listener is taken from the provider on every click, and it receives this fragment and
        // the adapter's MenuItem at the clicked position.
        list.setOnItemClickListener((parent, view, position, id) -> menuItemClickListener.get().onItemClick(MainMenu.this, (MainMenuAdapter.MenuItem) parent.getAdapter().getItem(position)));

        // Anonymous-only configurations show the logo header and hide the profile; otherwise the
        // profile header is shown and filled.
        if (configuration.onlyAnonymous()) {
            setupLogoView(logoView);
            profileView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.GONE);
            profileView.setVisibility(View.VISIBLE);
            setupProfileView(profileView);
        }
    }

    private void setupLogoView(ViewGroup container) {
        final UiState state = UiState.getActive(getActivity());
        final ImageView viewImage = (ImageView) container.findViewById(R.id.logo_view_image);

        HelperUIToolbar.setViewTopMarginAsStatusBar(getActivity(), viewImage);

        viewImage.setImageDrawable(Drawable.vector(getActivity(), R.drawable.logo_preloader, Color.WHITE));
        ((TextView)container.findViewById(R.id.logo_view_text)).setText(R.string.app_name_full);

        // Uses the active UiState's toolbar color, falling back to the ui_toolbar_background
        // resource when no state is active.
        container.setBackgroundColor(state == null ? ContextCompat.getColor(getActivity(), R.color.ui_toolbar_background) : state.colorToolbarBackground);
        HelperUIToolbar.increaseViewHeightByStatusBarHeight(getActivity(), container, R.dimen.menu_logo_view_height);
    }

    private void setupProfileView(ProfileView profileView) {
        HelperUIToolbar.increaseViewHeightByStatusBarHeight(getActivity(), profileView, R.dimen.profile_view_height);
        // Login state is checked at click time, not at setup, so after a login the same header
        // opens Settings; the active menu event is passed as the previous one.
        profileView.setOnClickListener(v -> new ContentRequestBuilder(userManager.getIsLoggedIn() ? Settings.class : Login.class, null).setPrevious(menuManager.getActiveEvent()).request());

        User user = userManager.getLoggedIn();
        // Placeholders and the login prompt are set first; they form the logged-out view and stay
        // until a user's images load.
        profileView
            .setImageBackground(R.drawable.placeholder_profile_big)
            .setImageProfile(R.drawable.placeholder_profile)
            .setNameAndEmail(null, getString(R.string.login), null);

        // For a logged-in user the same icon is requested twice: at the profile icon size for the
        // avatar and at the drawer width for the background. Both targets are registered with
        // bitmapTargetManager.
        if (user != null) {

            //Profile icon
            userManager.getIcon(user, (int) getResources().getDimension(R.dimen.profile_icon_image_size), bitmapTargetManager.register(new BitmapTarget() {
                @Override public void onLoadSuccess(Bitmap bitmap) {
                    profileView.setImageProfile(bitmap);
                }
                @Override public void onLoadFailed(Throwable error) {
                    // On failure this target is disposed, then the avatar placeholder is replaced
                    // with null.
                    dispose();
                    profileView.setImageProfile(null);
                }
            }));

            //Profile background
            userManager.getIcon(user, (int) getResources().getDimension(R.dimen.drawer_width), bitmapTargetManager.register(profileView.createImageBackgroundTarget()));

            //Texts
            profileView.setNameAndEmail(getString(R.string.user_id, user.id), user.name, user.email);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume limits the @Subscribe methods below to
        // the resumed state; events posted while paused do not reach this fragment.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Subscribe
    public void userPaid(UserManager.UserPaidEvent event) {
        refresh();
    }
    @Subscribe
    public void installationInfoUpdated(InstallationManager.InstallationUpdateEvent event) {
        refresh();
    }
    /**
     * Does nothing until onActivityCreated has set the list and it has an adapter; otherwise it
     * asks the MainMenuAdapter to refresh itself.
     */
    private void refresh() {
        if (list != null) {
            MainMenuAdapter adapter = (MainMenuAdapter) list.getAdapter();
            if (adapter != null) adapter.refresh();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the profile image targets registered in setupProfileView, since the views they
        // update are gone.
        bitmapTargetManager.destroy();
    }

    @Override
    public void hide() {
        // Only hides the root view without tearing anything down; before onCreateView has run, the
        // null view is ignored.
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
