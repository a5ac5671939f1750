/*
 * Coordinates an activity's toolbar helper, navigation drawer helper and two floating action
 * buttons, reacting through the Otto bus. create must run first, since the other methods use the
 * helpers and buttons it sets. setup and reset configure the toolbar for a content request. A back
 * press either reposts the previous request on the bus or is passed to the drawer. resume and
 * pause tie the helpers' bus registration, and whether user messages are shown, to the resumed
 * flag.
 */
package com.obrera.library.activity.helper;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.FloatingActionButtonMenuEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.UserMessage;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscriber;

public class HelperUI {

    private AppCompatActivity activity;

    /**
     * Guards bus registration so repeated resume or pause calls never register or unregister the
     * helpers twice. It also gates user message dialogs.
     */
    private boolean resumed = false;

    private FloatingActionButton actionButton = null;
    private FloatingActionButton actionButtonSecondary = null;
    private HelperUIToolbar helperUIToolbar = null;
    private HelperDrawer helperDrawer = null;

    @Inject
    protected UserManager userManager;
    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;

    public HelperUI create(AppCompatActivity activity, Bundle bundle) {
        this.activity = activity;

        helperUIToolbar = new HelperUIToolbar(activity, bundle);
        // The drawer needs the toolbar, and the toolbar helper needs the drawer before its setup
        // runs, so both are wired here in this order.
        helperUIToolbar.setHelperDrawer(helperDrawer = new HelperDrawer(activity, helperUIToolbar.getToolbar()));

        actionButton = (FloatingActionButton) activity.findViewById(R.id.action_button);
        actionButtonSecondary = (FloatingActionButton) activity.findViewById(R.id.action_button_secondary);
        // Both buttons start hidden; reset shows the primary one only when the active UiState asks
        // for it.
        actionButtonSecondary.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        actionButton.setImageDrawable(Drawable.vector(activity, R.drawable.icon_plus_fab, Color.WHITE));
        // Clicks are not handled here. The button is posted on the bus inside a
        // FloatingActionButtonMenuEvent.
        actionButton.setOnClickListener(v -> bus.post(new FloatingActionButtonMenuEvent(actionButton)));

        // Errors are ignored, so a failed message lookup shows nothing.
        userManager.getUserMessage(activity).subscribe(new Subscriber<UserMessage>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable ex) {}

            @Override
            public void onNext(UserMessage userMessage) {
                // A message that arrives while paused is dropped without being marked shown.
                if (!resumed) return;

                userManager.setUserMessageShown(userMessage);

                bus.post(new DialogEvent<>(com.obrera.library.activity.fragment.dialog.message.UserMessage.class, null, null, userMessage));
            }
        });

        return this;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        helperUIToolbar.onSaveInstanceState(savedInstanceState);
    }

    public void onPostCreate() {
        helperDrawer.onPostCreate();
        helperUIToolbar.onPostCreate();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        helperDrawer.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return helperDrawer.onOptionsItemSelected(item);
    }

    public boolean onBackPressed() {
        ContentRequest activeRequest = menuManager.getActiveEvent();
        boolean result;

        // Example: the active request has a previous request, so that previous request is posted
        // again and the press counts as handled. With no active request, or no previous one, the
        // drawer decides.
        if (activeRequest != null && activeRequest.previous != null) {
            bus.post(activeRequest.previous);
            result = true;
        } else {
            result = helperDrawer.consumeBack();
        }

        return result;
    }

    private void setupToolbar(ContentRequest event) {
        // Subscribed without handlers only to start the toolbar's state transition.
        helperUIToolbar.setup(event, menuManager.getContentRequestTitle(activity, event)).subscribe();
        helperDrawer.setup();
    }

    public void setup(ContentRequest event) {
        setupToolbar(event);
        // Unlike reset, setup hides both buttons regardless of the UiState.
        actionButton.setVisibility(View.GONE);
        actionButtonSecondary.setVisibility(View.GONE);
    }

    public void reset() {
        setupToolbar(menuManager.getActiveEvent());

        UiState uiState = UiState.getActive(activity);
        actionButton.setVisibility(uiState.floatingActionButton ? View.VISIBLE : View.GONE);
        actionButtonSecondary.setVisibility(View.GONE);

        // Rebuilds the options menu for the restored state.
        activity.invalidateOptionsMenu();
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            bus.register(helperDrawer);
            bus.register(helperUIToolbar);
        }
    }

    /**
     * After unregistering, title change events no longer reach the toolbar helper until the next
     * resume.
     */
    public void pause() {
        if (resumed) {
            resumed = false;
            bus.unregister(helperDrawer);
            bus.unregister(helperUIToolbar);
        }
    }
}
