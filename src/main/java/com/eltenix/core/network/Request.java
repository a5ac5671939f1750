/*
 * Collects the url, ordered parameters, signing flag and POST body, which CoreAsyncTask reads
 * through the package-private getters. getQuery URL-encodes names and values as UTF-8 and joins
 * the pairs with '&'.
 */
package com.eltenix.core.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A POST to url with query parameters in the order they were added; null values are left out.
 */
public class Request {
    private final String url;
    /**
     * Insertion order fixes the query order, which the signature covers; adding a name again
     * replaces its value but keeps its first position.
     */
    private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
    private boolean needSigned;
    /**
     * Defaults to an empty body, so a request without data still POSTs zero bytes.
     */
    private byte[] postData = new byte[0];

    public Request(String url) {
        this.url = url;
    }

    public void addParameter(String name, String value) {
        // A null value is skipped, and any earlier value for that name is kept.
        if (value != null)
            parameters.put(name, value);
    }

    public void setNeedSigned(boolean needSigned) {
        this.needSigned = needSigned;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    String getUrl() {
        return url;
    }

    boolean isNeedSigned() {
        return needSigned;
    }

    byte[] getPostData() {
        return postData;
    }

    String getQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (query.length() > 0)
                    query.append('&');
                // Example: name "a b" with value "x&y" becomes "a+b=x%26y", since URLEncoder
                // encodes a space as '+'.
                query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
        return query.toString();
    }
}
