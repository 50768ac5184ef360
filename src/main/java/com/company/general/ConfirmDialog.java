/*
 * Builds a modal confirmation dialog entirely in code and shows it, without XML layouts. Callers
 * fill a DialogOptions and pass it to show. DialogOptions is an inner class, so it is created
 * through a ConfirmDialog instance. show lays out an optional bold title, the message and a row of
 * buttons. The OK button is always present, and a cancel button appears only when cancelText is
 * non-empty. Each button runs its ClickCallback first and then dismisses the dialog. createView
 * builds the same view tree without creating or showing a dialog.
 */
package com.company.general;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ConfirmDialog {
    /**
     * Supplies resources, display metrics and the parent context for every view and for the
     * Dialog; set only by the constructor.
     */
    Context context;

    /**
     * Holds the dialog from the latest show call; createView's click handlers read it at the
     * moment they are clicked.
     */
    Dialog dialog;

    /**
     * As a non-static inner class it needs an enclosing ConfirmDialog, as in confirmDialog.new
     * DialogOptions(). The chained setters are private, so code outside ConfirmDialog assigns the
     * fields directly. cancelText and cancelListener have package access only.
     */
    public final class DialogOptions{
        public boolean cancelable = true; // 是否可以点外面取消

        public String title;
        public String message;

        private String getTitle(){
            return title;
        }

        private DialogOptions setTitle(String title){
            this.title = title;
            return this;
        }

        private String getMessage(){
            return message;
        }

        private DialogOptions setMessage(String message){
            this.message = message;
            return this;
        }

        /**
         * Null or empty leaves out the cancel button, so cancelListener is only ever invoked when
         * this text is set.
         */
        String cancelText;
        /**
         * The OK button is added in every case, so set this together with okListener, which that
         * button calls on each click.
         */
        public String okText;

        private String getCancelText(){
            return cancelText;
        }

        private DialogOptions setCancelText(String s){
            cancelText = s;
            return this;
        }

        private String getOkText(){
            return okText;
        }

        private DialogOptions setOkText(String s){
            okText = s;
            return this;
        }

        ClickCallback cancelListener;
        public ClickCallback okListener;

        private ClickCallback getCancelListener(){
            return cancelListener;
        }

        private DialogOptions setCancelListener(ClickCallback cancelListener){
            this.cancelListener = cancelListener;
            return this;
        }

        private ClickCallback getOkListener(){
            return okListener;
        }

        private DialogOptions setOkListener(ClickCallback okListener){
            this.okListener = okListener;
            return this;
        }

        private boolean isCancelable(){
            return cancelable;
        }

        private DialogOptions disableCancel(){
            cancelable = false;

            return this;
        }
    }

    /**
     * Called on the UI thread when its button is clicked, before the dialog is dismissed.
     */
    public interface ClickCallback{
        public void onConfirm();
    }

    /**
     * Converts dp to pixels with integer math: densityDpi * dp / 160, truncated. At 480 dpi, 20 dp
     * gives 60 px. At 420 dpi, 20 dp gives 8400 / 160 = 52 px rather than 52.5.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.densityDpi * dp / 160;
    }

    public ConfirmDialog(Context context){
        this.context = context;
    }

    /**
     * Returns the same view tree that show builds, with no Dialog around it. Its click handlers
     * dismiss whatever the dialog field holds at click time, not a dialog captured here.
     */
    private LinearLayout createView(final DialogOptions options){
        LinearLayout rootContainer = new LinearLayout(context);
        rootContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rootContainer.setBackground(context.getResources().getDrawable(R.drawable.radius_all));
        rootContainer.setOrientation(LinearLayout.VERTICAL);

        // A null or empty title adds no title view, so the message becomes the first child and
        // keeps its full 20 dp top margin.
        if("".equals(options.title) || options.title == null){

        }
        else{
            TextView titleTv = new TextView(context);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), 0);
            titleTv.setLayoutParams(titleParams);
            titleTv.setText(options.title);
            titleTv.setGravity(Gravity.CENTER);
            titleTv.setTextSize(18);
            titleTv.setTextColor(context.getResources().getColor(R.color.black));
            titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            rootContainer.addView(titleTv);
        }

        TextView infoTv = new TextView(context);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        infoTv.setLayoutParams(infoParams);
        infoTv.setText(options.message);
        infoTv.setGravity(Gravity.CENTER);
        infoTv.setTextSize(16);
        infoTv.setTextColor(context.getResources().getColor(R.color.greyDark));

        LinearLayout actionContainer = new LinearLayout(context);
        LinearLayout.LayoutParams actionContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionContainer.setLayoutParams(actionContainerParams);

        // Width 0 with weight 1 splits the row evenly between the buttons present; with only OK,
        // that button spans the whole row. This one params object is set on both buttons.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0f);

        if("".equals(options.cancelText) || options.cancelText == null){

        }
        else{
            TextView cancel = new TextView(context);
            cancel.setLayoutParams(actionParams);
            cancel.setGravity(Gravity.CENTER);
            cancel.setText(options.cancelText);
            cancel.setTextSize(16);
            cancel.setTextColor(context.getResources().getColor(R.color.greyDark));
            cancel.setBackground(context.getResources().getDrawable(R.drawable.border_top_right_radius));
            cancel.setOnClickListener(
                    new View.OnClickListener(){
                        public void onClick(View v){
                            options.cancelListener.onConfirm();
                            dialog.dismiss();
                        }
                    }
            );

            actionContainer.addView(cancel);
        }

        TextView ok = new TextView(context);
        ok.setLayoutParams(actionParams);
        ok.setGravity(Gravity.CENTER);
        ok.setText(options.okText);
        ok.setTextSize(16);
        ok.setTextColor(context.getResources().getColor(R.color.colorBase));
        ok.setBackground(context.getResources().getDrawable(R.drawable.border_top_radius));
        ok.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View v){
                        options.okListener.onConfirm();
                        dialog.dismiss();
                    }
                }
        );

        actionContainer.addView(ok);

        // Added after the optional title, so from top to bottom the order is title, message,
        // buttons.
        rootContainer.addView(infoTv);
        rootContainer.addView(actionContainer);

        return rootContainer;
    }

    /**
     * Each call replaces the dialog field; the click handlers dismiss the dialog that this call
     * built.
     */
    public final void show(final DialogOptions options){
        dialog = new Dialog(context, R.style.dialog);
        // The handlers below capture this local rather than the field, so a later show call that
        // overwrites the field does not change which dialog they dismiss.
        Dialog dia = dialog;
        LinearLayout rootContainer = new LinearLayout(context);
        rootContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rootContainer.setBackground(context.getResources().getDrawable(R.drawable.radius_all));
        rootContainer.setOrientation(LinearLayout.VERTICAL);

        if("".equals(options.title) || options.title == null){

        }
        else{
            TextView titleTv = new TextView(context);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), 0);
            titleTv.setLayoutParams(titleParams);
            titleTv.setText(options.title);
            titleTv.setGravity(Gravity.CENTER);
            titleTv.setTextSize(18);
            titleTv.setTextColor(context.getResources().getColor(R.color.black));
            titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            rootContainer.addView(titleTv);
        }

        TextView infoTv = new TextView(context);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        infoTv.setLayoutParams(infoParams);
        infoTv.setText(options.message);
        infoTv.setGravity(Gravity.CENTER);
        infoTv.setTextSize(16);
        infoTv.setTextColor(context.getResources().getColor(R.color.greyDark));

        LinearLayout actionContainer = new LinearLayout(context);
        LinearLayout.LayoutParams actionContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionContainer.setLayoutParams(actionContainerParams);

        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, dpToPx(50), 1.0f);

        // Same rule as the title: a null or empty cancelText leaves only the OK button in the row.
        if("".equals(options.cancelText) || options.cancelText == null){

        }
        else{
            TextView cancel = new TextView(context);
            cancel.setLayoutParams(actionParams);
            cancel.setGravity(Gravity.CENTER);
            cancel.setText(options.cancelText);
            cancel.setTextSize(16);
            cancel.setTextColor(context.getResources().getColor(R.color.greyDark));
            cancel.setBackground(context.getResources().getDrawable(R.drawable.border_top_right_radius));
            cancel.setOnClickListener(
                    new View.OnClickListener(){
                        public void onClick(View v){
                            options.cancelListener.onConfirm();
                            dia.dismiss();
                        }
                    }
            );

            actionContainer.addView(cancel);
        }

        TextView ok = new TextView(context);
        ok.setLayoutParams(actionParams);
        ok.setGravity(Gravity.CENTER);
        ok.setText(options.okText);
        ok.setTextSize(16);
        ok.setTextColor(context.getResources().getColor(R.color.colorBase));
        ok.setBackground(context.getResources().getDrawable(R.drawable.border_top_radius));
        ok.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View v){
                        // The callback runs before dismiss, so the dialog is still showing while
                        // it executes, and an exception thrown there skips the dismiss.
                        options.okListener.onConfirm();
                        dia.dismiss();
                    }
                }
        );

        actionContainer.addView(ok);

        rootContainer.addView(infoTv);
        rootContainer.addView(actionContainer);

        // The dialog is 60 percent of the screen width from ApkInstallUtil.getScreenWidth,
        // truncated to int, so a 1080 px screen gives 648 px; the height follows the content.
        dia.setContentView(rootContainer,
                new LinearLayout.LayoutParams((int) (ApkInstallUtil.getScreenWidth(context) * 0.6),
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // Only outside touches are governed here; setCancelable is not called, so back-key
        // cancelling keeps the Dialog default.
        if(options.cancelable){
            dialog.setCanceledOnTouchOutside(true);
        }
        else{
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog.show();
    }
}
