/*
 * Loads the game's tables from two bundled binary files into static arrays when the class is first
 * used, and keeps one int value in a persistent record. The first static block sizes the arrays,
 * zeroes the counters, reads levels.bin and then data.bin, and finally loads the persisted value.
 * The second static block then sets the shared status fields (mode, slots, sprites, groups,
 * current level) that Scheduler saves and restores around its blocks. The record holds a UTF
 * signature followed by the ints of persistentValues; savePersistent writes it and loadPersistent
 * checks it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import platforms.J2ME.Airplanes;

/**
 * 
 * Level data and other tables are read from binary data files at runtime; a few values are kept in a persistent
 * record.
 * 
 */
public final class GameData {
    static final String PERSISTENT_RMS_NAME = "PersistentVariablesRecord";

    public static void clearCache() {
    }

    // *************** array data ***************

    // levels
    public static short[][] levelData;
    public static int[][][] intTables;
    public static short[][] shortTables;
    public static int[][] intArrays;
    public static int[][][][] int3dTables;

    // *************** data information ***************

    public static int[] counters;

    public static int persistentValues[];

    public static int mode;
    public static int currentSprite;
    public static ObjectGroup currentGroup;
    public static int currentSlot;
    public static int previousSlot;
    public static int secondSprite;
    public static int pendingCount;
    public static ObjectGroup pendingGroup;
    public static CellIndex sceneIndex, levelIndex, spriteIndex, spawnIndex, slotValues;

    public static Level currentLevel;

    /**
     * Any exception from the platform read is swallowed, and the result is then null.
     */
    private static byte[] readResource(final String name) {
        try {
            return Airplanes.readBytes(name);
        } catch (Exception ex) {
            return null;
        }
    }

    /*
     * load the tables from the bundled data files
     */
    static {
        try {
            // These capacities fix how many entries each section may hold; a count read from a
            // file that is larger throws, the catch at the end of the block swallows it, and the
            // entries not yet read stay null.
            levelData = new short[4][];
            intTables = new int[49][][];
            shortTables = new short[53][];
            intArrays = new int[23][];
            int3dTables = new int[1][][][];

            sceneIndex = new CellIndex();
            levelIndex = new CellIndex();
            spriteIndex = new CellIndex();
            spawnIndex = new CellIndex();
            slotValues = new CellIndex();

            persistentValues = new int[1];
            counters = new int[9];

            counters[8] = 0;
            counters[7] = 0;
            counters[6] = 0;
            counters[5] = 0;
            counters[4] = 0;
            counters[3] = 0;
            counters[2] = 0;
            counters[1] = 0;
            counters[0] = 0;

            // Starts persistentValues at 0 so that a missing or rejected record still leaves a
            // defined value.
            resetPersistent();

            DataInputStream levels = new DataInputStream(
                    new ByteArrayInputStream(readResource("/data/levels.bin")));

            DataInputStream data = new DataInputStream(
                    new ByteArrayInputStream(readResource("/data/data.bin")));

            // Each section begins with a signed 16-bit count. data.bin holds four sections in a
            // fixed order (int 2D tables, short arrays, int arrays, int 3D tables), so these reads
            // must stay in the same order as the file.
            int n = levels.readShort();
            for (int i = 0; i < n; ++i) {
                levelData[i] = GameLoop.readShortArray(levels, levelData);
            }
            n = data.readShort();
            for (int i = 0; i < n; ++i) {
                intTables[i] = GameLoop.readInt2DArray(data, intTables);
            }
            n = data.readShort();
            for (int i = 0; i < n; ++i) {
                shortTables[i] = GameLoop.readShortArray(data, shortTables);
            }
            n = data.readShort();
            for (int i = 0; i < n; ++i) {
                intArrays[i] = GameLoop.readIntArray(data, intArrays);
            }
            n = data.readShort();
            for (int i = 0; i < n; ++i) {
                int3dTables[i] = GameLoop.readInt3DArray(data, int3dTables);
            }

            levels.close();
            data.close();

            /* attempt to load persistent variables */
            loadPersistent();
        } catch (Exception ex) {
        }
    }

    static void resetPersistent() {
        persistentValues[0] = 0;
    }

    /**
     * No record leaves the current values. A record whose leading UTF string differs from
     * Units.signature is deleted and ignored. Values are copied only after all of them are read,
     * so a short record throws EOFException, which is caught and reported, and persistentValues
     * stays unchanged.
     */
    public static void loadPersistent() {
        try {
            byte[] persistent = RecordStorage.read(PERSISTENT_RMS_NAME);
            if (persistent == null) {
                return;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(persistent);
            DataInputStream dis = new DataInputStream(bis);
            if (!dis.readUTF().equals(Units.signature)) {
                RecordStorage.delete(PERSISTENT_RMS_NAME);
                return;
            }
            System.arraycopy(readInts(dis, persistentValues.length), 0, persistentValues, 0,
                    persistentValues.length);
            dis.close();
        } catch (Exception ignore) {
            System.err.println("Persistent load failed.");
        }
    }

    /**
     * Writes the signature and then each int of persistentValues as one record under
     * PERSISTENT_RMS_NAME; this layout must match what loadPersistent reads back. A failure prints
     * a message from Resources.strings.
     */
    public static void savePersistent() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(Units.signature);
            writeInts(dos, persistentValues);
            dos.flush();
            RecordStorage.write(PERSISTENT_RMS_NAME, bos.toByteArray());
        } catch (Exception e) {
            System.err.println(Resources.strings[81]);
        }
    }

    /**
     * After this, a load finds no record, and the in-memory value is 0 until the next save.
     */
    public static void clearPersistent() {
        RecordStorage.delete(PERSISTENT_RMS_NAME);
        resetPersistent();
    }

    /*
     * I/O
     */
    public static final void writeInts(final DataOutputStream out,
            final int[] values) throws IOException {
        // Each int takes four big-endian bytes, so one value gives four bytes after the signature.
        for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
        }
    }

    public static final int[] readInts(final DataInputStream in,
            final int count) throws IOException {
        // Reads exactly count ints; a stream with fewer bytes throws EOFException before anything
        // is returned.
        int[] ret = new int[count];
        for (int i = 0; i < count; ++i) {
            ret[i] = in.readInt();
        }
        return ret;
    }

    static {
        // Runs after the first static block, because static initializers run in textual order.
        currentLevel = null;

        mode = 0;
        currentSprite = 0;
        previousSlot = 0;
        currentSlot = 0;
        pendingCount = 0;
        currentGroup = null;
        pendingGroup = null;
    }
}
