package com.dalvodor.wjoklib.okhttp.utils;

import java.util.logging.Logger;

public class LoggerUtil {
    /**
     * Logger.getLogger returns the same shared "okhttp" logger for every caller.
     */
    static Logger mLogger = Logger.getLogger("okhttp");
    // Logging is disabled; both methods ignore the message.
    public static void w(String msg) {
    }

    public static void i(String msg) {
    }
}
