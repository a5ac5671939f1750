/*
 * Coordinates in-app purchasing. It picks a payment-method object from the configured provider
 * number and builds product lists from the provider plus a server SKU list that is cached in
 * shared preferences. Purchase attempts are recorded as Payment rows whose integer state runs from
 * 10 (started) to 20 (finished), 30 (validated), 40 (consumed) or 50 (failed). Product requests
 * pass through updateSkuInternal, which writes ProductSku records, and then through
 * filterPurchases or filterPurchasedCatalog, which apply the user's paid status and sort by SKU
 * order. Providers report back through setFinished, setFinishedActive or updatePurchases, while
 * paymentWaitForResult polls the row and calls validatePurchase against the server.
 */
package com.obrera.library.model.payments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.InstallationManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.paymentmethod.PaymentMethod;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodAmazon;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodGooglePlayInApp;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodNone;
import com.obrera.library.model.payments.paymentmethod.PaymentMethodPaymentWall;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.SystemInformation;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;

import dagger.Lazy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

@Singleton
public class PaymentManager {
    /**
     * Returned for provider 0; it is created eagerly because it needs no injection.
     */
    private final PaymentMethodNone paymentMethodNone = new PaymentMethodNone();
    /**
     * Guards the Payment read-modify-write sequences below, so paymentStart, setFinished, the
     * polling loop and purchase updates don't interleave on the same row.
     */
    private final Object lock = new Object();

    /**
     * Preference key for the last server product response, stored as raw JSON. It is read when the
     * network call fails or when a cached load is requested.
     */
    private static final String PREFERENCE_PRODUCT_CACHE = "__product_cache__";

    /**
     * Lazy, so a provider's object is built only when that provider is actually selected or
     * called.
     */
    @Inject
    protected Lazy<PaymentMethodGooglePlayInApp> googlePlayInApp;
    @Inject
    protected Lazy<PaymentMethodPaymentWall> paymentWall;
    @Inject
    protected Lazy<PaymentMethodAmazon> paymentMethodAmazon;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected UserManager userManager;
    @Inject
    protected ObreRa api;
    @Inject
    protected InstallationManager installationManager;
    @Inject
    protected SharedPreferences preferences;
    @Inject
    protected Application application;
    @Inject
    protected Formatter formatter;

    /**
     * For a paid user on provider 1 or 3, this returns only the catalog products the store reports
     * as purchased, or a summary row if there are none. Unpaid users and other providers fall
     * through to the full catalog list from getProducts.
     */
    public Observable<ProductListInfo[]> getActiveCatalogProductsOrPurchased(final Activity activity, final User user) {
        if (userManager.getIsPaidFromAnySource(user)) {
            Observable<ProductListInfo[]> products = null;

            // Only providers 1 and 3 set products here; for any other number it stays null and the
            // fallback below is used.
            switch (configuration.paymentProvider()) {
                case 1:
                    products = googlePlayInApp.get().getPurchaseProducts(activity, false);
                    break;
                case 3:
                    products = paymentMethodAmazon.get().getPurchaseProducts(activity, false);
                    break;
            }

            if (products != null) {
                // flatMap wraps the synchronous filter in a one-item observable, so filtering runs
                // when the provider emits rather than when this method is called.
                return products.flatMap(new Func1<ProductListInfo[], Observable<? extends ProductListInfo[]>>() {
                    @Override
                    public Observable<? extends ProductListInfo[]> call(final ProductListInfo[] products) {
                        return Observable.create(new Observable.OnSubscribe<ProductListInfo[]>() {
                            @Override
                            public void call(Subscriber<? super ProductListInfo[]> subscriber) {
                                subscriber.onNext(filterPurchasedCatalog(products, user));
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
            }
        }
        return getProducts(activity, null, ProductSkuType.TYPE_CATALOG, user);
    }

    public Observable<ProductListInfo[]> getProducts(final Activity activity, final String catalogItemId, final ProductSkuType type, final User user) {
        // Catalog-item requests skip the store and the SKU refresh and are built locally.
        // catalogItemId is ignored for every other type.
        return (type == ProductSkuType.TYPE_CATALOG_ITEM) ? getPurchasesCatalogItem(activity, catalogItemId) : getProducts(activity, type, user);
    }

    /**
     * Picks the product source by provider number, refreshes the server SKU list on a background
     * thread, then filters the provider's emitted arrays by type and user.
     */
    private Observable<ProductListInfo[]> getProducts(final Activity activity, final ProductSkuType type, final User user) {
        final Observable<ProductListInfo[]> sourceObservable;

        switch (configuration.paymentProvider()) {
            case 1:
                sourceObservable = googlePlayInApp.get().getPurchaseProducts(activity, true);
                break;
            case 3:
                sourceObservable = paymentMethodAmazon.get().getPurchaseProducts(activity, true);
                break;
            default:
                // Providers 0 and 2, and any unknown number, list products straight from the
                // stored active SKUs with their server prices.
                sourceObservable = getProductsFromServer();
                break;
        }

        return RxUtils.background(new Observable.OnSubscribe<ProductListInfo[]>() {
            @Override
            public void call(final Subscriber<? super ProductListInfo[]> subscriber) {
                try {
                    // Must run before the provider is subscribed, because filtering and sorting
                    // read the ProductSku records this refresh writes.
                    updateSkuInternal(false);
                } catch (Throwable throwable) {
                    // proceed with the known SKU list unless there is none at all
                    if (ProductSku.getAllActiveNames().isEmpty()) {
                        subscriber.onError(throwable);
                        return;
                    }
                }
                // Each emitted array is filtered and followed by completion of the outer
                // subscriber; the provider's own onCompleted is not forwarded.
                sourceObservable.subscribe(new Subscriber<ProductListInfo[]>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(ProductListInfo[] products) {
                        subscriber.onNext(filterPurchases(products, type, user));
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Parses the product JSON into ProductSku records. With fromCache it reads only the stored
     * preference. Otherwise it calls the API, stores the raw response for later, and falls back to
     * the stored copy if the call throws.
     */
    private void updateSkuInternal(boolean fromCache) throws Throwable {
        try {
            String responseString;
            if (fromCache) {
                responseString = preferences.getString(PREFERENCE_PRODUCT_CACHE, null);
            } else {
                try {
                    Response responseR = api.getProducts(application.getPackageName(), AndroidApplication.getApplicationVersionCode(application), SystemInformation.device(), SystemInformation.android(), SystemInformation.getCpuABI());
                    SharedPreferences.Editor editor = preferences.edit();
                    responseString = responseR.object.toString();
                    // The fresh string is parsed directly, so parsing doesn't depend on the
                    // asynchronous apply having finished.
                    editor.putString(PREFERENCE_PRODUCT_CACHE, responseString).apply();
                } catch (Throwable throwable) {
                    // A failed download falls back to the last cached response, which is null if
                    // nothing was ever stored.
                    responseString = preferences.getString(PREFERENCE_PRODUCT_CACHE, null);
                }
            }
            if (responseString == null) {
                // Reached when neither the network nor the cache yields a response. getProducts
                // treats this as fatal only when no active SKU names exist.
                throw new IOException("Could not download product list");
            } else {
                final JSONArray array = new JSONObject(responseString).getJSONArray("products");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Each entry needs name, active and price, while trial is optional. For
                    // example, {"name":"a","active":true,"price":"1.99"} passes a null trial. A
                    // missing required field throws JSONException, which becomes the
                    // cannot-load-product-list error.
                    ProductSku.create(
                            object.getString("name"),
                            object.getBoolean("active"),
                            object.getString("price"),
                            object.has("trial") && !object.isNull("trial") ? object.getInt("trial") : null
                    );
                }
            }
        } catch (JSONException e) {
            throw new ErrorMessageException(R.string.error_cannot_load_product_list);
        } catch (RetrofitError error) {
            final Response responseR = ResponseException.extractResponse(error);
            // Separates a server reply that carries an error from a transport failure with no
            // usable response, which maps to the network error instead.
            if (responseR != null && responseR.hasError()) {
                throw new ErrorMessageException(R.string.error_cannot_load_product_list);
            } else {
                throw new ErrorMessageException(R.string.error_network);
            }
        }
    }

    /**
     * Keeps only catalog SKUs the store marks as purchased at least once. If none remain for a
     * paid user, one synthetic row is added with an HTML title showing full catalog access plus
     * either forever or the remaining days. For example, 5 days adds a second line with 5, while 0
     * or fewer days adds no second line.
     */
    private ProductListInfo[] filterPurchasedCatalog(ProductListInfo[] products, User user) {
        final List<ProductListInfo> result = new ArrayList<>();
        for (ProductListInfo model : products) {
            ProductSku sku = model.product.getSku();
            if (sku != null && sku.type == ProductSkuType.TYPE_CATALOG && model.purchased > 0) {
                result.add(model);
            }
        }
        sortProductListInfo(result);
        if (result.isEmpty() && userManager.getIsPaidFromAnySource(user)) {
            String title = "<b>" + application.getString(R.string.full_catalog_access) + "</b>";
            if (userManager.getIsPaidForever(user)) {
                title += "<br />" + application.getString(R.string.forever);
            } else {
                int days = userManager.getDaysRemaining(user);
                if (days > 0) {
                    title += "<br />" + application.getString(R.string.full_catalog_access_days_remaining, String.valueOf(days));
                }
            }
            // purchased is 1 so the synthetic row shows as owned, and canPurchase is false.
            result.add(new ProductListInfo(new Product(title), 1, false));
        }
        return result.toArray(new ProductListInfo[result.size()]);
    }

    /**
     * Keeps active SKUs of the requested type. For catalog SKUs, except on provider 2, it hides
     * anonymous SKUs from logged-in users and non-anonymous ones from a null user, then rewrites
     * each entry's purchase state from the user's paid status.
     */
    private ProductListInfo[] filterPurchases(ProductListInfo[] products, ProductSkuType type, User user) {
        final List<ProductListInfo> result = new ArrayList<>();
        // Reads the logged-in user rather than the user argument, so these catalog flags reflect
        // whoever is logged in even when user is null.
        final boolean isPaidForCatalogForever = userManager.getIsPaidForeverFromAnySource(userManager.getLoggedIn());
        // Catalog items become unpurchasable once the user has paid through their own payment
        // provider or holds forever access from any source.
        final boolean canPurchaseCatalog = !userManager.isPaidOnUserPaymentProviderForCatalog() && !isPaidForCatalogForever;
        for (ProductListInfo model : products) {
            ProductSku sku = model.product.getSku();
            if (sku != null && sku.type == type && sku.active) {
                if (sku.type == ProductSkuType.TYPE_CATALOG) {
                    if (configuration.paymentProvider() != 2) {
                        if (user == null && !sku.isAnonymous() || user != null && sku.isAnonymous()) {
                            continue;
                        }
                    }
                    // A forever-catalog SKU gains one purchase when forever access exists
                    // elsewhere, so a store count of 0 becomes 1. canPurchase stays true only if
                    // both the store entry and canPurchaseCatalog allow it.
                    model = new ProductListInfo(model.product, model.purchased + (model.product.getSku().isCatalogForever() && isPaidForCatalogForever ? 1 : 0), model.canPurchase && canPurchaseCatalog);
                }
                result.add(model);
            }
        }
        sortProductListInfo(result);
        return result.toArray(new ProductListInfo[result.size()]);
    }

    /**
     * Orders entries by where their SKU appears in ProductSku.getAll(). A SKU missing from that
     * list gets index -1 and sorts before every known SKU.
     */
    private void sortProductListInfo(List<ProductListInfo> result) {
        final List<ProductSku> list = new ArrayList<>();
        Collections.addAll(list, ProductSku.getAll());
        Collections.sort(result, new Comparator<ProductListInfo>() {
            @Override
            public int compare(ProductListInfo a, ProductListInfo b) {
                return list.indexOf(a.product.getSku()) - list.indexOf(b.product.getSku());
            }
        });
    }

    /**
     * Builds one purchasable, not-yet-purchased entry per active SKU with its server-supplied
     * price, on a background thread.
     */
    private Observable<ProductListInfo[]> getProductsFromServer() {
        return RxUtils.background(new Observable.OnSubscribe<ProductListInfo[]>() {
            @Override
            public void call(Subscriber<? super ProductListInfo[]> subscriber) {
                final ProductSku[] list = ProductSku.getAllActive();
                final List<ProductListInfo> result = new ArrayList<>();
                for (ProductSku sku : list) {
                    result.add(new ProductListInfo(new Product(sku.name, sku.priceFromServer), 0, true));
                }
                subscriber.onNext(result.toArray(new ProductListInfo[result.size()]));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Yields at most one entry, a purchase paid with a free unlock, and only when the
     * configuration allows it.
     */
    private Observable<ProductListInfo[]> getPurchasesCatalogItem(final Activity activity, final String catalogItem) {
        return RxUtils.background(new Observable.OnSubscribe<ProductListInfo[]>() {
            @Override
            public void call(Subscriber<? super ProductListInfo[]> subscriber) {
                final List<Product> list = new ArrayList<>();
                if (configuration.allowPurchaseWithFreeUnlocks()) {
                    list.add(new Product(
                            activity, getCatalogItemIdForPurchase(catalogItem),
                            activity.getString(R.string.purchase_catalog_item_with_unlock,
                                    formatter.number(installationManager.getUnlocksAvailable())
                            )));
                }
                // Drops entries whose catalogItemId is null, so an empty array is emitted instead
                // of an error.
                for (Iterator<Product> iterator = list.iterator(); iterator.hasNext(); ) {
                    Product item = iterator.next();
                    if (item.catalogItemId == null) {
                        iterator.remove();
                    }
                }
                ProductListInfo[] result = new ProductListInfo[list.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = new ProductListInfo(list.get(i), 0, true);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    private String getCatalogItemIdForPurchase(String catalogItem) {
        // With no explicit item, falls back to the item UserManager picks for the logged-in user.
        return catalogItem == null ? userManager.getUserPaidRandomModel(userManager.getLoggedIn()) : catalogItem;
    }

    /**
     * Maps the provider number to a payment method: 0 none, 1 Google Play in-app, 2 PaymentWall, 3
     * Amazon. Lazy instances are created on first selection, and any other number throws.
     */
    private PaymentMethod getPaymentMethod() {
        switch (configuration.paymentProvider()) {
            case 0:
                return paymentMethodNone;
            case 3:
                return paymentMethodAmazon.get();
            case 1:
                return googlePlayInApp.get();
            case 2:
                return paymentWall.get();
            default:
                throw new RuntimeException("Unsupported payment method");
        }
    }

    public long purchase(User user, Product product, Activity activity) {
        // Returns the provider's payment id, which waitForPurchaseFinish takes to follow this
        // purchase.
        return getPaymentMethod().purchaseStart(activity, user, product);
    }

    public Observable<Purchase> waitForPurchaseFinish(final Activity activity, final User user, final long paymentId) {
        // Runs on a new thread. After the provider reports a purchase, the user's paid status is
        // refreshed before the purchase is emitted, so subscribers see updated entitlements; a
        // refresh error fails the whole result.
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<Purchase>() {
            @Override
            public void call(Subscriber<? super Purchase> subscriber) {
                getPaymentMethod().purchaseWaitForFinish(activity, user, paymentId).subscribe(new Subscriber<Purchase>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(final Purchase purchase) {
                        // Completion comes from the refresh, not from the provider's stream.
                        userManager.refreshPaid(user).subscribe(new Subscriber<User>() {
                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(User aVoid) {
                                subscriber.onNext(purchase);
                            }
                        });
                    }
                });
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to both Google Play and PaymentWall whatever the configured provider, so both
        // Lazy instances get created on the first call.
        googlePlayInApp.get().onActivityResult(requestCode, resultCode, data);
        paymentWall.get().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads SKUs from the cache synchronously so ProductSku records exist at once. Then, on a new
     * thread, it refreshes from the server and asks the active provider to sync. All SKU errors
     * are ignored.
     */
    public void synchronizePurchases(final Activity activity) {
        try {
            updateSkuInternal(true);
        } catch (Throwable ignore) {
        }
        RxUtils.backgroundNewThread(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    updateSkuInternal(false);
                } catch (Throwable ignore) {
                }
                getPaymentMethod().synchronizePurchases(activity);
                subscriber.onCompleted();
            }
        }).subscribe();
    }

    public void onCreate(Activity activity) {
        getPaymentMethod().onCreate(activity);
    }

    public void onResume() {
        getPaymentMethod().onResume();
    }

    /**
     * Creates the row for a new attempt in state 10, the only state in which setFinished accepts a
     * result.
     */
    public Payment paymentStart(PaymentMethod method) {
        synchronized (lock) {
            Payment payment = new Payment();
            payment.dateStarted = new Date();
            payment.method = method.getPaymentMethodId();
            payment.state = 10;
            payment.save();
            return payment;
        }
    }

    /**
     * Maps a key built from user id and signature to the time stored plus the encrypted reply. It
     * is static, so all instances share it, and it is guarded by its own monitor.
     */
    private static final HashMap<String, Pair<Long, String>> cacheValidatePurchase = new HashMap<>();

    /**
     * Asks the server to verify a purchase, reusing a cached encrypted reply younger than one
     * hour: one cached 59 minutes ago is reused, one from 61 minutes ago triggers a new request.
     * Returns the purchase timestamp only when the decrypted reply reports success with id and
     * cdate and the provider confirms delivery; otherwise null. Network and JSON failures
     * propagate.
     */
    public Long validatePurchase(Activity activity, Purchase model, long userId) throws Throwable {
        final String responseDataRaw;
        final JSONObject request = new JSONObject();
        request.put("os", "android");
        request.put("signature", model.signature);
        request.put("data", model.data);
        request.put("uid", userId);
        //noinspection StringBufferReplaceableByString
        final String key = new StringBuilder().append(userId).append("_").append(model.signature).toString();
        final Pair<Long, String> cacheRecord;
        synchronized (cacheValidatePurchase) {
            cacheRecord = cacheValidatePurchase.containsKey(key) ? cacheValidatePurchase.get(key) : null;
        }
        // cached server responses are reused for one hour
        if (cacheRecord != null && System.currentTimeMillis() - cacheRecord.first < 1000 * 60 * 60) {
            responseDataRaw = cacheRecord.second;
        } else {
            final Response response = api.payments(request);
            // An error, or a reply without the crypted field, yields null and is not cached, so
            // the next call asks the server again.
            if (response.hasError() || !response.object.has("crypted")) {
                return null;
            }
            synchronized (cacheValidatePurchase) {
                // The assignment inside put also sets responseDataRaw for the decryption below.
                cacheValidatePurchase.put(key, new Pair<>(System.currentTimeMillis(), responseDataRaw = response.object.getString("crypted")));
            }
        }
        final String responseRaw = Crypt.decrypt(responseDataRaw);
        if (responseRaw == null || responseRaw.isEmpty()) {
            return null;
        }
        final JSONObject responseJson = formatter.json(responseRaw);
        // success must read as the string "true"; org.json's getString also returns "true" for a
        // JSON boolean true.
        if (responseJson.has("success") && "true".equals(responseJson.getString("success")) && responseJson.has("purchase")) {
            final JSONObject responseData = responseJson.getJSONObject("purchase");
            if (responseData.has("id") && responseData.has("cdate")) {
                final Long timestamp = formatter.timestampUtc(responseData.getString("cdate"));
                if (getPaymentMethod().purchaseDelivered(activity, model)) {
                    // Marks the payment validated only after delivery succeeds; setPaymentState
                    // leaves a row already at 40 unchanged.
                    setPaymentState(model, 30);
                    return timestamp;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when no stored payment matches the purchase or the match is already in state
     * 40, so this path cannot overwrite a consumed payment.
     */
    private void setPaymentState(Purchase purchase, int state) {
        synchronized (lock) {
            Payment payment = getPayment(purchase);
            if (payment != null && payment.state != 40) {
                setPaymentState(payment.getId(), state);
            }
        }
    }

    /**
     * State 40 is excluded by getUnconsumedFinishedPurchases and checked by isPaymentConsumed.
     */
    public void setPaymentConsumed(Purchase purchase) {
        setPaymentState(purchase, 40);
    }

    public boolean isPaymentConsumed(Purchase purchase) {
        synchronized (lock) {
            Payment payment = getPayment(purchase);
            return payment != null && payment.state == 40;
        }
    }

    /**
     * Reconciles the purchases a provider reports with stored payments. Unknown purchases get a
     * new row dated now, known ones are updated, and rows still at 10 move to 20.
     */
    public void updatePurchases(PaymentMethod method, Purchase[] purchases) {
        synchronized (lock) {
            final Map<Payment, Purchase> map = getPaymentsWithPurchases();
            for (Purchase purchase : purchases) {
                final Payment payment;
                // Matching uses Purchase.equals against the purchases parsed from every stored
                // row; rows whose purchase JSON fails to parse are absent from the map.
                if (!map.containsValue(purchase)) {
                    payment = new Payment();
                    payment.dateFinished = payment.dateStarted = new Date();
                    payment.method = method.getPaymentMethodId();
                } else {
                    Payment paymentFound = null;
                    for (Payment paymentLocal : map.keySet()) {
                        if (purchase.equals(map.get(paymentLocal))) {
                            paymentFound = paymentLocal;
                            break;
                        }
                    }
                    payment = paymentFound;
                }
                if (payment != null) {
                    if (payment.state == 10) payment.state = 20;
                    try {
                        // A purchase that cannot be serialized is skipped silently, and the row is
                        // saved anyway.
                        payment.setPurchase(purchase);
                    } catch (JSONException ignore) {
                    }
                    payment.save();
                }
            }
        }
    }

    /**
     * Returns distinct purchases from rows in the given state that carry purchase data. Passing 40
     * returns nothing, because the query also excludes 40.
     */
    public Purchase[] getUnconsumedFinishedPurchases(int state) {
        synchronized (lock) {
            final List<Payment> list = new Select().from(Payment.class).where("state = ? AND state != ?", state, 40).execute();
            final List<Purchase> result = new ArrayList<>();
            for (Payment payment : list) {
                if (payment.hasPurchase()) {
                    try {
                        final Purchase purchase = payment.createPurchase();
                        if (!result.contains(purchase)) {
                            result.add(purchase);
                        }
                    } catch (JSONException ignore) {
                    }
                }
            }
            return result.toArray(new Purchase[result.size()]);
        }
    }

    /**
     * Sets the state unconditionally, including over 40; only the purchase-based overload protects
     * consumed payments.
     */
    public void setPaymentState(long id, int state) {
        synchronized (lock) {
            final Payment payment = getPayment(id);
            if (payment != null) {
                payment.state = state;
                payment.save();
            }
        }
    }

    /**
     * Records the outcome of a started payment, allowed only once while the row is in state 10
     * with no finish date. It sets 20 on success, or 50 plus an error message on failure. A
     * purchase that fails to serialize aborts before anything is saved.
     */
    public void setFinished(Purchase purchase, Throwable error, long id) {
        synchronized (lock) {
            final Payment payment = getPayment(id);
            if (payment.dateFinished != null || payment.state != 10) {
                throw new RuntimeException("Payment already finished");
            }
            payment.dateFinished = new Date();
            if (error != null) {
                final ErrorMessageException errorMessageException = ErrorMessageException.extract(error);
                // A message from ErrorMessageException is preferred; otherwise the raw exception
                // message is stored, which may be null; the failed state still ends the polling loop.
                payment.error = errorMessageException != null ? errorMessageException.getMessageRaw(application) : error.getMessage();
            }
            if (payment.state == 10) {
                payment.state = (error == null) ? 20 : 50;
            }
            try {
                payment.setPurchase(purchase);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            payment.save();
        }
    }

    public void setFinishedActive(PaymentMethod method, Purchase purchase, Throwable error) {
        synchronized (lock) {
            // The newest row for this method still in state 10 is treated as the active payment.
            final Payment payment = new Select().from(Payment.class).where("method = ? AND state = ?", method.getPaymentMethodId(), 10).orderBy("id DESC").limit(1).executeSingle();
            if (payment == null) {
                throw new RuntimeException("Active payment not found");
            }
            setFinished(purchase, error, payment.getId());
        }
    }

    /**
     * Parses every stored payment's purchase. Rows that fail to parse are left out, so lookups
     * cannot match them.
     */
    private Map<Payment, Purchase> getPaymentsWithPurchases() {
        final List<Payment> list = new Select().from(Payment.class).execute();
        final Map<Payment, Purchase> result = new HashMap<>();
        for (Payment payment : list) {
            try {
                result.put(payment, payment.createPurchase());
            } catch (JSONException ignore) {
            }
        }
        return result;
    }

    public boolean isPaymentFinishedOrValidated(Purchase purchase) {
        final Payment payment = getPayment(purchase);
        // True for state 20, set on finishing, and state 30, set on validation.
        return payment != null && (payment.state == 20 || payment.state == 30);
    }

    /**
     * Returns the first stored payment in map iteration order whose purchase has the same
     * signature, or the same order id when the given order id is not "?". For example, two
     * purchases with different signatures but order id A1 match.
     */
    private Payment getPayment(Purchase purchase) {
        if (purchase != null) {
            final Map<Payment, Purchase> map = getPaymentsWithPurchases();
            final String orderId = purchase.getOrderId();
            for (Payment payment : map.keySet()) {
                final Purchase purchaseLocal = map.get(payment);
                if (purchase.signature.equals(purchaseLocal.signature) || (!orderId.equals("?") && orderId.equals(purchaseLocal.getOrderId()))) {
                    return payment;
                }
            }
        }
        return null;
    }

    public Payment getPayment(long id) {
        synchronized (lock) {
            // Throws when no row has this id, so callers of this method never receive null.
            final Payment payment = new Select().from(Payment.class).where("id = ?", id).executeSingle();
            if (payment == null) throw new RuntimeException("Payment not found: " + id);
            return payment;
        }
    }

    /**
     * Polls every 250 ms on a new thread, holding the lock only while checking. A stored purchase
     * is validated and emitted, a parse or validation failure ends with an error, and a stored
     * error or state 50 ends with that message.
     */
    public Observable<Purchase> paymentWaitForResult(final Activity activity, final long paymentId, final User user) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<Purchase>() {
            @Override
            public void call(Subscriber<? super Purchase> subscriber) {
                // poll the stored payment until it has a purchase or an error
                while (true) {
                    synchronized (lock) {
                        final Payment payment = getPayment(paymentId);
                        if (payment.hasPurchase()) {
                            final Purchase purchase;
                            try {
                                purchase = payment.createPurchase();
                            } catch (Throwable throwable) {
                                subscriber.onError(throwable);
                                return;
                            }
                            try {
                                // Exceptions from validation are swallowed, so they end in the
                                // same validation-failed error as a null result.
                                if (validatePurchase(activity, purchase, UserManager.getUserId(user)) != null) {
                                    subscriber.onNext(purchase);
                                    subscriber.onCompleted();
                                    return;
                                }
                            } catch (Throwable ignore) {
                            }
                            subscriber.onError(new ErrorMessageException(R.string.error_purchase_validation_failed));
                            return;
                        } else {
                            if (payment.error != null || payment.state == 50) {
                                subscriber.onError(new Exception(payment.error));
                                return;
                            }
                        }
                    }
                    // Sleeping outside the synchronized block lets setFinished take the lock and
                    // write a result between checks; an interrupt just starts the next check
                    // early.
                    try {
                        //noinspection BusyWait
                        Thread.sleep(250);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        });
    }
}
