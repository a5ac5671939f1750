/*
 * Hosts the libGDX 3D editor inside a Project3D fragment's view and forwards fragment lifecycle,
 * menu and event-bus events to HelperEditor. setup must be called once, after the fragment's view
 * exists: it builds the GDX application, inflates the layout, wires the helper and editor
 * together, and hands the editor the observable returned by helper.setup. Through the
 * HelperEditor.Listener callback, loadedProject waits for the scene on a background thread, then
 * on the main thread applies a default camera position once and reloads the editor. Bus
 * registration is switched by onResume and onPause, and the fragment is held weakly so that view
 * and activity lookups return null once it is gone.
 */
package com.obrera.library.widget.editor.editor3d;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.services.utility.RxUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.event.EditorEvent;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryGoEvent;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryModifiedEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class Editor3DApplication implements HelperEditor.Listener {
    @Inject
    protected Editor3D editor;
    @Inject
    protected HelperEditor helper;
    @Inject
    protected HelperEditorDragItem helperEditorDragItem;
    @Inject
    protected Bus bus;

    /**
     * Stays true only while there is no restored state, no saved "editor_state" and no default
     * position applied yet; the first loaded project then applies the default position and clears
     * the flag.
     */
    private boolean useDefaultPosition = true;
    private boolean registered = false;
    /**
     * Starts as an empty reference so that getView and getActivity return null before setup runs.
     */
    private WeakReference<Project3D> fragment = new WeakReference<>(null);
    private AndroidApplicationCompatible applicationGdx = null;

    /**
     * Requests 8 bits for each RGBA channel, 2 multisample samples for antialiasing and a 24-bit
     * depth buffer.
     */
    private AndroidApplicationConfiguration createGdxConfig() {
        final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.r = 8;
        config.g = 8;
        config.b = 8;
        config.a = 8;
        config.numSamples = 2;
        config.depth = 24;
        return config;
    }

    /**
     * Throws RuntimeException if the fragment has no view yet or if this instance was already set
     * up, so each instance can host only one GDX application; it returns this for chaining.
     */
    public Editor3DApplication setup(final Project3D fragment, final Bundle instanceState) {
        final ViewGroup container = (ViewGroup) fragment.getView();

        if (container == null) {
            throw new RuntimeException("Fragment view not created");
        }

        if (applicationGdx != null) {
            throw new RuntimeException("Application already created");
        }

        // Clears whatever the container held before, so the inflated editor layout becomes its
        // only child.
        container.removeAllViews();
        this.fragment = new WeakReference<>(fragment);

        // A restored state already carries the view the user had, so the default camera position
        // must not overwrite it.
        if (instanceState != null) {
            helper.onRestoreInstanceState(instanceState);
            useDefaultPosition = false;
        }

        applicationGdx = new AndroidApplicationCompatible(fragment.getActivity(), editor, createGdxConfig());
        // Routes the GDX input's generic motion events to the helper.
        applicationGdx.getInput().addGenericMotionListener(helper);

        // Inflated with attachToRoot false so that the GDX view can be placed into its editor slot
        // before the whole layout is added to the container.
        final View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.fragment_project_3d, container, false);
        ((ViewGroup) view.findViewById(R.id.editor)).addView(applicationGdx.getView());

        container.addView(view);
        helper.setupViews(view, true);
        editor.setHelper(helper);

        final Bundle arguments = fragment.getArguments();
        helper.setEditor(editor, arguments);

        // Saved editor state passed in the fragment arguments also counts as an existing position,
        // so the default is skipped in that case too.
        if (arguments.containsKey("editor")) {
            final Bundle editor = arguments.getBundle("editor");

            if (editor != null && editor.containsKey("editor_state")) {
                useDefaultPosition = false;
            }
        }


        view.setOnDragListener(helperEditorDragItem.createOnDragListener(helper));
        // Passes this as the listener, which is how helper.setup later reaches loadedProject.
        editor.setSetupObservable(helper.setup(fragment, instanceState, fragment.getArguments(), this));

        return this;
    }

    @Override
    public Observable<Void> loadedProject(Project project, ItemProject item, Bundle state, boolean reload) {
        return RxUtils.background(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // Blocks until the scene is available, which is why this step goes through
                // RxUtils.background and not the main thread.
                editor.waitForScene();

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<Void, Observable<Void>>() {
            @Override
            public Observable<Void> call(Void aVoid) {
                return Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(final Subscriber<? super Void> subscriber) {
                        onProjectLoaded(subscriber);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread());
            }
        });
    }

    /**
     * If the fragment or its view is gone, nothing is emitted to the subscriber.
     */
    private void onProjectLoaded(final Subscriber<? super Void> subscriber) {
        if (getView() != null) {
            if (useDefaultPosition) {
                useDefaultPosition = false;
                editor.setDefaultPosition(helper.getDefaultPosition());
            }

            // The LoadingData values are ignored; only completion matters, after which the model
            // is refreshed with a null change event and the outer subscriber emits once and
            // completes.
            helper.reloadEditor().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Editor.LoadingData>() {
                @Override
                public void onCompleted() {
                    helper.projectChangedModel(null);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    // Reload failures reach the observable returned by loadedProject.
                    subscriber.onError(e);

                }

                @Override
                public void onNext(Editor.LoadingData loadingData) {

                }
            });
        }
    }

    private View getView() {
        final Project3D fragment = this.fragment.get();
        return fragment == null ? null : fragment.getView();
    }

    private Activity getActivity() {
        final Project3D fragment = this.fragment.get();
        return fragment == null ? null : fragment.getActivity();
    }

    /**
     * Bus handlers receive events only between onResume and onPause, while this object is
     * registered.
     */
    @Subscribe
    public void projectChanged(final ProjectManager.ProjectChangeEvent event) {
        helper.projectChangedModel(null);
    }

    @Subscribe
    public void subscribeEditorEvent(EditorEvent event) {
        helper.editorEvent(event);
    }

    @Subscribe
    public void subscribeProjectHistory(ProjectHistoryGoEvent event) {
        helper.historyGo(event);
    }

    @Subscribe
    public void subscribeHistoryModified(ProjectHistoryModifiedEvent event) {
        helper.projectChangedModel(event);
    }

    @Subscribe
    public void subscribeGlobalSettingChanged(GlobalSettingsManager.ChangedEvent event) {
        editor.globalSettingChanged();
    }

    /**
     * Lifecycle
     */

    public void onSaveInstanceState(Bundle bundle) {
        helper.onSaveInstanceState(bundle);
    }

    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        helper.onCreateOptionsMenu(getActivity(), menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onOptionsItemSelected(item);
    }

    /**
     * Hides the GDX editor view before the helper stops.
     */
    public Observable<Void> onStopping() {
        final View editor = getView();

        if (editor != null) {
            editor.findViewById(R.id.editor).setVisibility(View.GONE);
        }

        return helper.stop();
    }

    public void onResume() {
        helper.resume();

        // The flag keeps register and unregister paired, since Otto's unregister throws for an
        // object that is not registered.
        if (!registered) {
            bus.register(this);
            registered = true;
        }
    }

    public void onPause() {
        helper.pause();

        if (registered) {
            bus.unregister(this);
            registered = false;
        }
    }

    public boolean onBackPressed() {
        // Returns false when no helper was injected, so the caller handles the back press itself.
        return helper != null && helper.onBackPressed();
    }
}
