/*
 * Builds a grid of question-number cells in which at most one cell is highlighted, the current
 * question, held in each QuestionModel's isCheck. Tapping a cell that isn't selected marks it,
 * asks the hosting Work2Activity to load that question through getBase64andImage(position), then
 * clears every other cell and redraws. The context must be a Work2Activity, because the click
 * casts it to one. setData must be called before the grid asks for getCount.
 */
package com.brabefen.interactiveclassroom_android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.activity.Work2Activity;
import com.brabefen.interactiveclassroom_android.model.QuestionModel;
import com.brabefen.interactiveclassroom_android.view.NoDoubleClickListener;

import java.util.List;

/**
 * 考试选择题目adapter
 */
public class NumberAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<QuestionModel> optionModels;
    private Context context;

    public NumberAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }


    public void setData(List<QuestionModel> optionModels) {
        this.optionModels = optionModels;
    }

    @Override
    public int getCount() {
        return optionModels.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the QuestionModel.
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
            convertView = layoutInflater.inflate(R.layout.item_number, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item = (TextView) convertView.findViewById(R.id.tv_no);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A checked cell uses the green frame with green text, and any other uses the white frame
        // with dark text.
        if (!optionModels.get(position).isCheck) {
            viewHolder.item.setBackground(context.getResources().getDrawable(R.drawable.bg_frame_white));
            viewHolder.item.setTextColor(Color.parseColor("#333333"));
        } else {
            viewHolder.item.setBackground(context.getResources().getDrawable(R.drawable.bg_frame_green));
            viewHolder.item.setTextColor(Color.parseColor("#44e08d"));
        }
        // questionNumber is converted to a string for the label, so it need not match position
        // plus one.
        viewHolder.item.setText(String.valueOf(optionModels.get(position).questionNumber));
        viewHolder.item.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Only a cell that wasn't already selected triggers getBase64andImage. Tapping the
                // current question just redraws.
                if (!optionModels.get(position).isCheck) {
                    optionModels.get(position).isCheck = true;
                    ((Work2Activity) context).getBase64andImage(position);
                }

                if (optionModels.get(position).isCheck) {
                    // Clearing every other position leaves exactly the tapped cell checked. For
                    // example, with 2 checked, tapping 5 checks 5 and unchecks 2.
                    for (int i = 0; i < optionModels.size(); i++) {
                        if (i != position) {
                            optionModels.get(i).isCheck = false;
                        }
                    }
                }

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView item;
    }
}
