package comm.mxbst.vlmampeql.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a field hold only a whole number from min to max. A change whose result would be anything
 * else (including an empty field, which the scan could not parse) is refused and the text stays as
 * it was.
 */
public class MaxInputFilterMinMax implements InputFilter {

    private final int min, max;

    public MaxInputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max)
                return null;
        } catch (NumberFormatException ignored) {
        }
        // Keeps the replaced part of dest, which refuses the change (for a plain insertion this
        // is "").
        return dest.subSequence(dstart, dend);
    }
}
