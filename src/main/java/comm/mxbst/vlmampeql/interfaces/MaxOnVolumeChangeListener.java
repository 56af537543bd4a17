/*
 * Listener for a MaxVolumeController that reports progress changes with a from-user flag, the
 * start and end of touch tracking, and a float angle.
 */
package comm.mxbst.vlmampeql.interfaces;

import comm.mxbst.vlmampeql.views.MaxVolumeController;

public interface MaxOnVolumeChangeListener {
    void onProgressChanged(MaxVolumeController controller, int progress, boolean fromUser);

    void onStartTrackingTouch(MaxVolumeController controller);

    void onStopTrackingTouch(MaxVolumeController controller);

    void changeAngle(float angle);
}
