/*
 * Base activity that binds xUtils-annotated layout, views and click handlers, and keeps
 * AppManager's activity stack in step with its own lifecycle. It is added in onCreate and removed
 * in onDestroy.
 */
package com.brabefen.baselibrary.base;

import android.app.Activity;
import android.os.Bundle;

import com.brabefen.baselibrary.manager.AppManager;

import org.xutils.x;

/**
 * Activity基类：注入xUtils视图（@ContentView/@ViewInject/@Event），并登记到AppManager
 */
public class BaseActivity extends Activity {

    protected Activity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        // This runs after super.onCreate, so the annotated layout and views are bound before
        // subclass code goes on.
        x.view().inject(this);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
