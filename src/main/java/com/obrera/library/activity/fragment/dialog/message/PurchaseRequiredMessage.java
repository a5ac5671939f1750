/*
 * Shows a dialog telling the user that a purchase is needed to save the project, with purchase and
 * cancel buttons. The static show() packs the editor state and two flags into a Bundle and posts a
 * DialogEvent on the Otto bus, and the button listeners read those flags back from getArguments().
 * Purchase closes the dialog and posts a catalog PurchaseEvent carrying saveToFile. Cancel closes
 * the dialog and, if goBackOnClose is set, steps back through menuManager.
 */
package com.obrera.library.activity.fragment.dialog.message;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.payments.ProductSkuType;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class PurchaseRequiredMessage extends Message {

    @Inject
    protected Bus bus;
    @Inject
    protected MenuManager menuManager;

    @Override
    protected CharSequence getMessage(ViewGroup root) {

        return Html.fromHtml(getString(R.string.purchase_required_to_save_project));
    }

    @Override
    protected void setup(ViewGroup root) {

        Button button = root.findViewById(R.id.button_save);
        button.setText(R.string.purchase);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The empty result is sent before the purchase request is posted on the bus.
                sendResultOnce(null);

                Bundle arguments = getArguments();
                bus.post(new PurchaseEvent(ProductSkuType.TYPE_CATALOG, null,
                        arguments.getBoolean("saveToFile")));
            }
        });

        root.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any IllegalStateException raised while closing or navigating back is caught and
                // dropped, so a cancel tap never propagates it.
                try {

                    sendResultOnce(null);

                    if (getArguments().getBoolean("goBackOnClose")) {

                        menuManager.goToPrevious();
                    }

                } catch (IllegalStateException ignored){}
            }
        });
    }

    /**
     * The keys written here, "saveToFile" and "goBackOnClose", must match the keys the click
     * listeners read from getArguments().
     */
    public static void show(@NonNull Bus bus, Bundle editorState, boolean saveToFile, boolean goBackOnClose) {

        Bundle arguments = new Bundle();
        arguments.putBundle("editor", editorState);
        arguments.putBoolean("saveToFile", saveToFile);
        arguments.putBoolean("goBackOnClose", goBackOnClose);

        bus.post(new DialogEvent<>(PurchaseRequiredMessage.class, arguments, null, null));
    }
}
