/*
 * Stand-in for the picker library RxGalleryFinal (cn.finalteam.rxgalleryfinal), which is served
 * nowhere. Written from the app's calls only: a single pick with crop is handed on to the app's own
 * picker (ImageGrideActivity in single mode, cropped by MyUCropActivity) through PickRelayActivity,
 * and the cropped file's path goes to IRadioImageCheckedListener.cropAfter on the main thread.
 * The photo and crop folders are folders under DCIM named by the app.
 */
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageUtils;

import java.io.File;

import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageRadioResultEvent;
import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener;

public class RxGalleryFinalApi {

    private static String imgSaveRxCropDir;                 //裁剪后图片的目录
    static IRadioImageCheckedListener cropListener;         //PickRelayActivity 把裁剪结果交给它

    private Activity mActivity;

    private RxGalleryFinalApi(Activity activity) {
        mActivity = activity;
    }

    public static RxGalleryFinalApi getInstance(Activity activity) {
        return new RxGalleryFinalApi(activity);
    }

    /**
     * 打开图片选择（单选、裁剪）。结果只经 onCropImageResult 的监听返回；
     * 调用方的 onEvent 都是空的，这里不发 rxbus 事件。
     */
    public RxGalleryFinalApi openGalleryRadioImgDefault(RxBusResultDisposable<ImageRadioResultEvent> rxBusResultDisposable) {
        mActivity.startActivity(new Intent(mActivity, PickRelayActivity.class));
        return this;
    }

    /**
     * 裁剪完成后接收图片路径的监听
     */
    public void onCropImageResult(IRadioImageCheckedListener listener) {
        cropListener = listener;
    }

    /**
     * 拍照图片的保存目录：DCIM/dirName/，交给应用自己的图片选择器
     */
    public static void setImgSaveRxSDCard(String dirName) {
        ImageUtils.downPathRootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dirName).getPath() + File.separator;
    }

    /**
     * 裁剪后图片的保存目录：DCIM/dirName/
     */
    public static void setImgSaveRxCropSDCard(String dirName) {
        imgSaveRxCropDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dirName).getPath() + File.separator;
    }

    public static String getImgSaveRxCropDirByStr() {
        return imgSaveRxCropDir;
    }
}
