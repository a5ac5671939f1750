package com.obrera.library.activity.fragment.dialog.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.textspan.SpanUtils;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class SnapshotSetupComplete extends Message {

    @Inject
    protected MenuManager menuManager;
    @Inject
    protected Bus bus;
    @Inject
    protected SnapshotManager snapshotManager;

    /**
     * Both flags are read once, in onDismiss, where goToSnapshotList takes precedence: if it is
     * true, share is ignored and no back navigation happens.
     */
    private boolean goToSnapshotList = false;
    private boolean share = false;

    @Override
    protected CharSequence getMessage(ViewGroup root) {
        // The visible text is set in createContentView from the resource id held in the custom
        // data.
        return "";
    }

    @Override
    protected void setup(ViewGroup root) {
        super.setup(root);

        // The base layout's save button is reused as Share; it sets a flag and the share itself
        // happens in onDismiss.
        Button buttonShare = root.findViewById(R.id.button_save);
        Button buttonClose = root.findViewById(R.id.button_cancel);
        buttonClose.setText(R.string.close);

        buttonShare.setVisibility(View.VISIBLE);
        buttonShare.setText(R.string.share);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share = true;
                dismiss();
            }
        });
    }

    @Override
    protected View createContentView(ViewGroup root, Bundle savedInstanceState) {

        View view = super.createContentView(root, savedInstanceState);
        TextView viewMessage = view.findViewById(R.id.text);

        viewMessage.setLinksClickable(true);
        viewMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // A mask of 0 turns off automatic link detection, so the links in the text come only from
        // SpanUtils.
        viewMessage.setAutoLinkMask(0);
        viewMessage.setText(SpanUtils.setClickListenersOnLinks(root.getContext().getString((Integer) ((Object[]) getCustomData())[0]), url -> {
            switch (url) {
                case "p5d://snapshots":
                    goToSnapshotList = true;
                    dismiss();
                    break;
            }
        }, null, true));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (goToSnapshotList) {

            new ContentRequestBuilder(
                    com.obrera.library.activity.fragment.snapshots.SnapshotList.class,
                    null
            ).request();

        } else {

            if (share) {
                // Element 1 of the custom data is the snapshot to share.
                bus.post(new ShareEvent(getContext(), (SnapshotItem) ((Object[]) getCustomData())[1]));
            }
            menuManager.goToPrevious();
        }
    }

    /**
     * The array order here, message first and snapshot second, is the order the casts elsewhere in
     * this class rely on.
     */
    public static void show(Bus bus, @StringRes int message, SnapshotItem snapshot) {

        bus.post(new DialogEvent<>(SnapshotSetupComplete.class, null, null,  new Object[] {message, snapshot}));
    }
}
