/*
 * Serves as the student's home screen. It opens the classroom socket, listens for the teacher's
 * "messageevent" events and turns each event into a dialog, a screen or a reply sent back over the
 * socket and over HTTP. The listener stores the incoming message in the shared message and content
 * fields. The dialog callbacks, startClass, startImgSubject and shareShot then edit those same
 * objects and send them back, so the last event received decides what a later button press replies
 * to. One Timer, driven by the current mHandler, counts elapsed seconds for the roll-call and
 * random-answer dialogs. onCreate connects and registers the listener, and onDestroy disconnects,
 * unregisters it and deletes cached files.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.manager.AppManager;
import com.brabefen.baselibrary.utils.DeviceInfoUtils;
import com.brabefen.baselibrary.utils.FilesUtils;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.ClassModel;
import com.brabefen.interactiveclassroom_android.model.FileModel;
import com.brabefen.interactiveclassroom_android.model.ImContent;
import com.brabefen.interactiveclassroom_android.model.ImMessage;
import com.brabefen.interactiveclassroom_android.model.InterActionHttp;
import com.brabefen.interactiveclassroom_android.model.LoginLog;
import com.brabefen.interactiveclassroom_android.model.LoginoutLog;
import com.brabefen.interactiveclassroom_android.model.OptionModel;
import com.brabefen.interactiveclassroom_android.model.SelectItemModel;
import com.brabefen.interactiveclassroom_android.model.StartClassHttp;
import com.brabefen.interactiveclassroom_android.model.UnreadModel;
import com.brabefen.interactiveclassroom_android.utils.UnicodeUtil;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePagerActivity;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.LogUtil;
import com.brabefen.interactiveclassroom_android.view.BadgeView;
import com.brabefen.interactiveclassroom_android.view.CustomDialogChoice;
import com.brabefen.interactiveclassroom_android.view.CustomDialogSelect;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * The annotation names the layout. The Event-annotated methods further down are bound to views by
 * id through the same xUtils injection, so this class has no setContentView or click wiring for
 * them.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    /**
     * Application object that owns the socket: connect, disconnect, sendSocket and
     * commitInterAction all go through it.
     */
    private CustomApplication app;
    /**
     * Preference store read and written under string keys. It holds the user id, the access token
     * and the school server address, plus the teacherId, classId, teacherName and teacherImg
     * values written when a class starts.
     */
    private IConfig config;
    private TitleInclude includeBack;
    /**
     * Roll-call dialog. It is non-null only while the dialog is live. Every dismiss path also
     * nulls it, so a later END_CALL or cancel event skips the dismiss.
     */
    private CustomDialogChoice.Builder callBuilder;
    /**
     * Vote dialog, kept by the same null-when-closed rule as callBuilder.
     */
    private CustomDialogSelect.Builder voteBuilder;
    /**
     * Random-answer dialog, kept by the same null-when-closed rule as callBuilder.
     */
    private CustomDialogChoice.Builder randomBuilder;

    /**
     * Timer and task are created together by startTimer and torn down together by stopTimer. A
     * cancelled java.util.Timer cannot be rescheduled, so both must be nulled and rebuilt.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Receives the timer's per-second message. startCall and startRandom each replace it with a
     * handler that updates their own dialog, so only the latest dialog's text advances.
     */
    private Handler mHandler = null;

    /**
     * Elapsed milliseconds for the open timed dialog. It is reset to 0 before each timer start and
     * raised by 1000 on each tick.
     */
    private long time = 0;

    /**
     * Options of the current vote. getInterAction replaces it, and startVote hands the same list
     * to the dialog and later reads each option's isCheck flag from it.
     */
    private List<OptionModel> voteList = new ArrayList<>();

    /**
     * Last classroom message, already readdressed from this student to the teacher. Dialog
     * callbacks set its content and resend it as the reply.
     */
    private ImMessage message;
    /**
     * Parsed payload of the last classroom message. Handlers rewrite its classroomType to the
     * student-side reply type before it is serialised into message.
     */
    private ImContent content;

    private ProgressDialog progressDialog;

    private String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Badge over the title bar's message button. getUnReadNum shows or hides it.
     */
    BadgeView badgeView;

    /**
     * Kept only so that onDestroy can remove the same listener instance it registered.
     */
    private Socket mSocket;


    /**
     * Text toasted by handler when the class is torn down. END_CLASS swaps it for the end-of-class
     * text, and handler resets it after showing it.
     */
    private String showMsg = "老师下线了~";

    /**
     * Socket callback for classroom events. It runs off the UI thread, so all work is posted to
     * the foreground activity's UI thread.
     */
    private Emitter.Listener messageevent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Both lookups are made per event. mContext is whatever screen is in front, and
            // startActivity is non-null only while the canvas screen exists, which gates almost
            // every case below.
            final Activity mContext = AppManager.getAppManager().currentActivity();
            final Activity startActivity = AppManager.getAppManager().findActivity(CanvasActivity.class);
            // With no foreground activity there is no UI thread to post to, so the event is
            // dropped.
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //收到聊天信息
                        String data = UnicodeUtil.decodeUnicode(args[0].toString());
                        // The payload arrives with unicode escapes. It is decoded before fastjson
                        // parses it into an ImMessage.
                        ImMessage curMessage = JSON.parseObject(data, ImMessage.class);
                        // Swaps the addresses so the parsed message becomes a one-to-one reply
                        // from this user back to the sender, ready to be resent unchanged by later
                        // handlers.
                        String fromId = curMessage.getFromId();
                        curMessage.setFromId(config.getString(Constants.USER_Id, ""));
                        curMessage.setOneToMany(0);
                        curMessage.setSendSelf(0);
                        curMessage.setToId(fromId);

                        // A disconnect from the stored teacher, while the canvas is open, starts a
                        // liveness check rather than ending the class at once.
                        if (curMessage.getType().equals("disconnect")) {
                            if(fromId.equals(config.getString("teacherId","")) && startActivity != null) {
                                content = new ImContent();
                                content.setClassroomType(Constants.ClassType.STUDENT_HAND);

                                // Reply type is set to the stored class id, matching how
                                // getStartClass addresses messages, and the content carries
                                // STUDENT_HAND.
                                curMessage.setType(config.getString("classId",""));
                                curMessage.setContent(JSON.toJSONString(content));
                                curMessage.setCreatedTime("");
                                Object curMsg = JSON.toJSON(curMessage);
                                app.sendSocket(curMsg);
                                // Arms a 2-second teardown in handler. A TEACHER_HAND answer
                                // arriving before then removes message 0 and cancels it; otherwise
                                // handler closes the class.
                                handler.sendEmptyMessageDelayed(0, 2000);
                            }
                        } else if (!curMessage.getType().equals("connect")) {

                            // Keeps the readdressed message and its parsed content in the shared
                            // fields, because dialogs opened below answer through them.
                            message = curMessage;
                            content = JSON.parseObject(message.getContent(), ImContent.class);

                            LogUtil.debug(content.toString());

                            // Cases that start an interaction first call
                            // finishActivityAfter(CanvasActivity) and then open their UI on top of
                            // the canvas activity. End cases only close what is open. Types not
                            // listed are ignored.
                            switch (content.getClassroomType()) {
                                case Constants.ClassType.START_CLASS: //开始上课

                                    // These keys are read later for the class id in replies and
                                    // for the disconnect check against the teacher's id.
                                    config.setString("teacherId", fromId);
                                    config.setString("classId", content.getClassroomId());
                                    config.setString("teacherName", content.getTeacherName());
                                    config.setString("teacherImg", content.getTeacherImg());
                                    startClass(mContext);
                                    break;
                                case Constants.ClassType.END_CLASS: //下课
                                    // Ending a class only changes the toast text. Teardown itself
                                    // happens in handler after the teacher's disconnect.
                                    if (startActivity != null) {
                                        showMsg = "老师下课了~~";
                                    }
                                    break;
                                case Constants.ClassType.START_CALL: //点名签到
                                    if (startActivity != null) {
                                        // START_CALL and START_RECALL take the same path and open
                                        // a fresh roll-call dialog on the canvas activity.
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        startCall(startActivity);
                                    }
                                    break;
                                case Constants.ClassType.END_CALL: //点名结束
                                    if (startActivity != null) {
                                        // The timer stops before the dialog closes, so no tick
                                        // arrives to update a dialog that is gone.
                                        stopTimer();
                                        if (callBuilder != null && callBuilder.isShow()) {
                                            callBuilder.dismiss();
                                            callBuilder = null;
                                        }
                                    }
                                    break;
                                // Repeat roll call; handled exactly like START_CALL.
                                case Constants.ClassType.START_RECALL:

                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        startCall(startActivity);
                                    }

                                    break;
                                case Constants.ClassType.START_VOTE: //投票
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        // The options are fetched over HTTP first. The vote dialog
                                        // opens only in that request's success callback.
                                        getInterAction(startActivity, content.getInteractionId(), Constants.ClassType.START_VOTE, "");
                                    }
                                    break;
                                case Constants.ClassType.END_VOTE: //结束投票
                                    if (startActivity != null) {
                                        // Closes the vote dialog only if it is still showing; a
                                        // student who already submitted has a null builder.
                                        if (voteBuilder != null && voteBuilder.isShow()) {
                                            voteBuilder.dismiss();
                                            voteBuilder = null;
                                        }
                                    }
                                    break;
                                case Constants.ClassType.START_REVOTE: //发起测试
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        getInterAction(startActivity, content.getInteractionId(), Constants.ClassType.START_REVOTE, "");
                                    }
                                    break;
                                case Constants.ClassType.SCREENSHOT_SUBJECT: //课堂习题

                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        // The teacher's type is replaced by the matching student
                                        // reply type before startImgSubject serialises content.
                                        // The three start cases map SCREENSHOT_SUBJECT to
                                        // STUDENT_SHOT, PHOTOGRAPH_SUBJECT to STUDENT_PHONE and
                                        // TEACH_BAG to STUDENT_BAG.
                                        content.setClassroomType(Constants.ClassType.STUDENT_SHOT);
                                        startImgSubject(startActivity);
                                    }
                                    break;
                                case Constants.ClassType.END_SCREENSHOT_SUBJECT: //课堂习题结束
                                    if (startActivity != null) {
                                        content.setClassroomType(Constants.ClassType.STUDENT_SHOT);
                                        // Uses the foreground activity, not the canvas, so
                                        // endImgSubject can tell whether the practice screen is
                                        // already in front.
                                        endImgSubject(mContext);
                                    }
                                    break;
                                case Constants.ClassType.PHOTOGRAPH_SUBJECT: //课堂扩展
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        content.setClassroomType(Constants.ClassType.STUDENT_PHONE);
                                        startImgSubject(startActivity);
                                    }
                                    break;
                                case Constants.ClassType.END_PHOTOGRAPH_SUBJECT: //课堂扩展结束
                                    if (startActivity != null) {
                                        content.setClassroomType(Constants.ClassType.STUDENT_PHONE);
                                        endImgSubject(mContext);
                                    }
                                    break;
                                case Constants.ClassType.SCREENSHOT_SHARE: //分享截屏
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        content.setClassroomType(Constants.ClassType.STUDENT_SHRAE);
                                        shareShot(startActivity);
                                    }

                                    break;
                                case Constants.ClassType.END_SCREENSHOT_SHARE: //关闭截屏
                                    if (startActivity != null) {
                                        // The image viewer is closed only when it is the screen in
                                        // front; otherwise nothing changes.
                                        if (mContext instanceof ImagePagerActivity) {
                                            mContext.finish();
                                        }
                                    }
                                    break;
                                case Constants.ClassType.PHONE_EXPLAIN:
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                    }
                                    break;
                                case Constants.ClassType.SHOT_EXPLAIN:
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                    }
                                    break;
                                case Constants.ClassType.TEACH_BAG: //项目提交
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        content.setClassroomType(Constants.ClassType.STUDENT_BAG);
                                        startImgSubject(startActivity);
                                    }
                                    break;
                                case Constants.ClassType.END_TEACH_BAG: //项目提交结束
                                    if (startActivity != null) {
                                        content.setClassroomType(Constants.ClassType.STUDENT_BAG);
                                        endImgSubject(mContext);
                                    }
                                    break;
                                case Constants.ClassType.END_TEACH_BAG_EXPLAIN:
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                    }
                                    break;
                                case Constants.ClassType.CANCLE_INTENACTION:
                                    if (startActivity != null) {
                                        // Cancelling an interaction stops the timer and closes all
                                        // three dialog kinds, whichever is open, before the toast
                                        // and the finishActivityAfter call.
                                        stopTimer();
                                        if (callBuilder != null && callBuilder.isShow()) {
                                            callBuilder.dismiss();
                                            callBuilder = null;
                                        }

                                        if (voteBuilder != null && voteBuilder.isShow()) {
                                            voteBuilder.dismiss();
                                            voteBuilder = null;
                                        }

                                        if (randomBuilder != null && randomBuilder.isShow()) {
                                            randomBuilder.dismiss();
                                            randomBuilder = null;
                                        }
                                        ToastUtil.showShortMessage(mContext, "本次互动已取消");
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                    }
                                    break;
                                case Constants.ClassType.PHOTO_SHARE: //拓展分享截屏
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        content.setClassroomType(Constants.ClassType.STUDENT_PHOTO_SHARE);
                                        // Uses STUDENT_PHOTO_SHARE as the reply type, but
                                        // shareShot still requests with SCREENSHOT_SHARE, so both
                                        // share kinds open the image pager.
                                        shareShot(startActivity);
                                    }
                                    break;
                                case Constants.ClassType.END_PHOTO_SHARE: //拓展关闭分享截屏
                                    if (startActivity != null) {
                                        if (mContext instanceof ImagePagerActivity) {
                                            mContext.finish();
                                        }
                                    }
                                    break;
                                case Constants.ClassType.RANDOM_ANSWER: //随机抽答开始
                                    if (startActivity != null) {
                                        AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);
                                        startRandom(startActivity);
                                    }
                                    break;
                                case Constants.ClassType.END_RANDOM_ANSWER: //随机抽答结束

                                    if (startActivity != null) {
                                        stopTimer();
                                        if (randomBuilder != null && randomBuilder.isShow()) {
                                            randomBuilder.dismiss();
                                            randomBuilder = null;
                                        }
                                    }
                                    break;
                                case Constants.ClassType.TEACHER_HAND:
                                    if (startActivity != null) {
                                        // The teacher's answer to the STUDENT_HAND probe: it
                                        // removes the pending teardown message queued by the
                                        // disconnect branch.
                                        handler.removeMessages(0);
                                    }
                                    break;
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty message so getStartClass can address it before any socket event
        // arrives.
        message = new ImMessage();
        app = (CustomApplication) getApplication();

        config = app.getPreferenceConfig();
        // Connects first; only then is the socket fetched and the listener attached. onDestroy
        // mirrors this order in reverse.
        app.connect(config.getString(Constants.USER_Id, ""));
        mSocket = app.getSocket();
        mSocket.on("messageevent", messageevent);

        initTitle();
        // Asks for write-storage permission once, with request code 0, only when it is not yet
        // granted.
        if (!PermissionTool.hasPermission(me, "android.permission.WRITE_EXTERNAL_STORAGE")) {

            PermissionTool.getPermission(me, 0, "android.permission.WRITE_EXTERNAL_STORAGE");
        }

        // Builds a login record from the stored user id and token plus the device's app version,
        // IP address, model and OS release, and posts it with writeLog.
        DeviceInfoUtils deviceInfoUtils = new DeviceInfoUtils(me);
        LoginLog loginLog = new LoginLog();
        loginLog.creatorId = config.getString(Constants.USER_Id, "");
        loginLog.userId = config.getString(Constants.USER_Id, "");
        loginLog.platfromName = "互动课堂-学生端";
        loginLog.platfromNo = deviceInfoUtils.getVersionName();
        loginLog.platformCode = "IC-ANDROID";
        loginLog.token = config.getString(Constants.ACCESS_TOKEN, "");
        loginLog.loginDevice = "ANDROID";
        loginLog.ipAddress = deviceInfoUtils.getIPAddress();
        loginLog.browser = Build.MODEL;
        loginLog.copyright = Build.VERSION.RELEASE;
        writeLog(JSON.toJSONString(loginLog));

        // The running-class query can reopen the canvas on its own. The unread count only drives
        // the badge.
        getStartClass();
        getUnReadNum();
    }

    /**
     * Builds the title bar: the avatar on the left opens user info, and the message icon on the
     * right opens the message list.
     */
    public void initTitle() {
        includeBack = new TitleInclude(me);
        includeBack.setTitle("互动课堂");
        includeBack.setBtnLeft(config.getString(Constants.USER_PHOTO, ""), R.drawable.img_defult_photo);
        includeBack.setBtnRight(R.drawable.img_msg);
        badgeView = new BadgeView(me);
        // The badge is tied to the right-hand icon. setBadgeNumber(-1) is the initial value;
        // whether it shows is controlled only by getUnReadNum.
        badgeView.bindTarget(includeBack.ic_right);
        badgeView.setBadgeGravity(Gravity.END | Gravity.TOP);
        badgeView.setBadgePadding(3, true);
        badgeView.setBadgeNumber(-1);
        badgeView.setGravityOffset(0, 0, true);
        // NoDoubleClickListener wraps both title buttons, so the navigation happens in
        // onNoDoubleClick rather than in onClick.
        includeBack.setBtnLeftOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(me, UserInfoActivity.class);
                startActivity(intent);
            }
        });
        includeBack.setBtnRightOnclick(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {

                Intent intent = new Intent(me, MessageActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Menu tiles. Each Event-bound method only starts its own screen and passes no extras.
     */
    @Event(R.id.llClassRecord)
    private void classRecord(View view) {
        startActivity(new Intent(me, ClassRecordActivity.class));
    }

    @Event(R.id.llResource)
    private void resourceShare(View view) {
        startActivity(new Intent(me, ResourceShareActivity.class));
    }

    @Event(R.id.llMyWrong)
    private void myWrong(View view) {
        startActivity(new Intent(me, MyWrongActivity.class));
    }

    @Event(R.id.llExame)
    private void workRecord(View view) {
        startActivity(new Intent(me, WorkRecordActivity.class));
    }

    @Event(R.id.llAnalysis)
    private void analysis(View view) {
        startActivity(new Intent(me, StudentsAnalysisActivity.class));
    }

    @Event(R.id.llCommde)
    private void commde(View view) {
        startActivity(new Intent(me, ResourceRecommendent.class));
    }


    /**
     * 开启画布界面
     *
     * @param mContext
     */
    private void startClass(Activity mContext) {
        // Marks the content as the student's join reply before either launching the canvas or
        // resending.
        content.setClassroomType(Constants.ClassType.STUDENT_CLASS);

        Activity startActivity = AppManager.getAppManager().findActivity(CanvasActivity.class);

        // Without a canvas screen, a new one is started with the message and content as extras. If
        // it already exists, the join reply is sent over the socket instead of opening a second
        // canvas.
        if (startActivity == null) {
            Intent intent = new Intent(mContext, CanvasActivity.class);
            intent.putExtra("content", content);
            intent.putExtra("message", message);
            mContext.startActivity(intent);
        } else {
            // The content is serialised into message each time because message carries it as a
            // JSON string.
            message.setContent(JSON.toJSONString(content));
            message.setCreatedTime("");
            app.sendSocket(message);
        }
    }

    /**
     * 点名提醒
     */
    private void startCall(final Activity mContext) {

        // Roll-call dialog shown over the given activity. It cannot be cancelled and has no close
        // button, so the only way out is the sign-in button or a dismiss from an END_CALL, cancel
        // or teardown event.
        callBuilder = new CustomDialogChoice.Builder(mContext);
        callBuilder.setMessage("老师正在点名，赶紧签到吧~");
        callBuilder.setMessageColor(Color.parseColor("#333333"));
        callBuilder.setMessageSize(mContext.getResources().getDimensionPixelSize(R.dimen.sw700_sp18));
        callBuilder.setAddMessage("点名时间已经过去");
        callBuilder.setAddMessageColor(Color.parseColor("#666666"));
        callBuilder.setAddMessageSize(mContext.getResources().getDimensionPixelSize(R.dimen.sw700_sp14));
        callBuilder.setimgTitle(R.drawable.pic_shangkedianming);
        // Sign-in clears the builder and stops the timer. It then sends the STUDENT_CALL reply
        // twice: over the socket and, with the class and user ids, through app.commitInterAction.
        callBuilder.setPositiveButton("点名签到", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nulled before the reply so END_CALL arriving afterwards does not try to dismiss
                // the dialog again.
                callBuilder = null;
                stopTimer();

                // The reply type must be set before content is serialised into message and copied
                // into the HTTP record.
                content.setClassroomType(Constants.ClassType.STUDENT_CALL);

                message.setContent(JSON.toJSONString(content));
                message.setCreatedTime("");
                app.sendSocket(message);


                InterActionHttp interActionHttp = new InterActionHttp();
                interActionHttp.setClassroomId(config.getString("classId", ""));
                interActionHttp.setCreatorId(config.getString(Constants.USER_Id, ""));
                interActionHttp.setInteractionId(content.getInteractionId());
                interActionHttp.setClassroomType(content.getClassroomType());
                String json = JSON.toJSONString(interActionHttp);
                app.commitInterAction(mContext, json);
            }
        });
        callBuilder.setIsShowClose(false);
        // Counter reset and timer start happen before mHandler is replaced below. The first tick
        // fires after 1000 ms, and the task skips sending while mHandler is null.
        time = 0;
        startTimer();
        callBuilder.create().show();
        // setNotCancle is applied after show(), on the dialog that create() built.
        callBuilder.setNotCancle();

        // Each tick of what == 1 adds one second and rewrites the dialog's second line with the
        // elapsed minutes and seconds.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        time += 1000;

                        // Minutes wrap each hour because of the modulo. For time = 65000, min =
                        // 65000 % 3600000 / 60000 = 1 and sec = 65000 % 60000 / 1000 = 5. For
                        // 3661000, min = 1 and sec = 1.
                        long min = (time % (1000 * 3600) / (1000 * 60));
                        long sec = (time % (1000 * 60) / 1000);

                        callBuilder.updateAddMsg("点名时间已经过去 " + min + "分钟" + sec + "秒");

                        break;
                }
            }
        };
    }

    /**
     * 随机抽题
     */
    private void startRandom(final Activity mContext) {

        // Same dialog pattern as startCall, for a student picked at random. Confirming sends
        // STUDENT_RANDOM_ANSWER over the socket and through commitInterAction.
        randomBuilder = new CustomDialogChoice.Builder(mContext);
        randomBuilder.setMessage("您被随机抽中，请回答老师的提问");
        randomBuilder.setMessageColor(Color.parseColor("#333333"));
        randomBuilder.setMessageSize(mContext.getResources().getDimensionPixelSize(R.dimen.sw700_sp18));
        randomBuilder.setAddMessage("抽答计时");
        randomBuilder.setAddMessageColor(Color.parseColor("#666666"));
        randomBuilder.setAddMessageSize(mContext.getResources().getDimensionPixelSize(R.dimen.sw700_sp14));
        randomBuilder.setimgTitle(R.drawable.pic_wenxintishi);
        // Clears the builder and stops the timer before replying, just as the roll-call button
        // does.
        randomBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                randomBuilder = null;
                stopTimer();

                content.setClassroomType(Constants.ClassType.STUDENT_RANDOM_ANSWER);

                message.setContent(JSON.toJSONString(content));
                message.setCreatedTime("");
                app.sendSocket(message);

                InterActionHttp interActionHttp = new InterActionHttp();
                interActionHttp.setClassroomId(config.getString("classId", ""));
                interActionHttp.setCreatorId(config.getString(Constants.USER_Id, ""));
                interActionHttp.setInteractionId(content.getInteractionId());
                interActionHttp.setClassroomType(content.getClassroomType());

                String json = JSON.toJSONString(interActionHttp);
                app.commitInterAction(mContext, json);
            }
        });
        randomBuilder.setIsShowClose(false);
        // Shares time, mTimer and mHandler with startCall, so a random-answer dialog restarts the
        // count and takes over the ticks.
        time = 0;
        startTimer();
        randomBuilder.create().show();
        randomBuilder.setNotCancle();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        time += 1000;

                        // Same minute and second split as the roll-call timer, so 125000 ms shows
                        // 2 minutes 5 seconds.
                        long min = (time % (1000 * 3600) / (1000 * 60));
                        long sec = (time % (1000 * 60) / 1000);

                        randomBuilder.updateAddMsg("抽答计时 " + min + "分钟" + sec + "秒");

                        break;
                }
            }
        };
    }

    /**
     * 互动投票
     *
     * @param mContext
     * @param title
     * @param isMultiple
     */
    private void startVote(final Activity mContext, String title, boolean isMultiple) {
        // Vote dialog. The title prefix states single or multiple choice, and the same flag is
        // passed to the dialog through setMultiple.
        voteBuilder = new CustomDialogSelect.Builder(mContext);

        if (isMultiple) {
            voteBuilder.setTitle("【投票题（多选）】" + title);
        } else {
            voteBuilder.setTitle("【投票题（单选）】" + title);
        }

        voteBuilder.setMultiple(isMultiple);
        // The dialog gets the shared voteList itself, and the submit handler reads isCheck from
        // that same list.
        voteBuilder.setData(voteList);
        voteBuilder.setPositiveButton("确认提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Collects checked option keys, each followed by a comma. With A and C checked,
                // select becomes "A,C," and then "A,C" after the trailing comma is cut.
                String select = "";
                for (int i = 0; i < voteList.size(); i++) {
                    if (voteList.get(i).isCheck) {
                        select += voteList.get(i).optionKey + ",";
                    }
                }

                // An empty selection leaves the dialog open and only shows a toast, so the student
                // must pick at least one option.
                if (!StringUtils.isBlank(select)) {
                    if (voteBuilder != null && voteBuilder.isShow()) {
                        voteBuilder.dismiss();
                        voteBuilder = null;
                    }

                    // Safe here because a non-blank select ends in a comma that was appended
                    // above.
                    select = select.substring(0, select.length() - 1);
                    content.setContent(select);

                    content.setClassroomType(Constants.ClassType.STUDENT_VOTE);

                    message.setContent(JSON.toJSONString(content));
                    message.setCreatedTime("");
                    app.sendSocket(message);

                    // The HTTP record carries the selected keys as interaction content, marked
                    // with the SELECT content type.
                    InterActionHttp interActionHttp = new InterActionHttp();
                    interActionHttp.setCreatorId(config.getString(Constants.USER_Id, ""));
                    interActionHttp.setInteractionId(content.getInteractionId());
                    interActionHttp.setClassroomType(content.getClassroomType());
                    interActionHttp.setInteractionContent(select);
                    interActionHttp.setContentType(Constants.ContentType.SELECT);

                    String json = JSON.toJSONString(interActionHttp);
                    app.commitInterAction(mContext, json);

                } else {

                    ToastUtil.showShortMessage(mContext, "请先选择再提交");
                }
            }
        });
        // Shown as non-cancellable, so it closes only on a valid submit or on an END_VOTE, cancel
        // or teardown event.
        voteBuilder.create().show();
        voteBuilder.setNotCancle();

    }

    /**
     * 开启课堂练习界面
     *
     * @param mContext
     */
    private void startImgSubject(Activity mContext) {
        // The message is filled in before the practice screen launches, so the screen receives the
        // reply already carrying the student-side type set by the caller.
        message.setContent(JSON.toJSONString(content));
        message.setCreatedTime("");

        Intent intent = new Intent(me, ClassroomPracticeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ImMessage", message);
        bundle.putParcelable("ImContent", content);
        // end = false tells the practice screen it is opening for answering rather than for
        // collecting answers.
        bundle.putBoolean("end", false);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * 结束课堂练习，获取答案
     *
     * @param mContext
     */
    private void endImgSubject(Activity mContext) {
        // If the practice screen is in front, it is told to fetch answers directly. Otherwise a
        // new one opens with end = true.
        if (!(mContext instanceof ClassroomPracticeActivity)) {
            Intent intent = new Intent(me, ClassroomPracticeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("ImMessage", message);
            bundle.putParcelable("ImContent", content);
            bundle.putBoolean("end", true);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        } else {
            ((ClassroomPracticeActivity) mContext).getAnswer();
        }
    }

    /**
     * 发起截屏分享
     *
     * @param mContext
     */
    private void shareShot(Activity mContext) {
        // Announces the share reply on the socket first, then asks for the shared files, passing
        // this student's id as the JSON body.
        message.setContent(JSON.toJSONString(content));
        message.setCreatedTime("");
        app.sendSocket(message);

        StartClassHttp startClassHttp = new StartClassHttp();
        startClassHttp.setStudentId(config.getString(Constants.USER_Id, ""));
        String json = JSON.toJSONString(startClassHttp);
        // The type is always SCREENSHOT_SHARE, which is the branch in getInterAction that opens
        // the image pager.
        getInterAction(mContext, content.getInteractionId(), Constants.ClassType.SCREENSHOT_SHARE, json);
    }

    /**
     * 获取上课信息
     */
    public void getStartClass() {
        // A blocking progress dialog covers the query. onFinished dismisses it whether the request
        // succeeds, fails or is cancelled.
        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("正在查询上课信息，请稍后。。。");
        progressDialog.show();

        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // The address is the stored school server followed by the user id. An empty stored address
        // yields a relative URI.
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/classrooms/param/" + config.getString(Constants.USER_Id, ""));
        params.setAsJsonContent(true);

        x.http().get(params, new Callback.CommonCallback<BaseModel<ClassModel>>() {
            @Override
            public void onSuccess(BaseModel<ClassModel> result) {
                // A success code with null data matches neither branch, so no class is running and
                // nothing happens. A failure code shows the server's message.
                if (result.data != null || result.code != Constants.CODE_SUCCESS) {
                    if (result.code == Constants.CODE_SUCCESS) {
                        // Addresses message the same way the socket listener does: from this user
                        // to the class creator, with type set to the classroom id. The teacher
                        // details are stored in config for later checks.
                        message.setFromId(config.getString(Constants.USER_Id, ""));
                        message.setOneToMany(0);
                        message.setSendSelf(0);
                        message.setToId(result.data.getCreatorId());
                        message.setType(result.data.getId());
                        content = new ImContent();
                        content.setClassroomId(result.data.getId());

                        config.setString("teacherId", result.data.getCreatorId());
                        config.setString("classId", result.data.getId());
                        config.setString("teacherName", result.data.getCreator());
                        config.setString("teacherImg", result.data.getPhotoUrl());
                        // Resumes the running class: it opens the canvas, or sends the join reply
                        // if the canvas is already open.
                        startClass(me);
                    } else {
                        ToastUtil.showShortMessage(me, result.message);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取上课信息失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // This is the only place the progress dialog is closed.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 获取互动信息
     */
    public void getInterAction(final Activity me, String id, final int type, String json) {
        // The me parameter is the activity the result UI opens on. It shadows the field of the
        // same name inside this method and its callback.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // The interaction id goes in the path and the student id goes in the query string.
        params.setUri(config.getString("schoolServerAddress", "") + "/mobile/interactions/" + id + "?studentId=" + config.getString(Constants.USER_Id, ""));
        params.setAsJsonContent(true);
        // A body is attached only when the caller passes non-blank JSON; the vote cases pass an
        // empty string.
        if (!StringUtils.isBlank(json)) {
            params.setBodyContent(json);
        }

        x.http().get(params, new Callback.CommonCallback<BaseModel<SelectItemModel>>() {
            @Override
            public void onSuccess(BaseModel<SelectItemModel> result) {
                if (result.code == Constants.CODE_SUCCESS) {
                    // Both vote starts load the options into voteList and then open the vote
                    // dialog with the server's title and multiple-choice flag.
                    if (type == Constants.ClassType.START_VOTE || type == Constants.ClassType.START_REVOTE) {
                        voteList = result.data.optionList;
                        startVote(me, result.data.title, result.data.multiple);
                    } else if (type == Constants.ClassType.SCREENSHOT_SHARE) {
                        List<FileModel> picList = new ArrayList<>();
                        picList = result.data.fileList;
                        // An empty file list opens nothing. Otherwise each file id is turned into
                        // a download URL under the school server, and the pager starts at position
                        // 0.
                        if (picList.size() > 0) {
                            ArrayList<ImageItem> mImageItems = new ArrayList<>();
                            for (int i = 0; i < picList.size(); i++) {
                                mImageItems.add(new ImageItem(config.getString("schoolServerAddress", "") + "/mobile/files/" + picList.get(i).fileId, ""));
                            }
                            Intent intent = new Intent(me, ImagePagerActivity.class);
                            Bundle bd = null;
                            if (bd == null) bd = new Bundle();
                            bd.putParcelableArrayList("picList", mImageItems);
                            bd.putInt("position", 0);
                            intent.putExtras(bd);
                            // Unqualified, so this runs MainActivity's startActivity, not the one
                            // on the me parameter.
                            startActivity(intent);
                        }
                    }
                } else {
                    // A non-success code shows the server's message on the passed activity.
                    ToastUtil.showShortMessage(me, result.message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取互动信息失败");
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
     * 开启定时器，用于签到时间记录
     */
    private void startTimer() {
        // Both checks make a repeat call while the timer is running a no-op, so ticks never double
        // up.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                public void run() {
                    // Sends what = 1 to whichever handler is current at tick time. With no handler
                    // yet, the tick is simply skipped.
                    if (mHandler != null) {
                        Message message = Message.obtain(mHandler, 1);
                        mHandler.sendMessage(message);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            };
            // First tick after one second, then one every second, matching the 1000 ms added per
            // tick.
            mTimer.schedule(mTimerTask, 1000, 1000);
        }
    }

    /**
     * 结束定时器
     */
    private void stopTimer() {
        // Cancels and nulls both pieces, so the next startTimer builds a fresh Timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from another screen reloads the avatar from config, then refreshes the
        // unread badge.
        includeBack.setBtnLeft(config.getString(Constants.USER_PHOTO, ""), R.drawable.img_defult_photo);
        getUnReadNum();
    }

    public void getUnReadNum() {
        // Asks the message service for this user's unread count. Only the badge's visibility
        // depends on the answer.
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://cloud.edu.example/gateway/msgsystem/api/message/unreadcount/" + config.getString(Constants.USER_Id, "") + "/1/-1");
        params.setAsJsonContent(true);

        x.http().get(params, new Callback.CommonCallback<UnreadModel>() {
            @Override
            public void onSuccess(UnreadModel result) {
                // This service reports success as code 1, not Constants.CODE_SUCCESS.
                if (result.code == 1) {
                    // Any positive count shows the badge; zero or a negative count hides it.
                    if (result.data > 0) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }
                } else {
                    ToastUtil.showShortMessage(me, result.message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取互动信息失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects and unregisters the same listener instance that onCreate attached.
        app.disconnect();
        mSocket.off("messageevent", messageevent);

        // Records the logout with the user id and token, using PUT on the login log endpoint.
        LoginoutLog loginLog = new LoginoutLog();
        loginLog.userId = config.getString(Constants.USER_Id, "");
        loginLog.token = config.getString(Constants.ACCESS_TOKEN, "");
        writeLoginoutLog(JSON.toJSONString(loginLog));

        // Stops the timer so no tick arrives after this activity is gone.
        stopTimer();

        //清除缓存文件
        String resFolder = Urls.NOTE_PATH;
        // Deletes the contents of the notes folder and of the image-crop save folder.
        FilesUtils.deleteSubFiles(resFolder);

        String cropUrl = RxGalleryFinalApi.getImgSaveRxCropDirByStr();
        FilesUtils.deleteSubFiles(cropUrl);
    }

    /**
     * Posts the login record. The result is ignored, so a failed log never affects the UI.
     */
    public void writeLog(String json) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://cloud.edu.example/gateway/platform/mobile/userlog");
        params.setAsJsonContent(true);
        params.setBodyContent(json);

        // A POST creates the record; writeLoginoutLog sends to the same endpoint with PUT.
        x.http().post(params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
     * Sends the logout record as a PUT to the endpoint writeLog posts to. Every callback is empty.
     */
    public void writeLoginoutLog(String json) {
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        params.setUri("https://cloud.edu.example/gateway/platform/mobile/userlog");
        params.setAsJsonContent(true);
        params.setBodyContent(json);

        // The generic request call is used because PUT has no dedicated shortcut here.
        x.http().request(HttpMethod.PUT, params, new Callback.CommonCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
     * Time of the last back press that showed the exit hint. At 0, the first press always shows
     * it.
     */
    private long firstTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back press handling: the first press shows the hint, and a second press within two
        // seconds finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // For example, presses at 10000 ms and 11500 ms give a gap of 1500, which is not over
            // 2000, so the activity finishes. A gap of 2500 shows the hint again.
            if (System.currentTimeMillis() - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
            } else {
                finish();
            }

            // Consuming the key stops the default back behaviour, so exit happens only through the
            // finish() call above.
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the class teardown queued two seconds after the teacher disconnects, unless
     * TEACHER_HAND removed that message first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both activities are looked up again at delivery time. If the canvas closed in the
            // meantime, nothing is done.
            Activity mContext = AppManager.getAppManager().currentActivity();
            Activity startActivity = AppManager.getAppManager().findActivity(CanvasActivity.class);
            // The toast shows showMsg, which is the end-of-class text if END_CLASS arrived and the
            // offline text otherwise.
            if(startActivity != null) {
                ToastUtil.showShortMessage(mContext, showMsg);
                // Reset so a later teardown without an END_CLASS shows the offline text.
                showMsg = "老师下线了~~";
                stopTimer();

                if (callBuilder != null && callBuilder.isShow()) {
                    callBuilder.dismiss();
                    callBuilder = null;
                }

                if (voteBuilder != null && voteBuilder.isShow()) {
                    voteBuilder.dismiss();
                    voteBuilder = null;
                }

                if (randomBuilder != null && randomBuilder.isShow()) {
                    randomBuilder.dismiss();
                    randomBuilder = null;
                }

                // Calls finishActivityAfter(CanvasActivity) after closing every open dialog, then
                // has the canvas save its end state through saveEnd.
                AppManager.getAppManager().finishActivityAfter(CanvasActivity.class);

                ((CanvasActivity) startActivity).saveEnd();
            }
            // The base handler is called whether or not teardown ran.
            super.handleMessage(msg);
        }
    };
}
