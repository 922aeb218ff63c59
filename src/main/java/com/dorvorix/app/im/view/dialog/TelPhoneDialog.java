/*
 * Fills a dialog with one row per phone entry, labelled by kind. A tap dismisses the dialog first
 * and then hands the number to the listener, while the cancel button only dismisses. The list is
 * kept by reference and read once, in onCreate.
 */
package com.dorvorix.app.im.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.PhoneEntity;

import java.util.List;

/**
 * Lists phone numbers by kind (type 0 own, 1 link, 2 company); a tap hands the number to the
 * listener.
 */
public class TelPhoneDialog extends BaseDialog {

    private static final String[] TYPE_NAMES = {"本人电话", "联系电话", "公司电话"};

    private final List<PhoneEntity> phones;
    private OnTelPhoneClickListener listener;

    public TelPhoneDialog(Context context, List<PhoneEntity> phones) {
        super(context);
        this.phones = phones;
    }

    public void setOnTelPhoneClickListener(OnTelPhoneClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tel_phone);
        LinearLayout container = findViewById(R.id.ll_phones);
        for (PhoneEntity phone : phones) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_choice, container, false);
            // Types outside 0..2 fall back to the generic label: type 1 shows "联系电话：<number>",
            // while type 5 or -1 shows "电话：<number>".
            String kind = phone.getType() >= 0 && phone.getType() < TYPE_NAMES.length ? TYPE_NAMES[phone.getType()] : "电话";
            row.setText(kind + "：" + phone.getPhone());
            // Each lambda captures its own loop entry, so a tap reports that row's number; with no
            // listener the tap only closes the dialog.
            row.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onTelPhoneClick(phone.getPhone());
                }
            });
            container.addView(row);
        }
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }

    public interface OnTelPhoneClickListener {
        void onTelPhoneClick(String phone);
    }
}
