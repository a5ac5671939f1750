/*
 * An ActiveAndroid row for a synchronized project. Besides the shared sync fields it stores the
 * title, the data bytes and the folder. It keeps a data-modified flag separate from the general
 * one, and both are cleared by ManagerHelper on an upload reply. It also keeps two dates: the
 * server's update date, read from udate, and a local edit date that takes priority for display.
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A stored project: its title, the project JSON in data and the folder it sits in (0 for none).
 */
@Table(name = "projects")
public class Project extends SynchronizedModel implements SynchronizedModelWithUpdateDate {
    @Column(name = "title")
    public String title = null;
    @Column(name = "data")
    public byte[] data = null;
    @Column(name = "folder")
    public long folderId = 0;
    /**
     * Tracks data edits apart from modifiedLocally. Both flags are cleared together on an upload
     * reply.
     */
    @Column(name = "modified_locally_data")
    public boolean modifiedLocallyData = false;
    @Column(name = "date_updated")
    public Date dateUpdated = null;
    @Column(name = "date_updated_locally")
    public Date dateUpdatedLocally = null;

    public Project() {
    }

    /**
     * A copy of the stored fields without the row id, so saving it adds a new row.
     */
    public Project(Project project) {
        // Copies the shared synchronized fields. The data array itself is shared with the source,
        // not duplicated.
        super(project);
        title = project.title;
        data = project.data;
        folderId = project.folderId;
        modifiedLocallyData = project.modifiedLocallyData;
        dateUpdated = project.dateUpdated;
        dateUpdatedLocally = project.dateUpdatedLocally;
    }

    public Date getDateUpdatedForUser() {
        // Shows the local edit date when one is set, else the server's update date.
        return dateUpdatedLocally == null ? dateUpdated : dateUpdatedLocally;
    }

    @Override
    public Date getDateUpdated() {
        // The server's date, which ManagerHelper sets from udate through setDateUpdated.
        return dateUpdated;
    }

    @Override
    public void setDateUpdated(Date date) {
        dateUpdated = date;
    }
}
