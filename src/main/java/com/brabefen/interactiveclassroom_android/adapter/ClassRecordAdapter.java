/*
 * Builds the RecyclerView rows for ClassRecordModel items on top of FooterAdapter, with the footer
 * turned on and a single content view type, 0. Each row inflates item_class_record, and xUtils
 * injects its date TextView. Binding is empty, so rows show the layout's default content whatever
 * the data.
 */
package com.brabefen.interactiveclassroom_android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.model.ClassRecordModel;
import com.brabefen.interactiveclassroom_android.view.recycleview.FooterAdapter;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ClassRecordAdapter extends FooterAdapter<ClassRecordModel> {
    public ClassRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean useFooter() {
        // Returning true asks FooterAdapter to add its footer after the content rows.
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_class_record, parent, false);
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindContentItemView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getContentItemType(int position) {
        return 0;
    }

    private class ActionViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.date)
        TextView tvDate;

        public ActionViewHolder(View itemView) {
            super(itemView);
            // Injection fills tvDate from the @ViewInject id inside this row view.
            x.view().inject(this, itemView);
        }
    }


}
