/*
 * Runs a realistic render of a project and shows its live progress, preview image and result.
 * onCreateView injects dependencies if needed, wires up the views and may reclaim a RenderTask
 * kept in a static slot across activity recreation. onResume starts or resumes the task and
 * subscribes to the renderer, and every emission, completion or error redraws through
 * updateRenderProgress. onPause drops the subscription and releases keep-screen-on. A back press
 * stops the render, asking for confirmation while it is still in progress.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.dialog.message.ConfirmMessage;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderCycles;
import com.obrera.library.services.renderrealistic.RenderProgress;
import com.obrera.library.services.renderrealistic.RenderTask;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.textspan.SpanUtils;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;

public class SnapshotRender extends FragmentController implements HasUiState {

    /**
     * Static so that it outlives this fragment instance; it holds at most one task at a time and
     * is read and written only under temporaryLock.
     */
    private static RenderTask temporary = null;
    private static final Object temporaryLock = new Object();

    @Inject
    protected Bus bus;
    @Inject
    protected RenderCycles renderer;
    @Inject
    protected Formatter formatter;
    @Inject
    protected LogRecordManager logRecordManager;
    @Inject
    protected SnapshotManager snapshotManager;
    @Inject
    protected MenuManager menuManager;

    /**
     * Gates updateRenderProgress, so late renderer callbacks or clicks after onPause do not touch
     * the views.
     */
    private boolean resumed = false;
    private ProgressBar preloader = null;
    private TextView preloaderLabel = null;
    private TextView renderInfo = null;
    private TextView renderError = null;
    private ImageView image = null;
    private ImageView imageBig = null;
    private ViewGroup containerContent = null;
    private ViewGroup containerContentBig = null;

    /**
     * Toggled by tapping either image; it decides which of the two content containers is shown.
     */
    private boolean bigImageVisible = false;

    /**
     * The task survives pause and resume, so resuming reattaches to the same render instead of
     * starting a new one; the subscription is non-null only while this fragment is watching it.
     */
    private RenderTask renderTask = null;
    private Subscription renderSubscription = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null bus means field injection has not happened yet, so injection runs once here
        // before any injected member is used.
        if (this.bus == null) {
            Application.inject(this);
        }

        // Try to locate transition state from temporary values (if activity was destroyed and recreated)
        synchronized (temporaryLock) {
            // The stash is adopted only if this fragment has no task yet and the saved "task" int
            // equals the stash's hash code. For example, a saved value of 12345 matches a stash
            // whose hashCode is 12345. Clearing the slot afterwards stops a second fragment from
            // taking the same task.
            if (temporary != null && this.renderTask == null && savedInstanceState != null && savedInstanceState.containsKey("task") && savedInstanceState.getInt("task") == temporary.hashCode()) {
                this.renderTask = temporary;
                temporary = null;
            }
        }

        View view = inflater.inflate(R.layout.fragment_snapshot_render, container, false);
        preloaderLabel = (TextView) view.findViewById(R.id.preloader_label);
        image = (ImageView) view.findViewById(R.id.rendered_image);
        imageBig = (ImageView) view.findViewById(R.id.rendered_image_big);
        renderInfo = (TextView) view.findViewById(R.id.render_info);
        renderError = (TextView) view.findViewById(R.id.render_error);
        containerContent = (ViewGroup) view.findViewById(R.id.content);
        containerContentBig = (ViewGroup) view.findViewById(R.id.content_big);
        preloader = (ProgressBar) view.findViewById(R.id.preloader);
        // A scale of 10000 lets fractional progress show in 0.01% steps; a progress of 0.4567
        // becomes 4567.
        preloader.setMax(10000);
        // Without a movement method the link spans set on the label by showRenderingComplete would
        // not react to taps.
        preloaderLabel.setMovementMethod(LinkMovementMethod.getInstance());
        preloaderLabel.setLinksClickable(true);

        // Both images share this listener, and the redraw applies the toggle at once; it does
        // nothing if the fragment is paused or has no task.
        View.OnClickListener imageClickListener = v -> {
            bigImageVisible = !bigImageVisible;
            updateRenderProgress();
        };

        image.setOnClickListener(imageClickListener);
        imageBig.setOnClickListener(imageClickListener);
        imageBig.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ((TextView) view.findViewById(R.id.info)).setText(Html.fromHtml(getString(R.string.render_help)));

        return view;
    }

    private void renderProject() {

        // The task is created only once from the arguments: "from" gives the camera, "project" is
        // optional and becomes null when absent, and "project_data" and "render_variant" pick the
        // data and variant.
        if (renderTask == null) {
            Bundle args = this.getArguments();
            RenderCamera camera = new RenderCamera(args.getBundle("from"));
            Long project = args.containsKey("project") ? args.getLong("project") : null;
            byte[] data = args.getByteArray("project_data");
            RenderVariant variant = RenderVariant.getById(args.getInt("render_variant"));
            renderTask = renderer.createRenderTask(project, data, variant, camera);
        }

        // Any previous subscription is dropped first, so at most one subscriber redraws the views.
        cancelRenderWatcher();

        bus.post(new TitleChangeEvent(getString(R.string.cancel_rendering)));

        renderSubscription = renderer
                .render(getActivity(), renderTask)
                .subscribe(new Subscriber<Void>() {
                    // Every signal from the render stream simply redraws from the task's current
                    // state; onError also stops the task before redrawing.
                    @Override
                    public void onCompleted() {
                        updateRenderProgress();
                    }

                    @Override
                    public void onError(Throwable error) {
                        renderer.stop(renderTask);
                        updateRenderProgress();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        updateRenderProgress();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed is cleared before resetScreenLock, so keep-screen-on is switched off while
        // paused.
        this.resumed = false;
        this.cancelRenderWatcher();
        this.resetScreenLock();
    }

    private void resetScreenLock() {
        View view = getView();
        if (view != null) {
            // The screen stays on only while the fragment is resumed and holds an unfinished task.
            view.setKeepScreenOn(resumed && renderTask != null && !renderTask.isFinished());
        }
    }

    private void cancelRenderWatcher() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // The explicit redraw after subscribing shows the task's current state before the first
        // emission arrives.
        renderProject();
        updateRenderProgress();
        resetScreenLock();
    }

    private void showRenderingComplete(RenderProgress progress) {

        bus.post(new TitleChangeEvent(getString(R.string.snapshot_rendering_finished)));

        // A finished render without an output file is logged; subscribe() is needed to actually
        // run the save.
        if (progress.output == null) {
            logRecordManager.saveAndPost(new LogRecord("rendering_file_null", "failed progress: " + progress.getProgressString(formatter) + ", " + progress.getTitle(getActivity()).toString())).subscribe();
        }

        preloaderLabel.setText(SpanUtils.setClickListenersOnLinks(progress.getTitle(getActivity()), s -> {
            switch (s) {
                case "p5d://share":
                    bus.post(new ShareEvent(getActivity(), progress.output));
                    break;
                case "p5d://snapshots":
                    new ContentRequestBuilder(SnapshotList.class, null).request();
                    break;
            }
        }, null, true));
    }

    private void updateRenderProgress() {

        if (!resumed) {
            return;
        }

        // A local copy keeps the same task for the whole redraw even if the field changes.
        RenderTask task = renderTask;
        if (task == null) {
            return;
        }

        boolean renderFinished = task.isFinished();
        RenderProgress progress = task.getProgress();

        // The error view is hidden on every pass and shown again below only for a failure or a
        // warning.
        renderError.setVisibility(View.GONE);

        // A finished task with an error shows only the error text and returns early, leaving the
        // image and info views as they were.
        if (renderFinished) {
            bus.post(new TitleChangeEvent(getString(R.string.snapshot_rendering_finished)));
            resetScreenLock();

            Throwable threadError = task.getError();
            if (threadError != null) {
                renderError.setVisibility(View.VISIBLE);
                preloaderLabel.setVisibility(View.GONE);
                renderError.setText(ErrorMessageException.get(getActivity(), getActivity().getString(R.string.error_render_failed, threadError.toString())));
                return;
            }
        }

        if (progress == null) {
            // Without progress data, a placeholder state is chosen: resuming if the renderer still
            // runs the task, otherwise setting up.
            progress = new RenderProgress(renderer.isInProgress(task) ? R.string.render_state_resuming_ui : R.string.render_state_setting_up);
        }

        // For a finished task this cancel title is posted after the finished title above, but
        // showRenderingComplete further down posts the finished title again, so that one is posted
        // last.
        bus.post(new TitleChangeEvent(getString(R.string.cancel_rendering)));

        preloaderLabel.setText(progress.getTitle(getActivity()));

        image.setVisibility(progress.bitmap != null ? View.VISIBLE : View.GONE);
        image.setImageBitmap(progress.bitmap);
        imageBig.setImageBitmap(progress.bitmap);
        // INVISIBLE rather than GONE keeps the small layout's space while the big image is shown.
        containerContent.setVisibility(bigImageVisible ? View.INVISIBLE : View.VISIBLE);
        containerContentBig.setVisibility(bigImageVisible ? View.VISIBLE : View.GONE);

        Float progressPercentage = progress.getProgress();
        String progressString = null;
        if (progressPercentage != null) {
            renderInfo.setVisibility(View.VISIBLE);
            preloader.setProgress((int) (progressPercentage * preloader.getMax()));
            // A finish time selects the finished text with samples; progress-only states show just
            // the progress; otherwise elapsed time, time left, progress and samples are shown,
            // with missing times shown as the counting text.
            if (progress.getTimeFinished() != null) {
                progressString = getString(R.string.render_info_finished, getTimeString(progress.getTimeFinished()), progress.getProgressSamples(formatter));
            } else if (progress.isOnlyProgress()) {
                progressString = getString(R.string.render_info_progress, progress.getProgressString(formatter));
            } else {
                progressString = getString(R.string.render_info, getTimeString(progress.getTimeElapsed()), getTimeString(progress.getTimeLeft()), progress.getProgressString(formatter), progress.getProgressSamples(formatter));
            }

            renderInfo.setText(Html.fromHtml(progressString));
        }

        if (renderFinished) {
            showRenderingComplete(progress);
        }

        // Only the first warning is shown; an ErrorMessageException gets its own warning text, and
        // any other throwable falls back to its toString.
        Throwable[] warnings = task.getWarnings();
        if (warnings != null && warnings.length > 0) {
            renderError.setVisibility(View.VISIBLE);
            renderError.setText(warnings[0] instanceof ErrorMessageException ? ErrorMessageException.getWarning(getActivity(), (ErrorMessageException)warnings[0]) : ErrorMessageException.getWarning(getActivity(), warnings[0].toString()));
        }
    }

    private String getTimeString(Long time) {
        return time == null ? getString(R.string.counting) : formatter.millisecondsToTimeString(time);
    }

    @Override
    public boolean onBackPressed() {
        // While rendering, back is consumed and a confirmation decides whether to stop and
        // navigate back; otherwise the task is stopped and normal back handling runs.
        if (renderer.isInProgress(renderTask)) {
            ConfirmMessage.show(bus, getString(R.string.confirm_cancel_rendering), result -> {
                if (result) {
                    renderer.stop(renderTask);
                    menuManager.goToPrevious();
                }
            });
            return true;
        }
        this.renderer.stop(renderTask);
        return super.onBackPressed();
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The task goes into the static slot and its hash code into the bundle, so onCreateView of
        // the recreated fragment can match and reclaim it; a later save overwrites the slot.
        if (renderTask != null) {
            synchronized (temporaryLock) {
                temporary = renderTask;
            }
            outState.putInt("task", renderTask.hashCode());
        }
    }
}
