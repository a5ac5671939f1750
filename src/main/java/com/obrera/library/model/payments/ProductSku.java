/*
 * Process-wide registry of store skus, each classified by name as a catalog or snapshot type,
 * flagged active, and carrying a server price and trial days. create registers a sku once and get
 * looks one up, throwing for unknown names, so create must run before any get for that name.
 * Naming conventions drive the rest: a subscription_ prefix, _anonymous and _unlimited suffixes,
 * and a number after the type name that getNumber extracts. Every access to the shared list holds
 * one lock.
 */
package com.obrera.library.model.payments;

import java.util.ArrayList;
import java.util.List;

public class ProductSku {

    private static final String PREFIX_SUBSCRIPTION = "subscription_";
    private static final String PREFIX_WEEKLY = "weekly";
    private static final String PREFIX_MONTHLY = "monthly";
    private static final String PREFIX_YEARLY = "yearly";
    private static final String SUFFIX_UNLIMITED = "_unlimited";
    private static final String SUFFIX_ANONYMOUS = "_anonymous";
    private static final String SUFFIX_ANONYMOUS_UNLIMITED = SUFFIX_ANONYMOUS + SUFFIX_UNLIMITED;
    private static final Object lock = new Object();
    /**
     * Registry shared across threads; it is read and written only while holding lock.
     */
    private static final List<ProductSku> list = new ArrayList<>();

    public final ProductSkuType type;
    public final String name;
    public final boolean active;
    public final String priceFromServer;
    public final Integer trialDaysFromServer;

    private ProductSku(final ProductSkuType type, final String name, final boolean active, final String price, final Integer trialDays){
        this.type = type;
        this.name = name;
        this.active = active;
        this.priceFromServer = price;
        this.trialDaysFromServer = trialDays;
    }

    public boolean isAnonymous(){
        // A name ending in _anonymous_unlimited does not end in _anonymous, hence the second test.
        return name.endsWith(SUFFIX_ANONYMOUS) || name.endsWith(SUFFIX_ANONYMOUS_UNLIMITED);
    }

    public boolean isUnlimited(){
        return name.endsWith(SUFFIX_UNLIMITED);
    }

    public boolean isConsumable(){
        // Consumable means plain: no anonymous or unlimited suffix and no subscription prefix.
        return !isAnonymous() && !isUnlimited() && !isSubscription();
    }

    public boolean isSubscription(){
        return name.startsWith(PREFIX_SUBSCRIPTION);
    }

    /**
     * Weekly, monthly or yearly subscriptions return a period in days. Any other sku returns the
     * number after the type name in the bare name, e.g. catalog500_anonymous → catalog500 → 500.
     * The result is null when that remainder is not a number.
     */
    public Integer getNumber(){
        try {
            if (isSubscription()){
                if (name.startsWith(PREFIX_SUBSCRIPTION + PREFIX_WEEKLY)) {
                    return 7;
                } else if (name.startsWith(PREFIX_SUBSCRIPTION + PREFIX_MONTHLY)) {
                    return 31;
                } else if (name.startsWith(PREFIX_SUBSCRIPTION + PREFIX_YEARLY)) {
                    return 366;
                }
            }
            return Integer.valueOf(getNameRaw().substring(type.getName().length()));
        }catch (NumberFormatException e){
            return null;
        }
    }

    private String getNameRaw(){

        String suffix = "";

        if (isAnonymous() && isUnlimited()){
            suffix = SUFFIX_ANONYMOUS_UNLIMITED;
        }else if (isAnonymous()){
            suffix = SUFFIX_ANONYMOUS;
        }else if (isUnlimited()){
            suffix = SUFFIX_UNLIMITED;
        }

        // The combined suffix is checked first, so _anonymous_unlimited is cut whole rather than
        // only _unlimited.
        String name = this.name.substring(0, this.name.length() - suffix.length());

        if(isSubscription()){
            // Subscription names lose their prefix, e.g. subscription_catalog12 becomes catalog12.
            name = name.substring(PREFIX_SUBSCRIPTION.length());
        }

        return name;
    }

    public boolean isCatalogForever(){

        // Only catalog skus count, and forever means a number of at least 720, so catalog720
        // qualifies and catalog30 does not.
        final Integer days = type == ProductSkuType.TYPE_CATALOG ? getNumber() : null;

        return days != null && days >= 30 * 24;
    }

    private static ProductSku getInternal(final String name){
        synchronized (lock) {
            for (final ProductSku sku : list) {
                if (sku.name.equals(name)) {
                    return sku;
                }
            }
            return null;
        }
    }

    public static ProductSku get(final String name) {
        ProductSku sku = getInternal(name);
        if (sku == null) {
            // Unknown names throw instead of returning null, so callers need no null check.
            throw new RuntimeException("Missing sku: " + name);
        }
        return sku;
    }

    public static ProductSku[] getAllActive() {
        return get(true);
    }

    public static List<String> getAllActiveNames(){
        ProductSku[] listSkuTemp = get(true);
        List<String> listSku = new ArrayList<>();
        for (final ProductSku sku : listSkuTemp) {
            listSku.add(sku.name);
        }
        return listSku;
    }

    public static List<String> getAllNames(){
        ProductSku[] listSkuTemp = getAll();
        List<String> listSku = new ArrayList<>();
        for (final ProductSku sku : listSkuTemp) {
            listSku.add(sku.name);
        }
        return listSku;
    }

    public static ProductSku[] getAll() {
        return get(false);
    }

    /**
     * Matching entries are copied under the lock into an array snapshot, so callers can iterate
     * without holding the lock.
     */
    private static ProductSku[] get(final boolean onlyActive) {
        final List<ProductSku> result = new ArrayList<>();
        synchronized (lock) {
            for (final ProductSku sku : list) {
                if (onlyActive && !sku.active) {
                    continue;
                }
                result.add(sku);
            }
        }
        return result.toArray(new ProductSku[result.size()]);
    }

    /**
     * Duplicate names are ignored, keeping the first registration's price and trial days;
     * getInternal re-enters the same lock, which Java monitors allow.
     */
    public static void create(final String name, final boolean active, final String priceFromServer, final Integer trialDaysFromServer) {
        synchronized (lock) {
            if (getInternal(name) == null) {
                final ProductSkuType type;
                // && binds tighter than ||, so a catalog sku is either a subscription name
                // containing catalog or any name starting with catalog or test_catalog.
                if (name.startsWith(PREFIX_SUBSCRIPTION) && name.contains("catalog") || name.startsWith("catalog") || name.startsWith("test_catalog")) {
                    type = ProductSkuType.TYPE_CATALOG;
                } else if (name.startsWith("snapshot")) {
                    type = ProductSkuType.TYPE_SNAPSHOT;
                } else {
                    // Names matching neither type are not registered, so a later get for them
                    // throws.
                    return;
                }
                list.add(new ProductSku(type, name, active, priceFromServer, trialDaysFromServer));
            }
        }
    }
}
