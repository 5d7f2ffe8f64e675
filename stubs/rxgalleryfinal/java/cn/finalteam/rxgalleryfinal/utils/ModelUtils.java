/*
 * Stand-in for the picker library RxGalleryFinal (cn.finalteam.rxgalleryfinal), which is served
 * nowhere: the debug switch the app turns on. With it on, the stand-in logs each handed-back pick.
 */
package cn.finalteam.rxgalleryfinal.utils;

import android.util.Log;

public class ModelUtils {

    private static boolean debugModel;

    public static void setDebugModel(boolean debug) {
        debugModel = debug;
    }

    public static void logDebug(String msg) {
        if (debugModel) {
            Log.d("RxGalleryFinal", msg);
        }
    }
}
