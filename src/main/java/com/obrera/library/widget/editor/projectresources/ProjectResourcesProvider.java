/*
 * Gives each project its own history, rulers and view options. All three are created together on
 * the first request and the same instances are returned afterwards. The map is static, so every
 * provider instance shares it, and clear empties it for all of them.
 */
package com.obrera.library.widget.editor.projectresources;

import com.obrera.library.model.Project;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistory;
import com.obrera.library.widget.editor.projectresources.rulers.ProjectRulers;
import com.obrera.library.widget.editor.projectresources.viewoptions.ProjectViewOptions;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * History, rulers and view options of each project opened in this editor session, kept across
 * the switches between the 2D and 3D editors and dropped when the editor is entered anew.
 */
public class ProjectResourcesProvider {
    /**
     * Keyed by object identity, so two equal but distinct Project objects get separate resources.
     * Every access locks on the map.
     */
    private static final Map<Project, Resources> resources = new IdentityHashMap<>();

    @Inject
    protected Provider<ProjectHistory> historyProvider;

    @Inject
    public ProjectResourcesProvider() {
    }

    public static void clear() {
        synchronized (resources) {
            resources.clear();
        }
    }

    public ProjectHistory history(Project model) {
        return get(model).history;
    }

    public ProjectRulers rulers(Project model) {
        return get(model).rulers;
    }

    public ProjectViewOptions viewOptions(Project model) {
        // Only this accessor checks for null. It returns null instead of creating an entry for a
        // missing project.
        return model == null ? null : get(model).viewOptions;
    }

    private Resources get(Project model) {
        synchronized (resources) {
            Resources result = resources.get(model);
            if (result == null) {
                // The history comes from the injected provider when the entry is created. Rulers
                // and view options are created with the entry.
                resources.put(model, result = new Resources(historyProvider.get()));
            }
            return result;
        }
    }

    private static class Resources {
        final ProjectHistory history;
        final ProjectRulers rulers = new ProjectRulers();
        final ProjectViewOptions viewOptions = new ProjectViewOptions();

        Resources(ProjectHistory history) {
            this.history = history;
        }
    }
}
