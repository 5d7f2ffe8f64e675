/*
 * Shows the student's message list page in an embedded web view. It reuses the class record layout
 * and its web container, and sets the web view's file, zoom, window, DOM storage, JavaScript and
 * viewport options. It then loads <schoolWebAddress>/studentmessagelist with the user id, token,
 * login name and device id read from the preference config. The title back button closes the
 * screen directly rather than stepping back through web history.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.utils.WebUtil;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Shares activity_class_record with ClassRecordActivity; only the R.id.web container is used.
 */
@ContentView(R.layout.activity_class_record)
public class MessageActivity extends BaseActivity {

    private IConfig config;
    private CustomApplication app;
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    private X5WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        // config is read before init, because init builds the page URL from it.
        config = app.getPreferenceConfig();
        initTitle();
        init();
    }
    public void initTitle(){
        TitleInclude includeBack = new TitleInclude(this.me);
        includeBack.setTitle("消息中心");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Closes the screen even when the web view has history to go back through.
                finish();
            }
        });
    }

    public void init(){

        WebUtil webUtil = new WebUtil(me);
        // Created in code and added so it fills the injected container in both directions.
        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        /**
         * 设置浏览器的一些属性
         */
        WebSettings webSetting = mWebView.getSettings();
        //1.允许 WebView 访问文件
        webSetting.setAllowFileAccess(true);
        //2.是否支持变焦操作  ，需结合setBuiltInZoomControls（true）一起使用
        webSetting.setSupportZoom(false);
        //3.是否显示缩放按钮
        webSetting.setDisplayZoomControls(false);
        //4.允许 WebView 使用_multiple windows_（多窗口）
        webSetting.setSupportMultipleWindows(false);
        //5.开启 DOM storage （DOM存储）API 功能
        webSetting.setDomStorageEnabled(true);
        //6.是否允许执行javascript，默认false
        webSetting.setJavaScriptEnabled(true);
        // 7.布局算法设置
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 8.关于页面窗口加载的设置
        webSetting.setUseWideViewPort(true);
        // Together with the wide viewport setting, this lays the page out at its full width and
        // then scales it down to fit the screen.
        webSetting.setLoadWithOverviewMode(true);

        mWebView.setWebViewClient(webUtil.webViewClientBase);
        mWebView.setWebChromeClient(webUtil.webChromeClientBase);

        // Turns on the web database storage API for the page.
        mWebView.getSettings().setDatabaseEnabled(true);
        //拼接参数
        String  mUrl = config.getString("schoolWebAddress", "") + "/" + "studentmessagelist"+ "?os=" + "ANDROID"
                + "&" + "userId"  + "=" + config.getString(Constants.USER_Id,"")
                + "&" + "token" + "=" + config.getString(Constants.ACCESS_TOKEN,"")
                + "&" + "loginName" + "=" + config.getString(Constants.USER_ACCOUNT,"")
                + "&" + "deviceId" + "=" + ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        mWebView.loadUrl(mUrl);
        // The cookie manager is created for this context before the current cookies are synced.
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();

    }

}
