/*
 * Base for rectangular screen elements: it holds position, size, and visible, enabled, focusable
 * and border state, draws an optional border fill and up to two soft-key labels, and turns key
 * input into button actions. Input arrives through processInput, which throttles presses, hands
 * them to the subclass hook handleKeys and then fires the matching soft-key button to the
 * registered ActionListener. Subclasses supply update and may extend paint. Label widths are
 * measured when a button is set and reused for right-aligned placement.
 */
package unnamed;

public abstract class Widget {

    /**
     * Visibility comes from the FLAG_VISIBLE bit; label widths stay zero until setPrimaryButton or
     * setSecondaryButton measures them.
     */
    public Widget(int left, int top, int width, int height, int flags, GameLoop host, BitmapFont font) {
        setVisible((flags & FLAG_VISIBLE) != 0);
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
        this.host = host;
        this.font = font;
        primaryLabelWidth = 0;
        secondaryLabelWidth = 0;
    }

    /**
     * A non-zero key mask is accepted only when more than INPUT_DELAY ms have passed since the
     * last accepted one, and rejected calls don't move the timer: after a press accepted at 1000,
     * one at 1250 is dropped and one at 1310 is handled. The subclass hook runs first, and when
     * both soft bits are set only the secondary button fires.
     */
    public final void processInput(int keys) {
        long now = System.currentTimeMillis();

        if ((now - lastInputTime) > INPUT_DELAY && keys != 0) {
            lastInputTime = now;
            handleKeys(keys);

            if ((keys & GameLoop.SOFT2_PRESSED) != 0) {
                fireButton(secondaryButton);
            } else if ((keys & GameLoop.SOFT1_PRESSED) != 0) {
                fireButton(primaryButton);
            }
        }
    }

    public void paint(OrientedGraphics g) {
        if (!isEnabled()) {
            return;
        }

        // The fill covers the whole widget, shifted by the GameScreen offsets, and the previous
        // colour is restored so later drawing is unaffected.
        if (bordered) {
            int savedColor = g.getColor();
            g.setColor(borderColor);
            g.fillRotatedRect(left + GameScreen.offsetX, this.top + GameScreen.offsetY, getWidth(), getHeight());
            g.setColor(savedColor);
        }

        if (primaryButton != null) {
            int drawX;
            int drawY;

            // Orientation 1 puts the primary label at the bottom right and the secondary at the
            // top right, 3 in from the right edge using the cached widths; any other orientation
            // puts the primary at the top left and the secondary at the bottom left.
            if (GameLoop.orientation == 1) {
                drawX = left + getWidth() - primaryLabelWidth - 3;
                drawY = getHeight() - font.getLineHeight() + this.top;
            } else {
                drawX = left;
                drawY = this.top;
            }

            font.drawText(g, primaryButton.getLabel(), drawX, drawY);
        }

        if (secondaryButton != null) {
            int drawX;
            int drawY;

            if (GameLoop.orientation == 1) {
                drawX = left + getWidth() - secondaryLabelWidth - 3;
                drawY = this.top;
            } else {
                drawX = left;
                drawY = this.top + getHeight() - font.getLineHeight();
            }

            font.drawText(g, secondaryButton.getLabel(), drawX, drawY);
        }
    }

    protected int getContentTop() {
        return top;
    }

    /**
     * One font line is taken off the height, so a widget 320 high with lines of 16 has 304 of
     * content height.
     */
    protected int getContentHeight() {
        return getHeight() - font.getLineHeight();
    }

    public abstract void update(long frameTimeMs);

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    protected void handleKeys(int keys) {
    }

    /**
     * The label's width is measured at once for right-aligned placement in paint, so the button
     * must not be null.
     */
    public void setPrimaryButton(Button button) {
        primaryButton = button;
        primaryLabelWidth = font.getTextWidth(primaryButton.getLabel());
    }

    public void setSecondaryButton(Button button) {
        this.secondaryButton = button;
        secondaryLabelWidth = font.getTextWidth(this.secondaryButton.getLabel());
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int value) {
        height = value;
    }

    public void setWidth(int value) {
        width = value;
    }

    public void setLeft(int value) {
        left = value;
    }

    public void setTop(int value) {
        top = value;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isMarked() {
        return (flags & FLAG_MARKED) != 0;
    }

    /**
     * Sets or clears only the FLAG_MARKED bit and leaves the other bits of flags as they are.
     */
    public void setMarked(boolean marked) {
        if (marked) {
            flags |= FLAG_MARKED;
        } else {
            flags &= ~FLAG_MARKED;
        }
    }

    protected GameLoop getHost() {
        return host;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isFocusable() {
        return focusable;
    }

    protected void setBorderColor(int color) {
        borderColor = color;
    }

    protected int getBorderColor() {
        return borderColor;
    }

    protected void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    protected boolean isBordered() {
        return bordered;
    }

    /**
     * A missing listener or button makes a soft-key press do nothing; the item argument is always
     * null from here.
     */
    private void fireButton(Button button) {
        if (listener != null && button != null) {
            listener.onAction(button, null);
        }
    }

    /**
     * Minimum gap in milliseconds between two accepted key inputs.
     */
    private static final int INPUT_DELAY = 300;

    private long lastInputTime = 0L;
    private long pendingTime;
    private ActionListener listener;
    private Button primaryButton;
    private Button secondaryButton;
    private int left;
    private int top;
    private int width;
    private int height;
    private boolean visible;
    private GameLoop host;
    private boolean enabled = true;
    private boolean focusable = true;
    private boolean bordered = false;
    private int borderColor = 0;
    protected BitmapFont font;
    private int primaryLabelWidth;
    private int secondaryLabelWidth;

    int flags;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_MARKED = 4;
}
