/*
 * An input dialog built through its Builder with one or three text boxes and optional close,
 * cancel and confirm buttons. The Builder keeps references to the boxes it inflates, so the caller
 * reads the input through the Builder's getters after create(). Each create() inflates a new
 * layout and rebinds those references.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.R;

/**
 * 输入对话框：图标、标题、一个输入框（oneInput）或原/新/确认三个输入框，取消和确认按钮。
 * 通过Builder创建。
 */
public class CustomInputDialog extends Dialog {

    public CustomInputDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 确认按钮不自动关闭对话框：调用方校验和提交成功后自己调用dismiss()。
     * 取消和关闭按钮直接关闭。输入内容在关闭后仍可读取。
     */
    public static class Builder {
        /**
         * Every field below is read only in create(). The dialog and the three EditText references
         * stay null until create() runs, so dismiss and the getters throw before it.
         */
        private Context context;
        private CustomInputDialog dialog;
        private boolean isShowClose;
        private String title;
        private int img;
        /**
         * -1 means keep the input type set in the layout.
         */
        private int etType = -1;
        /**
         * Joined after fixed prompts, so the default empty hint leaves just the prompt text.
         */
        private String hint = "";
        private boolean oneInput;
        private String yesBtnText;
        private String noBtnText;
        private DialogInterface.OnClickListener btnYesClickListener;
        private DialogInterface.OnClickListener btnNoClickListener;
        private EditText etOld;
        private EditText etNew;
        private EditText etSureNew;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIsShowClose(boolean isShowClose) {
            this.isShowClose = isShowClose;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 标题图标的图片资源id
         */
        public Builder setImg(int img) {
            this.img = img;
            return this;
        }

        /**
         * 输入框的InputType，三个输入框相同
         */
        public Builder setEtType(int etType) {
            this.etType = etType;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        /**
         * true时只有一个输入框（getNew读取）
         */
        public Builder oneInput(boolean oneInput) {
            this.oneInput = oneInput;
            return this;
        }

        /**
         * A null text hides the button even when a listener is given.
         */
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

        public CustomInputDialog create() {
            // Each call builds a new dialog and replaces the references the getters and dismiss
            // use.
            dialog = new CustomInputDialog(context, R.style.Dialog);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
            ((ImageView) layout.findViewById(R.id.img_title)).setImageResource(img);
            ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
            Button btnClose = (Button) layout.findViewById(R.id.btn_close);
            // The close button dismisses without calling any listener.
            btnClose.setVisibility(isShowClose ? View.VISIBLE : View.GONE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            etOld = (EditText) layout.findViewById(R.id.et_old);
            etNew = (EditText) layout.findViewById(R.id.et_new);
            etSureNew = (EditText) layout.findViewById(R.id.et_sure_new);
            if (oneInput) {
                // Only etNew stays visible; getOld and getSureNew still return the hidden boxes'
                // text, normally empty.
                etOld.setVisibility(View.GONE);
                etSureNew.setVisibility(View.GONE);
                etNew.setHint("请输入" + hint);
            } else {
                etOld.setHint("请输入原" + hint);
                etNew.setHint("请输入新" + hint);
                etSureNew.setHint("请再次输入新" + hint);
            }
            // One input type goes to all three boxes, including hidden ones.
            if (etType != -1) {
                etOld.setInputType(etType);
                etNew.setInputType(etType);
                etSureNew.setInputType(etType);
            }

            Button btnYes = (Button) layout.findViewById(R.id.btn_yes);
            if (yesBtnText != null) {
                btnYes.setText(yesBtnText);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btnYesClickListener != null) {
                            btnYesClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            } else {
                btnYes.setVisibility(View.GONE);
            }
            Button btnNo = (Button) layout.findViewById(R.id.btn_no);
            if (noBtnText != null) {
                btnNo.setText(noBtnText);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs, so the listener sees a
                        // closed dialog but can still read the input through the getters.
                        dialog.dismiss();
                        if (btnNoClickListener != null) {
                            btnNoClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                btnNo.setVisibility(View.GONE);
            }
            // Taps outside do not close the dialog; the back key is not blocked here.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            return dialog;
        }

        public void dismiss() {
            dialog.dismiss();
        }

        public String getOld() {
            return etOld.getText().toString();
        }

        public String getNew() {
            return etNew.getText().toString();
        }

        public String getSureNew() {
            return etSureNew.getText().toString();
        }
    }
}
