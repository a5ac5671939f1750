/*
 * Content controller that hands control to another activity. switchToActivity requests this
 * controller with the target class, extra data and the saved state of the previous content. On its
 * first resume it posts an ActivityChangeEvent; on later resumes it requests the previous content
 * again. The switched flag survives instance-state saves, so a recreated controller does not post
 * the switch twice.
 */
package com.obrera.library.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.activity.helper.event.ActivityChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class FragmentControllerActivitySwitch extends FragmentController implements HasUiState {

    @Inject
    protected Bus bus;

    private boolean switched = false;

    public FragmentControllerActivitySwitch() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Injects here when the bus field was not filled when the controller was created.
        if (bus == null) {
            Application.inject(this);
        }

        if (savedInstanceState != null) {
            switched = savedInstanceState.getBoolean("switched");
        }

        // Returns an empty view, since this controller shows nothing itself.
        return new View(container.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!switched) {

            final Bundle arguments = getArguments();

            bus.post(new ActivityChangeEvent(arguments.getString("activity"), arguments.getBundle("data")));

            switched = true;

        } else {

            // Already switched, so on return the previous content is requested again from its
            // saved state.
            new ContentRequestBuilder(getArguments().getBundle("previous")).request();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("switched", switched);
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }

    public static void switchToActivity(Class<? extends Activity> cls, ContentRequest previous, Bundle data) {

        final Bundle arguments = new Bundle();
        // The previous content's state is stored so onResume can request it again after the
        // switch.
        arguments.putBundle("previous", previous.createState());
        arguments.putBundle("data", data);
        arguments.putString("activity", cls.getName());

        new ContentRequestBuilder(FragmentControllerActivitySwitch.class, arguments).request();

    }
}
