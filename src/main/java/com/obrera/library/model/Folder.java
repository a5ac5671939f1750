/*
 * Persisted folder row in the folders table that groups items by type and parent. It tracks both a
 * synced update date and a local one, and getDateUpdatedForUser picks between the two.
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "folders")
public class Folder extends SynchronizedModel implements SynchronizedModelWithUpdateDate {
    /**
     * These are the values for the type column; a new folder starts at TYPE_UNKNOWN (0).
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PROJECTS = 1;
    public static final int TYPE_SNAPSHOTS = 2;
    @Column(name = "title")
    public String title = null;
    @Column(name = "type")
    public int type = 0;
    @Column(name = "parent_id")
    public long parentId = 0;
    @Column(name = "date_updated")
    public Date dateUpdated = null;
    @Column(name = "date_updated_locally")
    public Date dateUpdatedLocally = null;

    /**
     * Returns the local edit date when one is set, otherwise the synced date; both may be null.
     */
    public Date getDateUpdatedForUser() {
        return dateUpdatedLocally == null ? dateUpdated : dateUpdatedLocally;
    }

    @Override
    public Date getDateUpdated() {
        return dateUpdated;
    }

    @Override
    public void setDateUpdated(Date date) {
        dateUpdated = date;
    }
}
