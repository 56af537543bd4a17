/*
 * Single callback that reports a chosen theme as a plain int.
 */
package comm.mxbst.vlmampeql.interfaces;

public interface MaxThemeCallback {
    void OnThemeSelected(int theme);
}
