/*
 * Shows short toasts from any thread: calls made off the main thread are posted to a main-looper
 * Handler, and one shared Toast is cancelled or reused so each message replaces the previous one.
 * initWithApplication must run first, because every show path uses the stored Application; before
 * that, calls fail quietly inside their catch blocks. Toasts not centred sit mY pixels above the
 * bottom edge.
 */
package com.selvara.util;

import android.app.Application;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Toast消息提示
 */

public class ToastUtil {
    /**
     * Bound to the main looper when the class loads, so posted runnables always run on the UI
     * thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static Toast mToast;
    private static int mY = 0;//小贴士的y偏移量
    private static Application mApplication;

    /**
     * Reads the system toast_y_offset dimension; if the lookup throws or yields 0, falls back to
     * 64 dp, e.g. 128 px at density 2.
     */
    public static void initWithApplication(Application application) {
        mApplication = application;
        try {
            int resourceId = Resources.getSystem().getIdentifier("toast_y_offset", "dimen", "android");
            mY = mApplication.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
        }
        if (mY == 0)
            mY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, mApplication.getResources().getDisplayMetrics());
    }

    public static void cancel() {
        if (null != mToast)
            mToast.cancel();
    }

    public static void showToast(final String s) {
        showToast(s, Gravity.BOTTOM);
    }

    public static void showToast(int resId) {
        showToast(resId, Gravity.BOTTOM);
    }

    /**
     * Synchronized on the class; the text path always builds a fresh Toast after cancelling the
     * old one, so only the latest message stays visible.
     */
    private static synchronized void show(String s, int gravity) {
        try {
            if (null != mToast) {
                mToast.cancel();
            }
            mToast = Toast.makeText(mApplication.getApplicationContext(), s, Toast.LENGTH_SHORT);
            mToast.setGravity(gravity, 0, gravity == Gravity.CENTER ? 0 : mY);
            mToast.show();
        } catch (Exception e) {
        }
    }

    public static void showToast(final String s, final int gravity) {
        try {
            // Already on the main thread, the toast is shown at once; otherwise it is queued and
            // appears after the current main-thread work.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show(s, gravity);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(s, gravity);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public static void showToast(final int resId, final int gravity) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The resource text is looked up at show time on the main thread, through the
                // stored Application.
                show(mApplication.getText(resId).toString(), gravity);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(mApplication.getText(resId).toString(), gravity);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the text path, this reuses any existing Toast, including one created by makeText, and
     * only swaps its view; a new Toast is made only when none exists yet. Failures are printed
     * here rather than ignored.
     */
    private static synchronized void show(View view, int gravity) {
        try {
            if (null != mToast) {
                mToast.setView(view);
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.setGravity(gravity, 0, gravity == Gravity.CENTER ? 0 : mY);
            } else {
                mToast = new Toast(mApplication.getApplicationContext());
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.setView(view);
                mToast.setGravity(gravity, 0, gravity == Gravity.CENTER ? 0 : mY);
            }
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(final View view) {
        showToast(view, Gravity.BOTTOM);
    }

    public static void showToast(final View view, final int gravity) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show(view, gravity);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(view, gravity);
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
