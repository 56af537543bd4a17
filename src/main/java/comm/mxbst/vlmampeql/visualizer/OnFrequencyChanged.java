/*
 * Callback interface passing one integer value to a registered listener.
 */
package comm.mxbst.vlmampeql.visualizer;

public interface OnFrequencyChanged {
    void onFrequencyChanged(int value);

}
