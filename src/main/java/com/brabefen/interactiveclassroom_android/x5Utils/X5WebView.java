/*
 * A WebView from the X5 SDK, created from layout XML, that switches on JavaScript, DOM storage and
 * file access in its settings.
 */
package com.brabefen.interactiveclassroom_android.x5Utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * X5内核WebView：开启各页面都要用的JavaScript、DOM存储和文件访问
 */
public class X5WebView extends WebView {

    /**
     * Only the XML-inflation constructor exists, so this view is created from layouts and not from
     * code.
     */
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(true);
    }
}
