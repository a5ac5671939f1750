package com.obrera.library.activity.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.MainTest;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.about.About;
import com.obrera.library.activity.fragment.dialog.about.SupportView;
import com.obrera.library.activity.helper.event.DialogEvent;

import android.widget.EditText;

import org.junit.Test;

public class DialogsTest extends MainTest {

    @Test
    public void supportFormRefusesBadEmailAndSendsGoodRequest() throws Exception {
        bus().post(new DialogEvent<>(About.class));
        waitFor(() -> dialog() != null && find(dialog().getDialog().getWindow().getDecorView(), SupportView.class) != null);
        SupportView form = find(dialog().getDialog().getWindow().getDecorView(), SupportView.class);
        View send = form.findViewById(R.id.button_send);
        ((EditText) form.findViewById(R.id.email)).setText("someone@example.com");
        assertFalse("an empty description blocks sending", send.getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.description)).setText("The door does not open");
        ((EditText) form.findViewById(R.id.email)).setText("someone@");
        assertFalse("a bad e-mail blocks sending", send.getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.email)).setText("someone@example.com");
        assertTrue(send.getVisibility() == View.VISIBLE);
        send.performClick();
        waitFor(() -> !server.supportRequests.isEmpty());
        assertEquals("someone@example.com", server.supportRequests.get(0).getString("email"));
        assertTrue(server.supportRequests.get(0).getString("description").startsWith("The door does not open"));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
