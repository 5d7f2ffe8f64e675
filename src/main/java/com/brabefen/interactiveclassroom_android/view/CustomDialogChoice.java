/*
 * Builds a themed confirmation dialog with a title image, a main message, a second message that
 * can be changed while shown, and optional close, yes and no buttons. The Builder setters only
 * store values. create() inflates dialog_choice_info, applies those values, wires the buttons and
 * returns the dialog. The dialog is also kept in the Builder so that dismiss, isShow, updateAddMsg
 * and setNotCancle can act on it. Those four therefore need create() to have run first, because
 * the field is null until then. Each wired button dismisses the dialog before calling its
 * listener.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;

public class CustomDialogChoice extends Dialog {

    public CustomDialogChoice(Context context) {
        super(context);
    }

    public CustomDialogChoice(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * Null until create() runs. Every create() call replaces it with a new dialog, so the
         * helper methods act on the last one created.
         */
        private CustomDialogChoice dialog;
        private String msg;
        private String addMsg;
        private float msgSize;
        private float addMsgSize;
        private int imgTitle;
        private int msgColor = Color.parseColor("#333333");
        private int addMsgColor = Color.parseColor("#333333");
        private boolean isShowClose;
        private String yesBtnText;
        private String noBtnText;
        private DialogInterface.OnClickListener btnYesClickListener;
        private DialogInterface.OnClickListener btnNoClickListener;
        private View contentView;
        /**
         * Kept from create() so updateAddMsg can rewrite the second message after the dialog is
         * shown.
         */
        private TextView tvAddMsg;

        public Builder(Context context) {
            this.context = context;
            // Defaults are read in pixels, and create() applies both sizes with COMPLEX_UNIT_PX.
            // Values passed to setMessageSize or setAddMessageSize are therefore pixels too: 36f
            // means 36 px, not 36 sp.
            msgSize = context.getResources().getDimensionPixelSize(R.dimen.sw700_sp18);
            addMsgSize = context.getResources().getDimensionPixelSize(R.dimen.sw700_sp18);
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

        public Builder setAddMessage(String message) {
            this.addMsg = message;
            return this;
        }

        public Builder setAddMessageColor(int color) {
            this.addMsgColor = color;
            return this;
        }

        public Builder setAddMessageSize(float size) {
            this.addMsgSize = size;
            return this;
        }

        public Builder setIsShowClose(boolean isShowClose) {
            this.isShowClose = isShowClose;
            return this;
        }

        /**
         * Drawable resource used as the title image background. Left at its default of 0,
         * setBackgroundResource(0) clears the background, so no image shows.
         */
        public Builder setimgTitle(int imgTitle) {
            this.imgTitle = imgTitle;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Requires create() to have been called; before that dialog is null and this call throws.
         */
        public boolean isShow() {
            return dialog.isShowing();
        }

        public Builder setPositiveButton(String yesBtnText, DialogInterface.OnClickListener listener) {
            this.yesBtnText = yesBtnText;
            this.btnYesClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String noBtnText, DialogInterface.OnClickListener listener) {
            this.noBtnText = noBtnText;
            this.btnNoClickListener = listener;
            return this;
        }

        public CustomDialogChoice create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the R.style.Dialog theme. The inflated layout is added without a parent and
            // sized by the LayoutParams given here.
            dialog = new CustomDialogChoice(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_choice_info, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ImageView) layout.findViewById(R.id.img_title)).setBackgroundResource(imgTitle);
            ((TextView) layout.findViewById(R.id.tv_msg)).setText(msg);
            ((TextView) layout.findViewById(R.id.tv_msg)).setTextColor(msgColor);
            ((TextView) layout.findViewById(R.id.tv_msg)).setTextSize(TypedValue.COMPLEX_UNIT_PX, msgSize);
            tvAddMsg = (TextView) layout.findViewById(R.id.tv_addmsg);
            ((TextView) layout.findViewById(R.id.tv_addmsg)).setText(addMsg);
            ((TextView) layout.findViewById(R.id.tv_addmsg)).setTextColor(addMsgColor);
            ((TextView) layout.findViewById(R.id.tv_addmsg)).setTextSize(TypedValue.COMPLEX_UNIT_PX, addMsgSize);
            // Only turns the close button visible. When isShowClose is false it keeps whatever
            // visibility the layout gives it, yet its dismiss listener is attached either way.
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
            // stays visible with no click handler set here.
            if (yesBtnText != null) {
                ((Button) layout.findViewById(R.id.btn_yes)).setText(yesBtnText);
                if (btnYesClickListener != null) {
                    ((Button) layout.findViewById(R.id.btn_yes)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is already dismissed when the listener runs, and
                                    // the listener receives it with BUTTON_POSITIVE.
                                    dialog.dismiss();
                                    btnYesClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_yes).setVisibility(View.GONE);
            }
            // The no button's visibility depends on its listener, not its text. A listener with
            // null text gives a visible button with empty text, and text without a listener hides
            // it.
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
            // Outside touches never close the dialog. The back key still cancels it unless
            // setNotCancle is called.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            return dialog;
        }

        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * Requires create() first, since tvAddMsg is only assigned there.
         */
        public void updateAddMsg(String msg) {
            tvAddMsg.setText(msg);
        }

        /**
         * Turns off back-key cancelling for the dialog already created, so it must follow
         * create().
         */
        public void setNotCancle() {
            dialog.setCancelable(false);
        }
    }
}
