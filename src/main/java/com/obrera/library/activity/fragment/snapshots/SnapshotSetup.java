/*
 * Lets the user pick a render quality for a project snapshot, then render it on the device, send
 * it to a server, or save the plain screenshot. onCreateView builds a spinner from getVariants()
 * and restores a variant passed in the arguments. It then calls onSnapshotChanged, which refreshes
 * the description, the preview image and which action containers are shown. The device button
 * either saves the screenshot, renders a draft locally, or checks purchase before rendering
 * locally. The server button uploads the snapshot through HelperSnapshotCreate.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.HelperSnapshotCreate;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Image;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.SpinnerAdapter;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SnapshotSetup extends FragmentController implements HasUiState {
    /**
     * These keys are read from getArguments() and copied into the bundles built for SnapshotRender
     * and for returning to this screen.
     */
    public final static String ARGUMENT_SCREENSHOT = "screenshot";
    public final static String ARGUMENT_PROJECT = "project";
    public final static String ARGUMENT_RENDER_VARIANT = "render_variant";
    public final static String ARGUMENT_CAMERA = "from";

    @Inject protected SnapshotManager snapshotManager;
    @Inject protected UserManager userManager;
    @Inject protected MenuManager menuManager;
    @Inject protected Bus bus;
    @Inject protected HelperSnapshotCreate helperSnapshotCreate;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected Formatter formatter;

    /**
     * The preloader is hidden once the view is built, shown while a screenshot is being saved, and
     * hidden again on failure.
     */
    private final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * This is the current selection. It starts as DRAFT, can be overwritten by
     * ARGUMENT_RENDER_VARIANT and by the spinner, and is read by both button handlers.
     */
    private RenderVariant variant = RenderVariant.DRAFT;

    private TextView viewDescription = null;
    private TextView viewDeviceDescription = null;
    private Button viewDeviceButton = null;
    private ViewGroup viewDeviceContainer = null;
    private ViewGroup viewServerContainer = null;
    private TextView viewServerDescription = null;

    private View viewLabelHd = null;
    private View viewLabelFullHd = null;

    private ImageView viewImage = null;
    private View viewImageContainer = null;
    /**
     * Holds the screenshot's width and height. It stays {0, 0} when no screenshot loads and is
     * passed to every variant title and description.
     */
    private final int[] screenshotSize = new int[]{0, 0};

    /**
     * On-device HD is allowed when either configuration value is nonzero.
     */
    private boolean canRenderOnDeviceHd () {
        return configuration.licensingType() != 0 || configuration.paymentProvider() != 0;
    }
    /**
     * Spinner positions index into this array, so the order matters. NO_RENDER is added last, so
     * dropping its title when there is no screenshot still keeps the positions aligned. For
     * example, with on-device HD allowed and no paid snapshots the result is FULL_HD, MEDIUM,
     * DRAFT, NO_RENDER.
     */
    private RenderVariant[] getVariants () {
        List<RenderVariant> result = new ArrayList<>();

        boolean renderOnDeviceHd = canRenderOnDeviceHd();

        if (renderOnDeviceHd) result.add(RenderVariant.FULL_HD);
        if (userManager.getHasPaidSnapshots(userManager.getLoggedIn())) result.add(RenderVariant.HD);
        if (renderOnDeviceHd) result.add(RenderVariant.MEDIUM);

        result.add(RenderVariant.DRAFT);
        result.add(RenderVariant.NO_RENDER);
        return result.toArray(new RenderVariant[result.size()]);
    }
    /**
     * Returns false when the manager forbids server rendering, when there are no arguments, or
     * when no project id was passed.
     */
    private boolean showRenderOnServer () {
        boolean result = false;

        if (snapshotManager.canRenderOnServer()) {
            Bundle arguments = getArguments();
            result = arguments != null && arguments.containsKey(ARGUMENT_PROJECT);
        }

        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If no caller injected the fields, they are injected here, before configuration is first
        // read.
        if (bus == null) {
            Application.inject(this);
        }

        // Navigation goes back when on-device rendering is disabled, but the view is still built
        // and returned.
        if (!configuration.enableRenderOnDevice()) {
            menuManager.goToPrevious();
        }

        View result = inflater.inflate(R.layout.fragment_snapshot_setup, container, false);

        Spinner spinner = result.findViewById(R.id.spinner);
        Bitmap screenshot = getScreenshot();
        List<CharSequence> titles = new ArrayList<>();

        viewDescription = result.findViewById(R.id.description);
        viewDeviceContainer = result.findViewById(R.id.device_container);
        viewDeviceDescription = result.findViewById(R.id.device_description);
        viewDeviceButton = result.findViewById(R.id.device_button);
        viewServerContainer = result.findViewById(R.id.server_container);
        viewServerDescription = result.findViewById(R.id.server_description);

        viewLabelHd = result.findViewById(R.id.label_hd);
        viewLabelFullHd = result.findViewById(R.id.label_full_hd);

        viewImage = result.findViewById(R.id.image);
        viewImageContainer = result.findViewById(R.id.image_view_container);

        // The size must be recorded before the titles are built, because getTitleLong receives it.
        if (screenshot != null) {
            screenshotSize[0] = screenshot.getWidth();
            screenshotSize[1] = screenshot.getHeight();
        }

        RenderVariant[] variants = getVariants();

        for (RenderVariant variant: variants) {
            // NO_RENDER can only save an existing screenshot, so its entry is left out when none
            // loaded.
            if (variant.equals(RenderVariant.NO_RENDER) && screenshot == null) continue;
            
            titles.add(variant.getTitleLong(getActivity(), formatter, screenshotSize));
        }

        // This finds the same view as viewLabelHd and sets its size-dependent label text.
        TextView viewLabelHD = result.findViewById(R.id.label_hd);
        viewLabelHD.setText(RenderVariant.HD.getTitle(getActivity(), formatter, screenshotSize));

        TextView viewLabelFullHD = result.findViewById(R.id.label_full_hd);
        viewLabelFullHD.setText(RenderVariant.FULL_HD.getTitle(getActivity(), formatter, screenshotSize));

        spinner.setAdapter(new SpinnerAdapter(getActivity(), titles.toArray(new CharSequence[titles.size()]), true));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is mapped through a fresh getVariants() call. That call returns the
                // same order as long as the configuration and the user's paid state are unchanged.
                variant = getVariants()[position];
                onSnapshotChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // NO_RENDER saves the screenshot, DRAFT renders locally at once, and every other variant
        // first goes through the purchase check.
        viewDeviceButton.setOnClickListener(v -> {
            if (variant == RenderVariant.NO_RENDER) {
                createScreenshot();
            } else if (variant == RenderVariant.DRAFT) {
                createLocal(variant);
            } else {
                // getEventPrevious supplies a request that reopens this screen with the current
                // variant. A purchase flow can therefore come back here, and onNext then starts
                // the local render.
                snapshotManager.goToPurchaseIfCannotRenderOnDevice (userManager, getEventPrevious()).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        throw new RuntimeException(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        createLocal(variant);
                    }
                });
            }
        });

        // Sends the snapshot to the server, marked as paid only for HD.
        result.findViewById(R.id.server_button).setOnClickListener(v -> create(true, RenderVariant.HD == variant));

        Bundle arguments = getArguments();
        // Restores a variant passed in the arguments, such as the one getEventPrevious stores.
        if (arguments != null && arguments.containsKey(ARGUMENT_RENDER_VARIANT)) {
            variant = RenderVariant.getById(arguments.getInt(ARGUMENT_RENDER_VARIANT));
        }

        // If the restored variant is not offered, for example HD for a user without paid
        // snapshots, no selection is made here.
        for (int i = 0; i < variants.length; i++) {
            if (variant == variants[i]) {
                spinner.setSelection(i);
                break;
            }
        }

        // Called directly so the views match the variant even before any spinner callback fires.
        onSnapshotChanged();

        preloader.get(result).hide();

        return result;
    }

    /**
     * Copies the arguments with the current variant id added and keeps the active event's previous
     * entry, so going back from this request behaves as from this screen.
     */
    private ContentRequest getEventPrevious() {
        Bundle arguments = new Bundle(getArguments());
        arguments.putInt(ARGUMENT_RENDER_VARIANT, variant.id);
        return new ContentRequestBuilder(SnapshotSetup.class, arguments).setPrevious(menuManager.getActiveEvent().previous).build();
    }

    /**
     * Updates every variant-dependent view. It is called on each spinner selection and once at the
     * end of onCreateView.
     */
    private void onSnapshotChanged () {
        boolean canRenderOnServer = showRenderOnServer();

        viewDescription.setText(variant.getDescription(getActivity(), formatter, screenshotSize));

        if (variant == RenderVariant.NO_RENDER) {
            Matrix matrix = new Matrix();
            // Fits the screenshot inside the image view without enlarging it, then shifts it to
            // the right edge. For example, a 600×300 screenshot in an 800×400 view gives scale
            // min(1, 1.333) = 1 and a shift of 800 − 600 = 200.
            float scale = Math.min(1, Math.min(
                (float)viewImage.getWidth() / screenshotSize[0],
                (float)viewImage.getHeight() / screenshotSize[1]
            ));

            matrix.setScale(scale, scale);
            matrix.postTranslate(viewImage.getWidth() - (screenshotSize[0] * scale), 0);

            viewDeviceDescription.setText("");
            viewDeviceButton.setText(R.string.create_screenshot);

            viewImage.setImageBitmap(getScreenshot());
            viewImage.setScaleType(ImageView.ScaleType.MATRIX);
            viewImage.setImageMatrix(matrix);

            viewLabelHd.setVisibility(View.INVISIBLE);
            viewLabelFullHd.setVisibility(View.INVISIBLE);
            viewImageContainer.setBackground(null);
        } else {
            viewImage.setImageResource(variant.getImage());
            viewImage.setScaleType(ImageView.ScaleType.FIT_XY);

            viewDeviceDescription.setText(variant.getDescriptionViaDevice(getActivity()));
            viewDeviceButton.setText(R.string.render_on_device);

            viewLabelHd.setVisibility(View.VISIBLE);
            viewLabelFullHd.setVisibility(View.VISIBLE);

            viewImageContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snapshot_image_background));

            // The device action is shown for DRAFT, or for any variant when on-device HD is
            // allowed.
            viewDeviceContainer.setVisibility(variant == RenderVariant.DRAFT || canRenderOnDeviceHd() ? View.VISIBLE : View.INVISIBLE);
        }

        // The server option is hidden when the server is not offered, when the variant cannot
        // render on the server, or when nobody is logged in and the payment provider value is
        // zero.
        if (!canRenderOnServer || !variant.renderOnServer || (!userManager.getIsLoggedIn() && configuration.paymentProvider() == 0)) {
            viewServerContainer.setVisibility(View.INVISIBLE);
        } else {
            viewServerDescription.setText(variant.getDescriptionViaServer(getActivity()));
            viewServerContainer.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds a fresh bundle holding only what SnapshotRender needs: project id, project_data
     * bytes, a copy of the camera bundle and the variant id. It then requests that screen with the
     * active event's previous entry. Arguments must be present, because they are read without a
     * null check.
     */
    private void createLocal (RenderVariant variant) {
        Bundle arguments = getArguments();
        Bundle argumentsRender = new Bundle();

        argumentsRender.putLong(ARGUMENT_PROJECT, arguments.getLong(ARGUMENT_PROJECT));
        argumentsRender.putByteArray("project_data", arguments.getByteArray("project_data"));
        argumentsRender.putBundle(ARGUMENT_CAMERA, new Bundle(arguments.getBundle(ARGUMENT_CAMERA)));
        argumentsRender.putInt(ARGUMENT_RENDER_VARIANT, variant.id);

        new ContentRequestBuilder(SnapshotRender.class, argumentsRender).setPrevious(menuManager.getActiveEvent().previous).request();
    }
    /**
     * Loads the temporary bitmap named by ARGUMENT_SCREENSHOT. The result can be null, which
     * onCreateView checks.
     */
    private Bitmap getScreenshot () {
        return Image.loadTemporaryBitmap(getActivity(), getArguments().getString(SnapshotSetup.ARGUMENT_SCREENSHOT));
    }

    /**
     * The server flag and paid flag are passed through to HelperSnapshotCreate, together with the
     * project id, the screenshot and a camera rebuilt from the arguments.
     */
    private void create (boolean server, boolean paid) {
        Bundle arguments = getArguments();

        helperSnapshotCreate.create(getActivity(), getView(), getString(R.string.creating_snapshot), server, paid, null,
            arguments.getLong(ARGUMENT_PROJECT),
            getScreenshot(),
            new RenderCamera(arguments.getBundle(ARGUMENT_CAMERA))
        ).subscribe(new Subscriber<Snapshot>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                // On failure the error is shown and any visible preloader is hidden, so the screen
                // becomes usable again.
                HelperMessage.showManagerError(getActivity(), throwable);
                preloader.get(getView()).hide();
            }
            @Override
            public void onNext(Snapshot model) {
                // On success a completion message is posted through the bus with the created
                // snapshot.
                SnapshotSetupComplete.show(bus, R.string.snapshot_created, model);
            }
        });
    }

    private void createScreenshot() {
        // The preloader stays visible until success navigates away or an error hides it.
        preloader.get(getView()).show(R.string.saving_screenshot, false);

        // Results are observed on the main thread because the handlers touch views and show
        // messages.
        snapshotManager.createScreenshot(getActivity(), userManager.getLoggedIn(), getScreenshot())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SnapshotLocal>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        HelperMessage.showManagerError(getActivity(), throwable);
                        preloader.get(getView()).hide();
                    }

                    @Override
                    public void onNext(SnapshotLocal model) {
                        SnapshotSetupComplete.show(bus, R.string.screenshot_saved_to_snapshots, model);
                    }
                });
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context, 2);
    }
}
