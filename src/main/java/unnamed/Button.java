/*
 * Holds a caption and an integer style code set at construction and read back through getters;
 * Widget draws the caption as a soft-key label, and HighscoreScreen tells buttons apart by
 * comparing instances.
 */
package unnamed;

public class Button {
    String label;
    int style;
    public static final int STYLE_1 = 1;
    public static final int STYLE_2 = 2;
    public static final int STYLE_3 = 3;
    public static final int STYLE_4 = 4;
    public static final int STYLE_5 = 5;
    public static final int STYLE_6 = 6;
    public static final int STYLE_7 = 7;
    public static final int STYLE_8 = 8;

    public Button(String label, int style) {
        this(label, style, 0);
    }

    public Button(String label, int style, int variant) {
        this.label = label;
        this.style = style;
    }

    public String getLabel() {
        return label;
    }

    public int getStyle() {
        return style;
    }
}
