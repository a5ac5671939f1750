/*
 * Settings fragment that builds its forms from injected managers once the activity exists.
 * onCreateView inflates the layout and tints the preloader with the toolbar color that getUiState
 * supplies. onActivityCreated injects fields if needed, hides the preloader, and creates the
 * settings and promo-code forms only when a user is logged in. The data-removal form is created
 * regardless and may receive a null user. Back presses go to that form first, and onDestroyView
 * releases the bitmap targets and drops all three forms.
 */
package com.obrera.library.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.form.FormDataRemoval;
import com.obrera.library.activity.form.FormPromoCodes;
import com.obrera.library.activity.form.FormSettings;
import com.obrera.library.activity.helper.HelperImageChooser;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;

import javax.inject.Inject;

/**
 * Settings screen. The settings and promo-code forms appear only for a logged-in user. Each form
 * is created at most once per fragment view.
 */
public class Settings extends FragmentController implements HasUiState {

    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;
    @Inject protected HelperImageChooser helperImageChooser;
    @Inject protected OpenLink openLink;

    /**
     * These are null until onActivityCreated builds them against the current view, and null again
     * after onDestroyView.
     */
    private FormPromoCodes formPromoCodes = null;
    private FormSettings formSettings = null;
    private FormDataRemoval formDataRemoval = null;

    /**
     * Bound to the view in onCreateView. Later calls to get() with no argument rely on that
     * binding.
     */
    protected final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Passed to FormSettings, and destroyed when the view is destroyed.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {

        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // getUiState is read from the container's context, because the activity context may not be
        // attached yet.
        preloader.get(view.findViewById(R.id.preloader))
                .setBackgroundColor(this.getUiState(container.getContext()).colorToolbarBackground);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the fields are still empty when the activity exists, injection runs here.
        // helperImageChooser serves as the marker for all four injected fields.
        if (helperImageChooser == null) {
            Application.inject(this);
        }

        final View view = getView();
        // Without a view there is nothing to bind the forms to, so setup is skipped.
        if (view == null) {
            return;
        }

        final User user = userManager.getLoggedIn();

        // Uses the view bound in onCreateView, so onCreateView must have run on this instance
        // first.
        preloader.get().hide();

        // A null user means nobody is logged in, so neither the settings form nor the promo-code
        // form is built.
        if (user != null) {
            if (formSettings == null) {
                formSettings = new FormSettings(
                        view, preloader, this,
                        helperImageChooser, bitmapTargetManager,
                        userManager, user
                );
            }
            if (formPromoCodes == null) {
                formPromoCodes = new FormPromoCodes(view, preloader, userManager);
            }
        }

        // Built for both logged-in and anonymous users. The user argument may be null.
        if (formDataRemoval == null) {
            formDataRemoval = new FormDataRemoval(
                    getActivity(), view, preloader, userManager, user, openLink,
                    (Button) view.findViewById(R.id.button_personal_data_remove),
                    (Button) view.findViewById(R.id.button_personal_data_download),
                    (TextView) view.findViewById(R.id.request_personal_data_removal_form_title),
                    () -> {
                        // Reload callback: it finishes the current activity and starts it again
                        // with the same intent. It does nothing if the fragment is detached, and
                        // it skips the restart if there is no intent.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            final Intent intent = activity.getIntent();
                            activity.finish();
                            if (intent != null) {
                                activity.startActivity(intent);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public boolean onBackPressed() {
        // Short-circuits: the data-removal form handles the back press first, and the superclass
        // is asked only when the form is absent or declines.
        return (formDataRemoval != null && formDataRemoval.onBackPressed()) || super.onBackPressed();
    }

    @Override
    public UiState getUiState(Context context) {
        // A new UiState is built on every call. onCreateView reads only its
        // colorToolbarBackground.
        return new UiState(context, 2, R.color.ui_settings_toolbar_background, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases bitmap targets tied to the old view. Nulling the forms makes the next
        // onActivityCreated rebuild them for the new view.
        bitmapTargetManager.destroy();
        formSettings = null;
        formPromoCodes = null;
        formDataRemoval = null;
    }
}
