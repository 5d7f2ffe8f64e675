/*
 * Shows the student's in-class record page in an embedded web view and answers the page's requests
 * to open a single interaction. init builds the page URL from the school web address, user id,
 * token, login name and device id kept in the preference config, then registers a JavaScript
 * bridge named androidface. When the page calls viewInteraction, the work moves to the UI thread
 * and fetches that interaction from the server. The result either shows a vote dialog with the
 * student's earlier choices ticked or opens TeacherStuWorkActivity. Both the title back button and
 * the hardware back key step back through web history before leaving the screen.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.OptionModel;
import com.brabefen.interactiveclassroom_android.model.SelectItemModel;
import com.brabefen.interactiveclassroom_android.model.StartClassHttp;
import com.brabefen.interactiveclassroom_android.utils.WebUtil;
import com.brabefen.interactiveclassroom_android.view.CustomDialogSelect;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_class_record)
public class ClassRecordActivity extends BaseActivity {

    private IConfig config;
    private CustomApplication app;
    /**
     * Filled by xUtils view injection from R.id.web; the web view is built in code and added into
     * this container by init.
     */
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    private X5WebView mWebView;
    private CustomDialogSelect.Builder voteBuilder;
    /**
     * Options shown in the vote dialog; each type 7 response replaces this list with the server's
     * list before startVote hands it to the dialog builder.
     */
    private List<OptionModel> voteList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        // config has to be set before init, because init builds the page URL from it; initTitle
        // only registers a listener, which reads mWebView when clicked, after init has created it.
        config = app.getPreferenceConfig();
        initTitle();
        init();
    }
    public void initTitle(){
        TitleInclude includeBack = new TitleInclude(this.me);
        includeBack.setTitle("课中记录");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        // NoDoubleClickListener receives the click through onNoDoubleClick. The button walks back
        // one page of web history while any remains, and closes the activity only once the first
        // page is reached.
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                //返回上一页
                if (mWebView.canGoBack()){
                    mWebView.goBack();
                }else finish();
            }
        });
    }

    public void init(){

        WebUtil webUtil = new WebUtil(me);
        // The web view fills the injected container in both directions; page loading and browser
        // chrome events go through WebUtil's shared clients.
        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.setWebViewClient(webUtil.webViewClientBase);
        mWebView.setWebChromeClient(webUtil.webChromeClientBase);

        mWebView.getSettings().setDatabaseEnabled(true);
        //拼接参数
        String  mUrl = config.getString("schoolWebAddress", "") + "/" + "studentlessonnotelist"+ "?os=" + "ANDROID"
                + "&" + "userId"  + "=" + config.getString(Constants.USER_Id,"")
                + "&" + "token" + "=" + config.getString(Constants.ACCESS_TOKEN,"")
                + "&" + "loginName" + "=" + config.getString(Constants.USER_ACCOUNT,"")
                + "&" + "deviceId" + "=" + ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        mWebView.loadUrl(mUrl);
        // The cookie manager must be created for this context before getInstance can sync the
        // current cookies.
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
      /*  * js和android交互的接口 第一个参数是要映射的类 ，必须继承Object *
                1.addJavascriptInterface是把一个javascript的对象注入到webview中去。
    2.AddJavascriptInterface（Object，String）使得Object这个类中所有被@JavascriptInteface标注过的方法可以被页面上的js调用*/



            mWebView.addJavascriptInterface(me, "androidface");


    }

    /**
     * Page script calls this as androidface.viewInteraction(actionId, type) once init has
     * registered the bridge. Bridge calls arrive off the UI thread, so the work is posted with
     * runOnUiThread, because getInterAction creates and shows a ProgressDialog. The request body
     * carries only the student id, serialized to JSON.
     */
    @JavascriptInterface
    public void viewInteraction(final String actionId ,final int type){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                StartClassHttp startClassHttp = new StartClassHttp();

                startClassHttp.setStudentId(config.getString(Constants.USER_Id,""));

                String json = JSON.toJSONString(startClassHttp);
                getInterAction(actionId, type, json);
            }
        });
    }

    /**
     * Created for each request in getInterAction and dismissed through this field in that
     * request's onFinished.
     */
    private ProgressDialog progressDialog;
    public void getInterAction(final String actionId,final  int type, String json){

        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在获取信息,请稍后。。。。");
        progressDialog.show();
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // actionId is URI-encoded so that it stays one path segment: "a/b" is sent as "a%2Fb". The
        // student id is appended as stored.
        params.setUri("https://cloud.school.example/gateway/interactive-classroom/mobile/interactions/"+Uri.encode(actionId)+"?studentId="+config.getString(Constants.USER_Id,""));
        params.setAsJsonContent(true);
        // A body is attached only when the serialized JSON is not blank; the request is still sent
        // as a GET.
        if (!StringUtils.isBlank(json))
            params.setBodyContent(json);
        // xUtils calls onFinished after success, error or cancel, so the progress dialog is
        // dismissed on every outcome.
        x.http().get(params,new Callback.CommonCallback<BaseModel<SelectItemModel>>() {
            @Override
            public void onSuccess(BaseModel<SelectItemModel> result) {
                if (result.code==Constants.CODE_SUCCESS){
                    // Type 7 is treated as a vote, and 15, 16 and 20 open TeacherStuWorkActivity.
                    // Any other type succeeds silently.
                    if (type == 7){
                        voteList = result.data.optionList;
                        // Options are ticked by substring match against the first record's
                        // interactionContent. For example, content "A,C" with option keys A, B and
                        // C ticks A and C. With no records, or a null first record, no option is
                        // ticked.
                        for (int i = 0; i <voteList.size() ; i++) {
                            if (result.data.recordList.size() == 0 || result.data.recordList.get(0) == null ) continue;
                            if (!StringUtils.isBlank(result.data.recordList.get(0).interactionContent)&&result.data.recordList.get(0).interactionContent.contains(voteList.get(i).optionKey)){
                                voteList.get(i).isCheck=true;
                            }
                        }

                        // The dialog wording follows result.data.multiple: single-choice or
                        // multiple-choice.
                        startVote(me,result.data.title,result.data.multiple);
                    }else if (type == 16||type == 15||type == 20){
                        Intent intent = new Intent(me,TeacherStuWorkActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("actionId",actionId);
                        // The whole SelectItemModel travels as a Parcelable, together with the
                        // actionId, so the next screen needs no second fetch.
                        bundle.putParcelable("SelectItemModel",result.data);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }else ToastUtil.showShortMessage(me,result.message);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取互动信息失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds the vote dialog from voteList, which must already hold the marked options. Only the
     * title prefix and the multiple flag change between single and multiple choice.
     */
    private void startVote(Activity mContext, String title, boolean isMultiple){
        voteBuilder = new CustomDialogSelect.Builder(mContext);

        if (isMultiple){
            voteBuilder.setTitle("【投票题（多选）】" + title);
        }else voteBuilder.setTitle("【投票题（单选）】" + title);
        voteBuilder.setMultiple(isMultiple);
        voteBuilder.setEnd(true);
        voteBuilder.setData(voteList);
        voteBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder is kept in a field so that this listener can dismiss the dialog it
                // created.
                voteBuilder.dismiss();
            }
        });

        voteBuilder.create().

                show();
    }


    @Override
    protected void onDestroy() {
        // The web view is detached from its container before destroy.
        mViewParent.removeView(mWebView);
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key after a history step; otherwise the default
        // handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
