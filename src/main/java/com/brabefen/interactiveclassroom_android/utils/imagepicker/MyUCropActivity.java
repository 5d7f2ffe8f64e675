/*
 * Hosts a uCrop crop view. It configures the view's gestures, overlay, aspect ratio and output
 * limits from intent extras, loads the image from an input Uri and, when the user confirms, writes
 * the cropped image to an output Uri and returns it through setResult. onCreate injects views,
 * wires the title buttons, fetches the inner crop and overlay views and only then reads the
 * intent, because the option setters call those views. A missing Uri, a load failure or a crop
 * failure each set UCrop.RESULT_ERROR with the throwable under the Error extra and then finish the
 * activity.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Activity that crops an image with {@link UCropView} and returns the result.
 */
@ContentView(R.layout.activity_ucrop)
public class MyUCropActivity extends AppCompatActivity {

    @ViewInject(R.id.btn_left)
    ImageView btnLeft;

    @ViewInject(R.id.btn_right)
    TextView btnRight;

    @ViewInject(R.id.ucrop)
    UCropView mUCropView;

    private GestureCropImageView mGestureCropImageView;
    private OverlayView mOverlayView;

    /**
     * These defaults (JPEG at quality 90) apply when the caller supplies no compression extras.
     */
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    public static final int DEFAULT_COMPRESS_QUALITY = 90;

    private Bitmap.CompressFormat mCompressFormat = DEFAULT_COMPRESS_FORMAT;
    private int mCompressQuality = DEFAULT_COMPRESS_QUALITY;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        final Intent intent = getIntent();

        initTitle();
        initiateRootViews();
        // This must follow initiateRootViews, since setImageData and processOptions use
        // mGestureCropImageView and mOverlayView.
        setImageData(intent);
    }

    /**
     * This method extracts all data from the incoming intent and setups views properly.
     */
    private void setImageData(@NonNull Intent intent) {
        Uri inputUri = intent.getParcelableExtra("com.brabefen.interactiveclassroom_android.InputUri");
        Uri outputUri = intent.getParcelableExtra("com.brabefen.interactiveclassroom_android.OutputUri");
        Uri inputUri1 = intent.getExtras().getParcelable("com.brabefen.interactiveclassroom_android.InputUri");
        Uri outputUri1 = intent.getExtras().getParcelable("com.brabefen.interactiveclassroom_android.OutputUri");
        // Options are applied before the image Uri is set, so the view is configured when it
        // receives the image.
        processOptions(intent);

        // Both Uris are required; if either is missing, the result is an error wrapping a
        // NullPointerException with a localized message, and the activity closes.
        if (inputUri != null && outputUri != null) {
            try {
                mGestureCropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                setResultError(e);
                finish();
            }
        } else {
            setResultError(new NullPointerException(getString(R.string.ucrop_error_input_data_is_absent)));
            finish();
        }
    }

    /**
     * This method extracts the crop options from the incoming intent
     * and setups {@link OverlayView} and {@link GestureCropImageView} properly.
     */
    @SuppressWarnings("deprecation")
    private void processOptions(@NonNull Intent intent) {
        // Bitmap compression options
        String compressionFormatName = intent.getStringExtra("com.brabefen.interactiveclassroom_android.CompressionFormatName");
        Bitmap.CompressFormat compressFormat = null;
        if (!TextUtils.isEmpty(compressionFormatName)) {
            // valueOf must match an enum constant name exactly, such as "PNG" or "JPEG"; any other
            // non-empty name throws IllegalArgumentException.
            compressFormat = Bitmap.CompressFormat.valueOf(compressionFormatName);
        }
        mCompressFormat = (compressFormat == null) ? DEFAULT_COMPRESS_FORMAT : compressFormat;

        // Quality is passed through as given and falls back to 90 when the extra is absent.
        mCompressQuality = intent.getIntExtra("com.brabefen.interactiveclassroom_android.CompressionQuality", DEFAULT_COMPRESS_QUALITY);

        // Gestures options
        mGestureCropImageView.setMaxBitmapSize(intent.getIntExtra("com.brabefen.interactiveclassroom_android.MaxBitmapSize", CropImageView.DEFAULT_MAX_BITMAP_SIZE));
        // The max scale multiplier limits how far the user can zoom relative to the fitted image;
        // the library default applies when the extra is absent.
        mGestureCropImageView.setMaxScaleMultiplier(intent.getFloatExtra("com.brabefen.interactiveclassroom_android.MaxScaleMultiplier", CropImageView.DEFAULT_MAX_SCALE_MULTIPLIER));
        mGestureCropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra("com.brabefen.interactiveclassroom_android.ImageToCropBoundsAnimDuration", CropImageView.DEFAULT_IMAGE_TO_CROP_BOUNDS_ANIM_DURATION));

        // Crop image view options
        mOverlayView.setFreestyleCropEnabled(intent.getBooleanExtra("com.brabefen.interactiveclassroom_android.FreeStyleCrop", false));

        // The single-argument Resources.getColor is deprecated, which is what the SuppressWarnings
        // annotation on this method covers.
        mOverlayView.setDimmedColor(intent.getIntExtra("com.brabefen.interactiveclassroom_android.DimmedLayerColor", getResources().getColor(R.color.ucrop_color_default_dimmed)));
        mOverlayView.setCircleDimmedLayer(intent.getBooleanExtra("com.brabefen.interactiveclassroom_android.CircleDimmedLayer", false));

        mOverlayView.setShowCropFrame(intent.getBooleanExtra("com.brabefen.interactiveclassroom_android.ShowCropFrame", true));
        mOverlayView.setCropFrameColor(intent.getIntExtra("com.brabefen.interactiveclassroom_android.CropFrameColor", getResources().getColor(R.color.ucrop_color_default_crop_frame)));
        mOverlayView.setCropFrameStrokeWidth(intent.getIntExtra("com.brabefen.interactiveclassroom_android.CropFrameStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));

        mOverlayView.setShowCropGrid(intent.getBooleanExtra("com.brabefen.interactiveclassroom_android.ShowCropGrid", true));
        // Grid rows and columns fall back to the overlay's own default counts.
        mOverlayView.setCropGridRowCount(intent.getIntExtra("com.brabefen.interactiveclassroom_android.CropGridRowCount", OverlayView.DEFAULT_CROP_GRID_ROW_COUNT));
        mOverlayView.setCropGridColumnCount(intent.getIntExtra("com.brabefen.interactiveclassroom_android.CropGridColumnCount", OverlayView.DEFAULT_CROP_GRID_COLUMN_COUNT));
        mOverlayView.setCropGridColor(intent.getIntExtra("com.brabefen.interactiveclassroom_android.CropGridColor", getResources().getColor(R.color.ucrop_color_default_crop_grid)));
        mOverlayView.setCropGridStrokeWidth(intent.getIntExtra("com.brabefen.interactiveclassroom_android.CropGridStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));

        // 获取宽高比Aspect ratio options
        float aspectRatioX = intent.getFloatExtra("com.brabefen.interactiveclassroom_android.AspectRatioX", 0.0F);
        float aspectRatioY = intent.getFloatExtra("com.brabefen.interactiveclassroom_android.AspectRatioY", 0.0F);

        int aspectRationSelectedByDefault = intent.getIntExtra("com.brabefen.interactiveclassroom_android.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra("com.brabefen.interactiveclassroom_android.AspectRatioOptions");

        // Explicit X and Y take priority: 16 and 9 give a target ratio of about 1.778. Otherwise
        // the list entry at the default index is used; with entries 1:1 and 4:3 and index 1, the
        // ratio is 4/3, about 1.333. Otherwise the image keeps its own ratio.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRationSelectedByDefault < aspectRatioList.size()) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioX() /
                    aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioY());
        } else {
            mGestureCropImageView.setTargetAspectRatio(CropImageView.SOURCE_IMAGE_ASPECT_RATIO);
        }

        // Result bitmap max size options
        int maxSizeX = intent.getIntExtra("com.brabefen.interactiveclassroom_android.MaxSizeX", 0);
        int maxSizeY = intent.getIntExtra("com.brabefen.interactiveclassroom_android.MaxSizeY", 0);

        // Output size limits are applied only when both are positive; otherwise the view keeps its
        // own limits.
        if (maxSizeX > 0 && maxSizeY > 0) {
            mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
            mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
        }
    }

    private void initTitle() {
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through onBackPressed without calling setResult, so the caller
                // receives RESULT_CANCELED.
                onBackPressed();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right title button is the confirm action that starts the crop.
                cropAndSaveImage();
            }
        });
    }

    private void initiateRootViews() {
        // The view is looked up again here, and its inner crop and overlay views are stored for
        // all later configuration and cropping.
        mUCropView = (UCropView) findViewById(R.id.ucrop);
        mGestureCropImageView = mUCropView.getCropImageView();
        mOverlayView = mUCropView.getOverlayView();

        // The listener is attached before setImageUri runs, so load success and failure both reach
        // it.
        mGestureCropImageView.setTransformImageListener(mImageListener);
    }

    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            // Once the image has loaded, the crop view fades to full opacity over 300 ms with an
            // accelerating curve.
            mUCropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            // An image that cannot be loaded ends the activity with an error result.
            setResultError(e);
            finish();
        }

        @Override
        public void onRotate(float currentAngle) {

        }

        @Override
        public void onScale(float currentScale) {

        }

    };

    /**
     * Use {@link #mCompressFormat} and {@link #mCompressQuality} to provide bitmap export options.
     */
    private void cropAndSaveImage() {
        // The crop is exported with the format and quality read in processOptions, and the outcome
        // arrives through the callback. On success the activity returns the output Uri, the final
        // aspect ratio and the pixel size; on failure it returns the error.
        mGestureCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, new BitmapCropCallback() {

            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
                setResultUri(resultUri, mGestureCropImageView.getTargetAspectRatio(), imageWidth, imageHeight);
                finish();
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                setResultError(t);
                finish();
            }
        });
    }

    /**
     * The caller reads these extras under the same string keys: output Uri, crop aspect ratio,
     * width and height.
     */
    protected void setResultUri(Uri uri, float resultAspectRatio, int imageWidth, int imageHeight) {
        setResult(RESULT_OK, new Intent()
                .putExtra("com.brabefen.interactiveclassroom_android.OutputUri", uri)
                .putExtra("com.brabefen.interactiveclassroom_android.CropAspectRatio", resultAspectRatio)
                .putExtra("com.brabefen.interactiveclassroom_android.ImageWidth", imageWidth)
                .putExtra("com.brabefen.interactiveclassroom_android.ImageHeight", imageHeight)
        );
    }

    protected void setResultError(Throwable throwable) {
        // Errors use uCrop's RESULT_ERROR code, with the throwable stored under the Error key.
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra("com.brabefen.interactiveclassroom_android.Error", throwable));
    }

}
