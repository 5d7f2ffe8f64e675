/*
 * Launches the system camera so the photo is written to a JPEG named by the current millisecond
 * time, inside a cache folder on external storage. getPhotoByCamera asks getFullImageDownPathDir
 * for that folder. That method returns a path only when isCanUseSD reports mounted storage, and
 * creates the folder first if it is missing. With no path, a toast is shown instead. Otherwise the
 * target file is kept in cameraFile for use once the activity result for
 * RequestCode.GET_IMAGE_FROM_CAMERA arrives. One shared instance is handed out by getInstance.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brabefen.baselibrary.utils.ToastUtil;

import java.io.File;

public class TakePictureUtils {

    private static TakePictureUtils mInstance;
    public static String downPathRootDir = ImageUtils.downPathRootDir;
    /**
     * Built once when the class loads, from the value downPathRootDir has at that moment. Later
     * assignments to the public downPathRootDir do not move this folder.
     */
    private static String downPathImageDir = downPathRootDir + "cache_images" + File.separator;//图片缓存目录
    private File PHOTO_DIR;

    /**
     * Creates the shared instance on the first call. The second null check inside the class lock
     * stops two threads that both saw null from each creating one.
     */
    public static TakePictureUtils getInstance() {
        if (mInstance == null) {
            synchronized (TakePictureUtils.class) {
                if (mInstance == null) {
                    mInstance = new TakePictureUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * Overwritten on every getPhotoByCamera call, so it only ever names the file of the most
     * recent capture request.
     */
    public File cameraFile;
    private String mFileName;

    public void getPhotoByCamera(Activity mContext) {
        String photo_dir = getFullImageDownPathDir();
        // A null or empty path means storage was unmounted or the folder lookup threw. No file is
        // prepared and no camera is started.
        if (TextUtils.isEmpty(photo_dir)) {
            ToastUtil.showShortMessage(mContext, "存储卡不存在");
        } else {
            PHOTO_DIR = new File(photo_dir);
            try {
                // 用当前时间给取得的图片命名
                mFileName = System.currentTimeMillis() + ".jpg";
                cameraFile = new File(PHOTO_DIR, mFileName);
                // EXTRA_OUTPUT tells the camera app to save the full image at cameraFile, rather
                // than return it in the result intent.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                // 存储图片的uri
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraFile));
                mContext.startActivityForResult(intent,
                        RequestCode.GET_IMAGE_FROM_CAMERA);
            } catch (Exception e) {
                // Any exception while building or starting the intent ends here, including when no
                // activity can handle the capture action.
                ToastUtil.showShortMessage(mContext, "未找到系统相机程序");
            }
        }
    }

    /**
     * Returns the cache folder path, or null when storage is not mounted or any step throws. The
     * exception is swallowed, so callers only see the null.
     */
    public static String getFullImageDownPathDir() {
        String pathDir = null;
        try {
            if (isCanUseSD()) {
                File dirFile = new File(downPathImageDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                pathDir = dirFile.getPath();
            }
        } catch (Exception e) {
        }
        return pathDir;
    }

    /**
     * 判断sdcard是否已挂载
     *
     * @return boolean 可以使用返回true，不可以使用返回false
     */
    public static boolean isCanUseSD() {
        // Any exception while reading the storage state is printed and treated as not mounted,
        // giving false.
        try {
            return Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
