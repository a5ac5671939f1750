/*
 * Abstract set of per-build feature switches. The catalog id and public key come from the
 * constructor, and the gallery and Facebook flags are read once from resources. Other switches are
 * abstract or have overridable defaults. Licensing and payment choices are int constants limited
 * to their listed values by IntDef annotations.
 */
package com.obrera.library.application;

import android.support.annotation.IntDef;

import com.obrera.library.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public abstract class ApplicationConfiguration {

    /**
     * Allowed return values of licensingType, as listed in LicensingType.
     */
    public static final int LICENSING_NONE = 0;
    public static final int LICENSING_GOOGLE = 1;
    public static final int LICENSING_SOURCE_NEXT = 2;

    /**
     * Allowed return values of paymentProvider, as listed in PaymentProvider.
     */
    public static final int PAYMENT_NONE = 0;
    public static final int PAYMENT_GOOGLE = 1;
    public static final int PAYMENT_PAYMENT_WALL = 2;
    public static final int PAYMENT_AMAZON = 3;

    private final boolean gallery;
    private final boolean facebook;

    private final String publicKey;
    private final int catalogId;

    public ApplicationConfiguration(Application application, int catalogId, String publicKey ){
        this.catalogId = catalogId;
        this.publicKey = publicKey;

        // Read once here, so later resource changes do not affect the flag.
        gallery = application.getResources().getBoolean(R.bool.enable_gallery);
        // Facebook counts as enabled whenever the facebook_app_id string is not empty.
        facebook = !application.getResources().getString(R.string.facebook_app_id).isEmpty();
    }

    public abstract boolean onlyAnonymous();

    public abstract boolean enablePushNotifications();

    public abstract boolean enableWishlistDialog();

    public abstract boolean enableWishlistPdfLinks();

    public abstract boolean enableFacebookEventsLogger();

    /**
     * Final, so subclasses cannot change the resource-based result.
     */
    public final boolean enableFacebook() {
        return facebook;
    }

    public final boolean enableGallery() {
        return gallery;
    }

    /**
     * Null by default, meaning no default gallery tag is set.
     */
    public Long getGalleryDefaultTag() {
        return null;
    }

    public boolean enableRenderOnDevice() {
        return true;
    }

    public boolean allowItemsNotFromCatalog() {
        return true;
    }

    public boolean isVrSettingsButtonHidden() {
        return false;
    }

    public abstract boolean isRateUsEnabled();

    public abstract boolean allowPurchaseWithFreeUnlocks();

    public abstract boolean purchaseUnlocksItems();

    public abstract boolean purchaseRequiredToEditItemNs();

    @LicensingType
    public abstract int licensingType();

    @PaymentProvider
    public abstract int paymentProvider();

    public final String getPublicKey() {
        return publicKey;
    }

    public final int getCatalogId() {
        return catalogId;
    }

    /**
     * With SOURCE retention, the annotation only guides compile-time and lint checks and is not
     * present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {ApplicationConfiguration.LICENSING_NONE, ApplicationConfiguration.LICENSING_GOOGLE, ApplicationConfiguration.LICENSING_SOURCE_NEXT})
    public @interface LicensingType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {ApplicationConfiguration.PAYMENT_NONE, ApplicationConfiguration.PAYMENT_GOOGLE, ApplicationConfiguration.PAYMENT_PAYMENT_WALL, ApplicationConfiguration.PAYMENT_AMAZON})
    public @interface PaymentProvider {
    }
}
