/*
 * Builds a two-button DialogBase with the given message and fixed title and button texts, shows
 * it, and returns it so the caller can dismiss it later.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.app.Activity;

import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogBase;

/**
 * Shows a notice in the project's own dialog.
 */
public class DialogUtil {

    public static DialogBase showDialog(Activity activity, String msg, boolean cancelable) {
        final DialogBase dialog = new DialogBase(activity,
                activity.getString(R.string.dialog_title_hasMac), msg,
                activity.getString(R.string.dialog_button_Cancle_bluetooth_desabled),
                activity.getString(R.string.dialog_button_Confirm_bluetooth_desabled), cancelable);
        // Both buttons only dismiss the dialog. Back and outside taps depend on the cancelable
        // value passed to DialogBase.
        dialog.setButtonClicListener(new DialogBase.OnButtonClickListener() {
            @Override
            public void Confirm() {
                dialog.dismiss();
            }

            @Override
            public void Cancle() {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
