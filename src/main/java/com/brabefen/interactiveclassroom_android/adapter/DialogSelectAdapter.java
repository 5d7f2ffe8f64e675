/*
 * Lists OptionModel choices as rows showing a key and its value, with selection stored in each
 * model's isCheck. A tap toggles that flag unless setEnd(true) has locked the list. In
 * single-select mode, set once in the constructor, switching one on clears all others, and
 * notifyDataSetChanged then redraws every row from the flags. setData must be called before the
 * list asks for getCount.
 */
package com.brabefen.interactiveclassroom_android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.model.OptionModel;

import java.util.List;

public class DialogSelectAdapter extends BaseAdapter{
    private LayoutInflater layoutInflater;
    private List<OptionModel> optionModels;
    /**
     * Fixed at construction, this decides whether checking one option clears the rest.
     */
    private boolean isMultiple;
    private Context context;
    /**
     * Defaults to false, so rows stay tappable until setEnd(true).
     */
    private boolean end;
    public DialogSelectAdapter(Context context,boolean isMultiple) {
        layoutInflater = LayoutInflater.from(context);
        this.isMultiple=isMultiple;
        this.context=context;
    }



    public void setData(List<OptionModel> optionModels){
        this.optionModels=optionModels;
    }

    public void setEnd(boolean end){
        this.end=end;
    }

    @Override
    public int getCount() {
        return optionModels.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the OptionModel.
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
            convertView = layoutInflater.inflate(R.layout.item_dialog, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.number = (TextView) convertView.findViewById(R.id.number);
            viewHolder.item = (TextView) convertView.findViewById(R.id.item);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.linear);
            viewHolder.devider = convertView.findViewById(R.id.devider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A checked row gets the gradient background, white key text and a hidden divider. An
        // unchecked row gets the gray-stroked white background, black key and a visible divider.
        // Both branches set all three so recycled rows don't keep the old look.
        if (!optionModels.get(position).isCheck) {
            viewHolder.layout.setBackground(context.getResources().getDrawable(R.drawable.cornor_4_white_gray_strok));
            viewHolder.devider.setVisibility(View.VISIBLE);
            viewHolder.number.setTextColor(Color.BLACK);
        } else {
            viewHolder.layout.setBackground(context.getResources().getDrawable(R.drawable.cornor_4_gradient));
            viewHolder.devider.setVisibility(View.GONE);
            viewHolder.number.setTextColor(Color.WHITE);
        }
        viewHolder.number.setText(optionModels.get(position).optionKey);
        viewHolder.item.setText(optionModels.get(position).optionValue);
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the list is ended, taps change nothing.
                if (!end) {
                    optionModels.get(position).isCheck = !optionModels.get(position).isCheck;
                    // In single-select mode, turning a row on unchecks every other row, and
                    // turning a row off leaves the rest alone. In multi-select mode, each row
                    // toggles on its own.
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
        TextView number;
        TextView item;
        LinearLayout layout;
        View devider;
    }
}
