package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash table keyed by int, chained through ListNode. The load factor is a percentage: a table
 * of 11 buckets at 75 grows once it holds more than 8 entries.
 */
public final class CellIndex {

    private ListNode[] table;
    private int count;
    private int threshold;
    private final int loadFactor;
    private final int initialCapacity;

    public CellIndex() {
        this(11, 75);
    }

    public CellIndex(int initialCapacity) {
        this(initialCapacity, 75);
    }

    public CellIndex(int initialCapacity, int loadFactor) {
        if (initialCapacity < 1) {
            initialCapacity = 1;
        }
        this.initialCapacity = initialCapacity;
        this.loadFactor = loadFactor;
        table = new ListNode[initialCapacity];
        threshold = initialCapacity * loadFactor / 100;
    }

    public int size() {
        return count;
    }

    public boolean containsKey(int key) {
        return find(key) != null;
    }

    public Object get(int key) {
        ListNode node = find(key);
        return node != null ? node.payload : null;
    }

    /**
     * Returns the value the key held before, or null.
     */
    public Object put(int key, Object value) {
        ListNode node = find(key);
        if (node != null) {
            Object old = node.payload;
            node.payload = value;
            return old;
        }
        node = new ListNode();
        node.key = key;
        node.hash = key & 0x7FFFFFFF;
        node.payload = value;
        int index = node.hash % table.length;
        node.next = table[index];
        table[index] = node;
        count++;
        if (count > threshold) {
            update();
        }
        return null;
    }

    /**
     * Returns the value the key held, or null.
     */
    public Object remove(int key) {
        int index = (key & 0x7FFFFFFF) % table.length;
        ListNode prev = null;
        for (ListNode node = table[index]; node != null; prev = node, node = node.next) {
            if (node.key == key) {
                if (prev == null) {
                    table[index] = node.next;
                } else {
                    prev.next = node.next;
                }
                count--;
                return node.payload;
            }
        }
        return null;
    }

    public void clear() {
        for (int i = table.length - 1; i >= 0; i--) {
            table[i] = null;
        }
        count = 0;
    }

    /**
     * Fits the bucket array to the current count: doubles it (plus one) while the count is over
     * the threshold, and halves it while the count is under a quarter of the threshold and the
     * array is larger than at construction. put grows the table itself, but removals only shrink
     * it here, so the owner calls this where no walk of the table is under way.
     */
    public void update() {
        int capacity = table.length;
        while (count > capacity * loadFactor / 100) {
            capacity = capacity * 2 + 1;
        }
        while (capacity > initialCapacity && count < capacity * loadFactor / 400) {
            capacity = Math.max(capacity / 2, initialCapacity);
        }
        if (capacity == table.length) {
            return;
        }
        ListNode[] old = table;
        table = new ListNode[capacity];
        threshold = capacity * loadFactor / 100;
        for (int i = old.length - 1; i >= 0; i--) {
            ListNode node = old[i];
            while (node != null) {
                ListNode next = node.next;
                int index = node.hash % capacity;
                node.next = table[index];
                table[index] = node;
                node = next;
            }
        }
    }

    /**
     * The keys, in no fixed order. Read them with nextKey, or as Integers with nextElement.
     */
    public IntHashtableEnumerator keys() {
        return new IntHashtableEnumerator(table, true);
    }

    /**
     * The values, in no fixed order.
     */
    public Enumeration elements() {
        return new IntHashtableEnumerator(table, false);
    }

    private ListNode find(int key) {
        for (ListNode node = table[(key & 0x7FFFFFFF) % table.length]; node != null; node = node.next) {
            if (node.key == key) {
                return node;
            }
        }
        return null;
    }

    /**
     * Walks the buckets as they were when it was made; the table must not change during the
     * walk.
     */
    public static final class IntHashtableEnumerator implements Enumeration {

        private final ListNode[] table;
        private final boolean keys;
        private int index;
        private ListNode node;

        IntHashtableEnumerator(ListNode[] table, boolean keys) {
            this.table = table;
            this.keys = keys;
            this.index = table.length;
        }

        public boolean hasMoreElements() {
            while (node == null && index > 0) {
                node = table[--index];
            }
            return node != null;
        }

        public int nextKey() {
            return nextNode().key;
        }

        /**
         * An Integer key for keys(), the value for elements().
         */
        public Object nextElement() {
            ListNode current = nextNode();
            return keys ? new Integer(current.key) : current.payload;
        }

        private ListNode nextNode() {
            if (!hasMoreElements()) {
                throw new NoSuchElementException("CellIndex enumerator");
            }
            ListNode current = node;
            node = node.next;
            return current;
        }
    }
}
