/*
 * Shows one answered question for review: the question and a drawing canvas run in an embedded
 * X5WebView, next to the teacher's explanation pictures, the student's answer pictures and a
 * right/wrong mark. onCreate loads a local HTML page, and once it finishes, getBase64 reads or
 * downloads the student's note image before setData and startImg fill the views and build the
 * canvas. Saving goes through the page: save() runs canvasdom.androidsave(), a snapshot comes back
 * through gethtmlcancas, and the OnSave handler compares it with the first snapshot, uploads what
 * changed, and react posts studentAnswer.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import android.widget.TextView;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.Base64Utils;
import com.brabefen.baselibrary.utils.FilesUtils;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.baselibrary.view.HorizontalListView;
import com.brabefen.baselibrary.view.switchButton.SwitchButton;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.adapter.SelectedPicturesAdapter;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.FileModel;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.brabefen.interactiveclassroom_android.model.OptionModel;
import com.brabefen.interactiveclassroom_android.model.SelectItemModel;
import com.brabefen.interactiveclassroom_android.model.StudentAnswer;
import com.brabefen.interactiveclassroom_android.utils.ChunkUpLoadUtil;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.brabefen.interactiveclassroom_android.x5Utils.X5WebView;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_teacher_stu)
public class TeacherStuWorkActivity extends BaseActivity {
    @ViewInject(R.id.layout_select)
    LinearLayout layoutSelect;
    @ViewInject(R.id.pictures)
    HorizontalListView hlPictures;
    @ViewInject(R.id.student_pictures)
    HorizontalListView student_pictures;
    @ViewInject(R.id.layout_confirm)
    LinearLayout layoutConfirm;
    @ViewInject(R.id.btn_submit)
    Button btnSelectConfirm;
    @ViewInject(R.id.ic_show)
    ImageView ic_show;
    @ViewInject(R.id.type)
    TextView type;

    @ViewInject(R.id.tv_result)
    TextView tv_result;
    @ViewInject(R.id.btn_look)
    Button btn_look;
    @ViewInject(R.id.iv_flag)
    ImageView iv_flag;
    @ViewInject(R.id.tv_stu_answer)
    TextView tv_stu_answer;
    /**
     * This is an empty container from the layout; the X5WebView is created in onCreate and added
     * here, so onDestroy can remove it again.
     */
    @ViewInject(R.id.web)
    ViewGroup mViewParent;
    @ViewInject(R.id.sb_my)
    SwitchButton sb_my;
    @ViewInject(R.id.sb_teacher)
    SwitchButton sb_teacher;
    /**
     * Shows the teacher's explanation pictures and is set read-only with isModify(false), while
     * stuPicturesAdapter shows the student's pictures and is modifiable.
     */
    SelectedPicturesAdapter selectedPicturesAdapter;
    SelectedPicturesAdapter stuPicturesAdapter;
    private String notedata = "";

    private ProgressDialog progressDialog;
    private Bundle bundle;
    private String actionId;
    public String title;
    public boolean isMultiple;
    private String answerText, analysisText;
    private List<OptionModel> voteList = new ArrayList<>();
    private CustomApplication app;
    private IConfig config;
    /**
     * stuImageItems keeps a placeholder at index 0 that opens the gallery, and real pictures start
     * at index 1; teaImageItems holds the teacher's pictures.
     */
    private ArrayList<ImageItem> stuImageItems, teaImageItems;
    /**
     * Analysis pictures are not listed on this screen; they are handed to AnalysisActivity when
     * btn_look is pressed.
     */
    private ArrayList<ImageItem> analyImageItems;
    /**
     * A Parcelable from the start Intent; recordList.get(0), when present, is the student's
     * existing answer, and refreshImg edits it in place.
     */
    private SelectItemModel selectItemModel;
    private ChunkUpLoadUtil chunkUpLoadUtil;
    private X5WebView mWebView;
    /**
     * Holds the last canvas height the page reported through gethtmlcancas.
     */
    private int htmlCancasHeight;
    private String question;
    private boolean isDelete = false;
    // 已保存的答题图片数，用来判断是否加了图片
    private int savedPictures = 0;
    private String stuAnswerText = "";
    /**
     * Receives every canvas snapshot from gethtmlcancas; it is installed by startImg, which
     * setData calls after the page has loaded.
     */
    private OnSave save;
    public void setSave(OnSave save) {
        this.save = save;
    }

    /**
     * Holds the current canvas PNG as Base64 without the data URL prefix: first the loaded note
     * (or empty), then each snapshot from the page.
     */
    private String base64Str="";
    /**
     * Holds the first snapshot taken after buildcanvas; later snapshots equal to it mean the
     * drawing was not changed.
     */
    private String blankBase64="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        bundle = getIntent().getExtras();
        // Both extras are read without checks, so the starting Intent must supply "actionId" and a
        // "SelectItemModel" parcelable.
        actionId = bundle.getString("actionId");
        selectItemModel = bundle.getParcelable("SelectItemModel");
        chunkUpLoadUtil = new ChunkUpLoadUtil(me);

        mWebView = new X5WebView(me, null);
        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings webSetting = mWebView.getSettings();
        // 支持本地文件访问
        webSetting.setAllowFileAccess(true);
        // 设置是否支持缩放
        webSetting.setSupportZoom(false);
        // 不显示内置的缩放控件
        webSetting.setDisplayZoomControls(false);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        // 设置自适应屏幕，两者合用
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 屏幕自适应
        webSetting.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSetting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mWebView.getSettings().setDatabaseEnabled(true);
        // Loads the bundled canvas page; every canvasdom call waits for onPageFinished below,
        // because canvasdom comes from this page.
        mWebView.loadUrl("file:///android_asset/canvasdemo/demo.html");
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // When an existing answer has a note contentId, the note image is read or
                // downloaded first and setData runs afterwards; otherwise the canvas is built at
                // once with an empty image.
                if(selectItemModel.recordList.size()>0&&!StringUtils.isBlank(selectItemModel.recordList.get(0).contentId)){
                    getBase64();
                }else{
                    setData();
                }
            }
        });

        CookieSyncManager.createInstance(me);
        CookieSyncManager.getInstance().sync();
        // Exposes JsInterception to page script under the name androidface; its gethtmlcancas is
        // how canvas snapshots reach Java.
        mWebView.addJavascriptInterface(new JsInterception(), "androidface");
        // Submit only asks the page for a snapshot; the comparison and the uploads happen later,
        // when the snapshot reaches OnSave.
        btnSelectConfirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                save();
            }
        });

        teaImageItems = new ArrayList<ImageItem>();
        stuImageItems = new ArrayList<ImageItem>();
        analyImageItems = new ArrayList<ImageItem>();
        selectedPicturesAdapter = new SelectedPicturesAdapter(me);
        stuPicturesAdapter = new SelectedPicturesAdapter(me);
        selectedPicturesAdapter.isModify(false);
        stuPicturesAdapter.isModify(true);
        selectedPicturesAdapter.setData(teaImageItems);
        stuPicturesAdapter.setData(stuImageItems);
        hlPictures.setAdapter(selectedPicturesAdapter);
        student_pictures.setAdapter(stuPicturesAdapter);
        student_pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the placeholder at index 0, whose path is null, opens the gallery;
                // taps on real pictures do nothing here.
                if (position==0){
                        if (stuImageItems.get(position).path == null )
                            getImage();
                }
            }
        });
        initTitle();

        // Toggles the confirm panel that holds the submit button.
        ic_show.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (layoutConfirm.getVisibility() == View.VISIBLE)
                    layoutConfirm.setVisibility(View.GONE);
                else
                    layoutConfirm.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Resolves the note named by recordList.get(0).contentId into base64Str and then calls setData
     * on each path: a rejected name, a cached file, or the end of a download.
     */
    private void getBase64() {
        String savePaths = Urls.NOTE_PATH;
        File filePaths = new File(savePaths);
        if (!filePaths.exists()) {
            filePaths.mkdirs();
        }
        // The note is cached under NOTE_PATH with the contentId as its file name, so a later visit
        // reads it from disk instead of downloading it.
        File file = new File(savePaths, selectItemModel.recordList.get(0).contentId);
        // A contentId that resolves outside NOTE_PATH is not read, and the canvas is built without
        // a note image.
        if (!isInsideFolder(filePaths, file)) {
            base64Str = "";
            setData();
            return;
        }
        if (file.exists()) {
            base64Str = "";
            try {
                // On an encoding error base64Str stays empty, and the canvas is built without the
                // note.
                base64Str = Base64Utils.encodeBase64File(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            setData();
        } else {
            progressDialog = new ProgressDialog(me);
            progressDialog.setMessage("笔记加载中.....");
            progressDialog.show();
            MyRequestParams myRequestParams = new MyRequestParams(me);
            RequestParams params = myRequestParams.setHeader();
            params.setUri("https://edu-platform.example/gateway/filesystem/api/data/original/" +selectItemModel.recordList.get(0).contentId);
            // The download is saved straight to the cache path with autoRename off, so the file
            // name stays equal to contentId and the exists() check above finds it next time.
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
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                @Override
                public void onFinished() {
                    // onFinished runs after both success and error, so setData still builds the
                    // canvas when the download fails, with base64Str empty.
                    progressDialog.dismiss();
                    setData();
                }
            });
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. For example, base
     * /data/notes and name ../x give /data/x, which does not start with /data/notes/, so the
     * result is false. The separator is appended so /data/notes2/x is not taken as inside
     * /data/notes. If either path cannot be resolved, the method returns false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 创建标题栏及其选项;
     */
    public void initTitle() {
        // Sets up the shared title bar; the back button finishes the activity without saving.
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("查看答题");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * Opens single-image selection with cropping; the Rx event handler is empty, and the picture
     * is taken from the crop result instead.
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
                ImageItem temp = new ImageItem(url,"");
                // Inserted at index 1, so the placeholder stays first and the newest picture comes
                // right after it.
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
     * Fills the screen from selectItemModel and builds the canvas; it must run after the page has
     * loaded and after base64Str holds the note, which onPageFinished and getBase64 ensure.
     */
    private void setData() {
        voteList = selectItemModel.optionList;
        setQuestion(selectItemModel.questionText);
        analysisText = selectItemModel.analysisText;
        stuImageItems.clear();
        // Re-adds the gallery placeholder at index 0 after the clear.
        stuImageItems.add(0, new ImageItem());
        int stuHight = 0;
        if (selectItemModel.recordList.size() > 0) {
            // Only the first record counts as the student's answer: a right answer shows no answer
            // text, and a wrong one shows the correct answer.
            if (selectItemModel.recordList.get(0).right) {
                answerText = "";
                iv_flag.setImageResource(R.drawable.icon_right);
            } else {
                answerText = "正确答案：" + selectItemModel.answerText;
                iv_flag.setImageResource(R.drawable.icon_wrong);
            }
            for (int i = 0; i < selectItemModel.recordList.get(0).fileList.size(); i++) {
                // Only entries with businessType 6 and fileType 1 are listed as student pictures;
                // each carries its fileId, so refreshImg can match it against the record later.
                if (selectItemModel.recordList.get(0).fileList.get(i).businessType == 6 && selectItemModel.recordList.get(0).fileList.get(i).fileType == 1 ) {
                    stuImageItems.add(new ImageItem("https://edu-platform.example/gateway/filesystem/api/data/original/" + selectItemModel.recordList.get(0).fileList.get(i).fileId, "答题文件", selectItemModel.recordList.get(0).fileList.get(i).fileId));
                }
            }
            // Counts the pictures loaded from the record, leaving out the placeholder. For
            // example, two such files make the list size 3, so savedPictures is 2; adding one
            // picture makes the size 4, and since 2 != 3 the save goes ahead.
            savedPictures = stuImageItems.size() - 1;
            stuAnswerText = selectItemModel.recordList.get(0).interactionContent;
            stuHight = selectItemModel.recordList.get(0).contentHeight;
        } else {
            answerText = "正确答案：" + selectItemModel.answerText;
            iv_flag.setImageResource(R.drawable.icon_wrong);
        }
        List<FileModel> fileModels = selectItemModel.fileList;
        // startImg overrides answerText for non-choice questions and reads stuAnswerText and
        // voteList, so it must run after the assignments above.
        startImg();
        String teaNote = "";
        int teaHight = 0;
        // If several files have businessType 9, the last one supplies the second picture URL and
        // its height.
        for (int i = 0; i < selectItemModel.fileList.size(); i++) {
            if(fileModels.get(i).businessType==9){
                teaNote = "https://edu-platform.example/gateway/filesystem/api/data/original/" + selectItemModel.fileList.get(i).fileId;
                teaHight = selectItemModel.fileList.get(i).fileHeight;
            }
        }
        // The canvas starts at the larger of the two recorded heights and keeps the page default
        // when both are 0. For example, teacher 800 and student 1200 give 1200.
        if(teaHight!=0||stuHight!=0){
            int hight=0;
            if(teaHight>stuHight){
                hight=teaHight;
            }else{
                hight=stuHight;
            }
            setWeb("javascript:canvasdom.canvasInitialHeight="+hight);
        }
        if(!StringUtils.isEmpty(teaNote)){
            setWeb("javascript:canvasdom.anotherpicurl=`"+teaNote+"`");
        }

       // The question is escaped for the backtick template literal; when base64Str is empty, the
       // data URL carries no image data.
       String url = "javascript:canvasdom.buildcanvas(`" + escapeTemplateLiteral(question) + "`,`data:image/png;base64," + base64Str + "`)";
        mWebView.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // 首次加载后取一次空白画布作为比较基准
                if(StringUtils.isBlank(blankBase64)){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            save();
                        }
                    },1000);
                }
            }
        });
        // Both layers start checked; the listeners are attached afterwards, so these setChecked
        // calls send no script to the page.
        sb_my.setChecked(true);
        sb_teacher.setChecked(true);
        sb_my.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Shows or hides the page's #canvas element, which holds the student's
                    // drawing.
                    setWeb("javascript:document.querySelector(`#canvas`).style.display = `block`");
                } else {
                    setWeb("javascript:document.querySelector(`#canvas`).style.display = `none`");
                }
            }
        });
        sb_teacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Toggles the page's showkeys.key1 flag, which belongs to the teacher switch.
                    setWeb("javascript:canvasdom.showkeys.key1=true");
                } else {
                    setWeb("javascript:canvasdom.showkeys.key1=false");
                }
            }
        });

    }

    // 转义后可安全放入 JS 模板字符串
    private static String escapeTemplateLiteral(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here because a dialog still showing when the activity is
        // destroyed leaks its window.
        if(progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clears the cropped images that getImage left in the gallery library's crop directory.
        String cropUrl = RxGalleryFinalApi.getImgSaveRxCropDirByStr();
        FilesUtils.deleteSubFiles(cropUrl);
        // 移除并销毁网页，页面和js接口随界面一起释放
        mViewParent.removeView(mWebView);
        mWebView.destroy();
    }

    /**
     * Runs script on the page and ignores the result.
     */
    private void setWeb(String str) {
        mWebView.evaluateJavascript(str, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    private void setTitle(String title) {
        type.setText(title);
    }

    /**
     * Stored here for the buildcanvas call in setData.
     */
    private void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Fills the title, answer text, picture lists and buttons, and installs the OnSave handler; it
     * is called from setData.
     */
    private void startImg() {
        setTitle("【" + selectItemModel.questionOptionName + "】");
        // Non-choice questions show no right/wrong mark, and the answer text points to the
        // analysis.
        if(!selectItemModel.choiceType){
            answerText = "答案见解析";
            iv_flag.setVisibility(View.GONE);
        }
            teaImageItems.clear();
            analyImageItems.clear();
            for (int i = 0; i < selectItemModel.fileList.size(); i++) {
                // businessType 8 pictures go to the teacher list and ANALYSIS pictures are kept
                // for AnalysisActivity; other files are ignored.
                if (selectItemModel.fileList.get(i).businessType == 8 && selectItemModel.fileList.get(i).fileType == 1) {
                    teaImageItems.add(new ImageItem("https://edu-platform.example/gateway/filesystem/api/data/original/" +selectItemModel.fileList.get(i).fileId, "教师讲解"));
                }else if(selectItemModel.fileList.get(i).businessType == Constants.BusinessType.ANALYSIS && selectItemModel.fileList.get(i).fileType == 1){
                    analyImageItems.add(new ImageItem("https://edu-platform.example/gateway/filesystem/api/data/original/" +selectItemModel.fileList.get(i).fileId, "解析文件"));
                }
            }
            selectedPicturesAdapter.notifyDataSetChanged();
            stuPicturesAdapter.notifyDataSetChanged();
            if (teaImageItems.size() == 0)
                hlPictures.setVisibility(View.GONE);
            btn_look.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.VISIBLE);
            tv_result.setText(answerText);
            student_pictures.setVisibility(View.VISIBLE);
            btnSelectConfirm.setVisibility(View.VISIBLE);
            btn_look.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    Intent intent = new Intent(me, AnalysisActivity.class);
                    intent.putParcelableArrayListExtra("analyImageItems", analyImageItems);
                    intent.putExtra("analysisText",analysisText);
                    startActivity(intent);
                }
            });
        // The student's typed answer is shown only for questions that have options.
        if (voteList.size() > 0) {
            tv_stu_answer.setText("作答：" + stuAnswerText);
            tv_stu_answer.setVisibility(View.VISIBLE);
        } else {
            tv_stu_answer.setVisibility(View.GONE);
        }
        // The first snapshot only sets the baseline. Each later one first updates studentAnswer
        // through refreshImg, then stops with a notice when the canvas equals the baseline, no
        // picture was removed and none was added. Otherwise, after the storage permission check, a
        // changed canvas is written to a file and uploaded, and its id becomes contentId;
        // uploadImg then uploads the new pictures and posts the record.
        setSave(new OnSave() {
            @Override
            public void save(String bitecode, int h) {
                base64Str =bitecode;
                if(StringUtils.isBlank(blankBase64)){
                    blankBase64 = base64Str;
                }else{
                    refreshImg();
                    // For example, an unchanged canvas with isDelete false, savedPictures 2 and a
                    // list size of 3 counts as no change.
                    if(blankBase64.equals(base64Str)&&!isDelete&&savedPictures==stuImageItems.size()-1){
                        ToastUtil.showShortMessage(me,"当前笔记无修改，无需保存");
                    }else{
                        // Without the permission, the request is made and this save stops; submit
                        // has to be pressed again after it is granted.
                        if(!PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            PermissionTool.getPermission(me, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }else{
                            progressDialog = new ProgressDialog(me);
                            progressDialog.setMessage("正在保存笔记，请稍后。。。");
                            progressDialog.show();
                            // An unchanged canvas keeps the existing contentId and goes straight
                            // to the picture uploads.
                            if(!base64Str.equals(blankBase64)){
                                File base64file = Base64Utils.writeBase64ToFile(base64Str,Urls.NOTE_PATH);
                                if(base64file!=null) {
                                    // contentHeight is the canvas height reported with this
                                    // snapshot.
                                    studentAnswer.contentHeight = h;
                                    chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                                        @Override
                                        public void onReturn(final NoteModel noteModel) {
                                            if(noteModel!=null){
                                                // The new file id is sent to the file update
                                                // endpoint through forever and also becomes
                                                // contentId before the pictures are processed.
                                                forever(noteModel.id);
                                                studentAnswer.contentId = noteModel.id;
                                                uploadImg(0);
                                            }else{
                                                progressDialog.dismiss();
                                                ToastUtil.showShortMessage(me,"文件上传失败");
                                            }

                                        }
                                    }, base64file);
                                }else{
                                    progressDialog.dismiss();
                                    ToastUtil.showShortMessage(me,"文件上传失败");
                                }
                            }else{
                                uploadImg(0);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the record that react posts; refreshImg points it at recordList.get(0) or creates a
     * new one.
     */
    private StudentAnswer studentAnswer;

    /**
     * Asks the page for a snapshot; the result arrives asynchronously through gethtmlcancas, not
     * from this call.
     */
    private void save() {
        mWebView.loadUrl("javascript:canvasdom.androidsave()");
    }

    /**
     * Posts studentAnswer as JSON; on success it shows the server message and closes the screen.
     * onFinished dismisses the dialog opened in the OnSave handler after either success or error.
     */
    public void react() {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://edu-platform.example/gateway/interactive-classroom/mobile/interactions/records");
        params.setAsJsonContent(true);
        String json = JSON.toJSONString(studentAnswer);
        params.setBodyContent(json);
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                ToastUtil.showShortMessage(me, result.message);
                finish();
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
     * Sends a GET for the given file id to the file update endpoint; only a failure is reported,
     * with a notice, and the save chain does not wait for the reply.
     */
    public void forever(String noteFileId) {

        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://edu-platform.example/gateway/filesystem/api/file/update/" + noteFileId);
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "笔记永久保存失败");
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
     * Finds the first picture from pos on whose id is blank and whose path is not, uploads it, and
     * recurses from the next index; when none is left, it calls react. For example, [placeholder,
     * new A, stored B, new C] uploads A, skips B, uploads C, and then posts the record.
     */
    private void uploadImg(final int pos){
        int enablePos = -1;
        for(int i=pos; i<stuImageItems.size(); i++){
            if(StringUtils.isBlank(stuImageItems.get(i).id)&&
                    !StringUtils.isBlank(stuImageItems.get(i).path)){
                enablePos = i;
                break;
            }
        }
        if(enablePos==-1){
            react();
        }else{
            File files = new File(stuImageItems.get(enablePos).path);
            final int finalEnablePos = enablePos;
            chunkUpLoadUtil.uploadFile(new ChunkUpLoadUtil.OnReturn() {
                @Override
                public void onReturn(final NoteModel noteModel) {
                    if(noteModel!=null) {
                        forever(noteModel.id);
                        // Each uploaded picture is added to studentAnswer.fileList with the same
                        // types that setData reads back as student pictures.
                        FileModel fileModel = new FileModel();
                        fileModel.fileType = 1;
                        fileModel.businessType = 6;
                        fileModel.fileId = noteModel.id;
                        studentAnswer.fileList.add(fileModel);
                        // 图片记下上传后的id，再次保存时不会重复上传
                        stuImageItems.get(finalEnablePos).id = noteModel.id;
                        uploadImg(finalEnablePos+1);
                    }else{
                        // A failed upload stops the chain: pictures uploaded before it keep their
                        // ids, and the record is not posted.
                        progressDialog.dismiss();
                        ToastUtil.showShortMessage(me,"文件上传失败");
                    }
                }
            }, files);
        }
    }

    /**
     * Carries one canvas snapshot: the PNG as Base64 without the prefix, and the canvas height.
     */
    public interface OnSave {
        void save(String bitecode, int h);
    }

    /**
     * Registered as androidface; only methods annotated with JavascriptInterface are visible to
     * page script.
     */
    public class JsInterception {
        @JavascriptInterface
        public void gethtmlcancas(final String bitecode, final int h, final String note) {
            // Bridge calls arrive on a WebView background thread, so the work is moved to the UI
            // thread, where OnSave touches views and dialogs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("TAG",bitecode);
                    // The page sends a data URL; the prefix is removed so base64Str can be
                    // compared with the baseline and written to a file as plain Base64.
                    String base64 = bitecode.replace("data:image/png;base64,","");
                    save.save(base64, h);
                    htmlCancasHeight = h;
                }
            });
        }
    }
    /**
     * Brings studentAnswer in line with the student picture list before a save. With an existing
     * record, each file with businessType 6 and fileType 1 whose fileId is not an id in
     * stuImageItems gets an empty fileId and sets isDelete, and other files are kept. Without a
     * record, a new one is created once and reused by later saves.
     */
    private void refreshImg(){
        if(selectItemModel.recordList.size()>0){
            studentAnswer = selectItemModel.recordList.get(0);
            for(int i=0;i<studentAnswer.fileList.size();i++){
                // 只有答题图片显示在stuImageItems里，其他文件保留
                boolean delete = studentAnswer.fileList.get(i).businessType == 6 && studentAnswer.fileList.get(i).fileType == 1;
                for(int j=0;j<stuImageItems.size();j++){
                    if(studentAnswer.fileList.get(i).fileId.equals(stuImageItems.get(j).id)){
                        delete = false;
                    }
                }
                if(delete){
                    isDelete = true;
                    studentAnswer.fileList.get(i).fileId = "";
                }
            }
        }else if(studentAnswer==null){
            // 还没有作答记录时新建一条
            studentAnswer = new StudentAnswer();
            // The creator id comes from stored preferences and defaults to an empty string.
            studentAnswer.creatorId = config.getString(Constants.USER_Id,"");
            studentAnswer.interactionId = actionId;
            studentAnswer.fileList = new ArrayList<FileModel>();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is the storage request made by the OnSave handler; when results are
        // present the case only breaks, and an empty result array falls through to the superclass.
        switch (requestCode) {
            case 1: // 请求存储权限
                if (grantResults.length > 0 ) {
                    if (!PermissionTool.hasPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    }
                    break;
                }
                // 无结果时交由父类处理

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
