/*
 * Controls what the main activity shows: which controller fills the content container, whether a
 * main-menu drawer goes with it, and which dialogs open. Content changes arrive as ContentRequest
 * events on the Otto bus or through setActiveFragment. When an old content fragment exists, the
 * swap waits for its onStopping observable and is parked in onResumeContent, which is applied only
 * while resumed. The expected order is onCreate, then onStart, which acts once per onCreate to
 * restore or choose the active request, then resume and pause, which register on the bus and hand
 * control to contentRequestHandler. The active request is saved under "activeEvent".
 */
package com.obrera.library.activity.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.view.View;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.DialogWithAutoSetup;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.activity.fragment.menu.MainMenu;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.user.LicenseCheck;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.event.content.ContentRequestHandler;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.StatisticsManager;
import com.obrera.library.services.Keyboard;
import com.obrera.library.services.utility.RxUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class HelperFragment {

    /**
     * The single tag under which dialogs are shown and looked up.
     */
    public static final String TAG_DIALOG = "dialog";

    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;
    @Inject
    protected UserManager userManager;
    @Inject
    protected StatisticsManager statisticsManager;
    @Inject
    protected ApplicationConfiguration configuration;
    @Inject
    protected ContentRequestHandler contentRequestHandler;

    private Main activity;
    private FragmentManager fragmentManager;
    private HelperUI helperUI;
    /**
     * Gates applying a deferred swap; a swap that completes while paused waits for resume.
     */
    private boolean resumed = false;
    /**
     * Keeps bus register and unregister calls balanced across repeated resume and pause calls.
     */
    private boolean registered = false;

    /**
     * A pending content swap; while it is non-null, setActiveFragment drops every new request.
     */
    private Pair<FragmentControllerProxy, ContentRequest> onResumeContent = null;
    /**
     * Makes onStart act only on the first call after each onCreate.
     */
    private boolean executeOnStart = false;

    /**
     * resetFragments reconnects fragments the fragment manager has restored after the activity was
     * recreated.
     */
    public void onCreate(Main activity, HelperUI helperUI) {
        this.resumed = true;
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.helperUI = helperUI;

        activity.findViewById(R.id.action_button).setVisibility(View.GONE);
        activity.findViewById(R.id.action_button_preloader).setVisibility(View.GONE);

        resetFragments();

        executeOnStart = true;
    }

    /**
     * With no saved state it shows the default content. Otherwise the request comes from
     * menuManager first, then from the saved bundle, then from the default. A surviving content
     * fragment is rebuilt with its own saved state only if it or the drawer is empty; otherwise it
     * is just marked active again.
     */
    public void onStart(Bundle savedInstanceState) {
        if(!executeOnStart){
            return;
        }
        executeOnStart = false;

        if (savedInstanceState == null) {
            ContentRequest event = createDefaultContentChangeRequestEvent();
            setActiveFragment(event);
        } else {
            ContentRequest activeEvent = menuManager.getActiveEvent();

            Bundle activeEventFromSavedInstanceState = savedInstanceState.containsKey("activeEvent") ? savedInstanceState.getBundle("activeEvent") : null;
            if (activeEvent == null) {
                if (activeEventFromSavedInstanceState != null) {
                    activeEvent = new ContentRequestBuilder(activeEventFromSavedInstanceState).build();
                } else {
                    activeEvent = createDefaultContentChangeRequestEvent();
                }
            }
            FragmentControllerProxy activeContent = getActiveFragment();
            FragmentControllerProxy activeDrawer = getDrawerFragment();
            if (activeContent != null) {
                menuManager.setActive(activeEvent);
                if (activeContent.isEmpty() || (activeDrawer != null && activeDrawer.isEmpty())) {
                    setActiveFragment(activeEvent, activeContent.getSavedInstanceState());
                }
            } else {
                setActiveFragment(activeEvent);
            }
            helperUI.reset();
        }
    }

    private ContentRequest createDefaultContentChangeRequestEvent() {
        // Licensing type 0, or a user paid by license, gets the menu default; everyone else gets
        // LicenseCheck.
        Class<? extends FragmentController> fragmentClass = configuration.licensingType() == 0 || userManager.getIsPaidByLicense() ? menuManager.getDefaultFragmentClass() : LicenseCheck.class;
        return new ContentRequestBuilder(fragmentClass, null).build();
    }

    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        ContentRequest activeEvent = menuManager.getActiveEvent();
        if (activeEvent != null) {
            outState.putBundle("activeEvent", activeEvent.createState());
        }
    }

    /**
     * setupActiveFragmentScreenResume applies any swap that finished while paused.
     */
    public void resume() {
        resumed = true;

        if (!registered) {
            registered = true;
            bus.register(this);
        }
        setupActiveFragmentScreenResume();

        contentRequestHandler.resume(this);
    }

    public void pause() {
        contentRequestHandler.pause();

        resumed = false;

        if(registered) {
            registered = false;
            bus.unregister(this);
        }
    }

    @Subscribe
    public void contentChangeRequest(ContentRequest event) {
        setActiveFragment(event);
    }

    /**
     * A logout only refreshes the options menu, while a login requests the default content
     * fragment.
     */
    @Subscribe
    public void userAuthorizationChange(UserManager.UserLoginEvent event) {
        if (userManager.getLoggedIn() == null) {
            activity.invalidateOptionsMenu();
        } else {
            new ContentRequestBuilder(menuManager.getDefaultFragmentClass(), null).request();
        }
    }

    @Subscribe
    public void dialog(DialogEvent event) {
        if(event.lowPriority && getDialogFragment() != null){
            waitAndOpen(event);
        }else {
            try {
                event.createDialogFragment().show(fragmentManager, TAG_DIALOG);
                statisticsManager.trackScreen(event.fragmentClass);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Polls once a second until no fragment has the dialog tag, then calls dialog again. That call
     * checks once more, so a dialog that appeared in the meantime starts another wait. Errors from
     * the wait are ignored.
     */
    private void waitAndOpen(DialogEvent event) {
        RxUtils.<Void>backgroundNewThread(subscriber -> {
            while(getDialogFragment() != null){
                try {
                    Thread.sleep(1000l);
                } catch (InterruptedException e) {}
            }

            subscriber.onNext(null);
            subscriber.onCompleted();
        }).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Void aVoid) {
                dialog(event);
            }
        });
    }

    private FragmentControllerProxy getActiveFragment() {
        // The cast assumes the content container holds only FragmentControllerProxy instances; the
        // fragment manager is null before onCreate.
        return this.fragmentManager == null ? null : (FragmentControllerProxy) this.fragmentManager.findFragmentById(R.id.content);
    }

    private FragmentControllerProxy getDrawerFragment() {
        return this.fragmentManager == null ? null : (FragmentControllerProxy) this.fragmentManager.findFragmentById(R.id.drawer);
    }

    private Fragment getDialogFragment() {
        return this.fragmentManager == null ? null : this.fragmentManager.findFragmentByTag(TAG_DIALOG);
    }

    /**
     * After recreation this restores the UI state of the existing content fragment and re-injects
     * the surviving dialog.
     */
    private void resetFragments() {
        FragmentControllerProxy activeFragment = getActiveFragment();
        if(activeFragment != null ) {
            UiState state = activeFragment.getUiState(activity);
            if (state != null) {
                UiState.setActive(state);
            }
        }

        Fragment activeDialog = getDialogFragment();
        if (activeDialog != null) {
            Application.inject(activeDialog);
        }
    }

    public void setActiveFragment(ContentRequest event) {
        setActiveFragment(event, null);
    }


    /**
     * The old fragment is reused only for the same controller class and the very same arguments
     * Bundle instance; an equal but separate bundle builds a new fragment. When a different
     * fragment replaces an existing one, the swap is parked and applied after onStopping either
     * completes or fails. If the activity is paused by then, resume applies it.
     */
    private void setActiveFragment(ContentRequest event, Bundle savedInstanceState) {
        if (event == null || onResumeContent != null) {
            return;
        }

        FragmentControllerProxy fragmentNew;
        FragmentControllerProxy fragmentOld = getActiveFragment();
        if(fragmentOld != null && fragmentOld.contentInstanceOf(event.content.fragmentClass) && fragmentOld.getArguments() == event.content.arguments){
            fragmentNew = fragmentOld;
        } else {
            fragmentNew = FragmentControllerProxy.factory(event.content.fragmentClass, event.content.arguments, savedInstanceState);
        }

        if (fragmentNew != fragmentOld && fragmentOld != null) {
            onResumeContent = new Pair<>(fragmentNew, event);
            fragmentOld.onStopping().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    setupActiveFragmentScreenResume();
                }

                @Override
                public void onError(Throwable e) {
                    onCompleted();
                }

                @Override
                public void onNext(Void aVoid) { }
            });
        } else {
            setupActiveFragmentScreen(fragmentNew, event);
        }

        Fragment oldDialogFragment = getDialogFragment();
        // Any navigation removes an open dialog unless it is a DialogWithAutoSetup.
        if(oldDialogFragment != null && !(oldDialogFragment instanceof DialogWithAutoSetup)) {
            removeFragment(oldDialogFragment);
        }

        // The screen is tracked right away, even when the swap itself is deferred.
        statisticsManager.trackScreen(event.content.fragmentClass);
    }

    private void setupActiveFragmentScreenResume() {
        if(!resumed || onResumeContent == null){
            return;
        }

        // Cleared before the setup so that the setup is not blocked by its own pending entry.
        Pair<FragmentControllerProxy, ContentRequest> dataForResume = onResumeContent;
        onResumeContent = null;

        setupActiveFragmentScreen(dataForResume.first, dataForResume.second);
    }

    private void setupActiveFragmentScreen(FragmentControllerProxy fragment, ContentRequest event) {
        UiState contentUi = fragment.getUiState(activity);
        // A controller with no UI state of its own gets a fresh UiState.
        if (contentUi == null) contentUi = new UiState(activity);
        UiState.setActive(contentUi);
        setupActiveFragment(fragment, event);
    }

    private void setupActiveFragment(FragmentControllerProxy fragment, ContentRequest event) {
        // Subscribes before the commit; once the fragment starts, the menu is refreshed and
        // main_content is made visible on a posted message.
        fragment.onStarted().subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() { }

            @Override
            public void onError(Throwable e) { }

            @Override
            public void onNext(Void aVoid) {
                activity.invalidateOptionsMenu();
                activity.findViewById(R.id.main_content).post(() -> {
                    View content = activity.findViewById(R.id.main_content);
                    if (content != null) {
                        content.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) Keyboard.setVisible(focusedView, false);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.content, fragment);

        createFragmentDrawer(transaction, event);

        // Menu state and helperUI are updated before the commit, so both describe the new request.
        menuManager.setActive(event);
        helperUI.setup(event);

        try {
            transaction.commit();
        } catch (IllegalStateException ex) {
            // The proxy class is added to the message of an IllegalStateException thrown by
            // commit.
            throw new RuntimeException(fragment.getClass() + ", " + ex.getMessage());
        }

        helperUI.reset();
    }

    /**
     * Any old drawer is hidden and removed in the same transaction. isAssignableFrom is true only
     * when the requested class is Projects, SnapshotList, GallerySnapshots or GalleryProjects, or
     * a supertype of one of them. So a Projects request gets a MainMenu drawer, but a subclass of
     * Projects gets none.
     */
    private void createFragmentDrawer(FragmentTransaction transaction, ContentRequest event) {
        Fragment fragmentDrawerOld = fragmentManager.findFragmentById(R.id.drawer);
        if (fragmentDrawerOld != null && fragmentDrawerOld instanceof FragmentControllerProxy) {
            ((FragmentControllerProxy) fragmentDrawerOld).hide();
            transaction.remove(fragmentDrawerOld);
        }
        Class<? extends FragmentController> clazz = event.content.fragmentClass;
        if (clazz.isAssignableFrom(Projects.class) ||
                clazz.isAssignableFrom(SnapshotList.class) ||
                clazz.isAssignableFrom(GallerySnapshots.class) ||
                clazz.isAssignableFrom(GalleryProjects.class)
                ) {
            transaction.replace(R.id.drawer, FragmentControllerProxy.factory(MainMenu.class, null, null));
        }
    }

    public boolean onBackPressed() {
        // Returns false when there is no content fragment; otherwise the content fragment decides.
        FragmentControllerProxy content = getActiveFragment();
        return content != null && content.onBackPressed();
    }
}
