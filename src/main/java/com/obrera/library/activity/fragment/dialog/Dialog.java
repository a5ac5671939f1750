/*
 * Base class for dialog fragments. It keeps a single active dialog in a static field and delivers
 * each dialog's result at most once. A dialog must be configured through setup before it is shown,
 * or implement DialogWithAutoSetup, whose constructor calls setup with nulls; otherwise
 * onActivityCreated closes it. onCreate registers the instance as active under a shared lock, and
 * dismissal, destruction or sending a result clears that registration. Subclasses supply the body
 * through createContentView, which is added to the layout's content container after the preloader
 * is hidden.
 */
package com.obrera.library.activity.fragment.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.application.Application;
import com.obrera.library.services.Keyboard;
import com.obrera.library.widget.preloader.PreloaderContainer;

public abstract class Dialog<T> extends DialogFragment {

    /**
     * Guards activeDialog, which is shared by every Dialog instance and subclass.
     */
    private static final Object lock = new Object();
    private static Dialog activeDialog = null;

    private Object data = null;
    private TextView viewTitle = null;
    private OnDialogResultListener<T> listener = null;

    /**
     * Each flag only ever goes from false to true. resultSent limits onResult to one call,
     * dismissed limits dismiss() in onDismissInternal to one call, and setupComplete limits
     * injection to one call.
     */
    private boolean resultSent = false;
    private boolean dismissed = false;
    private boolean setupComplete = false;

    private final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Default rule: when another dialog is already active, this new one dismisses itself and the
     * old one stays registered; otherwise this one becomes active. The returned dialog is stored
     * as activeDialog.
     */
    protected Dialog setupActiveDialog(final Dialog oldDialog) {
        if (oldDialog != null) {
            dismiss();
            return oldDialog;
        }
        return this;
    }

    public Dialog() {
        // Auto-setup dialogs are configured here, so setupComplete also holds when the framework
        // rebuilds them with the no-argument constructor. Other dialogs rebuilt that way have
        // setupComplete false and close in onActivityCreated.
        if (this instanceof DialogWithAutoSetup) {
            setup(null, null, null);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (lock) {
            activeDialog = setupActiveDialog(activeDialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the registration without calling dismiss() again.
        onDismissInternal(false);
    }

    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        final android.app.Dialog dialog = new android.app.Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The back key is offered to the fragment first, and the window's default handling
                // runs only when onBackPressed returns false.
                if (!Dialog.this.onBackPressed()) {
                    super.onBackPressed();
                }
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hides the soft keyboard whenever the dialog window is built.
        Keyboard.setVisible(getActivity(), false);

        return dialog;
    }

    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(getLayout(), container, false);

        viewTitle = (TextView) view.findViewById(R.id.title);

        final View buttonCancel = view.findViewById(R.id.button_cancel);

        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(v -> {
                // dismiss() can throw IllegalStateException once the fragment state can no longer
                // be committed; the click is then dropped.
                try {
                    dismiss();
                } catch (IllegalStateException ignored) {
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A dialog that never went through setup has no listener or data, so it closes at once.
        if (!setupComplete) {
            dismiss();
            return;
        }

        final ViewGroup root = (ViewGroup) getView();
        if (root == null) {
            return;
        }

        // Binds the preloader to this root view and hides it before the content is added.
        hideProgress();

        final View viewContent = createContentView(root, savedInstanceState);

        // A non-null content view requires the layout from getLayout to contain R.id.content.
        if (viewContent != null) {
            ((ViewGroup) root.findViewById(R.id.content)).addView(viewContent);
        }
    }

    protected void setTitle(final CharSequence title, final Integer icon, final Integer iconColor) {
        setTitle(title, icon, iconColor, false);
    }

    /**
     * Requires the layout to contain R.id.title, since viewTitle is used without a null check. For
     * example, iconOnStart false places the icon at the end of the text, and a null icon clears
     * both sides.
     */
    protected void setTitle(final CharSequence title, final Integer icon, final Integer iconColor, final boolean iconOnStart) {

        final Drawable iconDrawable = icon != null
                ? com.obrera.library.widget.drawable.Drawable.vector(getActivity(), icon, iconColor)
                : null;

        viewTitle.setText(title);

        com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(viewTitle,
                iconOnStart ? iconDrawable : null,
                null,
                iconOnStart ? null : iconDrawable,
                null
        );
    }

    protected PreloaderContainer getPreloader() {
        return preloader;
    }

    protected void setProgress(final String label) {
        // Every call binds the preloader to the current view, so the dialog's view must exist.
        preloader.get(getView()).show(label, false);
    }

    protected void hideProgress() {
        preloader.get(getView()).hide();
    }

    @android.support.annotation.LayoutRes
    protected int getLayout() {
        return R.layout.dialog_layout;
    }

    protected abstract android.view.View createContentView(final ViewGroup root, final Bundle savedInstanceState);

    /**
     * Arguments are replaced only when non-null. Auto-setup dialogs reject a listener or data with
     * RuntimeException. Injection happens only on the first call, while later calls still replace
     * the listener and data.
     */
    public void setup(final Bundle arguments, final OnDialogResultListener<T> listener, final Object customData) {
        if (arguments != null) {
            setArguments(arguments);
        }
        if (this instanceof DialogWithAutoSetup) {
            if (listener != null || customData != null) {
                throw new RuntimeException("AutoSetup dialog cannot have data or listener");
            }
        } else {
            this.listener = listener;
            this.data = customData;
        }
        if (!setupComplete) {
            Application.inject(this);
        }
        setupComplete = true;
    }

    protected Object getCustomData() {
        return data;
    }

    /**
     * Only the first call reaches onResult. Every call then ends the dialog through
     * onDismissInternal(true), which calls dismiss() only if the dialog is not already dismissed.
     */
    protected void sendResultOnce(final T result) {
        if (!resultSent) {
            resultSent = true;
            onResult(result);
        }
        onDismissInternal(true);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The framework has already closed the dialog, so this only unregisters it and marks it
        // dismissed.
        onDismissInternal(false);
        super.onDismiss(dialog);
    }

    private void onDismissInternal(boolean dismiss) {

        synchronized (lock) {
            // Clears the slot only if it holds this dialog, so a dialog that gave way to another
            // does not unregister the winner.
            if (activeDialog == this) {
                activeDialog = null;
            }
        }

        // dismiss() is reached from here at most once, even when result, dismissal and destruction
        // paths all run.
        if (!dismissed) {
            dismissed = true;
            if (dismiss) {
                dismiss();
            }
        }
    }

    protected void onResult(final T result) {
        if (listener != null) {
            listener.onDialogResult(result);
        }
    }

    public static void show(final FragmentManager manager, final DialogEvent event)
            throws IllegalAccessException, java.lang.InstantiationException {
        // Always uses the tag "dialog". Reflective failures from createDialogFragment reach the
        // caller.
        event.createDialogFragment().show(manager, "dialog");
    }

    public interface OnDialogResultListener<T> {
        void onDialogResult(T result);
    }
}
