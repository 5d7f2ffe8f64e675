/*
 * Grid screen for picking images from the device's folders, with a popup to switch folders, an
 * optional camera tile and optional cropping. onCreate loads all folders, shows the first folder's
 * images through ImageGrideAdapter, and labels the footer buttons from the shared ImagePicker
 * singleton, which holds the selection across this screen, the adapter and the preview screen.
 * Results come back through onActivityResult: camera shots are either cropped or added and
 * returned at once, the preview screen either confirms the selection or makes the grid re-read it,
 * and crop output is added and returned. Confirming paths put the picker's selected list under
 * "imageItemList", set a result code taken from RequestCode, and finish.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * <p> 该类的功能描述：图片选择
 */
@ContentView(R.layout.activity_iamge_gride)
public class ImageGrideActivity extends ImageBaseActivity implements View.OnClickListener {


    @ViewInject(R.id.gridview)
    RecyclerView gridview;                //图片展示控件
    @ViewInject(R.id.footer_bar)
    RelativeLayout footerBar;

    @ViewInject(R.id.btn_preview)
    Button btnPreview;
    @ViewInject(R.id.btn_ok)
    Button btnOk;                //底部显示
    @ViewInject(R.id.btn_dir)
    Button btnDir;                       //文件夹切换按钮
    @ViewInject(R.id.btn_back)
    ImageView btnBack;
    @ViewInject(R.id.btn_del)
    ImageView btnDel;

    @ViewInject(R.id.tv_des)
    TextView tvDes;

    /**
     * Loaded once in onCreate; index 0 is shown first, and the same list backs the folder popup.
     */
    private List<ImageFolder> folderList;  //所有的文件夹
    /**
     * Images of the folder now on screen, kept so the grid can be rebound to them after returning
     * from preview.
     */
    private ArrayList<ImageItem> imageList = new ArrayList<>();  //当前文件夹的图片
    private ImageGrideAdapter imageGrideAdapter;  //图片九宫格展示的适配器
    private FolderListAdapter folderAdapter;  //文件夹切换的适配器
    private ImagePicker imagePicker;

    private ListPopupWindow mFolderPopupWindow;  //ListView 形式的 PopupWindow
    /**
     * Reused across preview taps; each tap overwrites the same keys before starting the preview.
     */
    private Bundle bd;

    //拍照相关的对象
    private TakePictureUtils takePictureUtils;
    /**
     * Created in onCreate and released in onDestroy; registers camera shots with the media store.
     */
    private MediaScanner mMediaScanner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields; every view field is null until this runs, so it must come
        // before the setup below.
        x.view().inject(this);

        folderAdapter = new FolderListAdapter(this);
        folderList = GetImgFoldersUtils.getAllImgFolders(this);
        imagePicker = ImagePicker.getInstance();

        imageGrideAdapter = new ImageGrideAdapter(this);
        gridview.setLayoutManager(new GridLayoutManager(this, 3));
        gridview.setHasFixedSize(true);
        gridview.setAdapter(imageGrideAdapter);
        mMediaScanner = new MediaScanner(this);
        gridview.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.iamge_item_space)));
        // With no folders the grid stays empty and imageList stays the empty list it was
        // initialised with.
        if (folderList != null && folderList.size() > 0) {
            imageGrideAdapter.refreshData(folderList.get(0).images);
            imageList = folderList.get(0).images;
        }

        takePictureUtils = TakePictureUtils.getInstance();
        // Single mode hides both footer buttons, since a thumbnail tap in the adapter returns the
        // image at once.
        if (imagePicker.isMultiMode()) {
            btnPreview.setText(getString(R.string.preview_count, imagePicker.getSelectImageCount()));
            btnOk.setText(getString(R.string.select_complete, imagePicker.getSelectImageCount(), imagePicker.getSelectLimit()));
            btnPreview.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.INVISIBLE);
            btnPreview.setVisibility(View.INVISIBLE);
        }
        setListener();


    }


    private void setListener() {

        //单击监听
        btnBack.setOnClickListener(this);
        btnDir.setOnClickListener(this);
        // The adapter calls this after checkbox taps with the picker's new total, keeping both
        // button labels in step with the selection.
        imageGrideAdapter.setUpdateBtnNumListener(new ImageGrideAdapter.UpDateBtnNumListener() {
            @Override
            public void updateBtnNum(int selectNums) {
                btnOk.setText(getString(R.string.select_complete, selectNums, imagePicker.getSelectLimit()));
                btnPreview.setText(getString(R.string.preview_count, selectNums));
            }
        });
        btnOk.setOnClickListener(this);
        btnPreview.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_dir:
                // The popup is built on first tap and then reused, so its height reflects the
                // folder count at that moment.
                if (mFolderPopupWindow == null) createPopList();
                // Dims the window in both branches; the popup's dismiss listener restores full
                // opacity, which also covers the dismiss branch here.
                backgroundAlpha(0.3f);
                if (mFolderPopupWindow.isShowing()) {
                    mFolderPopupWindow.dismiss();   // 取消时dismiss
                } else {
                    mFolderPopupWindow.show();
                    //默认选择当前选择的上一个，当目录很多时，直接定位到已选中的条目
                    int index = folderAdapter.getSelectIndex();
                    // Scrolls to the row before the selected one so it shows with context, e.g.
                    // selected index 4 scrolls to row 3; index 0 stays 0 to avoid -1.
                    index = index == 0 ? index : index - 1;
                    mFolderPopupWindow.getListView().setSelection(index);
                }
                break;
            case R.id.btn_preview:
                Intent previewIntent = new Intent(this, ImagePreViewActivity.class);
                if (bd == null) {
                    bd = new Bundle();
                }
                bd.putBoolean("isSelectedPreview", true);
                bd.putInt("selectPosition", 0);
                // Preview opens only with at least one selected image, starting at the first
                // selected; otherwise a toast asks the user to select some.
                if (imagePicker.getSelectedImages() != null && imagePicker.getSelectedImages().size() > 0) {
                    bd.putParcelableArrayList("imageItemList", imagePicker.getSelectedImages());
                    previewIntent.putExtras(bd);
                    this.startActivity(previewIntent);
                } else {
                    ToastUtil.showShortMessage(this, "请选择要预览的图片");
                }

                break;
            // Returns the current selection as it stands, even when empty, then closes.
            case R.id.btn_ok:
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("imageItemList", imagePicker.getSelectedImages());
                setResult(RequestCode.TAKE_IMG_FROM_PHOTOS, intent);
                finish();
                break;
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * 创建弹出的ListView
     */
    private void createPopList() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mFolderPopupWindow = new ListPopupWindow(this);
        mFolderPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mFolderPopupWindow.setAdapter(folderAdapter);
        // Folder data reaches the adapter here, before getCount below, so the height uses the real
        // row count.
        folderAdapter.setList(folderList);
        mFolderPopupWindow.setModal(true);
        mFolderPopupWindow.setAnchorView(footerBar);
        mFolderPopupWindow.setWidth(dm.widthPixels);
        // Caps the popup at 5/8 of screen height: on a 1920 px screen the cap is 1200, so 10 rows
        // of 150 px (1500) are clipped to 1200 and scroll, while 4 rows (600) keep their full
        // height.
        int maxHeight = dm.heightPixels * 5 / 8;
        int realHeight = folderAdapter.getItemViewHeight();
        int count = folderAdapter.getCount();
        realHeight *= count;
        int height = realHeight > maxHeight ? maxHeight : realHeight;

        mFolderPopupWindow.setHeight(height);
        mFolderPopupWindow.setAnimationStyle(R.style.popupwindow_anim_style);
        mFolderPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });

        mFolderPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the check mark first; this index is read back to position the list when
                // the popup reopens.
                folderAdapter.setSelectIndex(position);

                final ImageFolder folder = (ImageFolder) parent.getItemAtPosition(position);
                if (folder != null) {
                    imageGrideAdapter.refreshData(folder.images);
                    // imageList follows the grid so a later return from preview rebinds the same
                    // folder.
                    imageList = folder.images;
                    btnDir.setText(folder.name);
                }
                mFolderPopupWindow.dismiss();

                gridview.smoothScrollToPosition(0);//切换列表的时候，要把列表滚动到顶部
            }
        });

    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changing the window's alpha dims the whole screen behind the popup: 0.3 while it shows,
        // 1.0 on dismiss.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera tile in the adapter starts the shot through TakePictureUtils, which keeps
            // the output in cameraFile; this branch does not check resultCode and proceeds only if
            // that file exists on disk.
            case RequestCode.GET_IMAGE_FROM_CAMERA:

                Intent intent = null;
                if (takePictureUtils.cameraFile != null) {
                    String currentFilePath = takePictureUtils.cameraFile.getPath();
                    File file = new File(currentFilePath);
                    if (file.exists()) {
                        // Scanning comes before the crop decision, so the new photo is registered
                        // with the media store either way.
                        updateGallery(currentFilePath);
                        // With cropping on, the result arrives later as UCrop.REQUEST_CROP;
                        // without it the photo is added to the selection and returned right away.
                        if (imagePicker.isCrop()) {
                            imageGrideAdapter.doCrop(currentFilePath);
                        } else {
                            ImageItem item = new ImageItem();
                            item.path = currentFilePath;
                            // The name is the part after the last '/', e.g. /sdcard/DCIM/a.jpg
                            // gives a.jpg; a path without '/' gives the whole string, since
                            // lastIndexOf returns -1.
                            item.name = currentFilePath.substring(currentFilePath.lastIndexOf('/') + 1);
                            imagePicker.addImageItem(item);

                            intent = new Intent();
                            intent.putParcelableArrayListExtra("imageItemList", imagePicker.getSelectedImages());
                            setResult(RequestCode.TAKE_IMG_FROM_CAMERA_RESULR, intent);   //单选不需要裁剪，返回数据
                            finish();
                        }
                    }
                }

                break;
            case RequestCode.REFUSH_IMG_GRIDE_ADAPTER:
                // RESULT_OK from preview means the user confirmed there, so the selection is
                // returned; any other code means the selection may have changed, so the grid and
                // both labels are refreshed from the picker.
                if (resultCode == RESULT_OK) {
                    intent = new Intent();
                    intent.putParcelableArrayListExtra("imageItemList", imagePicker.getSelectedImages());
                    setResult(RequestCode.TAKE_IMG_FROM_PHOTOS, intent);
                    finish();
                } else {
                    imageGrideAdapter.refreshData(imageList);
                    btnOk.setText(getString(R.string.select_complete, imagePicker.getSelectImageCount(), imagePicker.getSelectLimit()));
                    btnPreview.setText(getString(R.string.preview_count, imagePicker.getSelectImageCount()));
                }
                break;
            // Cropping is started by the adapter's doCrop; success goes to handleCropResult and
            // anything else shows the crop error.
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    handleCropResult(data);
                } else {
                    handleCropError(data);
                }
                break;
            case UCrop.RESULT_ERROR:
                handleCropError(data);
                break;
            default:
                break;
        }

    }

    /**
     * Shows the crop library's error message when one is attached, otherwise a generic toast; a
     * null intent shows nothing.
     */
    private void handleCropError(@NonNull Intent result) {
        if (result != null) {
            Throwable cropError = UCrop.getError(result);
            if (cropError != null) {
                Log.e("ImageGridActivity.class", "handleCropError: ", cropError);
                Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleCropResult(@NonNull Intent result) {
        // The cropped file's path becomes a new selected item, without a name, and the whole
        // selection is returned.
        final Uri resultUri = MyUCrop.getOutput(result);
        if (resultUri != null) {
            String path = resultUri.getPath();
            Log.i("Path", path);

            //返回值为到裁切后的图片路径
            ImageItem item = new ImageItem();
            item.path = path;
            imagePicker.addImageItem(item);

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("imageItemList", imagePicker.getSelectedImages());
            setResult(RequestCode.TAKE_IMG_FROM_CAMERA_RESULR, intent);
            finish();
        } else {
            Toast.makeText(this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 通知媒体库扫描新拍的照片
     */
    private void updateGallery(String filePath) {
        if (mMediaScanner != null) {
            // The MIME type is fixed to JPEG for every file scanned.
            mMediaScanner.scanFile(filePath, "image/jpeg");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When folders exist, imageList is the same object as one folder's images list, so
        // clearing it also empties that folder's images.
        DataUtils.clearList(folderList);
        DataUtils.clearList(imageList);
        if (mMediaScanner != null) {
            mMediaScanner.unScanFile();
        }
    }
}
