/*
 * Draws a spinning wedge. While drawing is enabled, each onDraw advances the start angle by 3
 * degrees and paints a 65-degree pie slice filled with a two-color sweep gradient. It then starts
 * a 1.5 s linear rotation of the whole view. When that rotation ends, the listener resets the
 * rotation and calls startRotation, which invalidates and causes the next draw, so drawing and
 * animation keep triggering each other until a stop or pause cancels the animator.
 */
package comm.mxbst.vlmampeql.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import comm.mxbst.vlmampeql.R;

public class MaxSweepView extends View {

    private Paint mPaint = new Paint();

    private SweepGradient sweepGradient;

    private int startAngle;
    /**
     * Width of the pie slice in degrees; only startAngle changes from frame to frame.
     */
    private float endAngle = 65;

    /**
     * Gates onDraw: while false, nothing is painted and no new rotation starts.
     */
    private boolean shouldDraw = false;

    public MaxSweepView(Context context) {
        super(context);
        init();
    }

    public MaxSweepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public MaxSweepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public MaxSweepView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init() {

    }

    public void startRotation(){
        shouldDraw = true;
        invalidate();
    }

    /**
     * The listener is cleared before cancel, so onAnimationCancel does not reset the rotation; the
     * view keeps its current angle and shouldDraw stays true.
     */
    public void pauseRotation(){
        animate().setListener(null).cancel();
    }

    public void stopRotation(){
        stopRotation(true);
    }

    /**
     * With clearCanvas false this behaves like pauseRotation; with true, the next draw paints
     * nothing and does not restart the animator.
     */
    public void stopRotation(boolean clearCanvas){
        animate().setListener(null).cancel();
        if(clearCanvas){
            shouldDraw = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (shouldDraw){

            startAngle +=  3;

            // Steps of 3 reach exactly 360 after 120 frames, so this equality check wraps the
            // angle back to 0.
            if (startAngle == 360){
                startAngle = 0;
            }

            int[] colors = new int[]{
                    getResources().getColor(R.color.sweepColor1),
                    getResources().getColor(R.color.sweepColor2),

            };


            float[] positions = new float[2];

            // The gradient stops follow the wedge: startAngle 90 gives 0.25 and 150/360, about
            // 0.417.
            positions[0] = startAngle * 1f / 360;
            positions[1] = (startAngle + 60) * 1f / 360;


            sweepGradient = new SweepGradient(
                    getWidth() / 2,
                    getHeight() / 2,
                    colors,
                    positions
            );


            mPaint.setShader(sweepGradient);

            canvas.drawArc(0, 0, getWidth(), getHeight(), startAngle, endAngle, true, mPaint);

            rotate();
        }


    }


    private void rotate() {

        animate()
                .rotation(360)
                .setDuration(1500)
                .setInterpolator(new LinearInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setRotation(0);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setRotation(0);
                        startRotation();
                    }
                })
                .start();
    }
}
