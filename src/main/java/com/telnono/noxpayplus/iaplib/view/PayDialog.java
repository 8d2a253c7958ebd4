/*
 * The SDK's loading view during a payment: a progress dialog on the paying activity. showSuccess
 * and showFail show the result briefly, close the dialog and then call the listener's
 * onProgressFinish; with no dialog showing they call it at once, so no result is lost.
 */
package com.telnono.noxpayplus.iaplib.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class PayDialog {
    private static final long RESULT_SHOW_TIME = 1000;

    private static ProgressDialog dialog;
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static OnStatusViewChangeListener listener;

    public static void setOnDialogChangeListener(OnStatusViewChangeListener changeListener) {
        listener = changeListener;
    }

    /**
     * Shows the loading dialog on the given activity, or, for another context, on the activity
     * last given; without one nothing is shown.
     */
    public static void showDialog(Context context) {
        if (context instanceof Activity) {
            lastActivity = new WeakReference<>((Activity) context);
        }
        Activity activity = lastActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog == null || dialog.getOwnerActivity() != activity) {
            dismissDialog();
            dialog = new ProgressDialog(activity);
            dialog.setOwnerActivity(activity);
            dialog.setCancelable(false);
        }
        dialog.setMessage("Loading...");
        if (!dialog.isShowing()) {
            dialog.show();
        }
        if (listener != null) {
            listener.onStartLoading();
        }
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static boolean isPayDialogEnable() {
        return dialog != null && dialog.isShowing();
    }

    public static void showSuccess() {
        showResult("Payment succeeded");
    }

    public static void showFail() {
        showResult("Payment failed");
    }

    private static void showResult(String message) {
        final OnStatusViewChangeListener finishListener = listener;
        listener = null;
        if (!isPayDialogEnable()) {
            if (finishListener != null) {
                finishListener.onProgressFinish();
            }
            return;
        }
        dialog.setMessage(message);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (finishListener != null) {
                    finishListener.onProgressFinish();
                }
            }
        }, RESULT_SHOW_TIME);
    }
}
