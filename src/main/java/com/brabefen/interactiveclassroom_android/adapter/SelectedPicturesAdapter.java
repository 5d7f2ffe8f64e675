/*
 * Shows a grid of picked images. When the first item has a null path, it is an add tile drawn with
 * icon_p, with no delete button and no preview on tap. isModify switches the delete buttons. A
 * delete asks for confirmation, then removes that item from the shared list and redraws. Tapping a
 * real image opens ImagePagerActivity on a copy of the list without the add tile, with the
 * position shifted to match. setData must be called before the grid asks for getCount.
 */
package com.brabefen.interactiveclassroom_android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageDisplayUtils;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImageItem;
import com.brabefen.interactiveclassroom_android.utils.imagepicker.ImagePagerActivity;
import com.brabefen.interactiveclassroom_android.view.CustomDialogChoice;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 选择的照片adapter
 */

public class SelectedPicturesAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<ImageItem> imageItems;
    /**
     * When false, every delete button is hidden. When true, they show, except on the add tile.
     */
    private boolean modify;

    public SelectedPicturesAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setData(List<ImageItem> imageItems) {
        this.imageItems = imageItems;
    }

    @Override
    public int getCount() {
        return imageItems.size();
    }

    /**
     * A plain setter despite its name. The grid shows the change at its next redraw.
     */
    public void isModify(boolean modify) {
        this.modify = modify;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_picture_select, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The item is captured at bind time so the delete dialog removes the image that was shown
        // on this cell.
        final ImageItem item = imageItems.get(position);
        if (!modify) {
            viewHolder.delete.setVisibility(View.GONE);
        } else {
            viewHolder.delete.setVisibility(View.VISIBLE);
        }
        // The add-tile check runs after the modify check, so the tile never shows a delete button
        // even when modify is true.
        if (position == 0 && imageItems.get(position).path == null) {
            viewHolder.image.setImageResource(R.drawable.icon_p);
            viewHolder.delete.setVisibility(View.GONE);
        } else {
            ImageDisplayUtils.display(viewHolder.image, item.path, R.drawable.default_image);
        }
        viewHolder.delete.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showDialog(item);
            }
        });
        viewHolder.image.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (!(position == 0 && imageItems.get(position).path == null)) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    Bundle bundle = null;
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    // The copy lets the add tile be dropped for the pager without touching the
                    // adapter's own list.
                    ArrayList<ImageItem> temp = new ArrayList<ImageItem>();
                    temp.addAll(imageItems);
                    int postion=position;
                    // The shift depends on whether item 0 is the add tile. For [tile, img1, img2],
                    // tapping position 2 sends [img1, img2] with position 1.
                    if(imageItems.get(0).path==null){
                        temp.remove(0);
                        postion=position-1;
                    }
                    bundle.putParcelableArrayList("picList", temp);
                    bundle.putInt("position", postion);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });
        return convertView;

    }

    private void showDialog(final ImageItem item) {
        CustomDialogChoice.Builder builder = new CustomDialogChoice.Builder(context);
        builder.setMessage("您确定删除此图片？");
        builder.setimgTitle(R.drawable.pic_wenxintishi);
        builder.setIsShowClose(false);
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List.remove(Object) drops the first element equal to item. notifyDataSetChanged
                // then rebinds the positions.
                imageItems.remove(item);
                notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Choosing 否 only closes the dialog and leaves the list unchanged.
        builder.create().show();
    }

    private class ViewHolder {
        @ViewInject(R.id.image)
        ImageView image;
        @ViewInject(R.id.delete)
        ImageView delete;

        public ViewHolder(View view) {
            // Injection fills image and delete from their @ViewInject ids inside this cell's view.
            x.view().inject(this, view);
        }
    }
}
