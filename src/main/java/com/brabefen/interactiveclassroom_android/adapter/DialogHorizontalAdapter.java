/*
 * Shows each OptionModel as a key-labelled button and keeps the answer state in each model's
 * isCheck flag. In normal mode, a tap toggles isCheck, and single-select clears every other option
 * before notifyDataSetChanged redraws. When end is set, or isShow is on for one pass, highlighting
 * follows the result string instead: an option is highlighted if result contains its key, and that
 * option is also marked checked. setData must be called before the list asks for getCount.
 */
package com.brabefen.interactiveclassroom_android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.model.OptionModel;

import java.util.List;

public class DialogHorizontalAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<OptionModel> optionModels;
    private Context context;
    /**
     * When end is true, taps are ignored and highlighting always comes from result.
     */
    private boolean end;
    private String result = "";
    /**
     * A one-shot flag: getView clears it when result is blank, or once the last position has been
     * bound.
     */
    private boolean isShow = false;
    private boolean isMultiple;

    /**
     * result is the answer text matched against option keys. It may be null, and a null result
     * highlights nothing.
     */
    public DialogHorizontalAdapter(Context context, boolean end, String result) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.end = end;
        this.result = result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void setIsMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
    }

    public void setData(List<OptionModel> optionModels) {
        this.optionModels = optionModels;
    }

    @Override
    public int getCount() {
        return optionModels.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the OptionModel.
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
            convertView = layoutInflater.inflate(R.layout.item_select, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item = (TextView) convertView.findViewById(R.id.item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Base styling comes from isCheck: gradient oval with white text when checked, gray ring
        // with dark text when not.
        if (!optionModels.get(position).isCheck) {
            viewHolder.item.setBackground(context.getResources().getDrawable(R.drawable.ring_gray));
            viewHolder.item.setTextColor(Color.parseColor("#333333"));
        } else {
            viewHolder.item.setBackground(context.getResources().getDrawable(R.drawable.oval_gradient));
            viewHolder.item.setTextColor(Color.parseColor("#ffffff"));
        }
        // This result pass draws over the isCheck styling. For result "AC" and keys A, B, C, D, A
        // and C are drawn highlighted and set checked. B and D are drawn gray, but their isCheck
        // flags are not changed.
        if (end || isShow) {
            if (StringUtils.isBlank(result)) {
                isShow = false;
            }
            // contains matches substrings, so a key of "A" matches anywhere in a result such as
            // "BA".
            if (result == null || !result.contains(optionModels.get(position).optionKey)) {
                viewHolder.item.setBackground(context.getResources().getDrawable(R.drawable.ring_gray));
                viewHolder.item.setTextColor(Color.parseColor("#333333"));
            } else {
                optionModels.get(position).isCheck = true;
                viewHolder.item.setBackground(context.getResources().getDrawable(R.drawable.oval_gradient));
                viewHolder.item.setTextColor(Color.parseColor("#ffffff"));
            }
            // Binding the last row ends an isShow pass. Later redraws, with end false, fall back
            // to isCheck, and the matched options keep isCheck true.
            if (position == optionModels.size() - 1) {
                isShow = false;
            }
        }
        viewHolder.item.setText(optionModels.get(position).optionKey);
        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap flips the tapped option first.
                if (!end) {
                    optionModels.get(position).isCheck = !optionModels.get(position).isCheck;
                    // Only switching an option on clears the others when single-select. With B
                    // checked, tapping A leaves A checked and B cleared, and tapping A again
                    // leaves nothing checked.
                    if (optionModels.get(position).isCheck&&!isMultiple) {
                        for (int i = 0; i < optionModels.size(); i++) {
                            if (i != position) {
                                optionModels.get(i).isCheck = false;
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView item;
    }
}
