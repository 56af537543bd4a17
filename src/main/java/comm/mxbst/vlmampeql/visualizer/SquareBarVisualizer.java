/*
 * Draws waveform bytes as columns of stacked square segments, coloring each column by blending two
 * gradient colors according to its index. Heights use the same magnitude mapping as BarVisualizer
 * but without its 10 px offset, and sample positions are clamped to the end of the array.
 */
package comm.mxbst.vlmampeql.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

public class SquareBarVisualizer extends BaseVisualizer {

    Context context;
    private float density = 16;
    private int gap;
    OnFrequencyChanged onFrequencyChanged;
    /**
     * The two gradient endpoints are read on every draw, so setGradientColors must supply them
     * before bytes arrive.
     */
    int[] colors;

    public SquareBarVisualizer(Context context) {
        super(context);
    }

    public SquareBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareBarVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {

        // context has no field initializer, so the value set here survives the subclass
        // initializers that run afterwards.
        this.context = context;

        density = 16;

        gap = 2;

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Clamps the column count to the range 16..256.
     */
    public void setDensity(float density) {
        this.density = density;
        if (this.density > 256) {
            this.density = 256;

        } else if (this.density < 16) {
            this.density = 16;

        }
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes != null) {
            float barWidth = getWidth() / density;
            float bytesPerBar = bytes.length / density;

            paint.setStrokeWidth(barWidth - gap);

            for (int i = 0; i < density; i++) {

                // The blend ratio is i/50: column 0 uses colors[0], column 25 the midpoint, and
                // column 50 colors[1].
                paint.setColor(ColorUtils.blendARGB(colors[0], colors[1], i * 2f / 100f));

                int bytePosition = Math.min((int) Math.ceil(i * bytesPerBar), bytes.length - 1);

                // There is no 10 px offset here, so silence (-128) gives barHeight 0, yet the loop
                // still draws one square.
                int top = getHeight() + ((byte) (Math.abs(bytes[bytePosition]) + 128)) * getHeight() / 128;

                int barHeight = Math.abs(getHeight() - top);

                int squareIndex = 0;

                // stack square segments upwards until the bar height is reached
                for (int stackHeight = 0; stackHeight < barHeight + 1; stackHeight = (int) (stackHeight + Math.max(barWidth, 1))) {
                    float barX = barWidth * i;

                    barX += barWidth / 2;
                    // Each square is barWidth minus gap/2 px tall, and the next one starts
                    // barWidth plus gap/2 px higher, leaving a gap-px space between squares.
                    canvas.drawLine(barX, getHeight() - ((squareIndex * (barWidth + gap / 2f))), barX, getHeight() - (barWidth - gap / 2f + (squareIndex * (barWidth + gap / 2f))), paint);

                    squareIndex++;
                }
            }

            super.onDraw(canvas);

        }
    }


    public void setGradientColors(int[] gradientColors){
        colors = gradientColors;
    }

    public void set_interface(OnFrequencyChanged listener) {
        this.onFrequencyChanged = listener;
    }
}
