/*
 * Launches Main, opens the user catalog from the side menu, and waits for the purchase dialog to
 * show the store's prices. It then clicks one price. Because the purchase cannot be set up, the
 * test expects an error toast, a user who is still unpaid, and a dialog that stays open.
 */
package com.obrera.library.model.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.obrera.library.AppTest;
import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.MainStart;
import com.obrera.library.activity.fragment.dialog.purchase.PurchaseDialog;
import com.obrera.library.activity.fragment.menu.MainMenuAdapter;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentManagerTest extends AppTest {

    @Test
    public void fullCatalogListsTheStoreProductsAndBuyingEndsUnpaid() throws Exception {
        Main main = MainStart.launch().get();
        UserManager users = field(Application.inject(new PurchaseDialog()), "userManager");
        ListView menu = main.findViewById(R.id.list_menu);
        int row = 0;
        // Finds the first simple menu row whose data is the user-catalog type. The cast runs only
        // after instanceof has passed, because || stops at the first true test.
        while (!(menu.getAdapter().getItem(row) instanceof MainMenuAdapter.MenuItemSimple)
                || (Integer) ((MainMenuAdapter.MenuItemSimple) menu.getAdapter().getItem(row)).data != MainMenuAdapter.ITEM_VIEW_TYPE_USER_CATALOG) row++;
        // Clicks with the row's own view and position, as a tap on the list would.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);

        // the catalog and snapshot tabs list the store's products at its prices
        waitFor(() -> price(main, "$19.99") != null && price(main, "$4.99") != null);
        ((View) price(main, "$19.99").getParent()).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Could not setup purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(users.getIsPaidFromAnySource(users.getLoggedIn()));
        assertNotNull("the dialog stays open", MainStart.dialog(main));
    }

    private static Button price(Main main, String price) {
        DialogFragment dialog = (DialogFragment) MainStart.dialog(main);
        // Returns null until the dialog fragment and its Dialog exist, so waitFor can poll before
        // the dialog opens.
        return dialog == null || dialog.getDialog() == null ? null
                : MainStart.find(dialog.getDialog().getWindow().getDecorView(), Button.class, button -> price.equals(button.getText().toString()));
    }
}
