package com.dorvorix.app.im.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.dorvorix.app.im.R;

/**
 * Shown in place of the recent contacts when no IM account is logged in.
 */
public class NotIMView extends LinearLayout {
    public NotIMView(Context context) {
        super(context);
        inflate(context, R.layout.view_not_im, this);
    }
}
