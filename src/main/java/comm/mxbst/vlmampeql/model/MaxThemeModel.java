/*
 * Plain mutable holder for theme settings: several int values, two int arrays, an icon int, an
 * offset and a boolean flag. Its fields are package-private, so code in the same package can read
 * or change them without going through the accessors. The arrays are stored and returned by
 * reference, so changing an array that was passed in or handed out also changes the model.
 */
package comm.mxbst.vlmampeql.model;

public class MaxThemeModel {
    int accentColor;
    int progressColor;
    int progressSecondaryColor;
    /**
     * Neither the constructor, setter nor getter copies these arrays.
     */
    int[] selectedButtons;
    int[] unselectedButtons;
    int themeIcon;
    /**
     * No range is checked, so any int is stored.
     */
    int offset;
    boolean isContinous;
    int colorPrimaryDark;

    /**
     * Sets every field and checks no value, so null arrays are accepted.
     */
    public MaxThemeModel(int accentColor, int progressColor, int progressSecondaryColor,
                         int[] selectedButtons, int[] unselectedButtons, int themeIcon,
                         int offset, boolean isContinous, int colorPrimaryDark) {
        this.accentColor = accentColor;
        this.progressColor = progressColor;
        this.progressSecondaryColor = progressSecondaryColor;
        this.selectedButtons = selectedButtons;
        this.unselectedButtons = unselectedButtons;
        this.themeIcon = themeIcon;
        this.offset = offset;
        this.isContinous = isContinous;
        this.colorPrimaryDark = colorPrimaryDark;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public int getProgressSecondaryColor() {
        return progressSecondaryColor;
    }

    public void setProgressSecondaryColor(int progressSecondaryColor) {
        this.progressSecondaryColor = progressSecondaryColor;
    }

    public int[] getSelectedButtons() {
        return selectedButtons;
    }

    public void setSelectedButtons(int[] selectedButtons) {
        this.selectedButtons = selectedButtons;
    }

    public int[] getUnselectedButtons() {
        return unselectedButtons;
    }

    public void setUnselectedButtons(int[] unselectedButtons) {
        this.unselectedButtons = unselectedButtons;
    }

    public int getThemeIcon() {
        return themeIcon;
    }

    public void setThemeIcon(int themeIcon) {
        this.themeIcon = themeIcon;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public boolean isContinous() {
        return isContinous;
    }

    /**
     * The accessor names keep the field's spelling, isContinous and setContinous.
     */
    public void setContinous(boolean continous) {
        isContinous = continous;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public void setColorPrimaryDark(int colorPrimaryDark) {
        this.colorPrimaryDark = colorPrimaryDark;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
