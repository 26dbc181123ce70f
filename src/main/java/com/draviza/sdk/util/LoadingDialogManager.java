/*
 * Keeps one shared progress dialog for the whole app and shows or hides it on request. showLoading
 * replaces any dialog already held with a new one for the given activity, on that activity's UI
 * thread, and dismissLoading hides whichever dialog was created last. The single instance is built
 * lazily the first time getInstance touches the holder class.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.draviza.sdk.debug.DebugLog;

/**
 * 加载弹出框管理工具
 */
public class LoadingDialogManager {
    /**
     * The only dialog tracked; each showLoading replaces it rather than reusing it, and the
     * reference is kept after dismiss.
     */
    private ProgressDialog loadingDialog;

    /**
     * 单例模式中获取唯一的loadingDialog工具实例
     *
     * @return LoadingDialogManager 单例
     */
    public static LoadingDialogManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 静态内部类
     */
    private static class InstanceHolder {
        /**
         * The holder class is initialised on first access, which gives one lazily built instance
         * without explicit locking.
         */
        private static LoadingDialogManager INSTANCE = new LoadingDialogManager();
    }

    /**
     * 显示加载框
     *
     * @param activity 当前activity
     */
    public void showLoading(Activity activity) {
        showLoading(activity, null);
    }

    /**
     * 显示加载框
     *
     * @param activity
     * @param message
     */
    public void showLoading(Activity activity, String message) {
        showLoading(activity, message, false);
    }

    /**
     * 显示加载框
     *
     * @param activity
     * @param message
     * @param cancelable
     */
    public void showLoading(final Activity activity, final String message, final boolean cancelable) {
        if (activity == null) {
            return;
        }

        // Dialog work has to happen on the UI thread, so it is posted there, and the field is
        // written on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot host a new window, so nothing is shown and any
                // earlier dialog is left as it is.
                if (!activity.isFinishing()) {
                    try {
                        // Closes the previous dialog first, which may belong to another activity,
                        // so that only one stays visible; errors from that old window are printed
                        // and ignored.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadingDialog = new ProgressDialog(activity);
                    if (message != null) {
                        loadingDialog.setMessage(message);
                    } else {
                        loadingDialog.setMessage("Loading...");
                    }
                    loadingDialog.setCancelable(cancelable);
                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, unlike showLoading; calling it before any dialog was shown only
     * writes a log entry.
     */
    public void dismissLoading(){
        if (loadingDialog == null) {
            DebugLog.logObject("mLoadingDialog is null in function dismissLoadingDialog");
            return;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
