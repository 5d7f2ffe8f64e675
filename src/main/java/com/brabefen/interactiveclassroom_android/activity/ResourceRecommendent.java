/*
 * Shows the recommended-resources page for the signed-in user in an X5WebView and handles two
 * actions that the page can request through the androidface bridge. viewResource passes a resource
 * id to the application's getFileInfo once external storage write permission is held.
 * viewRecommendQuestion fetches a recommended question set with getTaskInfo and hands it to
 * RecommendentWorkActivity. Back, from the title bar or the device key, first walks back the web
 * history and only then leaves. Each restart makes refresh ask the page to re-query, and onDestroy
 * releases the web view.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.WrongJobModel;
import com.brabefen.interactiveclassroom_android.utils.WebUtil;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.layout_biank_webview)
public class ResourceRecommendent extends BaseActivity {

    /**
     * Created in initWeb. The back handlers, refresh and onDestroy all dereference it, so initWeb
     * must run in onCreate before any of them.
     */
    private X5WebView mWebView;

    @ViewInject(R.id.web)
    ViewGroup mViewParent;

    private IConfig config;
    private CustomApplication app;
    /**
     * Replaced on each getTaskInfo call.
     */
    private ProgressDialog progressDialog;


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
        includeBack.setTitle("资源推荐");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Steps back through pages loaded inside the web view before closing, matching
                // onKeyDown for the hardware key.
                if(mWebView.canGoBack()){
                    mWebView.goBack();
                }else {
                    finish();
                }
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
        // A wide viewport lets the page's viewport width apply, and overview mode zooms out so
        // that width fits the screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        // Navigation and chrome events go to the shared clients in WebUtil.
        mWebView.setWebViewClient(webUtil.webViewClientBase);
        mWebView.setWebChromeClient(webUtil.webChromeClientBase);
        //设置开启DB
        mWebView.getSettings().setDatabaseEnabled(true);
        //规则："学校地址"+？+"os=ANDROID&userId="+"用户ID"+"&token="+"登陆令牌&loginName="+"账号&deviceId="+"设备ID"
        String url = config.getString("schoolWebAddress", "")+"/studentbatalist?os=ANDROID&userId="+config.getString(Constants.USER_Id,"")
                +"&token="+config.getString(Constants.ACCESS_TOKEN,"")+"&loginName="+config.getString(Constants.USER_ACCOUNT,"")
                +"&deviceId="+((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // With school address S and user id 7 the loaded URL begins
        // S/studentbatalist?os=ANDROID&userId=7&token=, followed by the token, the account and the
        // TelephonyManager device id.
        mWebView.loadUrl(url);
        // createInstance must precede getInstance so that the cookie sync singleton exists when
        // sync is called.
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // Page script reaches viewResource and viewRecommendQuestion through the name androidface.
        mWebView.addJavascriptInterface(me,"androidface");
    }
    /**
     * Posted to the UI thread because bridge calls arrive off the main thread. Without
     * WRITE_EXTERNAL_STORAGE it only requests that permission with request code 0, and this call
     * does not go on to getFileInfo.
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
    /**
     * Posted to the UI thread for the same reason as viewResource; flag is not used in the request
     * and is only forwarded as an extra.
     */
    @JavascriptInterface
    public void viewRecommendQuestion(final String id,final int flag){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTaskInfo(id,flag);
            }
        });
    }
    /**
     * Shows a loading dialog and GETs the recommended questions for actionId. On success with
     * questions it starts RecommendentWorkActivity with the questions, answer results, actionId
     * and flag; no type extra is set. The path holds only the encoded id, so q 1 becomes
     * recommends/questions/q%201.
     */
    public void getTaskInfo(final String actionId,final int flag){
        // The local copy lets onFinished dismiss this call's dialog even if a later call has
        // replaced progressDialog.
        final ProgressDialog dialog = progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在获取信息,请稍后。。。。");
        progressDialog.show();
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://api.classroom.example/gateway/practice/mobile/recommends/questions/"+Uri.encode(actionId));
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseModel<WrongJobModel>>() {
            @Override
            public void onSuccess(BaseModel<WrongJobModel> result) {
                // A non-success code shows the server's message; a success with no paperQuestion
                // shows a toast and stays on this page.
                if (result.code==Constants.CODE_SUCCESS){
                    if (result.data.paperQuestion!=null){
                        Intent intent = new Intent(me, RecommendentWorkActivity.class);
                        intent.putExtra("paperQuestions",result.data.paperQuestion);
                        intent.putExtra("answerResultList",result.data.answerResult);
                        intent.putExtra("actionId",actionId);
                        intent.putExtra("flag",flag);
                        startActivity(intent);

                    }else {
                        ToastUtil.showShortMessage(me,"该推荐暂时还没设置题");
                    }

                }else {
                    ToastUtil.showShortMessage(me,result.message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Failures only show a toast; onFinished still closes the dialog.
                ToastUtil.showShortMessage(me,"获取题目信息失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancellation, so the dialog
                // closes on every path, including the empty onCancelled.
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onRestart() {
        // onRestart fires only when the activity comes back from the stopped state, for example
        // after leaving RecommendentWorkActivity, so the page re-queries then and not on first
        // launch.
        super.onRestart();
        refresh();
    }
    private void refresh(){
        // Runs the page's own recommenddom.detail.queryQuestion with argument 1 by loading a
        // javascript: URL; that function must exist in the currently loaded page.
        mWebView.loadUrl("javascript:recommenddom.detail.queryQuestion(1)");
    }
        @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while the web view has history; otherwise the key goes to the
        // default Activity handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除并销毁网页，页面和js接口随界面一起释放
        mViewParent.removeView(mWebView);
        mWebView.destroy();
    }

}
