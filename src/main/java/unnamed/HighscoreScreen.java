/*
 * Keeps a ten-row table of names and zero-padded score strings, stores it and the last entered
 * name through RecordStorage, and shows it as a list that scrolls down and back up by itself when
 * it doesn't fit. insertScore places a new score, shifts lower rows down and enters name-entry
 * mode, where keys edit a three-letter name and confirming the last letter saves everything. While
 * editing, update only blinks the cursor, paint draws the entry view instead of the table, and
 * button actions are ignored. Otherwise the soft keys close the screen or open a menu whose back
 * and reset buttons report back to onAction.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.GameCanvas;

public class HighscoreScreen extends Widget implements ActionListener {

    /**
     * Built on the first press of the list button and reused afterwards; it registers this screen
     * as its listener, so its back and reset soft keys arrive in onAction like the table's own
     * buttons.
     */
    private void createMenu() {
        itemList = new ItemList(0, 0, GameLoop.FULL_SIDE, GameLoop.SHORT_SIDE, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, Widget.FLAG_MARKED, GameScreen.instance, BitmapFont.presets[0], null);
        MenuEntry menuEntry = new MenuEntry(Resources.strings[36], ItemList.ALIGN_CENTER, false, BitmapFont.presets[0]);
        itemList.append(menuEntry);
        itemList.setPrimaryButton(this.backButton);
        itemList.setSecondaryButton(this.resetButton);
        itemList.setListener(this);
    }

    /**
     * Layout comes from the font and size: the rank column is as wide as "99.", horizontal padding
     * is a tenth of the width and vertical padding a thirtieth of the height, so a 240 by 300
     * widget gets 24 and 10. initScroll runs last because it needs lineHeight and paddingY through
     * getListTop.
     */
    public HighscoreScreen(int left, int top, int width, int height, GameLoop gameLoop, BitmapFont font) {
        super(left, top, width, height, Widget.FLAG_VISIBLE | Widget.FLAG_MARKED, gameLoop, font);
        lineHeight = font.getLineHeight();
        rankWidth = font.getTextWidth("99.");
        padding = getWidth() / 10;
        paddingY = getHeight() / 30;
        names = new String[MAX_SCORES];
        scores = new String[MAX_SCORES];
        highlighted = new boolean[MAX_SCORES];
        // -1 in both means no name is being edited.
        editIndex = -1;
        letterIndex = -1;
        cursorHidden = false;
        closeButton = new Button(Resources.strings[16], Button.STYLE_2, 1);
        listButton = new Button(Resources.strings[18], Button.STYLE_8, 2);
        resetButton = new Button(Resources.strings[47], Button.STYLE_7, 1);
        backButton = new Button(Resources.strings[48], Button.STYLE_2, 1);
        itemList = null;
        newScoreAdded = false;
        // Fills the arrays from storage, or with the default table when no record exists.
        loadHighscores(names, scores, highlighted);
        lastName = loadLastName();
        setPrimaryButton(closeButton);
        setSecondaryButton(listButton);
        setListener(this);
        initScroll();
    }

    /**
     * Takes the milliseconds elapsed since the last frame. While a name is being edited only the
     * cursor blink advances and the scroll state stays frozen.
     */
    public void update(long frameTimeMs) {
        if (isEditing()) {
            blinkTime += frameTimeMs;
            // The cursor stays visible for more than CURSOR_SHOW_TIME ms and hidden for more than
            // CURSOR_HIDE_TIME ms, and the timer restarts at each toggle.
            boolean toggleCursor = ((!cursorHidden && (blinkTime > CURSOR_SHOW_TIME)) ||
                    (cursorHidden && (blinkTime > CURSOR_HIDE_TIME)));
            if (toggleCursor) {
                cursorHidden = !cursorHidden;
                blinkTime = 0L;
            }
            return;
        }

        stateTime += frameTimeMs;
        int step;

        // the list pauses at the top, scrolls down, pauses at the bottom and scrolls back up
        switch (scrollState) {
            case statePauseTop:
                if (stateTime >= pauseTime) {
                    scrollState = stateScrollDown;
                    stateTime -= pauseTime;
                    // Time left over past the pause is carried into the new state, and update(0)
                    // spends it there at once instead of waiting for the next frame.
                    update(0);
                }
                break;

            case stateScrollDown:
                // The list moves one pixel per scrollStep ms and the remainder is kept for the
                // next frame: with stateTime 250 the offset grows by 2 and 50 ms carry over.
                step = stateTime / scrollStep;
                stateTime = stateTime % scrollStep;
                scrollOffset += step;
                if (scrollOffset >= maxScroll) {
                    scrollState = statePauseBottom;
                    // Pixels scrolled past maxScroll are turned back into pause time, so
                    // overshooting by 3 adds 300 ms. When the list fits, maxScroll is 0 and the
                    // first step lands here, so the offset stays at 0.
                    stateTime += (scrollOffset - maxScroll) * scrollStep;
                    scrollOffset = maxScroll;
                    update(0);
                }
                break;

            case stateScrollUp:
                int upStep = stateTime / scrollStep;
                stateTime = stateTime % scrollStep;
                scrollOffset -= upStep;
                if (scrollOffset <= 0) {
                    scrollState = statePauseTop;
                    // Same carry-over as the downward case, mirrored at the top edge.
                    stateTime += (-scrollOffset) * scrollStep;
                    scrollOffset = 0;
                    update(0);
                }
                break;

            case statePauseBottom:
                if (stateTime >= pauseTime) {
                    scrollState = stateScrollUp;
                    stateTime -= pauseTime;
                    update(0);
                }
                break;
        }
    }

    /**
     * When ten rows need more height than the list area, maxScroll is the excess and rows start at
     * the list top: rows of 12 give 120, so an area of 100 gives maxScroll 20. Otherwise the block
     * is centred, so an area of 150 puts the first row 15 below the list top.
     */
    private void initScroll() {
        if (getAvailableHeight() < (lineHeight * MAX_SCORES)) {
            maxScroll = (lineHeight * MAX_SCORES) - getAvailableHeight();
            firstRowY = getListTop();
        } else {
            firstRowY = getListTop() + (getAvailableHeight() - (lineHeight * MAX_SCORES)) / 2;
        }
    }

    public void paint(OrientedGraphics g) {
        if (!isEnabled()) {
            return;
        }

        if (!isEditing()) {
            super.paint(g);
            // The score-specific header shows only after a new score was inserted and until the
            // screen is closed.
            font.drawAnchored(g, newScoreAdded ? headerText : DEFAULT_HEADER,
                                    getLeft() + getWidth() / 2,
                                    getContentTop() + paddingY, BitmapFont.ANCHOR_HCENTER | BitmapFont.ANCHOR_TOP);

            // The caller's clip is saved and restored around the rows, so scrolled rows are cut to
            // the list area and later drawing keeps the old clip.
            int savedClipX = g.getClipLeft();
            int savedClipY = g.getClipTop();
            int savedClipW = g.getClipWidthOriented();
            int savedClipH = g.getClipHeightOriented();

            g.clipRotatedRect(getLeft() + GameScreen.offsetX, getListTop() + GameScreen.offsetY, getWidth(), getAvailableHeight());

            // Rows start scrollOffset above their resting place; the loop stops after the first
            // row whose next position passes the bottom, so a partly visible last row is still
            // drawn and clipped.
            int y = firstRowY - scrollOffset;
            for (int i = 0; i < MAX_SCORES; ++i) {
                drawRow(g, i, y, names[i], scores[i], highlighted[i]);
                y += lineHeight;
                if (y > getListTop() + getAvailableHeight()) {
                    break;
                }
            }

            g.setClipRotated(savedClipX, savedClipY, savedClipW, savedClipH);
            return;
        }

        // Entry view: the header and the edited name are stacked and centred vertically within the
        // widget.
        String editingName = names[editIndex];
        int totalHeight = font.getLineHeight() * 2 + paddingY;
        int y = getTop() + (getHeight() - totalHeight) / 2;

        font.drawWrapped(g, headerText, getLeft(), y, getWidth(), font.getLineHeight() * 2,
                               BitmapFont.POS_CENTER, true);

        // The cursor line is the name's prefix up to letterIndex followed by "_", drawn at the
        // name's x so the underscore starts where the current letter starts; while hidden only the
        // prefix is drawn, which the name then covers.
        String cursorLine = cursorHidden ? "" : CURSOR;
        if (letterIndex > 0) {
            String prefix = editingName.substring(0, letterIndex);
            cursorLine = prefix + cursorLine;
        }

        // Centring uses the whole name's width, and the name sits one padding below the two-line
        // header block.
        int nameX = getLeft() + (getWidth() - font.getTextWidth(editingName)) / 2;
        int nameY = y + (paddingY + font.getLineHeight() * 2);
        font.drawText(g, cursorLine, nameX, nameY);
        font.drawText(g, editingName, nameX, nameY);
    }

    /**
     * The list begins below the header line and its padding.
     */
    public int getListTop() {
        return super.getContentTop() + paddingY + font.getLineHeight();
    }

    /**
     * Content height minus the header band: content height 300, paddingY 10 and lines of 16 leave
     * 274.
     */
    public int getAvailableHeight() {
        return getContentHeight() - (getListTop() - getContentTop());
    }

    /**
     * The name starts after a column as wide as "99.", so names line up for ranks 1 to 10; the
     * score is right-aligned at the right padding, and a highlighted row gets a trailing "*".
     */
    private void drawRow(OrientedGraphics g, int index, int y, String name, String score, boolean highlightRow) {
        font.drawText(g, new StringBuffer().append(Integer.toString(index + 1)).append(".").toString(),
                                getLeft() + padding, y);
        int nameX = getLeft() + padding + rankWidth;
        if (highlightRow) {
            font.drawText(g, new StringBuffer().append(name).append("*").toString(), nameX, y);
        } else {
            font.drawText(g, name, nameX, y);
        }
        font.drawText(g, score, getLeft() + getWidth() - padding - font.getTextWidth(score), y);
    }

    /**
     * The new score goes at the first row it strictly beats, so a tie lands below the existing
     * entry; a score that beats none leaves the table untouched. Stored scores must parse as
     * integers.
     */
    public void insertScore(int score) {
        int pos = -1;
        String scoreText = Integer.toString(score);

        for (int i = 0; i < MAX_SCORES; ++i) {
            if (score > Integer.parseInt(scores[i])) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            newScoreAdded = true;

            // Rows from pos down move one place lower, working from the end, and the last row
            // drops out.
            for (int j = MAX_SCORES - 1; j > pos; --j) {
                if (j > 0) {
                    names[j] = names[j - 1];
                    scores[j] = scores[j - 1];
                    highlighted[j] = highlighted[j - 1];
                }
            }

            // scores[0] still holds the old top score here even when pos is 0, since the shift
            // wrote only indices above pos. Every row is padded to the longer of it and the new
            // text: inserting 12345 into a four-digit table turns "0200" into "00200".
            int width = Math.max(scores[0].length(), scoreText.length());
            scores[pos] = padLeft(scoreText, width, '0');
            // The row's highlight, drawn as a trailing "*", copies GameScreen's resumeSaved flag
            // at the time of insertion.
            highlighted[pos] = GameScreen.instance.resumeSaved;

            for (int k = 0; k < MAX_SCORES; ++k) {
                scores[k] = padLeft(scores[k], width, '0');
            }

            startEditing(pos);
        }

        initScroll();
    }

    /**
     * Prepends fillChar until value reaches width; longer values come back unchanged, so "30" at
     * width 4 becomes "0030" and "12345" stays as is.
     */
    private String padLeft(String value, int width, char fillChar) {
        if (value.length() < width) {
            int count = width - value.length();
            for (int i = 0; i < count; ++i) {
                value = fillChar + value;
            }
        }
        return value;
    }

    protected void handleKeys(int keys) {
        if (!isEditing()) {
            return;
        }

        // Letter and cursor moves are exclusive and the first matching bit wins. Fire is
        // checked separately, so it can combine with one of them.
        if ((keys & GameCanvas.UP_PRESSED) != 0) {
            changeLetter(-1);
        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            changeLetter(1);
        } else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            moveCursor(-1);
        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            moveCursor(1);
        }

        if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
            advanceCursor();
        }
    }

    protected void onClick(int x, int y, boolean pressed) {
        if (!isEditing()) {
            return;
        }
    }

    /**
     * Wraps within the three letters, so moving left from 0 lands on 2, and reloads currentChar
     * from the name so changeLetter steps from the letter now under the cursor.
     */
    private void moveCursor(int delta) {
        letterIndex += delta;
        if (letterIndex < 0) {
            letterIndex = NAME_LENGTH - 1;
        } else if (letterIndex > (NAME_LENGTH - 1)) {
            letterIndex = 0;
        }
        currentChar = names[editIndex].charAt(letterIndex);
    }

    /**
     * Fire on letters 0 and 1 steps right; on the last letter it ends the entry.
     */
    private void advanceCursor() {
        if (letterIndex < (NAME_LENGTH - 1)) {
            moveCursor(1);
        } else {
            commitEntry();
        }
    }

    /**
     * Saves the whole table and the name and keeps the name as the default for the next entry;
     * clearing editIndex ends editing, so scrolling and button actions resume.
     */
    private void commitEntry() {
        saveHighscores(names, scores, highlighted);
        saveLastName(names[editIndex]);
        lastName = names[editIndex];
        letterIndex = -1;
        editIndex = -1;
    }

    /**
     * The header joins Resources string 31 with the new row's padded score. The name starts as the
     * last entered one, so lastName needs at least NAME_LENGTH characters for the cursor moves to
     * read, and the list view restarts at the top.
     */
    private void startEditing(int index) {
        headerText = new StringBuffer().append(Resources.strings[31]).append(" - ").append(scores[index]).toString();
        names[index] = lastName;
        editIndex = index;
        letterIndex = 0;
        blinkTime = 0L;
        cursorHidden = false;
        currentChar = lastName.charAt(letterIndex);
        scrollOffset = 0;
    }

    private boolean isEditing() {
        return editIndex != -1;
    }

    // cycles through ' ' and 'A'..'Z'
    private void changeLetter(int delta) {
        // Space sits outside the A..Z run, so it is handled first: stepping up from space gives
        // 'A' and stepping down gives 'Z'. Any other step that leaves A..Z, such as 'Z'+1 or
        // 'A'-1, becomes space, and a character outside the set, such as a digit, also turns into
        // space on its first change.
        int wasSpace = 0;
        if (currentChar == ' ') {
            wasSpace = 1;
        }
        currentChar += delta;
        if (wasSpace != 0) {
            if (currentChar < ' ') {
                currentChar = 'Z';
            } else {
                currentChar = 'A';
            }
        }
        if (currentChar < 'A') {
            currentChar = ' ';
        } else if (currentChar > 'Z') {
            currentChar = ' ';
        }
        // The name is rebuilt with the new character at the cursor.
        names[editIndex] = replaceChar(names[editIndex], letterIndex, currentChar);
    }

    /**
     * Ignored while a name is being edited; senders are told apart by identity.
     */
    public void onAction(Button sender, Object data) {
        if (isEditing()) {
            return;
        }

        if (sender == closeButton) {
            getHost().popScreen();
            // Clearing the flag makes the next showing use the default header.
            newScoreAdded = false;
        } else if (sender == listButton) {
            if (itemList == null) {
                // The menu is created once and pushed again on later presses.
                createMenu();
            }
            getHost().pushScreen(itemList);
        } else if (sender == resetButton) {
            // Reset restores the default table and stores it before popping one screen.
            resetHighscores(names, scores, highlighted);
            saveHighscores(names, scores, highlighted);
            getHost().popScreen();
        } else if (sender == backButton) {
            getHost().popScreen();
        }
    }

    /**
     * Strings are immutable, so the character is replaced in a copy; index must lie within value.
     */
    private static String replaceChar(String value, int index, char newChar) {
        char[] chars = value.toCharArray();
        chars[index] = newChar;
        return new String(chars);
    }

    // each entry: name length, name, score length, score, highlight flag
    private static void saveHighscores(String[] names, String[] scores, boolean[] highlighted) {
        // Each length goes out as one byte through write(int), which keeps only the low eight
        // bits, so names and scores must stay under 256 bytes. Strings use the platform default
        // encoding, which is also what the reader uses.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < MAX_SCORES; ++i) {
            byte[] nameBytes = names[i].getBytes();
            stream.write(nameBytes.length);
            stream.write(nameBytes, 0, nameBytes.length);

            byte[] scoreBytes = scores[i].getBytes();
            stream.write(scoreBytes.length);
            stream.write(scoreBytes, 0, scoreBytes.length);

            byte[] flag = new byte[1];
            flag[0] = highlighted[i] ? (byte) 1 : (byte) 0;
            stream.write(flag, 0, flag.length);
        }

        byte[] data = stream.toByteArray();
        try {
            // A failed write only prints a message; the table in memory stays as it is.
            RecordStorage.write(HIGHSCORES_RECORD, data);
        } catch (Exception e) {
            System.err.println(Resources.strings[32]);
        }
    }

    /**
     * Reads the layout saveHighscores writes into the given arrays. No record, or an IOException
     * while reading, gives the default table; a field shorter than its length byte throws a
     * RuntimeException out of this method instead.
     */
    private static void loadHighscores(String[] names, String[] scores, boolean[] highlighted) {
        byte[] data = RecordStorage.read(HIGHSCORES_RECORD);
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            try {
                for (int i = 0; i < MAX_SCORES; ++i) {
                    int nameLen = stream.read();
                    byte[] nameBytes = new byte[nameLen];
                    int readCount = readFully(stream, nameBytes, 0, nameLen);
                    if (readCount != nameLen) {
                        throw new RuntimeException(Resources.strings[79]);
                    }
                    names[i] = new String(nameBytes);

                    int scoreLen = stream.read();
                    byte[] scoreBytes = new byte[scoreLen];
                    readCount = readFully(stream, scoreBytes, 0, scoreLen);
                    if (readCount != scoreLen) {
                        throw new RuntimeException(Resources.strings[79]);
                    }
                    scores[i] = new String(scoreBytes);

                    byte[] flagBytes = new byte[1];
                    readCount = readFully(stream, flagBytes, 0, flagBytes.length);
                    if (readCount != flagBytes.length) {
                        throw new RuntimeException(Resources.strings[79]);
                    }
                    // Only a byte of exactly 1 counts as highlighted.
                    highlighted[i] = flagBytes[0] == 1;
                }
            } catch (IOException e) {
                resetHighscores(names, scores, highlighted);
            }
        } else {
            resetHighscores(names, scores, highlighted);
        }
    }

    /**
     * The stored bytes become the name without a length check; no record gives "AAA".
     */
    private String loadLastName() {
        byte[] data = RecordStorage.read(LAST_NAME_RECORD);
        if (data == null) {
            return "AAA";
        }
        return new String(data);
    }

    private void saveLastName(String name) {
        try {
            // A failed write is ignored, and lastName still holds the name for as long as this
            // screen exists.
            RecordStorage.write(LAST_NAME_RECORD, name.getBytes());
        } catch (Exception e) {
        }
    }

    /**
     * Returns how many of length bytes were read, fewer only if the stream ended. The full check
     * comes after the next read call, so once the buffer is full one more zero-length read happens
     * before the loop stops, and its result isn't counted.
     */
    private static int readFully(InputStream stream, byte[] buffer, int start, int length) throws IOException {
        int total = 0;
        while (true) {
            int read = stream.read(buffer, start + total, length - total);
            if (read == -1 || total >= length) {
                break;
            }
            total += read;
        }
        return total;
    }

    /**
     * Default table: names AAA to JJJ, scores from "0200" down to "0010" in four-digit form,
     * nothing highlighted; the arrays need at least ten slots.
     */
    private static void resetHighscores(String[] names, String[] scores, boolean[] highlighted) {
        names[0] = "AAA";
        names[1] = "BBB";
        names[2] = "CCC";
        names[3] = "DDD";
        names[4] = "EEE";
        names[5] = "FFF";
        names[6] = "GGG";
        names[7] = "HHH";
        names[8] = "III";
        names[9] = "JJJ";
        scores[9] = "0010";
        scores[8] = "0020";
        scores[7] = "0030";
        scores[6] = "0050";
        scores[5] = "0060";
        scores[4] = "0070";
        scores[3] = "0080";
        scores[2] = "0090";
        scores[1] = "0100";
        scores[0] = "0200";
        for (int i = 0; i < MAX_SCORES; ++i) {
            highlighted[i] = false;
        }
    }

    private static final String DEFAULT_HEADER = Resources.strings[30];
    private static final String CURSOR = "_";
    private static final String HIGHSCORES_RECORD = "HighscoresRecord";
    private static final String LAST_NAME_RECORD = "LastNameRecord";

    /**
     * resetHighscores writes exactly ten rows, so MAX_SCORES must match it.
     */
    private static final int MAX_SCORES = 10;
    private static final int NAME_LENGTH = 3;

    /**
     * Blink timings in milliseconds: the cursor is shown for longer than it is hidden.
     */
    private static final int CURSOR_SHOW_TIME = 1000;
    private static final int CURSOR_HIDE_TIME = 200;

    /**
     * Pause at each end in ms, and ms per pixel of scrolling.
     */
    private final int pauseTime = 1500;
    private final int scrollStep = 100;

    /**
     * Values of the scroll state machine held in scrollState.
     */
    private final int statePauseTop = 0;
    private final int stateScrollDown = 1;
    private final int stateScrollUp = 2;
    private final int statePauseBottom = 3;

    /**
     * Milliseconds spent in the current scroll state, including any carry-over.
     */
    private int stateTime = 0;
    private int firstRowY = 0;
    /**
     * Largest scrollOffset; it stays 0 when the list fits.
     */
    private int maxScroll = 0;
    private int scrollOffset = 0;
    private int scrollState = 0;

    private String lastName = "AAA";

    private final int lineHeight;
    private final int rankWidth;
    private final int padding;
    private final int paddingY;

    String[] names;
    String[] scores;
    boolean[] highlighted;

    /**
     * Row being named and the cursor's letter position, both -1 outside editing.
     */
    private int editIndex;
    private int letterIndex;
    /**
     * Copy of the letter under the cursor, kept in step by startEditing, moveCursor and
     * changeLetter.
     */
    private char currentChar;
    private boolean cursorHidden;
    private long blinkTime;

    private Button closeButton;
    private Button listButton;
    private Button resetButton;
    private Button backButton;
    /**
     * Set by startEditing; the table view shows it only while newScoreAdded is set.
     */
    private String headerText;
    private ItemList itemList;
    private boolean newScoreAdded;
}
