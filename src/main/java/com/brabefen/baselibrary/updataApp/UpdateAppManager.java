/*
 * Starts the update download: the service is started and bound through the application context,
 * the download is handed over through the binder, and the binding is released at once.
 */
package com.brabefen.baselibrary.updataApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 版本更新：启动并绑定下载服务，下载新版本安装包
 */
public class UpdateAppManager {

    /**
     * 下载安装包，下载完成后由DownloadService安装
     *
     * @param context  上下文
     * @param bean     下载信息
     * @param callback 下载回调（主线程）
     */
    public static void download(Context context, final UpdateAppBean bean, final DownloadService.DownloadCallback callback) {
        // Using the application context lets the connection and the service outlive the calling
        // activity.
        final Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, DownloadService.class);
        //先启动再绑定，解绑后服务继续下载，完成后自行停止
        appContext.startService(intent);
        // BIND_AUTO_CREATE creates the service if startService has not yet done so.
        appContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((DownloadService.DownloadBinder) service).start(bean, callback);
                // Unbinding inside the callback returns the connection at once; DownloadService
                // stops itself when the download ends.
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
