/*
 * A RecyclerView adapter that puts the subclass's content rows first and can add one trailing
 * footer row reading "no more". Item count, view type, holder creation and binding all treat
 * position mList.size() as the footer. Every other position goes to the subclass's abstract
 * methods. setList replaces the data and redraws everything.
 */
package com.brabefen.interactiveclassroom_android.view.recycleview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 带底部栏的RecyclerView适配器：子类给出内容项，useFooter()为true时最后多一行“没有更多了”
 */
public abstract class FooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The footer's view type. A subclass's getContentItemType must never return Integer.MIN_VALUE,
     * or that content row would be built as a footer.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    protected LayoutInflater inflater;
    /**
     * Starts empty so the count is valid before setList is called.
     */
    protected List<T> mList = new ArrayList<>();

    public FooterAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<T> list) {
        // The caller's list itself is kept, not a copy. Later changes to it appear only after
        // another notify call.
        mList = list;
        notifyDataSetChanged();
    }

    public abstract boolean useFooter();

    public abstract RecyclerView.ViewHolder onCreateContentItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindContentItemView(RecyclerView.ViewHolder holder, int position);

    public abstract int getContentItemType(int position);

    @Override
    public int getItemCount() {
        // For example, five items with the footer enabled give six rows, positions 0 to 5.
        return mList.size() + (useFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With five items, position 5 is the footer. Without the footer that position is never
        // requested.
        return position == mList.size() ? TYPE_FOOTER : getContentItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setGravity(Gravity.CENTER);
            // The padding values are raw pixels, not dp.
            footer.setPadding(0, 24, 0, 24);
            footer.setText("没有更多了");
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the footer
            // view.
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return onCreateContentItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer has no data to bind, so its position is skipped.
        if (position < mList.size()) {
            onBindContentItemView(holder, position);
        }
    }
}
