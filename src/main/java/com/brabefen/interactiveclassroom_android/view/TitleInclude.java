/*
 * Binds the left button, title and right button of the included title bar to fields, using xUtils
 * injection on the activity's window. It offers setters for each of them. Each setter that shows a
 * button also makes it visible, and the right one can be hidden again.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabefen.baselibrary.utils.ImageUtils;
import com.brabefen.interactiveclassroom_android.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 标题栏：操作页面布局里include的include_title（左按钮、标题、右按钮）
 */
public class TitleInclude {

    @ViewInject(R.id.ic_left)
    public ImageView ic_left;

    @ViewInject(R.id.tv_title_name)
    public TextView tv_title_name;

    @ViewInject(R.id.ic_right)
    public ImageView ic_right;

    public TitleInclude(Activity activity) {
        // The ids are looked up under the decor view, so the title layout must already be part of
        // the activity's content when this is constructed.
        x.view().inject(this, activity.getWindow().getDecorView());
    }

    public void setTitle(String title) {
        tv_title_name.setText(title);
    }

    /**
     * Both left-button setters make the button visible, because the included layout may start with
     * it hidden.
     */
    public void setBtnLeft(int resId) {
        ic_left.setImageResource(resId);
        ic_left.setVisibility(View.VISIBLE);
    }

    /**
     * 左按钮显示网络图片（圆形头像），地址为空或加载失败时显示defaultRes
     */
    public void setBtnLeft(String url, int defaultRes) {
        ImageUtils.display(ic_left, url, true, defaultRes);
        ic_left.setVisibility(View.VISIBLE);
    }

    public void setBtnRight(int resId) {
        ic_right.setImageResource(resId);
        ic_right.setVisibility(View.VISIBLE);
    }

    public void hideBtnRight() {
        // GONE also removes the button's space from the title bar layout.
        ic_right.setVisibility(View.GONE);
    }

    public void setBtnLeftOnclick(View.OnClickListener listener) {
        ic_left.setOnClickListener(listener);
    }

    public void setBtnRightOnclick(View.OnClickListener listener) {
        ic_right.setOnClickListener(listener);
    }
}
