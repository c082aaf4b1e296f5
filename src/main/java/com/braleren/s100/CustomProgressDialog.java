/*
 * Builds the busy dialog from a theme and layout resource and centres its window; touches outside
 * it do not close it, but the back key still can, since setCancelable is left unchanged.
 */
package com.braleren.s100;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

/**
 * The busy dialog shown while a command waits for the receiver.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgressDialog createDialog(Context context) {
        CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
        customProgressDialog.setContentView(R.layout.connecting_progressdialog);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        customProgressDialog.setCanceledOnTouchOutside(false);
        return customProgressDialog;
    }
}
