/*
 * Builds a dialog that lists OptionModel items in a ListView under a title, with an optional
 * confirm button. The Builder setters store values. create() inflates dialog_slelect_list and,
 * only when data was given, builds a new DialogSelectAdapter from the multiple-choice and end
 * flags and attaches it. Unlike the other dialog builders, the confirm button does not dismiss the
 * dialog, so the listener or a call to dismiss() must close it. dismiss, isShow and setNotCancle
 * act on the dialog that create() stored, so they need create() first.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.adapter.DialogSelectAdapter;
import com.brabefen.interactiveclassroom_android.model.OptionModel;

import java.util.List;

public class CustomDialogSelect extends Dialog {

    public CustomDialogSelect(Context context) {
        super(context);
    }

    public CustomDialogSelect(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        /**
         * Passed unchanged to DialogSelectAdapter.setEnd when the adapter is built; its effect
         * lives in that adapter.
         */
        private boolean end = false;
        private Context context;
        private CustomDialogSelect dialog;
        public String title;
        private String yesBtnText;
        private DialogInterface.OnClickListener btnYesClickListener;
        private DialogSelectAdapter adapter;
        private List<OptionModel> mList;
        /**
         * Passed to the DialogSelectAdapter constructor to choose single or multiple selection.
         */
        public boolean isMultiple;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored whenever setData supplied a list, because create() then replaces it with a new
         * adapter. Without a list it is never attached to the ListView either.
         */
        public Builder setAdapter(DialogSelectAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setData(List<OptionModel> mList) {
            this.mList = mList;
            return this;
        }

        public Builder setTitle(String msg) {
            this.title = msg;
            return this;
        }

        public Builder setMultiple(boolean isMultiple) {
            this.isMultiple = isMultiple;
            return this;
        }

        public Builder setEnd(boolean isEnd) {
            this.end = isEnd;
            return this;
        }

        public Builder setPositiveButton(String yesBtnText,
                                         DialogInterface.OnClickListener listener) {
            this.yesBtnText = yesBtnText;
            this.btnYesClickListener = listener;
            return this;
        }

        public CustomDialogSelect create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new CustomDialogSelect(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_slelect_list, null);
            ((TextView) layout.findViewById(R.id.item)).setText(title);
            ListView recycler = (ListView) layout.findViewById(R.id.recycler);
            // With no data the ListView gets no adapter and shows nothing. An empty list still
            // builds an adapter, just with zero rows.
            if (mList != null) {
                adapter = new DialogSelectAdapter(context, isMultiple);
                adapter.setData(mList);
                adapter.setEnd(end);
                recycler.setAdapter(adapter);
            }

            dialog.addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The confirm button is hidden when no text was given. With text but no listener it is
            // visible but has no click handler set here.
            if (yesBtnText != null) {
                ((Button) layout.findViewById(R.id.btn_yes)).setText(yesBtnText);
                if (btnYesClickListener != null) {
                    ((Button) layout.findViewById(R.id.btn_yes)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is not dismissed here. It stays open with the
                                    // current selection until the listener or dismiss() closes it.
                                    btnYesClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_yes).setVisibility(View.GONE);
            }
            // Outside touches never close the dialog. The back key still cancels it unless
            // setNotCancle is called after create().
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            return dialog;
        }

        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * Requires create() to have been called; before that dialog is null and this call throws.
         */
        public boolean isShow() {
            return dialog.isShowing();
        }

        public void setNotCancle() {
            dialog.setCancelable(false);
        }
    }
}
