/*
 * Hosts the 3D editor by handing every lifecycle, menu and back call to the injected
 * Editor3DController. The fragment's view is an empty FrameLayout, and the controller gets the
 * fragment and its saved state once the activity exists. Resume and pause wrap the superclass
 * calls: the controller resumes after the superclass and pauses before it.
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
import android.widget.FrameLayout;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.widget.editor.editor3d.Editor3DController;

import javax.inject.Inject;

import rx.Observable;

/**
 * The 3D editor screen. Its view is an empty frame that the controller's application fills on
 * every resume.
 */
public class Project3D extends FragmentController implements HasUiState {
    @Inject
    protected Editor3DController controller;

    @Override
    protected View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // No layout is inflated; the frame starts empty.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The only setup step, which gives the controller the fragment and any saved state.
        controller.setFragment(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called after super.onResume.
        controller.onResume();
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause, the reverse of the resume order.
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes into the same bundle that setFragment receives on recreation.
        controller.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        controller.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return controller.onOptionsItemSelected(item);
    }

    @Override
    public Observable<Void> onStopping() {
        // The fragment stops when the controller's observable completes.
        return controller.onStopping();
    }

    @Override
    public boolean onBackPressed() {
        return controller.onBackPressed();
    }

    @Override
    public UiState getUiState(Context context) {
        // The drawer stays locked; the floating button opens the catalog.
        return new UiState(context, 2, true);
    }
}
