/*
 * Downloads a new app package and offers to install it. UpdateAppManager starts and binds this
 * service and calls DownloadBinder.start. startDownload builds the target folder and file name and
 * hands the URL to the bean's HttpManager with a FileDownloadCallback. That callback updates one
 * notification (unless suppressed), forwards each event to the caller's DownloadCallback, and
 * stops the service on finish or error. The notification builder is created on first use and
 * shared by all later updates.
 */
package com.brabefen.baselibrary.updataApp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * 下载新版本安装包的服务：显示下载进度通知，下载完成后打开安装界面
 */
public class DownloadService extends Service {

    /**
     * A single id means each update replaces the same notification and one cancel removes it.
     */
    private static final int NOTIFY_ID = 1001;
    private static final String CHANNEL_ID = "app_update";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * 下载回调，均在主线程
     */
    public interface DownloadCallback {
        /**
         * 开始下载
         */
        void onStart();

        /**
         * 下载进度
         *
         * @param progress  进度 0~1
         * @param totalSize 文件总大小（字节）
         */
        void onProgress(float progress, long totalSize);

        /**
         * 文件总大小
         */
        void setMax(long totalSize);

        /**
         * 下载完成
         *
         * @return true 安装下载的文件；false 不安装
         */
        boolean onFinish(File file);

        /**
         * 下载出错
         */
        void onError(String msg);
    }

    public class DownloadBinder extends Binder {
        /**
         * 开始下载
         */
        public void start(UpdateAppBean bean, DownloadCallback callback) {
            startDownload(bean, callback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not restart the service; a download that was
        // under way is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, which calls back into this service instance.
        return new DownloadBinder();
    }

    private void startDownload(UpdateAppBean bean, DownloadCallback callback) {
        String url = bean.getApkFileUrl();
        // A null or empty URL reports an error and stops without touching the network.
        if (TextUtils.isEmpty(url)) {
            stop("新版本下载路径错误", callback);
            return;
        }
        //安装包名取下载地址的最后一段
        String apkName = url.substring(url.lastIndexOf('/') + 1);
        if (!apkName.endsWith(".apk")) {
            // A last segment not ending in .apk is replaced, e.g. "download?id=3" becomes
            // "temp.apk". A URL with no slash keeps the whole URL as the name, because lastIndexOf
            // returns -1 and the substring starts at 0.
            apkName = "temp.apk";
        }
        // Each version gets its own subfolder, e.g. targetPath "/sdcard/update" with newVersion
        // "2.1" gives "/sdcard/update/2.1".
        String path = new File(bean.getTargetPath(), bean.getNewVersion()).getAbsolutePath();
        // The flag is inverted: dismissNotificationProgress true means no notification is shown.
        bean.getHttpManager().download(url, path, apkName, new FileDownloadCallback(callback, !bean.isDismissNotificationProgress()));
    }

    /**
     * 出错：通知调用者并停止服务
     */
    private void stop(String msg, DownloadCallback callback) {
        callback.onError("更新新版本出错，" + msg);
        // Removes any progress notification left from this download.
        notificationManager.cancel(NOTIFY_ID);
        // The binding was already released by UpdateAppManager, so stopping here ends the service.
        stopSelf();
    }

    private void showNotification(String title, String text, int icon) {
        if (notificationBuilder == null) {
            // Android 8.0 and later require a channel. Creating it again with the same id has no
            // further effect, and IMPORTANCE_LOW keeps it silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
            }
            // Ongoing keeps the progress notification from being swiped away, and only-alert-once
            // stops repeated updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
        }
        notificationBuilder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis());
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * 安装界面的Intent，7.0及以上通过FileProvider提供文件
     */
    private Intent installIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
            // Lets the installer read the file behind the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private class FileDownloadCallback implements HttpManager.FileCallback {
        private final DownloadCallback callback;
        private final boolean showNotification;
        /**
         * Starting at -1 lets the first progress call through, even at 0%.
         */
        private int lastPercent = -1;

        FileDownloadCallback(DownloadCallback callback, boolean showNotification) {
            this.callback = callback;
            this.showNotification = showNotification;
        }

        @Override
        public void onBefore() {
            if (showNotification) {
                showNotification("开始下载", "正在连接服务器", android.R.drawable.stat_sys_download);
            }
            callback.onStart();
        }

        @Override
        public void onProgress(float progress, long total) {
            // Progress is rounded to a whole percent, e.g. 0.123 gives 12 and 0.126 gives 13.
            int percent = Math.round(progress * 100);
            // Repeated percentages are dropped, so both the notification and the caller see at
            // most about 101 updates.
            if (percent == lastPercent) {
                return;
            }
            lastPercent = percent;
            if (showNotification) {
                // The progress bar is set before showNotification because that method builds and
                // posts the notification.
                notificationBuilder.setProgress(100, percent, false);
                showNotification("正在下载新版本", percent + "%", android.R.drawable.stat_sys_download);
            }
            // setMax is sent with every changed percentage, not only once.
            callback.setMax(total);
            callback.onProgress(progress, total);
        }

        @Override
        public void onError(String error) {
            stop(error, callback);
        }

        @Override
        public void onResponse(File file) {
            // Clears the ongoing progress notification first; the install notification below
            // reuses the same id if shown.
            notificationManager.cancel(NOTIFY_ID);
            // The caller decides whether to install; returning false only stops the service.
            if (callback.onFinish(file)) {
                Intent intent = installIntent(file);
                if (showNotification) {
                    //留下可点击安装的通知
                    notificationBuilder.setProgress(0, 0, false)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    showNotification("下载完成", "请点击安装", android.R.drawable.stat_sys_download_done);
                }
                // The installer opens at once; the notification stays as a second way in if the
                // user backs out.
                startActivity(intent);
            }
            // The service stops after every finished download, whether or not install was chosen.
            stopSelf();
        }
    }
}
