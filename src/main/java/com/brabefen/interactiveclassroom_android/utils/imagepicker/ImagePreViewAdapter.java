/*
 * Supplies one full-image page per ImageItem to a ViewPager. It turns single taps into a callback
 * carrying the tap position as a fraction of the view size.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brabefen.interactiveclassroom_android.R;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 大图翻页的适配器：每页一张完整显示的图片，单击图片回调 PhotoViewClickListener
 * （坐标为点击处在图片控件中的比例，0~1）。
 */
public class ImagePreViewAdapter extends PagerAdapter {

    private Activity mActivity;
    private ArrayList<ImageItem> images;
    private PhotoViewClickListener listener;
    /**
     * Shared by all pages: the whole image is fitted and centred, with default_image shown while
     * it loads or if it fails.
     */
    private ImageOptions options = new ImageOptions.Builder()
            .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            .setLoadingDrawableId(R.drawable.default_image)
            .setFailureDrawableId(R.drawable.default_image)
            .build();

    public ImagePreViewAdapter(Activity activity, ArrayList<ImageItem> images) {
        this.mActivity = activity;
        this.images = images;
    }

    public void setPhotoViewClickListener(PhotoViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page gets a fresh ImageView; nothing is recycled, and destroyItem removes the view.
        final ImageView imageView = new ImageView(mActivity);
        final GestureDetector detector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event must be claimed. Otherwise the touch listener returns false on
                // ACTION_DOWN, the view receives no further events, and no tap is ever detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    // For example, a tap at x=270 in a 1080-px-wide view gives 0.25.
                    listener.onPhotoTapListener(imageView, e.getX() / imageView.getWidth(), e.getY() / imageView.getHeight());
                }
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        x.image().bind(imageView, images.get(position).path, options);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view itself is the page key, which isViewFromObject compares by identity.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface PhotoViewClickListener {
        void onPhotoTapListener(View view, float xRatio, float yRatio);
    }
}
