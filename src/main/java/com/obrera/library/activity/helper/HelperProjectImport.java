/*
 * Singleton that imports a project from a document the user picks and reports it through an
 * Observable. Only one import is pending at a time: the subscriber and save flag are stored in
 * fields, a new import completes the previous subscriber, and the result for request code 6
 * consumes them. The chosen URI is opened off the main thread, retried after a
 * READ_EXTERNAL_STORAGE request when access is refused, then parsed as JSON, validated by
 * ProjectManager and created for the logged-in user. The Observable emits the created Project and
 * completes; it completes empty on cancel or a failed create, and fails with an
 * ErrorMessageException when opening or parsing fails.
 */
package com.obrera.library.activity.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.obrera.library.R;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@Singleton
public class HelperProjectImport {
    @Inject
    protected Formatter formatter;
    @Inject
    protected ProjectManager projectManager;
    @Inject
    protected UserManager userManager;
    @Inject
    protected HelperPermissions helperPermissions;

    /**
     * Pending subscriber and save flag for the import in progress; set when an import is
     * subscribed and cleared when the matching result arrives.
     */
    private Subscriber<? super Project> subscriber = null;
    private boolean save = true;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Observable<Project> importProject(final Activity activity, final boolean save) {
        return Observable.<Project>create(subscriber -> {
            if (HelperProjectImport.this.subscriber != null) {
                HelperProjectImport.this.subscriber.onCompleted();
            }

            HelperProjectImport.this.subscriber = subscriber;
            HelperProjectImport.this.save = save;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            activity.startActivityForResult(intent, 6);

        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Handles a picker result the caller already holds: it claims the pending slot and processes
     * the data at once, allowing a permission request if opening fails.
     */
    public Observable<Project> importProject(final Activity activity, Intent resultData, final boolean save) {
        return Observable.<Project>create(subscriber -> {
            if (HelperProjectImport.this.subscriber != null) {
                HelperProjectImport.this.subscriber.onCompleted();
            }

            HelperProjectImport.this.subscriber = subscriber;
            HelperProjectImport.this.save = save;

            HelperProjectImport.this.onActivityResult(activity, 6, Activity.RESULT_OK, resultData, true);

        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Entry point for activity results; results passed this way never trigger a permission request
     * when opening is refused.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        this.onActivityResult(activity, requestCode, resultCode, data, false);
    }

    private Observable<InputStream> open(final Activity activity, final Uri uri, final boolean canRequestForPermission) {
        return RxUtils.backgroundNewThread(new Observable.OnSubscribe<InputStream>() {
            @Override
            public void call(Subscriber<? super InputStream> subscriber) {
                // The permission retry is tried only on API 23 and later and only when the caller
                // allows it; otherwise the stream is opened once and any error goes to onError.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canRequestForPermission) {
                    try {
                        subscriber.onNext(openInternal(activity, uri));
                        subscriber.onCompleted();
                        return;
                    } catch (Throwable error) {
                        ErrnoException errnoException = null;

                        if (error instanceof ErrnoException) {
                            errnoException = (ErrnoException)error;
                        } else if (error.getCause() instanceof ErrnoException) {
                            errnoException = (ErrnoException)error.getCause();
                        }

                        // && binds before ||, so the retry runs for an EACCES errno, found on the
                        // error or on its cause, or for any FileNotFoundException; other errors
                        // fall through to a single final attempt.
                        if (errnoException != null && errnoException.errno == OsConstants.EACCES || error instanceof FileNotFoundException) {
                            helperPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_explanation_import_file).subscribe(new Subscriber<Void>() {
                                @Override
                                public void onCompleted() {
                                    openFinal(subscriber, activity, uri);
                                }

                                @Override
                                public void onError(Throwable event) {
                                    // A denial still makes one more attempt, and that attempt's
                                    // failure then reaches the caller as an error.
                                    this.onCompleted();
                                }

                                @Override
                                public void onNext(Void event) {
                                    // Nothing to do
                                }
                            });
                            return;
                        }
                    }
                }

                openFinal(subscriber, activity, uri);
            }
            private InputStream openInternal(Activity activity, Uri uri) throws Throwable {
                return activity.getContentResolver().openInputStream(uri);
            }
            private void openFinal(Subscriber<? super InputStream> subscriber, Activity activity, Uri uri) {
                try {
                    subscriber.onNext(openInternal(activity, uri));
                    subscriber.onCompleted();
                } catch (Throwable error) {
                    subscriber.onError(error);
                }
            }
        });
    }
    private void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data, boolean canRequestForPermission) {
        if (requestCode == 6) {
            final Subscriber<? super Project> subscriberLocal = this.subscriber;
            final boolean save = this.save;

            // The field is cleared before opening, so a second result for code 6 finds no
            // subscriber and is ignored.
            this.subscriber = null;

            if (subscriberLocal != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    open(activity, data.getData(), canRequestForPermission).subscribe(new Subscriber<InputStream>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable error) {
                            // A JSONException becomes the invalid-file message; any other error
                            // passes on its own message.
                            subscriberLocal.onError(new ErrorMessageException(R.string.error_project_import, error instanceof JSONException ? activity.getString(R.string.error_project_import_invalid_file) : error.getMessage()));
                        }

                        @Override
                        public void onNext(final InputStream input) {
                            RxUtils.backgroundNewThread(subscriber -> {
                                try {
                                    JSONObject dataJson = formatter.json(input);

                                    String title = null;

                                    try {
                                        // The name is optional: when it is missing, title stays
                                        // null and the import continues, while a missing "data"
                                        // object throws and fails the import.
                                        title = dataJson.getString("name");
                                    } catch (JSONException ignored) {

                                    }

                                    JSONObject projectData = dataJson.getJSONObject("data");
                                    projectManager.validateProjectData(projectData);
                                    importProjectInternal(title, projectData.toString().getBytes(), save, subscriberLocal);
                                } catch (Throwable error) {
                                    // this is the enclosing InputStream subscriber, so parse and
                                    // validation errors are wrapped into an ErrorMessageException
                                    // for the caller.
                                    this.onError(error);
                                } finally {
                                    // The stream is closed whether parsing succeeded or not, and a
                                    // failure to close is ignored.
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (IOException ignored) {

                                        }
                                    }
                                }
                                subscriber.onCompleted();
                            }).subscribe();
                        }
                    });

                } else {
                    subscriberLocal.onCompleted();
                }
            }
        }
    }
    private void importProjectInternal(String title, byte[] data, boolean save, final Subscriber<? super Project> subscriber) {
        // Errors from creating the project end the caller with onCompleted and no item, so a
        // failed create looks like a cancelled import.
        this.projectManager.create(this.userManager.getLoggedIn(), save, title, data).subscribe(new Subscriber<Project>() {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                this.onCompleted();
            }

            @Override
            public void onNext(Project project) {
                subscriber.onNext(project);
            }
        });
    }
}
