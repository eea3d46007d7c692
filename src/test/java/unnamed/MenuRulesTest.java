package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus and text screens rest on: ItemList's selection and spans, Widget's input
 * delay and button bits, LineBreaker's wrapping (with the placeholder font 0: glyphs 7 px apart).
 */
public class MenuRulesTest {
	private static BitmapFont font;

	@BeforeClass
	public static void loadFonts() {
		Resources.init();
		BitmapFont.initPresets();
		font = BitmapFont.presets[0];
	}

	@Test
	public void selectionSkipsUnselectableEntriesWrapsBothWaysAndSpansStack() {
		ItemList list = new ItemList(0, 0, 320, 192, 2, ItemList.MODE_STACKED, 0, null, font, null);
		MenuEntry a = new MenuEntry("a", 2, font, null), b = new MenuEntry("b", 2, font, null), c = new MenuEntry("c", 2, font, null);
		list.append(new MenuEntry("-", 2, false, font));
		list.append(a);
		list.append(b);
		list.append(new MenuEntry("-", 2, false, font));
		list.append(c);
		assertSame(a, list.getSelectedItem());
		list.handleKeys(2);
		assertSame(c, list.getSelectedItem());
		list.handleKeys(0x40);
		assertSame(a, list.getSelectedItem());
		list.handleKeys(0x40);
		assertSame(b, list.getSelectedItem());
		// five one-line entries with a gap (10 / 3) between them, and a gap above and below
		list.scrollToEnd();
		assertEquals(5 * 10 + 4 * 3 + 2 * 3, list.getHeight());

		ItemList single = new ItemList(0, 0, 320, 192, 3, ItemList.MODE_SINGLE, 0, null, font, null);
		single.append(a);
		single.append(b);
		single.scrollToEnd();
		assertEquals(10 + 3 + 2 * 3, single.getHeight());
	}

	@Test
	public void inputIsTakenOncePerDelayAndTheSecondButtonWins() throws Exception {
		final Vector pressed = new Vector();
		ItemList list = new ItemList(0, 0, 320, 192, 2, ItemList.MODE_STACKED, 0, null, font, null);
		Button first = new Button("1", 2), second = new Button("2", 2);
		list.setPrimaryButton(first);
		list.setSecondaryButton(second);
		list.setListener(new ActionListener() {
			public void onAction(Button button, Object item) {
				pressed.addElement(button);
			}
		});
		list.processInput(0x30000000);
		list.processInput(0x10000000);
		Thread.sleep(150);
		list.processInput(0);
		Thread.sleep(200);
		list.processInput(0x10000000);
		assertEquals(2, pressed.size());
		assertSame(second, pressed.elementAt(0));
		assertSame(first, pressed.elementAt(1));
	}

	@Test
	public void linesBreakAtSpacesHyphenateLongWordsAndKeepLineEnds() {
		// maxWidth 60 leaves 56 after indentColumns: eight glyphs
		assertEquals("[aaaa bbbb, cccc dddd]", LineBreaker.wrapText((short) 0, "aaaa bbbb cccc dddd", 60, true).toString());
		assertEquals("[aaaaaaa-, aaaaaaa-, aaaaaa]", LineBreaker.wrapText((short) 0, "aaaaaaaaaaaaaaaaaaaa", 60, true).toString());
		assertEquals("[one, two, , three]", LineBreaker.wrapText((short) 0, "one\r\ntwo\n\nthree", 60, true).toString());
		assertEquals("[aaaa bbbb cccc dddd, x]", LineBreaker.wrapText((short) 0, "aaaa bbbb cccc dddd\nx", 60, false).toString());
	}
}
