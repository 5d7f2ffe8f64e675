/*
 * Builds a dialog with an optional message, a horizontal strip of items from a supplied
 * BaseAdapter, and optional close, yes and no buttons. The Builder setters store values. create()
 * inflates dialog_text, attaches the adapter and item-click listener to the strip, hides the
 * message or strip when empty, and wires the buttons. setAdapter must be called before create(),
 * because create() asks the adapter for its item count. The created dialog stays in the Builder
 * for dismiss, isShow and cancelable, which need create() first. CustomDialogProgress.Builder also
 * returns instances of this class.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.view.HorizontalListView;
import com.brabefen.interactiveclassroom_android.R;

public class CustomDialogText extends Dialog {

    public CustomDialogText(Context context) {
        super(context);
    }

    public CustomDialogText(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private HorizontalListView horizontalListView;
        private Context context;
        /**
         * Null until create() runs. Each create() replaces it, so later dismiss or cancelable
         * calls reach only the newest dialog.
         */
        private CustomDialogText dialog;
        private String msg;
        private float msgSize;
        private int msgColor;
        private boolean isShowClose;
        private String yesBtnText;
        private String noBtnText;
        private DialogInterface.OnClickListener btnYesClickListener;
        private DialogInterface.OnClickListener btnNoClickListener;
        private View contentView;
        private BaseAdapter adapter;
        private AdapterView.OnItemClickListener onItemClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.msg = message;
            return this;
        }

        public Builder setMessageColor(int msgColor) {
            this.msgColor = msgColor;
            return this;
        }

        public Builder setMessageSize(float size) {
            this.msgSize = size;
            return this;
        }

        public Builder setIsShowClose(boolean isShowClose) {
            this.isShowClose = isShowClose;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public boolean isShow() {
            return dialog.isShowing();
        }

        /**
         * Required before create(), which calls getCount() on it. A null adapter makes create()
         * throw.
         */
        public Builder setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setPositiveButton(String yesBtnText,
                                         DialogInterface.OnClickListener listener) {
            this.yesBtnText = yesBtnText;
            this.btnYesClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String noBtnText, DialogInterface.OnClickListener listener) {
            this.noBtnText = noBtnText;
            btnNoClickListener = listener;
            return this;
        }

        /**
         * Optional. When null, the strip is built without an item-click handler.
         */
        public Builder setListItemClick(AdapterView.OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }


        public CustomDialogText create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new CustomDialogText(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_text, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.tv_msg)).setText(msg);

            horizontalListView = (HorizontalListView) layout.findViewById(R.id.analypictures);
            horizontalListView.setAdapter(adapter);
            // The listener gets the standard AdapterView arguments from the horizontal strip,
            // including the position within the supplied adapter.
            if (onItemClickListener != null) {
                horizontalListView.setOnItemClickListener(onItemClickListener);
            }
            // The message view is removed when StringUtils.isBlank reports it blank, leaving only
            // the strip and buttons.
            if (StringUtils.isBlank(msg)) {
                ((TextView) layout.findViewById(R.id.tv_msg)).setVisibility(View.GONE);
            }
            // An adapter with zero items hides the strip. For example, an empty adapter with a
            // message gives a plain text dialog.
            if (adapter.getCount() == 0) {
                horizontalListView.setVisibility(View.GONE);
            }
            // Only makes the close button visible. Its dismiss listener is attached whatever
            // isShowClose is.
            if (isShowClose) {
                ((Button) layout.findViewById(R.id.btn_close)).setVisibility(View.VISIBLE);
            }
            ((Button) layout.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The yes button is hidden when no text was given. With text but a null listener it
            // shows but has no click handler set here.
            if (yesBtnText != null) {
                ((Button) layout.findViewById(R.id.btn_yes)).setText(yesBtnText);
                if (btnYesClickListener != null) {
                    ((Button) layout.findViewById(R.id.btn_yes)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed first, then the listener receives it
                                    // with BUTTON_POSITIVE.
                                    dialog.dismiss();
                                    btnYesClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_yes).setVisibility(View.GONE);
            }
            // The no button's visibility follows its listener rather than its text. A listener
            // with null text gives a visible blank button.
            if (btnNoClickListener != null) {
                ((Button) layout.findViewById(R.id.btn_no)).setText(noBtnText);
                if (btnNoClickListener != null) {
                    ((Button) layout.findViewById(R.id.btn_no)).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    btnNoClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_no).setVisibility(View.GONE);
            }

            // Outside touches never close the dialog. Back-key cancelling can be changed through
            // cancelable() after create().
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            return dialog;
        }

        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * Sets whether the back key cancels the dialog already built by create().
         */
        public void cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
        }
    }
}
