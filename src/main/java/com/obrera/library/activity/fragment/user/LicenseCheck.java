/*
 * Gate screen that checks the app's license as soon as its view is created, then either moves on
 * to the default content or explains the refusal. checkLicense shows a preloader, hides the
 * message and purchase button, and waits for HelperLicensing's result on the main thread: a value
 * leads to onLicenseGranted, an error to onLicenseDenied. The denial path shows the error text
 * with tappable links and offers the store button only for one specific error code. The retry
 * button runs the same check again against the current view.
 */
package com.obrera.library.activity.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperLicensing;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.openlink.OpenLink;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class LicenseCheck extends FragmentController implements HasUiState {

    @Inject
    protected HelperLicensing helperLicensing;
    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected OpenLink openLink;

    private View messageContainer = null;
    private TextView message = null;
    private Button buttonPurchase = null;
    private final PreloaderContainer preloader = new PreloaderContainer();

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injected here when not yet set, because the license check started below needs these
        // fields.
        if (bus == null) {
            Application.inject(this);
        }
        View view = inflater.inflate(R.layout.fragment_license_check, container, false);
        messageContainer = view.findViewById(R.id.message_container);
        message = (TextView)view.findViewById(R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        buttonPurchase = ((Button)view.findViewById(R.id.button_purchase));
        buttonPurchase.setOnClickListener(v -> AndroidApplication.openStore(getActivity()));
        // Reads getView() at click time; checkLicense ignores a null view.
        view.findViewById(R.id.button_retry).setOnClickListener(v -> checkLicense(getView()));
        checkLicense(view);
        return view;
    }

    protected void checkLicense(View view){
        // Guards the retry path when the fragment currently has no view.
        if (view == null) return;
        preloader.get(view).show(R.string.checking_license, false);
        buttonPurchase.setVisibility(View.GONE);
        messageContainer.setVisibility(View.GONE);
        // Handlers run on the main thread because they touch views; onCompleted does nothing, so a
        // completion without a value leaves the preloader showing.
        helperLicensing.validateLicensing().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable e) {
                LicenseCheck.this.onLicenseDenied(e);
            }
            @Override public void onNext(Void aVoid) {
                LicenseCheck.this.onLicenseGranted();
            }
        });
    }

    protected void onLicenseDenied(Throwable e){
        View view = getView();
        // The result can arrive after the view was destroyed; then nothing is updated.
        if (view == null) return;
        String text = ErrorMessageException.get(getActivity(), e);
        messageContainer.setVisibility(View.VISIBLE);
        // Links inside the error text open through OpenLink instead of the default link handling.
        message.setText(SpanUtils.setClickListenersOnLinks(text, url -> openLink.open(getActivity(), url), null, false));
        // Only this denial code offers the purchase button; other errors show just the message and
        // retry.
        if(ErrorMessageException.isWithCode(e, R.string.error_license_was_denied)){
            buttonPurchase.setVisibility(View.VISIBLE);
        }
        preloader.get(view).hide();
    }

    protected void onLicenseGranted(){
        // The preloader is not hidden here; the menu's default fragment is requested with no
        // arguments.
        new ContentRequestBuilder(menuManager.getDefaultFragmentClass(), null).request();
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2, false);
    }
}
