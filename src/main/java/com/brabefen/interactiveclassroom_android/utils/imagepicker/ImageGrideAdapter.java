/*
 * Feeds the picker grid: when the shared ImagePicker has the camera enabled, position 0 is a
 * camera tile and every later position maps to image position - 1; otherwise positions map
 * directly. Each image cell shows a compressed thumbnail plus a checkbox and mask that mirror the
 * picker's selection, and a thumbnail tap either starts cropping, opens the preview screen, or in
 * single mode returns the image right away. Selection changes are written straight into
 * ImagePicker and reported through UpDateBtnNumListener so the host can relabel its buttons. The
 * hosting activity receives the camera, preview and crop results in its onActivityResult.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.R;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ImageGrideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The camera type appears only at position 0 and only when hasCamera is set; every other cell
     * is the normal type.
     */
    private static final int ITEM_TYPE_CAMERA = 0;                      //第一个条目是相机
    private static final int ITEM_TYPE_NORMAL = 1;                      //第一个条目不是相机
    private ArrayList<ImageItem> mImageItems = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity mContext;
    private boolean isMultiMode = true;
    private int mScreenWidth;

    /**
     * hasCamera and isMultiMode are read once at construction, so later changes to the picker's
     * settings do not reach an existing adapter.
     */
    private boolean hasCamera;
    private ImagePicker imagePicker;
    private TakePictureUtils takePictureUtils;

    private UpDateBtnNumListener updateBtnNum;


    public ImageGrideAdapter(Activity context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        imagePicker = ImagePicker.getInstance();
        hasCamera = imagePicker.isShowCamera();
        isMultiMode = imagePicker.isMultiMode();

        takePictureUtils = TakePictureUtils.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_TYPE_CAMERA:
                View view = inflater.inflate(R.layout.adapter_camera_item, null);
                holder = new ImageCameraHolder(view);
                break;
            case ITEM_TYPE_NORMAL:
                View itemView = inflater.inflate(R.layout.adapter_image_list_item, null);
                holder = new ImageGrideHolder(itemView);
                break;
        }
        // getItemViewType only produces the two constants above, so one of the cases always
        // assigns the holder.
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case ITEM_TYPE_CAMERA:
                ImageCameraHolder cameraHolder = (ImageCameraHolder) holder;
                cameraHolder.camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taking a photo is refused once the selection is full, e.g. limit 9 with
                        // 9 selected; an accepted shot returns to the activity's onActivityResult.
                        if (imagePicker.getSelectLimit() <= imagePicker.getSelectImageCount()) {
                            ToastUtil.showShortMessage(mContext, mContext.getString(R.string.select_limit, imagePicker.getSelectLimit()));
                        } else {
                            takePictureUtils.getPhotoByCamera(mContext);
                        }
                    }
                });
                break;
            case ITEM_TYPE_NORMAL:
                    final ImageGrideHolder grideHolder = (ImageGrideHolder) holder;

                    final ImageItem item;
                    // Shifts past the camera tile: with the camera shown, grid position 5 is image
                    // 4. Position 0 is always the camera type in that case, so the null branch is
                    // not reached through getItemViewType.
                    if (hasCamera) {
                        if (position != 0) {
                            item = mImageItems.get(position - 1);
                        } else {
                            item = null;
                        }
                    } else {
                        item = mImageItems.get(position);
                    }
                    if (item != null) {
                        ImageDisplayUtils.displayCompress(grideHolder.ivThumb, item.path, R.drawable.default_image);
                        // Both branches are needed because holders are recycled and may carry an
                        // old checked state and mask.
                        if (imagePicker.isSelect(item)) {
                            grideHolder.cbCheck.setChecked(true);
                            grideHolder.mask.setVisibility(View.VISIBLE);
                        } else {
                            grideHolder.cbCheck.setChecked(false);
                            grideHolder.mask.setVisibility(View.GONE);
                        }

                        // Listeners are rebound on every bind so they capture this cell's item;
                        // the isSelect checks keep add and remove from duplicating an item or
                        // removing one that is absent.
                        grideHolder.cbCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //是否选中点击
                                if (!grideHolder.cbCheck.isChecked()) {    //这里勾选的状态最新的
                                    grideHolder.mask.setVisibility(View.GONE);
                                    if (imagePicker.isSelect(item)){
                                        imagePicker.removeImageItem(item);
                                    }
                                    if(updateBtnNum != null){
                                        updateBtnNum.updateBtnNum(imagePicker.getSelectImageCount());
                                    }

                                } else {
                                    //已达到选择上限时取消勾选
                                    if (imagePicker.getSelectLimit() <= imagePicker.getSelectImageCount()) {
                                        ToastUtil.showShortMessage(mContext, mContext.getString(R.string.select_limit, imagePicker.getSelectLimit()));
                                        grideHolder.cbCheck.setChecked(false);
                                    } else {
                                        grideHolder.mask.setVisibility(View.VISIBLE);

                                        if (!imagePicker.isSelect(item)){
                                            imagePicker.addImageItem(item);
                                        }
                                        if(updateBtnNum != null){
                                            updateBtnNum.updateBtnNum(imagePicker.getSelectImageCount());
                                        }
                                    }
                                }
                            }
                        });
                    }

                        //多选状态下是否显示Checkbox
                        if (isMultiMode) {
                            grideHolder.cbCheck.setVisibility(View.VISIBLE);
                        } else {
                            grideHolder.cbCheck.setVisibility(View.GONE);
                        }


                        //是否点击图片
                        grideHolder.ivThumb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Crop and multi mode are read live from the picker here, unlike
                                // hasCamera; position is captured at bind time, so the image index
                                // is position - 1 when the camera tile is shown.
                                if (imagePicker.isCrop()) {
                                    //裁剪
                                    if (imagePicker.isShowCamera()) {
                                        doCrop(mImageItems.get(position - 1).path);
                                    } else {
                                        doCrop(mImageItems.get(position).path);
                                    }

                                } else {
                                    if (imagePicker.isMultiMode()) {
                                        //切换到 多选模式 预览；
                                        Intent intent = new Intent(mContext, ImagePreViewActivity.class);
                                        Bundle bd = new Bundle();
                                        if(imagePicker.isShowCamera()){
                                            bd.putInt("selectPosition", position - 1);
                                        }else{
                                            bd.putInt("selectPosition", position);
                                        }
                                        bd.putBoolean("isSelectedPreview",false);
                                        bd.putParcelableArrayList("imageItemList", mImageItems);
                                        intent.putExtras(bd);
                                        mContext.startActivityForResult(intent, RequestCode.REFUSH_IMG_GRIDE_ADAPTER);
                                    } else {
                                        //切换到 单选模式 直接返回；
                                        imagePicker.addImageItem(item);
                                        Intent intent = new Intent();
                                        intent.putParcelableArrayListExtra("imageItemList", imagePicker.getSelectedImages());
                                        mContext.setResult(RequestCode.TAKE_IMG_FROM_PHOTOS, intent);
                                        mContext.onBackPressed();

                                    }


                                }
                            }
                        });

                break;
        }
    }


    public void doCrop(String path) {
        // The crop output is a cache file with the source's name, e.g. /sdcard/DCIM/a.jpg crops to
        // a.jpg in the disk cache dir; a 1:1 ratio is forced and the result reaches the activity
        // as UCrop.REQUEST_CROP.
        int lastIndex = path.lastIndexOf("/");
        String fileName = path.substring(lastIndex + 1);
        MyUCrop.of(Uri.fromFile(new File(path)),
                Uri.fromFile(ExternalOverFroyoUtils.getDiskCacheDir(mContext, fileName)))
                .withAspectRatio(1, 1)
                .withMaxResultSize(android.R.attr.maxWidth, android.R.attr.maxHeight)
                .withSkipActivity(MyUCropActivity.class)
                .start(mContext);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the camera tile: 12 images give 13 items with the camera and 12
        // without.
        return hasCamera ? mImageItems.size() + 1 : mImageItems.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so they change meaning whenever the list is refreshed.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasCamera) {
            return position == 0 ? ITEM_TYPE_CAMERA : ITEM_TYPE_NORMAL;
        }
        return ITEM_TYPE_NORMAL;
    }

    private void setHeight(View convertView) {
        int height = mScreenWidth / 3 - 8;
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
    }


    /**
     * Copies into the adapter's own list, so later changes to the caller's list show only on the
     * next refresh; a null argument makes addAll throw.
     */
    public void refreshData(ArrayList<ImageItem> datas) {
        mImageItems.clear();
        mImageItems.addAll(datas);
        notifyDataSetChanged();
    }

    public class ImageCameraHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.camera)
        RelativeLayout camera;

        public ImageCameraHolder(View itemView) {
            super(itemView);
            x.view().inject(this, itemView);
        }
    }

    static class ImageGrideHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.cb_check)
        CheckBox cbCheck;
        @ViewInject(R.id.iv_thumb)
        ImageView ivThumb;
        @ViewInject(R.id.mask)
        View mask;

        public ImageGrideHolder(View itemView) {
            super(itemView);
            x.view().inject(this, itemView);
        }
    }

    /**
     * Receives the picker's total selected count after each checkbox tap, except a tick refused at
     * the limit.
     */
    public interface UpDateBtnNumListener {
        public void updateBtnNum(int selectNums);
    }

    /**
     * Only one listener is kept; null is allowed and turns off the updates.
     */
    public void setUpdateBtnNumListener(UpDateBtnNumListener updateBtnNum) {
        this.updateBtnNum = updateBtnNum;
    }
}
