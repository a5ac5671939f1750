package com.obrera.library.activity.fragment.dialog.about;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Compatibility;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.ViewsPagerAdapter;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.openlink.OpenLink;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

import rx.Subscriber;

public class About extends Dialog<Void> {

    @Inject protected ApplicationConfiguration configuration;
    @Inject protected UserManager userManager;
    @Inject protected Bus bus;
    @Inject protected MenuManager menuManager;
    @Inject protected InstallationManager installationManager;
    @Inject protected SupportViewFactory supportViewFactory;
    @Inject protected OpenLink openLink;

    /**
     * Number of text loaders still pending. setupText adds one per call and each delivered text
     * subtracts one, so with the two text tabs it reaches 2, and progress hides when it falls to
     * 0.
     */
    private int textsToLoad = 0;
    private ViewPager pager = null;

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The pager itself is the content view returned below; the tabs and header are found in
        // parent.
        pager = (ViewPager) inflater.inflate(R.layout.dialog_about, parent, false);
        TabLayout tabs = (TabLayout) parent.findViewById(R.id.tabs);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        setProgress(getString(R.string.loading_texts));

        List<ViewsPagerAdapter.TabConfig> tabMap = new ArrayList<>();
        Context context = parent.getContext();
        tabMap.add(new ViewsPagerAdapter.TabConfig(context, R.string.support, supportViewFactory.factory(this)));
        tabMap.add(new ViewsPagerAdapter.TabConfig(context, R.string.about, setupText(inflater, parent, false)));
        tabMap.add(new ViewsPagerAdapter.TabConfig(context, R.string.licenses, setupText(inflater, parent, true)));
        pager.setAdapter(new ViewsPagerAdapter(tabMap));
        tabs.setupWithViewPager(pager);

        ((ImageView) parent.findViewById(R.id.button_cancel)).setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_close, Color.WHITE));
        parent.findViewById(R.id.header_container).setBackgroundColor(UiState.getActive(getContext()).colorToolbarBackground);


        return pager;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_layout_about;
    }

    /**
     * Inflates a text page right away and fills it later from a background task, so the dialog
     * appears before the text is ready.
     */
    private View setupText(LayoutInflater inflater, ViewGroup parent, boolean isLicenses) {
        // links in the licenses text are disabled for licensing type 2
        boolean hideLinks = isLicenses && configuration.licensingType() == 2;
        View content = inflater.inflate(R.layout.dialog_about_text, parent, false);
        TextView textView = (TextView) content.findViewById(R.id.text);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        RxUtils.<CharSequence>background(subscriber -> {
            Context context = getActivity();
            // If the fragment has lost its activity, no text is emitted and the stream just
            // completes.
            if(context != null) {
                String text;
                try {
                    if (isLicenses) {
                        // The licenses page is the formatted header followed by the raw licenses
                        // resource read into a string. The about page is its header, two line
                        // breaks and the installation details.
                        text = context.getString(R.string.text_licenses, getString(R.string.app_name_full)) + IOUtils.toString(context.getResources().openRawResource(R.raw.licenses));
                    } else {
                        text = context.getString(R.string.text_about, context.getString(R.string.app_name)) + "<br /><br />" + installationManager.getInstallationInformation();
                    }
                }catch (IOException e){
                    subscriber.onError(e);
                    return;
                }
                CharSequence textSpanned = Html.fromHtml(text);
                if(hideLinks) textSpanned = SpanUtils.removeLinks(textSpanned);
                else {
                    // Only the licenses text first has plain web and mail addresses turned into
                    // links; the about text is wrapped as it is in a SpannableString before the
                    // listeners are set.
                    textSpanned = SpanUtils.setClickListenersOnLinks(isLicenses ? SpanUtils.addWebAndMailToLinks(textSpanned) : new SpannableString(textSpanned), url -> {
                        if(!url.startsWith("p5d://")) openLink.open(getActivity(), url);
                        else switch (url){
                            case "p5d://login":
                                // Signed-in users get a message and the dialog stays open;
                                // otherwise login is requested and the dialog is dismissed.
                                if(userManager.getIsLoggedIn()) HelperMessage.show(getContext(), R.string.message_already_signed_in);
                                else{
                                    new ContentRequestBuilder(Login.class, null).setPreviousActive(menuManager).request();
                                    dismiss();
                                }
                                break;
                            case "p5d://support":
                                pager.setCurrentItem(0, true);
                                break;
                        }
                    }, null, false);
                }
                subscriber.onNext(textSpanned);
            }
            subscriber.onCompleted();
        }).subscribe(new Subscriber<CharSequence>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable e) {
                // A load failure still goes through onNext, so the page shows an error line and
                // the counter still drops.
                onNext("Error: could not load text");
            }
            @Override public void onNext(CharSequence text) {
                if(text instanceof Spanned) Compatibility.setTextSpanned(textView, (Spanned) text);
                else textView.setText(text);
                if(--textsToLoad <= 0) hideProgress();
            }
        });
        textsToLoad++;
        return content;
    }

    @Override
    public void setProgress(String progress) {
        super.setProgress(progress);
    }
}
