/*
 * Shows a row of three external sign-in buttons. Every constructor injects the bus and statistics
 * manager, inflates the layout into this LinearLayout, and gives each button a vector icon and a
 * click listener bound to a service tag. A click builds an AuthExternalEvent with that tag,
 * records it through the statistics manager, then posts the same event on the bus for any
 * subscriber.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrera.library.R;
import com.obrera.library.activity.helper.auth.AuthExternalEvent;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class LoginExternalView extends LinearLayout {

    @Inject protected Bus bus;
    @Inject protected StatisticsManager statisticsManager;

    public LoginExternalView(Context context) {
        super(context);
        initialize(context);
    }

    public LoginExternalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LoginExternalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {

        // Injection comes before the listeners are created, so bus and statisticsManager are set
        // before any click can read them.
        Application.inject(this);

        inflate(context, R.layout.view_login_external, this);

        setupButton(R.id.login_with_facebook, R.drawable.icon_facebook)
                .setOnClickListener(createOnClickListener("facebook"));
        setupButton(R.id.login_with_vkontakte, R.drawable.icon_vkontakte)
                .setOnClickListener(createOnClickListener("vkontakte"));
        setupButton(R.id.login_with_google, R.drawable.icon_google)
                .setOnClickListener(createOnClickListener("google+"));
    }

    /**
     * The id must name an ImageView in the inflated layout, otherwise setImageDrawable is called
     * on null.
     */
    private View setupButton(int id, int icon) {

        final ImageView imageView = (ImageView) findViewById(id);

        imageView.setImageDrawable(Drawable.vector(getContext(), icon, null));

        return imageView;
    }

    private OnClickListener createOnClickListener(final String service) {
        return (v) -> {

            final AuthExternalEvent event = new AuthExternalEvent(1, service);

            // The event is tracked before it is posted, and the same instance goes to both.
            statisticsManager.trackScreen(event);
            bus.post(event);
        };
    }
}
