/*
 * Concrete configuration for a single catalog. It allows only anonymous use, uses Google payments
 * and no licensing, turns on push notifications and rate-us, and turns off wishlist features,
 * Facebook event logging and free-unlock purchases. A purchase unlocks items, and the default
 * gallery tag comes from the constructor.
 */
package com.obrera.library.application;

public class ApplicationConfigurationSingleCatalog extends ApplicationConfiguration {

    private final Long galleryDefaultTag;

    public ApplicationConfigurationSingleCatalog(Application application, int catalogId, Long galleryDefaultTag, String publicKey) {
        super(application, catalogId, publicKey);

        // Null is accepted and matches the base default of no tag.
        this.galleryDefaultTag = galleryDefaultTag;
    }

    @Override
    public Long getGalleryDefaultTag() {
        return galleryDefaultTag;
    }

    @Override
    public boolean onlyAnonymous() {
        return true;
    }

    @PaymentProvider
    @Override
    public int paymentProvider() {
        // Google payments, one of the PaymentProvider values.
        return PAYMENT_GOOGLE;
    }

    @Override
    public boolean enablePushNotifications() {
        return true;
    }

    @Override
    public boolean purchaseUnlocksItems() {
        return true;
    }

    @Override
    public boolean purchaseRequiredToEditItemNs() {
        return false;
    }

    @Override
    public boolean enableWishlistDialog() {
        return false;
    }

    @Override
    public boolean enableWishlistPdfLinks() {
        return false;
    }

    @LicensingType
    @Override
    public int licensingType() {
        // No licensing check, one of the LicensingType values.
        return ApplicationConfiguration.LICENSING_NONE;
    }

    @Override
    public boolean enableFacebookEventsLogger() {
        return false;
    }

    @Override
    public boolean allowPurchaseWithFreeUnlocks() {
        return false;
    }

    @Override
    public boolean isRateUsEnabled() {
        return true;
    }

    @Override
    public boolean allowItemsNotFromCatalog() {
        // Returns the same value as the base default.
        return true;
    }
}
