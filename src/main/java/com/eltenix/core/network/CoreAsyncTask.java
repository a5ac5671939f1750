/*
 * An AsyncTask that takes the first Request, builds the final URL from its url and encoded query,
 * POSTs its body as JSON, and reads the whole answer into a Response holding the status code and
 * body text. Any exception becomes a Response with code -1 and a null body, so the callback always
 * gets a result. The secret key for signing is read from SDKClient at send time.
 */
package com.eltenix.core.network;

import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends one request in the background and hands the answer to the callback on the main thread. A
 * signed request gets a last parameter "sign": the hex HMAC-SHA256, keyed with the secret key, of
 * the query before it followed by the body.
 */
public class CoreAsyncTask extends AsyncTask<Request, Void, Response> {
    private final OnRequestSend callback;

    public CoreAsyncTask(OnRequestSend callback) {
        this.callback = callback;
    }

    @Override
    protected Response doInBackground(Request... requests) {
        Request request = requests[0];
        HttpURLConnection connection = null;
        try {
            String query = request.getQuery();
            // The signature covers the encoded query without the sign parameter, which is then
            // appended, after '&' unless the query is empty.
            if (request.isNeedSigned())
                query += (query.isEmpty() ? "" : "&") + "sign=" + sign(SDKClient.getInstance().getSecretKey(), query, request.getPostData());
            String url = request.getUrl();
            // If url already contains '?', the query is appended after '&', otherwise after '?';
            // an empty query leaves url unchanged.
            connection = (HttpURLConnection) new URL(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query).openConnection();
            // Connecting and reading each time out after 30 s.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is always written, even when empty, because setDoOutput makes the request
            // carry one.
            out.write(request.getPostData());
            out.close();
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null, hence the
            // check below.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new Response(code, body.toString("UTF-8"));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Request failed", e);
            // A code of -1 marks a failure before or during the exchange, as distinct from an HTTP
            // status.
            return new Response(-1, null);
        } finally {
            // Disconnecting in finally releases the connection on both the success and the failure
            // path.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // Runs on the main thread; with a null callback the result is discarded.
        if (callback != null)
            callback.OnSend(response);
    }

    /**
     * The Mac is fed the query, then the body through doFinal, and each byte becomes two lowercase
     * hex digits, giving 64 characters. A null secret key throws here, and doInBackground turns
     * that into a -1 response.
     */
    private static String sign(String secretKey, String query, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
        mac.update(query.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
