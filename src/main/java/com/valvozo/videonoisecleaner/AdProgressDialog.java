package com.valvozo.videonoisecleaner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A plain progress dialog shown while the app works. setMessage and tryDismiss may be called from
 * worker threads, so they run on the activity's UI thread.
 */
public class AdProgressDialog {

    private final Activity _activity;
    private final ProgressDialog _dialog;

    public AdProgressDialog(Context context, Activity activity) {
        _activity = activity;
        _dialog = new ProgressDialog(context);
        _dialog.setCancelable(false);
        _dialog.setMessage("Please wait...");
    }

    public void show() {
        _dialog.show();
    }

    public void setMessage(final String message) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _dialog.setMessage(message);
            }
        });
    }

    /**
     * Dismisses the dialog if it is still showing; a dialog whose window is gone is left alone.
     */
    public void tryDismiss() {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (_dialog.isShowing()) {
                        _dialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
