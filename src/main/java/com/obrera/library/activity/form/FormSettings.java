/*
 * Edits the logged-in user's profile: name, an optional password change and a new profile icon.
 * The constructor binds the views, fills in the current name, starts loading the current icon and
 * runs isValid once so the visibility matches the initial input. isValid, submit and the two
 * handle methods are overrides of the Form base class. A rejected old password is kept in
 * invalidPassword between a failed submit and the next validation. A chosen image waits in
 * bitmapNew until submit passes it to UserManager.save.
 */
package com.obrera.library.activity.form;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperImageChooser;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Validator;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.EditTextWithValidator;
import com.obrera.library.widget.ProfileIconView;
import com.obrera.library.widget.preloader.PreloaderContainer;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FormSettings extends Form {

    /**
     * Latest constructed form, read by the image-chooser callbacks so they act on whichever form
     * is current when the result arrives, or do nothing once it has been collected.
     */
    private static WeakReference<FormSettings> instance = new WeakReference<>(null);

    private final UserManager userManager;
    private final FragmentController fragment;
    private final HelperImageChooser helperImageChooser;

    private final PreloaderContainer preloaderProfileIcon = new PreloaderContainer();

    private final EditTextWithValidator inputName;
    private final EditTextWithValidator inputPassword;
    private final EditTextWithValidator inputPasswordOld;
    private final ProfileIconView profileIconView;

    private final View labelPasswordOld;
    private final View buttonSave;

    /**
     * Target for the initial icon load; set when the load starts and nulled when it ends, so a
     * non-null value means that load is still pending.
     */
    private BitmapTarget initialImageTarget;

    /**
     * Old password the server last rejected; isValid passes it to Validator.notEquals together
     * with the old-password field.
     */
    private String invalidPassword = null;
    /**
     * Image picked through the chooser; stays null while the icon is unchanged, and is passed to
     * save as is.
     */
    private Bitmap bitmapNew = null;

    @Override
    protected Observable<?> submit() {

        final String password;
        final String passwordOld;

        password = inputPassword.getText().toString();
        // An empty old-password field is sent as null, and an empty new password is likewise
        // turned into null below, so an empty string never reaches save.
        passwordOld = inputPasswordOld.getText().length() <= 0 ? null : inputPasswordOld.getText().toString();

        // Cleared before saving; handleSubmitFailed sets it again only when the save fails with
        // the invalid-password code.
        invalidPassword = null;

        return userManager.save(inputName.getText().toString(), password.isEmpty() ? null : password, passwordOld, bitmapNew, fragment.getActivity());
    }

    @Override
    protected boolean isValid() {

        final String password;
        final String passwordOld;

        password = inputPassword.getText().toString();
        passwordOld = inputPasswordOld.getText().toString();

        // The old-password field and its label are shown only while a new password is typed; the
        // label copies the field's visibility.
        inputPasswordOld.setVisibility(password.isEmpty() ? View.GONE : View.VISIBLE);
        labelPasswordOld.setVisibility(inputPasswordOld.getVisibility());

        // An empty new password means no change and always passes; otherwise the old password is
        // required and checked against the last rejected one. Example: a save with old password
        // "x" fails with error_invalid_password, invalidPassword becomes "x", and later checks
        // compare the old-password field with "x".
        final boolean validPassword = password.isEmpty() || Validator.required(passwordOld) && Validator.notEquals(inputPasswordOld, invalidPassword);
        final boolean validName = Validator.required(inputName);

        // The save button is hidden rather than disabled while any check fails.
        buttonSave.setVisibility(validPassword && validName ? View.VISIBLE : View.GONE);
        setError(inputPassword, !validPassword);
        setError(inputPasswordOld, !validPassword);
        setError(inputName, !validName);

        return validPassword && validName;
    }

    @Override
    protected void handleSubmitSuccess() {
        showSuccessMessage(R.string.settings_form_success);
    }

    @Override
    protected void handleSubmitFailed(Throwable exception) {

        // Reset first so a failure with another error code does not keep an older rejected
        // password.
        invalidPassword = null;

        if (exception instanceof ErrorMessageException) {

            if (ErrorMessageException.isWithCode(exception, R.string.error_invalid_password)) {
                invalidPassword = inputPasswordOld.getText().toString();
            }

            HelperMessage.showManagerError(fragment.getActivity(), exception);
        }
    }

    public FormSettings(
            View container,
            PreloaderContainer preloader,
            FragmentController fragment,
            HelperImageChooser helperImageChooser,
            BitmapTargetManager bitmapTargetManager,
            UserManager userManager,
            User user) {

        super(preloader, R.string.saving_profile);

        // Replaces the static reference, so pending chooser callbacks reach this form from now on.
        instance = new WeakReference<>(this);
        this.fragment = fragment;
        this.userManager = userManager;
        this.helperImageChooser = helperImageChooser;

        inputName = container.findViewById(R.id.input_name);
        setupEditText(inputName);

        inputPassword = container.findViewById(R.id.input_password);
        setupEditText(inputPassword);

        inputPasswordOld = container.findViewById(R.id.input_password_old);
        setupEditText(inputPasswordOld);

        profileIconView = container.findViewById(R.id.icon_profile);

        preloaderProfileIcon.get(container.findViewById(R.id.preloader_icon_profile));

        labelPasswordOld = container.findViewById(R.id.label_password_old);
        buttonSave = container.findViewById(R.id.button_save);
        setupButtonSubmit(buttonSave);

        inputName.setText(user.name);

        // Pixel size from the dimension resource, truncated to int, used as the requested icon
        // size.
        final int imageSize = (int) container.getResources().getDimension(R.dimen.profile_icon_image_size_settings);

        profileIconView.setOnClickListener(view -> requestImageChooser());

        container.findViewById(R.id.profile_icon_container).setVisibility(View.VISIBLE);
        container.findViewById(R.id.profile_name_container).setVisibility(View.VISIBLE);
        container.findViewById(R.id.profile_buttons_container).setVisibility(View.VISIBLE);
        container.findViewById(R.id.button_icon_profile).setOnClickListener(view -> requestImageChooser());

        // The icon preloader stays visible until the target below reports success or failure.
        preloaderProfileIcon.get().show(R.string.loading_profile_icon, false);
        userManager.getIcon(userManager.getLoggedIn(), imageSize, initialImageTarget = bitmapTargetManager.register(new BitmapTarget() {

            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                setProfileImage(bitmap);
                // Reuses the failure path to hide the preloader and clear the pending target after
                // the image is set.
                onLoadFailed(null);
            }

            @Override
            public void onLoadFailed(Throwable exception) {
                preloaderProfileIcon.get().hide();
                initialImageTarget = null;
            }
        }));

        // Applies the visibility and error state for the prefilled name and the empty password
        // fields.
        isValid();

    }

    private void setProfileImage(Bitmap bitmap) {

        final Activity activity = fragment.getActivity();

        // fragment.getActivity() returns null while the controller has no proxy; then nothing is
        // drawn.
        if (activity != null) {

            final int imageSize = (int) activity.getResources().getDimension(R.dimen.profile_icon_image_size_settings);

            // A null bitmap shows the large placeholder at the same square size.
            if (bitmap == null) {
                profileIconView.setImageBitmap(R.drawable.placeholder_profile_big_rectangle, imageSize, imageSize);
            } else {
                profileIconView.setImageBitmap(bitmap, imageSize, imageSize);
            }
        }
    }

    private void requestImageChooser() {

        final Activity activity = fragment.getActivity();

        // The chooser is offered only inside Main; from any other activity the click does nothing.
        if (activity instanceof Main) {

            preloaderProfileIcon.get().show(R.string.preparing_image, false);

            // The chosen image is prepared by UserManager and delivered on the main thread, since
            // onNext updates views.
            helperImageChooser
                    .request()
                    .flatMap(userManager::prepareImageForProfile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Bitmap>() {

                        @Override
                        public void onCompleted() {
                            final FormSettings form = instance.get();
                            if (form != null) {
                                form.preloaderProfileIcon.get().hide();
                            }
                        }

                        @Override
                        public void onError(Throwable exception) {
                            // An error only hides the preloader, the same as completion; the shown
                            // icon and bitmapNew stay unchanged.
                            onCompleted();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            final FormSettings form = instance.get();
                            if (form != null) {
                                form.onImageChosen(bitmap);
                            }
                        }
                    });

        }
    }

    private void onImageChosen(Bitmap bitmap) {

        setProfileImage(bitmap);
        // Kept for the next submit; until then the stored icon is not changed.
        this.bitmapNew = bitmap;

        // Disposes the initial-load target if that load is still pending; once it has finished the
        // field is null and nothing is disposed.
        if (initialImageTarget != null)
            initialImageTarget.dispose();

    }

    private void setError(EditTextWithValidator text, boolean error) {
        text.setError(error);
        // The background swap shows the error state alongside the field's own error flag.
        text.setBackgroundResource(error ? R.drawable.edittext_background_error : R.drawable.edittext_background);

    }
}
