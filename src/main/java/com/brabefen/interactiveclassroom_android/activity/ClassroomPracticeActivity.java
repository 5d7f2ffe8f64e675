/*
 * Lets a student answer a classroom practice question on an HTML canvas held in a WebView, and
 * either submit the answer or re-save the note after the question has ended. onCreate loads the
 * local canvas page; once it finishes, getInterAction (in progress) or getAnswer (ended) fetches
 * the question, and both end in startImg, which builds the canvas and installs the OnSave handler.
 * Each save asks the page for a snapshot, and the page returns it through the androidface bridge
 * to that handler. The handler compares the snapshot with the first, baseline one, uploads the
 * note and pictures, and then posts a record through react. The shared fields blankBase64,
 * base64Str, end and selectItemModel carry state between these asynchronous steps.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.Base64Utils;
import com.brabefen.baselibrary.utils.DisplayUtil;
import com.brabefen.baselibrary.utils.FileSizeUtil;
import com.brabefen.baselibrary.utils.FilesUtils;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.baselibrary.view.HorizontalListView;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.adapter.DialogHorizontalAdapter;
import com.brabefen.interactiveclassroom_android.adapter.SelectedPicturesAdapter;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.BaseListModel;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.FileModel;
import com.brabefen.interactiveclassroom_android.model.IdModel;
import com.brabefen.interactiveclassroom_android.model.ImContent;
import com.brabefen.interactiveclassroom_android.model.ImMessage;
import com.brabefen.interactiveclassroom_android.model.InterActionHttp;
import com.brabefen.interactiveclassroom_android.model.OptionModel;
import com.brabefen.interactiveclassroom_android.model.SelectItemModel;
import com.brabefen.interactiveclassroom_android.model.StartClassHttp;
import com.brabefen.interactiveclassroom_android.model.StudentAnswer;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.socket.client.Socket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 画板
 */
@ContentView(R.layout.activity_classroom_practice)
public class ClassroomPracticeActivity extends BaseActivity {
    //图片上传
    private ArrayList<ImageItem> imageItems;
    /**
     * Student answer pictures. In progress mode, index 0 holds the add-picture placeholder
     * inserted by startImg, and picked pictures go after it. In ended mode the list holds only
     * server pictures.
     */
    private ArrayList<ImageItem> stuImageItems;
    SelectedPicturesAdapter selectedPicturesAdapter;
    SelectedPicturesAdapter stuPicturesAdapter;
    private ProgressDialog progressDialog;
    /**
     * True when the question has ended. It comes from the intent extra and is forced true by
     * getAnswer. It decides the fetch after page load, which layout startImg shows, and whether a
     * save submits an answer or re-saves the note.
     */
    private boolean end;
    /**
     * Receives each canvas snapshot from the page. It stays null until startImg installs it, so
     * snapshots taken earlier are dropped.
     */
    private OnSave save;

    @ViewInject(R.id.iv_flag)
    ImageView iv_flag;
    @ViewInject(R.id.tv_result)
    TextView tv_result;
    @ViewInject(R.id.student_pictures)
    HorizontalListView student_pictures;
    @ViewInject(R.id.btn_save)
    Button btn_save;

    @ViewInject(R.id.tv_stu_answer)
    TextView tv_stu_answer;
    @ViewInject(R.id.ic_show)
    ImageView ic_show;
    @ViewInject(R.id.layout_pic)
    LinearLayout layout_pic;
    @ViewInject(R.id.layout_answer)
    LinearLayout layout_answer;
    /**
     * Options of a choice question. Each isCheck flag is read when the answer is submitted and
     * becomes part of the selected keys.
     */
    private List<OptionModel> voteList = new ArrayList<>();
    private DialogHorizontalAdapter adapter;
    private Socket mSocket;
    private IConfig config;
    private Bundle bundle;
    private ImMessage message;
    private ImContent content;
    private CustomApplication app;
    /**
     * Question data from the last successful fetch. startImg, the save handler and the upload
     * callbacks read it, so none of them may run before a fetch succeeds.
     */
    private SelectItemModel selectItemModel;
    private String question;
    public String title;
    @ViewInject(R.id.listview)
    HorizontalListView listView;
    @ViewInject(R.id.btn_submit)
    Button btnSelectConfirm;
    @ViewInject(R.id.tea_pictures)
    HorizontalListView tea_pictures;
    @ViewInject(R.id.btn_look)
    Button btn_look;
    @ViewInject(R.id.layout_end)
    RelativeLayout layout_end;
    @ViewInject(R.id.type)
    TextView type;
    @ViewInject(R.id.layout_select)
    LinearLayout layoutSelect;
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    public boolean isMultiple;
    private X5WebView mWebView;

    private String analysisText;
    private ArrayList<ImageItem> analyImageItems;
    private String answerText;
    /**
     * Baseline canvas snapshot, captured by the first save after the canvas is built. Later
     * snapshots are compared with it to tell whether the student drew anything.
     */
    private String blankBase64 = "";
    /**
     * Student's earlier answer keys, filled by getAnswer from the first record. Otherwise it stays
     * empty.
     */
    private String stuAnswerText = "";
    /**
     * Before the canvas is built, this holds the saved note image that is loaded into the canvas.
     * After that, it holds the latest snapshot from the page.
     */
    private String base64Str = "";


    public void setSave(OnSave save) {
        this.save = save;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The extras must hold ImMessage, ImContent and the end flag. content supplies the
        // interaction id for both fetches and is later sent back inside message.
        bundle = getIntent().getExtras();
        message = bundle.getParcelable("ImMessage");
        content = bundle.getParcelable("ImContent");
        end = bundle.getBoolean("end");

        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        mSocket = app.getSocket();


        // The WebView is created in code and added to the injected container, so onDestroy must
        // remove it from mViewParent before destroying it.
        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);

        // JavaScript is required because every call to the page goes through canvasdom, and the
        // page calls back through the androidface bridge.
        webSetting.setJavaScriptEnabled(true);

        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);

        // Loads the bundled canvas page. The question fetch waits for onPageFinished, so canvasdom
        // already exists when startImg calls buildcanvas.
        mWebView.loadUrl("file:///android_asset/canvasdemo/demo.html");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ended questions load the student's stored answer and note. Open questions load
                // only the question and its options.
                if (end) {
                    getAnswer();
                } else {
                    getInterAction(me, content.getInteractionId());
                }
            }
        });

        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // The page reports each snapshot through this bridge by calling gethtmlcancas with the
        // data URL, the canvas height and a third argument.
        mWebView.addJavascriptInterface(new ClassroomPracticeActivity.JsInterception(), "androidface");
        // Both buttons start the same snapshot round trip. The OnSave handler then chooses between
        // submitting and re-saving based on end.
        btnSelectConfirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                save();
            }

        });

        btn_save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                save();
            }
        });

        // analyImageItems collects analysis pictures for AnalysisActivity, and imageItems collects
        // teacher pictures shown in tea_pictures.
        imageItems = new ArrayList<>();
        analyImageItems = new ArrayList<>();
        selectedPicturesAdapter = new SelectedPicturesAdapter(me);
        selectedPicturesAdapter.isModify(false);
        selectedPicturesAdapter.setData(imageItems);
        tea_pictures.setAdapter(selectedPicturesAdapter);

        stuImageItems = new ArrayList<>();
        stuPicturesAdapter = new SelectedPicturesAdapter(me);
        stuPicturesAdapter.setData(stuImageItems);
        student_pictures.setAdapter(stuPicturesAdapter);

        student_pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the first item with a null path opens the gallery. That is the
                // placeholder in progress mode. Real pictures, or any item in ended mode, do
                // nothing.
                if (position == 0 && stuImageItems.get(position).path == null) {
                    getImage();
                }
            }
        });
    }

    private void getImage() {
        // Opens the single-image gallery with cropping. The radio event is ignored, and the
        // cropped file path arrives in cropAfter.
        RxGalleryFinalApi mRxGalleryFinalApi = RxGalleryFinalApi.getInstance(me);
        mRxGalleryFinalApi.openGalleryRadioImgDefault(new RxBusResultDisposable<ImageRadioResultEvent>() {
            @Override
            protected void onEvent(ImageRadioResultEvent imageRadioResultEvent) throws Exception {

            }
        }).onCropImageResult(new IRadioImageCheckedListener() {
            @Override
            public void cropAfter(Object t) {
                String url = t.toString();
                // Files of 1 MB or more are re-encoded as JPEG into the crop directory. Smaller
                // files are used as they are.
                if (FileSizeUtil.getFileOrFilesSize(t.toString(), FileSizeUtil.SIZETYPE_MB) >= 1) {
                    File file = new File(url);
                    BitmapFactory.Options options = FileSizeUtil.getBitmapOptions(file.getPath());
                    // The long edges of the screen and of the picture are compared, whatever the
                    // orientation.
                    int screenWidth = Math.max(DisplayUtil.getScreenHeight(me), DisplayUtil.getScreenWidth(me));
                    int pictureWidth = Math.max(options.outWidth, options.outHeight);
                    int scale = 1;
                    if (screenWidth > pictureWidth) {

                    } else {
                        // Integer ratio of the long edges. For example, a 4032x3024 picture on a
                        // 1920-pixel screen gives 4032/1920 = 2, so it is compressed to 2016x1512.
                        // A picture shorter than the screen keeps scale 1 and its own size.
                        scale = Math.max(screenWidth, pictureWidth) / Math.min(screenWidth, pictureWidth);
                    }
                    url = FileSizeUtil.compressBitmap(me, file.getAbsolutePath(),
                            RxGalleryFinalApi.getImgSaveRxCropDirByStr(), Bitmap.CompressFormat.JPEG, options.outWidth / scale, options.outHeight / scale,
                            false);
                }
                ImageItem temp = new ImageItem(url, "");
                // Inserting at 1 keeps the placeholder at 0 and puts the newest picture first
                // after it. This relies on startImg having added the placeholder.
                stuImageItems.add(1, temp);
                if (stuImageItems.size() > 0) {
                    student_pictures.setVisibility(View.VISIBLE);
                } else {
                    student_pictures.setVisibility(View.GONE);
                }
                stuPicturesAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isActivityFinish() {
                return true;
            }
        });
    }

    private void setTitle(String title) {
        type.setText(title);
    }

    private void setQuestion(String question) {
        this.question = question;
    }

    private void startImg() {
        // Shows the question type name between brackets.
        setTitle("【" + selectItemModel.questionOptionName + "】");
        // For a non-choice question the result text is replaced by a fixed note and the right or
        // wrong flag is hidden. This overrides what getAnswer set in ended mode.
        if (!selectItemModel.choiceType) {
            answerText = "答案见解析";
            iv_flag.setVisibility(View.GONE);
        }
        // The question text and the note image are placed inside JavaScript template literals, so
        // backslash, backtick and dollar signs are escaped first. An empty base64Str gives a bare
        // data URL prefix.
        String buildCanvasScript = "javascript:canvasdom.buildcanvas(`" + escapeTemplateLiteral(question) + "`,`data:image/png;base64," + escapeTemplateLiteral(base64Str) + "`)";
        if (end) {//结束
            // Cleared first so a second call to startImg does not duplicate entries.
            imageItems.clear();
            analyImageItems.clear();
            for (int i = 0; i < selectItemModel.fileList.size(); i++) {
                // Files with businessType 8 and fileType 1 become teacher pictures, and ANALYSIS
                // files with fileType 1 become analysis pictures. ANALYSIS files with fileType 3
                // are skipped.
                if (selectItemModel.fileList.get(i).businessType == 8 && selectItemModel.fileList.get(i).fileType == 1) {//教师
                    imageItems.add(new ImageItem(config.getString("schoolServerAddress", "") + "/mobile/files/" + selectItemModel.fileList.get(i).fileId, "教师讲解"));
                } else if (selectItemModel.fileList.get(i).businessType == Constants.BusinessType.ANALYSIS && selectItemModel.fileList.get(i).fileType == 3) {//当前笔记辅助线文件

                } else if (selectItemModel.fileList.get(i).businessType == Constants.BusinessType.ANALYSIS && selectItemModel.fileList.get(i).fileType == 1) {//解析
                    analyImageItems.add(new ImageItem(config.getString("schoolServerAddress", "") + "/mobile/files/" + selectItemModel.fileList.get(i).fileId, "解析文件"));
                }
            }
            // The teacher list is shown only when at least one teacher picture was found.
            tea_pictures.setVisibility(View.VISIBLE);
            if (imageItems.size() == 0) {//没教师讲解文件
                tea_pictures.setVisibility(View.GONE);
            }
            layout_end.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.VISIBLE);
            tv_result.setText(answerText);
            btn_look.setVisibility(View.VISIBLE);
            student_pictures.setVisibility(View.VISIBLE);
            btnSelectConfirm.setVisibility(View.GONE);

        } else {//进行中

            // Adds the placeholder that the item-click check and the submit path both expect at
            // index 0.
            stuImageItems.add(0, new ImageItem());
            layout_end.setVisibility(View.GONE);
            btnSelectConfirm.setVisibility(View.VISIBLE);
            btn_look.setVisibility(View.GONE);
            tv_result.setVisibility(View.GONE);
            student_pictures.setVisibility(View.VISIBLE);
            tea_pictures.setVisibility(View.GONE);
        }
        btn_look.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Analysis pictures and text are passed to AnalysisActivity as extras.
                Intent intent = new Intent(me, AnalysisActivity.class);
                intent.putParcelableArrayListExtra("analyImageItems", analyImageItems);
                intent.putExtra("analysisText", analysisText);
                startActivity(intent);
            }
        });
        // Student pictures can be changed only while the question is open.
        if (end) {
            stuPicturesAdapter.isModify(false);
        } else {
            stuPicturesAdapter.isModify(true);
        }
        stuPicturesAdapter.notifyDataSetChanged();

        // The first snapshot is taken one second after buildcanvas returns, and only while no
        // baseline exists. That snapshot becomes blankBase64, which includes any preloaded note,
        // so later saves count only new strokes.
        mWebView.evaluateJavascript(buildCanvasScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (StringUtils.isBlank(blankBase64)) {//首次加载
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            save();
                        }
                    }, 1000);
                }
            }
        });


        // In ended mode the option list is replaced by the student's recorded answer text. In
        // progress mode the options are shown as selectable items.
        if (end) {
            listView.setVisibility(View.GONE);
            layout_answer.setVisibility(View.VISIBLE);
            if (voteList.size() > 0) {
                listView.setVisibility(View.GONE);
                tv_stu_answer.setText("作答：" + stuAnswerText);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            layout_answer.setVisibility(View.GONE);
            if (voteList.size() > 0) {
                adapter = new DialogHorizontalAdapter(me, end, stuAnswerText);
                adapter.setIsMultiple(selectItemModel.multiple);
                adapter.setData(voteList);
                listView.setAdapter(adapter);
            }
        }




        // Toggles the picture panel between visible and gone.
        ic_show.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (layout_pic.getVisibility() == View.VISIBLE) {
                    layout_pic.setVisibility(View.GONE);
                } else {
                    layout_pic.setVisibility(View.VISIBLE);
                }
            }
        });
        // The first snapshot fills the baseline and does nothing else. Every later snapshot
        // becomes base64Str and is either re-saved (ended) or submitted (in progress).
        setSave(new OnSave() {
            @Override
            public void save(String bitecode, int h) {
                if (StringUtils.isBlank(blankBase64)) {
                    blankBase64 = bitecode;
                } else {
                    base64Str = bitecode;
                    if (end) {
                        // An unchanged canvas is not uploaded again.
                        if (blankBase64.equals(base64Str)) {
                            ToastUtil.showShortMessage(me, "当前笔记无修改，无需保存");
                        } else {
                            // Without storage permission the request is shown and this snapshot is
                            // dropped. onRequestPermissionsResult does not resume it, so the user
                            // must save again.
                            if (!PermissionTool.hasPermission(me, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                PermissionTool.getPermission(me, 1, "android.permission.WRITE_EXTERNAL_STORAGE");
                            } else {
                                // The note is written to a file under NOTE_PATH and uploaded. When
                                // writing returns null, nothing is uploaded and no message is
                                // shown.
                                File base64file = Base64Utils.writeBase64ToFile(base64Str,Urls.NOTE_PATH);
                                if (base64file != null) {
                                    uploadBase(base64file, h);
                                }
                            }
                        }

                    } else {
                        // Builds the checked option keys with a trailing comma. For example, A and
                        // C checked give "A,C,", which is trimmed to "A,C" below.
                        String select = "";
                        for (int i = 0; i < voteList.size(); i++) {
                            if (voteList.get(i).isCheck) {
                                select = select + voteList.get(i).optionKey + ",";
                            }
                        }
                        // A choice question is rejected when no option is checked. Any other
                        // question is rejected when the canvas still equals the baseline and
                        // stuImageItems holds only the placeholder (no picture picked).
                        if (!end && (StringUtils.isBlank(select) || !selectItemModel.choiceType) &&
                                (selectItemModel.choiceType || (blankBase64.equals(base64Str) && stuImageItems.size() <= 1))) {
                            ToastUtil.showShortMessage(me, "请完成问题再提交");
                        } else {
                            // The answer is recorded twice: in content, which travels inside
                            // message over the socket, and in interActionHttp, which is posted to
                            // the server.
                            InterActionHttp interActionHttp = new InterActionHttp();
                            if (!StringUtils.isBlank(select)) {
                                select = select.substring(0, select.length() - 1);
                                content.setInteractionContent(select);
                            }
                            // content gets the trimmed keys, or an empty string when no option is
                            // checked.
                            content.setContent(select);
                            message.setContent(JSON.toJSONString(content));
                            message.setCreatedTime("");
                            interActionHttp.setCreatorId(config.getString(Constants.USER_Id, ""));
                            interActionHttp.setInteractionId(content.getInteractionId());
                            interActionHttp.setClassroomType(content.getClassroomType());
                            interActionHttp.setInteractionContent(select);

                            if (!PermissionTool.hasPermission(me, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                PermissionTool.getPermission(me, 1, "android.permission.WRITE_EXTERNAL_STORAGE");
                            } else {
                                ArrayList<File> files = new ArrayList<>();
                                File base64file = null;
                                // An unchanged canvas is not written, so base64file stays null and
                                // uploadBase treats the answer as having no note.
                                if (!blankBase64.equals(base64Str)) {
                                    base64file = Base64Utils.writeBase64ToFile(base64Str,Urls.NOTE_PATH);
                                }
                                ArrayList<ImageItem> temp = new ArrayList<>();
                                temp.addAll(stuImageItems);
                                // Drops the placeholder so that only picked pictures are uploaded.
                                // Paths that no longer exist on disk are skipped.
                                temp.remove(0);
                                for (ImageItem image : temp) {
                                    File f = new File(image.path);
                                    if (f.exists()) {
                                        files.add(f);
                                    }
                                }
                                uploadBase(me, interActionHttp, base64file, files, h);
                            }

                        }
                    }

                }
            }
        });


    }

    private void save() {
        // Asks the page for a snapshot. The reply arrives asynchronously through gethtmlcancas,
        // not as a return value.
        mWebView.loadUrl("javascript:canvasdom.androidsave()");

    }

    private static String escapeTemplateLiteral(String text) {
        // Backslashes are doubled first so the escapes added for backtick and dollar are not
        // doubled again. For example, a`b$c becomes a\`b\$c. A null input yields the text "null".
        return String.valueOf(text)
                .replace("\\", "\\\\")
                .replace("`", "\\`")
                .replace("$", "\\$");
    }

    /**
     * Callback for one canvas snapshot: raw base64 without the data URL prefix, plus the canvas
     * height the page reported.
     */
    public interface OnSave {
        void save(String base64, int height);
    }

    public class JsInterception {//与js交互时用到的方法在这里面


        /**
         * Called by the page through the "androidface" interface registered in onCreate. The data
         * URL prefix is stripped so only raw base64 is compared and written. save is assigned in
         * startImg, so a call before startImg has run is ignored.
         */
        @JavascriptInterface
        public void gethtmlcancas(final String bitecode, final int h, final String note) {
            // Runs on the UI thread because the handler touches views, toasts and activity fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("TAG", bitecode);
                    String s = bitecode.replace("data:image/png;base64,", "");
                    if (save != null)
                        save.save(s, h);
                    htmlCancasHeight = h;
                }
            });
        }


    }

    /**
     * Last canvas height reported by the page.
     */
    private int htmlCancasHeight;

    public void uploadBase(File base64File, int h) {
        // Ended-mode note save. The dialog is dismissed here when the upload fails or no entry
        // matches; otherwise react dismisses it when its request finishes.
        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在保存笔记，请稍后。。。");
        progressDialog.show();
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/files");
        params.setMultipart(true);
        params.addBodyParameter("filename", base64File.getName());
        params.addBodyParameter("file", base64File, "multipart/form-data");


        x.http().post(params, new Callback.CommonCallback<BaseListModel<IdModel>>() {
            @Override
            public void onSuccess(BaseListModel<IdModel> result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        for (IdModel model : result.data) {
                            // Matches the returned entry by file name, then stores its id and the
                            // canvas height in the first record before posting that record. A
                            // student who never answered gets a new record.
                            if (base64File != null && model.dataName.equals(base64File.getName())) {
                                if (selectItemModel.recordList.size() == 0) {
                                    StudentAnswer answer = new StudentAnswer();
                                    answer.creatorId = config.getString(Constants.USER_Id, "");
                                    answer.interactionId = content.getInteractionId();
                                    answer.classroomType = content.getClassroomType();
                                    selectItemModel.recordList.add(answer);
                                }
                                selectItemModel.recordList.get(0).contentId = model.id;
                                selectItemModel.recordList.get(0).contentHeight = h;
                                String json = JSON.toJSONString(selectItemModel.recordList.get(0));
                                react(json);
                                // Returns without dismissing, because react's onFinished dismisses
                                // the dialog once the record post ends.
                                return;
                            }

                        }
                        // No returned entry matched the note file, so no record is posted.
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                ToastUtil.showShortMessage(me, "笔记上传失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    public void uploadBase(final Activity me, final InterActionHttp interActionHttp, final File base64File, final List<File> files, final int h) {

        // Submits an open-question answer. It first uploads the note and pictures in one multipart
        // request, then posts the record built from interActionHttp through react.
        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在提交，请稍后。。。");
        progressDialog.show();
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/files");
        params.setMultipart(true);
        // The upload path is the class id and the classroom type joined by a slash, for example
        // "c1/2".
        params.addBodyParameter("path", config.getString("classId", "") + "/" + String.valueOf(interActionHttp.getClassroomType()));
        if (base64File != null) {
            params.addBodyParameter("filename", base64File.getName());
            params.addBodyParameter("file", base64File, "multipart/form-data");
        }

        // The content type follows what was answered: keys only is SELECT, note only is BASE64,
        // and both is SELECT_BASE64 with the height. Pictures alone set no type.
        if (!StringUtils.isEmpty(interActionHttp.getInteractionContent()) && base64File == null) {//文本
            interActionHttp.setContentType(Constants.ContentType.SELECT);
        } else if (base64File != null && StringUtils.isEmpty(interActionHttp.getInteractionContent())) {//笔记
            interActionHttp.setContentHeight(h);
            interActionHttp.setContentType(Constants.ContentType.BASE64);
        } else if (!StringUtils.isEmpty(interActionHttp.getInteractionContent()) && base64File != null) {//文本和笔记
            interActionHttp.setContentHeight(h);
            interActionHttp.setContentType(Constants.ContentType.SELECT_BASE64);
        }


        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // All pictures use the same "file" part name as the note. They are told apart
                // later by the returned dataName.
                params.addBodyParameter("file", file, "multipart/form-data");
            }
        }
        // With no note and no pictures there is nothing to upload, so the record is posted
        // directly.
        if (base64File == null && files.size() == 0) {
            String json = JSON.toJSONString(interActionHttp);
            react(json);
        } else {


            x.http().post(params, new Callback.CommonCallback<BaseListModel<IdModel>>() {
                @Override
                public void onSuccess(BaseListModel<IdModel> result) {
                    if (result != null) {
                        if (result.code == Constants.CODE_SUCCESS) {
                            ArrayList<FileModel> fileModels = new ArrayList<>();
                            for (IdModel model : result.data) {
                                // The entry whose name matches the note file becomes the content
                                // id. Every other entry is recorded as a student picture with
                                // fileType 1 and businessType 6, the codes getAnswer filters on
                                // when it reloads pictures.
                                if (base64File != null && model.dataName.equals(base64File.getName())) {
                                    interActionHttp.setContentId(model.id);
                                } else {
                                    FileModel fileModel = new FileModel();
                                    fileModel.fileType = 1;
                                    fileModel.businessType = 6;
                                    fileModel.fileId = model.id;
                                    fileModels.add(fileModel);
                                    // sort is the picture's position in the list, so two pictures
                                    // get 0 and 1 in server order.
                                    fileModel.sort = fileModels.indexOf(fileModel);
                                }

                            }
                            if (fileModels != null) {
                                interActionHttp.setFileList(fileModels);
                            }
                            String json = JSON.toJSONString(interActionHttp);
                            react(json);
                        } else {
                            progressDialog.dismiss();
                            ToastUtil.showShortMessage(me, result.message);
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure the dialog is closed and the button is made clickable again so
                    // the student can retry.
                    btnSelectConfirm.setClickable(true);//确定
                    progressDialog.dismiss();
                    ToastUtil.showShortMessage(me, "上传作答失败");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }

    }

    public void react(String json) {
        // Posts one answer record as JSON to the records endpoint. progressDialog must have been
        // created before this call, because onFinished always dismisses it.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/interactions/records");
        params.setAsJsonContent(true);
        params.setBodyContent(json);

        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        LogUtil.d(result.message);
                        ToastUtil.showShortMessage(me, result.message);
                        // In ended mode the saved snapshot becomes the new baseline, so saving
                        // again without edits reports no change. Otherwise the answer is complete:
                        // the teacher is told and the screen closes.
                        if (end) {
                            blankBase64 = base64Str;
                        } else {
                            // After a successful submission, message, whose content was updated
                            // before the upload, is sent over the socket.
                            app.sendSocket(message);
                            finish();
                        }
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "反馈作答失败");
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
     * interactionId is used as a path segment.
     */
    public void getInterAction(final Activity me, String interactionId) {
        // Fetches the open question for this student. On success it stores the options and
        // question text and builds the screen through startImg.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/interactions/" + interactionId + "?studentId=" + config.getString(Constants.USER_Id, ""));
        params.setAsJsonContent(true);

        x.http().get(params, new Callback.CommonCallback<BaseModel<SelectItemModel>>() {
            @Override
            public void onSuccess(BaseModel<SelectItemModel> result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        selectItemModel = result.data;
                        voteList = result.data.optionList;
                        setQuestion(result.data.questionText);
                        startImg();
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }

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
                // Re-enables the submit button whether the fetch succeeded or failed.
                btnSelectConfirm.setClickable(true);
            }
        });
    }

    public void getAnswer() {
        // Fetches the question together with the student's records for the ended view. The student
        // id is sent in both the query and the JSON body of the GET.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/interactions/" + content.getInteractionId() + "?studentId=" + config.getString(Constants.USER_Id, ""));
        params.setAsJsonContent(true);
        StartClassHttp startClassHttp = new StartClassHttp();
        startClassHttp.setStudentId(config.getString(Constants.USER_Id, ""));
        String json = JSON.toJSONString(startClassHttp);
        params.setBodyContent(json);
        x.http().get(params, new Callback.CommonCallback<BaseModel<SelectItemModel>>() {
            @Override
            public void onSuccess(BaseModel<SelectItemModel> result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        // Set here as well, so startImg and every later save take the ended
                        // branches.
                        end = true;
                        selectItemModel = result.data;
                        voteList = result.data.optionList;
                        setQuestion(result.data.questionText);
                        analysisText = result.data.analysisText;
                        // Without a record the student never answered, so only the question and
                        // canvas are shown.
                        if (result.data.recordList.size() > 0) {
                            // The first record decides the flag. A right answer shows no result
                            // text; a wrong one shows the correct answer.
                            if (result.data.recordList.get(0).right) {
                                answerText = "";
                                iv_flag.setImageResource(R.drawable.icon_right);
                            } else {
                                answerText = "正确答案：" + result.data.answerText;
                                iv_flag.setImageResource(R.drawable.icon_wrong);
                            }
                            // Replaces the student pictures with server files of businessType 6
                            // and fileType 1. selectItemModel already points at result.data here,
                            // so both names refer to the same list.
                            stuImageItems.clear();
                            for (int i = 0; i < result.data.recordList.get(0).fileList.size(); i++) {
                                if (selectItemModel.recordList.get(0).fileList.get(i).businessType == 6 && selectItemModel.recordList.get(0).fileList.get(i).fileType == 1) {
                                    stuImageItems.add(new ImageItem(config.getString("schoolServerAddress", "") + "/mobile/files/" + result.data.recordList.get(0).fileList.get(i).fileId, "答题文件"));
                                }
                            }
                            stuAnswerText = result.data.recordList.get(0).interactionContent;
                            // A record with no content id has no saved note, so the canvas is
                            // built empty. Otherwise getBase64 loads the note first and then calls
                            // startImg.
                            if (StringUtils.isBlank(selectItemModel.recordList.get(0).contentId)) {
                                startImg();
                            } else {
                                getBase64();
                            }
                            // A stored height of 0 leaves the page default. Any other value is
                            // assigned to canvasdom.canvasInitialHeight.
                            if (selectItemModel.recordList.get(0).contentHeight == 0) {

                            } else {
                                mWebView.loadUrl("javascript:canvasdom.canvasInitialHeight=" + selectItemModel.recordList.get(0).contentHeight);
                            }
                        } else {

                            startImg();
                        }


                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取题目答案失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void getBase64() {//页面加载
        // Notes are cached under NOTE_PATH, named by their content id. A second visit reads the
        // local file instead of downloading it.
        String savePaths = Urls.NOTE_PATH;
        File file = new File(savePaths);
        // Creates the directory so the download below has a place to be saved.
        if (!file.exists()) {//判断目录是否存在 不存在则创建
            file.mkdirs();
        }
        File noteFile = new File(savePaths, selectItemModel.recordList.get(0).contentId);
        if (noteFile.exists()) {
            // Reset first, so a failed encode leaves an empty image rather than an older snapshot.
            base64Str = "";
            try {
                base64Str = Base64Utils.encodeBase64File(noteFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            startImg();
        } else {
            progressDialog = new ProgressDialog(me);
            progressDialog.setMessage("笔记加载中.....");
            progressDialog.show();
            MyRequestParams myRequestParams = new MyRequestParams(me);
            RequestParams params = myRequestParams.setHeader();
            params.setUri(config.getString("schoolServerAddress", "") + "/mobile/files/" + selectItemModel.recordList.get(0).contentId);
            // autoRename is off so the saved name stays exactly the content id, which matches the
            // cache lookup above.
            params.setSaveFilePath(savePaths + "/" + selectItemModel.recordList.get(0).contentId);
            params.setAutoRename(false);
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    base64Str = "";
                    try {
                        base64Str = Base64Utils.encodeBase64File(result.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.showShortMessage(me, "笔记加载失败");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // startImg runs after success and after failure. On failure the canvas is
                    // built without the note.
                    progressDialog.dismiss();
                    startImg();
                }

                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When grantResults is empty, case 1 has no break and falls through to the default branch,
        // which hands the result to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (!PermissionTool.hasPermission(me, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    }
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog so it does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The WebView is detached from its parent before destroy is called on it.
        mViewParent.removeView(mWebView);
        mWebView.destroy();
        //清除缓存
        String cropUrl = RxGalleryFinalApi.getImgSaveRxCropDirByStr();
        // Removes the cropped and compressed pictures that getImage wrote to the crop directory.
        FilesUtils.deleteSubFiles(cropUrl);
    }

}
