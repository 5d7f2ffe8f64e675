/*
 * Supplies images for Html.fromHtml into a TextView. Each <img> source gets an empty placeholder
 * drawable at once, and the real picture is loaded in the background through xUtils. When it
 * arrives, it is scaled to fit the text width, stored in the placeholder, and the TextView's text
 * is set again so the line is laid out at the new size. Load errors and cancellations leave the
 * placeholder at zero size.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Html中的<img>：先返回空占位，图片异步加载后按TextView宽度等比缩放并刷新文字
 */
public class MImageGetter implements Html.ImageGetter {

    private final TextView textView;
    private final Context context;

    public MImageGetter(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        // This object is returned before the load finishes, so the span holds it and only its
        // contents and bounds change later.
        final UrlDrawable urlDrawable = new UrlDrawable(context);
        x.image().loadDrawable(source, ImageOptions.DEFAULT, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                int width = result.getIntrinsicWidth();
                int height = result.getIntrinsicHeight();
                // The space actually available for content is the view width minus both total
                // paddings. It is zero or less before the view has been laid out.
                int maxWidth = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
                // Shrinks only wide images and keeps their aspect ratio. For example, 1200x800
                // with maxWidth 600 becomes 600x400 (800*600/1200). When maxWidth is not positive,
                // the intrinsic size is kept.
                if (maxWidth > 0 && width > maxWidth) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                result.setBounds(0, 0, width, height);
                urlDrawable.drawable = result;
                // The span measures the placeholder, not the inner drawable, so both get the same
                // bounds.
                urlDrawable.setBounds(0, 0, width, height);
                // 重新设置文字，让图片所在行按新尺寸排版
                textView.setText(textView.getText());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
        return urlDrawable;
    }

    /**
     * 占位图：加载完成前大小为0，完成后画加载到的图片
     */
    private static class UrlDrawable extends BitmapDrawable {
        private Drawable drawable;

        UrlDrawable(Context context) {
            // A null bitmap gives the placeholder no content of its own, and its bounds stay empty
            // until onSuccess sets them.
            super(context.getResources(), (Bitmap) null);
        }

        @Override
        public void draw(Canvas canvas) {
            // Before loading completes nothing is drawn.
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
