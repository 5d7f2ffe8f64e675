/*
 * Stand-in for the picker library RxGalleryFinal (cn.finalteam.rxgalleryfinal), which is served
 * nowhere: the relay between RxGalleryFinalApi and the app's own picker. It opens ImageGrideActivity
 * in single mode with crop, moves the cropped picture into the crop folder and hands its path to
 * IRadioImageCheckedListener.cropAfter (on the main thread), then closes when the listener says so.
 * It shows nothing itself (translucent theme in the manifest).
 */
package cn.finalteam.rxgalleryfinal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageGrideActivity;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePicker;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.RequestCode;

import java.io.File;
import java.util.ArrayList;

import cn.finalteam.rxgalleryfinal.ui.base.IRadioImageCheckedListener;
import cn.finalteam.rxgalleryfinal.utils.ModelUtils;

public class PickRelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //重建时选择页仍在，不再打开
        if (savedInstanceState == null) {
            openPicker();
        }
    }

    /**
     * 单选、裁剪、可拍照，清空上次的选择
     */
    private void openPicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setMultiMode(false);
        imagePicker.setSelectLimit(1);
        imagePicker.setCrop(true);
        imagePicker.setShowCamera(true);
        imagePicker.clearSelectedImages();
        startActivityForResult(new Intent(this, ImageGrideActivity.class), RequestCode.ADD_IMG_REQUEST);
    }

    /**
     * 选择页在裁剪后以 3 返回（"imageItemList" 中最后一张是裁剪结果）；其他结果为取消
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RequestCode.TAKE_IMG_FROM_CAMERA_RESULR) {
            ArrayList<ImageItem> items = data.getParcelableArrayListExtra("imageItemList");
            String path = moveToCropDir(new File(items.get(items.size() - 1).path));
            ModelUtils.logDebug("cropAfter: " + path);
            IRadioImageCheckedListener listener = RxGalleryFinalApi.cropListener;
            listener.cropAfter(path);
            if (!listener.isActivityFinish()) {
                openPicker();
                return;
            }
        }
        RxGalleryFinalApi.cropListener = null;
        ImagePicker.getInstance().clearSelectedImages();
        finish();
    }

    /**
     * 裁剪结果移到裁剪目录（按时间命名，同一张图片裁剪两次不会互相覆盖）；移动失败时仍用原文件
     */
    private String moveToCropDir(File cropped) {
        File cropDir = new File(RxGalleryFinalApi.getImgSaveRxCropDirByStr());
        cropDir.mkdirs();
        File target = new File(cropDir, System.currentTimeMillis() + "_" + cropped.getName());
        return cropped.renameTo(target) ? target.getAbsolutePath() : cropped.getAbsolutePath();
    }
}
