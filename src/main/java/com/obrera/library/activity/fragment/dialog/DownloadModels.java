/*
 * Dialog that asks whether to download models and can download all of them, reporting its choice
 * as an Integer result. The type argument sets the wording, whether the on-demand button shows,
 * and how the dialog competes with one that is already active. createContentView subscribes to
 * download info, which refreshes the description until a download starts. The download-all button
 * swaps the buttons and follows the download's progress stream. Every exit, whether a button,
 * completion, unrecoverable error, dismissal or pause, goes through sendResultOnce, so only the
 * first result reaches the listener.
 */
package com.obrera.library.activity.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;

public class DownloadModels extends Dialog<Integer> {

    /**
     * Read from the arguments Bundle by getType, and defaults to TYPE_INSIDE_EDITOR.
     */
    public final static String KEY_TYPE = "type";

    public final static int TYPE_INSIDE_EDITOR = 1;
    public final static int TYPE_OUTSIDE_EDITOR = 2;

    /**
     * Values delivered to the listener. RESULT_NONE comes only from onPause, and
     * RESULT_DOWNLOAD_ON_DEMAND only from the on-demand button.
     */
    public final static int RESULT_NONE = 0;
    public final static int RESULT_DOWNLOAD_ON_DEMAND = 1;
    public final static int RESULT_DO_NOT_DOWNLOAD = 2;

    @Inject protected DataManager dataManager;
    @Inject protected UserManager userManager;
    @Inject protected Formatter formatter;

    private TextView viewText = null;
    private View buttonDoNotDownload = null;
    private View buttonOnDemand = null;
    private Button buttonDownloadAll = null;
    private View buttonStopDownload = null;
    private ProgressBar preloader = null;

    private Subscription subscription = null;
    private Subscription infoSubscription = null;
    /**
     * Separate from Dialog's private dismissed flag. This one gates the download button and is set
     * in onDismiss.
     */
    private boolean dismissed = false;
    private int defaultTextColor = Color.BLACK;
    private DataManager.DownloadInfo downloadInfo = null;
    /**
     * Once true it is never reset, so refresh stops replacing the progress or error text.
     */
    private boolean downloading = false;

    @Override
    protected Dialog setupActiveDialog(final Dialog oldDialog) {

        final Dialog activeDialog;

        // An inside-editor dialog created while an outside-editor one is active replaces it and
        // dismisses the old one. Every other pairing falls back to the base rule, where the new
        // dialog yields.
        if (oldDialog instanceof DownloadModels && getType() == TYPE_INSIDE_EDITOR && ((DownloadModels) oldDialog).getType() == TYPE_OUTSIDE_EDITOR) {
            activeDialog = this;
            oldDialog.dismiss();
        } else {
            activeDialog = super.setupActiveDialog(oldDialog);
        }

        return activeDialog;
    }

    private int getType() {
        final Bundle arguments = getArguments();
        return arguments != null && arguments.containsKey(KEY_TYPE) ? arguments.getInt(KEY_TYPE) : TYPE_INSIDE_EDITOR;
    }

    @Override
    protected View createContentView(ViewGroup root, Bundle savedInstanceState) {

        final int type = getType();
        // Each info update is stored and shown through refresh. Errors and completion are ignored,
        // so the text can stay on the "counting" placeholder.
        infoSubscription = dataManager.getModelsDownloadInfo().subscribe(new Subscriber<DataManager.DownloadInfo>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable e) {}
            @Override public void onNext(DataManager.DownloadInfo downloadInfo) {
                DownloadModels.this.downloadInfo = downloadInfo;
                refresh();
            }
        });

        final View view = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_download_models, root, false);

        // These ids belong to the base dialog layout in root, not to the inflated content.
        root.findViewById(R.id.dialog_button_container).setVisibility(View.GONE);
        root.findViewById(R.id.title).setVisibility(View.GONE);

        buttonDoNotDownload = view.findViewById(R.id.button_do_not_download);
        buttonOnDemand = view.findViewById(R.id.button_download_on_demand);
        buttonDownloadAll = (Button) view.findViewById(R.id.button_download_all);
        buttonStopDownload = view.findViewById(R.id.button_stop_download);
        preloader = (ProgressBar) view.findViewById(R.id.download_bar);
        viewText = (TextView) view.findViewById(R.id.download_text);

        refresh();
        // Captured after the first refresh. setDownloadProgress restores this color after an error
        // has turned the text red.
        defaultTextColor = viewText.getTextColors().getDefaultColor();

        // Only inside-editor dialogs get a listener on the on-demand button and force it visible.
        if (type == TYPE_INSIDE_EDITOR) {
            buttonOnDemand.setVisibility(View.VISIBLE);
            buttonOnDemand.setOnClickListener(createListener(RESULT_DOWNLOAD_ON_DEMAND));
        }

        buttonDoNotDownload.setOnClickListener(createListener(RESULT_DO_NOT_DOWNLOAD));
        buttonStopDownload.setOnClickListener(createListener(RESULT_DO_NOT_DOWNLOAD));

        buttonDownloadAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After dismissal a click must not start a download that nothing would cancel.
                if (dismissed) {
                    return;
                }

                downloading = true;

                buttonOnDemand.setVisibility(View.INVISIBLE);
                buttonDownloadAll.setVisibility(View.INVISIBLE);
                buttonDoNotDownload.setVisibility(View.GONE);
                buttonStopDownload.setVisibility(View.VISIBLE);

                // Progress 0 hides the bar until the first positive value arrives.
                setDownloadProgress(0);

                subscription = dataManager.downloadAllModels().subscribe(new Subscriber<Integer>() {

                    @Override
                    public void onCompleted() {
                        // A finished download reports RESULT_DO_NOT_DOWNLOAD and closes the
                        // dialog.
                        sendResultOnce(RESULT_DO_NOT_DOWNLOAD);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        final Activity activity = getActivity();

                        // A known error with an attached activity shows its message in the error
                        // color and offers a retry. A retry click runs this listener again and
                        // replaces the subscription.
                        if (activity != null && throwable instanceof ErrorMessageException) {
                            viewText.setTextColor(ContextCompat.getColor(activity, R.color.error));
                            viewText.setText(
                                ErrorMessageException.get(activity, (ErrorMessageException) throwable)
                            );

                            buttonDoNotDownload.setVisibility(View.VISIBLE);
                            buttonStopDownload.setVisibility(View.GONE);
                            buttonDownloadAll.setVisibility(View.VISIBLE);
                            buttonDownloadAll.setText(R.string.models_retry_download);

                            preloader.setVisibility(View.GONE);
                        } else {
                            // Any other error, or a detached fragment, closes the dialog with
                            // RESULT_DO_NOT_DOWNLOAD.
                            sendResultOnce(RESULT_DO_NOT_DOWNLOAD);
                        }
                    }

                    @Override
                    public void onNext(Integer progress) {
                        setDownloadProgress(progress);
                    }
                });
            }
        });

        return view;
    }

    private void refresh() {
        // Before info arrives, both the updated and missing counts show the "counting" string.
        if (!downloading) {
            viewText.setText(Html.fromHtml(getString(getType() == TYPE_OUTSIDE_EDITOR ? R.string.models_download_description_outside_editor : R.string.models_download_description_inside_editor,
                    downloadInfo == null ? getString(R.string.counting) :formatter.number(downloadInfo.updated),
                    downloadInfo == null ? getString(R.string.counting) :formatter.number(downloadInfo.missing)
            )));
        }
    }

    private void setDownloadProgress(int progress) {
        // For example, progress 45 is formatted as percentage(0.45). The total is left empty until
        // download info has arrived.
        viewText.setText(Html.fromHtml(getString(R.string.downloading_models, formatter.percentage(progress / 100f), downloadInfo == null ? "" : formatter.number(downloadInfo.getTotal()))));
        viewText.setTextColor(defaultTextColor);
        preloader.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        preloader.setProgress(progress);
    }

    private View.OnClickListener createListener(final int result) {
        return new View.OnClickListener() { @Override public void onClick(View v) {
            sendResultOnce(result);
        }};
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Set before the streams are cancelled, so a late click cannot start a new download.
        dismissed = true;
        super.onDismiss(dialog);
        // Both streams are dropped here so no callback touches the views after dismissal.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        if (infoSubscription != null) {
            infoSubscription.unsubscribe();
            infoSubscription = null;
        }
        // Has no effect on the listener if a result was already sent; otherwise it reports
        // RESULT_DO_NOT_DOWNLOAD.
        sendResultOnce(RESULT_DO_NOT_DOWNLOAD);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen sends RESULT_NONE if no result was sent yet, and always closes the
        // dialog through onDismissInternal.
        sendResultOnce(RESULT_NONE);
    }
}
