/*
 * Catches uncaught exceptions process-wide, writes a crash log, and then passes the exception on.
 * init must run with a context before any crash, because the log reads the app version through
 * that context. init also remembers the previously installed handler and installs this singleton.
 * On a crash, the log file is written first and the exception then goes to the remembered handler,
 * so the platform's usual crash handling still follows.
 */
package com.brabefen.interactiveclassroom_android.utils;

import android.content.Context;
import android.os.Build;

import com.brabefen.baselibrary.utils.DeviceInfoUtils;
import com.brabefen.interactiveclassroom_android.config.Urls;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把异常写到Urls.CRASH_PATH下的日志文件，再交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Single instance created when the class loads; init compares the current default handler
     * against it.
     */
    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        //再次初始化时（同一进程里重新创建Application）不能把自己当成原来的处理器，否则会无限递归
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashInfo(thread, ex);
        // If no handler was installed before init, the crash is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 日志文件名为crash-时间.log，内容为版本、设备信息和异常堆栈
     */
    private void saveCrashInfo(Thread thread, Throwable ex) {
        // The file name has one-second resolution, so two crashes within the same second share a
        // name, and the later write replaces the earlier file.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
        File dir = new File(Urls.CRASH_PATH);
        // The result of mkdirs is ignored; if the directory cannot be created, FileWriter throws
        // and the catch only prints the trace.
        dir.mkdirs();
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
            writer.println("time: " + time);
            // Reads the version through the context saved by init.
            writer.println("version: " + new DeviceInfoUtils(context).getVersionName());
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
