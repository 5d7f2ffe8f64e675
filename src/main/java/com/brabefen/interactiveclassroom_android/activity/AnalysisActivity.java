/*
 * Shows an answer analysis passed in by Intent: HTML text rendered into a TextView with inline
 * images, plus a horizontal strip of attached pictures. onCreate reads both extras and renders the
 * text only when it is non-blank. It also wires a Handler into the text's movement method; when
 * that Handler gets a message with what 200, the image spans it carries are opened in
 * ImagePagerActivity. The title bar offers only a back button.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.view.HorizontalListView;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.adapter.SelectedPicturesAdapter;
import com.brabefen.interactiveclassroom_android.model.MessageSpan;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePagerActivity;
import com.brabefen.interactiveclassroom_android.view.LinkMovementMethodExt;
import com.brabefen.interactiveclassroom_android.view.MImageGetter;
import com.brabefen.interactiveclassroom_android.view.TitleInclude;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_analysis)
public class AnalysisActivity extends BaseActivity {
    @ViewInject(R.id.analypictures)
    HorizontalListView analypictures;

    @ViewInject(R.id.tv_msg)
    TextView tv_msg;
    SelectedPicturesAdapter analyPicturesAdapter;
    private ArrayList<ImageItem> analyImageItems;
    private String analysisText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts empty so the adapter below still gets a list when the Intent has no
        // analyImageItems extra.
        analyImageItems = new ArrayList<>();
        if (getIntent().hasExtra("analyImageItems"))
            analyImageItems = getIntent().getParcelableArrayListExtra("analyImageItems");
        analysisText = getIntent().getStringExtra("analysisText");
        if (!StringUtils.isBlank(analysisText)) {
            tv_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
            tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
            // Html.fromHtml asks MImageGetter for a Drawable for each img tag; no tag handler is
            // passed.
            tv_msg.setText(Html.fromHtml(analysisText, new MImageGetter(tv_msg, getApplicationContext()), null));

            // Created on the UI thread, so handleMessage runs there and can start an activity
            // directly; it is handed to LinkMovementMethodExt below together with ImageSpan.class.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 200) {
                        // msg.obj must be a MessageSpan whose getObj() is an Object[], or the
                        // casts throw ClassCastException; elements that are not ImageSpan are
                        // skipped, and if none remain nothing is opened.
                        MessageSpan ms = (MessageSpan) msg.obj;
                        Object[] spans = (Object[]) ms.getObj();
                        ArrayList<ImageItem> imageItems = new ArrayList<>();
                        // Each ImageSpan found adds its source to the list. The pager is started
                        // once with all of them, opening at position 0.
                        for (Object span : spans) {
                            if (span instanceof ImageSpan) {
                                imageItems.add(new ImageItem(((ImageSpan) span).getSource(), ""));
                            }
                        }
                        if (imageItems.size() > 0) {
                            Intent intent = new Intent(getApplicationContext(), ImagePagerActivity.class);
                            Bundle bd = null;
                            if (bd == null) {
                                bd = new Bundle();
                            }
                            bd.putParcelableArrayList("picList", imageItems);
                            bd.putInt("position", 0);
                            intent.putExtras(bd);
                            startActivity(intent);
                        }
                    }
                }
            };
            tv_msg.setMovementMethod(LinkMovementMethodExt.getInstance(handler, ImageSpan.class));
        }

        analyPicturesAdapter = new SelectedPicturesAdapter(me);
        analyPicturesAdapter.isModify(false);
        analyPicturesAdapter.setData(analyImageItems);
        analypictures.setAdapter(analyPicturesAdapter);
        initTitle();
    }

    /**
     * Called after the views are filled; the left button closes this screen and the right button
     * is hidden.
     */
    public void initTitle() {
        TitleInclude includeBack = new TitleInclude(me);
        includeBack.setTitle("解析答案");
        includeBack.setBtnLeft(R.drawable.btn_nav_back_selector);
        includeBack.hideBtnRight();
        includeBack.setBtnLeftOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
