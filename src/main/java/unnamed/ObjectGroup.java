/*
 * Keeps ints in a growable array where removing a value writes -1 into its slot instead of
 * shifting the rest. size marks the end of the used slots, and count counts the live entries.
 * Trailing -1 slots are cut off size at once, while gaps inside remain until compact slides the
 * live entries down. clear and trim shrink the array back toward initialCapacity after growth.
 */
package unnamed;

public final class ObjectGroup {

    /**
     * Public so that callers can read the array directly; only indexes below size are in use, and
     * -1 marks an empty slot.
     */
    public int[] values = null;
    /**
     * size includes -1 gaps, while count excludes removed entries.
     */
    public int size;
    public int count;
    /**
     * clear shrinks back to this capacity and trim compares against it; the array constructor sets
     * DEFAULT_CAPACITY even when it allocates more.
     */
    private int initialCapacity;
    public static final int DEFAULT_CAPACITY = 512;

    public ObjectGroup() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Allocates at least DEFAULT_CAPACITY slots, or more for a longer input, and counts every
     * copied value as live.
     */
    public ObjectGroup(int[] initialValues) {
        if (initialValues.length > DEFAULT_CAPACITY) {
            values = new int[initialValues.length];
        } else {
            values = new int[DEFAULT_CAPACITY];
        }
        System.arraycopy(initialValues, 0, values, 0, initialValues.length);
        size = initialValues.length;
        count = size;
        initialCapacity = DEFAULT_CAPACITY;
    }

    /**
     * Copies the whole backing array, including the slots past size.
     */
    public ObjectGroup(ObjectGroup that) {
        this.size = that.size;
        this.count = that.count;
        this.initialCapacity = that.initialCapacity;
        this.values = new int[that.values.length];
        System.arraycopy(that.values, 0, this.values, 0, that.values.length);
    }

    public ObjectGroup(int capacity) {
        values = new int[capacity];
        size = 0;
        count = 0;
        initialCapacity = capacity;
    }

    public ObjectGroup copy() {
        return new ObjectGroup(this);
    }

    public final boolean contains(int object) {
        for (int i = 0; i < size; i++) {
            if (values[i] == object) {
                return true;
            }
        }
        return false;
    }

    public final int add(int object) {
        int oldcapacity = values.length;
        int newcapacity = oldcapacity;

        // Grows by half and one more, so even 0 or 1 slots grow. Example: 512 becomes 769.
        if (size >= oldcapacity) {
            newcapacity = oldcapacity * 3 / 2 + 1;
            int[] newValues = new int[newcapacity];

            System.arraycopy(values, 0, newValues, 0, oldcapacity);
            values = newValues;
        }
        values[size] = object;
        count += 1;
        // Returns the new size, one past the slot just filled.
        return ++size;
    }

    public final int addAll(ObjectGroup that) {
        int oldcapacity = values.length;
        int newcapacity = values.length;
        int newsize = size + that.size;

        // Grows to the needed size plus half the old capacity; for example, size 500 plus 20 at
        // capacity 512 gives 520 + 768 = 1288 slots. It also grows when the result would exactly
        // fill the array.
        if (newsize >= newcapacity) {
            newcapacity = newsize + oldcapacity * 3 / 2;
            int[] newValues = new int[newcapacity];

            System.arraycopy(values, 0, newValues, 0, oldcapacity);
            values = newValues;
        }
        System.arraycopy(that.values, 0, values, size, that.size);
        count += that.size;
        size += that.size;
        return size;
    }

    public final int addAll(int[] that) {
        int oldcapacity = values.length;
        int newcapacity = values.length;
        int newsize = size + that.length;

        if (newsize >= newcapacity) {
            newcapacity = newsize + oldcapacity * 3 / 2;
            int[] newValues = new int[newcapacity];

            System.arraycopy(values, 0, newValues, 0, oldcapacity);
            values = newValues;
        }
        System.arraycopy(that, 0, values, size, that.length);
        count += that.length;
        size += that.length;
        return size;
    }

    /**
     * Removed slots read as -1; indexes between size and the array length hold leftover or zero
     * values.
     */
    public final int get(int index) {
        return values[index];
    }

    /**
     * Empties only the first match; if that was the last used slot, size also drops past any -1
     * slots before it. Example: in [4, -1, 7] with size 3, removing 7 leaves size 1.
     */
    public final void removeValue(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                count -= 1;
                values[i] = -1;
                while ((size > 0) && (i == size - 1) && (values[i] == -1)) {
                    size -= 1;
                    i -= 1;
                }
                break;
            }
        }
    }

    /**
     * Applies the same tail trimming as removeValue, but to a slot chosen by index.
     */
    public final void removeAt(int index) {
        values[index] = -1;
        count -= 1;
        int i = index;
        while ((size > 0) && (i == size - 1) && (values[i] == -1)) {
            size -= 1;
            i -= 1;
        }
    }

    /**
     * Reallocates only when the array has grown past initialCapacity; otherwise the old values
     * stay in their slots but lie past size.
     */
    public final void clear() {
        size = 0;
        count = 0;
        if (values.length > initialCapacity) {
            values = new int[initialCapacity];
        }
    }

    public final void removeFirst(int number) {
        // Asking for size or more removes everything through clear.
        number = Math.min(number, size);
        if (number == size) {
            clear();
        } else {
            // The live entries among the first ones leave the count. Shifts the remaining values
            // to the front and marks the vacated tail as empty.
            for (int i = 0; i < number; i++) {
                if (values[i] != -1) {
                    count -= 1;
                }
            }
            System.arraycopy(values, number, values, 0, size - number);
            for (int i = size - number; i < size; i++) {
                values[i] = -1;
            }
            size = Math.max(size - number, 0);
        }
    }

    /**
     * Runs only when more than 90% of the array is used or fewer than half the used slots are
     * live; for example, size 10 with count 4 compacts. Live entries keep their order, and count
     * is unchanged.
     */
    public final void compact() {
        if ((size > values.length * 9 / 10) || (count < size / 2)) {
            int numEmpties = 0;
            for (int i = 0; i < size; i++) {
                if (values[i] == -1) {
                    numEmpties += 1;
                } else if (numEmpties != 0) {
                    values[i - numEmpties] = values[i];
                    values[i] = -1;
                }
            }
            size -= numEmpties;
        }
    }

    /**
     * Shrinks to 1.5 times size only when size is above initialCapacity and under half the array;
     * for example, 2000 slots with initial 512 and size 600 become 900 slots.
     */
    public final void trim() {
        if ((size > initialCapacity) && (size < values.length / 2)) {
            int newcapacity = size * 3 / 2;
            int[] newValues = new int[newcapacity];

            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
    }
}
