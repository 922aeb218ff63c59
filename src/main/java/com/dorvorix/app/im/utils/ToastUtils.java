/*
 * The two-argument show builds a fresh short toast from the given context on every call. The
 * one-argument show reuses a single long toast built from the context stored by init. Both print
 * exceptions instead of throwing them.
 */
package com.dorvorix.app.im.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
	
	private static Context  appContext;
	private static Toast  toast;
	public static void init(Context  context){
		appContext = context;
	}

	/**
	 * 显示Toast
	 * @param context
	 * @param message
     */
	public static void show(Context context, String message){
		try{
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 显示系统Toast（单例）
	 *
	 * @param message
	 */
	public static void show(String message) {
		try{
			// Before init, or for an empty message, nothing is shown.
			if (!TextUtils.isEmpty(message) && appContext!=null) {
				if(toast==null){
					toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
				}else{
					toast.setText(message);
				}
				toast.show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}
}
