/*
 * Assembles the Retrofit client for ObreRa from the endpoint, the JSON converter and an
 * interceptor that tags each request with the signed-in user's hash. UserManager comes lazily, so
 * it is created only when the first request needs it.
 */
package com.obrera.library.api.support;

import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.UserManager;

import dagger.Lazy;

import javax.inject.Inject;

import retrofit.RestAdapter;

/**
 * Builds the API client. The address is the system property obrera.api.url, else R.string.api_url;
 * the signed-in user's hash goes with every request in the X-User-Hash header.
 */
public class Builder {
    public static final String PROPERTY_URL = "obrera.api.url";

    private final Application application;
    private final Lazy<UserManager> userManager;

    @Inject
    public Builder(Application application, Lazy<UserManager> userManager) {
        this.application = application;
        this.userManager = userManager;
    }

    public ObreRa build() {
        // A set system property overrides the resource address, so a run can target another server
        // without rebuilding.
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty(PROPERTY_URL, application.getString(R.string.api_url)))
                .setConverter(new ResponseConverter())
                .setRequestInterceptor(request -> {
                    // Runs for every request, so the header follows whoever is signed in when the
                    // request is sent, not when the client was built.
                    User user = userManager.get().getLoggedIn();
                    // A signed-out user, or one with no hash, sends no header at all.
                    if (user != null && user.hash != null) {
                        request.addHeader("X-User-Hash", user.hash);
                    }
                })
                .build()
                .create(ObreRa.class);
    }
}
