/*
 * Shows the signed-in student's assignment list as a web page in an X5 web view and lets that page
 * open a task natively. init builds the page address from values in the preference config and
 * registers the activity's bridge under the name androidface. The page calls viewTask, which moves
 * to the UI thread and calls getTaskInfo. getTaskInfo fetches the task's questions and, when there
 * are any, starts Work2Activity with them. onRestart asks the page to re-query its list, and
 * onDestroy detaches and destroys the web view, so both rely on init having created it.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.WorkModel;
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

@ContentView(R.layout.activity_work_record)
public class WorkRecordActivity extends BaseActivity {
    /**
     * Created in init rather than inflated from the layout, so refresh and onDestroy rely on init
     * having run.
     */
    private X5WebView mWebView;
    private IConfig config;
    private CustomApplication app;
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    /**
     * Each getTaskInfo call overwrites this with its own new dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        // init reads the school web address, user id, token and account from this config, so it
        // has to be set before init runs.
        config = app.getPreferenceConfig();
        initTitle();
        // mViewParent must already be injected here, because init adds the web view into it.
        init();
    }

    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("作业记录");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        // Closing the activity is the only action of the back button.
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    public void init() {
        WebUtil webUtil = new WebUtil(me);
        mWebView = new X5WebView(me, null);
        // The web view fills the injected container in both directions.
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        // JavaScript has to be on for both the androidface bridge and the javascript: URL that
        // refresh loads.
        webSetting.setJavaScriptEnabled(true);
        // Single-column layout with a wide viewport and overview mode fits the page to the screen
        // width and never shows zoom controls.
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(webUtil.webViewClientBase);
        mWebView.setWebChromeClient(webUtil.webChromeClientBase);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Missing preferences become empty strings, so with no school address the URL starts with
        // /studentassignmentlist, and with no token it carries token= with no value. Values are
        // concatenated as they are, without encoding.
        String url = config.getString("schoolWebAddress", "") + "/studentassignmentlist?os=ANDROID&userId=" + config.getString(Constants.USER_Id, "") +
                "&token=" + config.getString(Constants.ACCESS_TOKEN, "") + "&loginName=" + config.getString(Constants.USER_ACCOUNT, "") + "&deviceId=" + ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        mWebView.loadUrl(url);
        // Cookies are synced right after the load is started, in the same pass.
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // Only methods marked @JavascriptInterface, here viewTask, are callable from page script
        // as androidface.viewTask(id, type).
        mWebView.addJavascriptInterface(me, "androidface");
    }

    /**
     * Calls from page script do not arrive on the main thread, so the work is posted to the UI
     * thread. getTaskInfo shows a dialog and starts an activity, and both need that thread.
     */
    @JavascriptInterface
    public void viewTask(final String id, final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTaskInfo(id, type);

            }
        });
    }

    @Override
    protected void onRestart() {
        // Returning from Work2Activity or any other screen restarts this activity, which reloads
        // the list so it shows finished work.
        super.onRestart();
        //执行刷新代码
        refresh();
    }

    private void refresh() {
        // Runs the list's query function, which is defined by the loaded page's script.
        mWebView.loadUrl("javascript:assignmentdom.list.query()");
    }

    public void getTaskInfo(final String actionId, final int type) {
        // The local final copy lets onFinished dismiss this call's own dialog even if a later call
        // has already replaced the field.
        final ProgressDialog dialog = progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在获取题目信息,请稍后。。。。");
        progressDialog.show();
        final MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // actionId is URI-encoded into the path, and the student id comes from the same preference
        // used in the page URL.
        params.setUri("https://cloud.school.example/gateway/practice/mobile/taskinfos/" + Uri.encode(actionId) + "?studentId=" + config.getString(Constants.USER_Id, ""));
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseModel<WorkModel>>() {
            @Override
            public void onSuccess(BaseModel<WorkModel> result) {
                // result.data is read only after the success code, and the code assumes it is then
                // non-null.
                if (result.code == Constants.CODE_SUCCESS) {
                    if (result.data.paperQuestions.size() > 0) {
                        Intent intent = new Intent(me, Work2Activity.class);
                        intent.putParcelableArrayListExtra("paperQuestions", result.data.paperQuestions);
                        // Answers are taken from the first task-student relation only, so a
                        // successful response needs at least one entry.
                        intent.putParcelableArrayListExtra("answerResultList", result.data.taskStudentRelationList.get(0).answerResultList);
                        intent.putExtra("type", type);
                        // actionId carries the id returned by the server, while businessGroupId
                        // carries the id the page passed in.
                        intent.putExtra("actionId", result.data.id);
                        intent.putExtra("businessGroupId", actionId);
                        intent.putExtra("paperId", result.data.paperId);
                        startActivity(intent);
                    } else {
                        ToastUtil.showShortMessage(me,"该作业暂时还没设置题");
                    }
                } else {
                    // For a non-success code, the server's own message is shown.
                    ToastUtil.showShortMessage(me,result.message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me,"获取题目信息失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // The progress dialog is dismissed here rather than in onSuccess or onError, so
                // every request that ends removes it.
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除并销毁网页，页面和js接口随界面一起释放
        mViewParent.removeView(mWebView);
        // The view is removed from its parent before it is destroyed, and the bridge and page are
        // released along with it.
        mWebView.destroy();
    }
}
