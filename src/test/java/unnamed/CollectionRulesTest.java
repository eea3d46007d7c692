/*
 * Checks the id lists and tables against fixed expectations. ObjectGroup removals leave -1 holes,
 * which count excludes but size includes until compact or a tail removal drops them. A copy is
 * unaffected by later changes to its source. CellIndex must end up holding exactly what a
 * java.util.Hashtable holds after the same puts, replacements and removals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

/** The lists and tables the sprite world keeps its ids in: ObjectGroup and CellIndex. */
public class CollectionRulesTest {

	@Test
	public void removedSlotsStayHolesUntilTheTailOrACompactionAndCopiesStandApart() {
		ObjectGroup g = new ObjectGroup(2);
		for (int i = 1; i <= 10; i++) {
			g.add(i);
		}
		// The copy is taken before any removal, so it must still show all ten values at the end.
		ObjectGroup copy = g.copy();
		for (int i = 2; i <= 7; i++) {
			g.removeValue(i);
		}
		// Removing 2 to 7 leaves six holes, so size stays 10 while count drops to 4.
		assertEquals(10, g.size);
		assertEquals(4, g.count);
		assertEquals(-1, g.values[1]);
		g.compact();
		assertEquals(4, g.size);
		assertEquals("1 8 9 10", g.values[0] + " " + g.values[1] + " " + g.values[2] + " " + g.values[3]);
		// removeAt(1) takes 8, leaving a hole between 1 and 9; removing 10, the tail, shortens
		// size only to 3.
		g.removeAt(1);
		g.removeValue(10);
		assertEquals(2, g.count);
		assertEquals(3, g.size); // the hole left by 8 stays until something follows it
		g.removeValue(9);
		assertEquals(1, g.size); // the tail's holes go with it
		assertEquals(10, copy.count);
		assertEquals(2, copy.values[1]);
	}

	@Test
	public void groupsOfAnySizeTakeEveryValueAndTheFrontCutLeavesTheCount() {
		int[] many = new int[600];
		assertEquals(600, new ObjectGroup(many).size);
		ObjectGroup g = new ObjectGroup(8);
		for (int i = 1; i <= 5; i++) {
			g.add(i);
		}
		g.removeValue(2);
		g.removeFirst(3); // 1, a hole and 3
		assertEquals(2, g.size);
		assertEquals(2, g.count);
		assertEquals(4, g.values[0]);
	}

	@Test
	public void anIntKeyedTableGrowsAndShrinksKeepingEveryEntry() {
		CellIndex cells = new CellIndex(3, 75);
		Hashtable expected = new Hashtable();
		// 85 keys from -300 to 288 in steps of 7, multiplied so that they spread widely and
		// include negatives.
		for (int k = -300; k < 300; k += 7) {
			cells.put(k * 1000003, new Integer(k));
			expected.put(new Integer(k * 1000003), new Integer(k));
		}
		// A put on an existing key returns the value it replaces.
		assertEquals(new Integer(-300), cells.put(-300 * 1000003, "again"));
		expected.put(new Integer(-300 * 1000003), "again");
		assertEquals("again", cells.remove(-300 * 1000003));
		expected.remove(new Integer(-300 * 1000003));
		// These 71 removals plus that of -300 leave 13 entries, which update, get and the key
		// enumeration must all still find.
		for (int k = -293; k < 200; k += 7) {
			assertEquals(new Integer(k), cells.remove(k * 1000003));
			expected.remove(new Integer(k * 1000003));
		}
		cells.update();
		assertNull(cells.get(-300 * 1000003));
		assertNull(cells.remove(-300 * 1000003));
		assertEquals(expected.size(), cells.size());
		Hashtable seen = new Hashtable();
		for (CellIndex.IntHashtableEnumerator e = cells.keys(); e.hasMoreElements();) {
			int key = e.nextKey();
			seen.put(new Integer(key), cells.get(key));
		}
		assertEquals(expected, seen);
	}
}
