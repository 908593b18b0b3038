/*
 * Sorts clicks into accepted ones, which call onSingleClick and restart the timer, and ones
 * arriving within the interval (1000 ms by default), which call onFastClick and leave the timer
 * unchanged.
 */
package app.scan.ui;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private long mLastClickTime;
    private long timeInterval = 1000;

    public ThrottledClickListener() {
    }


    public ThrottledClickListener(long intervalMs) {
        this.timeInterval = intervalMs;
    }

    protected abstract void onSingleClick(View v);

    protected abstract void onFastClick(View v);

    @Override
    public void onClick(View v) {
        long timeNow = System.currentTimeMillis();
        // The comparison is strictly greater: a click exactly one interval later counts as fast.
        if ((timeNow - mLastClickTime) > timeInterval) {
            onSingleClick(v);
            mLastClickTime = timeNow;
        } else {
            onFastClick(v);
        }
    }
}
