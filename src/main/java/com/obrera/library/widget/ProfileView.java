/*
 * A profile header with a circular icon, a blurred background and name, email and id text; the
 * setters return this so calls can chain. Background images, whether from a resource or from a
 * BitmapTarget callback, go through setImageBackground. It blurs the image scaled to the drawer
 * width, shows the result on the main thread, then releases the source bitmap.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperUIToolbar;
import com.obrera.library.services.Image;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ProfileView extends FrameLayout {

    /**
     * Holds the pending blur. A new background cancels the previous one, so an older result cannot
     * overwrite a newer one.
     */
    private Subscription subscription = null;

    public ProfileView(Context context) {
        super(context);
        initialize(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {

        inflate(context, R.layout.view_profile, this);

        // Pushes the content down below the status bar.
        HelperUIToolbar.setViewTopMarginAsStatusBar(context, findViewById(R.id.content_container));
    }

    public ProfileView setImageProfile(int bitmapResource) {
        return setImageProfile(BitmapFactory.decodeResource(getResources(), bitmapResource));
    }

    public ProfileView setImageProfile(Bitmap bitmap) {

        ProfileIconView imageView = (ProfileIconView) findViewById(R.id.profile_icon_view);

        // Passes the view and image sizes as float pixels, from which ProfileIconView derives its
        // circle and shadow.
        imageView.setImageBitmap(bitmap, getResources().getDimension(R.dimen.profile_icon_size), getResources().getDimension(R.dimen.profile_icon_image_size));

        return this;
    }

    public ProfileView setImageBackground(int bitmapResource) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        // A null target marks the bitmap as owned here, so it is recycled once the blur finishes.
        setImageBackground(null, BitmapFactory.decodeResource(getResources(), bitmapResource, options));

        return this;
    }

    /**
     * Returns a new target each call. A failed load passes null, which leaves the current
     * background as it is.
     */
    public BitmapTarget createImageBackgroundTarget() {
        return new BitmapTarget() {
            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                setImageBackground(this, bitmap);
            }
            @Override
            public void onLoadFailed(Throwable throwable) {
                setImageBackground(this, null);
            }
        };
    }

    private void setImageBackground(BitmapTarget target, Bitmap bitmap) {

        if (bitmap != null) {

            if (subscription != null) {
                subscription.unsubscribe();
            }

            // The blurred output is scaled to the drawer width and keeps its aspect ratio; for
            // example, a 1000×500 source with a drawer width of 300 gives 300×150, with the
            // integer division truncating.
            int drawerWidth = (int) getResources().getDimension(R.dimen.drawer_width);

            subscription = Image.blur(getContext(), 25f, 1, bitmap, drawerWidth, bitmap.getHeight() * drawerWidth / bitmap.getWidth())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap>() {
                @Override
                public void onCompleted() {/*Ignore success action*/}
                @Override
                public void onError(Throwable error) {
                    // An error is handled like a null result: the background is cleared and the
                    // source is still released.
                    onNext(null);
                }
                @Override
                public void onNext(Bitmap bitmapBlurred) {
                    ((ImageView) findViewById(R.id.background)).setImageBitmap(bitmapBlurred);

                    // Marks that no blur is pending any more.
                    subscription = null;

                    // Bitmaps from a target are handed back through dispose, while ones decoded
                    // here are recycled directly; neither may be used afterwards.
                    if (target != null) {
                        target.dispose();
                    } else {
                        bitmap.recycle();
                    }

                    invalidate();
                }
            });
        }
    }

    /**
     * Fills the three text views, so id is shown on screen as well as name and email.
     */
    public ProfileView setNameAndEmail(String id, String name, String email) {

        ((android.widget.TextView) findViewById(R.id.profile_name)).setText(name);
        ((android.widget.TextView) findViewById(R.id.profile_email)).setText(email);
        ((android.widget.TextView) findViewById(R.id.profile_id)).setText(id);

        return this;
    }
}
