/*
 * Base page for the image picker screens: it draws under a translucent status bar and keeps
 * AppManager's page stack in step with its own lifecycle.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.brabefen.baselibrary.manager.AppManager;

/**
 * 图片选择器页面的基类：状态栏透明（沉浸），页面加入 AppManager 的页面栈。
 * 不设置布局，子类自己 x.view().inject(this)。
 */
public class ImageBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The page is removed before super.onDestroy, so the stack drops it before teardown runs.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
