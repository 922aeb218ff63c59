package com.dorvorix.app.im.utils;

import android.app.Activity;

import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

/**
 * The global modal loading indicator: the UI kit's one shared progress dialog, shown over the
 * calling activity.
 */
public class LoadingUtil {

    public static void showLoading(Activity activity) {
        if (activity == null || activity.isFinishing() || DialogMaker.isShowing()) {
            return;
        }
        DialogMaker.showProgressDialog(activity, null, "加载中", true, null).setCanceledOnTouchOutside(false);
    }

    public static void dismissLoading() {
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }
}
