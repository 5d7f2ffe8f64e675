/*
 * Wraps support-library permission checks. hasPermission compares checkSelfPermission with
 * PERMISSION_GRANTED. getPermission requests one permission only when it is not yet granted, and
 * the activity later receives the answer tagged with requestCode.
 */
package com.brabefen.baselibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionTool {

	/**
	 * 权限申请
	 *
	 * @param activity    申请权限页面
	 * @param requestCode 是你请求的标识码
	 * @param permission  申请的权限
	 */
	public static void getPermission(Context activity, int requestCode, String permission) {
		// The Context must be an Activity, because the cast in the request branch throws
		// ClassCastException otherwise.
		if (ContextCompat.checkSelfPermission(activity, permission) !=
				PackageManager.PERMISSION_GRANTED) {
			//还未获取授权，向用户请求权限
			ActivityCompat.requestPermissions((Activity) activity,
					new String[]{permission},
					requestCode);
			//请求码，用于回调的时候判断是哪一个授权申请的回调
		} else {
			//已有权限
			Log.e("我已有权限", "已有权限");
		}
	}

	/**
	 * 是否有权限
	 *
	 * @param activity   当前页面
	 * @param permission 权限名
	 */
	public static Boolean hasPermission(Context activity, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) !=
				PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}
}
