/*
 * Turns a screen class, a saved bundle, a project, a shared project uri or a gallery record into
 * the fields of a ContentRequest, and build combines them. The project and record constructors
 * choose the previous request from ContentRequestHandler.getActive(), which sets where back leads.
 * The setters can override previous and title before build. The Bundle constructor reads the keys
 * that ContentRequest.createState writes, recursing into "previous".
 */
package com.obrera.library.activity.helper.event.content;

import android.os.Bundle;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.gallery.GalleryPager;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.widget.editor.helper.HelperEditor;

/**
 * Builds a ContentRequest for a screen class, a saved request, a project to edit, a read-only shared
 * project, or a gallery record.
 */
public class ContentRequestBuilder {
    private Class<? extends FragmentController> fragmentClass;
    private Bundle arguments;
    private ContentRequest previous;
    private String title;

    /**
     * The generic cast is not checked at run time, so a class that is not a FragmentController
     * goes unnoticed here.
     */
    @SuppressWarnings("unchecked")
    public ContentRequestBuilder(Class<?> fragmentClass, Bundle arguments) {
        this.fragmentClass = (Class<? extends FragmentController>) fragmentClass;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public ContentRequestBuilder(Bundle state) {
        try {
            // A stored name that no longer resolves to a class ends in a RuntimeException.
            fragmentClass = (Class<? extends FragmentController>) Class.forName(state.getString("class"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        arguments = state.getBundle("arguments");
        title = state.getString("title");
        Bundle previousState = state.getBundle("previous");
        // Recurses once per nested "previous" bundle, rebuilding the chain that createState wrote.
        previous = previousState == null ? null : new ContentRequestBuilder(previousState).build();
    }

    /**
     * Opens a project in an editor. Entering from elsewhere keeps the active screen to go back to;
     * a switch between the editors replaces the active editor and keeps its way back.
     */
    public ContentRequestBuilder(Project project, boolean editor3D, Bundle editorState, boolean enter) {
        // Delegates with no extra arguments, so arguments is a fresh bundle holding "id", "editor"
        // and the title.
        this(project.getId(), project.title, null, editor3D, editorState);
        // With no id, the editor gets the project from its title and data instead.
        if (project.getId() == null) {
            // a project not stored (new or imported while it can't be saved) goes by its data
            arguments.putString("project_title", project.title);
            // The data key is set only when there is data.
            if (project.data != null) arguments.putByteArray("project_data", project.data);
        }
        // Read at construction, so the result depends on which request is active at that moment.
        ContentRequest active = ContentRequestHandler.getActive();
        if (enter) {
            // Called only when entering from another screen, never when switching between the
            // editors.
            HelperEditor.enterEditor();
            previous = active;
        } else {
            // For example, gallery to 2D keeps the gallery as previous; switching to 3D then takes
            // the 2D request's previous, which is the gallery again. With nothing active, previous
            // is null.
            previous = active == null ? null : active.previous;
        }
    }

    public ContentRequestBuilder(Long id, String title, Bundle extraArguments, boolean editor3D, Bundle editorState) {
        // The editor3D flag alone picks the 3D or the 2D screen.
        this(editor3D ? Project3D.class : Project2D.class, new Bundle());
        if (extraArguments != null) arguments.putAll(extraArguments);
        // The id is stored as its decimal string, or as null for a project that is not stored.
        arguments.putString("id", id == null ? null : String.valueOf(id));
        arguments.putBundle("editor", editorState);
        this.title = title;
    }

    /**
     * A shared project, opened read-only from its uri.
     */
    public ContentRequestBuilder(String projectUri, String shareUri, String title, boolean editor3D, Bundle editorState) {
        // Unlike the id constructor, this one always sets read-only and leaves previous null.
        this(editor3D ? Project3D.class : Project2D.class, new Bundle());
        arguments.putString("project_uri", projectUri);
        arguments.putString("project_uri_share", shareUri);
        arguments.putString("project_title", title);
        arguments.putBoolean("project_read_only", true);
        arguments.putBundle("editor", editorState);
        this.title = title;
    }

    public ContentRequestBuilder(GalleryRecord record, GalleryRecordManager.ListFilter filter, GalleryRecord focus) {
        this(GalleryPager.class, new Bundle());
        // With a focus record, both the model and the filter center on it, and the filter is
        // rebuilt from focus.id and the given filter.
        arguments.putBundle("model", (focus == null ? record : focus).toBundle());
        arguments.putBundle("filter", (focus == null ? filter : new GalleryRecordManager.ListFilter(focus.id, filter)).toBundle());
        // entering a record keeps the active screen to go back to, as entering a project does
        previous = ContentRequestHandler.getActive();
    }

    public ContentRequestBuilder setPrevious(ContentRequest previous) {
        this.previous = previous;
        return this;
    }

    public ContentRequestBuilder setPrevious(ContentRequestBuilder previous) {
        return setPrevious(previous.build());
    }

    /**
     * Uses whatever menuManager reports as active, which may differ from
     * ContentRequestHandler.getActive().
     */
    public ContentRequestBuilder setPreviousActive(MenuManager menuManager) {
        return setPrevious(menuManager.getActiveEvent());
    }

    public ContentRequestBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ContentRequest build() {
        // The same arguments Bundle instance goes into every request built, so later changes to it
        // reach all of them.
        return new ContentRequest(fragmentClass, arguments, previous, title);
    }

    public void request() {
        build().request();
    }
}
