/*
 * Shows one previously answered question for revision. The question and the student's saved note
 * are drawn into a bundled HTML canvas page inside a web view, and the teacher's and student's
 * answer pictures appear in horizontal lists, so the student can draw and add pictures before
 * saving. Every save is a round trip: save() asks the page for its canvas, the page answers
 * through the JavaScript bridge, and the bridge hands the PNG base64 and height to the OnSave
 * callback registered in setSubject. That callback acts on the isBack and isSubmit flags set
 * before the request, and its first result is kept as the unchanged baseline. A submit uploads a
 * changed canvas, then each new picture one after another, and finally sends the canvas id, height
 * and answer file list with a PUT.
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
import com.brabefen.interactiveclassroom_android.adapter.SelectedPicturesAdapter;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.AnswerListModel;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.FileModel;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.brabefen.interactiveclassroom_android.model.QuestionModel;
import com.brabefen.interactiveclassroom_android.model.WrongAnswerModel;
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

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/***
 * 类的介绍： 我的错题
 */
@ContentView(R.layout.activity_work)
public class WrongActivity extends BaseActivity {

    private CustomApplication app;
    private IConfig config;
    //任务Id
    private String actionId;
    @ViewInject(R.id.layout_num)
    LinearLayout layout_num;//序号
    @ViewInject(R.id.list_number)
    HorizontalListView list_number;
    @ViewInject(R.id.iv_flag)
    ImageView iv_flag;
    @ViewInject(R.id.type)
    TextView type;
    @ViewInject(R.id.layout_answer)
    LinearLayout layout_answer;
    @ViewInject(R.id.btn_look)
    Button btn_look;//查看解析
    @ViewInject(R.id.tv_result)
    TextView tv_result;
    @ViewInject(R.id.tea_pictures)
    HorizontalListView tea_pictures;
    @ViewInject(R.id.tv_stu_answer)
    TextView tv_stu_answer;
    @ViewInject(R.id.student_pictures)
    HorizontalListView student_pictures;
    @ViewInject(R.id.sb_my)
    SwitchButton sb_my;
    @ViewInject(R.id.sb_teacher)
    SwitchButton sb_teacher;
    @ViewInject(R.id.layout_end)
    RelativeLayout layout_end;

    @ViewInject(R.id.btn_submit)
    Button btn_submit;//提交
    @ViewInject(R.id.btn_save)
    Button btn_save;//保存
    @ViewInject(R.id.layout_confirm)
    LinearLayout layout_confirm;//上传答案
    @ViewInject(R.id.list_option)
    HorizontalListView list_option;//答案列表
    @ViewInject(R.id.ic_show)
    ImageView ic_show;//上传答案

    @ViewInject(R.id.tv_score)
    TextView tv_score;//分数


    private ChunkUpLoadUtil chunkUpLoadUtil;

    /**
     * Read from the "flag" extra with default 0; it is used only as a path segment of the answer
     * upload in react().
     */
    private int flag;

    private QuestionModel questionModel;
    private ArrayList<ImageItem> teaImageItems;
    /**
     * Defaults to Constants.TaskType.CHECK when the extra is absent; only that type shows the
     * correct answer, grade icon and teacher pictures in setSubject.
     */
    private int taskType;

    //教师答案Adapter
    SelectedPicturesAdapter teaPicturesAdapter;
    /**
     * Index 0 always holds an empty placeholder that opens the gallery; server pictures follow it,
     * and newly picked ones are inserted at index 1 so the placeholder stays first.
     */
    private ArrayList<ImageItem> stuImageItems;
    //学生答案Adapter
    SelectedPicturesAdapter stuPicturesAdapter;
    private ProgressDialog progressDialog;
    /**
     * Holds the downloaded note at first; answerJudge later overwrites it with the latest canvas
     * snapshot, so comparisons with blankBase64Str use what is currently drawn.
     */
    private String base64Str = "";//学生笔记base64
    /**
     * Filled by the first OnSave result after the canvas is built; while it is blank, OnSave
     * results only set it.
     */
    private String blankBase64Str = "";//初始画布base64
    private boolean isSubmit = false;//是否上传题目
    private boolean isBack = false;//是否退出题目
    private Handler handler = null;//主线程handler;

    /**
     * Set by answerJudge when a server picture is gone from the list; nothing here clears it, so
     * it keeps marking the answer as modified.
     */
    private boolean isDelete = false;
    private int savedPictures = 0;//已保存的图片数

    /**
     * Must be present in the Intent; setInitAnswer, setData and the upload steps read it directly,
     * and uploads change its canvasId, canvasHeight and answerFileList in place.
     */
    private AnswerListModel answerResult;//学生作答

    private DialogHorizontalAdapter adapter;//选项adapter

    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    private X5WebView mWebView;

    //刷新界面数据
    Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run() {
            setData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        // All inputs come from Intent extras: "paperQuestions" supplies the question text and
        // answers, and "answerResultList" supplies the student's saved answer.
        actionId = getIntent().getStringExtra("actionId");
        flag = getIntent().getIntExtra("flag", 0);
        questionModel = getIntent().getParcelableExtra("paperQuestions");
        taskType = getIntent().getIntExtra("type", Constants.TaskType.CHECK);
        answerResult = getIntent().getParcelableExtra("answerResultList");
        chunkUpLoadUtil = new ChunkUpLoadUtil(me);
        // initView creates the picture lists that setInitAnswer fills; initWeb then starts loading
        // the page, whose load callback begins the display chain through setData.
        initTitle();
        initView();
        setInitAnswer();
        initWeb();
        handler = new Handler();
    }

    /**
     * 初始化title
     */
    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("我的错题");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        // The back arrow runs the same unsaved-changes check as the system back key.
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                backJudge();
            }
        });
    }

    private void initView() {
        // Turns the shared layout into review mode: the number strip, option list and submit
        // button are hidden, while the result area, analysis button and answer pictures are shown.
        layout_num.setVisibility(View.GONE);
        layout_end.setVisibility(View.VISIBLE);
        btn_look.setVisibility(View.VISIBLE);
        list_option.setVisibility(View.GONE);
        tv_result.setVisibility(View.VISIBLE);
        tea_pictures.setVisibility(View.VISIBLE);
        btn_submit.setVisibility(View.GONE);
        layout_answer.setVisibility(View.VISIBLE);
        /**
         * 教师答案
         */
        teaImageItems = new ArrayList<>();
        teaPicturesAdapter = new SelectedPicturesAdapter(me);
        teaPicturesAdapter.setData(teaImageItems);
        // Teacher pictures are read-only, while the student list below is editable.
        teaPicturesAdapter.isModify(false);
        tea_pictures.setAdapter(teaPicturesAdapter);
        /**
         * 学生答案
         */
        stuImageItems = new ArrayList<>();
        stuPicturesAdapter = new SelectedPicturesAdapter(me);
        stuPicturesAdapter.setData(stuImageItems);
        stuPicturesAdapter.isModify(true);
        student_pictures.setAdapter(stuPicturesAdapter);
        student_pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the placeholder at index 0, recognised by its null path, opens the gallery;
                // taps on real pictures do nothing here.
                if (position == 0 && stuImageItems.get(position).path == null) {
                    getImage();
                }
            }
        });
        /**
         * btn提交
         */
        btn_submit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Both buttons set isSubmit and ask the page for its canvas; the upload itself
                // starts only when the snapshot arrives in the OnSave callback.
                isSubmit = true;
                save();
            }
        });
        /**
         * btn保存
         */
        btn_save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                isSubmit = true;
                save();
            }
        });
        /**
         * 上传答案的显示和隐藏
         */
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

    /**
     * 获取图片
     */
    private void getImage() {
        // Opens single-image selection with cropping; only the cropped result is used, and the
        // plain selection event is ignored.
        RxGalleryFinalApi instance = RxGalleryFinalApi.getInstance(me);
        instance.openGalleryRadioImgDefault(new RxBusResultDisposable<ImageRadioResultEvent>() {
            @Override
            protected void onEvent(ImageRadioResultEvent imageRadioResultEvent) throws Exception {

            }
        }).onCropImageResult(new IRadioImageCheckedListener() {
            @Override
            public void cropAfter(Object t) {
                // The cropped file's path goes in at index 1, right after the placeholder; it is
                // built without a file id, unlike server pictures, which is how uploadImg later
                // tells it needs uploading.
                String url = t.toString();
                ImageItem temp = new ImageItem(url, "");
                stuImageItems.add(1, temp);
                stuPicturesAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isActivityFinish() {
                return true;
            }
        });
    }

    private void setInitAnswer() {
        // Placeholder first, so real pictures start at index 1.
        stuImageItems.add(0, new ImageItem());
        for (int i = 0; i < answerResult.answerFileList.size(); i++) {
            // Only pictures (fileType 1) are shown; other answer files stay in answerFileList
            // untouched and are sent back as they are.
            if (answerResult.answerFileList.get(i).fileType == 1)//图片
                stuImageItems.add(new ImageItem("https://files.school-gateway.example/gateway/filesystem/api/data/original/" + answerResult.answerFileList.get(i).fileId, "学生作答", answerResult.answerFileList.get(i).fileId));
        }
        // Teacher explanation pictures from the grading, also limited to fileType 1.
        for (int i = 0; i < answerResult.answerScoreFileList.size(); i++) {
            if (answerResult.answerScoreFileList.get(i).fileType == 1)//图片
                teaImageItems.add(new ImageItem("https://files.school-gateway.example/gateway/filesystem/api/data/original/" + answerResult.answerScoreFileList.get(i).fileId, "教师讲解"));
        }
        // The pictures the server has, compared with stuImageItems to tell whether one was added.
        // Other file types and pictures uploaded by an unfinished save are not counted.
        savedPictures = stuImageItems.size() - 1;
    }


    private void initWeb() {
        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings webSetting = mWebView.getSettings();
        // File access and JavaScript are enabled because the page is a bundled asset that draws
        // with script and calls back into Java.
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.loadUrl("file:///android_asset/canvasdemo/demo.html");
        // Each time the page finishes loading, setData draws the question and note into it.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                setData();
            }
        });
        /**
         * 在这里设置js
         */
        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync(); // 同步cookie
        // The page reaches JsInterception under the name androidface; gethtmlcancas on it feeds
        // every OnSave result.
        mWebView.addJavascriptInterface(new JsInterception(), "androidface");
    }

    /**
     * 设置笔记,解析等数据
     */

    public void setData() {
        // The note is fetched only while nothing is loaded yet and the answer has a canvas id;
        // otherwise the canvas is built straight away, possibly with an empty note.
        if (StringUtils.isBlank(base64Str) && !StringUtils.isBlank(answerResult.canvasId)) {
            getBase64();
        } else {
            setTitle();
        }
    }

    /**
     * 获取笔记base64
     */
    private void getBase64() {
        // Notes are cached under Urls.NOTE_PATH with the canvas id as the file name, so a note
        // downloaded once is read from disk the next time.
        String savePaths = Urls.NOTE_PATH;
        File file = new File(savePaths);
        if (!file.exists()) {
            file.mkdirs();
        }
        File canvasFile = new File(savePaths, answerResult.canvasId);
        // On a cache hit the file is encoded synchronously before the canvas is built; an encoding
        // failure leaves base64Str empty.
        if (canvasFile.exists()) {
            base64Str = "";
            try {
                base64Str = Base64Utils.encodeBase64File(canvasFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            setTitle();
        } else {
            progressDialog = new ProgressDialog(me);
            progressDialog.setMessage("笔记加载中.....");
            progressDialog.show();
            MyRequestParams myRequestParams = new MyRequestParams(me);
            RequestParams params = myRequestParams.setHeader();
            params.setUri("https://files.school-gateway.example/gateway/filesystem/api/data/original/" + answerResult.canvasId);
            params.setSaveFilePath(savePaths + "/" + answerResult.canvasId);
            // Auto-rename is off so the saved name stays equal to the canvas id, matching the
            // cache lookup above.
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
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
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
     * 初始化画布
     */
    private void setTitle() {
        // The canvas gets the larger of the two stored heights (800 and 1200 give 1200); with both
        // at zero the page keeps its own initial height.
        if (answerResult.canvasHeight != 0 || answerResult.checkResultHeight != 0) {//初始化画布高度
            int hight;
            if (answerResult.canvasHeight > answerResult.checkResultHeight) {
                hight = answerResult.canvasHeight;
            } else {
                hight = answerResult.checkResultHeight;
            }
            setWeb("javascript:canvasdom.canvasInitialHeight=" + hight);
        }
        try {
            // Both values go inside JS template literals, so they are escaped first. Only while no
            // baseline exists, the callback schedules a save one second later, and that snapshot
            // becomes blankBase64Str.
            mWebView.evaluateJavascript("javascript:canvasdom.buildcanvas(`" + escapeTemplateLiteral(questionModel.questionContent) + "`,`data:image/png;base64," + escapeTemplateLiteral(base64Str) + "`)", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        setSubject();
    }

    /**
     * 题目
     */

    private void setSubject() {
        String resultStr = "";
        // Result text, grade icon, teacher overlay and teacher pictures apply only to CHECK tasks;
        // other types show just the question type, the switches and the student pictures.
        if (taskType == Constants.TaskType.CHECK) {
            if (answerResult.hookLevel == 1) {//做错了
                resultStr = "正确答案：" + questionModel.questionResultText;
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_wrong);
            } else if (answerResult.hookLevel == 2) {//半对半错
                resultStr = "正确答案：" + questionModel.questionResultText;
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_half_right);
            } else if (answerResult.hookLevel == 3) {//对了
                resultStr = "";
                iv_flag.setVisibility(View.VISIBLE);
                iv_flag.setImageResource(R.drawable.icon_right);
            } else {
                resultStr = "正确答案：" + questionModel.questionResultText;
                iv_flag.setVisibility(View.GONE);
            }


            if (!StringUtils.isEmpty(answerResult.checkResultId)) {
                // A grading overlay id, when present, is passed to the page as a second picture
                // URL.
                setWeb("javascript:canvasdom.anotherpicurl=`https://files.school-gateway.example/gateway/filesystem/api/data/original/" + escapeTemplateLiteral(answerResult.checkResultId) + "`");
            }
            tv_stu_answer.setText("作答：" + answerResult.examineeAnswer);
            if (teaImageItems.size() > 0) {
                tea_pictures.setVisibility(View.VISIBLE);
            } else {
                tea_pictures.setVisibility(View.GONE);
            }
            teaPicturesAdapter.setData(teaImageItems);
            tea_pictures.setAdapter(teaPicturesAdapter);
            teaPicturesAdapter.notifyDataSetChanged();
        }
        type.setText("【" + questionModel.questionTypeName + "】");
        // Non-choice questions replace any result text with a pointer to the analysis and hide the
        // grade icon and the student's answer text.
        if (!questionModel.choiceType) {
            resultStr = "答案见解析";
            tv_stu_answer.setText("");
            iv_flag.setVisibility(View.GONE);
        }
        // Both layers start visible, and the page is told so directly here because the change
        // listeners are attached only further down.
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
        stuPicturesAdapter.setData(stuImageItems);
        student_pictures.setAdapter(stuPicturesAdapter);
        stuPicturesAdapter.notifyDataSetChanged();
        tv_result.setText(resultStr);
        btn_look.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(me, AnalysisActivity.class);
                intent.putExtra("analysisText", questionModel.analysis);
                startActivity(intent);
            }
        });
        /**
         * 我的开关
         */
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
        /**
         * 老师开关
         */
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
        // Registers the handler for every canvas snapshot. The save field is null until this line
        // runs, so the page must not report a canvas before setSubject has run once.
        setSave(new OnSave() {
            @Override
            public void save(String bitecode, int h) {
                // On back, the handler compares the current snapshot, the deletions and the
                // picture count with the loaded state, and asks before discarding changes.
                if (isBack) {
                    boolean isModify = false;
                    answerJudge(bitecode, h);
                    // The answer counts as changed when the canvas differs, a server picture was
                    // removed, or there are more pictures than were loaded (size − 1 skips the
                    // placeholder).
                    if (!base64Str.equals(blankBase64Str) || isDelete || stuImageItems.size() - 1 > savedPictures) {
                        isModify = true;
                    }
                    if (isModify) {//有修改
                        final CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(me);
                        builder.setMessage("您已有修改未保存，确认退出？");
                        builder.setimgTitle(R.drawable.pic_wenxintishi);
                        builder.setIsShowClose(false);
                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                finish();
                            }
                        });

                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Staying clears isBack, so the next snapshot is handled as a
                                // submit again.
                                isBack = false;
                            }
                        });

                        builder.create().show();
                        builder.setNotCancle();
                    } else {
                        finish();
                    }
                } else if (StringUtils.isBlank(blankBase64Str)) {
                    // The first snapshot after building is kept as the unchanged state.
                    blankBase64Str = bitecode;
                } else {
                    // Snapshots that arrive with no pending submit or exit are ignored.
                    if (isSubmit) {
                        isSubmit = false;
                        if (!PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Without storage permission only the request is made and nothing is
                            // uploaded; since isSubmit is already cleared, the user must save
                            // again after granting it.
                            PermissionTool.getPermission(me, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        } else {
                            // answerJudge first records deletions and the latest canvas, which
                            // uploadFile then compares with the baseline.
                            answerJudge(bitecode, h);
                            progressDialog = new ProgressDialog(me);
                            progressDialog.setMessage("正在提交，请稍后。。。");
                            progressDialog.show();
                            uploadFile();
                        }
                    }
                }
            }
        });
    }

    /**
     * Every server picture whose fileId no longer matches any item in stuImageItems is treated as
     * removed by the user. Its fileId is blanked but the entry stays in the list that react()
     * sends. Other files are not shown in stuImageItems and are kept. The latest canvas snapshot
     * and height are also adopted here.
     */
    private void answerJudge(String bitecode, int h) {
        for (int i = 0; i < answerResult.answerFileList.size(); i++) {
            // Only pictures can be judged deleted. For example, files [picture A, picture B,
            // document C] against stuImageItems holding the placeholder and A blank B's id, set
            // isDelete and leave C as it is.
            boolean delete = answerResult.answerFileList.get(i).fileType == 1;
            for (int j = 0; j < stuImageItems.size(); j++) {
                if (answerResult.answerFileList.get(i).fileId.equals(stuImageItems.get(j).id)) {
                    delete = false;
                }
            }
            if (delete) {
                isDelete = true;
                answerResult.answerFileList.get(i).fileId = "";
            }
        }
        // base64Str is replaced by the latest canvas, so later note comparisons use what is drawn
        // now.
        base64Str = bitecode;
        answerResult.canvasHeight = h;
    }

    @Override
    public void onBackPressed() {
        // Rapid repeats are dropped so that a double press sends only one snapshot request.
        if (!ClickUtils.isFastDoubleClick()) {
            backJudge();
        }
    }

    private void backJudge() {
        // This only marks the request as an exit; the decision is made in OnSave once the page
        // returns its canvas.
        isBack = true;
        save();
    }
    private OnSave save;//上传回调

    /**
     * Receives the canvas as PNG base64 without its data URL prefix, plus the height the page
     * reports.
     */
    public static interface OnSave {
        public void save(String bitecode, int h);
    }

    public void setSave(OnSave upload) {
        this.save = upload;
    }

    /**
     * The number is ignored; the method only requests a snapshot, which is then handled according
     * to the current isBack and isSubmit flags.
     */
    public void getBase64andImage(int number) {
        save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cropped copies made by the gallery picker are deleted when the screen closes.
        String cropUrl = RxGalleryFinalApi.getImgSaveRxCropDirByStr();
        FilesUtils.deleteSubFiles(cropUrl);
        // The web view and its JS bridge are removed and destroyed with the screen.
        mViewParent.removeView(mWebView);
        mWebView.destroy();
    }

    /**
     * js调用java方法，该方法不能被混淆
     */
    public class JsInterception {
        @JavascriptInterface
        public void gethtmlcancas(final String bitecode, final int h, final String note) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("TAG", bitecode);
                    // The data URL prefix is stripped so snapshots are plain base64, the same form
                    // as a note encoded from a file.
                    String base64 = bitecode.replace("data:image/png;base64,", "");
                    save.save(base64, h);
                }
            });
        }
    }

    /**
     * 转义JS模板字符串中的特殊字符
     */
    private static String escapeTemplateLiteral(String value) {
        // Backslashes are doubled first so the ones added before backticks and dollar signs are
        // not doubled again; for example a`${b} becomes a\`\${b}. A null value becomes the text
        // null.
        return String.valueOf(value).replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    /**
     * 调用js方法
     *
     * @param script js方法
     */
    private void setWeb(String script) {
        // Fire and forget: the script's return value is discarded.
        mWebView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * If neither the canvas nor the images changed, nothing is sent (size minus one leaves out the
     * picker placeholder, as in the back check). If the canvas changed, it is uploaded first and its
     * new id replaces canvasId before the images follow. Otherwise only the images are uploaded.
     */
    private void uploadFile() {
        if (base64Str.equals(blankBase64Str) && !isDelete && stuImageItems.size() - 1 <= savedPictures) {
            progressDialog.dismiss();
            ToastUtil.showShortMessage(me, "当前笔记无修改，无需保存");
        } else if (!base64Str.equals(blankBase64Str)) {
            // The snapshot is written to a file under the note folder and sent through the chunked
            // uploader; the pictures follow only after the new id is stored in canvasId, so react
            // sends the new canvas.
            File base64file = Base64Utils.writeBase64ToFile(base64Str, Urls.NOTE_PATH);
            if (base64file != null) {
                chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                    @Override
                    public void onReturn(NoteModel image) {
                        if (image != null) {
                            // forever is sent without waiting for its result, and the chain
                            // continues either way.
                            forever(image.id);
                            answerResult.canvasId = image.id;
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
        } else {
            uploadImg(0);
        }

    }

    private void uploadImg(int pos) {
        int enablePos = -1;
        // Finds the first item from pos on that has a path but no file id. The placeholder has no
        // path and server pictures have ids, so only newly picked pictures qualify. For example,
        // [placeholder, new X, server A, new Y] uploads X, searches from 2, uploads Y, then finds
        // nothing and calls react.
        for (int i = pos; i < stuImageItems.size(); i++) {
            if (StringUtils.isBlank(stuImageItems.get(i).id) && !StringUtils.isBlank(stuImageItems.get(i).path)) {
                enablePos = i;
                break;
            }
        }
        if (enablePos == -1) {
            //提交
            react();
        } else {
            File files = new File(stuImageItems.get(enablePos).path);
            final int currentPos = enablePos;
            chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                @Override
                public void onReturn(NoteModel image) {
                    if (image != null) {
                        forever(image.id);
                        FileModel fileModel = new FileModel();
                        fileModel.fileType = 1;
                        fileModel.businessType = 6;
                        fileModel.fileId = image.id;
                        answerResult.answerFileList.add(fileModel);
                        // The item takes the new id, so a later save neither uploads it again nor
                        // blanks its entry. The recursion continues from the next index.
                        stuImageItems.get(currentPos).id = image.id;
                        uploadImg(currentPos + 1);
                    } else {
                        // A failed upload stops the chain; earlier uploads keep their ids and list
                        // entries, so a retry starts with the remaining pictures.
                        progressDialog.dismiss();
                        ToastUtil.showShortMessage(me, "文件上传失败");
                    }
                }
            }, files);

        }


    }

    /**
     * js保存方法调用
     */
    private void save() {
        // Only asks the page to save; what happens to the canvas is decided in the OnSave callback
        // by the isBack and isSubmit flags set beforehand.
        mWebView.loadUrl("javascript:canvasdom.androidsave()");
    }

    /**
     * 文件永久保存
     *
     * @param noteFileId
     */
    public void forever(String noteFileId) {
        // Marks an uploaded file as permanent by its id; success is ignored and failure only shows
        // a message, so callers continue without it.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://files.school-gateway.example/gateway/filesystem/api/file/update/" + noteFileId);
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
     * 上传作业
     */
    public void react() {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // flag and actionId form the path; the body carries only the canvas id, the canvas height
        // and the full answer file list, including entries blanked by answerJudge.
        params.setUri("https://files.school-gateway.example/gateway/practice/mobile/taskinfos/answerresults/" + flag + "/" + actionId);
        params.setAsJsonContent(true);
        WrongAnswerModel wrongAnswerModel = new WrongAnswerModel();
        wrongAnswerModel.canvasId = answerResult.canvasId;
        wrongAnswerModel.canvasHeight = answerResult.canvasHeight;
        wrongAnswerModel.answerFileList = answerResult.answerFileList;
        String json = JSON.toJSONString(wrongAnswerModel);
        params.setBodyContent(json);
        x.http().request(HttpMethod.PUT, params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                // Only a success code closes the screen; any other code shows the server message
                // and the screen stays open.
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
                progressDialog.dismiss();
            }
        });

    }
}
