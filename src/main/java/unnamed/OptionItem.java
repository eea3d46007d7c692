package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Menu option item.
 */
public class OptionItem extends MenuEntry {
    /**
     * Creates a menu option.
     */
    public OptionItem(String text, int align, BitmapFont normalFont, BitmapFont selectedFont) {
        super(text, align, true, normalFont, selectedFont);
    }

    /**
     * Adds an entry to the option list.
     *
     * @param item the item to add.
     */
    public void addItem(String item) {
        // Duplicates, compared by equals, are ignored, so each text appears at most once.
        if (!items.contains(item)) {
            items.addElement(item);
        }
    }

    /**
     * Removes an entry from the option list.
     *
     * @param item the item to remove.
     */
    public void removeItem(String item) {
        if (items.contains(item)) {
            items.removeElement(item);
            // The index wraps back into the shorter list.
            setIndex(index);
        }
    }

    /**
     * Clears the option list.
     */
    public void clearItems() {
        items.removeAllElements();
        setIndex(0);
    }

    /**
     * Returns the option list.
     *
     * @return the enumeration of option entries.
     */
    public Enumeration getItems() {
        return items.elements();
    }

    /**
     * Returns the current option text.
     *
     * @return the current option.
     */
    public String getSelectedText() {
        // An empty list gives null, and buildLabel then shows the title with an empty value.
        if (items.size() > 0) {
            return (String) items.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Handle key press.
     *
     * @param keyCode the code of the pressed key.
     */
    public void handleKey(int keyCode) {
        // Fire or right steps forward and left steps back. The superclass still gets every key
        // afterwards.
        if (((keyCode & GameCanvas.FIRE_PRESSED) != 0) || ((keyCode & GameCanvas.RIGHT_PRESSED) != 0)) {
            next();
        } else if ((keyCode & GameCanvas.LEFT_PRESSED) != 0) {
            previous();
        }

        super.handleKey(keyCode);
    }

    /**
     * Builds a label to paint.
     *
     * @return the current label.
     */
    protected String buildLabel() {
        String label;

        label = getSelectedText();
        if (null != label) {
            label = getTitle() + ": " + label;
        } else {
            label = getTitle() + ": ";
        }
        return label;
    }

    /**
     * Sets the previous option.
     */
    public void previous() {
        setIndex(getIndex() - 1);
    }

    /**
     * Sets the next option.
     */
    public void next() {
        setIndex(getIndex() + 1);
    }

    /**
     * Returns the current index.
     *
     * @return the index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the index.
     *
     * @param in the index.
     */
    public void setIndex(int in) {
        // Indices wrap: with 3 entries, -1 becomes 2 and 3 becomes 0. An empty list resets the
        // index to 0.
        if (items.size() > 0) {
            if (in < 0) {
                in = items.size() - Math.abs(in);
            } else {
                in %= items.size();
            }
            index = in;
        } else {
            index = 0;
        }
    }
    /**
     * The option entries.
     */
    private Vector items = new Vector();
    /**
     * The selected index.
     */
    private int index;
}
