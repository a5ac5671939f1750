/*
 * Singleton that turns Android runtime permission requests into Observables that emit no items.
 * Each ends with onCompleted when the permission is held or granted, or with onError carrying a
 * "Permission denied" Exception otherwise. The activity set by resume is needed for checking and
 * requesting; with none, requests are denied. An optional explanation dialog is shown through a
 * bus DialogEvent before the system prompt. onRequestPermissionsResult settles the single request
 * held in waiting: for example, request(p, 0) while resumed and not granted asks the system with
 * code 5, and a result of 5, [p], [GRANTED] completes it.
 */
package com.obrera.library.activity.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obrera.library.activity.fragment.dialog.PermissionExplanation;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class HelperPermissions {
    private static final int REQUEST_CODE_PERMISSION = 5;

    @Inject
    protected Bus bus;

    private Activity activity = null;
    /**
     * Only one system request is outstanding at a time; a newer one denies the request held here.
     */
    private PermissionRequest waiting = null;

    private boolean hasPermission(String permission) {
        return this.activity != null && ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Void> request(@NonNull String permission) {
        return request(permission, 0);
    }

    public Observable<Void> request(@NonNull String permission, @StringRes int messageExplanation) {
        // Nothing happens until subscription, which is moved to the Android main thread before the
        // check runs.
        return Observable.<Void>create(subscriber ->
            this.showExplanation(new PermissionRequest(subscriber, permission, messageExplanation))

        ).subscribeOn(AndroidSchedulers.mainThread());
    }
    private void showExplanation(PermissionRequest request) {
        if (hasPermission(request.permission)) {
            request.allowed();
        } else if (activity == null) {
            request.denied();
        } else if (request.explanation == 0) {
            this.executeRequestPermission(request);
        } else {
            Bundle arguments = new Bundle();
            arguments.putInt("explanation", request.explanation);

            bus.post(new DialogEvent<>(PermissionExplanation.class, arguments, result -> {
                if (result) {
                    executeRequestPermission(request);
                } else {
                    request.denied();
                }
            }, null));
        }
    }
    private void executeRequestPermission(PermissionRequest request) {
        if (waiting != null) {
            waiting.denied();
        }

        if (activity == null) {
            waiting = null;
            request.denied();
        } else {
            waiting = request;

            ActivityCompat.requestPermissions(activity, new String[] { request.permission }, REQUEST_CODE_PERMISSION);
        }
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code are ignored. The request is granted only if the first
        // result is PERMISSION_GRANTED for the same permission it asked for; null or empty arrays
        // deny it.
        if (requestCode == REQUEST_CODE_PERMISSION && waiting != null) {
            PermissionRequest request = waiting;
            waiting = null;

            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    permissions != null && permissions.length > 0 && request.permission.equals(permissions[0])) {
                request.allowed();
            } else {
                request.denied();
            }
        }
    }

    public void resume(Activity activity) {
        this.activity = activity;
    }
    public void pause() {
        this.activity = null;
    }

    private class PermissionRequest {
        private final Subscriber subscriber;
        private final String permission;
        @StringRes private final int explanation;

        private PermissionRequest(Subscriber subscriber, String permission, @StringRes int explanation) {
            this.subscriber = subscriber;
            this.permission = permission;
            this.explanation = explanation;
        }
        private void denied() {
            this.subscriber.onError(new Exception("Permission denied"));
        }
        private void allowed() {
            this.subscriber.onCompleted();
        }
    }
}
