/*
 * On start, the application loads the preference-backed IConfig, installs the crash handler,
 * starts QbSdk's X5 setup and sets the gallery save folders. Server and socket addresses are read
 * from that config on every call, under schoolServerAddress and schoolSocketAddress, with "" as
 * the fallback. One socket.io connection is kept in mSocket, and connect must run before
 * sendSocket or disconnect touch it. The feedback posts and the file-info request go through
 * xUtils and report failures by toast. getFileInfo hands a confirmed file to DownloadUtils once
 * its folder is checked to lie under Urls.FILE_PATH.
 */
package com.brabefen.interactiveclassroom_android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.utils.ModelUtils;

import com.alibaba.fastjson.JSON;
import com.brabefen.baselibrary.MyApplication;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.manager.AppManager;
import com.brabefen.baselibrary.utils.DownloadUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.config.Urls;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.NoteModel;
import com.brabefen.interactiveclassroom_android.utils.CrashHandler;
import com.brabefen.interactiveclassroom_android.utils.UnicodeUtil;
import com.tencent.smtt.sdk.QbSdk;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CustomApplication extends MyApplication {

    /**
     * Assigned in onCreate, and every network method reads its addresses from it.
     */
    private IConfig config;
    private Socket mSocket;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        config = getPreferenceConfig();
        ModelUtils.setDebugModel(true);
        initCrashSetting();
        //x5内核初始化回调
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.d("app", " onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("app", " onCoreInitFinished ");
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
        RxGalleryFinalApi.setImgSaveRxSDCard("interactive"); //设置全局图片保存路径
        RxGalleryFinalApi.setImgSaveRxCropSDCard("interactiveCrop"); //设置全局图片剪切路径
    }

    /**
     * Serializes the object with fastjson, passes the JSON through UnicodeUtil.unicode and emits
     * it as one string on the messageevent channel. mSocket is null until connect runs, so calling
     * this earlier throws NullPointerException.
     */
    public void sendSocket(Object mes) {
        String str = JSON.toJSONString(mes);
        str = UnicodeUtil.unicode(str);
        mSocket.emit("messageevent", str);
    }

    private void initCrashSetting() {
        CrashHandler.getInstance().init(getApplicationContext());
    }


    //socket
    public void connect(String userId) {
        try {
            IO.Options opts = new IO.Options();
            // forceNew builds a fresh manager rather than a cached one. Reconnect attempts start
            // after 1000 ms, each attempt times out after 10000 ms, and transport is limited to
            // WebSocket, so there is no polling fallback.
            opts.forceNew = true;
            opts.reconnection = true;
            opts.reconnectionDelay = 1000;
            opts.timeout = 10000;
            opts.transports = new String[]{WebSocket.NAME};
            // The user id is appended as a query parameter: address A and id 42 give A?userid=42.
            mSocket = IO.socket(config.getString("schoolSocketAddress", "") + "?userid=" + userId, opts);
        } catch (URISyntaxException e) {
            // A malformed address surfaces as an unchecked exception instead of leaving connect
            // silently without a socket.
            throw new RuntimeException(e);
        }
        // Handlers are attached before connect() so the first connect or error event is not
        // missed, and a timeout shares the error handler.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        mSocket.connect();
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void disconnect() {
        // off only detaches the same listener instances that on received, which is why the
        // listeners are fields rather than objects built per call.
        mSocket.disconnect();

        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
    }


    /**
     * Socket events arrive off the main thread, so the work is posted to the foreground activity's
     * UI thread. When no activity is current, nothing is posted.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // 成功
            Activity mContext = AppManager.getAppManager().currentActivity();
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Activity mContext = AppManager.getAppManager().currentActivity();
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };


    /**
     * Shared by connect-error and connect-timeout events.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // 失败
            Activity mContext = AppManager.getAppManager().currentActivity();
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };


    /**
     * Posts the class-start JSON as the body to /mobile/classrooms/students on the configured
     * server, with headers from MyRequestParams. A reply whose code differs from
     * Constants.CODE_SUCCESS shows the server's message, and a transport error shows a fixed
     * toast.
     */
    public void commitStartClass(Activity me,String jsonContent){
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams rp = myRequestParams.setHeader();
        rp.setUri(config.getString("schoolServerAddress", "") + "/mobile/classrooms/students");
        rp.setAsJsonContent(true);
        rp.setBodyContent(jsonContent);
        //上课反馈
        x.http().post(rp,new Callback.CommonCallback<BaseModel<Object>>() {
            @Override
            public void onSuccess(BaseModel<Object>  result) {
                if(result.code!=Constants.CODE_SUCCESS){
                    ToastUtil.showShortMessage(me,result.message);
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me,"上课反馈失败");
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
     * Follows the same flow as commitStartClass, sent to /mobile/interactions/records with its own
     * failure text.
     */
    public void commitInterAction(Activity me,String jsonContent){
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams rp = myRequestParams.setHeader();
        rp.setUri(config.getString("schoolServerAddress", "") + "/mobile/interactions/records");
        rp.setAsJsonContent(true);
        rp.setBodyContent(jsonContent);
        //互动反馈
        x.http().post(rp,new Callback.CommonCallback<BaseModel<Object>>() {
            @Override
            public void onSuccess(BaseModel<Object>  result) {
                if(result.code!=Constants.CODE_SUCCESS){
                    ToastUtil.showShortMessage(me,result.message);
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me,"互动反馈失败");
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
     * Accepts a path only if its canonical form lies strictly inside Urls.FILE_PATH, and rejects
     * the base folder itself. The separator is added to the base only when FILE_PATH ends with
     * one. With FILE_PATH /files/, id abc gives /files/abc and passes, while ../etc resolves to
     * /etc and fails; an IOException also fails.
     */
    private static boolean isUnderFilePath(String path) {
        try {
            String base = new File(Urls.FILE_PATH).getCanonicalPath();
            if (Urls.FILE_PATH.endsWith("/") || Urls.FILE_PATH.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base) && !target.equals(new File(Urls.FILE_PATH).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows a dialog and fetches a file's metadata by id. On Constants.CODE_FILE_SUCCESS it
     * downloads the original into a per-id folder under Urls.FILE_PATH, using the filename the
     * server reports.
     */
    public void getFileInfo(Activity me, String id) {
        // Each request dismisses its own dialog in onFinished; the field holds the latest one.
        final ProgressDialog dialog = progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("获取文件信息。。。");
        progressDialog.show();
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams rp = myRequestParams.setHeader();
        // The id is URL-encoded so characters such as / or ? cannot alter the request path.
        rp.setUri("https://cloud.school.example/gateway/filesystem/api/file/detail/" + Uri.encode(id));
        //获取文件信息
        x.http().get(rp, new Callback.ProgressCallback<BaseModel<NoteModel>>() {
            @Override
            public void onSuccess(BaseModel<NoteModel> result) {
                if (result.code == Constants.CODE_FILE_SUCCESS) {
                    String resPath = "https://cloud.school.example/gateway/filesystem/api/data/original/" + Uri.encode(id);
                    // The check below stops an id containing .. from leaving FILE_PATH, and
                    // DownloadUtils then checks the filename against this folder.
                    String savePath = Urls.FILE_PATH + id;
                    if (!isUnderFilePath(savePath)) {
                        ToastUtil.showShortMessage(me, "获取文件信息失败");
                        return;
                    }
                    DownloadUtils downloadUtils = new DownloadUtils(me);
                    downloadUtils.download(resPath, savePath, result.data.filename);
                } else {
                    ToastUtil.showShortMessage(me, result.message);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取文件信息失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Runs after success or error alike, so the dialog is dismissed in both cases.
                dialog.dismiss();
                // Clearing the field unconditionally would drop the reference to a newer request's
                // dialog that replaced this one.
                if (progressDialog == dialog) progressDialog = null;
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
