/*
 * Shows four web-based analysis pages in one screen, switched by a row of radio tabs. initTabs
 * inflates the tab layout and checks the first tab, which calls showPage. showPage lazily builds
 * one X5WebView per page through initWeb and keeps each one in webViews; the previous page is
 * hidden rather than destroyed, so every page keeps its own history. mWebView holds the visible
 * page. Both the title back button and the hardware back key walk its history before leaving the
 * screen, so they depend on initTabs having shown a page first.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.utils.WebUtil;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 学情分析：作业分析、对比分析、学生资源分析、课堂互动分析四个页面，上方切换
 */
@ContentView(R.layout.layout_biank_webview)
public class StudentsAnalysisActivity extends BaseActivity {

    /**
     * 四个分析页面，顺序与切换栏一致
     */
    private static final String[] PAGES = {Urls.URL_ANALYSIS_JOB, Urls.URL_ANALYSIS_COMPARE, Urls.URL_ANALYSIS_RESOURSE, Urls.URL_ANALYSIS_INTERACTION};

    /**
     * Injected from the content layout by xUtils; the tab layout is inflated into this container.
     */
    @ViewInject(R.id.web)
    ViewGroup mViewParent;

    /**
     * Frame inside the inflated tab layout that receives every page's web view; it stays null
     * until initTabs runs.
     */
    private ViewGroup webParent;
    /**
     * 每个页面一个web，第一次切到时创建，各自保留浏览记录
     */
    private X5WebView[] webViews = new X5WebView[PAGES.length];
    /**
     * 当前显示的web
     */
    private X5WebView mWebView;

    private IConfig config;
    private CustomApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();

        // The first tab is checked at the end of initTabs, which synchronously creates and shows
        // the first web view before onCreate returns.
        initTitle();
        initTabs();
    }

    /**
     * 初始化标题
     */
    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("学情分析");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Back first steps through the visible page's own history; the screen closes only
                // when that page has nothing to go back to.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * 初始化切换栏，打开时显示第一个页面
     */
    private void initTabs() {
        LayoutInflater.from(me).inflate(R.layout.layout_analysis_tabs, mViewParent);
        webParent = (ViewGroup) mViewParent.findViewById(R.id.analysis_web);
        RadioGroup tabs = (RadioGroup) mViewParent.findViewById(R.id.analysis_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is turned into its position among the group's children and used
                // as an index into PAGES, so the tab layout must list its buttons in PAGES order
                // with no other children between them.
                showPage(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        // This is set after the listener is attached so that the check fires it and page 0 is
        // shown on open.
        tabs.check(R.id.tab_job);
    }

    /**
     * 显示第index个分析页面
     */
    private void showPage(int index) {
        // The previous page is only hidden, so its loaded content and history survive the switch.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        // A page's web view is built on its first visit only; later visits reuse that instance.
        if (webViews[index] == null) {
            webViews[index] = initWeb(PAGES[index]);
        }
        mWebView = webViews[index];
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化web并加载页面
     */
    private X5WebView initWeb(String page) {
        WebUtil webUtil = new WebUtil(me);
        X5WebView webView = new X5WebView(me, null);
        // Every page is added full size to the same frame, and only visibility decides which one
        // is seen.
        webParent.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings webSetting = webView.getSettings();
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
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webView.setWebViewClient(webUtil.webViewClientBase);
        webView.setWebChromeClient(webUtil.webChromeClientBase);
        //设置开启DB
        webView.getSettings().setDatabaseEnabled(true);
        //规则："学校地址"+？+"os=ANDROID&userId="+"用户ID"+"&token="+"登陆令牌&loginName="+"账号&deviceId="+"设备ID"
        String url = config.getString("schoolWebAddress", "") + page + "?os=ANDROID&userId=" + config.getString(Constants.USER_Id, "")
                + "&token=" + config.getString(Constants.ACCESS_TOKEN, "") + "&loginName=" + config.getString(Constants.USER_ACCOUNT, "")
                + "&deviceId=" + ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // The URL is the school web address, then the page path, then the login values as query
        // parameters; the empty-string defaults still yield a URL when a value was never stored.
        webView.loadUrl(url);
        // createInstance has to precede getInstance; it runs again for each page that gets
        // created.
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        return webView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rule as the title button: step back within the
        // visible page first, and otherwise let the activity handle the key normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
