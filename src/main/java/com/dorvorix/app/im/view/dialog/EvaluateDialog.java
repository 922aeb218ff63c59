/*
 * A rating dialog with two choices, problem solving and attitude, each shown as a pair of buttons.
 * Clicking a button stores that button's hint text as the choice and marks the button selected.
 * The submit button stays disabled until both choices are non-empty; it then passes both values to
 * the ConfirmListener, while the close icon passes two nulls instead. Setters can be called before
 * show: they store the value, and initUI applies the stored values once onCreate has set the
 * content view.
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
 * 评价弹窗
 */
public class EvaluateDialog extends BaseDialog implements View.OnClickListener {
    TextView tvTips;
    TextView tvTitle;
    TextView btnProblemSolving_1;
    TextView btnProblemSolving_0;
    TextView btnAttitude_1;
    TextView btnAttitude_0;

    Button btnPositive;
    LinearLayout llBtn;
    /**
     * These defaults apply if the caller sets nothing before the dialog is created. mTitle starts
     * null, so the title view is hidden unless a title is set.
     */
    private String mTips = "评价";
    private String mTitle;
    private String mPositiveText = "提交";
    private Integer positiveTextColor;
    ConfirmListener mPositiveListener;
    ConfirmListener mNegativeListener;
    private String mContent;
    View close;
    /**
     * These hold the current choices and stay empty until a button is clicked. They are empty
     * strings rather than null, which the switch statements below need, since switching on a null
     * String throws.
     */
    String problemSolving="";
    String attitude="";

    public EvaluateDialog(Context context) {
        super(context);
    }

    public EvaluateDialog setConfirmListener(ConfirmListener mPositiveListener) {
        this.mPositiveListener = mPositiveListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_evaluate);

        initUI();
    }

    /**
     * setProblemSolving and setAttitude both end in updateSubmitEnabled, which uses btnPositive,
     * so they must run after btnPositive is found.
     */
    public void initUI() {
        tvTips = findViewById(R.id.tv_tips);
        tvTitle = findViewById(R.id.tv_title);
        btnPositive = findViewById(R.id.btn_positive);
        llBtn = findViewById(R.id.ll_btn);

        close = findViewById(R.id.iv_close);

        btnProblemSolving_1 = findViewById(R.id.btn_problemSolving_1);
        btnProblemSolving_0 = findViewById(R.id.btn_problemSolving_0);
        btnAttitude_0 = findViewById(R.id.btn_attitude_0);
        btnAttitude_1 = findViewById(R.id.btn_attitude_1);

        close.setOnClickListener(this);

        btnProblemSolving_1.setOnClickListener(this);
        btnProblemSolving_0.setOnClickListener(this);
        btnAttitude_0.setOnClickListener(this);
        btnAttitude_1.setOnClickListener(this);

        btnPositive.setOnClickListener(this);

        setTips(mTips);
        setTitle(mTitle);
        setPositiveText(mPositiveText);
        setPositiveTextColor(positiveTextColor);

        // Both choices start empty, so no case matches and updateSubmitEnabled leaves submit
        // disabled.
        setProblemSolving(problemSolving);
        setAttitude(attitude);
    }

    private void setProblemSolving(String value){
        // Only "0" and "1" change which button is selected; any other hint text is still stored
        // and still counts toward enabling submit.
        switch (value) {
            case "0":
                btnProblemSolving_1.setSelected(false);
                btnProblemSolving_0.setSelected(true);
                break;
            case "1":
                btnProblemSolving_1.setSelected(true);
                btnProblemSolving_0.setSelected(false);
                break;
        }
        updateSubmitEnabled();
    }

    private void setAttitude(String value){
        switch (value){
            case "0":
                btnAttitude_1.setSelected(false);
                btnAttitude_0.setSelected(true);
                break;
            case "1":
                btnAttitude_1.setSelected(true);
                btnAttitude_0.setSelected(false);
                break;
        }
        updateSubmitEnabled();
    }

    /**
     * A non-empty value sets the text, and an empty or null one hides the view. Before onCreate,
     * only the field is stored.
     */
    public EvaluateDialog setTips(String tips) {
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
    /**
     * Submit is enabled only when both choices hold a non-empty value; for example, problemSolving
     * "1" with attitude "" keeps it disabled.
     */
    private void updateSubmitEnabled(){
        btnPositive.setEnabled(!TextUtils.isEmpty(problemSolving)&&!TextUtils.isEmpty(attitude));
    }

    public EvaluateDialog setTitle(String title) {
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


    /**
     * An empty label hides the submit button entirely.
     */
    public EvaluateDialog setPositiveText(String positiveText) {
        mPositiveText = positiveText;
        if (btnPositive != null) {
            if (!TextUtils.isEmpty(positiveText)) {
                btnPositive.setText(positiveText);
                btnPositive.setVisibility(View.VISIBLE);
            }else{
                btnPositive.setVisibility(View.GONE);
            }
        }
        return this;
    }


    /**
     * The value is a color int; null keeps the layout's own text color.
     */
    public EvaluateDialog setPositiveTextColor(Integer positiveTextColor) {
        this.positiveTextColor = positiveTextColor;
        if (btnPositive != null && positiveTextColor != null) {
            btnPositive.setTextColor(positiveTextColor);
        }
        return this;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_positive) {
            if (mPositiveListener != null) {
                // Passes the current choices to the listener before dismissing.
                mPositiveListener.onConfirm(problemSolving, attitude);
            }
            dismiss();
        }else if(id==R.id.iv_close){
            if (mPositiveListener != null) {
                // Closing reports two nulls, which the listener can tell apart from a submitted
                // rating, because submitted choices are strings.
                mPositiveListener.onConfirm(null, null);
            }
            dismiss();
        }else if(id==R.id.btn_problemSolving_1||id==R.id.btn_problemSolving_0){
            // The value comes from the clicked button's hint, not its visible text, so the
            // layout's hints decide what is reported.
            problemSolving= ((TextView)v).getHint().toString();
            setProblemSolving(problemSolving);
        }
        else if(id==R.id.btn_attitude_0||id==R.id.btn_attitude_1){
            attitude= ((TextView)v).getHint().toString();
            setAttitude(attitude);
        }


    }

    /**
     * Receives either both chosen values from submit, or null for both from the close icon.
     */
    public interface ConfirmListener {
        public void onConfirm(String problemSolving, String attitude);
    }
}
