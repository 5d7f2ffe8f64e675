/*
 * Contract for the HTTP transport that the app-update code depends on. Implementations run GET and
 * POST with string parameters asynchronously and report through Callback, and they download a file
 * to a given path and name through FileCallback. Because the interface extends Serializable, an
 * implementation can be passed wherever a Serializable is required.
 */
package com.brabefen.baselibrary.updataApp;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public interface HttpManager extends Serializable{

    /**
     * 异步get 请求
     */
    void asyncGet(@NonNull String url, @NonNull Map<String, String> params, @NonNull Callback callBack);

    /**
     * 异步post 请求
     */
    void asyncPost(@NonNull String url, @NonNull Map<String, String> params, @NonNull Callback callBack);

    /**
     * 下载文件
     */
    void download(@NonNull String url, @NonNull String path, @NonNull String fileName, @NonNull FileCallback callback);


    public interface Callback {

        void onResponse(final String result);

        void onError(final String error);

    }

    public static interface FileCallback {

        void onBefore();

        void onProgress(float progress, long total);

        void onError(final String error);

        void onResponse(File file);
    }

}
