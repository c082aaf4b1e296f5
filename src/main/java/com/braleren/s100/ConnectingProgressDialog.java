/*
 * Shows a centered progress dialog with an animated image that a touch outside it does not close,
 * and keeps the latest instance and its owner context in static fields. createDialog builds the
 * instance from the connecting_progressdialog layout and records the context. Until createDialog
 * has run, onWindowFocusChanged does nothing. onBackPressed uses the stored context to show a
 * toast chosen by the stored SSID instead of closing the dialog.
 */
package com.braleren.s100;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

@SuppressWarnings("RedundantCast")
public class ConnectingProgressDialog extends Dialog {

    /**
     * Shared by all instances and overwritten by each createDialog call; the methods below read
     * this field rather than this, so they act on the latest dialog created.
     */
    private static ConnectingProgressDialog connectingProgressDialog = null;
    private Context context = null;
    static Context ownerContext = null;

    public ConnectingProgressDialog(Context context) {
        super(context);
        this.context = context;
        setOwnerActivity((BrowseLogActivity) context);
        System.out.println("context = "+ context.toString());

    }

    public ConnectingProgressDialog(Context context, int theme) {
        super(context, theme);
    }


    public static ConnectingProgressDialog createDialog(Context context) {
        connectingProgressDialog = new ConnectingProgressDialog(context,R.style.ConnectingProgressDialog);
        connectingProgressDialog.setContentView(R.layout.connecting_progressdialog);
        connectingProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        connectingProgressDialog.setCanceledOnTouchOutside(false);
        // Stored for onBackPressed, which casts it to Activity to make it the owner and uses it to
        // show the toast.
        ownerContext = context;
        return connectingProgressDialog;
    }


    /**
     * Runs on every focus change, gained or lost; calling start again is harmless because start
     * has no effect on an AnimationDrawable that is already running. The background of
     * loadingImageView must be an AnimationDrawable or the cast fails.
     */
    public void onWindowFocusChanged(boolean hasFocus){

        if (connectingProgressDialog == null){
            return;
        }

        ImageView loadingImageView = (ImageView) connectingProgressDialog.findViewById(R.id.loadingImageView);

        AnimationDrawable animationDrawable =
                (AnimationDrawable) loadingImageView.getBackground();
        animationDrawable.start();
    }

    public ConnectingProgressDialog setTitile(String strTitle){
        return connectingProgressDialog;
    }


    public ConnectingProgressDialog setMessage(String strMessage){
        return connectingProgressDialog;
    }

    /**
     * Overrides the default back handling without calling super, so the back key leaves the dialog
     * open and only shows a toast. A missing ssid preference yields "", which does not start with
     * S200 and so takes the generic message.
     */
    public void onBackPressed() {
        setOwnerActivity((Activity) ownerContext);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ssid = settings.getString("ssid","");

        if (ssid.startsWith("S200")) {

            Toast.makeText(ownerContext, getOwnerActivity().getResources().getString(R.string.connecting_wifi_s200), Toast.LENGTH_LONG).show();

        } else {

            Toast.makeText(ownerContext, getOwnerActivity().getResources().getString(R.string.connecting_wifi), Toast.LENGTH_LONG).show();
        }
    }
}
