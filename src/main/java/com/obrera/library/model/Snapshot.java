/*
 * Server-backed snapshot record for a project render, with status codes, a draft flag and folder
 * placement. getImageUri builds and caches the image address from projectUid, number, draft,
 * status and creation date. getRenderVariant maps draft and status to a variant, and setFolderId
 * records each move in folderChanged.
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.obrera.library.services.renderrealistic.RenderVariant;

import java.util.Date;

public class Snapshot extends SynchronizedModel implements SnapshotItem {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_STORED = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_IN_PROGRESS = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_ERROR = 5;

    @Column(name = "task") public long taskId = 0;
    @Column(name = "folder") public long folderId = 0;
    @Column(name = "folder_changed") public boolean folderChanged = false;
    @Column(name = "number") public long number = 0;
    @Column(name = "width") public int width = 0;
    @Column(name = "draft") public boolean draft = false;
    @Column(name = "status") public int status = 0;
    @Column(name = "project_uid") public String projectUid = null;
    @Column(name = "date_created") public Date dateCreated = null;

    /**
     * project is not a column; it only feeds getTitle.
     */
    public Project project = null;
    /**
     * These hold the cached uri plus the status and draft values it was built with.
     */
    private String snapshotImageUri = null;
    private int statusOld = 0;
    private boolean draftOld = false;

    public Snapshot() {
    }

    /**
     * Copies the persisted fields except folderChanged. project and the cached uri start empty, so
     * the uri is rebuilt on first use.
     */
    public Snapshot(Snapshot snapshot) {
        super(snapshot);
        taskId = snapshot.taskId;
        folderId = snapshot.folderId;
        number = snapshot.number;
        width = snapshot.width;
        draft = snapshot.draft;
        status = snapshot.status;
        projectUid = snapshot.projectUid;
        dateCreated = snapshot.dateCreated;
    }

    public String getImageUri() {
        // rebuilt only when the cached uri is missing or draft/status changed since it was built
        if (snapshotImageUri == null || statusOld != status || draftOld != draft) {
            // projectUid must be non-null and at least ten characters long, or substring throws.
            // Example: uid abcdefghijk with number 3 gives /files/s/abcde/fghij/abcdefghijk_3.jpg
            // before the query. The base comes from a system property with a fallback.
            snapshotImageUri = System.getProperty("obrera.files.url", "https://files.example") + "/files/s/"
                    + projectUid.substring(0, 5) + "/"
                    + projectUid.substring(5, 10) + "/"
                    + projectUid + "_" + number + ".jpg"
                    + "?draft=" + (draft ? 1 : 0)
                    + "&finished=" + (status == Snapshot.STATUS_FINISHED ? 1 : 0)
                    + "&cdate=" + (dateCreated == null ? 0 : dateCreated.getTime());

            statusOld = status;
            draftOld = draft;
        }

        return snapshotImageUri;
    }

    @Override
    public void setFolderId(long id) {
        folderId = id;
        folderChanged = true;
    }

    @Override
    public RenderVariant getRenderVariant() {
        // Draft wins over finished; any other state yields null.
        return draft ? RenderVariant.DRAFT : status == Snapshot.STATUS_FINISHED ? RenderVariant.HD : null;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getTitle() {
        return project != null ? project.title : null;
    }
}
