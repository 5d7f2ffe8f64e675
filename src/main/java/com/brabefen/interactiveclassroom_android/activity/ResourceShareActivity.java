/*
 * Shows the shared-resources page for the signed-in user in an X5WebView, and the title back
 * button simply closes the activity. onCreate gets the preference config and sets the title.
 * initWeb then configures the web view, loads the page with the user's id, token, account and
 * device id as query parameters, and registers the androidface bridge. Through the bridge,
 * viewResource passes a resource id to the application's getFileInfo once write access to external
 * storage is granted, or requests that permission. onDestroy detaches and destroys the web view.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.Manifest;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.PermissionTool;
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

@ContentView(R.layout.activity_resourseshare)
public class ResourceShareActivity extends BaseActivity {

    /**
     * Built in initWeb and released in onDestroy; this activity has no in-page back navigation for
     * it.
     */
    private X5WebView mWebView;

    @ViewInject(R.id.web)
    ViewGroup mViewParent;

    private IConfig config;
    private CustomApplication app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        // config must be set before initWeb, which reads the school address and login values from
        // it.
        config = app.getPreferenceConfig();

        initTitle();
        initWeb();
    }

    /**
     * 初始化标题
     */
    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("资源共享");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Closes directly even after the page has navigated, since neither this button nor
                // a key handler here walks the web history.
                finish();
            }
        });
    }

    /**
     * 初始化web
     */
    private void initWeb() {
        WebUtil webUtil = new WebUtil(me);
        mWebView = new X5WebView(me, null);
        // MATCH_PARENT in both directions makes the page fill the container.
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportMultipleWindows(false);
        //设置开启dom
        webSetting.setDomStorageEnabled(true);
        //启用javaScript
        webSetting.setJavaScriptEnabled(true);
        // 自适应
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A wide viewport lets the page's viewport width apply, and overview mode zooms out so it
        // fits the screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(webUtil.webViewClientBase);
        mWebView.setWebChromeClient(webUtil.webChromeClientBase);
        //设置开启DB
        mWebView.getSettings().setDatabaseEnabled(true);
        //规则："学校地址"+？+"os=ANDROID&userId="+"用户ID"+"&token="+"登陆令牌&loginName="+"账号&deviceId="+"设备ID"
        String url = config.getString("schoolWebAddress", "")+"/studentresourcelist?os=ANDROID&userId="+config.getString(Constants.USER_Id,"")
                +"&token="+config.getString(Constants.ACCESS_TOKEN,"")+"&loginName="+config.getString(Constants.USER_ACCOUNT,"")
                +"&deviceId="+((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // With school address S and user id 7 the loaded URL begins
        // S/studentresourcelist?os=ANDROID&userId=7&token=, followed by the token, the account and
        // the TelephonyManager device id.
        mWebView.loadUrl(url);
        // createInstance must precede getInstance so that the cookie sync singleton exists when
        // sync is called.
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // Page script reaches viewResource through the name androidface.
        mWebView.addJavascriptInterface(me,"androidface");
    }
    /**
     * Posted to the UI thread because bridge calls arrive off the main thread. Without
     * WRITE_EXTERNAL_STORAGE it only requests that permission with request code 0, and this call
     * does not then pass the id to getFileInfo.
     */
    @JavascriptInterface
    public void viewResource(final String id){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    app.getFileInfo(me, id);
                } else {
                    PermissionTool.getPermission(me, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除并销毁网页，页面和js接口随界面一起释放
        mViewParent.removeView(mWebView);
        mWebView.destroy();
    }


}
