/*
 * Hosts the 2D editor and hands almost all of its work to HelperEditor. onActivityCreated finds
 * the editor view, restores the helper's saved state if any, wires views, motion and drag
 * listeners, and starts helper.setup with this as listener. The helper then calls loadedProject,
 * which waits for the editor to be ready, puts the project into a scene and reloads the editor.
 * Bus events are forwarded to the helper only between onResume and onPause, guarded by the
 * registered flag.
 */
package com.obrera.library.activity.fragment.projects;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.event.EditorEvent;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryGoEvent;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistoryModifiedEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The 2D plan editor screen: Editor2D driven by HelperEditor.
 */
public class Project2D extends FragmentController implements HelperEditor.Listener, HasUiState {
    @Inject
    protected HelperEditor helper;
    @Inject
    protected HelperEditorDragItem helperEditorDragItem;
    @Inject
    protected Bus bus;

    /**
     * Set in onActivityCreated; loadedProject expects it to be set already.
     */
    private Editor2D editor = null;
    /**
     * Otto throws when an object is registered twice or unregistered while not registered.
     */
    private boolean registered = false;

    @Override
    protected View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called; the menu itself comes from the helper.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_project_2d, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        // A missing arguments bundle becomes an empty one, so the helper always gets a non-null
        // bundle.
        final Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        editor = (Editor2D) view.findViewById(R.id.editor);
        if (savedInstanceState != null) {
            helper.onRestoreInstanceState(savedInstanceState);
        }
        helper.setupViews(view, false);
        helper.setEditor(editor, arguments);
        editor.setOnGenericMotionListener(helper);
        view.setOnDragListener(helperEditorDragItem.createOnDragListener(helper));
        // The empty error handler stops a failed setup from surfacing as RxJava's unhandled-error
        // exception.
        helper.setup(this, savedInstanceState, arguments, this).subscribe(aVoid -> {}, throwable -> {});
    }

    /**
     * Once the painter runs, the plan gets a scene holding the project, so a saved editor state
     * (view, selection, order) applies to it, and the helper then loads it into the editor.
     */
    @Override
    public Observable<Void> loadedProject(Project model, ItemProject item, Bundle state, boolean isReload) {
        // Captured so the lambdas below keep working on this editor instance.
        final Editor2D editor = this.editor;
        // An existing scene is reused. In the chain below, each failed wait is retried after 10 ms
        // for as long as the editor is attached, with no count limit. Once the editor is detached,
        // the error ends the chain. setProject runs after the wait, and lastOrDefault(null) turns
        // everything into a single item.
        final Scene2D scene = editor.getScene() == null ? new Scene2D() : editor.getScene();
        // The painter starts when Android gives the editor its surface, which can come after the project has
        // loaded: until then the wait is tried again, while the editor is on screen
        return editor.waitForInitialization()
                .retryWhen(errors -> errors.flatMap(e -> editor.isAttachedToWindow() ? Observable.timer(10, TimeUnit.MILLISECONDS) : Observable.<Long>error(e)))
                .concatWith(scene.setProject(item, helper.getRulers(), helper.isReadOnly()))
                .lastOrDefault(null)
                .flatMap(aVoid -> Observable.<Void>create(subscriber -> {
                    // This block is subscribed on the main thread, so setScene and reloadEditor
                    // start on the UI thread; the scene is replaced only when it differs.
                    if (editor.getScene() != scene) {
                        editor.setScene(scene);
                    }
                    // Loading items are ignored; only completion or failure of the reload matters.
                    helper.reloadEditor().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Editor.LoadingData>() {
                        @Override
                        public void onCompleted() {
                            // After the reload, the model is reported changed, as for a
                            // ProjectChangeEvent. Then one null is emitted and the observable
                            // completes, so loadedProject emits exactly once.
                            helper.projectChangedModel(null);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A reload failure ends loadedProject with the same error.
                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(Editor.LoadingData loadingData) {
                        }
                    });
                }).subscribeOn(AndroidSchedulers.mainThread()));
    }

    @Subscribe
    public void projectChanged(ProjectManager.ProjectChangeEvent event) {
        // Null means the change comes from the project itself, while history changes pass their
        // event.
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

    @Override
    protected void onResume() {
        super.onResume();
        helper.resume();
        // Registers at most once, even if onResume is called again without a pause.
        if (!registered) {
            bus.register(this);
            registered = true;
        }
    }

    @Override
    protected void onPause() {
        // The helper is paused and the bus released before the superclass pause runs.
        helper.pause();
        if (registered) {
            bus.unregister(this);
            registered = false;
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper adds its state to the same bundle that onActivityCreated later hands back to
        // helper.onRestoreInstanceState.
        helper.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        helper.onCreateOptionsMenu(getActivity(), menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onOptionsItemSelected(item);
    }

    @Override
    public Observable<Void> onStopping() {
        // Stopping lasts as long as the helper's stop observable.
        return helper.stop();
    }

    @Override
    public boolean onBackPressed() {
        // The helper alone decides whether back is consumed.
        return helper.onBackPressed();
    }

    @Override
    public UiState getUiState(Context context) {
        // The drawer stays locked; the floating button opens the catalog.
        return new UiState(context, 2, true);
    }
}
