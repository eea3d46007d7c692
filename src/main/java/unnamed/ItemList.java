package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * List of menu item
 */
public class ItemList extends Widget {
    /**
     * Left alignment.
     */
    public static final int ALIGN_LEFT = 1;

    /**
     * Center alignment.
     */
    public static final int ALIGN_CENTER = 2;

    /**
     * Right alignment.
     */
    public static final int ALIGN_RIGHT = 3;

    /**
     * Show items stacked.
     */
    public static final int MODE_STACKED = 1;

    /**
     * Show one item at a time.
     */
    public static final int MODE_SINGLE = 2;

    /**
     * Constructs an item list.
     */
    public ItemList(int left, int top, int width, int height, int alignment, int mode, int flags, GameLoop mainScreen, BitmapFont font, String title) {
        super(left, top, width, height, flags, mainScreen, font);
        this.alignment = alignment;
        this.mode = mode;
        this.title = title;
        contentSize = 0;
    }

    /**
     * Sets the height to fit the content plus the gaps above and below.
     */
    public void fitHeightToContent() {
        // Pads contentSize with one gap above and one below. With a line height of 10 the gap is
        // 3, so a content size of 40 gives a height of 46.
        setHeight(contentSize + doubleGap);
    }

    /**
     * Removes an item from the list.
     *
     * @param entry the item to remove.
     */
    public void remove(MenuEntry entry) {
        if (items.contains(entry)) {
            // This runs before the entry is removed, while selectedIndex still matches the vector.
            // If the selected entry goes, the selection steps back to the previous selectable
            // item, wrapping if needed; an index past the removed one then moves down with its
            // item.
            int index = items.indexOf(entry);
            if (selectedIndex == index)
                moveSelection(-1);

            items.removeElement(entry);
            if (selectedIndex > index)
                selectedIndex--;
            if (entry.isSelectable())
                selectableCount--;

            if (mode == MODE_STACKED) {
                // The span goes with the gap that append added before it; the last item leaves
                // no gap behind, so minus one gap is treated as empty.
                contentSize -= entry.getSpan(getWidth()) + gap;
                if (contentSize == -gap)
                    contentSize = 0;
            }
        }
    }

    /**
     * Appends an item to the list. If it is the first selectable item
     * it will be selected.
     *
     * @param entry the item to append.
     */
    public void append(MenuEntry entry) {
        items.addElement(entry);

        if (entry.isSelectable()) {
            selectableCount++;
            // The first selectable item is selected in either mode. Later selectable items start
            // deselected.
            if (selectableCount == 1) {
                setSelectedIndex(items.size() - 1);
            } else {
                entry.deselect();
            }
        }

        // Stacked content is the sum of the spans with one gap between neighbours. With a gap of
        // 3, spans of 10 and 12 give 10 + 3 + 12 = 25.
        if (mode == MODE_STACKED) {
            if (contentSize != 0)
                contentSize += gap;

            contentSize += entry.getSpan(getWidth());

        } else {
            // In single mode only the selected item counts, so the size is its span plus one gap,
            // or 0 with nothing selected.
            contentSize = (getSelectedItem() != null) ? getSelectedItem().getSpan(getWidth()) + gap : 0;
        }
    }

    /**
     * Returns the current number of items.
     *
     * @return the number of items in the container.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes all items from the container.
     */
    public void clear() {
        items.removeAllElements();
        selectableCount = 0;
        contentSize = 0;
        // -1 stands for no selection, matching the initial value.
        selectedIndex = -1;
    }

    /**
     * Returns the current item.
     *
     * @return the selected item or {@code null} if none selected or
     *         the list is empty.
     */
    public MenuEntry getSelectedItem() {
        // With no selectable items this returns null even when selectedIndex is in range.
        if ((selectableCount > 0) && (selectedIndex >= 0) && (selectedIndex < items.size())) {
            return (MenuEntry) items.elementAt(selectedIndex);
        } else {
            return null;
        }
    }

    /**
     * Handle key presses for the menu list.
     *
     * @param keyCode the code of the pressed key.
     */
    protected void handleKeys(int keyCode) {
        // Up moves the selection back and down moves it forward. Fire, right or left goes to the
        // selected item; these are the bits OptionItem reacts to.
        if ((keyCode & GameCanvas.UP_PRESSED) != 0) {
            moveSelection(-1);
        } else if ((keyCode & GameCanvas.DOWN_PRESSED) != 0) {
            moveSelection(1);
        } else if ((keyCode & (GameCanvas.FIRE_PRESSED | GameCanvas.RIGHT_PRESSED | GameCanvas.LEFT_PRESSED)) != 0) {
            MenuEntry item = getSelectedItem();
            if (item != null) {
                // The span is taken out before the key and added back after it, so contentSize
                // follows an item whose label changes size.
                contentSize -= item.getSpan(getWidth());
                item.handleKey(keyCode);
                contentSize += item.getSpan(getWidth());
            }
        }
    }

    /**
     * Sets the selected index.
     *
     * @param index the index to select.
     */
    private void setSelectedIndex(int index) {
        // The old item is deselected before the index changes. An index of -1 leaves nothing
        // selected.
        if (index != selectedIndex) {
            if (getSelectedItem() != null)
                getSelectedItem().deselect();

            selectedIndex = index;

            if (getSelectedItem() != null)
                getSelectedItem().select();
            // In single mode only the selected item counts, as in append.
            if (mode == MODE_SINGLE)
                contentSize = (getSelectedItem() != null) ? getSelectedItem().getSpan(getWidth()) + gap : 0;
        }
    }

    /**
     * Change the selected index by an offset.
     *
     * @param offset the offset to the index.
     */
    private void moveSelection(int offset) {
        setSelectedIndex(findSelectable(selectedIndex, offset));
    }

    /**
     * Return the start offset depending on the alignment.
     *
     * @return the start offset.
     */
    private int getStartOffset() {
        // With top 10, height 100 and contentSize 40, right alignment starts at 70 and center at
        // 40. An unknown alignment gives -1.
        switch (alignment) {
            case ALIGN_RIGHT:
                return getTop() + getHeight() - contentSize;

            case ALIGN_LEFT:
                return getTop();

            case ALIGN_CENTER:
                return getTop() + (getHeight() - contentSize) / 2;

            default:
                return -1;
        }
    }

    /**
     * Paints the list.
     *
     * @param g the graphics to draw on.
     */
    public void paint(OrientedGraphics g) {
        super.paint(g);

        if (title != null) {
            font.drawWrapped(g, title, getLeft() + getWidth() / 2, getTop() + doubleGap, getWidth(), getHeight(), BitmapFont.POS_CENTER, true);
        }

        // The caller's clip is saved here and restored after the items are drawn, so items only
        // draw inside the list below its top gap.
        int clip_x = g.getClipLeft();
        int clip_y = g.getClipTop();
        int clip_width = g.getClipWidthOriented();
        int clip_height = g.getClipHeightOriented();

        // Screen offsets are added here, as drawText does for text.
        g.setClipRotated(getLeft() + GameScreen.offsetX, getTop() + gap + GameScreen.offsetY, getWidth(), getHeight() - gap);

        int y = getStartOffset();

        if (mode == MODE_STACKED) {
            Enumeration en = items.elements();

            while (en.hasMoreElements()) {
                MenuEntry item = (MenuEntry) en.nextElement();
                item.paint(g, getLeft(), y, getWidth());
                y += getItemSpan(item);
            }

        } else if (null != getSelectedItem()) {
            getSelectedItem().paint(g, getLeft(), y, getWidth());
        }

        g.setClipRotated(clip_x, clip_y, clip_width, clip_height);
    }

    private int getItemSpan(MenuEntry item) {
        // Every alignment advances an item by its span and one gap.
        return item.getSpan(getWidth()) + gap;
    }

    /**
     * Searches for a selectable item.
     *
     * @param base the search start index.
     * @param dir  the search direction.
     * @return an index of a selectable item or -1 if no such exists.
     */
    private int findSelectable(int base, int dir) {
        // Without selectable items there is nothing to find.
        if (selectableCount == 0) {
            return -1;
        }

        int currentIndex = base;
        currentIndex += dir;

        // Walks from base in direction dir, wrapping past either end, until it returns to base.
        // Base itself is checked last, so a lone selectable item stays selected.
        while (currentIndex != base) {
            if (currentIndex > items.size() - 1 || currentIndex < 0) {
                currentIndex = (currentIndex < 0) ? items.size() - 1 : 0;
            }

            if (((MenuEntry) items.elementAt(currentIndex)).isSelectable()) {
                return currentIndex;
            }

            currentIndex += dir;
        }

        currentIndex = base;
        if (((MenuEntry) items.elementAt(currentIndex)).isSelectable()) {
            return currentIndex;
        } else {
            return -1;
        }
    }

    public void update(long dt) {
    }
    /**
     * Field initializers run after the Widget constructor returns. A line height of 10 gives a gap
     * of 3 and a doubleGap of 6.
     */
    private final int gap = font.getLineHeight() / 3;
    private final int doubleGap = gap * 2;
    private int contentSize;
    private Vector items = new Vector();
    private int selectedIndex = -1;
    private int alignment;
    private int selectableCount;
    private int mode;
    private String title;
}
