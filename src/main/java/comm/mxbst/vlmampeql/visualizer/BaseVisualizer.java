/*
 * Feeds audio data to visualizer views through two separate paths. setPlayer attaches a push-style
 * Visualizer to an audio session, stores each waveform capture in bytes and each FFT capture in a
 * private array, then invalidates so subclasses redraw from bytes. AudioCapture instead builds a
 * polled Visualizer on session 0 with a clamped capture size. start and stop toggle that instance,
 * and getRawData or getFormattedData pull a fresh capture through captureData, returning empty
 * arrays when capture fails or the input has stayed silent too long.
 */
package comm.mxbst.vlmampeql.visualizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import comm.mxbst.vlmampeql.R;

public abstract class BaseVisualizer extends View {
    /**
     * Longest run of all-silent polled captures allowed before captureData reports no data.
     */
    private static long MAX_IDLE_TIME_MS = 3000; // milliseconds

    public static final int TYPE_PCM = 0;
    public static final int TYPE_FFT = 1;
    protected Visualizer visualizer;
    /**
     * Latest waveform from setPlayer's listener; subclasses draw only while it is non-null.
     */
    protected byte[] bytes;
    protected int color = Color.BLUE;
    protected Paint paint;
    /**
     * Polled instance used by AudioCapture, start, stop and captureData, separate from visualizer.
     */
    private Visualizer mVisualizer;
    private byte[] mRawVizData;
    private byte[] mRawNullData = new byte[0];
    private int[] mFormattedVizData;
    private int[] mFormattedNullData = new int[0];
    private byte[] mFFTBytes;
    private int mType;
    /**
     * Time of the last capture holding any non-silent sample, or of the moment start enabled
     * capture.
     */
    private long mLastValidCaptureTimeMs;

    public BaseVisualizer(Context context) {
        super(context);
        // Paint must exist before the subclass hook runs, because BarVisualizer and
        // SquareBarVisualizer set its style there.
        init(context, null);
        init(context);
    }

    public BaseVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        init(context);
    }

    public BaseVisualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        init(context);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads avColor, falling back to opaque black. Without attrs, the
            // field default stays.
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BaseVisualizer);
            color = styledAttributes.getColor(R.styleable.BaseVisualizer_avColor, Color.BLACK);
            styledAttributes.recycle();
        }

        paint = new Paint();
        paint.setColor(color);
    }

    /**
     * Subclass setup hook, run by every constructor after paint exists and before the subclass's
     * own field initializers.
     */
    protected abstract void init(Context context);

    public void setColor(int color) {
        this.color = color;

        paint.setColor(color);
    }

    @Deprecated
    public void setPlayer(MediaPlayer player) {
        setPlayer(player.getAudioSessionId());
    }

    public void setPlayer(int audioSessionId) {
        if (visualizer != null)
            visualizer.release();

        visualizer = new Visualizer(audioSessionId);

        // Capture size can only be changed while the Visualizer is disabled, so it is disabled
        // here and enabled again at the end.
        visualizer.setEnabled(false);

        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        // Both waveform and FFT captures are requested at half the maximum rate; each callback
        // just stores the array and invalidates.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
                bytes = data;

                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
                mFFTBytes = data;
                invalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);

        visualizer.setEnabled(true);
    }

    /**
     * captureSize is clamped to the platform range, so a request below the minimum becomes the
     * minimum and one above the maximum becomes the maximum. The buffers are then reallocated to
     * that size and any earlier polled instance is released.
     */
    public void AudioCapture(int type, int captureSize) {
        mType = type;
        int sizeLimit = Visualizer.getCaptureSizeRange()[0];

        if (captureSize < sizeLimit)
            captureSize = sizeLimit;

        sizeLimit = Visualizer.getCaptureSizeRange()[1];

        if (captureSize > sizeLimit)
            captureSize = sizeLimit;

        mRawVizData = new byte[captureSize];
        mFormattedVizData = new int[mRawVizData.length];

        if (mVisualizer != null)
            mVisualizer.release();

        mVisualizer = null;
        try {
            // Session 0 targets the global output mix. A constructor failure is logged and leaves
            // mVisualizer null, so later polling returns empty data.
            mVisualizer = new Visualizer(0);

            if (mVisualizer != null) {
                if (mVisualizer.getEnabled())
                    mVisualizer.setEnabled(false);

                mVisualizer.setCaptureSize(mRawVizData.length);

            }

        } catch (UnsupportedOperationException e) {
            Log.e("AudioCapture", "visualizer cstor UnsupportedOperationException");
        } catch (IllegalStateException e) {
            Log.e("AudioCapture", "visualizer cstor IllegalStateException");
        } catch (RuntimeException e) {
            Log.e("AudioCapture", "visualizer cstor RuntimeException");
        }
    }

    /**
     * Frees the setPlayer and AudioCapture instances. Clearing bytes makes subclasses draw nothing.
     */
    public void release() {
        if (visualizer != null)
            visualizer.release();
        if (mVisualizer != null)
            mVisualizer.release();
        bytes = null;
        invalidate();
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void start() {
        if (mVisualizer != null) {
            try {
                if (!mVisualizer.getEnabled()) {
                    mVisualizer.setEnabled(true);
                    // Resetting the timestamp gives a fresh 3000 ms grace period before silence
                    // empties the results.
                    mLastValidCaptureTimeMs = System.currentTimeMillis();
                }
            } catch (IllegalStateException e) {
                Log.e("AudioCapture", "start() IllegalStateException");
            }
        }
    }

    public void stop() {
        if (mVisualizer != null) {
            try {
                if (mVisualizer.getEnabled())
                    mVisualizer.setEnabled(false);
            } catch (IllegalStateException e) {
                Log.e("AudioCapture", "stop() IllegalStateException");
            }
        }
    }

    public byte[] getRawData() {
        if (captureData())
            return mRawVizData;

        return mRawNullData;
    }

    public int[] getFormattedData(int scaler, int resolution) {
        int i;

        if (captureData()) {

            // PCM bytes are unsigned 8-bit, so masking and subtracting 128 centers them: raw -1 is
            // 255, becomes 127, and with scaler 100 and resolution 128 yields 99. FFT bytes are
            // used as signed values.
            if (mType == TYPE_PCM) {
                for (i = 0; i < mFormattedVizData.length; i++)
                    mFormattedVizData[i] = ((mRawVizData[i] & 0xff) - 128) * scaler / resolution;
            } else {
                for (i = 0; i < mFormattedVizData.length; i++)
                    mFormattedVizData[i] = (mRawVizData[i] * scaler / resolution);
            }

            // The same array instance is reused and overwritten by every call, as is the raw
            // buffer from getRawData.
            return mFormattedVizData;
        }

        return mFormattedNullData;
    }

    private boolean captureData() {
        // rc stays -1 when no polled instance exists, so the finally block logs that case as an
        // error too.
        int rc = -1;

        try {
            if (mVisualizer != null) {
                if (mType == TYPE_PCM)
                    rc = mVisualizer.getWaveForm(mRawVizData);
                else
                    rc = mVisualizer.getFft(mRawVizData);

                if (rc == Visualizer.SUCCESS) {
                    int i;
                    int silentSamples = 0;

                    // -128 is the signed form of the PCM midpoint 128; a silent FFT bin is 0.
                    int nullVal = (mType == TYPE_PCM) ? -128 : 0;

                    // Counts leading silent samples and stops at the first non-silent one, so the
                    // count equals the length only when every sample is silent.
                    for (i = 0; i < mRawVizData.length; i++) {
                        if (mRawVizData[i] != nullVal)
                            break;

                        silentSamples++;
                    }

                    if (silentSamples == mRawVizData.length) {
                        // All-silent captures still count as valid until 3000 ms pass since the
                        // last capture with sound.
                        if ((System.currentTimeMillis() - mLastValidCaptureTimeMs) > MAX_IDLE_TIME_MS)
                            return false;

                    } else
                        mLastValidCaptureTimeMs = System.currentTimeMillis();

                    return true;
                }
            }
        } catch (IllegalStateException e) {
            Log.e("AudioCapture", "captureData() IllegalStateException: " + this);
        } finally {
            if (rc != Visualizer.SUCCESS)
                Log.e("AudioCapture", "captureData() :  " + this + " error: " + rc);
        }

        return false;
    }

}
