/*
 * Checks the demo list view: after it is set as the activity's content and the main looper has
 * run, the count label shows 3. One click on the add button must grow the adapter to 6 items,
 * update the label to match, and show the expected text in the newly laid-out sixth row.
 */
package com.dorvorix.app.im.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTestViewTest {

    @Test
    public void addButtonGrowsListAndShowsCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyTestView view = new MyTestView(activity);
        activity.setContentView(view);
        // Runs queued main-thread work so the initial items are bound before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView size = view.findViewById(R.id.tv_size);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        assertEquals("3", size.getText().toString());

        // One click adds three items, taking the count from 3 to 6.
        view.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", size.getText().toString());
        assertEquals(6, list.getAdapter().getItemCount());
        // Index 5 is the sixth and last row; its text is expected to be "2".
        assertEquals("2", ((TextView) list.getChildAt(5)).getText().toString());
    }
}
