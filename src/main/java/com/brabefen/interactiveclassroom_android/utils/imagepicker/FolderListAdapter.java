/*
 * Binds the image folders shown in the folder-switching popup, one row per folder with its name,
 * image count, cover image and a check mark on the selected row. The selected index lives in this
 * adapter: the hosting screen sets it on a row click and reads it back to scroll the popup near
 * the current folder. getItemViewHeight inflates a throwaway row so the host can size the popup
 * before any row is shown.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.adapter.BaseListAdapter;

public class FolderListAdapter extends BaseListAdapter<ImageFolder> {

    /**
     * Starts at 0, so the first folder is marked, matching the host screen, which shows the first
     * folder first.
     */
    private int lastSelected = 0;


    public FolderListAdapter(Activity context) {
        super(context);
    }

    public int getItemViewHeight() {
        View cateItem = inflater.inflate(R.layout.adapter_folder_list_item, null);
        // Measure specs of 0 are UNSPECIFIED, so this gives the row's natural height without
        // needing a parent.
        cateItem.measure(0, 0);
        return cateItem.getMeasuredHeight();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_folder_list_item, null);
            holder = new ViewHolder();

            holder.ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.tvImageCount = (TextView) convertView.findViewById(R.id.tv_image_count);
            holder.tvFolderName = (TextView) convertView.findViewById(R.id.tv_folder_name);
            holder.ivFolderCheck = (ImageView) convertView.findViewById(R.id.iv_folder_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageFolder folder = mList.get(position);
        holder.tvFolderName.setText(folder.name);
        holder.tvImageCount.setText(mContext.getString(R.string.folder_image_count, folder.images.size()));
        ImageDisplayUtils.display(holder.ivCover, folder.cover.path,R.drawable.default_image);

        if (lastSelected == position) {
            holder.ivFolderCheck.setVisibility(View.VISIBLE);
        } else {
            holder.ivFolderCheck.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }


    static class ViewHolder {
        ImageView ivCover;
        TextView tvFolderName;
        TextView tvImageCount;
        ImageView ivFolderCheck;
    }

    public void setSelectIndex(int i) {
        // Re-selecting the current row returns early and avoids a full redraw.
        if (lastSelected == i) return;

        lastSelected = i;
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return lastSelected;
    }


}
