/*
 * Shows a swipeable full-screen preview of the images passed in the intent extras, starting at a
 * given index, and lets the user select or deselect the visible image in the shared ImagePicker
 * singleton. Each page change updates the counter text and syncs the checkbox with the picker's
 * selection state. A checkbox click adds or removes the current item, subject to the picker's
 * selection limit, then refreshes the OK button count and, in original-image mode, the total size
 * label. Tapping a photo shows or hides both bars and switches the system UI flags. OK finishes
 * with RESULT_OK, while back finishes without setting a result.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 图片预览
 */
@ContentView(R.layout.activity_img_preview)
public class ImagePreViewActivity extends ImageBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    @ViewInject(R.id.content)
    RelativeLayout content;

    @ViewInject(R.id.topBar)
    View topBar;

    @ViewInject(R.id.btn_back)
    ImageView btnBack;

    @ViewInject(R.id.tv_des)
    TextView tvDes;

    @ViewInject(R.id.btn_del)
    ImageView btnDel;

    @ViewInject(R.id.vp_preview)
    HackyViewPager vpPreview;

    @ViewInject(R.id.cb_origin)
    CheckBox cbOrigin;

    @ViewInject(R.id.bottom_bar)
    RelativeLayout bottomBar;

    @ViewInject(R.id.cb_check)
    CheckBox cbCheck;

    @ViewInject(R.id.btn_ok)
    Button btnOk;

    private ImagePicker imagePicker;
    private ArrayList<ImageItem> imgItems;
    private ImagePreViewAdapter adapter;
    private int mPosition;
    private int limitNum;
    private Context mContext;
    private Boolean isUseOriginalImg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        x.view().inject(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
        // The top bar is pushed down by the status bar height so it stays clear of the status bar
        // when the content is drawn behind it.
        params.topMargin = MeasureUtils.getStatusHeight(this);   //沉浸
        topBar.setLayoutParams(params);
        imagePicker = ImagePicker.getInstance();
        // This must be read before initView, because initView uses it to decide whether the
        // original-size checkbox appears.
        isUseOriginalImg = imagePicker.isUseOriginalImg();
        initView();

        // The counter is 1-based: starting at index 2 of 5 images passes 3 and 5 to the format
        // string.
        tvDes.setText(getString(R.string.preview_image_count, mPosition + 1, imgItems.size()));
        adapter = new ImagePreViewAdapter(this, imgItems);
        vpPreview.setAdapter(adapter);
        vpPreview.addOnPageChangeListener(this);
        vpPreview.setCurrentItem(mPosition);
        vpPreview.setPageMargin(0);                 //设置ViewPager左右页之间的间距
        // Three pages on each side of the current one stay alive, so short swipes do not reload
        // images.
        vpPreview.setOffscreenPageLimit(3);         //设置要缓存的页面数量
        adapter.setPhotoViewClickListener(photoViewClickListener);
        cbCheck.setOnClickListener(this);

        // Only the checked case is set here; otherwise the checkbox keeps its layout default.
        if (imagePicker.isSelect(imgItems.get(mPosition))) {
            cbCheck.setChecked(true);
        }
        limitNum = imagePicker.getSelectLimit();
        // Shows the picker-wide selected count against the limit; for example, 2 selected with a
        // limit of 9 passes 2 and 9.
        btnOk.setText(getString(R.string.select_complete, imagePicker.getSelectImageCount(), limitNum));
        setListener();
    }

    private void initView() {
        Bundle bd = getIntent().getExtras();
        // The position and list come from the launching intent, and every later lookup indexes
        // imgItems with mPosition.
        mPosition = bd.getInt("selectPosition", -1);//获取当前预览位置
        imgItems = bd.getParcelableArrayList("imageItemList");//所有图片的集合
        boolean isPreviewSelected = bd.getBoolean("isSelectedPreview", false);//这是判断是预览的图片还是选中的图片
        // When previewing already-selected images the original-size option is hidden, whatever the
        // picker setting.
        if (isPreviewSelected) {
            cbOrigin.setVisibility(View.GONE);
        } else {
            //判断是否使用原图
            if (isUseOriginalImg) {
                cbOrigin.setVisibility(View.VISIBLE);
                getImgsSize();
            } else {
                cbOrigin.setVisibility(View.GONE);
            }
        }
    }

    private void setListener() {
        btnBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tvDes.setText(getString(R.string.preview_image_count, position + 1, imgItems.size()));
        // Storing the new index makes later checkbox clicks in doAddImg act on the page now
        // visible.
        mPosition = position;
        if (imagePicker.isSelect(imgItems.get(mPosition))) {
            cbCheck.setChecked(true);
        } else {
            cbCheck.setChecked(false);
        }

    }

    ImagePreViewAdapter.PhotoViewClickListener photoViewClickListener = new ImagePreViewAdapter.PhotoViewClickListener() {
        @Override
        public void onPhotoTapListener(View view, float xRatio, float yRatio) {
            // The bottom bar's visibility serves as the shown or hidden state for both bars, which
            // are always toggled together.
            if (bottomBar.getVisibility() == View.GONE) {
                topBar.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.top_in));
                bottomBar.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // These flags are only available from API 16, hence the version check.
                    content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            } else {
                topBar.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.top_out));
                bottomBar.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }

            }
        }

    };

    /**
     * Adds up the byte sizes of the picker's selected images, not the previewed list, and shows
     * the formatted total; for example, two selected items of 1,500,000 bytes give 3,000,000
     * before formatting.
     */
    private void getImgsSize() {
        int size = 0;
        List<ImageItem> sList = imagePicker.getSelectedImages();
        for (ImageItem imgItem : sList) {
            size += imgItem.size;
        }
        String fileSize = Formatter.formatFileSize(this, size);
        cbOrigin.setText(getString(R.string.origin_size, fileSize));
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // The views are told apart by id; the checkbox, OK and back views are the ones registered
        // with this listener.
        switch (v.getId()) {
            case R.id.cb_check:
                doAddImg();
                break;
            case R.id.btn_ok:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * A click has already toggled the checkbox when this runs, so isChecked() gives the state the
     * user asked for.
     */
    private void doAddImg() {
        ImageItem imgItem = imgItems.get(mPosition);
        // With limit 9 and 9 already selected, checking another image shows the limit toast and
        // unticks the box instead of adding.
        boolean cbIsCheck = cbCheck.isChecked();
        //没有选择改为false
        if (!cbIsCheck) {
            //数量减一
            imagePicker.removeImageItem(imgItem);
        } else if (limitNum <= imagePicker.getSelectImageCount()) {//最多选取limitNum张
            ToastUtil.showShortMessage(this, getString(R.string.select_limit, limitNum));
            cbCheck.setChecked(false);
        } else {
            imagePicker.addImageItem(imgItem);
        }
        // The size label is only recomputed when it can be shown, that is, in original-image mode.
        if (isUseOriginalImg) {
            getImgsSize();
        }
        btnOk.setText(getString(R.string.select_complete, imagePicker.getSelectImageCount(), limitNum));
    }
}
