/*
 * Checks the confirmation dialog's buttons. The positive and negative buttons each call their
 * listener and dismiss the dialog, and the calls list records which listeners ran and in what
 * order. A dialog whose negative text is set to empty must hide the negative button and keep a
 * visible positive button with the given text.
 */
package com.dorvorix.app.im.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorvorix.app.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void buttonsCallListenersAndDismissAndEmptyNegativeLeavesOneButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records listener calls in order, so a single assertion can check both which buttons
        // fired and their sequence.
        List<String> calls = new ArrayList<>();

        MessageDialog dialog = new MessageDialog(activity).setContent("是否确认断开会话？")
                .setPositiveListener(v -> calls.add("positive"))
                .setNegativeListener(v -> calls.add("negative"));
        dialog.show();
        assertEquals("是否确认断开会话？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.btn_positive).performClick();
        // After the positive click the dialog is dismissed; its negative listener never runs.
        assertFalse(dialog.isShowing());

        MessageDialog negativeOnly = new MessageDialog(activity).setNegativeListener(v -> calls.add("negative"));
        negativeOnly.show();
        negativeOnly.findViewById(R.id.btn_negative).performClick();
        assertFalse(negativeOnly.isShowing());
        // Exactly one call from each dialog: the first dialog's positive, then the second's
        // negative.
        assertEquals(List.of("positive", "negative"), calls);

        // An empty negative text removes the negative button, leaving a single-button dialog.
        MessageDialog single = new MessageDialog(activity).setNegativeText("").setPositiveText("重新连接");
        single.show();
        assertEquals(View.GONE, single.findViewById(R.id.btn_negative).getVisibility());
        TextView positive = single.findViewById(R.id.btn_positive);
        assertEquals(View.VISIBLE, positive.getVisibility());
        assertEquals("重新连接", positive.getText().toString());
        // Nothing was clicked, so the dialog is still showing.
        assertTrue(single.isShowing());
    }
}
