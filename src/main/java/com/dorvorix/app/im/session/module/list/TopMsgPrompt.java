/*
 * Shows a tip bar at the top of a message list. The constructor inflates a tip layout into a
 * container inside the given view. Chained setType, setMessage and appendMessage calls then style
 * the bar and fill its text before show makes it visible. show with a positive delay posts a
 * runnable on the shared handler that hides the bar later. Each show first cancels any pending
 * hide, and onBackPressed cancels it too, so the runnable does not fire after leaving. setType and
 * show run init again only when the layout reference is null.
 */
package com.dorvorix.app.im.session.module.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvorix.app.im.R;

/**
 * 自定义消息提醒气泡
 */

public class TopMsgPrompt {

    /**
     * Type codes accepted by setType. Each one picks one background colour and one icon; any other
     * value leaves the icon unchanged.
     */
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_INFO = 2;
    public static final int TYPE_WARNING = 3;
    public static final int TYPE_ERROR = 4;
    /**
     * Background colours for the four types, parsed from hex strings once when the class loads.
     */
    public static final int COLOR_SUCCESS = Color.parseColor("#EAFAED");
    public static final int COLOR_INFO = Color.parseColor("#F3F3F3");
    public static final int COLOR_WARNING = Color.parseColor("#FFF4E5");
    public static final int COLOR_ERROR = Color.parseColor("#FEE6E7");
    /**
     * Text colour for clickable text added by appendMessage.
     */
    public static final int COLOR_CLICK = Color.parseColor("#2e82ff");
    // 气泡背景色
    private int bgColor = COLOR_SUCCESS;

    /**
     * Kept from the constructor: init inflates with context and searches view for the container,
     * and the handler runs the delayed hide.
     */
    private Context context;
    private View view;
    private Handler uiHandler;

    // 新消息到达时的气泡
    private View newMessageTipLayout;
    // 文字提示
    private TextView newMessageTipTextView;
    //提示前的图标
    private ImageView newMessageTipHeadImageView;



    /**
     * The same instance is both posted and removed, which is what lets removeCallbacks cancel a
     * pending hide.
     */
    private Runnable hideNewMessageTipLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            newMessageTipLayout.setVisibility(View.GONE);
        }
    };

    /**
     * 消息面板上提示消息气泡组建生成
     *
     * @param context
     * @param view
     * @param uiHandler
     */
    public TopMsgPrompt(Context context, View view, Handler uiHandler) {
        this.context = context;
        this.view = view;
        this.uiHandler = uiHandler;
        // Builds the views at once so the setters can be called right after construction.
        init();
    }

    /**
     * 设置类型展示效果
     */
    public TopMsgPrompt setType(int type) {
        if (newMessageTipLayout == null) {
            init();
        }
        // An unknown type matches no case, so the previous icon stays and the current bgColor
        // (initially the success colour) is applied again.
        switch (type) {
            case TYPE_SUCCESS:
                bgColor = COLOR_SUCCESS;
                newMessageTipHeadImageView.setImageResource(R.mipmap.success);
                break;
            case TYPE_INFO:
                bgColor = COLOR_INFO;
                newMessageTipHeadImageView.setImageResource(R.mipmap.remind);
                break;
            case TYPE_WARNING:
                bgColor = COLOR_WARNING;
                newMessageTipHeadImageView.setImageResource(R.mipmap.warn);
                break;
            case TYPE_ERROR:
                bgColor = COLOR_ERROR;
                newMessageTipHeadImageView.setImageResource(R.mipmap.wrong);
                break;
        }
        newMessageTipLayout.setBackgroundColor(bgColor);
        return this;
    }

    /**
     * 设置文字显示内容
     */
    public TopMsgPrompt setMessage(String message) {
        // Replaces all text, including spans added earlier by appendMessage, so call it before any
        // appendMessage.
        newMessageTipTextView.setText(message);
        return this;
    }

    /**
     * 追加文字，传入点击事件时追加的文字可点击
     */
    public TopMsgPrompt appendMessage(String message, final View.OnClickListener onClick) {
        if (onClick != null) {
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    onClick.onClick(v);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Paints the clickable text's background in the bar's current colour and its
                    // text in the click colour.
                    ds.bgColor = bgColor;
                    ds.setColor(COLOR_CLICK);
                }
            };
            SpannableString string = new SpannableString(message);
            // The span covers the whole appended string, so every character of it triggers the
            // listener.
            string.setSpan(clickSpan, 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            newMessageTipTextView.append(string);
            // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan.
            newMessageTipTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            newMessageTipTextView.append(message);
        }
        return this;
    }

    /**
     * 显示消息气泡控件
     */
    public void show() {
        show(0);
    }

    public void show(long delayMillis) {
        if (newMessageTipLayout == null) {
            init();
        }
        newMessageTipLayout.setVisibility(View.VISIBLE);
        // Cancelling first makes a new show restart the timer instead of letting an older hide cut
        // it short. With a delay of 0 or less the bar stays until hide is called, so show(3000)
        // followed by show(0) one second later leaves it shown.
        uiHandler.removeCallbacks(hideNewMessageTipLayoutRunnable);
        if (delayMillis > 0) {
            uiHandler.postDelayed(hideNewMessageTipLayoutRunnable, delayMillis);
        }
    }

    // 隐藏消息气泡控件
    public void hide() {
        newMessageTipLayout.setVisibility(View.GONE);
    }

    // 消息气泡控件是否显示
    public boolean isShow() {
        return newMessageTipLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 释放资源
     */
    public void onBackPressed() {
        // Only cancels the pending hide and leaves the bar's visibility as it is.
        removeHandlerCallback();
    }

    /**
     * 气泡控件初始化
     */
    private void init() {
        ViewGroup containerLayout =
                view.findViewById(R.id.message_activity_list_view_container);
        // Inflating with a parent attaches the tip layout to the container, which is why the tip
        // views are then looked up inside it.
        View.inflate(context, R.layout.btr_top_message_tip_layout, containerLayout);
        newMessageTipLayout = containerLayout.findViewById(R.id.btr_top_tip_layout);
        newMessageTipTextView = newMessageTipLayout
                .findViewById(R.id.btr_top_tip_text_view);
        newMessageTipHeadImageView = newMessageTipLayout
                .findViewById(R.id.btr_top_tip_image_view);

    }

    /**
     * 清除回调
     */
    private void removeHandlerCallback() {
        if (hideNewMessageTipLayoutRunnable != null) {
            uiHandler.removeCallbacks(hideNewMessageTipLayoutRunnable);
        }
    }

}
