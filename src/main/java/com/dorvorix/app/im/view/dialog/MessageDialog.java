/*
 * A general prompt dialog with tips, title, content and up to two buttons. The chained setters
 * store their values and, once onCreate has run initUI, also update the views. initUI replays
 * every stored value, so setters called before show take effect when the dialog is created. Each
 * button runs its View.OnClickListener, if one is set, with the clicked button as the argument,
 * and then dismisses the dialog.
 */
package com.dorvorix.app.im.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvorix.app.im.R;

/**
 * 基础弹窗
 * 标题 tips
 * 内容 content
 * 按钮 positiveText/negativeText
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {
    TextView tvTips;
    TextView tvTitle;
    TextView tvContent;
    Button btnNegative;
    Button btnPositive;
    LinearLayout llBtn;
    /**
     * Tips and both button labels start with default text, while title and content start null, so
     * the title view is hidden unless a title is set.
     */
    private String mTips = "提示";
    private String mTitle;
    private String mPositiveText = "确定";
    private String mNegativeText = "取消";
    private Integer negativeTextColor, positiveTextColor;
    View.OnClickListener mPositiveListener;
    View.OnClickListener mNegativeListener;
    private String mContent;

    public MessageDialog(Context context) {
        super(context);
    }

    public MessageDialog setPositiveListener(View.OnClickListener mPositiveListener) {
        this.mPositiveListener = mPositiveListener;
        return this;
    }

    public MessageDialog setNegativeListener(View.OnClickListener mNegativeListener) {
        this.mNegativeListener = mNegativeListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);

        initUI();
    }

    public void initUI() {
        tvTips = findViewById(R.id.tv_tips);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        btnNegative = findViewById(R.id.btn_negative);
        btnPositive = findViewById(R.id.btn_positive);
        llBtn = findViewById(R.id.ll_btn);

        btnNegative.setOnClickListener(this);
        btnPositive.setOnClickListener(this);

        setTips(mTips);
        setTitle(mTitle);
        setContent(mContent);
        setPositiveText(mPositiveText);
        // setNegativeText may restyle btnPositive, so both buttons must be found before these
        // calls.
        setNegativeText(mNegativeText);
        setPositiveTextColor(positiveTextColor);
        setNegativeTextColor(negativeTextColor);
    }

    /**
     * Empty or null tips hide the view; non-empty tips set its text without changing its
     * visibility.
     */
    public MessageDialog setTips(String tips) {
        mTips = tips;
        if (tvTips != null) {
            if (!TextUtils.isEmpty(tips)) {
                tvTips.setText(tips);
            }else{
                tvTips.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public MessageDialog setTitle(String title) {
        mTitle = title;
        if (tvTitle != null) {
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }else{
                tvTitle.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public MessageDialog setContent(String content) {
        mContent = content;
        // Unlike tips and title, content is never hidden; a null value just leaves the view with
        // no text.
        if (tvContent != null) {
            tvContent.setText(content);
        }
        return this;
    }

    public MessageDialog setPositiveText(String positiveText) {
        mPositiveText = positiveText;
        if (btnPositive != null) {
            // An empty label hides this button, leaving only the other one.
            if (!TextUtils.isEmpty(positiveText)) {
                btnPositive.setText(positiveText);
                btnPositive.setVisibility(View.VISIBLE);
            }else{
                btnPositive.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public MessageDialog setNegativeText(String negativeText) {
        mNegativeText = negativeText;
        if (btnNegative != null) {
            if (!TextUtils.isEmpty(negativeText)) {
                btnNegative.setText(negativeText);
                btnNegative.setVisibility(View.VISIBLE);
            }else{
                btnNegative.setVisibility(View.GONE);
                // With no negative button, the positive one takes the btr_dialog_btn_bg_red
                // background. Setting a negative label again later shows that button but leaves
                // this background in place.
                btnPositive.setBackgroundResource(R.drawable.btr_dialog_btn_bg_red);
            }
        }
        return this;
    }

    public MessageDialog setPositiveTextColor(Integer positiveTextColor) {
        this.positiveTextColor = positiveTextColor;
        // Colors are color ints; null leaves the layout's text color unchanged.
        if (btnPositive != null && positiveTextColor != null) {
            btnPositive.setTextColor(positiveTextColor);
        }
        return this;
    }

    public MessageDialog setNegativeTextColor(Integer negativeTextColor) {
        this.negativeTextColor = negativeTextColor;
        if (btnNegative != null && negativeTextColor != null) {
            btnNegative.setTextColor(negativeTextColor);
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        // Each button calls its listener, if one is set, and then dismisses the dialog, so a
        // listener cannot keep the dialog open.
        if (v.getId() == R.id.btn_negative) {
            if (mNegativeListener != null) {
                mNegativeListener.onClick(v);
            }
            dismiss();
        } else if (v.getId() == R.id.btn_positive) {
            if (mPositiveListener != null) {
                mPositiveListener.onClick(v);
            }
            dismiss();
        }
    }
}
