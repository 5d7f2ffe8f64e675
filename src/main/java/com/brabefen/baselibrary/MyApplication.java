/*
 * Starts xUtils when the process starts and hands out one preference-backed IConfig for the whole
 * app. The config is built and opened on the first getPreferenceConfig call, and later calls
 * return that same object.
 */
package com.brabefen.baselibrary;

import android.app.Application;

import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.config.PreferenceConfig;

import org.xutils.x;

/**
 * 应用基类：初始化xUtils，提供全局唯一的配置读写
 */
public class MyApplication extends Application {

    private IConfig preferenceConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils has to be set up before any x.view(), x.image() or http call elsewhere in the
        // app.
        x.Ext.init(this);
    }

    /**
     * 基于SharedPreferences的配置，全应用共用一个实例
     */
    public IConfig getPreferenceConfig() {
        if (preferenceConfig == null) {
            preferenceConfig = new PreferenceConfig(this);
            preferenceConfig.loadConfig();
        }
        return preferenceConfig;
    }
}
