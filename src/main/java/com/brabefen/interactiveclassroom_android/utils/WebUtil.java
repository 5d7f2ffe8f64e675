/*
 * Supplies WebView client objects that show a loading dialog while a page loads and keep link
 * navigation inside the same WebView. The constructor creates both clients up front and exposes
 * them as public fields for a WebView to use. The page client shares the outer dialog field
 * between page starts and finishes.
 */
package com.brabefen.interactiveclassroom_android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 用于处理web
 */
public class WebUtil {

    private Activity context;
    ProgressDialog dialog = null;
    public WebViewClientBase webViewClientBase;
    public WebChromeClientBase webChromeClientBase;

    public WebUtil(Activity context){
        webViewClientBase = new WebViewClientBase();
        webChromeClientBase = new WebChromeClientBase();
        this.context = context;
    }

    public class WebViewClientBase extends WebViewClient {

        /**
         * Because the constructor is private, only WebUtil creates these clients.
         */
        private WebViewClientBase() {
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            // One dialog is shown from a page start until the next page finish, however many
            // starts come in between.
            if (dialog == null) dialog = new ProgressDialog(context);
            dialog.setMessage("资源加载中，请稍后。。。");
            dialog.show();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Dismissing also clears the field, so the next page start builds a new dialog.
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Loads every requested URL in this same WebView and returns true so the default
            // handling does not also run.
            webView.loadUrl(url);
           return true;
        }
    }

    public class WebChromeClientBase extends WebChromeClient {

    }

}
