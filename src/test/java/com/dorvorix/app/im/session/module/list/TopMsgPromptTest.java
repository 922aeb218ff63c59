/*
 * Checks the prompt banner end to end: a warning-type prompt with a plain message and a clickable
 * appended link is shown for 3000 ms in a root view built by hand. The test reads the banner's
 * background colour, icon, text and span, fires the span's click, then steps the main looper clock
 * to check the banner stays up until the deadline and is gone after it.
 */
package com.dorvorix.app.im.session.module.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvorix.app.im.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TopMsgPromptTest {

    @Test
    public void showsTextByTypeWithClickableLinkAndHidesAfterDelay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout rootView = new FrameLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        // The container gets the message-list container id and is put inside rootView, so the
        // prompt is built against a view tree that holds a view with that id.
        container.setId(R.id.message_activity_list_view_container);
        rootView.addView(container);
        // A one-element array lets the click lambda record the click, since a captured local must
        // be effectively final.
        boolean[] clicked = {false};

        // The handler runs on the main looper, so the test can move the hide delay forward with
        // the looper's shadow clock.
        TopMsgPrompt prompt = new TopMsgPrompt(activity, rootView, new Handler(Looper.getMainLooper()));
        prompt.setType(TopMsgPrompt.TYPE_WARNING).setMessage("您正在排队，")
                .appendMessage("取消排队", v -> clicked[0] = true).show(3000);

        View layout = rootView.findViewById(R.id.btr_top_tip_layout);
        TextView text = rootView.findViewById(R.id.btr_top_tip_text_view);
        ImageView icon = rootView.findViewById(R.id.btr_top_tip_image_view);
        assertTrue(prompt.isShow());
        assertEquals(TopMsgPrompt.COLOR_WARNING, ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(R.mipmap.warn, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The visible text is the message followed by the appended link text, with nothing added
        // between them.
        assertEquals("您正在排队，取消排队", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Only the appended part carries a ClickableSpan; the plain message has none.
        assertEquals(1, spans.length);
        assertEquals("取消排队", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        spans[0].onClick(text);
        assertTrue(clicked[0]);

        // Advancing 2999 ms stops one millisecond short of the 3000 ms given to show, so the
        // prompt must still report shown; the next 1 ms reaches the deadline and the layout must
        // be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(prompt.isShow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, layout.getVisibility());
    }
}
