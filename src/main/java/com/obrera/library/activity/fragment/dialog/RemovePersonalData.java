/*
 * Shows a dialog whose FormDataRemoval form handles removing the logged-in user's personal data,
 * and which a tap outside the window does not close. The dialog yields a Boolean result. Every
 * exit path shown here reports false through sendResultOnce: dismissal, the back key and the
 * form's own callback. show starts the dialog through a DialogEvent that carries the result
 * listener.
 */
package com.obrera.library.activity.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.form.FormDataRemoval;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.openlink.OpenLink;

import javax.inject.Inject;

public class RemovePersonalData extends Dialog<Boolean> {

    @Inject protected UserManager userManager;
    @Inject protected OpenLink openLink;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here, after the base class has created the dialog, so a stray tap outside the window
        // does not close it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_remove_personal_data, parent, false);
        // The form gets the logged-in user and drives the save, cancel and title views, which are
        // found in parent rather than in the inflated content view; its last argument reports
        // false.
        new FormDataRemoval(
                getActivity(), view, getPreloader(),
                userManager, userManager.getLoggedIn(), openLink,
                (Button) parent.findViewById(R.id.button_save),
                (Button) parent.findViewById(R.id.button_cancel),
                (TextView) parent.findViewById(R.id.title),
                () -> sendResultOnce(false)
        );
        parent.findViewById(R.id.button_additional).setVisibility(View.VISIBLE);
        parent.findViewById(R.id.button_additional).setOnClickListener(v -> {
            // An IllegalStateException from dismiss is swallowed, so a click at a bad moment does
            // nothing rather than crashing.
            try{ dismiss(); }catch (IllegalStateException e){}
        });
        return view;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_large;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        sendResultOnce(false);
        super.onDismiss(dialog);
    }

    @Override
    protected boolean onBackPressed() {
        sendResultOnce(false);
        return true;
    }

    public static void show(FragmentManager manager, OnDialogResultListener<Boolean> callback) throws Exception {
        show(manager, new DialogEvent(RemovePersonalData.class, null, callback, null));
    }

}
