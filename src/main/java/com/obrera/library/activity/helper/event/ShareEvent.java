/*
 * Describes content to share, and handle launches the system share chooser for it. The
 * constructors choose the subject, shared URI string and chooser title from a gallery record,
 * snapshot item or project. Only a local snapshot adds a file attachment; other content is shared
 * as text.
 */
package com.obrera.library.activity.helper.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.obrera.library.R;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.services.share.PublicFileProvider;

public class ShareEvent implements EventWithHandler {
    public final String uri;
    private final String subject;
    public final SnapshotLocal snapshot;
    private final String shareDialogTitle;

    public ShareEvent(Context context, GalleryRecord model) {
        this(context.getString(R.string.subject_gallery_idea), model.getUri(), null, context.getString(R.string.share));
    }

    public ShareEvent(Context context, SnapshotItem model) {
        // An item that is a Snapshot shares its image URI, and any other SnapshotItem shares the
        // store-page string formatted with the package name. The item is kept for attachment only
        // when it is a SnapshotLocal.
        this(context.getString(R.string.subject_share_snapshot), model instanceof Snapshot ? ((Snapshot) model).getImageUri() : context.getString(R.string.uri_play_store_app, context.getPackageName()), model instanceof SnapshotLocal ? (SnapshotLocal) model : null, context.getString(R.string.title_share_project));
    }

    public ShareEvent(Context context, Project model, ProjectManager projectManager) {
        this(context, model.title, projectManager.getProjectUri(model));
    }

    public ShareEvent(Context context, String title, String uri) {
        this(context.getString(R.string.subject_share_project, title), uri, null, context.getString(R.string.title_share_project));
    }

    public ShareEvent(String subject, String uri, SnapshotLocal snapshot, String shareDialogTitle) {
        this.subject = subject;
        this.uri = uri;
        this.shareDialogTitle = shareDialogTitle;
        this.snapshot = snapshot;
    }

    @Override
    public void handle(Activity activity) {
        // Builds an ACTION_SEND intent typed text/plain unless a snapshot file is attached.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        String mime = "text/plain";
        if (snapshot != null) {
            intent.putExtra(Intent.EXTRA_STREAM, PublicFileProvider.getUri(activity, snapshot));
            // The MIME type comes from the file name's extension; for example, "shot.png" gives
            // "image/png".
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(snapshot.filename));
        }
        intent.setType(mime);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The URI goes into EXTRA_TEXT even when a file is attached, so receivers get both.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, uri);

        activity.startActivity(Intent.createChooser(intent, shareDialogTitle));
    }
}
