/*
 * Draws the latest waveform bytes as filled vertical bars, one per density step, sampling the byte
 * array at even strides and mapping each sample's magnitude to a bar height.
 */
package comm.mxbst.vlmampeql.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BarVisualizer extends BaseVisualizer {

    /**
     * The base constructor calls init before this initializer runs, so after construction density
     * is 50, not the 500 set in init.
     */
    private float density = 50;
    private int gap;

    public BarVisualizer(Context context) {
        super(context);
    }

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        density = 500;

        gap = 0;

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Clamps the bar count to the range 10..500.
     */
    public void setDensity(float density) {
        this.density = density;

        if (this.density > 500)
            this.density = 500;
        else if (this.density < 10)
            this.density = 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes != null) {
            // For example, width 1000 and density 50 give 20 px bars, and 1024 bytes give
            // bytesPerBar 20.48.
            float barWidth = getWidth() / density;
            float bytesPerBar = bytes.length / density;

            paint.setStrokeWidth(barWidth - gap);

            for (int i = 0; i < density; i++) {
                int bytePosition = (int) Math.ceil(i * bytesPerBar);

                // The byte cast turns abs+128 into abs-128, so height 200 and sample -64 give top
                // 190-100 = 90; sample -128 leaves a 10 px bar.
                int top = getHeight() - 10 + ((byte) (Math.abs(bytes[bytePosition]) + 128)) * getHeight() / 128;
                float barX = barWidth * i;

                barX += barWidth / 2;

                canvas.drawLine(barX, getHeight(), barX, top, paint);
            }

            super.onDraw(canvas);

        }
    }


}
