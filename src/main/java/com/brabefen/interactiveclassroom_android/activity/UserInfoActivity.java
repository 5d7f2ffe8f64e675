/*
 * Shows the signed-in user's profile from the stored preference config and lets the user change
 * phone number, password and avatar, check for and download an app update, and log out. onCreate
 * fills the views from cached values, starts the version request whose reply sets isHasNew and the
 * download fields, and wires the photo row to a gallery pick with crop. Phone and password edits
 * go through an input dialog that creates the shared progressDialog before posting JSON, and each
 * request's onFinished dismisses it. Avatar upload posts the file in 1 MiB chunks one after
 * another, then records the returned file id on the user and calls forever with it.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.manager.AppManager;
import com.brabefen.baselibrary.updataApp.DownloadService;
import com.brabefen.baselibrary.updataApp.UpdateAppBean;
import com.brabefen.baselibrary.updataApp.UpdateAppManager;
import com.brabefen.baselibrary.utils.DeviceInfoUtils;
import com.brabefen.baselibrary.utils.ImageUtils;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.ApkUpdateInfo;
import com.brabefen.interactiveclassroom_android.model.BaseListDataModel;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.ModifyPhone;
import com.brabefen.interactiveclassroom_android.model.ModifyPsd;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.brabefen.interactiveclassroom_android.utils.OkGoUpdateHttpUtil;
import com.brabefen.interactiveclassroom_android.utils.ValidateUtil;
import com.brabefen.interactiveclassroom_android.view.BadgeView;
import com.brabefen.interactiveclassroom_android.view.CustomDialogChoice;
import com.brabefen.interactiveclassroom_android.view.CustomDialogProgress;
import com.brabefen.interactiveclassroom_android.view.CustomInputDialog;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;
import com.dalvodor.wjoklib.okhttp.upload.FileUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 类描述 ：个人中心
 */

@ContentView(R.layout.activity_userinfo)
public class UserInfoActivity extends BaseActivity {

    @ViewInject(R.id.img_user_photo)
    ImageView imgPhoto;

    @ViewInject(R.id.layout_photo)
    RelativeLayout layout_photo;

    @ViewInject(R.id.tv_user_account)
    TextView tvUserAccount;

    @ViewInject(R.id.tv_user_name)
    TextView tvUserName;

    @ViewInject(R.id.tv_user_school)
    TextView tvSchoolName;

    @ViewInject(R.id.tv_user_class)
    TextView tvClassName;

    @ViewInject(R.id.tv_user_phone)
    TextView tvUserPhone;

    @ViewInject(R.id.tv_version)
    TextView tvVersion;

    /**
     * Set only by a successful version reply and false until then, so the check-update dialog
     * reports the current version as latest until that reply arrives.
     */
    private boolean isHasNew;
    /**
     * URL and name of the newer APK, filled only when the server's version code is higher than the
     * installed one; download reads both.
     */
    private String lastApkUrl;
    private String versionName;
    private String max;
    private DeviceInfoUtils deviceInfoUtils;
    private IConfig config;
    private CustomApplication app;
    /**
     * Progress dialog builder for the APK download, created in onStart and used by the later
     * download callbacks; the dialog methods declare local builders that shadow this name.
     */
    CustomDialogProgress.Builder builder;
    BadgeView badgeView;

    /**
     * Shared by the phone, password and avatar flows: each creates a new dialog here before its
     * request, and that request's completion callback dismisses whatever instance the field holds
     * at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Request models for the password and phone or photo updates, serialized to JSON with fastjson
     * right after construction.
     */
    private ModifyPsd modifyPsd;
    private ModifyPhone modifyPhone;
    /**
     * Chunk size for the avatar upload, 1048576 bytes (1 MiB); both the chunk count and each
     * chunk's byte offset are derived from it.
     */
    private int blockLength = 1048576;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Profile fields come from the application's preference config; missing keys show as empty
        // text, and a missing photo URL falls back to the default drawable.
        app = (CustomApplication) getApplication();
        config = app.getPreferenceConfig();
        deviceInfoUtils = new DeviceInfoUtils(me);
        initTitle();
        ImageUtils.display(imgPhoto, config.getString(Constants.USER_PHOTO, ""), true, R.drawable.img_defult_photo);
        tvUserName.setText(config.getString(Constants.USER_NAME, ""));
        tvUserAccount.setText("账号：" + config.getString(Constants.USER_ACCOUNT, ""));
        tvSchoolName.setText(config.getString(Constants.USER_SCHOOL, ""));
        tvClassName.setText(config.getString(Constants.USER_CLASS, ""));
        tvUserPhone.setText(config.getString(Constants.USER_PHONE, ""));
        // Fires the version check now; the badge on tvVersion appears only after its reply,
        // through initView.
        getVersion();
        layout_photo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                RxGalleryFinalApi instance = RxGalleryFinalApi.getInstance(me);
                // Opens single-image selection; the result event handler does nothing, so the
                // chosen image reaches this activity only through the crop callback below.
                instance.openGalleryRadioImgDefault(new RxBusResultDisposable<ImageRadioResultEvent>() {

                    @Override
                    protected void onEvent(ImageRadioResultEvent imageRadioResultEvent) throws Exception {

                    }
                }).onCropImageResult(new IRadioImageCheckedListener() {

                    @Override
                    public void cropAfter(Object t) {
                        // The crop callback's argument is turned into a file path with toString
                        // and uploaded at once.
                        File file = new File(t.toString());
                        //保存后上传图片
                        uploadPhoto(file);
                    }

                    @Override
                    public boolean isActivityFinish() {
                        return true;

                    }
                });
            }
        });
    }

    /**
     * Called only from the version reply, after isHasNew is set; it attaches a new BadgeView to
     * tvVersion and shows it with the new-version text when an update exists, or hides it
     * otherwise.
     */
    private void initView() {
        badgeView = new BadgeView(me);
        badgeView.bindTarget(tvVersion);
        badgeView.setBadgeGravity(Gravity.TOP | Gravity.END);
        badgeView.setBadgePadding(3, true);
        badgeView.setBadgeNumber(-1);
        badgeView.setGravityOffset(1, 1, true);
        if (isHasNew) {
            tvVersion.setText("有新版本");
            badgeView.setVisibility(View.VISIBLE);
        } else {
            tvVersion.setText("已是最新版本");
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * 标题栏内容设置
     */
    public void initTitle() {
        // The back button finishes this activity and the right button is hidden.
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("个人中心");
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
     * 检查更新
     */
    @Event(R.id.layout_version)
    private void getVersion(View view) {
        // xUtils @Event binds this method to clicks on layout_version. The dialog depends on
        // isHasNew at click time: with an update it offers confirm and cancel, otherwise it only
        // states the current version and shows a close control.
        CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(this);
        if (isHasNew) {
            builder.setMessage("当前版本V" + deviceInfoUtils.getVersionName() + "，有最新版本");
            builder.setAddMessage("确认下载？");
            builder.setAddMessageColor(Color.parseColor("#333333"));
            builder.setAddMessageSize(getResources().getDimensionPixelSize(R.dimen.sw700_sp16));
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Downloading needs external storage write permission; without it this click
                    // only requests the permission with request code 0 and starts nothing.
                    if (PermissionTool.hasPermission(me, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        download();
                    } else {
                        PermissionTool.getPermission(me, 0, "android.permission.WRITE_EXTERNAL_STORAGE");
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            builder.setMessage("当前版本V" + deviceInfoUtils.getVersionName() + "，已是最新版本");
        }
        builder.setMessageColor(Color.parseColor("#333333"));
        builder.setMessageSize(getResources().getDimensionPixelSize(R.dimen.sw700_sp16));
        builder.setimgTitle(R.drawable.pic_wenxintishi);
        builder.setIsShowClose(true);
        builder.create().show();
    }

    /**
     * 更改电话号码
     */
    @Event(R.id.layout_phone)
    private void setPhone(View view) {
        final CustomInputDialog.Builder builder = new CustomInputDialog.Builder(this);
        builder.setIsShowClose(true);
        builder.setTitle("修改电话号码");
        builder.setImg(R.drawable.icon_xiugaidianhua);
        builder.setEtType(InputType.TYPE_CLASS_NUMBER);
        builder.setHint("电话号码");
        builder.oneInput(true);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Checks run in order: empty input, then ValidateUtil.isMobile; only a number
                // passing both is submitted, and the input dialog stays open for correction
                // otherwise.
                if (StringUtils.isBlank(builder.getNew())) {
                    ToastUtil.showShortMessage(me, "请输入手机号");
                } else if (ValidateUtil.isMobile(builder.getNew())) {
                    // progressDialog must be assigned before modifyPhone is called, because its
                    // onFinished dismisses it.
                    progressDialog = new ProgressDialog(me);
                    progressDialog.setMessage("正在提交修改。。。。");
                    progressDialog.show();
                    // Sent with type 2 and the entered number; modifyPhoto sends the same model
                    // with type 1.
                    modifyPhone = new ModifyPhone(builder.getNew(), config.getString(Constants.USER_Id, ""), 2);
                    String modifyP = JSON.toJSONString(modifyPhone);
                    modifyPhone(modifyP, builder);
                } else {
                    ToastUtil.showShortMessage(me, "请输入正确的手机号");
                }
            }
        });
        builder.create().show();
    }

    /**
     * 修改密码
     */
    @Event(R.id.layout_pwd)
    private void setPsd(View view) {
        final CustomInputDialog.Builder builder = new CustomInputDialog.Builder(this);
        builder.setIsShowClose(true);
        builder.setTitle("修改密码");
        builder.setImg(R.drawable.icon_xiugaimima);
        builder.setEtType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setHint("密码");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the two new-password entries are compared; the old password is passed
                // through as entered, and two empty entries count as equal and are submitted.
                if (builder.getNew().equals(builder.getSureNew())) {
                    progressDialog = new ProgressDialog(me);
                    progressDialog.setMessage("正在提交修改。。。。");
                    progressDialog.show();
                    // The body carries user id and account from the config plus the old, new and
                    // repeated new password.
                    modifyPsd = new ModifyPsd(config.getString(Constants.USER_Id, ""), config.getString(Constants.USER_ACCOUNT, ""), builder.getOld(), builder.getNew(), builder.getSureNew());
                    String modifyP = JSON.toJSONString(modifyPsd);
                    modifyPwd(modifyP, builder);
                } else {
                    ToastUtil.showShortMessage(me, "两次密码不一致，请重新输入");
                }
            }
        });
        builder.create().show();
    }

    /**
     * 退出当前账号
     */
    @Event(R.id.btn_outlogin)
    private void loginOut(View view) {
        // AppManager's finishAllActivity runs before LoginActivity is started; this method calls
        // no finish of its own.
        AppManager.getAppManager().finishAllActivity();
        Intent loginOut = new Intent(me, LoginActivity.class);
        startActivity(loginOut);
    }

    private void download() {
        // Builds the update request from the fields filled by the version reply; the file is saved
        // to Urls.APK_PATH through OkGoUpdateHttpUtil.
        UpdateAppBean updateAppBean = new UpdateAppBean();
        updateAppBean.setApkFileUrl(lastApkUrl);
        updateAppBean.setTargetPath(Urls.APK_PATH);
        updateAppBean.setHttpManager(new OkGoUpdateHttpUtil());
        updateAppBean.dismissNotificationProgress(false);
        updateAppBean.setNewVersion(versionName);
        UpdateAppManager.download(me, updateAppBean, new DownloadService.DownloadCallback() {
            @Override
            public void onStart() {
                // The progress dialog exists only from onStart on, so onProgress, onFinish and
                // onError rely on it having run first.
                builder = new CustomDialogProgress.Builder(me);
                builder.setMessage("正在下载文件，请稍后...");
                builder.setIsShowClose(true);
                builder.create().show();
            }

            @Override
            public void onProgress(float progress, long totalSize) {
                // progress is passed through unchanged, while setMax ignores the total size.
                builder.setProgress(progress);
            }

            @Override
            public void setMax(long totalSize) {
            }

            @Override
            public boolean onFinish(File file) {
                builder.dismiss();
                return true;
            }

            @Override
            public void onError(String msg) {
                // A download error shows its message and closes the progress dialog; onFinish also
                // closes it and returns true.
                Toast.makeText(me, msg, Toast.LENGTH_SHORT).show();
                builder.dismiss();
            }

        });
    }

    /**
     * @param modifyP 修改密码参数
     */
    public void modifyPwd(String modifyP, final CustomInputDialog.Builder builder) {
        // Posts the password JSON with headers from MyRequestParams. The input dialog closes only
        // when the reply code equals CODE_SUCCESS; otherwise the server message is shown and the
        // dialog stays for another try. A null reply shows nothing.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://api.school-service.example/gateway/platform/mobile/users/resetPassWord");
        params.setAsJsonContent(true);
        params.setBodyContent(modifyP);
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        builder.dismiss();
                        ToastUtil.showShortMessage(me, result.message);
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "修改密码失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success or error, so the progress dialog opened in setPsd closes in
                // every finished case.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * @param modifyP 修改电话
     */
    public void modifyPhone(String modifyP, final CustomInputDialog.Builder builder) {
        // Same flow as modifyPwd against the user update endpoint; on success the new number is
        // saved to the config first and the text view is then refreshed from it, so the screen
        // shows the stored value.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://api.school-service.example/gateway/platform/mobile/users/update");
        params.setAsJsonContent(true);
        params.setBodyContent(modifyP);
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        builder.dismiss();
                        config.setString(Constants.USER_PHONE, builder.getNew());
                        tvUserPhone.setText(config.getString(Constants.USER_PHONE, ""));
                        ToastUtil.showShortMessage(me, result.message);
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "修改号码失败");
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

    /**
     * @param file 保存后上传图片
     */
    public void uploadPhoto(File file) {
        // Splits the file into blockLength chunks and sends chunk 0, and uplade chains the rest.
        // The dialog stays up until modifyPhoto finishes or a chunk fails.
        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在保存头像，请稍后。。。");
        progressDialog.show();
        int chuncks;
        int chunk = 0;
        // Ceiling division: a 2,500,000-byte file leaves 402,848 bytes after two full chunks, so
        // chuncks is 3, while a file of exactly 2,097,152 bytes gives 2. An empty file gives 0,
        // yet chunk 0 is still sent once and its reply treated as final.
        if (file.length() % blockLength == 0) {
            chuncks = (int) file.length() / blockLength;//文件分块的数量
        } else {
            chuncks = (int) file.length() / blockLength + 1;//文件分块的数量
        }
        // A random UUID is sent as sessionId with every chunk of this file.
        String fileName = String.valueOf(UUID.randomUUID());
        uplade(chuncks, chunk, file, fileName);
    }

    /**
     * @param chuncks  总块数
     * @param chunk    分块id
     * @param file     头像文件
     * @param fileName 上传会话id
     */
    private void uplade(final int chuncks, final int chunk, final File file, final String
            fileName) {
        // Reads the chunk at byte offset chunk * blockLength, at most blockLength bytes; for chunk
        // 2 the offset is 2,097,152.
        byte[] mBlock = FileUtils.getBlock(chunk * blockLength, file, blockLength);
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://api.school-service.example/gateway/filesystem/api/upload/chunkupload");
        // Each part carries session id, user id, total count and this chunk's index as form
        // fields, with the bytes sent as a multipart file under the original file name.
        params.addBodyParameter("sessionId", fileName);
        params.addBodyParameter("userId", config.getString(Constants.USER_Id, ""));
        params.addBodyParameter("chunks", chuncks + "");
        params.addBodyParameter("chunk", chunk + "");
        params.setMultipart(true);
        params.addBodyParameter("file", mBlock, "multipart/form-data", file.getName());
        x.http().post(params, new Callback.CommonCallback<BaseModel<NoteModel>>() {
            @Override
            public void onSuccess(BaseModel<NoteModel> result) {
                // Chunks go strictly one after another: the next request starts only from this
                // success callback. With 3 chunks, the replies to chunks 0 and 1 trigger chunks 1
                // and 2, and the reply to chunk 2 is treated as final.
                int chunck = chunk;
                chunck++;
                if (chunck < chuncks) {
                    uplade(chuncks, chunck, file, fileName);
                } else {
                    // Only the final reply's data id is used; it goes both to modifyPhoto, which
                    // dismisses the dialog when done, and to forever, which runs alongside it.
                    if (result != null && result.data != null) {
                        modifyPhoto(result.data.id);
                        forever(result.data.id);
                    } else {
                        progressDialog.dismiss();
                        ToastUtil.showShortMessage(me, "头像上传失败");
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed chunk ends the chain: no later chunk is sent and the session is not
                // retried.
                progressDialog.dismiss();
                ToastUtil.showShortMessage(me, "头像上传失败");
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
     * @param id 图片id
     */
    public void modifyPhoto(final String id) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://api.school-service.example/gateway/platform/mobile/users/update");
        params.setAsJsonContent(true);
        // Reuses ModifyPhone with the file id in the number slot and type 1, posting to the same
        // user update endpoint as modifyPhone.
        modifyPhone = new ModifyPhone(id, config.getString(Constants.USER_Id, ""), 1);
        String modifyP = JSON.toJSONString(modifyPhone);

        params.setBodyContent(modifyP);
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        // The stored photo becomes a thumbnail URL formed by appending the id, so
                        // onCreate also shows the new avatar on later launches.
                        config.setString(Constants.USER_PHOTO, "https://api.school-service.example/gateway/filesystem/api/image/thumbnail/" + id);
                        ImageUtils.display(imgPhoto, config.getString(Constants.USER_PHOTO, ""), true, R.drawable.img_defult_photo);
                        ToastUtil.showShortMessage(me, result.message);
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "修改头像失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Closes the dialog opened in uploadPhoto, ending the avatar flow whether the
                // update succeeded or not.
                progressDialog.dismiss();
            }
        });
    }

    public void forever(final String noteFileId) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // GET with the file id in the path; only failure is reported to the user, and this request
        // leaves progressDialog alone.
        params.setUri("https://api.school-service.example/gateway/filesystem/api/file/update/" + noteFileId);
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "头像永久保存失败");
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
     * Requests the newest android pad APK entry and compares its version code with the installed
     * one.
     */
    public void getVersion() {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.addBodyParameter("newest", "1");
        params.addBodyParameter("deviceType", "pad");
        params.addBodyParameter("osType", "android");
        params.addBodyParameter("fileType", "S");
        params.setUri("https://api.school-service.example/gateway/platform/mobile/apk/param");
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<BaseListDataModel<ApkUpdateInfo>>() {
            @Override
            public void onSuccess(BaseListDataModel<ApkUpdateInfo> result) {
                if (result != null) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        List<ApkUpdateInfo> mdata = result.data;
                        int newVersionCode;
                        int oldVersionCode;
                        // Only the first list entry is considered. For example, server code 12
                        // against installed 11 sets isHasNew and stores URL, name and size; 11 or
                        // lower, or an empty list, clears isHasNew. Each of these paths ends in
                        // initView.
                        if (mdata != null && mdata.size() > 0) {
                            newVersionCode = mdata.get(0).getVersionCode();
                            oldVersionCode = deviceInfoUtils.getVersionCode();
                            if (newVersionCode > oldVersionCode) {
                                isHasNew = true;
                                lastApkUrl = mdata.get(0).getUrl();
                                versionName = mdata.get(0).getVname();
                                max = mdata.get(0).getFileSize();
                                initView();
                            } else {
                                isHasNew = false;
                                initView();
                            }
                        } else {
                            isHasNew = false;
                            initView();
                        }
                    } else {
                        // A non-success code shows the server message and leaves isHasNew and the
                        // badge as they were.
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取版本信息失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }


}
