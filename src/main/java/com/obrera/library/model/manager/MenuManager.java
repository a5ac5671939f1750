/*
 * Builds the drawer entries, maps screen classes to their title strings, and tracks the
 * ContentRequest shown now. setActive records each request as it is opened. getActiveClass,
 * goToPrevious and the title methods read that request back and fall back to Projects when nothing
 * has been opened. Reads and writes of the active request go through the synchronized getter and
 * setter.
 */
package com.obrera.library.model.manager;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.Settings;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.user.Login;
import com.obrera.library.activity.fragment.user.SignUp;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Menu;
import com.obrera.library.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The rows of the drawer and the screen shown now. Gallery rows come only with the gallery
 * enabled; an anonymous-only app, which has no profile header, gets a settings row.
 */
@Singleton
public class MenuManager {

    private final ApplicationConfiguration configuration;
    /**
     * Null until the first setActive call. It holds the last request opened, and its previous link
     * lets goToPrevious step back one screen.
     */
    private ContentRequest active = null;

    @Inject
    public MenuManager(ApplicationConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Projects and snapshots are always the first two rows. With the gallery enabled and
     * anonymous-only off the result has four rows; with both on it has five.
     */
    public Menu[] getList(User user) {
        List<Menu> list = new ArrayList<>();
        list.add(new Menu(Projects.class, R.drawable.icon_folder, 0xFF1E88E5));
        list.add(new Menu(SnapshotList.class, R.drawable.icon_photo, 0xFF43A047));
        if (configuration.enableGallery()) {
            list.add(new Menu(GalleryProjects.class, R.drawable.icon_heart, 0xFFE53935));
            list.add(new Menu(GallerySnapshots.class, R.drawable.icon_share, 0xFFFB8C00));
        }
        if (configuration.onlyAnonymous()) {
            list.add(new Menu(Settings.class, R.drawable.icon_settings, 0xFF757575));
        }
        return list.toArray(new Menu[list.size()]);
    }

    public String getTitle(Context context, Menu menu) {
        // A menu's custom title resource wins. Otherwise the title comes from its screen class,
        // which is null for any class getFragmentTitle does not list.
        return menu.customTitle != null ? context.getString(menu.customTitle) : getFragmentTitle(context, menu.fragmentClass);
    }

    public Class<? extends FragmentController> getDefaultFragmentClass() {
        return Projects.class;
    }

    public synchronized ContentRequest getActiveEvent() {
        return active;
    }

    public synchronized void setActive(ContentRequest event) {
        active = event;
    }

    /**
     * The screen shown now, or the default one before any.
     */
    public Class<? extends FragmentController> getActiveClass() {
        ContentRequest event = getActiveEvent();
        // The request is read once through the synchronized getter, so the null check and the
        // dereference see the same value.
        return event == null ? getDefaultFragmentClass() : event.content.fragmentClass;
    }

    /**
     * Opens the screen the active one came from, or the default screen.
     */
    public void goToPrevious() {
        ContentRequest event = getActiveEvent();
        // When there is no previous request, for example on the first screen, a new request for
        // the default Projects screen is built and sent.
        if (event != null && event.previous != null) {
            event.previous.request();
        } else {
            new ContentRequestBuilder(getDefaultFragmentClass(), null).request();
        }
    }

    /**
     * The request's own title, else its screen's.
     */
    public String getContentRequestTitle(Context context, ContentRequest event) {
        // A null event gives null; otherwise an explicit title on the request overrides the
        // screen's own title.
        return event == null ? null : event.title != null ? event.title : getFragmentTitle(context, event.content.fragmentClass);
    }

    public String getFragmentActiveTitle(Context context) {
        return getContentRequestTitle(context, getActiveEvent());
    }

    private String getFragmentTitle(Context context, Class<?> fragmentClass) {
        // Zero marks "no title". Login and SignUp get titles even though they are not drawer rows,
        // and any other class yields null.
        int title = 0;
        if (Projects.class.equals(fragmentClass)) {
            title = R.string.menu_projects;
        } else if (SnapshotList.class.equals(fragmentClass)) {
            title = R.string.menu_snapshots;
        } else if (GalleryProjects.class.equals(fragmentClass)) {
            title = R.string.menu_gallery_projects;
        } else if (GallerySnapshots.class.equals(fragmentClass)) {
            title = R.string.menu_gallery_snapshots;
        } else if (Settings.class.equals(fragmentClass)) {
            title = R.string.menu_settings;
        } else if (Login.class.equals(fragmentClass)) {
            title = R.string.login;
        } else if (SignUp.class.equals(fragmentClass)) {
            title = R.string.sign_up;
        }
        return title == 0 ? null : context.getString(title);
    }
}
