/*
 * Google Play in-app billing payment method. Each operation binds the billing service through a
 * ServiceConnectionLocal, whose connect call waits until the binder arrives, makes its service
 * calls with API version 3, and then unbinds. getPurchaseProductsInternal, getPurchasesInternal
 * and consumeInternal hold the inherited lock for the whole exchange. purchase starts the buy flow
 * and records its connection in lastPurchaseConnection. onActivityResult, fed with the result for
 * request code 3, takes that connection under lockConnection, disconnects it and reports the
 * outcome through setFinished. Products and purchases are parsed from the service's Bundles, and
 * each purchase is built by Purchase.createForData from its data, its signature and the configured
 * public key.
 */
package com.obrera.library.model.payments.paymentmethod;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.payments.PaymentManager;
import com.obrera.library.model.payments.Product;
import com.obrera.library.model.payments.ProductSku;
import com.obrera.library.model.payments.Purchase;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

@Singleton
public class PaymentMethodGooglePlayInApp extends PaymentMethodInApp {

	/**
	 * Billing types are probed in this order by getSupportedBillingTypes, and this order also
	 * fixes the order of the result bundles in the product and purchase queries.
	 */
	private static final String[] BILLING_TYPES = new String[] {"inapp", "subs"};

	@Inject
	protected ObreRa api;
	@Inject
	protected LogRecordManager logRecordManager;
	@Inject
	protected ApplicationConfiguration configuration;
	@Inject
	protected Formatter formatter;
	@Inject
	protected Application application;
	/**
	 * lastPurchaseSku only names the product in the failure message. lastPurchaseConnection holds
	 * the connection of the buy flow that is in progress and is swapped under lockConnection in
	 * purchase and onActivityResult.
	 */
	private ProductSku lastPurchaseSku = null;
	private ServiceConnectionLocal lastPurchaseConnection = null;
	private final Object lockConnection = new Object();

	@Inject
	public PaymentMethodGooglePlayInApp(UserManager userManager, PaymentManager paymentManager, Bus bus) {
		super(userManager, paymentManager, bus);
	}

	@Override
	public void onCreate(Activity activity) {

	}

	@Override
	public void onResume() {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code passed to startIntentSenderForResult in purchase is handled;
		// results for any other request code return at once.
		if (requestCode != 3) return;

		ServiceConnectionLocal connection;
		// Taking and clearing the field in one locked step means a later result cannot disconnect
		// the same connection a second time.
		synchronized (lockConnection) {
			connection = lastPurchaseConnection;
			lastPurchaseConnection = null;
		}

		if (connection != null) connection.disconnect();

		Purchase purchase = null;

		if (resultCode == Activity.RESULT_OK) {
			// A RESULT_OK result still needs both the data extra and the signature extra. Without
			// them a log record is posted, purchase stays null, and the result is reported as a
			// failure below.
			if (data != null && data.hasExtra("INAPP_PURCHASE_DATA") && data.hasExtra("INAPP_DATA_SIGNATURE"))
				purchase = Purchase.createForData(data.getStringExtra("INAPP_DATA_SIGNATURE"), data.getStringExtra("INAPP_PURCHASE_DATA"), configuration.getPublicKey());
			else logRecordManager.saveAndPost(new LogRecord("purchase", "error: no extra data in intent")).subscribe();
		}

		// Every failure, including a cancelled flow, builds a diagnostic message, and each Play
		// services lookup swallows whatever it throws, leaving its value null. For example, result
		// 0 with no intent ends the message in "result (0), data null, response (none, ?)".
		if (purchase == null) {
			ProductSku sku = lastPurchaseSku;
			Integer availableGoogleServices = null;
			Integer installedGoogleServices = null;
			int defaultGoogleServices = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;

			try {
				availableGoogleServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application);
			} catch (Throwable ignored) {}

			try {
				installedGoogleServices = application.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
			} catch (Throwable ignored) {}

			setFinished(new Exception(
				"payment has failed - " +
				(sku == null ? "null" : sku.name) + ", " +
				"gs: " +
				(availableGoogleServices == null ? null : String.valueOf(availableGoogleServices)) + ":" +
				(installedGoogleServices == null ? null : String.valueOf(installedGoogleServices)) + ":" +
				defaultGoogleServices + ", " +
				"result (" + resultCode + "), " +
				"data " + (data == null ? "" : "not ") + "null, " +
				"response (" + (data != null && data.hasExtra("RESPONSE_CODE") ? "has" : "none") + ", " +
					"" + (data == null ? "?" : data.getIntExtra("RESPONSE_CODE", -1)) + ")"
			));
		} else {
			setFinished(purchase);
		}
	}

	@Override
	public int getPaymentMethodId() {
		return 1;
	}

	@Override
	public boolean purchaseDelivered(Activity activity, Purchase model) {
		// Reports every purchase as delivered, without looking at the activity or the model.
		return true;
	}

	@Override
	protected Product[] getPurchaseProductsInternal(Activity activity, List<String> listSku) throws Throwable {
		// The inherited lock serialises this query with consumeInternal and getPurchasesInternal,
		// so only one of the three binds the service at a time.
		synchronized (lock) {
			ServiceConnectionLocal connection = new ServiceConnectionLocal(activity);
			IInAppBillingService service = connection.connect();

			// A failed bind unbinds first and then throws Error rather than Exception.
			if (service == null) {
				onError(connection, null, null);
				throw new Error("Could not connect to billing service");
			}

			Bundle bundleSku = new Bundle();
			// The list is copied because putStringArrayList takes an ArrayList.
			bundleSku.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(listSku));

			try {
				// With a null subscriber, onError inside only unbinds. A null result means no type
				// is supported, and by then the connection is already disconnected and the user
				// has been marked as not paid.
				String[] types = getSupportedBillingTypes(service, activity, null, connection);

				if (types == null)
					throw new ErrorMessageException(R.string.error_billing_not_supported);

				Bundle[] bundleProducts = new Bundle[types.length];

				// There is one getSkuDetails call per supported type, each with the same SKU list,
				// so with both types supported two bundles are parsed together.
				for (int i = 0; i < types.length; i++)
					bundleProducts[i] = service.getSkuDetails(3, activity.getPackageName(), types[i], bundleSku);

				connection.disconnect();

				return parseProductsFromBundles(bundleProducts);
			} catch (RemoteException rEx) {
			} catch (JSONException jEx) {
			}

			// A RemoteException or JSONException falls through to here. The connection is unbound
			// and a generic Exception is thrown in place of the original cause.
			onError(connection, null, null);
			throw new Exception("Connection error");
		}
	}

	@Override
	protected boolean consumeInternal(Activity activity, Purchase purchase) {
		boolean consumed = false;

		synchronized (lock) {
			ServiceConnectionLocal connection = new ServiceConnectionLocal(activity);
			IInAppBillingService service = connection.connect();

			try {
				if (service == null) {
					onError(connection, null, null);
					throw new Error("Could not connect to billing service");
				}

				// The purchase token is read from the JSON held in purchase.data. A missing key
				// throws JSONException, which is caught below and leaves consumed false.
				int response = service.consumePurchase(3, activity.getPackageName(), new JSONObject(purchase.data).getString("purchaseToken"));

				// Responses 0 and 8 both count as consumed; any other code returns false.
				consumed = response == 0 || response == 8;
			} catch (RemoteException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			// This runs after success and after either caught exception. On the Error path the
			// connection was already unbound by onError.
			connection.disconnect();
		}

		return consumed;
	}

	@Override
	protected void purchase(Product product, Activity activity, long paymentId) throws Throwable {
		// Unlike the query methods, this does not take lock. On success the connection stays
		// recorded for onActivityResult.
		ServiceConnectionLocal connection = new ServiceConnectionLocal(activity);
		IInAppBillingService service = connection.connect();

		if (service == null) {
			onErrorPurchase(paymentId, connection, new IOException("Could not connect to payments service"));
			return;
		}

		Bundle intentParams;
		Throwable error;

		try {
			// The SKU's subscription flag selects "subs" or "inapp", and the last argument is the
			// developer payload.
			intentParams = service.getBuyIntent(3, activity.getPackageName(), product.getSku().name, product.getSku().isSubscription() ? "subs" : "inapp", "obrera android");

			// A nonzero response code aborts here. onErrorPurchase unbinds, finishes with the
			// error and rethrows it.
			if (intentParams.getInt("RESPONSE_CODE") != 0) {
				onErrorPurchase(paymentId, connection, new IOException("Could not setup purchase"));
				return;
			}

			// The service is unbound as soon as the buy intent is obtained. The connection object
			// is still recorded below, and a later disconnect on it does nothing more because its
			// service is already null.
			connection.disconnect();

			PendingIntent mPurchaseIntent = intentParams.getParcelable("BUY_INTENT");

			if (mPurchaseIntent == null) {
				onErrorPurchase(paymentId, connection, new IOException("Could not setup purchase intent"));
				return;
			}

			this.lastPurchaseSku = product.getSku();

			ServiceConnectionLocal connectionOld;
			// The swap hands back the connection of any earlier unfinished flow so it can be
			// disconnected here, which leaves exactly one flow recorded.
			synchronized (lockConnection) {
				connectionOld = lastPurchaseConnection;
				lastPurchaseConnection = connection;
			}

			if (connectionOld != null) connectionOld.disconnect();

			// Request code 3 is the code onActivityResult checks for, and the purchase result is
			// delivered there.
			activity.startIntentSenderForResult(mPurchaseIntent.getIntentSender(), 3, new Intent(), 0, 0, 0);
			return;
		} catch (RemoteException e) {
			error = e;
		} catch (IntentSender.SendIntentException e) {
			error = e;
		}

		// The field is cleared only if it still holds this connection, so a connection recorded by
		// a newer flow is left in place.
		if (connection == lastPurchaseConnection) {
			connection.disconnect();
			lastPurchaseConnection = null;
		}

		onErrorPurchase(paymentId, connection, error);
	}

	/**
	 * Finishes the payment identified by paymentId and then rethrows the same throwable, so every
	 * error path in purchase ends with an exception.
	 */
	private void onErrorPurchase(long paymentId, ServiceConnectionLocal connection, @NonNull Throwable throwable) throws Throwable {
		onError(connection, null, throwable);
		setFinished(throwable, paymentId);
		throw throwable;
	}

	@Override
	protected boolean canLoadValidatedFromCache() {
		return false;
	}

	@Override
	protected Purchase[] getPurchasesInternal(Activity activity) throws Throwable {
		synchronized (lock) {
			ServiceConnectionLocal connection = new ServiceConnectionLocal(activity);
			IInAppBillingService service = connection.connect();

			// A failed bind throws IOException.
			if (service == null)
				throw new IOException("Payment service not available");

			try {
				String[] listTypes = getSupportedBillingTypes(service, activity, null, connection);

				if (listTypes == null)
					throw new ErrorMessageException(R.string.error_billing_not_supported);

				Bundle[] bundlePurchases = new Bundle[listTypes.length];

				// Each type is paged: the continuation token from one response is sent with the
				// next call, until a response carries no token or an empty one.
				for (int i = 0; i < listTypes.length; i++) {
					String continuationToken = null;

					do {
						Bundle bundlePurchasesResult = service.getPurchases(3, activity.getPackageName(), listTypes[i], continuationToken);
						// The token is reset before the result is checked, so a failed response,
						// or one without a token, ends the loop.
						continuationToken = null;

						if (bundlePurchasesResult != null && bundlePurchasesResult.getInt("RESPONSE_CODE") == 0) {
							bundlePurchases[i] = bundlePurchasesResult;

							if (bundlePurchasesResult.containsKey("INAPP_CONTINUATION_TOKEN"))
								continuationToken = bundlePurchasesResult.getString("INAPP_CONTINUATION_TOKEN");
						}

					} while (continuationToken != null && !continuationToken.isEmpty());
				}

				connection.disconnect();

				return parsePurchasesFromBundles(bundlePurchases);
			} finally {
				// The finally block unbinds even when an exception is thrown. After the disconnect
				// above on the success path, this call changes nothing.
				connection.disconnect();
			}
		}
	}

	private Product[] parseProductsFromBundles(Bundle... bundleProducts) throws Exception {
		// An empty array throws IOException before any parsing.
		if (bundleProducts.length <= 0)
			throw new IOException("Could not obtain product list");

		List<Product> list = new ArrayList<>();

		for (Bundle bundle : bundleProducts) {
			List<String> listInfo = bundle.getStringArrayList("DETAILS_LIST");

			// Every bundle must carry DETAILS_LIST, and a missing list fails the whole query.
			if (listInfo == null)
				throw new Exception("Connection error");

			for (String purchaseInfo : listInfo) {
				JSONObject data = new JSONObject(purchaseInfo);
				// Product ids that ProductSku.get does not know are skipped. Known ones keep the
				// price in micros (for example, 1990000 is 1.99 in the given currency), the
				// currency code and the formatted price.
				ProductSku sku = ProductSku.get(data.getString("productId"));

				if (sku != null)
					list.add(new Product(sku.name, data.getLong("price_amount_micros"), data.getString("price_currency_code"), data.getString("price")));
			}
		}

		return list.toArray(new Product[list.size()]);
	}

	private Purchase[] parsePurchasesFromBundles(Bundle... bundlePurchases) throws Exception {
		if (bundlePurchases.length <= 0)
			throw new IOException("Could not obtain purchase list");

		List<Purchase> listPurchases = new ArrayList<>();
		List<String> listValidSku = new ArrayList<>();
		// The names of all known SKUs form the list that purchase entries are checked against.
		ProductSku[] listTemp = ProductSku.getAll();
		for (ProductSku sku : listTemp)
			listValidSku.add(sku.name);

		for (Bundle bundle : bundlePurchases) {
			List<String> listSku = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			List<String> listData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> listSignature = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			if (listData != null && listData.size() > 0) {
				for (int i = 0; i < listData.size(); i++) {
					// The three lists are matched by index i. An entry is kept only if its SKU
					// name is known and a signature list exists, and a null from createForData
					// drops it.
					if (listSku != null && listValidSku.contains(listSku.get(i)) && listSignature != null) {
						Purchase purchase = Purchase.createForData(listSignature.get(i), listData.get(i), configuration.getPublicKey());

						if (purchase != null) {
							listPurchases.add(purchase);
						}
					}
				}
			}
		}

		return listPurchases.toArray(new Purchase[listPurchases.size()]);
	}

	/**
	 * Keeps the types in BILLING_TYPES whose isBillingSupported response is 0. If none qualify, or
	 * service is null, it marks the user as not paid on the payment provider and calls onError,
	 * which unbinds and reports to any given subscriber, then returns null.
	 */
	private String[] getSupportedBillingTypes(IInAppBillingService service, Activity activity, Subscriber subscriber, ServiceConnectionLocal connection) throws RemoteException {
		List<String> listTypes = new ArrayList<>();

		if (service != null) {
			for (String type : BILLING_TYPES) {
				if (service.isBillingSupported(3, activity.getPackageName(), type) == 0)
					listTypes.add(type);
			}

			if (!listTypes.isEmpty())
				return listTypes.toArray(new String[listTypes.size()]);
		}

		userManager.setNotPaidOnUserPaymentProvider();

		onError(connection, subscriber, new ErrorMessageException(R.string.error_billing_not_supported));

		return null;
	}

	private void onError(ServiceConnectionLocal connection, Subscriber subscriber, Throwable e) {
		if (connection != null) connection.disconnect();

		if (subscriber != null) {
			try {
				// If the subscriber's onError throws, the subscriber is completed instead, so it
				// still receives a terminal event.
				subscriber.onError(e);
			} catch (Throwable t) {
				subscriber.onCompleted();
			}
		}
	}

	/**
	 * ServiceConnection wrapper that binds, waits for the binder and unbinds, guarded by its own
	 * lock. allowConnection turns false once a binder is handed out or disconnect runs, so a
	 * binder that arrives after disconnect is unbound at once.
	 */
	private class ServiceConnectionLocal implements ServiceConnection {

		private IInAppBillingService service = null;
		private final Object lock = new Object();
		private boolean allowConnection = true;
		/**
		 * The activity is held through a weak reference. Once it is collected, connect returns
		 * null and disconnect skips unbinding.
		 */
		private final WeakReference<Activity> activity;

		ServiceConnectionLocal(Activity activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			synchronized (lock) {
				service = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			synchronized (lock) {
				service = IInAppBillingService.Stub.asInterface(iBinder);

				if (!allowConnection) {
					disconnect();
				}
			}
		}

		IInAppBillingService connect() {
			IInAppBillingService service = null;
			Activity activity = this.activity.get();

			if (activity != null) {
				// The bind intent explicitly targets the Play Store package. If bindService
				// returns false, connect returns null without waiting.
				if (activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE)) {
					// wait until the service is bound or the connection is cancelled
					do {
						// Each pass checks under lock. A disconnect from elsewhere ends the wait
						// with null, and a delivered binder is returned after allowConnection is
						// turned off. Thread.yield sits outside the lock so onServiceConnected can
						// take the lock.
						synchronized (lock) {
							if (!allowConnection) {
								disconnect();
								break;
							}

							if (this.service != null) {
								allowConnection = false;
								service = this.service;
								break;
							}
						}

						Thread.yield();
					} while (true);
				}
			}

			return service;
		}

		/**
		 * Unbinds only when a binder is held and the activity is alive and not finishing.
		 * Otherwise it only clears allowConnection, which stops a pending connect from waiting and
		 * makes a late onServiceConnected unbind.
		 */
		public void disconnect() {
			synchronized (lock) {
				allowConnection = false;

				if (service != null) {
					service = null;
					Activity activity = this.activity.get();
					if (activity != null && !activity.isFinishing()) {
						try {
							activity.unbindService(this);
						} catch (IllegalArgumentException e) {
							//Service not registered
						}
					}
				}
			}
		}
	}
}
