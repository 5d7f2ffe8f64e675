/*
 * Full-screen pager for a list of images passed in the intent. It opens at a given index, shows a
 * page label and closes on a single tap.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 全屏看图：Bundle 中 "picList"（ArrayList<ImageItem>，本地路径或网络地址）从 "position" 开始翻页显示，
 * 底部显示页码，单击图片关闭。加入 AppManager 页面栈，老师关闭分享截屏时 MainActivity 据此关闭本页。
 */
@ContentView(R.layout.activity_image_pager)
public class ImagePagerActivity extends ImageBaseActivity {

    @ViewInject(R.id.vp_pager)
    HackyViewPager vpPager;

    @ViewInject(R.id.tv_indicator)
    TextView tvIndicator;

    private ArrayList<ImageItem> picList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout from @ContentView and fills vpPager and tvIndicator, which are null
        // before this call.
        x.view().inject(this);
        // The extras must exist and hold "picList"; otherwise this line throws, or the adapter
        // throws later when it counts pages.
        Bundle bd = getIntent().getExtras();
        picList = bd.getParcelableArrayList("picList");
        int position = bd.getInt("position", 0);

        ImagePreViewAdapter adapter = new ImagePreViewAdapter(this, picList);
        adapter.setPhotoViewClickListener(new ImagePreViewAdapter.PhotoViewClickListener() {
            @Override
            public void onPhotoTapListener(View view, float xRatio, float yRatio) {
                finish();
            }
        });
        vpPager.setAdapter(adapter);
        vpPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages are zero-based, so on the third of five images the format gets 3 and 5.
                tvIndicator.setText(getString(R.string.preview_image_count, position + 1, picList.size()));
            }
        });
        vpPager.setCurrentItem(position);
        // The label is set directly so the first page has one, without relying on a page-change
        // callback for it.
        tvIndicator.setText(getString(R.string.preview_image_count, position + 1, picList.size()));
    }
}
