/*
 * Snapshot record backed by a local file name and exposed through SnapshotItem like server
 * snapshots.
 */
package com.obrera.library.model;

import com.activeandroid.annotation.Column;
import com.obrera.library.services.renderrealistic.RenderVariant;

import java.util.Date;

public class SnapshotLocal extends SynchronizedModel implements SnapshotItem {
    @Column(name = "folder") public long folderId = 0;
    /**
     * Stored as the variant's id and mapped back by getById; new records default to draft.
     */
    @Column(name = "render_variant") public int renderVariant = RenderVariant.DRAFT.id;
    @Column(name = "date_created") public Date dateCreated = null;

    @Column(name = "filename") public String filename = null;

    @Override
    public void setFolderId(long id) {
        folderId = id;
    }

    @Override
    public RenderVariant getRenderVariant() {
        return RenderVariant.getById(renderVariant);
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Always reported as finished, so callers treat it like a completed server snapshot.
     */
    @Override
    public int getStatus() {
        return Snapshot.STATUS_FINISHED;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
