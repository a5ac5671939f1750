/*
 * Holds a project's current view options, initialised to the builder defaults.
 */
package com.obrera.library.widget.editor.projectresources.viewoptions;

public class ProjectViewOptions{
    public ViewOptions viewOptions = new ViewOptions.Builder().build();
}
