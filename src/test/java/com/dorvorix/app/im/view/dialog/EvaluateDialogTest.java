/*
 * Checks the two-question rating dialog. The positive button stays disabled until one answer is
 * chosen in each group, answers within a group replace each other, and submitting passes the
 * chosen button indexes as strings to the listener and dismisses the dialog. A second dialog
 * closed with the close icon must still call the listener, with two nulls, and dismiss.
 */
package com.dorvorix.app.im.view.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvorix.app.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvaluateDialogTest {

    @Test
    public void submitWaitsForBothChoicesAndCloseConfirmsNulls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Holds the last pair passed to the listener, so both dialogs' results can be read from
        // outside the lambdas.
        String[][] confirmed = new String[1][];

        EvaluateDialog dialog = new EvaluateDialog(activity)
                .setConfirmListener((problemSolving, attitude) -> confirmed[0] = new String[]{problemSolving, attitude});
        dialog.show();
        assertFalse(dialog.findViewById(R.id.btn_positive).isEnabled());
        dialog.findViewById(R.id.btn_problemSolving_0).performClick();
        // Choosing the second answer in the same group must deselect the first, so each group
        // keeps a single selection.
        dialog.findViewById(R.id.btn_problemSolving_1).performClick();
        assertTrue(dialog.findViewById(R.id.btn_problemSolving_1).isSelected());
        assertFalse(dialog.findViewById(R.id.btn_problemSolving_0).isSelected());
        // With only the first group answered, submit stays disabled.
        assertFalse(dialog.findViewById(R.id.btn_positive).isEnabled());
        dialog.findViewById(R.id.btn_attitude_0).performClick();
        assertTrue(dialog.findViewById(R.id.btn_positive).isEnabled());
        dialog.findViewById(R.id.btn_positive).performClick();
        // The chosen buttons' indexes arrive as strings, problem solving first, then attitude.
        assertArrayEquals(new String[]{"1", "0"}, confirmed[0]);
        assertFalse(dialog.isShowing());

        EvaluateDialog closed = new EvaluateDialog(activity)
                .setConfirmListener((problemSolving, attitude) -> confirmed[0] = new String[]{problemSolving, attitude});
        closed.show();
        closed.findViewById(R.id.iv_close).performClick();
        // Closing without answering reports both values as null.
        assertArrayEquals(new String[]{null, null}, confirmed[0]);
        assertFalse(closed.isShowing());
    }
}
