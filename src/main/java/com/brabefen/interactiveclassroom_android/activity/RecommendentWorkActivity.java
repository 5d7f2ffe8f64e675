/*
 * Lets a student answer a recommended question, or review a graded answer, on a drawing canvas
 * hosted in a local web page, with pictures attached, and then uploads the result. onCreate reads
 * the mode flag, the question and the answer from the intent. Once the page has loaded, setData
 * fills the picture list, getBase64 loads any saved canvas image, and setTitle builds the canvas
 * and registers the save callback. Every save, submit or back press asks the page for its canvas
 * through canvasdom.androidsave(); the page replies through JsInterception into OnSave, which
 * compares the reply with a baseline snapshot to decide whether to leave, warn or upload.
 * Uploading is a chain: the canvas file first, then each new picture in turn, then the answer
 * record by PUT.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.brabefen.baselibrary.utils.ClickUtils;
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
import com.brabefen.interactiveclassroom_android.model.AnswerListModel;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.FileModel;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.brabefen.interactiveclassroom_android.model.OptionModel;
import com.brabefen.interactiveclassroom_android.model.QuestionModel;
import com.brabefen.interactiveclassroom_android.utils.ChunkUpLoadUtil;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.view.CustomDialogChoice;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Flag 1 is answering mode, with selectable options and a submit button. Any other flag is review
 * mode, which shows the grade, the correct answer and an analysis button. Both modes share the
 * canvas, the picture list and the same save path.
 */
@ContentView(R.layout.activity_recommendent_work)
public class RecommendentWorkActivity extends BaseActivity {
    /**
     * Local page that defines the canvasdom object used by setTitle, setWeb and save.
     */
    private static final String urlPath="file:///android_asset/canvasdemo/demo.html";
    private X5WebView mWebView;
    @ViewInject(R.id.btn_submit)
    Button btn_submit;
    @ViewInject(R.id.btn_look)
    Button btn_look;
    @ViewInject(R.id.btn_save)
    Button btn_save;
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    @ViewInject(R.id.layout_end)
    RelativeLayout layout_end;
    @ViewInject(R.id.student_pictures)
    HorizontalListView student_pictures;
    @ViewInject(R.id.list_option)
    HorizontalListView list_option;
    @ViewInject(R.id.tv_stu_answer)
    TextView tv_stu_answer;
    @ViewInject(R.id.iv_flag)
    ImageView iv_flag;
    @ViewInject(R.id.tv_result)
    TextView tv_result;
    @ViewInject(R.id.type)
    TextView type;
    @ViewInject(R.id.layout_answer)
    LinearLayout layout_answer;
    @ViewInject(R.id.layout_confirm)
    LinearLayout layout_confirm;
    @ViewInject(R.id.ic_show)
    ImageView ic_show;

    private ProgressDialog progressDialog;
    private List<OptionModel> voteList = new ArrayList<>();
    private CustomApplication app;
    private IConfig config;
    /**
     * Index 0 holds a placeholder item with no path, which opens the gallery when tapped. Pictures
     * follow it. Stored pictures carry their file id, while picked pictures have none until
     * uploadImg uploads them.
     */
    private ArrayList<ImageItem> stuImageItems;
    SelectedPicturesAdapter stuPicturesAdapter;
    private DialogHorizontalAdapter adapter;
    private QuestionModel questionModel;
    /**
     * Canvas PNG as base64 without the data URL prefix. It starts as the saved note, if one is
     * loaded, and answerJudge replaces it with each later snapshot from the page.
     */
    private String base64Str = "";
    /**
     * Baseline snapshot taken about a second after the canvas is first built. It stays empty until
     * then, and while it is empty the next OnSave reply is stored here instead of being handled.
     */
    private String blankBase64Str = "";
    private AnswerListModel answerResult;
    private String actionId;
    private int taskType;
    private int flag;
    /**
     * Set by the submit and save buttons so that the next canvas reply uploads. OnSave clears it
     * when it handles that reply.
     */
    private boolean isSubmit = false;
    /**
     * Set by backJudge so that the next canvas reply is treated as a request to leave. Only the
     * "No" answer in the unsaved-changes dialog resets it.
     */
    private boolean isBack = false;
    private Handler handler = null;
    private boolean isFinish = false;//是否填写了答案或者批注
    private boolean isModify = false;//是否有修改
    private int savedPictures = 0;//已保存的图片数
    private ChunkUpLoadUtil chunkUpLoadUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        actionId = getIntent().getStringExtra("actionId");
        // A missing extra gives 2, so the screen opens in review mode.
        flag = getIntent().getIntExtra("flag", 2);
        questionModel = getIntent().getParcelableExtra("paperQuestions");
        answerResult = getIntent().getParcelableExtra("answerResultList");
        // One uploader serves both the canvas file and each picture.
        chunkUpLoadUtil = new ChunkUpLoadUtil(me);
        initTitle();
        initView();
        initWeb();
        handler = new Handler();
    }

    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);// 初始化二级页面ToolBar
        includeBack.setTitle("资源推荐");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                // The toolbar back button goes through the same unsaved-changes check as the
                // hardware back key.
                backJudge();
            }

        });
    }
    private void initView() {
        if (flag == 1) {
            layout_end.setVisibility(View.GONE);
            btn_look.setVisibility(View.GONE);
            list_option.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.GONE);
            btn_submit.setVisibility(View.VISIBLE);
            layout_answer.setVisibility(View.GONE);
            // The option adapter is created only here. setSubject fills it with the question's
            // options in its non-review branch.
            adapter = new DialogHorizontalAdapter(me, false,"");
        } else {
            layout_end.setVisibility(View.VISIBLE);
            btn_look.setVisibility(View.VISIBLE);
            list_option.setVisibility(View.GONE);
            tv_result.setVisibility(View.VISIBLE);
            btn_submit.setVisibility(View.GONE);
            layout_answer.setVisibility(View.VISIBLE);
        }
        stuImageItems = new ArrayList<>();
        stuPicturesAdapter = new SelectedPicturesAdapter(me);
        stuPicturesAdapter.setData(stuImageItems);
        stuPicturesAdapter.isModify(true);
        student_pictures.setAdapter(stuPicturesAdapter);
        student_pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the placeholder opens the gallery; tapping a picture does nothing here.
                if (position == 0 && stuImageItems.get(position).path == null){
                    getImage();
                }
            }
        });

        btn_submit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The upload itself waits for the page's canvas reply in OnSave, so setting the
                // flag before save() matters.
                isSubmit = true;
                save();
            }
        });
        btn_save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Same path as the submit button.
                isSubmit = true;
                save();
            }
        });
        ic_show.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (layout_confirm.getVisibility() == View.VISIBLE){
                    layout_confirm.setVisibility(View.GONE);
                }else {
                    layout_confirm.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    private void getImage() {
        RxGalleryFinalApi instance = RxGalleryFinalApi.getInstance(me);
        // onEvent is left empty; the picked image arrives through the crop callback below.
        instance.openGalleryRadioImgDefault(new RxBusResultDisposable<ImageRadioResultEvent>() {
            @Override
            protected void onEvent(ImageRadioResultEvent imageRadioResultEvent) throws Exception {

            }
        }).onCropImageResult(new IRadioImageCheckedListener() {
            @Override
            public void cropAfter(Object t) {
                String url = t.toString();
                ImageItem temp = new ImageItem(url, "");
                // Inserting at 1 keeps the placeholder at 0 and puts the newest picture first. The
                // item has no id, so uploadImg will upload it.
                stuImageItems.add(1, temp);
                stuPicturesAdapter.notifyDataSetChanged();


            }

            @Override
            public boolean isActivityFinish() {
                return true;
            }
        });

    }
    private void initWeb(){
        mWebView =new X5WebView(me, null);
        // The web view is created in code and added to the container at full size; onDestroy
        // removes it again.
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSetting=mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        // JavaScript must be on for the evaluateJavascript calls and for the androidface bridge.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.loadUrl(urlPath);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // setData waits for the page load because setTitle calls canvasdom functions,
                // which exist only once the page has loaded.
                setData();
            }
        });
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // Exposes JsInterception to page script as androidface. Its gethtmlcancas is how canvas
        // data gets back to Java.
        mWebView.addJavascriptInterface(new JsInterception(), "androidface");
    }

    public void setData(){
        if (flag == 1){
            // Both modes start the list with the placeholder, so getImage can insert at index 1.
            stuImageItems.add(0, new ImageItem());
            setTitle();
        }else {
            stuImageItems.add(0, new ImageItem());
            // Review mode reads answerResult directly, so the intent must supply it.
            for (int v = 0; v < answerResult.answerFileList.size(); v++) {
                if (answerResult.answerFileList.get(v).fileType == 1) {
                    // Each picture entry becomes an item whose id is its fileId. This lets
                    // answerJudge detect removals and lets uploadImg skip pictures already stored.
                    stuImageItems.add(new ImageItem("https://cloud.school-portal.example/gateway/filesystem/api/data/original/" + answerResult.answerFileList.get(v).fileId, "学生作答", answerResult.answerFileList.get(v).fileId));
                }
            }
            // The stored pictures shown, which answerJudge compares with to tell whether one was
            // added. Other file types are not counted.
            savedPictures = stuImageItems.size() - 1;
            // A blank canvasId means no saved canvas exists, so the canvas is built with an empty
            // base64Str.
            if (!StringUtils.isBlank(answerResult.canvasId)) {
                getBase64();
            } else {
                setTitle();
            }
        }


    }
    private void getBase64(){
        // Saved canvases are cached under NOTE_PATH in a file named by canvasId; the directory is
        // created on first use.
        String savePaths = Urls.NOTE_PATH;
        File file = new File(savePaths);
        if (!file.exists()) {
            file.mkdirs();
        }
        File canvasFile = new File(savePaths, answerResult.canvasId);
        // A cached copy is encoded directly, with no network request.
        if (canvasFile.exists()) {
            base64Str = "";
            try {
                base64Str = Base64Utils.encodeBase64File(canvasFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            setTitle();
        }else{
            progressDialog = new ProgressDialog(me);
            progressDialog.setMessage("笔记加载中.....");
            progressDialog.show();
            MyRequestParams myRequestParams = new MyRequestParams(me);
            RequestParams params = myRequestParams.setHeader();
            params.setUri("https://cloud.school-portal.example/gateway/filesystem/api/data/original/" + answerResult.canvasId);
            // Saving under the exact canvasId with renaming off lets the next visit find the file
            // in the cache branch.
            params.setSaveFilePath(savePaths + "/" + answerResult.canvasId);
            params.setAutoRename(false);
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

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
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // onFinished runs after both success and error, so the canvas is always built
                    // and the dialog always closed.
                    progressDialog.dismiss();
                    setTitle();
                }
            });
        }
    }

    private void setTitle(){
        // A height of 0 means none was stored, and the page keeps its own default.
        if (answerResult.canvasHeight != 0){
            setWeb("javascript:canvasdom.canvasInitialHeight=" + answerResult.canvasHeight);
        }
        try {
            // JSON.toJSONString wraps the question text in a quoted, escaped JS string literal.
            // The image goes in a template literal as a data URL, so an empty base64Str passes a
            // prefix with no payload.
            mWebView.evaluateJavascript("javascript:canvasdom.buildcanvas(" + JSON.toJSONString(String.valueOf(questionModel.questionContent)) + ",`data:image/png;base64," + base64Str + "`)", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                    // Only the first build has no baseline. The one-second delay gives the canvas
                    // time to draw before save() requests the snapshot that OnSave stores as
                    // blankBase64Str.
                    if (StringUtils.isBlank(blankBase64Str)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                save();
                            }
                        }, 1000);
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        // setSubject runs right after the script is sent, not in its callback, so OnSave is
        // registered before the delayed save() reply arrives.
        setSubject();
    }
    private void setSubject() {
        // hookLevel 1 shows the wrong mark, 2 the half-right mark and 3 the right mark with no
        // correct answer text; any other value hides the mark.
        if (flag == 2){
            String resultStr;
            if (answerResult.hookLevel == 1){
                resultStr = "正确答案：" + questionModel.questionResultText;
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_wrong);
            }else if (answerResult.hookLevel == 2){
                resultStr = "正确答案：" + questionModel.questionResultText;
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_half_right);
            }else if (answerResult.hookLevel == 3){
                resultStr = "";
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_right);
            }else {
                resultStr = "正确答案：" + questionModel.questionResultText;
                iv_flag.setVisibility(View.GONE);
            }

            tv_stu_answer.setText("作答："+answerResult.examineeAnswer);
            // For a non-choice question only "see analysis" is shown, with no student answer and
            // no mark.
            if (!questionModel.choiceType){
                resultStr = "答案见解析";
                tv_stu_answer.setText("");
                iv_flag.setVisibility(View.GONE);
            }
            tv_result.setText(resultStr);
        }else {
            // answerJudge reads this same list's isCheck values to build the selected answer.
            voteList = questionModel.questionOptionList;
            adapter.setIsMultiple(questionModel.multiple);
            adapter.setData(voteList);
            list_option.setAdapter(adapter);
        }
        type.setText("【" + questionModel.questionTypeName + "】");
        stuPicturesAdapter.setData(stuImageItems);
        student_pictures.setAdapter(stuPicturesAdapter);
        stuPicturesAdapter.notifyDataSetChanged();
        btn_look.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(me, AnalysisActivity.class);
                intent.putExtra("analysisText", questionModel.analysis);
                startActivity(intent);
            }
        });
        // Each canvas reply is handled by the first rule that applies: a pending back press first,
        // then a missing baseline, then a pending submit.
        setSave(new OnSave() {
            @Override
            public void save(String bitecode,int h) {
                if (isBack) {
                    answerJudge(bitecode,h);
                    // The confirm dialog appears only when answerJudge found a change; otherwise
                    // the screen closes at once.
                    if (isModify){
                        CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(me);
                        builder.setMessage("您已有修改未保存，确认退出？");
                        builder.setimgTitle(R.drawable.pic_wenxintishi);
                        builder.setIsShowClose(false);
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting both flags means the next back press checks for
                                // changes from scratch.
                                isModify = false;
                                isBack = false;
                            }
                        });
                        builder.create().show();
                        builder.setNotCancle();
                    }else {
                        finish();
                    }
                } else {
                    // The first reply always becomes the baseline. If submit was pressed before
                    // then, isSubmit stays set and the next reply performs the submit.
                    if (StringUtils.isBlank(blankBase64Str)) {
                        blankBase64Str = bitecode;
                    } else {
                        if (isSubmit) {
                            isSubmit = false;
                            // Without storage permission the submit is dropped after the request,
                            // so the user must press again once permission is granted.
                            if (!PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                PermissionTool.getPermission(me, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                                answerJudge(bitecode,h);
                                // In answering mode an unfinished answer needs confirmation before
                                // it is uploaded.
                                if (flag == 1 && !isFinish){
                                    CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(me);
                                    builder.setMessage("本题未完成，是否提交？");
                                    builder.setimgTitle(R.drawable.pic_wenxintishi);
                                    builder.setIsShowClose(false);
                                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressDialog = new ProgressDialog(me);
                                            progressDialog.setMessage("正在提交，请稍后。。。");
                                            progressDialog.show();
                                            uploadFile();
                                        }
                                    });
                                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.create().show();
                                    builder.setNotCancle();
                                }else if(flag == 2 && !isModify){
                                    ToastUtil.showShortMessage(me, "本题无修改，无需保存");
                                }else {
                                    // The dialog is shown before uploadFile because every path of
                                    // the chain either dismisses it on failure or reaches react,
                                    // whose onFinished dismisses it.
                                    progressDialog = new ProgressDialog(me);
                                    progressDialog.setMessage("正在提交，请稍后。。。");
                                    progressDialog.show();
                                    uploadFile();
                                }



                            }
                        }
                    }
                }
            }
        });
    }
    private void answerJudge(String bitecode,int h){
        base64Str = bitecode;
        // Keeps the latest snapshot and height so that uploadFile and react send them.
        answerResult.canvasHeight = h;
        if (flag == 1) {
            if (questionModel.choiceType){
                String select = "";
                // Example: with options A and C checked, select becomes "A,C," and then "A,C";
                // with only A checked, "A," becomes "A".
                for (int i = 0; i < voteList.size(); i++) {
                    if (voteList.get(i).isCheck) {
                        select = select + voteList.get(i).optionKey + ",";
                    }
                }
                if (select.length() > 1) {
                    select = select.substring(0, select.length() - 1);
                }
                // With nothing selected the answer is unfinished and its selection is cleared.
                if (select.length() > 0) {
                    isModify = true;
                    isFinish = true;
                } else {
                    isFinish = false;
                }
                answerResult.examineeAnswer = select;
            }else {
                // A non-choice answer counts as unfinished only when the canvas equals the
                // baseline and the list holds just the placeholder.
                if (blankBase64Str.equals(base64Str) && stuImageItems.size() == 1) {
                    isFinish = false;
                } else {
                    isFinish = true;
                }
            }

        }



        // The -1 removes the placeholder. Example: placeholder plus 2 pictures against 1 stored
        // picture gives 2 > 1, so a picture was added.
        if (!blankBase64Str.equals(base64Str) || (stuImageItems.size()-1) > savedPictures){
            isModify = true;
        }
        // For each stored picture missing from the list, fileId is blanked in the record that
        // react sends.
        for (int i = 0; i < answerResult.answerFileList.size(); i++){
            // Only pictures are shown in stuImageItems, so only a picture can have been removed.
            boolean delete = answerResult.answerFileList.get(i).fileType == 1;
            for ( int j = 0; j < stuImageItems.size(); j++){
                if (answerResult.answerFileList.get(i).fileId.equals(stuImageItems.get(j).id)){
                    delete = false;
                }
            }
            if (delete) {
                isModify = true;
                answerResult.answerFileList.get(i).fileId = "";
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within the fast-click window is ignored.
        if (!ClickUtils.isFastDoubleClick()) {
            backJudge();
        }
    }

    private void backJudge(){
        // The decision to leave waits for the page's canvas reply in OnSave.
        isBack = true;
        save();
    }

    private void setWeb(String str){
        // The script's return value is ignored.
        mWebView.evaluateJavascript(
        str,
                new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }

        });
    }

    private void uploadFile() {
        // An unchanged canvas is not uploaded, and canvasId keeps its earlier value.
        if (!base64Str.equals(blankBase64Str)){
            File base64file = Base64Utils.writeBase64ToFile(base64Str, Urls.NOTE_PATH);
            if (base64file != null) {
                chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                    @Override
                    public void onReturn(NoteModel noteModel) {
                        if (noteModel != null) {
                            // forever is not awaited, and its failure only shows a toast; the
                            // chain continues with the pictures.
                            forever(noteModel.id);
                            answerResult.canvasId = noteModel.id;
                            // Only after the canvas id is recorded does the picture chain start
                            // from index 0.
                            uploadImg(0);
                        } else {
                            progressDialog.dismiss();
                            ToastUtil.showShortMessage(me, "文件上传失败");
                        }
                    }
                }, base64file);
            } else {
                progressDialog.dismiss();
                ToastUtil.showShortMessage(me, "文件上传失败");
            }
        }else {
            uploadImg(0);
        }
    }

    /**
     * 上传图片
     *
     * @param pos
     */
    private void uploadImg(int pos) {
        int enablePos = -1;
        for (int i = pos; i < stuImageItems.size(); i++) {
            // Picks the first item at or after pos that has a path but no id. The placeholder has
            // no path and stored pictures have ids, so both are skipped. Example: [placeholder,
            // new, stored] from pos 0 picks index 1.
            if (StringUtils.isBlank(stuImageItems.get(i).id) && !StringUtils.isBlank(stuImageItems.get(i).path)) {
                enablePos = i;
                break;
            }
        }
        if (enablePos == -1) {
            // With no new pictures left, the answer record is sent.
            react();
        } else {
            File files = new File(stuImageItems.get(enablePos).path);
            final int imagePos = enablePos;

            chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                @Override
                public void onReturn(NoteModel noteModel) {
                    if (noteModel != null) {
                        forever(noteModel.id);
                        FileModel fileModel = new FileModel();
                        fileModel.fileType = 1;
                        fileModel.businessType = 6;
                        fileModel.fileId = noteModel.id;
                        // The new file is added to answerResult, and the local ImageItem takes its
                        // id, so a later submit neither uploads it again nor blanks its entry.
                        answerResult.answerFileList.add(fileModel);
                        stuImageItems.get(imagePos).id = noteModel.id;
                        // The next search starts after this index, so each upload waits for the
                        // previous one. A failure stops the chain and the record is not sent.
                        uploadImg(imagePos + 1);
                    } else {
                        progressDialog.dismiss();
                        ToastUtil.showShortMessage(me, "文件上传失败");
                    }
                }
            }, files);

        }
    }
    private void save(){
        // The page answers asynchronously through gethtmlcancas, which calls OnSave.
        mWebView.loadUrl("javascript:canvasdom.androidsave()");
    }
    public void setSave(OnSave save) {
        this.save = save;
    }
    private OnSave save;
    /**
     * 回调接口
     */
    public interface OnSave {
        /**
         * bitecode is the canvas PNG as base64 with the data URL prefix removed; h is the canvas
         * height.
         */
        void save(String bitecode,int h);
    }

   public class JsInterception{
       @JavascriptInterface
       public void gethtmlcancas(final String bitecode, final int h, final String note){
           // The handler touches views, dialogs and shared fields, so it runs on the UI thread
           // rather than on the thread that delivers bridge calls.
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   Log.i("TAG", bitecode);
                   //bitecode是canvas中生成图片的base64地址
                   String base64 = bitecode.replace("data:image/png;base64,","");
                   save.save(base64,h);
               }
           });
       }
    }



    public void forever(String noteFileId) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // GET to the file update endpoint for the uploaded id. Success is ignored and failure only
        // shows a toast.
        params.setUri("https://cloud.school-portal.example/gateway/filesystem/api/file/update/" + noteFileId);
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "文件永久保存失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    public void react() {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://cloud.school-portal.example/gateway/practice/mobile/recommends/questions/" + actionId);
        params.setAsJsonContent(true);
        // Sends the whole record: examineeAnswer, canvasId, canvasHeight and answerFileList,
        // including any blanked ids.
        String json = JSON.toJSONString(answerResult);
        params.setBodyContent(json);
        x.http().request(HttpMethod.PUT, params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result != null) {
                    // Only the success code closes the screen; otherwise the message is shown and
                    // the user can submit again.
                    if (result.code == Constants.CODE_SUCCESS) {
                        LogUtil.d(result.message);
                        ToastUtil.showShortMessage(me, result.message);
                        finish();
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "上传作答失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // The dialog opened before uploadFile is closed in every outcome.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing an open dialog here stops the window from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String cropUrl = RxGalleryFinalApi.getImgSaveRxCropDirByStr();
        // Cropped images from the gallery are deleted when the screen closes.
        FilesUtils.deleteSubFiles(cropUrl);
        // The web view and its JS bridge are removed and destroyed with the screen.
        mViewParent.removeView(mWebView);
        mWebView.destroy();
    }
}
