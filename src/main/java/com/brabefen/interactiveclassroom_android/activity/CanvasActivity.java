/*
 * Lets a student take notes on an HTML canvas during a live class and upload them. onCreate
 * announces the class start over the app's socket and HTTP, then loads a local canvas page into an
 * X5 WebView. Each save asks the page for its image through canvasdom.androidsave(). The page is
 * expected to return the PNG base64 and height through the androidface bridge, where one OnSave
 * callback acts on them according to isSubmit and isEnd. A chosen image is written to a file,
 * chunk-uploaded, marked permanent and pushed as the student's note.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.Base64Utils;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.ImContent;
import com.brabefen.interactiveclassroom_android.model.ImMessage;
import com.brabefen.interactiveclassroom_android.model.InterActionHttp;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.brabefen.interactiveclassroom_android.model.StartClassHttp;
import com.brabefen.interactiveclassroom_android.utils.ChunkUpLoadUtil;
import com.brabefen.interactiveclassroom_android.view.CustomDialogChoice;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.socket.client.Socket;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activty_cavas)
public class CanvasActivity extends BaseActivity {
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.save_note)
    TextView tvSave;
    private OnSave save;
    private CustomApplication app;
    private X5WebView mWebView;
    private int htmlCancasHeight;
    private  String TAG="CanvasActivity";
    /**
     * Image of the empty canvas, captured by the automatic save after page load; a manual save of
     * identical text is refused as having no note.
     */
    private String blankBase64 = "";//空白的base64
    /**
     * Last image whose note was pushed (react). An identical image is reported as unchanged.
     */
    private String preBase64 = "";//上次保存的base64
    private String savingBase64 = "";//正在保存的base64
    /**
     * Mode flags read by OnSave when an image arrives: isSubmit marks a user-triggered save, isEnd
     * a save at class end, and both false means the first automatic capture.
     */
    private boolean isSubmit = false;
    private boolean isEnd = false;
    private ChunkUpLoadUtil chunkUpLoadUtil;
    private ProgressDialog progressDialog;
    private String teacherNote;//老师笔记

    public void setSave(OnSave save) {
        this.save = save;
    }

    private IConfig config;
    private CustomDialogChoice.Builder builder;

    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        mSocket = app.getSocket();
        chunkUpLoadUtil = new ChunkUpLoadUtil(me);
        initView();
        initData();
        title.setText(config.getString("teacherName", "") + "老师上课中");
    }

    private void initData() {
        // Body for commitStartClass, built from the class id and user id in preferences.
        StartClassHttp startClassHttp = new StartClassHttp(config.getString("classId", ""), config.getString(Constants.USER_Id, ""));
        String startClassJson = JSON.toJSONString(startClassHttp);
        // Both extras are required; a missing message extra makes setContent throw
        // NullPointerException.
        ImContent content = getIntent().getParcelableExtra("content");
        ImMessage message = getIntent().getParcelableExtra("message");
        // The content is embedded as a JSON string rather than a nested object, and createdTime is
        // blanked before the message is converted for the socket.
        message.setContent(JSON.toJSONString(content));
        message.setCreatedTime("");
        Object json = JSON.toJSON(message);
        app.sendSocket(json);
        app.commitStartClass(me, startClassJson);
    }

    private void initView() {
        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After load, builds the canvas, then one second later takes the first snapshot
                // with isSubmit false so OnSave records it as the blank and last-saved image.
                mWebView.evaluateJavascript("javascript:canvasdom.buildcanvas(``, '')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isSubmit = false;
                                save();
                            }
                        },1000);
                    }
                });
            }
        });
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);//关闭webview中缩放
        webSetting.setDisplayZoomControls(false);//关闭webview中缩放按钮
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true); //设置开启DOM存储
        // Needed for the canvasdom calls and for the androidface bridge.
        webSetting.setJavaScriptEnabled(true); // 设置支持javascript脚本
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置布局样式单列，即根据屏幕大小自适应内容
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);// 缩放至屏幕的大小

        mWebView.loadUrl("file:///android_asset/canvasdemo/demo.html");

        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();

        // Exposes JsInterception to page scripts under the name androidface.
        mWebView.addJavascriptInterface(new JsInterception(), "androidface");

        // isSubmit must be set before save(), because OnSave reads it only when the image arrives.
        tvSave.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                isSubmit = true;
                save();
            }
        });

        setSave(new OnSave() {
            @Override
            public void save(String text , int h) {
                // Without storage permission this image is dropped and permission is requested.
                // The user has to save again afterwards. The automatic save after page load writes
                // nothing, so it keeps its image either way.
                if ((!isSubmit && !isEnd) || PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Manual save: a blank canvas, or one equal to the last pushed image, is
                    // refused with a toast. E.g. after image A is pushed, saving A again shows the
                    // no-changes message; drawing more gives image B, which is written and
                    // uploaded.
                    if (isSubmit) {
                        if (blankBase64.equals(text)) {
                            ToastUtil.showShortMessage(me,"当前无笔记可保存");
                        } else if (preBase64.equals(text)) {
                            ToastUtil.showShortMessage(me,"当前笔记无修改，无需保存");
                        } else {
                            // Becomes preBase64 only once react has pushed the note, so after a
                            // failed write or upload the same image can be saved again.
                            savingBase64 = text;
                            // A null file means the write failed; nothing is uploaded and no
                            // message is shown.
                            File base64file = Base64Utils.writeBase64ToFile(text,Urls.NOTE_PATH);
                            if (base64file != null)
                                upload(base64file,h);
                        }
                    } else if (isEnd) {
                        // Class end with unsaved changes raises a dialog that closes itself after
                        // 10 seconds via message 0 on handler, and either button cancels that
                        // message. With no changes the activity finishes at once.
                        if (!preBase64.equals(text)) {
                            builder = new CustomDialogChoice.Builder(me);
                            builder.setMessage("已下课，您还有笔记未保存，是否保存？");
                            builder.setimgTitle(R.drawable.pic_wenxintishi);
                            builder.setIsShowClose(false);
                            handler.sendEmptyMessageDelayed(0, 10000);
                            builder.setPositiveButton("是",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handler.removeMessages(0);
                                            // Uploads the image received at class end; react
                                            // finishes the activity once the push succeeds.
                                            File base64file = Base64Utils.writeBase64ToFile(text, Urls.NOTE_PATH);
                                            if (base64file != null)
                                                upload(base64file,h);
                                        }
                                    });
                            builder.setNegativeButton("否",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handler.removeMessages(0);
                                            finish();
                                        }
                                    });
                            builder.create().show();
                        } else {
                            finish();
                        }
                    } else {
                        // First automatic snapshot: the empty canvas becomes both the blank
                        // reference and the last-saved image.
                        blankBase64 = text;
                        preBase64 = text;
                    }
                } else {
                    PermissionTool.getPermission(me, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });
    }

    private void upload(File base64File, int h) {
        // Stays up until react's onFinished dismisses it, or is dismissed here when the chunk
        // upload returns null.
        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在保存笔记，请稍后。。。");
        progressDialog.show();
        chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
            @Override
            public void onReturn(NoteModel noteModel) {
                if (noteModel != null) {
                    // The returned file id is used twice: forever marks it permanent and react
                    // pushes it with the canvas height. The two requests run independently, so an
                    // error in forever does not stop the push.
                    forever(noteModel.id);
                    react(h,noteModel.id);

                } else {
                    progressDialog.dismiss();
                    ToastUtil.showShortMessage(me,"笔迹上传失败");
                }
            }
        }, base64File);
    }

    private void save() {
        // Only asks the page to run androidsave(); the image reaches OnSave later, so isSubmit and
        // isEnd must already be set when this is called.
        mWebView.loadUrl("javascript:canvasdom.androidsave()");
    }

    // 供网页调用的接口，返回画板内容
    public class JsInterception {
        /**
         * Page script may call this off the UI thread, hence the hop to runOnUiThread before
         * OnSave touches views and fields. The data URL prefix is stripped so comparisons and file
         * writes use the bare base64.
         */
        @JavascriptInterface
        public void gethtmlcancas(final String bitecode, final int h, final String note) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("TAG", bitecode);
                    String s=bitecode.replace("data:image/png;base64,","");
                    save.save(s,h);
                    htmlCancasHeight=h;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the window goes away, and the WebView is
        // detached from its parent before destroy().
        if (builder != null && builder.isShow())
            builder.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        mViewParent.removeView(mWebView);
        mWebView.destroy();
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles message 0, queued when the class-end dialog opens: if no button was pressed within
     * 10 seconds, it closes the dialog and the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (builder.isShow())
                builder.dismiss();
            finish();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so this screen is left only through the finish() calls; other
        // keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    public interface OnSave {
        void save(String bitecode, int h);
    }

    public void forever(String noteFileId) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // GET with the note file id appended to the path; success needs no action and only errors
        // are toasted.
        params.setUri(Urls.URL_UPLODE_FOREVER+noteFileId);
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseModel>() {

            @Override
            public void onSuccess(BaseModel model) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me,"笔迹永久保存失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * 学生笔迹推送
     *
     */
    public void react(int noteHeight,String noteFileId) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri(Urls.URL_SAVE_NOTE);
        // Note push body: class and creator ids from preferences, the uploaded file id, the canvas
        // height and note type 1.
        InterActionHttp interActionHttp = new InterActionHttp();
        interActionHttp.setClassroomId(config.getString("classId", ""));
        interActionHttp.setCreatorId(config.getString(Constants.USER_Id, ""));
        interActionHttp.setNoteFileId(noteFileId);
        interActionHttp.setNoteHeight(noteHeight);
        interActionHttp.setNoteType(1);
        params.setAsJsonContent(true);
        String string = JSON.toJSONString(interActionHttp);
        params.setBodyContent(string);
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {

            @Override
            public void onSuccess(BaseModel model) {
                if (model.code == Constants.CODE_SUCCESS)
                    preBase64 = savingBase64;
                // At class end a success code finishes the activity. In every other case the
                // server's message is logged and toasted, including on success during class.
                if (isEnd && model.code == Constants.CODE_SUCCESS)
                    finish();
                else {
                    LogUtil.d(model.message);
                    ToastUtil.showShortMessage(me, model.message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me,"学生保存笔迹失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after both success and error, so the dialog opened by upload() is closed
                // either way.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Entry point for class end: switches OnSave to end mode and asks the page for its current
     * image. That leads either to finish() or to the save prompt.
     */
    public void saveEnd() {
        isSubmit = false;
        isEnd = true;
        save();
    }
}
