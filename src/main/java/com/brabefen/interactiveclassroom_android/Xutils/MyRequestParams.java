/*
 * Builds xUtils request parameters preloaded with the headers the app's HTTP calls send. These are
 * a bearer token and login name read from the application's preference config, the telephony
 * device id, and a fixed device type. The Activity given to the constructor supplies both the
 * config and the telephony service.
 */
package com.brabefen.interactiveclassroom_android.Xutils;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.config.Constants;

import org.xutils.http.RequestParams;

public class MyRequestParams {
    private IConfig config;
    private Activity mActivity;
    RequestParams params;

    public MyRequestParams(Activity activity) {
        mActivity = activity;
        config = ((CustomApplication) mActivity.getApplication()).getPreferenceConfig();
    }

    /**
     * 设置header
     *
     * @return 带有认证和设备信息header的请求参数
     */
    public RequestParams setHeader() {
        // Each call makes a fresh RequestParams, so callers get separate objects and the params
        // field holds only the latest one.
        params=new RequestParams();
        TelephonyManager TelephonyMgr = (TelephonyManager) mActivity.getSystemService(mActivity.TELEPHONY_SERVICE);
        String IMEI = TelephonyMgr.getDeviceId();
        params.addHeader("Authorization", "Bearer " + config.getString(Constants.ACCESS_TOKEN, ""));
        params.addHeader("loginName", config.getString(Constants.USER_ACCOUNT, ""));
        params.addHeader("deviceId", IMEI);
        params.addHeader("deviceType", "Android");//设备类型
        return params;
    }
}
