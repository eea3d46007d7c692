/*
 * Checks the menu and text rules by calling ItemList, MenuEntry, OptionItem, OrientedGraphics,
 * Widget input and LineBreaker directly, without driving the game through keys. loadFonts runs
 * once before any test and fills the shared font, which every ItemList, MenuEntry and OptionItem
 * here uses. Only the drawing test starts the emulator, because it needs images.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus and text screens rest on: ItemList's selection and spans, Widget's input
 * delay and button bits, LineBreaker's wrapping (with the placeholder font 0: glyphs 7 px apart).
 */
public class MenuRulesTest {
	/**
	 * Set once by loadFonts, then read by every test.
	 */
	private static BitmapFont font;

	@BeforeClass
	public static void loadFonts() {
		// The strings are loaded before the font presets are built, and then font is taken from
		// presets[0].
		Resources.init();
		BitmapFont.initPresets();
		font = BitmapFont.presets[0];
	}

	@Test
	public void selectionSkipsUnselectableEntriesWrapsBothWaysAndSpansStack() {
		// The list starts with an entry that cannot be selected, so the selection begins on a, not
		// on index 0.
		ItemList list = new ItemList(0, 0, 320, 192, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, 0, null, font, null);
		MenuEntry a = new MenuEntry("a", ItemList.ALIGN_CENTER, font, null), b = new MenuEntry("b", ItemList.ALIGN_CENTER, font, null), c = new MenuEntry("c", ItemList.ALIGN_CENTER, font, null);
		list.append(new MenuEntry("-", ItemList.ALIGN_CENTER, false, font));
		list.append(a);
		list.append(b);
		list.append(new MenuEntry("-", ItemList.ALIGN_CENTER, false, font));
		list.append(c);
		assertSame(a, list.getSelectedItem());
		// Up from a skips the separator at index 0 and wraps to c. Down from c wraps to a, and
		// down again moves to b.
		list.handleKeys(GameCanvas.UP_PRESSED);
		assertSame(c, list.getSelectedItem());
		list.handleKeys(GameCanvas.DOWN_PRESSED);
		assertSame(a, list.getSelectedItem());
		list.handleKeys(GameCanvas.DOWN_PRESSED);
		assertSame(b, list.getSelectedItem());
		// five one-line entries with a gap (10 / 3) between them, and a gap above and below
		list.fitHeightToContent();
		// Both separators count as entries here: 50 + 12 + 6 = 68.
		assertEquals(5 * 10 + 4 * 3 + 2 * 3, list.getHeight());

		// In single mode two entries expect 10 + 3 + 6 = 19, not the 29 that stacking two entries
		// would give.
		ItemList single = new ItemList(0, 0, 320, 192, ItemList.ALIGN_RIGHT, ItemList.MODE_SINGLE, 0, null, font, null);
		single.append(a);
		single.append(b);
		single.fitHeightToContent();
		assertEquals(10 + 3 + 2 * 3, single.getHeight());
	}

	@Test
	public void aRemovedEntryOrOptionLeavesTheSelectionOnALiveOne() {
		ItemList list = new ItemList(0, 0, 320, 192, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, 0, null, font, null);
		MenuEntry a = new MenuEntry("a", ItemList.ALIGN_CENTER, font, null), b = new MenuEntry("b", ItemList.ALIGN_CENTER, font, null), c = new MenuEntry("c", ItemList.ALIGN_CENTER, font, null);
		MenuEntry line = new MenuEntry("-", ItemList.ALIGN_CENTER, false, font);
		list.append(a);
		list.append(line);
		list.append(b);
		list.append(c);
		list.remove(a); // the selected first entry: back to the last one
		// The removal wraps the selection to the last entry, not to the next live one, b.
		assertSame(c, list.getSelectedItem());
		list.remove(line); // one before the selection
		assertSame(c, list.getSelectedItem());

		OptionItem option = new OptionItem("Sound", 0, font, null);
		option.addItem("on");
		option.addItem("off");
		// next() moves to "off", so removing it takes away the selected option, and the selection
		// falls back to "on".
		option.next();
		option.removeItem("off");
		assertEquals("on", option.getSelectedText());
		option.addItem("off");
		option.next();
		// After clearItems the selection lands on the one item added next, not on an old index.
		option.clearItems();
		option.addItem("loud");
		assertEquals("loud", option.getSelectedText());
	}

	@Test
	public void rightAlignedEntriesStackAndATranslationMovesTheTurnedDrawing() throws Exception {
		Player.start(); // images need the host
		final Vector ys = new Vector();
		ItemList list = new ItemList(0, 0, 320, 192, ItemList.ALIGN_RIGHT, ItemList.MODE_STACKED, 0, null, font, null);
		for (int i = 0; i < 2; i++) {
			// Overrides paint to record each y it is given, so the test measures placement instead
			// of pixels.
			list.append(new MenuEntry("x", ItemList.ALIGN_RIGHT, font, null) {
				public void paint(OrientedGraphics g, int x, int y, int width) {
					ys.addElement(new Integer(y));
				}
			});
		}
		list.paint(OrientedGraphics.fromImage(Image.createImage(240, 320)));
		// Consecutive entries lie one 10-pixel line plus a 3-pixel gap apart, so 13.
		assertEquals(10 + 3, ((Integer) ys.elementAt(1)).intValue() - ((Integer) ys.elementAt(0)).intValue());

		// The 240x320 image holds the 320x192 view turned: view (x, y) lands on image (240 - y -
		// 1, x).
		Image image = Image.createImage(240, 320);
		OrientedGraphics g = OrientedGraphics.fromImage(image);
		g.setColor(0xFF0000);
		g.translateOriented(10, 20);
		g.fillRotatedRect(0, 0, 1, 1); // the view's (10, 20) lies at (240 - 20 - 1, 10) turned
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 219, 10, 1, 1);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
		// The view's translation is reported as given, 20, not in turned coordinates.
		assertEquals(20, g.getTranslateY());
	}

	@Test
	public void inputIsTakenOncePerDelayAndTheSecondButtonWins() throws Exception {
		final Vector pressed = new Vector();
		ItemList list = new ItemList(0, 0, 320, 192, ItemList.ALIGN_CENTER, ItemList.MODE_STACKED, 0, null, font, null);
		Button first = new Button("1", 2), second = new Button("2", 2);
		list.setPrimaryButton(first);
		list.setSecondaryButton(second);
		list.setListener(new ActionListener() {
			public void onAction(Button button, Object item) {
				pressed.addElement(button);
			}
		});
		// With both soft keys in one input, only the secondary button fires. The next call falls
		// within the delay and is dropped.
		list.processInput(GameLoop.SOFT1_PRESSED | GameLoop.SOFT2_PRESSED);
		list.processInput(GameLoop.SOFT1_PRESSED);
		Thread.sleep(150);
		list.processInput(0);
		Thread.sleep(200);
		// This call comes about 350 ms after the first taken input, past the 300 ms delay, so the
		// primary button fires. Two presses in all.
		list.processInput(GameLoop.SOFT1_PRESSED);
		assertEquals(2, pressed.size());
		assertSame(second, pressed.elementAt(0));
		assertSame(first, pressed.elementAt(1));
	}

	@Test
	public void linesBreakAtSpacesHyphenateLongWordsAndKeepLineEnds() {
		// maxWidth 60 leaves 56 after indentColumns: eight glyphs
		assertEquals("[aaaa bbbb, cccc dddd]", LineBreaker.wrapText((short) 0, "aaaa bbbb cccc dddd", 60, true).toString());
		// Twenty letters: 7 plus a hyphen, 7 plus a hyphen, then the last 6.
		assertEquals("[aaaaaaa-, aaaaaaa-, aaaaaa]", LineBreaker.wrapText((short) 0, "aaaaaaaaaaaaaaaaaaaa", 60, true).toString());
		// "\r\n" and "\n" each end a line, so "\n\n" yields an empty line.
		assertEquals("[one, two, , three]", LineBreaker.wrapText((short) 0, "one\r\ntwo\n\nthree", 60, true).toString());
		// With false the width is not applied: the 19-glyph line stays whole and only the line end
		// breaks.
		assertEquals("[aaaa bbbb cccc dddd, x]", LineBreaker.wrapText((short) 0, "aaaa bbbb cccc dddd\nx", 60, false).toString());
	}
}
