package comm.mxbst.vlmampeql.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps one LoudnessEnhancer on the output mix (audio session 0) while the service runs. The
 * statics work on the shared state, so they can be called before the service exists: the gain is
 * kept and applied when the service starts.
 */
public class MaxVolumeBoosterService extends Service {
    private static LoudnessEnhancer enhancer;
    private static int gain;

    @Override
    public void onCreate() {
        super.onCreate();
        attach();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        if (enhancer != null) {
            enhancer.release();
            enhancer = null;
        }
        super.onDestroy();
    }

    /**
     * boost is 1..100, 1 meaning no boost. currentVolume is not used: the callers set the stream
     * volume themselves and may pass a stale value (mute passes it right after silencing the
     * stream).
     */
    public static void setVolume(int currentVolume, int boost, Context context) {
        // The preset labels give the loudness factor 1 + boost / 80 (20 -> 125 %, 80 -> 200 %),
        // applied as amplitude gain: 2000 * log10(factor) millibels (80 -> 602 mB, 99 -> 700 mB).
        gain = boost <= 1 ? 0 : (int) Math.round(2000 * Math.log10(1 + boost / 80.0));
        if (enhancer != null) {
            enhancer.setTargetGain(gain);
        }
    }

    public static void setLoudnessEnhancer() {
        if (enhancer != null) {
            enhancer.setTargetGain(gain);
            enhancer.setEnabled(true);
        }
    }

    public static void setPlayer() {
        if (enhancer != null) {
            attach();
        }
    }

    private static void attach() {
        if (enhancer != null) {
            enhancer.release();
        }
        enhancer = new LoudnessEnhancer(0);
        enhancer.setTargetGain(gain);
        enhancer.setEnabled(true);
    }
}
