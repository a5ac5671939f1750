/*
 * Fetches the analytics server configuration and uploads queued metric batches. loadWorkerServer
 * first waits for the advertiser ID lookup. requestWorkerServer then posts a signed request
 * carrying the cached config version, turns the JSON reply into a NetworkStorage and hands it to
 * the callback on the main thread. sendStorages takes that NetworkStorage and a list of
 * MetricsStorage: with no worker address it saves the list; otherwise it fetches device IDs, packs
 * everything into a StorageHolder, and sendStorage uploads one storage per request, starting the
 * next from each success callback. A failed upload stops the chain and puts the unsent storages
 * back through saveStorages.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.data.RequestDataBuilder;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.network.StorageCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.DeviceIdsCallback;
import com.eltenix.core.utils.AdvertiserIdCallback;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.storage.StorageHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

    public static final String TAG = NetworkHelper.class.getSimpleName();

    /**
     * Returns NetworkStorage, send task to {@linkplain StorageCallback StorageCallback}
     */
    public static void loadWorkerServer(final Context context, final StorageCallback callback) {
        // The advertiser ID and tracking flag are ignored; the server request starts only once
        // this lookup has reported back.
        DeviceUtils.getAdvertiserID(context, new AdvertiserIdCallback() {
            @Override
            public void onAdvertiserIdReceived(String advertiserId, boolean isAdTrackingEnabled) {
                requestWorkerServer(context, callback);
            }
        });
    }

    private static void requestWorkerServer(final Context context, final StorageCallback callback) {
        // The locally saved configuration, or null when none is loaded; its config version goes
        // into the request body, and it is reused for reply results 0 and 2.
        final NetworkStorage localStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.TAG, true);

        // The system property "eltenix.server.url" points the SDK at another analytics server.
        String url = System.getProperty("eltenix.server.url", "https://balancer.analytics.example/web");
        Request request = new Request(url);
        request.addParameter("f", "get_worker_server_url_v3");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.setNeedSigned(true);

        // A null config version is passed to the builder when nothing is cached.
        JSONObject requestData = new RequestDataBuilder(context, localStorage != null ? localStorage.getConfigVersion() : null).build();
        request.setPostData(requestData.toString().getBytes());

        new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                // Stays null for an empty reply or a JSONException, and then falls back to a
                // default NetworkStorage with an empty worker, which makes sendStorages save
                // metrics instead of sending them.
                NetworkStorage remoteStorage = null;
                try {
                    String message = response.getResponseMessage();
                    if (message != null && !message.equals("")) {
                        JSONObject jso = new JSONObject(response.getResponseMessage());
                        // A missing result reads as -1, which takes the else branch and builds the
                        // whole config from the reply.
                        int result = jso.optInt("result", -1);

                        // Read before the switch so that, whatever the result code, these reply
                        // values overwrite the chosen storage; absent keys give an empty worker
                        // and zeros.
                        String newWorker = jso.optString("worker");
                        int newTimeForRequest = jso.optInt("timeForRequest");
                        int newCountForRequest = jso.optInt("countForRequest");
                        int newEventParamsCount = jso.optInt("eventParamsCount");

                        if (result >= 0) {
                            switch (result) {
                                case 0: //not modified
                                    remoteStorage = localStorage;
                                    break;
                                case 1:  //new
                                    remoteStorage = new NetworkStorage(jso);
                                    break;
                                case 2: //clear
                                    remoteStorage = localStorage;
                                    if (remoteStorage != null) {
                                        remoteStorage.clearExcludes();
                                        remoteStorage.resetConfigVersion();
                                    }
                                    break;
                                // Positive codes other than 0, 1 and 2 leave remoteStorage null,
                                // so a default storage receives the reply values below.
                                default:
                                    break;
                            }

                            if (remoteStorage == null)
                                remoteStorage = new NetworkStorage();

                            // Example: result 0 with worker W keeps the cached excludes and config
                            // version but takes W, both request limits, the param count and the
                            // custom UDID flag from the reply.
                            remoteStorage.setWorker(newWorker);
                            remoteStorage.setTimeForRequest(newTimeForRequest);
                            remoteStorage.setCountForRequest(newCountForRequest);
                            remoteStorage.setEventParamsCount(newEventParamsCount);
                            remoteStorage.setUseCustomUDID(jso.optBoolean("useCustomUDID", false));
                        } else {
                            remoteStorage = new NetworkStorage(jso);
                        }
                    }

                } catch (JSONException e) {
                    CoreLog.e("AnalyticsSdk", "", e);
                }

                if (remoteStorage == null)
                    remoteStorage = new NetworkStorage();

                if (callback != null) {
                    // deliverNetworkStorage posts the result to the main looper, so onResult runs
                    // on the main thread whatever thread runs this callback.
                    deliverNetworkStorage(context, callback, remoteStorage);
                }
            }
        }).execute(request);
    }

    private static void deliverNetworkStorage(Context context, final StorageCallback callback, final NetworkStorage networkStorage) {
        // A new Handler bound to the context's main looper; post queues onResult, so it runs after
        // this method returns rather than inline.
        Handler mainHandler = new Handler(context.getMainLooper());

        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                callback.onResult(networkStorage);
            }
        };
        mainHandler.post(myRunnable);
    }

    static void sendStorages(final Context context, final NetworkStorage networkStorage, final ArrayList<MetricsStorage> storagesList) {
        // An empty worker is what an empty or unparsable config reply yields; the metrics are then
        // kept locally through saveStorages.
        if (networkStorage == null || networkStorage.getWorker().length() == 0) {
            CoreLog.i(TAG, "Not active node server. Save ...");
            saveStorages(storagesList);
            return;
        }

        DeviceUtils.getDeviceIDs(context, new DeviceIdsCallback() {
            @Override
            public void onDeviceIdsReceived(String deviceId, String prevDeviceId) {
                // The holder carries the device IDs, config and queued storages through the whole
                // send chain; merging and user ID propagation happen once, before the first
                // upload.
                StorageHolder holder = new StorageHolder();
                holder.setDeviceId(deviceId);
                holder.setPrevDeviceId(prevDeviceId);

                holder.setNetworkStorage(networkStorage);
                holder.setMetricsStorages(storagesList);
                holder.mergeMetricsStorages();
                holder.propagateUserIds();

                sendStorage(holder);
            }
        });
    }

    /**
     * Sends the next storage polled from the holder; recursion through the success callback sends
     * them one at a time in poll order and ends when poll returns null.
     */
    private static void sendStorage(final StorageHolder holder) {
        final MetricsStorage metricsStorage = holder.pollMetricsStorage();
        NetworkStorage networkStorage = holder.getNetworkStorage();

        if (metricsStorage != null) {
            // The cuid and pcuid query parameters are added only when the config enables custom
            // UDIDs.
            boolean useCUID = networkStorage.isUseCustomUDID();

            String jsonToSend = metricsStorage.toJSON().toString();

            // Uploads go to the worker address from the config, which sendStorages has checked is
            // non-empty.
            String url = networkStorage.getWorker() + "/core";

            Request request = new Request(url);
            request.addParameter("id", SDKClient.getInstance().getApplicationKey());
            request.addParameter("uid", holder.getDeviceId());
            request.addParameter("prev", holder.getPrevDeviceId());
            if (useCUID) {
                request.addParameter("cuid", metricsStorage.getUserId());
                request.addParameter("pcuid", metricsStorage.getPrevUserId());
            }
            request.setNeedSigned(true);
            request.setPostData(jsonToSend.getBytes());

            new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    // Only status 200 counts as delivered; any other code stops the chain.
                    if (response.getResponseCode() == 200) {
                        //storage send, try send others
                        CoreLog.i("AnalyticsSdk", "Metric storage has been send successfully");
                        sendStorage(holder);
                    } else {
                        //server side error or broken network, so just save not send storages and try send later
                        ArrayList<MetricsStorage> unsent = holder.getMetricsStorages();
                        // The failed storage is inserted at index 0 of the list the holder
                        // returns, ahead of what the holder still has, before all of them are
                        // saved.
                        unsent.add(0, metricsStorage);
                        saveStorages(unsent);
                    }
                }
            }).execute(request);
        }
    }

    /**
     * Prepends the given storages to the client's user storages and then persists them; saveUsers
     * must come after the prepend for the saved state to include them.
     */
    private static void saveStorages(ArrayList<MetricsStorage> storages) {
        SDKClient.getInstance().getUsersStorages().prependStorages(storages);
        SDKClient.getInstance().saveUsers();
    }

}
