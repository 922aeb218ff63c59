/*
 * Base for the project's dialogs: it removes the window title and holds a caller object that the
 * dialog never reads itself.
 */
package com.dorvorix.app.im.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * 弹窗基类：无标题栏，可带一个调用方的标记（如会话id）
 */
public class BaseDialog extends Dialog {
    private Object tag;

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, so subclasses call
        // super.onCreate first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
