/*
 * Builds a dialog with an optional message, a progress bar with a percentage label, and an
 * optional close button. Its Builder returns a CustomDialogText instance inflated with the
 * dialog_progress layout, not a CustomDialogProgress. create() stores the bar and label views in
 * the Builder. setProgress, dismiss, cancelable and isShow use those stored views and the dialog,
 * so all of them need create() to have run first.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.view.HorizontalListView;
import com.brabefen.interactiveclassroom_android.R;

public class CustomDialogProgress extends Dialog {

    public CustomDialogProgress(Context context) {
        super(context);
    }

    public CustomDialogProgress(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private HorizontalListView horizontalListView;
        private ProgressBar progressBar;
        private TextView tv_progress;

        private Context context;
        /**
         * Typed as CustomDialogText because create() builds that class. It is null until create()
         * runs.
         */
        private CustomDialogText dialog;
        private String msg;
        private boolean isShowClose;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.msg = message;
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


        public CustomDialogText create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new CustomDialogText(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_progress, null);
            dialog.addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.tv_msg)).setText(msg);

            // Kept in fields so setProgress can update them after the dialog is shown.
            progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
            tv_progress = (TextView) layout.findViewById(R.id.tv_progress);
            // The message view is removed from the layout when StringUtils.isBlank reports the
            // message blank, so only the bar and label remain.
            if (StringUtils.isBlank(msg)) {
                ((TextView) layout.findViewById(R.id.tv_msg)).setVisibility(View.GONE);
            }
            // Only makes the close button visible. Its dismiss listener is attached either way.
            if (isShowClose) {
                ((Button) layout.findViewById(R.id.btn_close)).setVisibility(View.VISIBLE);
            }
            ((Button) layout.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            // Outside touches never close the dialog. Back-key cancelling is controlled separately
            // through cancelable().
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            return dialog;
        }

        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * Sets whether the back key cancels the dialog created by create().
         */
        public void cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
        }


        /**
         * Takes a fraction and scales it to the bar's integer steps: 0.456 becomes round(45.6) =
         * 46 and the label reads 46%. The label uses getProgress(), so it shows the value the bar
         * kept after clamping to its range, not the raw product.
         */
        public void setProgress(float progress) {
            progressBar.setProgress(Math.round(progress * 100));
            tv_progress.setText(progressBar.getProgress() + "%");
        }

    }
}
