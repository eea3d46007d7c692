package unnamed;

/**
 * Menu item of an ItemList. Its label is drawn wrapped to the list width with the normal font,
 * or with the selected font while it is selected. Keys the list hands to the selected item are
 * passed on to the owner's visit as events.
 */
public class MenuEntry {
    /**
     * Creates a selectable item.
     *
     * @param text the title.
     * @param align ItemList.ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
     * @param normalFont the font when not selected.
     * @param selectedFont the font when selected; null keeps the normal font.
     */
    public MenuEntry(String text, int align, BitmapFont normalFont, BitmapFont selectedFont) {
        this(text, align, true, normalFont, selectedFont);
    }

    /**
     * Creates an item drawn with one font whether selected or not.
     */
    public MenuEntry(String text, int align, boolean selectable, BitmapFont font) {
        this(text, align, selectable, font, font);
    }

    public MenuEntry(String text, int align, boolean selectable, BitmapFont normalFont, BitmapFont selectedFont) {
        this.text = text;
        this.align = align;
        this.selectable = selectable;
        this.normalFont = normalFont;
        this.selectedFont = selectedFont;
        selected = false;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    /**
     * Returns the height of the label wrapped at the given width. It is measured with the normal
     * font whatever the selection, so ItemList's content size only changes with the label.
     *
     * @param width the width the item is laid out at.
     * @return the height in pixels.
     */
    public int getSpan(int width) {
        return normalFont.getWrappedHeight(buildLabel(), width, width);
    }

    /**
     * Paints the label at the given position, wrapped at width.
     */
    public void paint(OrientedGraphics g, int x, int y, int width) {
        BitmapFont font = normalFont;
        if (selected && selectedFont != null) {
            font = selectedFont;
        }

        // ItemList's alignments 1, 2 and 3 map to start, center and end.
        int justification;
        switch (align) {
            case ItemList.ALIGN_RIGHT:
                justification = BitmapFont.POS_END;
                break;

            case ItemList.ALIGN_CENTER:
                justification = BitmapFont.POS_CENTER;
                break;

            default:
                justification = BitmapFont.POS_START;
        }

        font.drawWrapped(g, buildLabel(), x, y, width, getSpan(width), justification, true);
    }

    /**
     * Handles a key the list passed to the selected item: the key bits (fire, right or left) go to
     * the owner as the event.
     *
     * @param keyCode the code of the pressed key.
     */
    public void handleKey(int keyCode) {
        fire(keyCode);
    }

    public void setOwner(TileVisitor owner) {
        this.owner = owner;
    }

    /**
     * Passes an event to the owner's visit. The owner must be set.
     *
     * @param event the event, GameCanvas.FIRE_PRESSED for the select soft key.
     */
    public void fire(int event) {
        owner.visit(this, event);
    }

    public String getTitle() {
        return text;
    }

    /**
     * Builds a label to paint.
     *
     * @return the current label.
     */
    protected String buildLabel() {
        return getTitle();
    }

    private String text;
    private int align;
    private boolean selectable;
    private boolean selected;
    private BitmapFont normalFont;
    private BitmapFont selectedFont;
    private TileVisitor owner;
}
