package comm.mxbst.vlmampeql.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that forwards to onClicked, dropping a click that comes less than
 * MIN_INTERVAL ms after the last one it let through.
 */
public abstract class MaxDebouncedOnClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 600;
    private long lastClick = -MIN_INTERVAL;

    public abstract void onClicked(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_INTERVAL) {
            return;
        }
        lastClick = now;
        onClicked(v);
    }
}
