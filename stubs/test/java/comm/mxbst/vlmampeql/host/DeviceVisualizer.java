/*
 * Stand-in for the device's audio effect engine behind android.media.audiofx.Visualizer: Robolectric
 * shadows the capture itself but leaves the engine's supported capture sizes empty, so this one
 * reports the range every Android device offers (128 to 1024 bytes) and its usual top capture
 * rate (20 Hz).
 */
package comm.mxbst.vlmampeql.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
