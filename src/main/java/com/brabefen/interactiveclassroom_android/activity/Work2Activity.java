/*
 * Screen where a student answers, re-answers or reviews homework questions, each drawn on a canvas
 * page inside an X5 web view, with option choices and attached pictures beside it. The questions
 * and any existing answers come from the launching intent. setInitAnswer lines up the per-question
 * lists by question index: canvas images, baseline canvases, selected answers, and student and
 * teacher pictures. setData, setTitle and setSubject then load one question into the page and the
 * views. Every save() asks the page to export its canvas, and the export comes back through the
 * androidface bridge into the current OnSave handler, where the isBack and isSubmit flags and the
 * baseline decide what happens. Submitting runs uploadFile and uploadImg as a callback chain over
 * every question and ends in react, which posts the whole answer set.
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
import android.widget.CompoundButton;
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
import com.brabefen.baselibrary.view.switchButton.SwitchButton;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.adapter.DialogHorizontalAdapter;
import com.brabefen.interactiveclassroom_android.adapter.NumberAdapter;
import com.brabefen.interactiveclassroom_android.adapter.SelectedPicturesAdapter;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.AnswerResult;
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
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 作业
 */
@ContentView(R.layout.activity_work)
public class Work2Activity extends BaseActivity {

    @ViewInject(R.id.layout_answer)
    LinearLayout layout_answer;
    @ViewInject(R.id.layout_confirm)
    LinearLayout layout_confirm;
    @ViewInject(R.id.layout_end)
    RelativeLayout layout_end;
    @ViewInject(R.id.type)
    TextView type;
    @ViewInject(R.id.list_number)
    HorizontalListView list_number;
    @ViewInject(R.id.list_option)
    HorizontalListView list_option;
    @ViewInject(R.id.btn_submit)
    Button btn_submit;
    @ViewInject(R.id.btn_save)
    Button btn_save;
    @ViewInject(R.id.btn_look)
    Button btn_look;
    @ViewInject(R.id.sb_my)
    SwitchButton sb_my;
    @ViewInject(R.id.sb_teacher)
    SwitchButton sb_teacher;
    @ViewInject(R.id.tv_score)
    TextView tv_score;
    @ViewInject(R.id.tv_result)
    TextView tv_result;
    @ViewInject(R.id.tv_stu_answer)
    TextView tv_stu_answer;
    @ViewInject(R.id.iv_flag)
    ImageView iv_flag;
    @ViewInject(R.id.web)
    ViewGroup mViewParent;

    /**
     * The current question's option list, assigned in setSubject outside CHECK mode. answerJudge
     * builds the selected answer from its isCheck flags; in CHECK mode it stays this empty list,
     * so the selection is "".
     */
    private List<OptionModel> voteList = new ArrayList<>();
    /**
     * Canvas image of each question as base64 PNG without the data URL prefix, one entry per
     * question. It is "" until the saved canvas is loaded or the page exports it.
     */
    private List<String> base64List = new ArrayList<>();
    /**
     * Baseline export of each question's canvas, captured right after the canvas is built and ""
     * until then. Comparing it with base64List tells whether the student drew anything, which
     * decides the unsaved-work prompt, the finished state and whether the canvas is uploaded.
     */
    private List<String> blankBase64List = new ArrayList<>();
    /**
     * Backing list of the student picture strip for the question on screen. Index 0 holds an empty
     * ImageItem that acts as the add tile.
     */
    private ArrayList<ImageItem> stuImageItems;
    /**
     * Teacher pictures of the question on screen; created only outside the answering modes.
     */
    private ArrayList<ImageItem> teaImageItems;
    private ChunkUpLoadUtil chunkUpLoadUtil;// 发送作答
    private String actionId;
    private String paperId;
    private String businessGroupId;
    /**
     * Index of the question shown, into questionModels and every per-question list.
     */
    private int curNumber;
    /**
     * Question index recorded when setData last ran; the switch branch of OnSave commits the
     * answer to this index.
     */
    private int preNumber;
    /**
     * ANSWER, REANSWER or, by default, CHECK; chooses the layout, the finish rules and whether
     * answers are editable.
     */
    private int taskType;
    /**
     * Handler for canvas exports from the page. setSubject replaces it each time a question loads,
     * and it reads curNumber when it runs.
     */
    private OnSave save;
    private CustomApplication app;
    private IConfig config;
    /**
     * The submission sent by react. Once setInitAnswer has reordered it, its entries are indexed
     * like questionModels.
     */
    private AnswerResult answerResult;
    /**
     * Holds the loaded answers rearranged into question order while setInitAnswer runs.
     */
    private AnswerResult tempAnswerResult;
    /**
     * Saved student pictures per question, including the add tile at index 0 once the question has
     * been loaded or committed.
     */
    private List<ArrayList<ImageItem>> imagesList = new ArrayList<>();
    /**
     * Teacher explanation pictures per question; filled only in CHECK mode.
     */
    private List<ArrayList<ImageItem>> teaImageList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private ArrayList<QuestionModel> questionModels;
    private NumberAdapter numberAdapter;
    private DialogHorizontalAdapter adapter;
    /**
     * Set by the submit and save buttons, so the next export is uploaded instead of switching
     * questions. The submit branch clears it again.
     */
    private boolean isSubmit = false;
    /**
     * Set by backJudge, so the next export runs the leave check. Choosing "否" in the leave dialog
     * clears it.
     */
    private boolean isBack = false;
    SelectedPicturesAdapter stuPicturesAdapter;
    SelectedPicturesAdapter teaPicturesAdapter;
    @ViewInject(R.id.student_pictures)
    HorizontalListView student_pictures;
    @ViewInject(R.id.tea_pictures)
    HorizontalListView tea_pictures;
    private X5WebView mWebView;
    /**
     * Question index requested through getBase64andImage. updateUIRunnable moves to it after the
     * current answer is committed.
     */
    private int readNumber;
    /**
     * Created in onCreate on the main thread; the switch branch posts updateUIRunnable to it.
     */
    private Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application's preference config supplies the respondent id used in setInitAnswer.
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        answerResult = new AnswerResult();
        answerResult.answerResultList = new ArrayList<>();
        tempAnswerResult = new AnswerResult();
        tempAnswerResult.answerResultList = new ArrayList<>();
        actionId = getIntent().getStringExtra("actionId");
        paperId = getIntent().getStringExtra("paperId");
        businessGroupId = getIntent().getStringExtra("businessGroupId");
        // Question list and answer list come as Parcelable extras. setInitAnswer and the later
        // index lookups expect both to be present, with an answer for every question.
        questionModels = getIntent().getParcelableArrayListExtra("paperQuestions");
        // Mode defaults to CHECK when the intent carries no type.
        taskType = getIntent().getIntExtra("type", Constants.TaskType.CHECK);
        answerResult.answerResultList = getIntent().getParcelableArrayListExtra("answerResultList");
        chunkUpLoadUtil = new ChunkUpLoadUtil(me);
        numberAdapter = new NumberAdapter(me);
        numberAdapter.setData(questionModels);
        list_number.setAdapter(numberAdapter);
        // The views are set up before setInitAnswer, which fills the per-question lists. The web
        // page is loaded last because its onPageFinished reads those lists.
        initTitle();
        initView();
        setInitAnswer();
        initWeb();
        handler = new Handler();
    }

    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("作业记录");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        // The title's back button goes through backJudge, the same path as the hardware back key,
        // so unsaved work is checked there too.
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                backJudge();
            }
        });
    }

    private void initView() {

        // The answering modes show the option strip, the editable student pictures and the submit
        // button. Every other mode shows the result panel, the analysis button and the read-only
        // teacher pictures.
        if (taskType == Constants.TaskType.ANSWER || taskType == Constants.TaskType.REANSWER) {
            layout_end.setVisibility(View.GONE);
            btn_look.setVisibility(View.GONE);
            list_option.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.GONE);
            tea_pictures.setVisibility(View.GONE);
            student_pictures.setVisibility(View.VISIBLE);
            btn_submit.setVisibility(View.VISIBLE);
            adapter = new DialogHorizontalAdapter(me, false, "");
        } else {
            layout_end.setVisibility(View.VISIBLE);
            btn_look.setVisibility(View.VISIBLE);
            list_option.setVisibility(View.GONE);
            tv_result.setVisibility(View.VISIBLE);
            tea_pictures.setVisibility(View.VISIBLE);
            btn_submit.setVisibility(View.GONE);
            layout_answer.setVisibility(View.VISIBLE);
            teaImageItems = new ArrayList<>();
            teaPicturesAdapter = new SelectedPicturesAdapter(me);
            teaPicturesAdapter.setData(teaImageItems);
            teaPicturesAdapter.isModify(false);
            tea_pictures.setAdapter(teaPicturesAdapter);
        }
        stuImageItems = new ArrayList<>();
        stuPicturesAdapter = new SelectedPicturesAdapter(me);
        stuPicturesAdapter.setData(stuImageItems);
        stuPicturesAdapter.isModify(true);
        student_pictures.setAdapter(stuPicturesAdapter);
        // Only the add tile at index 0, whose path is null, opens the gallery. Taps on real
        // pictures do nothing here.
        student_pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (stuImageItems.get(position).path == null) {
                        getImage();
                    }
                }
            }
        });
        btn_submit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Submit and save both only mark isSubmit and request an export; the actual upload
                // starts in the OnSave handler once the page answers.
                isSubmit = true;
                save();
            }
        });
        btn_save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                isSubmit = true;
                save();
            }
        });
        // Toggles the layout_confirm panel open and closed.
        ic_show.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (layout_confirm.getVisibility() == View.VISIBLE) {
                    layout_confirm.setVisibility(View.GONE);
                } else {
                    layout_confirm.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @ViewInject(R.id.ic_show)
    ImageView ic_show;

    /**
     * Opens the gallery for a single image with cropping. Only the crop result is used; the plain
     * selection event is ignored.
     */
    private void getImage() {
        RxGalleryFinalApi instance = RxGalleryFinalApi.getInstance(me);
        instance.openGalleryRadioImgDefault(new RxBusResultDisposable<ImageRadioResultEvent>() {
            @Override
            protected void onEvent(ImageRadioResultEvent imageRadioResultEvent) throws Exception {
            }
        }).onCropImageResult(new IRadioImageCheckedListener() {
            @Override
            public void cropAfter(Object t) {
                String url = t.toString();
                ImageItem temp = new ImageItem(url, "");
                // Inserting at index 1 keeps the add tile first and puts the newest picture right
                // after it. The new item has no id, which marks it for upload.
                stuImageItems.add(1, temp);
                stuPicturesAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isActivityFinish() {
                return true;
            }
        });
    }

    /**
     * Builds one blank entry per question in every per-question list, then copies in whatever the
     * existing answers hold for the matching questionId.
     */
    private void setInitAnswer() {
        for (int i = 0; i < questionModels.size(); i++) {
            ArrayList<ImageItem> list = new ArrayList<>();
            ArrayList<ImageItem> teaList = new ArrayList<>();
            list.clear();
            base64List.add("");
            selectList.add("");
            blankBase64List.add("");
            imagesList.add(list);
            teaImageList.add(teaList);
            for (int j = 0; j < answerResult.answerResultList.size(); j++) {
                if (answerResult.answerResultList.get(j).questionId.equals(questionModels.get(i).questionId)) {
                    tempAnswerResult.answerResultList.add(i, answerResult.answerResultList.get(j));
                    if (taskType != Constants.TaskType.ANSWER) {
                        // Outside ANSWER mode, the student's earlier picture files (fileType 1)
                        // become ImageItems whose id is the fileId, so the upload and change
                        // checks treat them as already sent.
                        for (int v = 0; v < answerResult.answerResultList.get(j).answerFileList.size(); v++) {
                            if (answerResult.answerResultList.get(j).answerFileList.get(v).fileType == 1) {
                                list.add(new ImageItem("https://platform.example/gateway/filesystem/api/data/original/" + answerResult.answerResultList.get(j).answerFileList.get(v).fileId, "学生作答", answerResult.answerResultList.get(j).answerFileList.get(v).fileId));
                            }
                        }
                        // The add tile goes in at index 0 after the loaded pictures, so those
                        // pictures start at index 1, matching the layout getImage relies on.
                        list.add(0, new ImageItem());
                        if (taskType == Constants.TaskType.CHECK) {
                            for (int v = 0; v < answerResult.answerResultList.get(j).answerScoreFileList.size(); v++) {
                                if (answerResult.answerResultList.get(j).answerScoreFileList.get(v).fileType == 1) {
                                    teaList.add(new ImageItem("https://platform.example/gateway/filesystem/api/data/original/" + answerResult.answerResultList.get(j).answerScoreFileList.get(v).fileId, "教师讲解"));
                                }
                            }
                            // In CHECK mode the teacher's explanation pictures (fileType 1 in
                            // answerScoreFileList) are kept per question for setSubject to show.
                            teaImageList.set(i, teaList);

                        } else {
                            // In REANSWER mode an answer that already exists counts as finished
                            // for the submit check.
                            answerResult.answerResultList.get(j).isFinish = true;
                        }

                        // The loaded answer becomes the reference that the back check compares the
                        // current examineeAnswer against.
                        selectList.set(i, answerResult.answerResultList.get(j).examineeAnswer);
                        imagesList.set(i, list);
                    }
                }
            }
        }
        // If no answer matched any question, the list from the intent is left as it was.
        if (tempAnswerResult.answerResultList.size() > 0) {
            answerResult.answerResultList.clear();
            answerResult.answerResultList.addAll(tempAnswerResult.answerResultList);
        }
        answerResult.businessId = actionId;
        answerResult.paperId = paperId;
        answerResult.businessGroupId = businessGroupId;
        // Respondent id comes from the saved preferences, "" when it is missing.
        answerResult.respondentsId = config.getString(Constants.USER_Id, "");
    }

    private void initWeb() {
        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);//设置可以访问文件
        webSetting.setSupportZoom(false);//是否可以缩放，默认true
        webSetting.setDisplayZoomControls(false);//是否显示缩放按钮，默认false
        webSetting.setSupportMultipleWindows(false);//是否支持多窗口
        webSetting.setDomStorageEnabled(true);//设置是否开启DOM存储API权限
        webSetting.setJavaScriptEnabled(true);//是否允许使用js
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局
        webSetting.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mWebView.getSettings().setDatabaseEnabled(true);
        // Loads the bundled canvas page. Every later canvasdom call and the androidface bridge
        // depend on this page.
        mWebView.loadUrl("file:///android_asset/canvasdemo/demo.html");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The first question is loaded only once the page has finished, because setTitle
                // calls functions that the page defines.
                questionModels.get(0).isCheck = true;
                numberAdapter.notifyDataSetChanged();
                curNumber = 0;
                setData();
            }
        });
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // Registers the bridge under the name the page uses to hand back its canvas exports.
        mWebView.addJavascriptInterface(new JsInterception(), "androidface");
    }

     /**
      * Set when a student removes a picture loaded from an earlier answer. Once set, the back
      * check treats the work as changed even if nothing else differs.
      */
     boolean isDelete = false;

    /**
     * Loads question curNumber. A canvas saved on the server is fetched only when no image is held
     * yet; for example, an entry of "" with a canvasId goes through getBase64, while a held image
     * or an empty canvasId goes straight to setTitle.
     */
    public void setData() {
        preNumber = curNumber;
        if (StringUtils.isBlank(base64List.get(curNumber)) && !StringUtils.isBlank(answerResult.answerResultList.get(curNumber).canvasId)) {
            getBase64();
        } else {
            setTitle();
        }
    }

    private void getBase64() {
        // Canvas files are cached under NOTE_PATH, named by their canvasId.
        String savePaths = Urls.NOTE_PATH;
        File file = new File(savePaths);
        if (!file.exists()) {
            file.mkdirs();
        } // 判断文件路径是否存在
        File canvasFile = new File(savePaths, answerResult.answerResultList.get(curNumber).canvasId);
        if (canvasFile.exists()) {
            // The entry is cleared before encoding, so if encoding throws it stays blank instead
            // of keeping an older image.
            base64List.set(curNumber, "");
            try {
                base64List.set(curNumber, Base64Utils.encodeBase64File(canvasFile.getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            setTitle();
        } else {
            // When the file is not cached, it is downloaded under the canvasId name with
            // auto-rename off, so the exists check above finds it next time.
            progressDialog = new ProgressDialog(me);
            progressDialog.setMessage("笔记加载中.....");
            progressDialog.show();
            MyRequestParams myRequestParams = new MyRequestParams(me);
            RequestParams params = myRequestParams.setHeader();
            params.setUri("https://platform.example/gateway/filesystem/api/data/original/" + answerResult.answerResultList.get(curNumber).canvasId);
            params.setSaveFilePath(savePaths + "/" + answerResult.answerResultList.get(curNumber).canvasId);
            params.setAutoRename(false);
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    // Cleared first for the same reason as the cached branch: a failed encode
                    // leaves "".
                    base64List.set(curNumber, "");
                    try {
                        base64List.set(curNumber, Base64Utils.encodeBase64File(result.getAbsolutePath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Shows "笔记加载失败" when the download fails; onFinished still builds the
                    // question, with an empty canvas image.
                    ToastUtil.showShortMessage(me, "笔记加载失败");
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    // onFinished runs after both success and error, so the dialog is closed and
                    // the question is shown either way.
                    progressDialog.dismiss();
                    setTitle();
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

    /**
     * Sends one question to the page: refresh, initial height, then build the canvas from the
     * question content and the stored image.
     */
    private void setTitle() {
        setWeb("javascript:canvasdom.androidfresh()");
        // The initial height is set only when a height is stored, and it uses the larger one. For
        // example, canvasHeight 800 and checkResultHeight 1200 give 1200; 0 and 0 skip the call.
        if (!(answerResult.answerResultList.get(curNumber).canvasHeight == 0 && answerResult.answerResultList.get(curNumber).checkResultHeight == 0)) {
            int hight;
            if (answerResult.answerResultList.get(curNumber).canvasHeight > answerResult.answerResultList.get(curNumber).checkResultHeight) {
                hight = answerResult.answerResultList.get(curNumber).canvasHeight;
            } else {
                hight = answerResult.answerResultList.get(curNumber).checkResultHeight;
            }
            setWeb("javascript:canvasdom.canvasInitialHeight=" + hight);
        }
        try {
            // Both values go into backtick template literals, which is why the content is escaped.
            // The canvas image is passed as a PNG data URL, and "" gives an empty image.
            mWebView.evaluateJavascript("javascript:canvasdom.buildcanvas(`" + escapeTemplateLiteral(questionModels.get(curNumber).questionContent) +
                            "`,`data:image/png;base64," + base64List.get(curNumber) + "`)",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (StringUtils.isBlank(blankBase64List.get(curNumber))) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        save();
                                    }
                                }, 1000);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setSubject runs right after the build call is sent, without waiting for the page's
        // reply.
        setSubject();
    }

    private void setSubject() {
        String resultStr = "";
        // CHECK mode maps hookLevel to a mark: 1 wrong, 2 half right, 3 right, anything else no
        // mark. The correct answer is shown in every case but 3.
        if (taskType == Constants.TaskType.CHECK) {
            if (answerResult.answerResultList.get(curNumber).hookLevel == 1) {
                resultStr = "正确答案：" + questionModels.get(curNumber).questionResultText;
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_wrong);
            } else if (answerResult.answerResultList.get(curNumber).hookLevel == 2) {
                resultStr = "正确答案：" + questionModels.get(curNumber).questionResultText;
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_half_right);
            } else if (answerResult.answerResultList.get(curNumber).hookLevel == 3) {
                resultStr = "";
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_right);
            } else {
                resultStr = "正确答案：" + questionModels.get(curNumber).questionResultText;
                iv_flag.setVisibility(View.GONE);
            }

            // Gives the page the teacher's marking image for this question as a second layer.
            if (!StringUtils.isEmpty(answerResult.answerResultList.get(curNumber).checkResultId)) {
                setWeb("javascript:canvasdom.anotherpicurl=`https://platform.example/gateway/filesystem/api/data/original/" + escapeTemplateLiteral(answerResult.answerResultList.get(curNumber).checkResultId) + "`");
            }

            tv_stu_answer.setText("作答：" + answerResult.answerResultList.get(curNumber).examineeAnswer);
            // Teacher pictures are copied into the shared strip list; the strip is hidden when the
            // question has none.
            if (teaImageList.get(curNumber).size() > 0) {
                teaImageItems.clear();
                teaImageItems.addAll(teaImageList.get(curNumber));
                tea_pictures.setVisibility(View.VISIBLE);
            } else {
                tea_pictures.setVisibility(View.GONE);
            }
            teaPicturesAdapter.setData(teaImageItems);
            tea_pictures.setAdapter(teaPicturesAdapter);
            teaPicturesAdapter.notifyDataSetChanged();
        }
        type.setText("【" + questionModels.get(curNumber).questionTypeName + "】");
        // Non-choice questions show only the hint to see the analysis, with no student answer or
        // mark.
        if (!questionModels.get(curNumber).choiceType) {
            resultStr = "答案见解析";
            tv_stu_answer.setText("");
            iv_flag.setVisibility(View.GONE);
        }
        // Both layer switches are turned back on for each question, so the student's canvas and
        // the teacher layer start out visible.
        sb_my.setChecked(true);
        sb_teacher.setChecked(true);

        if (sb_my.isChecked()) {
            setWeb("javascript:document.querySelector(`#canvas`).style.display = `block`");
        } else {
            setWeb("javascript:document.querySelector(`#canvas`).style.display = `none`");
        }
        if (sb_teacher.isChecked()) {
            setWeb("javascript:canvasdom.showkeys.key1=true");
        } else {
            setWeb("javascript:canvasdom.showkeys.key1=false");
        }
        // Shows the saved pictures of this question, or just the add tile when none are stored
        // yet.
        if (imagesList.get(curNumber).size() > 0) {
            stuImageItems.clear();
            stuImageItems.addAll(imagesList.get(curNumber));
        } else {
            stuImageItems.clear();
            stuImageItems.add(0, new ImageItem());
        }
        stuPicturesAdapter.setData(stuImageItems);
        student_pictures.setAdapter(stuPicturesAdapter);
        stuPicturesAdapter.notifyDataSetChanged();
        // Outside CHECK mode the option strip is rebuilt for this question: single or multiple
        // choice, preselected from examineeAnswer, and in REANSWER mode with setIsShow(true).
        if (taskType != Constants.TaskType.CHECK) {
            voteList = questionModels.get(curNumber).questionOptionList;
            if (taskType == Constants.TaskType.REANSWER) {
                adapter.setIsShow(true);
            }
            adapter.setIsMultiple(questionModels.get(curNumber).multiple);
            adapter.setResult(answerResult.answerResultList.get(curNumber).examineeAnswer);
            adapter.setData(voteList);
            list_option.setAdapter(adapter);
            tv_score.setText("本题" + questionModels.get(curNumber).questionScore + "分");
        } else {
            tv_score.setText("得分" + answerResult.answerResultList.get(curNumber).score + "分  本题" + questionModels.get(curNumber).questionScore + "分");
            tv_result.setText(resultStr);
        }
        // Listeners are set again for each question and read curNumber when clicked, so they act
        // on the question on screen.
        btn_look.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(me, AnalysisActivity.class);
                intent.putExtra("analysisText", questionModels.get(curNumber).analysis);
                startActivity(intent);
            }
        });
        // The my switch shows or hides the student's canvas element in the page.
        sb_my.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setWeb("javascript:document.querySelector(`#canvas`).style.display = `block`");
                } else {
                    setWeb("javascript:document.querySelector(`#canvas`).style.display = `none`");
                }
            }
        });
        // The teacher switch toggles showkeys.key1 in the page.
        sb_teacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setWeb("javascript:canvasdom.showkeys.key1=true");
                } else {
                    setWeb("javascript:canvasdom.showkeys.key1=false");
                }
            }
        });
        // Every export returns here. The branches run in order of priority: leave check when
        // isBack is set, baseline capture when the baseline is blank, upload when isSubmit is set,
        // and otherwise commit the answer and switch question.
        setSave(new OnSave() {
            @Override
            public void save(String bitecode, int height) {
                if (isBack) {
                    boolean isModify = false;
                    // The current question is committed before comparing, so edits not yet saved
                    // into the lists are counted.
                    answerJudge(curNumber, bitecode, height);
                    for (int i = 0; i < base64List.size(); i++) {
                        // Unvisited questions have blank entries in both lists, so they compare
                        // equal and count as unchanged. A missing (null) answer counts as "".
                        if (!base64List.get(i).equals(blankBase64List.get(i)) || !(selectList.get(i) == null ? "" : selectList.get(i)).equals(answerResult.answerResultList.get(i).examineeAnswer == null ? "" : answerResult.answerResultList.get(i).examineeAnswer)) {
                            isModify = true;
                            break;
                        } else {
                            // A picture with a path but no id was added in this session and has
                            // not been uploaded, so it counts as a change.
                            for (int j = 0; j < imagesList.get(i).size(); j++) {
                                if (StringUtils.isBlank(imagesList.get(i).get(j).id) && !StringUtils.isBlank(imagesList.get(i).get(j).path)) {
                                    isModify = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isDelete) {
                        isModify = true;
                    }
                    // Asks "您已有修改未提交，确认退出？"; "是" closes the screen and "否" stays.
                    if (isModify) {
                        CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(me);
                        builder.setMessage("您已有修改未提交，确认退出？");
                        builder.setimgTitle(R.drawable.pic_wenxintishi);
                        builder.setIsShowClose(false);
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();

                            }
                        });
                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isBack = false;
                            }
                        });
                        builder.create().show();
                        builder.setNotCancle();
                    } else {
                        finish();
                    }

                } else {
                    // First export after a question is built; it is stored as the baseline and
                    // nothing else happens.
                    if (StringUtils.isBlank(blankBase64List.get(curNumber))) {
                        blankBase64List.set(curNumber, bitecode);
                    } else if (isSubmit) {
                        // Cleared before the permission check. Without storage permission the
                        // permission is requested and nothing is uploaded, so the student has to
                        // press submit again.
                        isSubmit = false;
                        boolean isUpimg = true;
                        if (!PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            PermissionTool.getPermission(me, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } else {
                            // Commits the current question, then collects the 1-based numbers of
                            // unfinished questions. For example, questions at indexes 1 and 3 give
                            // "2,4,", which is trimmed to "2,4".
                            answerJudge(curNumber, bitecode, height);
                            String noFinish = "";
                            for (int i = 0; i < answerResult.answerResultList.size(); i++) {
                                if (!answerResult.answerResultList.get(i).isFinish) {
                                    noFinish += (i + 1) + ",";
                                }
                            }
                            // A length above 1 means at least one unfinished question. Only ANSWER
                            // mode asks before submitting; other modes upload directly.
                            if (noFinish.length() > 1 && taskType == Constants.TaskType.ANSWER) {
                                noFinish = noFinish.substring(0, noFinish.length() - 1);
                                CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(me);
                                builder.setMessage("您还有第" + noFinish + "题未完成，是否提交？");
                                builder.setimgTitle(R.drawable.pic_wenxintishi);
                                builder.setIsShowClose(false);
                                builder.setPositiveButton("是",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                base64List.set(curNumber, bitecode);
                                                if (base64List.size() > 0) {
                                                    progressDialog = new ProgressDialog(me);
                                                    progressDialog.setMessage("正在提交，请稍后。。。");
                                                    progressDialog.show();
                                                    // Starts the upload chain at question 0. Passing -1
                                                    // as child makes uploadFile first blank the fileIds
                                                    // of removed pictures.
                                                    uploadFile(0, -1, isUpimg);
                                                }
                                            }
                                        });
                                builder.setNegativeButton("否",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        });
                                builder.create().show();
                                builder.setNotCancle();
                            } else {
                                base64List.set(curNumber, bitecode);
                                if (base64List.size() > 0) {
                                    progressDialog = new ProgressDialog(me);
                                    progressDialog.setMessage("正在提交，请稍后。。。");
                                    progressDialog.show();
                                    uploadFile(0, -1, isUpimg);
                                }
                            }
                        }
                    } else {
                        // Plain export with neither flag set, caused by getBase64andImage: the
                        // answer is committed to the question that was shown.
                        answerJudge(preNumber, bitecode, height);
                        // Posting to the handler created in onCreate runs the switch on the main
                        // thread once this callback has returned.
                        new Thread() {
                            @Override
                            public void run() {
                                handler.post(updateUIRunnable);
                            }
                        }.start();
                    }
                }
            }
        });
    }

    /**
     * Saves what is on screen into the per-question lists at pos: the joined option keys, the
     * canvas export, the pictures, the height and, outside CHECK mode, the finished state.
     */
    private void answerJudge(int pos, String bitecode, int height) {
        String select = "";
        for (int i = 0; i < voteList.size(); i++) {
            if (voteList.get(i).isCheck) {
                select += voteList.get(i).optionKey + ",";
            }
        }
        // Drops the trailing comma; for example, A and C checked give "A,C," and then "A,C".
        if (select.length() > 1) {
            select = select.substring(0, select.length() - 1);
        }
        base64List.set(pos, bitecode);
        // Copies the strip as it is, add tile included. This only holds the pictures of pos
        // because answerJudge runs before setSubject refills the strip for the next question.
        imagesList.get(pos).clear();
        imagesList.get(pos).addAll(stuImageItems);
        // A loaded picture whose id no longer appears among the pictures was removed by the
        // student. Its fileId is blanked and isDelete is set for the back check. Other files are
        // not shown among the pictures and are kept.
        for (int i = 0; i < answerResult.answerResultList.get(pos).answerFileList.size(); i++) {
            boolean delete = answerResult.answerResultList.get(pos).answerFileList.get(i).fileType == 1;
            for (int j = 0; j < imagesList.get(pos).size(); j++) {
                if (answerResult.answerResultList.get(pos).answerFileList.get(i).fileId.equals(imagesList.get(pos).get(j).id)) {
                    delete = false;
                }
            }
            if (delete) {
                isDelete = true;
                answerResult.answerResultList.get(pos).answerFileList.get(i).fileId = "";
            }
        }

        answerResult.answerResultList.get(pos).canvasHeight = height;
        if (taskType != Constants.TaskType.CHECK) {
            answerResult.answerResultList.get(pos).examineeAnswer = select;
            // A non-choice question is unfinished when its canvas still equals the baseline and
            // its list holds only the add tile. A choice question is unfinished when no option is
            // checked.
            if (!questionModels.get(pos).choiceType && blankBase64List.get(pos).equals(base64List.get(pos)) && imagesList.get(pos).size() == 1) {
                answerResult.answerResultList.get(pos).isFinish = false;
            } else if (questionModels.get(pos).choiceType && StringUtils.isBlank(select)) {
                answerResult.answerResultList.get(pos).isFinish = false;
            } else {
                answerResult.answerResultList.get(pos).isFinish = true;
            }
        }
    }

    /**
     * Runs on the main thread after a question's answer is committed, and loads the question that
     * getBase64andImage asked for.
     */
    Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run() {
            curNumber = readNumber;
            setData();
        }
    };

    @Override
    public void onBackPressed() {
        // Rapid repeated back presses are ignored, so only one leave check runs at a time.
        if (!ClickUtils.isFastDoubleClick()) {
            backJudge();
        }
    }

    private void backJudge() {
        // Leaving is decided in the OnSave handler after the page exports, not here.
        isBack = true;
        save();
    }

    private List<String> selectList = new ArrayList<>();

    public void getBase64andImage(int number) {
        // Public entry for moving to another question: it records the target and requests an
        // export, whose handler commits the current answer and then switches.
        readNumber = number;
        save();
    }

    private static String escapeTemplateLiteral(String s) {
        // String.valueOf turns null into "null". Backslashes are escaped first so the escapes
        // added after them are not doubled. For example, a`b becomes a\`b and ${x} becomes \${x},
        // so content can neither close the literal nor interpolate.
        return String.valueOf(s).replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    private void setWeb(String str) {
        // Runs script in the page; the result is ignored.
        mWebView.evaluateJavascript(str, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                }
        );
    }

    /**
     * One step of the upload chain for question group. It uploads the canvas when it differs from
     * the baseline, then hands on to uploadImg for the pictures.
     */
    private void uploadFile(int group, int child, boolean isUpimg) {
        if (child == -1) {
            // Same removal check as in answerJudge: a loaded picture file missing from the strip
            // gets a blank fileId.
            for (int i = 0; i < answerResult.answerResultList.get(group).answerFileList.size(); i++) {
                boolean delete = answerResult.answerResultList.get(group).answerFileList.get(i).fileType == 1;
                for (int j = 0; j < imagesList.get(group).size(); j++) {
                    if (answerResult.answerResultList.get(group).answerFileList.get(i).fileId.equals(imagesList.get(group).get(j).id)) {
                        delete = false;
                    }
                }
                if (delete) {
                    answerResult.answerResultList.get(group).answerFileList.get(i).fileId = "";
                }
            }
        }
        // An unchanged canvas is not uploaded, and its canvasId is left as it was.
        if (child == -1 && !base64List.get(group).equals(blankBase64List.get(group))) {
            // The canvas image is written to a file under NOTE_PATH and sent by the chunk
            // uploader.
            File base64file = Base64Utils.writeBase64ToFile(base64List.get(group), Urls.NOTE_PATH);
            if (base64file != null) {
                final int groupPos = group;
                chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                    @Override
                    public void onReturn(NoteModel noteModel) {
                        if (noteModel != null) {
                            // The uploaded canvas is made permanent on the server without waiting,
                            // and the new id is stored before its pictures are sent.
                            forever(noteModel.id);
                            answerResult.answerResultList.get(groupPos).canvasId = noteModel.id;
                            uploadImg(groupPos, 0, isUpimg);
                        } else {
                            // A failed upload closes the dialog and stops the chain, so react is
                            // not called.
                            progressDialog.dismiss();
                            ToastUtil.showShortMessage(me, "文件上传失败");
                        }
                    }
                }, base64file);
            } else {
                progressDialog.dismiss();
                ToastUtil.showShortMessage(me, "文件上传失败");
            }
        } else {
            uploadImg(group, 0, isUpimg);
        }
    }

    /**
     * Uploads the first unsent picture at or after child, adds it to answerFileList, and continues
     * from the next index. When none are left, or isUpimg is false, it moves to the next
     * question, and after the last one it calls react.
     */
    private void uploadImg(int group, int child, final boolean isUpimg) {
        // Callers pass 0; -1 is also accepted and means the same.
        if (child == -1) {
            child = 0;
        }
        int enablePos = -1;
        // Looks for the first picture with a path but no id, that is one added in this session and
        // not sent yet. The add tile and pictures loaded from earlier answers are skipped.
        for (int i = child; i < imagesList.get(group).size(); i++) {
            if (StringUtils.isBlank(imagesList.get(group).get(i).id) && !StringUtils.isBlank(imagesList.get(group).get(i).path)) {
                enablePos = i;
                break;
            }
        }
        // With nothing left, or isUpimg false, the chain moves on. For example, with 3 questions,
        // finishing group 2 gives 3, which equals base64List.size(), so react runs.
        if (!isUpimg || enablePos == -1) {
            group += 1;
            if (group == base64List.size()) {
                react();
            } else {
                uploadFile(group, -1, isUpimg);
            }
        } else {
            // Only one upload is in flight at a time; the next starts from the callback.
            File files = new File(imagesList.get(group).get(enablePos).path);
            final int groupPos = group;
            final int filePos = enablePos;
            chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                @Override
                public void onReturn(NoteModel noteModel) {
                    if (noteModel != null) {
                        forever(noteModel.id);
                        FileModel fileModel = new FileModel();
                        fileModel.fileType = 1;
                        fileModel.businessType = 6;
                        fileModel.fileId = noteModel.id;
                        // The uploaded picture is recorded as a new answer file. The ImageItem
                        // keeps its blank id, and the next search starts past it.
                        answerResult.answerResultList.get(groupPos).answerFileList.add(fileModel);
                        // Continues after this picture so it is not sent twice in this pass.
                        uploadImg(groupPos, filePos + 1, isUpimg);
                    } else {
                        progressDialog.dismiss();
                        ToastUtil.showShortMessage(me, "文件上传失败");
                    }
                }
            }, files);
        }
    }

    private void save() {
        // Asks the page to export its canvas. The page replies through gethtmlcancas, which hands
        // the export to the current OnSave handler.
        mWebView.loadUrl("javascript:canvasdom.androidsave()");
    }

    public void setSave(OnSave save) {
        this.save = save;
    }

    /**
     * bitecode is the canvas as base64 PNG with the data URL prefix removed, and height is the
     * canvas height the page reports.
     */
    public interface OnSave {
        void save(String bitecode, int height);
    }

    /**
     * Asks the file service to keep an uploaded file. Only a failure is reported, by toast, and
     * the upload chain does not wait for it.
     */
    public void forever(String noteFileId) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://platform.example/gateway/filesystem/api/file/update/" + noteFileId);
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

    /**
     * Final step of the submit chain: sends the whole answerResult as JSON. A success code shows
     * the server message and closes the screen; any other code only shows the message.
     */
    public void react() {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://platform.example/gateway/practice/mobile/taskinfos/answers");
        params.setAsJsonContent(true);
        // The question text, correct answer and analysis on each answer are cleared, so they are
        // not sent in the body.
        for (int i = 0; i < answerResult.answerResultList.size(); i++) {
            answerResult.answerResultList.get(i).questionContent = "";
            answerResult.answerResultList.get(i).questionResult = "";
            answerResult.answerResultList.get(i).analysis = "";
        }
        String json = JSON.toJSONString(answerResult);
        params.setBodyContent(json);
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result != null) {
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
                // Runs after success or error and closes the dialog the submit opened.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Bridge object registered as androidface; the page calls gethtmlcancas with its canvas
     * export.
     */
    public class JsInterception {
        @JavascriptInterface
        public void gethtmlcancas(final String bitecode, final int height, final String note) {
            // Bridge methods are called off the main thread, so the export is passed to the UI
            // thread before the OnSave handler touches views and lists.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("TAG", bitecode);
                    // The page sends a PNG data URL; the prefix is removed so the stored value is
                    // plain base64 that matches what setTitle prefixes again.
                    String s = bitecode.replace("data:image/png;base64,", "");
                    save.save(s, height);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an open progress dialog, which would otherwise outlive the screen's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Deletes the cropped images the gallery wrote while pictures were being picked.
        String cropUrl = RxGalleryFinalApi.getImgSaveRxCropDirByStr();
        FilesUtils.deleteSubFiles(cropUrl);
        // The web view and its JS bridge are removed and destroyed with the screen.
        mViewParent.removeView(mWebView);
        mWebView.destroy();
    }
}
