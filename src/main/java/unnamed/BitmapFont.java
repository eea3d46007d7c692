package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Width tables are set up before any font exists. Each preset sits at the index equal to its
     * fontId, and its imageId is -(fontId + 1).
     */
    public static void initPresets() {
        LineBreaker.initWidthTables();

        presets = new BitmapFont[6];

        CellIndex smallMorphed = new CellIndex();
        loadGlyphs(smallMorphed, GameData.intTables[10]);
        // The arguments after the glyphs are space width, tab width and line height.
        presets[5] =
            new BitmapFont((short) 5,
                           (short) -6,
                           smallMorphed, 2, 26, 8);

        CellIndex mediumMorphed = new CellIndex();
        loadGlyphs(mediumMorphed, GameData.intTables[8]);
        presets[4] =
            new BitmapFont((short) 4,
                           (short) -5,
                           mediumMorphed, 3, 44, 14);

        CellIndex largeMorphed = new CellIndex();
        loadGlyphs(largeMorphed, GameData.intTables[6]);
        presets[3] =
            new BitmapFont((short) 3,
                           (short) -4,
                           largeMorphed, 2, 33, 11);

        CellIndex smallPlain = new CellIndex();
        loadGlyphs(smallPlain, GameData.intTables[4]);
        presets[2] =
            new BitmapFont((short) 2,
                           (short) -3,
                           smallPlain, 2, 25, 8);

        CellIndex mediumPlain = new CellIndex();
        loadGlyphs(mediumPlain, GameData.intTables[2]);
        presets[1] =
            new BitmapFont((short) 1,
                           (short) -2,
                           mediumPlain, 2, 29, 10);

        CellIndex largePlain = new CellIndex();
        loadGlyphs(largePlain, GameData.intTables[0]);
        presets[0] =
            new BitmapFont((short) 0,
                           (short) -1,
                           largePlain, 2, 29, 10);
    }

    private BitmapFont(short fontId, short imageId,
                       CellIndex glyphs, int space_width, int tab_width,
                       int line_height) {
        this.fontId = fontId;
        this.imageId = imageId;
        this.glyphs = glyphs;
        this.spaceWidth = space_width;
        this.tabWidth = tab_width;
        this.lineHeight = line_height;
    }

    /**
     * Draws a string of characters anchored to a specific anchor point.
     *
     * @param g texts will be drawn upon
     * @param text the string to be drawn
     * @param x the x position of the anchor point
     * @param y the y position of the anchor point
     * @param anchor the anchor point
     * @throws java.lang.NullPointerException if {@code text} is null
     */
    public void drawAnchored(OrientedGraphics g, String text, int x, int y,
                            int anchor) {
        if (text.length() == 0) {
            return;
        }

        // The three flags are distinct bits, so their AND is always 0 and neither check throws.
        // With several horizontal flags, RIGHT takes precedence over HCENTER below.
        if (((anchor & ANCHOR_LEFT) & (anchor & ANCHOR_RIGHT)
            & (anchor & ANCHOR_HCENTER)) != 0) {
            throw new IllegalArgumentException(Resources.strings[74]);
        }

        if (((anchor & ANCHOR_TOP) & (anchor & ANCHOR_BOTTOM)
            & (anchor & ANCHOR_VCENTER)) != 0) {
            throw new IllegalArgumentException(Resources.strings[74]);
        }

        // With no vertical flag, the text is anchored at its top.
        if (((anchor & ANCHOR_TOP) | (anchor & ANCHOR_BOTTOM)
            | (anchor & ANCHOR_VCENTER)) == 0) {
            anchor |= ANCHOR_TOP;
        }

        // For text 40 pixels wide, RIGHT moves x back by 40 and HCENTER by 20. LEFT, or no
        // horizontal flag, leaves x unchanged.
        if ((anchor & ANCHOR_RIGHT) != 0) {
            x -= getTextWidth(text);
        } else if ((anchor & ANCHOR_HCENTER) != 0) {
            x -= getTextWidth(text) / 2;
        }

        // BOTTOM lifts the text by one line height and VCENTER by half of one.
        if ((anchor & ANCHOR_BOTTOM) != 0) {
            y -= getLineHeight();
        } else if ((anchor & ANCHOR_VCENTER) != 0) {
            y -= getLineHeight() / 2;
        }

        drawText(g, text, x, y);
    }

    /**
     * Draws a string of characters on the specified position.
     *
     * @param g texts will be drawn upon
     * @param text the string to be drawn
     * @param x x position
     * @param y y position
     * @throws java.lang.NullPointerException if {@code text} is null
     */
    public void drawText(OrientedGraphics g, String text, int x, int y) {
        // Returns before the font image is loaded, so loadFont and releaseFont stay paired.
        if (text.length() == 0) {
            return;
        }

        int oldClipX = g.getClipLeft();
        int oldClipY = g.getClipTop();
        int oldClipHeight = g.getClipHeightOriented();
        int oldClipWidth = g.getClipWidthOriented();

        x += GameScreen.offsetX;
        y += GameScreen.offsetY;

        Image img = Resources.loadFont(imageId);
        int i = 0;
        for (; i < text.length(); i++) {
            char letter = text.charAt(i);

            // Glyph data layout: [0] vertical offset into the image, [1] clip width, [2] bearing,
            // [3] advance, [4] clip height.
            int values[] = (int[]) glyphs.get(letter);
            if (null != values) {
                // the glyph is drawn shifted by its bearing, the pen advances without it
                int glyphX = x + values[2];
                // Only a values[1] by values[4] window is opened at the glyph position, and the
                // whole image is drawn raised by values[0], so just this glyph shows through.
                g.clipRotatedRect(glyphX, y, values[1], values[4]);
                g.drawImageOriented(img, glyphX, y - values[0]);
                x += values[3];
                // The clip is restored after every glyph, since each glyph narrows it.
                g.setClipRotated(oldClipX, oldClipY, oldClipWidth,
                                 oldClipHeight);
            } else {
                // Characters without a glyph only move the pen: tab and space by their widths,
                // anything else by 0.
                x += getCharWidth(letter);
            }
        }

        Resources.releaseFont(imageId);
    }

    /**
     * Draws a string of characters breaking lines when they reach a certain
     * length.
     *
     * @param g texts will be drawn upon
     * @param text the string to be drawn
     * @param x x position
     * @param y y position
     * @param width line length to break at
     * @param height box height
     * @param justification specifies the justification of drawn text;
     *     one of {@code POS_START}, {@code POS_CENTER} or {@code POS_END}
     * @param wrap {@code true} to wrap the lines at {@code width}; otherwise
     *     they are split at line breaks only
     * @throws java.lang.IllegalArgumentException if {@code justification}
     *     is not valid
     * @throws java.lang.NullPointerException if {@code text} is null
     */
    public void drawWrapped(OrientedGraphics g, String text, int x, int y,
                           int width, int height, int justification,
                           boolean wrap) {
        int line_offset_x = x;

        if (text.length() == 0) {
            return;
        }

        // POS_FILL and POS_STRETCH are rejected here as well.
        if (justification != POS_START && justification != POS_CENTER
            && justification != POS_END) {
            throw new IllegalArgumentException(Resources.strings[73]);
        }

        // The break width passed to LineBreaker is the box width scaled by this factor.
        // getWrappedWidth and getWrappedHeight scale through Units.xToWorld instead.
        int max_line_width = width * Units.roundDiv(2304000L)
                             / 320;

        Vector lines = LineBreaker.wrapText(fontId, text, max_line_width, wrap);
        int next_line_y = 0;

        // Print the lines, one at a time
        for (int i = 0; i < lines.size(); i++) {
            String str = (String) lines.elementAt(i);
            // Line i is drawn i line heights below y. With a line height of 10, the third line
            // sits at y + 20.
            next_line_y = i * getLineHeight();
            next_line_y = next_line_y + y;
            int str_width = getTextWidth(str);
            // With width 100 and a line 60 wide, POS_END starts at x + 40 and POS_CENTER at x +
            // 20. POS_START keeps x.
            if (justification == POS_END) {
                line_offset_x = x + width - str_width;
            } else if (justification == POS_CENTER) {
                line_offset_x = x + (width - str_width) / 2;
            }

            // Print a line

            drawText(g, str, line_offset_x,
                     next_line_y);
        }
    }

    /**
     * Gets the advance in pixels in between characters.
     *
     * @return char spacing
     */
    public int getCharSpacing() {
        return 0;
    }

    /**
     * Gets the height of a desired font representation.
     *
     * @return total height taken by the font
     */
    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Gets the total width in pixels that a certain text would allocate
     * when drawn using a specific font.
     *
     * @param text the string to measure
     * @return width needed to display the string
     * @throws java.lang.NullPointerException if {@code text} is null
     */
    public int getTextWidth(String text) {
        return getSubstringWidth(text, 0);
    }

    /**
     * Splits the text into lines that fit {@code maxWidth} and returns
     * the width of the widest line.
     *
     * @param str string to measure
     * @param maxWidth maximum line width
     * @return width needed to align the text
     * @throws java.lang.NullPointerException if {@code str} is null
     */
    public int getWrappedWidth(String str, int gfx_max_width, int maxWidth) {
        int gfx_max_len = 0;
        int gfx_str_width = 0;
        String gfx_str;
        Vector lines;
        lines = LineBreaker.wrapText(fontId, str,
                                     Units.roundDiv(Units.xToWorld(maxWidth)), true);

        for (int i = 0; i < lines.size(); i++) {
            gfx_str = (String) lines.elementAt(i);
            gfx_str_width = getTextWidth(gfx_str);

            if (gfx_str_width > gfx_max_len) {
                gfx_max_len = gfx_str_width;
            }
        }

        return gfx_max_len;
    }

    /**
     * Gets the total width in pixels that a certain substring would allocate
     * when drawn using a specific font.
     *
     * @param str string to measure
     * @param offset index of the first character
     * @return width needed to display the substring
     * @throws java.lang.NullPointerException if {@code str} is null
     */
    public int getSubstringWidth(String str, int offset) {
        // An offset equal to the length gives an empty substring and a width of 0.
        int str_len = str.length() - offset;
        if (str_len == 0) {
            return 0;
        }

        int str_width = 0;

        //first character
        int char_widths[] = (int[]) glyphs.get(str.charAt(offset));
        if (null != char_widths) {
            // The first character counts its bearing plus advance, the last its bearing plus clip
            // width, and the ones between only their advance. A single character uses the first
            // rule alone. With bearings of 1, advances of 6 and a last clip width of 4, three
            // glyphs measure 7 + 6 + 5 = 18.
            str_width += char_widths[3] + char_widths[2];
        } else {
            str_width += getCharWidth(str.charAt(offset));
        }
        //last character
        if (str_len > 1) {
            char_widths = (int[]) glyphs.get(str.charAt(offset + str_len - 1));

            if (null != char_widths) {
                str_width += char_widths[1] + char_widths[2];
            } else {
                str_width += getCharWidth(str.charAt(offset + str_len - 1));
            }
        }

        for (int i = offset + 1; i < offset + str_len - 1; i++) {
            char letter = str.charAt(i);
            char_widths = (int[]) glyphs.get(letter);

            if (null != char_widths) {
                str_width += char_widths[3];
            } else {
                str_width += getCharWidth(letter);
            }
        }

        return str_width;
    }

    /**
     * Splits the text into lines that fit {@code maxWidth} and returns
     * the total height of these lines.
     *
     * @param str string to measure
     * @param maxWidth maximum line width
     * @return sum of the line heights of the wrapped text
     * @throws java.lang.NullPointerException if {@code str} is null
     */
    public int getWrappedHeight(String str, int gfx_max_width, int maxWidth) {
        Vector lines = LineBreaker.wrapText(fontId, str,
                                            Units.roundDiv(Units.xToWorld(maxWidth)), true);
        // Character spacing is 0, so three lines at a line height of 10 give 30.
        return lines.size() * (getLineHeight() + getCharSpacing())
               - getCharSpacing();
    }

    /**
     * Returns the advance of a character that has no glyph: the tab
     * width for a tab, the space width for a space and 0 otherwise.
     *
     * @param letter input char
     * @return the width of this char (px)
     */
    private int getCharWidth(char letter) {
        switch (letter) {
        case '\t':
            return tabWidth;
        case ' ':
            return spaceWidth;
        default:
            return 0;
        }
    }

    /**
     * Fills the cell index with the glyph data; the first row holds the
     * character codes, the following rows the data of each character.
     *
     * @param cells the index to fill
     * @param data the glyph table
     */
    private static void loadGlyphs(CellIndex cells, int data[][]) {
        // Row 0 lists the character codes and row i + 1 holds the data for code i, so data needs
        // one more row than there are codes.
        for (int i = 0; i < data[0].length; i++) {
            cells.put(data[0][i], data[i + 1]);
        }
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    private Hashtable cache = new Hashtable();
    /**
     * Plain text style.
     */
    public static final int STYLE_PLAIN = 0;
    /**
     * Bold text style.
     */
    public static final int STYLE_BOLD = 1;
    /**
     * Italic text style.
     */
    public static final int STYLE_ITALIC = 2;
    /**
     * Small text size.
     */
    public static final int SIZE_SMALL = 0;
    /**
     * Medium text size.
     */
    public static final int SIZE_MEDIUM = 1;
    /**
     * Start text justification.
     */
    public static final int POS_START = 0;
    /**
     * Center text justification.
     */
    public static final int POS_CENTER = 1;
    /**
     * End text justification.
     */
    public static final int POS_END = 2;
    public static final int POS_FILL = 3;
    public static final int POS_STRETCH = 4;
    /**
     * Center text justification
     */
    public static final int ANCHOR_HCENTER = 1;
    /**
     * Center text justification
     */
    public static final int ANCHOR_VCENTER = 2;
    /**
     * Left text justification
     */
    public static final int ANCHOR_LEFT = 4;
    /**
     * Right text justification
     */
    public static final int ANCHOR_RIGHT = 8;
    /**
     * Middle top justification
     */
    public static final int ANCHOR_TOP = 16;
    /**
     * Middle bottom justification
     */
    public static final int ANCHOR_BOTTOM = 32;
    /**
     * The font id.
     */
    private short fontId;
    /**
     * The displayed font image.
     */
    private short imageId;
    /**
     * The drawing information of the single font characters.
     */
    private CellIndex glyphs;
    /**
     * The specific space width in pixels relative to this font.
     */
    private int spaceWidth;
    /**
     * The drawing tabulation in pixels relative to this font.
     */
    private int tabWidth;
    /**
     * The line height in pixels relative to this font.
     */
    private int lineHeight;
    /**
     * The cached fonts.
     */
    public static BitmapFont[] presets = null;


    /* Flags */
    public static final int FLAG_MASK = 0xffff0000;
}
