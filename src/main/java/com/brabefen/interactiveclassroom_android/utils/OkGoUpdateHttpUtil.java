/*
 * Adapts the update library's HttpManager interface to xUtils. GET parameters go on the query
 * string and POST parameters into the form body. Text results and failures are forwarded through
 * StringCallback to the library's Callback. download saves straight to a fixed file and reports
 * progress as a fraction. Cancellation is reported as an error, so callers only ever see success
 * or error.
 */
package com.brabefen.interactiveclassroom_android.utils;

import android.support.annotation.NonNull;

import com.brabefen.baselibrary.updataApp.HttpManager;

import java.io.File;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 版本更新用的网络请求（xUtils实现），回调均在主线程
 */
public class OkGoUpdateHttpUtil implements HttpManager {

    @Override
    public void asyncGet(@NonNull String url, @NonNull Map<String, String> params, @NonNull Callback callBack) {
        RequestParams requestParams = new RequestParams(url);
        // An empty map adds nothing, and the URL is requested as given.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
        }
        x.http().get(requestParams, new StringCallback(callBack));
    }

    @Override
    public void asyncPost(@NonNull String url, @NonNull Map<String, String> params, @NonNull Callback callBack) {
        RequestParams requestParams = new RequestParams(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.addBodyParameter(entry.getKey(), entry.getValue());
        }
        x.http().post(requestParams, new StringCallback(callBack));
    }

    /**
     * 下载文件到 path/fileName
     */
    @Override
    public void download(@NonNull String url, @NonNull String path, @NonNull String fileName, @NonNull final FileCallback callback) {
        RequestParams requestParams = new RequestParams(url);
        // The target is fileName inside path; with auto-rename off, the file keeps exactly that
        // name, so the caller knows where it was saved.
        requestParams.setSaveFilePath(new File(path, fileName).getAbsolutePath());
        requestParams.setAutoRename(false);
        // onBefore is called on the calling thread before the request is even queued.
        callback.onBefore();
        x.http().get(requestParams, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Only download-phase progress is reported; for example, 5,242,880 of 20,971,520
                // bytes gives 0.25 along with the total. A total of 0 makes the float division
                // yield NaN or Infinity rather than throw.
                if (isDownloading) {
                    callback.onProgress((float) current / total, total);
                }
            }

            @Override
            public void onSuccess(File result) {
                callback.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only the exception's message is passed on, and it may be null; the isOnCallback
                // flag is dropped.
                callback.onError(ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation goes to onError as well, since the file callback has no separate
                // cancelled path.
                callback.onError(cex.getMessage());
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 把xUtils的字符串回调转给HttpManager.Callback
     */
    private static class StringCallback implements org.xutils.common.Callback.CommonCallback<String> {
        /**
         * A new wrapper is created for each request and forwards only that request's outcome.
         */
        private final Callback callBack;

        StringCallback(Callback callBack) {
            this.callBack = callBack;
        }

        @Override
        public void onSuccess(String result) {
            callBack.onResponse(result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            callBack.onError(ex.getMessage());
        }

        @Override
        public void onCancelled(CancelledException cex) {
            callBack.onError(cex.getMessage());
        }

        /**
         * Nothing is needed here, because the outcome was already forwarded by onSuccess, onError
         * or onCancelled.
         */
        @Override
        public void onFinished() {
        }
    }
}
