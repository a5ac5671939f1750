/*
 * Common view over server and local snapshots, so lists can show, move and label either kind.
 */
package com.obrera.library.model;

import com.obrera.library.services.renderrealistic.RenderVariant;

import java.util.Date;

public interface SnapshotItem {
    Long getId();
    void setFolderId(long id);
    RenderVariant getRenderVariant();
    Date getDateCreated();
    int getStatus();
    String getTitle();
}
