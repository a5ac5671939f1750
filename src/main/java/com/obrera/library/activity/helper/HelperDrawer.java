/*
 * Manages the navigation drawer and its toolbar toggle for an AppCompatActivity. The constructor
 * binds an ActionBarDrawerToggle to the activity's drawer_layout view. setup applies the drawer
 * state of the active UiState, and setDrawerToggleBack switches the toolbar between the drawer
 * indicator and a back arrow. These paths end in syncState, which hides the menu button again
 * after the toggle redraws it. The static lockDrawer needs no instance and keeps the drawer shut
 * with the home button off, which HelperActivityMainStartup uses during start-up.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.RequestDrawerCloseEvent;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.widget.DrawerLayout;
import com.squareup.otto.Subscribe;

public class HelperDrawer {

    private final AppCompatActivity activity;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set by setDrawerToggleBack and read by syncState.
     */
    private boolean hideMenuButton = false;

    /**
     * The activity's layout must already contain drawer_layout, since it is looked up here.
     */
    HelperDrawer(final AppCompatActivity activity, Toolbar toolbar) {
        this.activity = activity;

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.open, R.string.close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // Registering the toggle as the drawer listener makes the overridden open and close
        // callbacks run.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    //Apply the drawer lock mode of the active UI state
    void setup() {
        syncState();

        int lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;

        // Case 2 falls through to case 1. State 2 closes the drawers and locks them closed, state
        // 1 only closes them and leaves them unlocked, and any other value leaves them unlocked
        // and untouched.
        switch (UiState.getActive(activity).drawerState) {
            case 2:
                lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            case 1:
                drawerLayout.closeDrawers();
                break;
            default:
                break;
        }

        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Accepts a null activity, or one with no support action bar or no drawer_layout, and skips
     * each step whose target is absent.
     */
    static void lockDrawer(Activity activity) {
        if (activity != null) {
            ActionBar actionBar = null;

            if (activity instanceof AppCompatActivity) {
                actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            }

            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeAsUpIndicator(null);
            }

            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerLayout.closeDrawers();
            }
        }
    }

    void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    void onPostCreate() {
        syncState();
    }

    boolean consumeBack() {
        return drawerLayout.closeDrawer();
    }

    /**
     * Runs when an Otto bus this object is registered on posts a RequestDrawerCloseEvent.
     */
    @Subscribe
    public void requestDrawerClose(RequestDrawerCloseEvent event) {
        drawerLayout.closeDrawer();
    }

    /**
     * Example: back false with drawerState 2 sets hideMenuButton, so syncState hides the home
     * button that the toggle just enabled; back true always clears the flag.
     */
    void setDrawerToggleBack(Toolbar toolbar, boolean back, UiState uiState) {
        //Used to hide menu burger when the main menu is disabled
        this.hideMenuButton = !back && uiState.drawerState == 2;

        drawerToggle.setDrawerIndicatorEnabled(!back);
        // The toolbar becomes the support action bar before the action bar is fetched, so the up
        // setting applies to this toolbar.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(back);
        }
        syncState();
    }

    /**
     * The toggle's syncState redraws the indicator, so the home button has to be hidden after that
     * call every time.
     */
    private void syncState() {
        drawerToggle.syncState();
        if(hideMenuButton) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeAsUpIndicator(null);
            }
        }
    }

}
