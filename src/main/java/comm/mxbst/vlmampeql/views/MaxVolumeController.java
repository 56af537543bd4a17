package comm.mxbst.vlmampeql.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import comm.mxbst.vlmampeql.interfaces.MaxOnVolumeChangeListener;

/**
 * The boost knob: progress 0..MAX over a SWEEP degree arc that starts START degrees clockwise from
 * the top (lower left) and ends at the lower right. The angle passed to changeAngle is how far the
 * knob is turned from the start of the arc (0..SWEEP); each theme's offset turns that into the
 * rotation of its knob image.
 */
public class MaxVolumeController extends View {
    private static final int MAX = 20;
    private static final float START = -150, SWEEP = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private int indicatorColor = Color.WHITE, progressPrimaryColor = Color.CYAN, progressSecondaryColor = Color.DKGRAY;
    private MaxOnVolumeChangeListener listener;

    public MaxVolumeController(Context context) {
        this(context, null);
    }

    public MaxVolumeController(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnCrollerChangeListener(MaxOnVolumeChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setProgressPrimaryColor(int color) {
        progressPrimaryColor = color;
        invalidate();
    }

    public void setProgressSecondaryColor(int color) {
        progressSecondaryColor = color;
        invalidate();
    }

    private void update(int newProgress, boolean fromUser) {
        progress = Math.max(0, Math.min(MAX, newProgress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
            listener.changeAngle(progress * SWEEP / MAX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Touch angle clockwise from the top, then its place on the arc, clamped to its ends.
                double deg = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                double onArc = Math.max(0, Math.min(SWEEP, deg - START));
                int newProgress = (int) Math.round(onArc * MAX / SWEEP);
                if (newProgress != progress) {
                    update(newProgress, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float stroke = Math.min(cx, cy) / 10f;
        float r = Math.min(cx, cy) - stroke;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // Canvas angles start at 3 o'clock, ours at the top.
        float start = START - 90, filled = progress * SWEEP / MAX;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(progressSecondaryColor);
        canvas.drawArc(oval, start, SWEEP, false, paint);
        paint.setColor(progressPrimaryColor);
        canvas.drawArc(oval, start, filled, false, paint);
        double indicatorAngle = Math.toRadians(start + filled);
        float indicatorRadius = r - 2 * stroke;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(indicatorColor);
        canvas.drawCircle(cx + indicatorRadius * (float) Math.cos(indicatorAngle), cy + indicatorRadius * (float) Math.sin(indicatorAngle), stroke * 0.6f, paint);
    }
}
