package unnamed;

import java.util.Enumeration;

public final class ChartScheduler implements TimeListener {
    private static Object lock = new Object();
    private static ChartScheduler instance = null;

    private World world;
    private GameScreen screen;
    private static CellIndex states;
    private static CellIndex countdowns;
    private static CellIndex nextStates;
    private static IntList pending;
    private static CellIndex expiring;
    private static int elapsed = 0;
    private static final int INTERVAL = 100;

    // Shared loop state of the group pair checks
    private static int outerIndex;
    private static IntList outerGroup;
    private static int innerIndex;
    private static IntList innerGroup;
    /**
     * slot, effectSlot and spareSlot serve as loop indexes in some places and hold sprite ids in
     * others. A value is good only until the next assignment in the same check.
     */
    private static int slot;
    private static EntryList entries;
    private static int savedSprite;
    private static int savedFirst;
    private static int effectSlot;
    private static IntList textGroup;
    private static int spareSlot;
    private static int stashedSprite;
    private static EntryList linkedEntries;
    private static int savedParent;

    // Cell states
    public static final Integer STATE_NONE = new Integer(1);
    public static final Integer STATE_MARKED = new Integer(2);
    public static final Integer STATE_FORWARD = new Integer(3);
    public static final Integer STATE_BACKWARD = new Integer(4);
    public static final Integer STATE_BOTH = new Integer(5);

    public ChartScheduler(GameScreen screen, World world) {
        this.world = world;
        this.screen = screen;
        states = new CellIndex(100, 100);
        countdowns = new CellIndex(100, 100);
        nextStates = new CellIndex(100, 100);
        pending = new IntList();
        expiring = new CellIndex();

        // At most one scheduler may exist; getInstance returns it.
        if (instance != null) {
            throw new RuntimeException("Only one instance is allowed");
        }

        instance = this;
    }

    public void onTick(long elapsedMs) {
        // Runs before any check so that pairs of removed items are gone from states before
        // computeState reads them.
        flushRemovals();
        elapsed += elapsedMs;

        // A check runs only when both of its groups have members. While a group is empty its pairs
        // are not computed, so they fall out of states at the swap.
        if (World.groups[1].length > 0 && World.groups[8].length > 0) markGroupPairA();
        if (World.groups[2].length > 0 && World.groups[8].length > 0) markGroupPairB();
        if (World.groups[8].length > 0 && World.groups[19].length > 0) splitAndReposition();
        if (World.groups[2].length > 0 && World.groups[20].length > 0) applyGroupEffects();
        if (World.groups[2].length > 0 && World.groups[21].length > 0) shiftPositions();
        if (World.groups[8].length > 0 && World.groups[24].length > 0) resetCountdowns();
        if (World.groups[8].length > 0 && World.groups[38].length > 0) triggerExpired();

        // increment counters
        CellIndex.IntHashtableEnumerator e = expiring.keys();
        while (e.hasMoreElements()) {
            int key = e.nextKey();
            Integer countdown = (Integer) countdowns.get(key);
            if (null == countdown) {
                countdown = new Integer(0);
            }
            // Every key in expiring gains INTERVAL per tick, whatever elapsedMs was. A key with no
            // countdown starts at 0, so after three ticks it holds 300.
            countdowns.put(key, new Integer(countdown.intValue() + INTERVAL));
        }
        expiring.clear();

        // swap buffers
        CellIndex tmp = states;
        states = nextStates;
        nextStates = tmp;
        nextStates.clear();
    }

    /**
     * Pairs every live member of group 8 with every live member of group 1; slots holding -1 and
     * ids in World.removed are skipped. On the tick a pair starts to overlap, a night is planned
     * for the group-8 sprite. All pair checks share the static loop fields, so none may run from
     * inside another, including through a callee.
     */
    public static final void markGroupPairA() {
        World world = GameScreen.instance.world;

        // counters[g] is raised for the whole walk of group g and lowered after it, clamped at
        // zero. Every increment needs its decrement on the same path.
        outerGroup = World.groups[8]; World.counters[8]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[1]; World.counters[1]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        // Self-pairs are skipped; with pairingEnabled, at least one of the two
                        // sprites must be unlocked.
                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, false, false) == STATE_MARKED) {
                            Scheduler.planNight(GameData.firstSprite);
                        }
                    }
                }
                World.counters[1]--; if (World.counters[1] < 0) World.counters[1] = 0;
            }
        }
        World.counters[8]--; if (World.counters[8] < 0) World.counters[8] = 0;
    }

    /**
     * Same walk as markGroupPairA over groups 2 and 8, but with the flag set. The key's low bit
     * differs, so this state is kept apart from the unflagged pair, and overlaps is asked with
     * true.
     */
    public static final void markGroupPairB() {
        World world = GameScreen.instance.world;

        outerGroup = World.groups[8]; World.counters[8]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[2]; World.counters[2]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, true, false) == STATE_MARKED) {
                            Scheduler.planNight(GameData.firstSprite);
                        }
                    }
                }
                World.counters[2]--; if (World.counters[2] < 0) World.counters[2] = 0;
            }
        }
        World.counters[8]--; if (World.counters[8] < 0) World.counters[8] = 0;
    }

    public static final void splitAndReposition() {
        World world = GameScreen.instance.world;

        outerGroup = World.groups[19]; World.counters[19]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[8]; World.counters[8]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, false, false) == STATE_MARKED) {
                            // While the new sprite is set up it becomes firstSprite and
                            // activeSprite, with the group-19 sprite as its parent. All three are
                            // restored before setItemState below.
                            slot = world.addSprite(Level.createGrid(GameData.templates[50], 20, 1, 50, 13, Randoms.getWidthLimit(world), Randoms.getHeightLimit(world), Integer.MAX_VALUE, null, false));
                            savedSprite = GameData.firstSprite;
                            stashedSprite = GameData.parentSprite;
                            spareSlot = GameData.activeSprite;
                            GameData.parentSprite = GameData.firstSprite;
                            GameData.firstSprite = slot;
                            GameData.activeSprite = slot;
                            LevelBuilder.processSprite(slot);

                            GameData.activeLevel = world.getSprite(GameData.firstSprite);
                            // 2880L * v / 5760L halves v, truncating, which centers the new sprite
                            // horizontally on the second sprite. Example: Xc2 values 400 and 100
                            // give an offset of 200 - 50 = 150. The long arithmetic keeps 2880 * v
                            // from overflowing int once v exceeds 745654.
                            SpriteCommands.setSpriteRegion(GameData.activeLevel,
                                    (int) (Randoms.getCc(world, GameData.secondSprite) + 2880L * Randoms.getXc2(world, GameData.secondSprite) / 5760L - 2880L * Randoms.getXc2(world, GameData.firstSprite) / 5760L),
                                    (int) ((long) Randoms.getEc(world, GameData.secondSprite) + Randoms.getYc(world, GameData.secondSprite) + 14400L));

                            GameData.activeLevel = world.getSprite(GameData.firstSprite);
                            SpriteCommands.setSpriteSpeed(GameData.activeLevel, 40 * 14400);

                            LevelBuilder builder = LevelBuilder.instance;
                            // A nested save: the canvas sprite takes the sprite created above as
                            // its parent.
                            effectSlot = LevelBuilder.createCanvasSprite(20 + 1, Randoms.getWidthLimit(world), Randoms.getHeightLimit(world), Integer.MAX_VALUE, false, true);
                            savedFirst = GameData.firstSprite;
                            savedParent = GameData.parentSprite;
                            GameData.parentSprite = GameData.firstSprite;
                            GameData.firstSprite = effectSlot;

                            world.getImage(GameData.firstSprite).setFrames(0, 6, GameData.delays[18]);

                            GameData.activeLevel = world.getSprite(GameData.firstSprite);
                            // 864000 to the right of the parent's Cc, and centered on it
                            // vertically by the same halving as above.
                            SpriteCommands.setSpriteRegion(GameData.activeLevel,
                                    (int) (Randoms.getCc(world, GameData.parentSprite) + 864000L),
                                    (int) (Randoms.getEc(world, GameData.parentSprite) + 2880L * Randoms.getYc(world, GameData.parentSprite) / 5760L - 2880L * Randoms.getYc(world, GameData.firstSprite) / 5760L));
                            SpriteCommands.setSpriteSpeed(GameData.activeLevel, 40 * 14400);

                            // A shared entry list gets its own copy before the parent is added
                            linkedEntries = (EntryList) GameData.entriesBySprite.get(GameData.firstSprite);
                            if (linkedEntries.size > 0) {
                                GameData.entriesBySprite.put(GameData.firstSprite, linkedEntries.copy());
                                linkedEntries = (EntryList) GameData.entriesBySprite.get(GameData.firstSprite);
                            }
                            // An empty list is not copied; the parent is added to the stored list
                            // itself.
                            linkedEntries.add(GameData.parentSprite);

                            // The inner save is restored before the outer one. In the other order,
                            // firstSprite would be left on the created sprite.
                            GameData.firstSprite = savedFirst;
                            GameData.parentSprite = savedParent;

                            GameData.firstSprite = savedSprite;
                            GameData.parentSprite = stashedSprite;
                            GameData.activeSprite = spareSlot;

                            // firstSprite is the group-19 sprite again at this point.
                            SpriteCommands.setItemState(world, GameData.firstSprite, true);
                        }
                    }
                }
                World.counters[8]--; if (World.counters[8] < 0) World.counters[8] = 0;
            }
        }
        World.counters[19]--; if (World.counters[19] < 0) World.counters[19] = 0;
    }

    public static final void applyGroupEffects() {
        World world = GameScreen.instance.world;

        outerGroup = World.groups[20]; World.counters[20]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[2]; World.counters[2]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, false, false) == STATE_MARKED) {
                            LevelBuilder builder = LevelBuilder.instance;
                            // Centered on the second sprite on both axes by the same halving as in
                            // splitAndReposition.
                            slot = LevelBuilder.createVisualSprite(11, Randoms.getWidthLimit(world), Randoms.getHeightLimit(world), Integer.MAX_VALUE, false, 22, true);
                            savedSprite = GameData.firstSprite;
                            stashedSprite = GameData.parentSprite;
                            GameData.parentSprite = GameData.firstSprite;
                            GameData.firstSprite = slot;
                            LevelBuilder.processSprite(slot);

                            GameData.activeLevel = world.getSprite(GameData.firstSprite);
                            SpriteCommands.setSpriteRegion(GameData.activeLevel,
                                    (int) (Randoms.getCc(world, GameData.secondSprite) + 2880L * Randoms.getXc2(world, GameData.secondSprite) / 5760L - 2880L * Randoms.getXc2(world, GameData.firstSprite) / 5760L),
                                    (int) (Randoms.getEc(world, GameData.secondSprite) + 2880L * Randoms.getYc(world, GameData.secondSprite) / 5760L - 2880L * Randoms.getYc(world, GameData.firstSprite) / 5760L));
                            GameData.firstSprite = savedSprite;
                            GameData.parentSprite = stashedSprite;

                            LevelBuilder builder2 = LevelBuilder.instance;
                            slot = LevelBuilder.createVisualSprite(23, Randoms.getWidthLimit(world), Randoms.getHeightLimit(world), Integer.MAX_VALUE, false, 1, true);
                            savedSprite = GameData.firstSprite;
                            stashedSprite = GameData.parentSprite;
                            GameData.parentSprite = GameData.firstSprite;
                            GameData.firstSprite = slot;

                            GameData.activeLevel = world.getSprite(GameData.firstSprite);
                            SpriteCommands.setSpriteRegion(GameData.activeLevel,
                                    (int) ((long) Randoms.getCc(world, GameData.parentSprite) + Randoms.getXc2(world, GameData.parentSprite)),
                                    (int) ((long) Randoms.getEc(world, GameData.parentSprite) - Randoms.getYc(world, GameData.firstSprite)));
                            // 30 * 14400 = 432000 and 26 * 14400 = 374400; the y part is negated.
                            SpriteCommands.setSpriteRange(GameData.activeLevel, MathUtil.offsetX(30 * 14400, 26 * 14400), -MathUtil.offsetY(30 * 14400, 26 * 14400));
                            SpriteCommands.startAnimation(world, GameData.activeLevel, 1, true);
                            GameData.firstSprite = savedSprite;
                            GameData.parentSprite = stashedSprite;

                            // Show the current clock on every text sprite
                            textGroup = World.groups[16]; World.counters[16]++;
                            // slot is reused as the loop index, so the id of the created sprite is
                            // lost after this loop. Text sprites are not filtered by
                            // World.removed.
                            for (slot = 0; slot < textGroup.length; slot++) {
                                if (textGroup.items[slot] != -1) {
                                    GameData.activeSprite = textGroup.items[slot];
                                    world.getImage(GameData.activeSprite).setText(1, Integer.toString(Units.roundDiv(GameLoop.clock)));
                                }
                            }
                            World.counters[16]--; if (World.counters[16] < 0) World.counters[16] = 0;

                            // Adds 8 * 3600 = 28800 to the clock.
                            SpriteCommands.selectScreen(GameLoop.clock + 8 * 3600);

                            SpriteCommands.setItemState(world, GameData.secondSprite, true);
                            // firstSprite was restored above, so this sets the group-20 sprite.
                            SpriteCommands.setItemState(world, GameData.firstSprite, true);
                        }
                    }
                }
                World.counters[2]--; if (World.counters[2] < 0) World.counters[2] = 0;
            }
        }
        World.counters[20]--; if (World.counters[20] < 0) World.counters[20] = 0;
    }

    public static final void shiftPositions() {
        World world = GameScreen.instance.world;

        outerGroup = World.groups[21]; World.counters[21]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[2]; World.counters[2]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, false, false) == STATE_MARKED) {
                            // activeSprite is overwritten for every entry and restored after
                            // end(); begin() and end() bracket each walk of an entry list.
                            savedSprite = GameData.activeSprite;
                            entries = (EntryList) GameData.entriesBySprite.get(GameData.firstSprite);
                            entries.begin();

                            for (slot = 0; slot < entries.count(); slot++) {
                                if (entries.isActive(slot)) {
                                    GameData.activeSprite = entries.valueAt(slot);
                                    long targetX = Randoms.getCc(world, GameData.secondSprite);
                                    long targetY = (int) (Randoms.getEc(world, GameData.secondSprite) + 2880L * Randoms.getYc(world, GameData.secondSprite) / 5760L);
                                    stashedSprite = GameData.firstSprite;
                                    GameData.firstSprite = GameData.activeSprite;

                                    // Direction towards the target, normalized to 2880
                                    GameData.offsets[1] = (int) (targetX - ((long) Randoms.getCc(world, GameData.firstSprite) + Randoms.getXc2(world, GameData.firstSprite)));
                                    GameData.offsets[2] = (int) (targetY - ((long) Randoms.getEc(world, GameData.firstSprite) + Randoms.getYc(world, GameData.firstSprite)));
                                    GameData.offsets[3] = (int) MathUtil.sqrt((MathUtil.scale(GameData.offsets[1], Units.roundDiv(5760L))
                                            + MathUtil.scale(GameData.offsets[2], Units.roundDiv(5760L))) * 2880L);
                                    // Example: if the offsets are 3000 and 4000 and the length
                                    // comes out as 5000, they become 1728 and 2304. A length of 0
                                    // makes the long division throw ArithmeticException, so an
                                    // entry must not sit on its target.
                                    GameData.offsets[1] = (int) (2880L * GameData.offsets[1] / GameData.offsets[3]);
                                    GameData.offsets[2] = (int) (2880L * GameData.offsets[2] / GameData.offsets[3]);

                                    GameData.activeLevel = world.getSprite(GameData.firstSprite);
                                    // 576000 / 2880 * 5760 / 2880 multiplies by 400 exactly. A
                                    // full 2880 step gives 1152000, and 1728 gives 691200.
                                    SpriteCommands.setSpriteRange(GameData.activeLevel,
                                            0 + (int) (GameData.offsets[1] * 576000L / 2880L * 5760L / 2880L),
                                            0 + (int) (GameData.offsets[2] * 576000L / 2880L * 5760L / 2880L));
                                    GameData.firstSprite = stashedSprite;
                                }
                            }

                            entries.end();
                            GameData.activeSprite = savedSprite;

                            // firstSprite is back on the group-21 sprite here.
                            SpriteCommands.setItemState(world, GameData.firstSprite, true);
                        }
                    }
                }
                World.counters[2]--; if (World.counters[2] < 0) World.counters[2] = 0;
            }
        }
        World.counters[21]--; if (World.counters[21] < 0) World.counters[21] = 0;
    }

    public static final void resetCountdowns() {
        World world = GameScreen.instance.world;

        outerGroup = World.groups[24]; World.counters[24]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[8]; World.counters[8]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, false, false) == STATE_MARKED) {
                            savedSprite = GameData.activeSprite;
                            entries = (EntryList) GameData.entriesBySprite.get(GameData.firstSprite);
                            entries.begin();

                            for (slot = 0; slot < entries.count(); slot++) {
                                if (entries.isActive(slot)) {
                                    GameData.activeSprite = entries.valueAt(slot);
                                    stashedSprite = GameData.firstSprite;
                                    GameData.firstSprite = GameData.activeSprite;

                                    GameData.activeLevel = world.getSprite(GameData.firstSprite);
                                    SpriteCommands.startAnimation(world, GameData.activeLevel, 19, true);

                                    // 2880 restarts the timer that triggerExpired waits to see at
                                    // 0.
                                    GameData.timers.put(GameData.firstSprite, new Integer(2880));

                                    // effectSlot keeps activeSprite across the effect walk, and
                                    // spareSlot is that walk's index.
                                    effectSlot = GameData.activeSprite;
                                    linkedEntries = (EntryList) GameData.effectsBySprite.get(GameData.firstSprite);
                                    linkedEntries.begin();
                                    for (spareSlot = 0; spareSlot < linkedEntries.count(); spareSlot++) {
                                        if (linkedEntries.isActive(spareSlot)) {
                                            GameData.activeSprite = linkedEntries.valueAt(spareSlot);
                                            SpriteCommands.setItemState(world, GameData.activeSprite, true);
                                        }
                                    }
                                    linkedEntries.end();
                                    GameData.activeSprite = effectSlot;
                                    GameData.firstSprite = stashedSprite;
                                }
                            }
                            entries.end();
                            GameData.activeSprite = savedSprite;
                        }
                    }
                }
                World.counters[8]--; if (World.counters[8] < 0) World.counters[8] = 0;
            }
        }
        World.counters[24]--; if (World.counters[24] < 0) World.counters[24] = 0;
    }

    public static final void triggerExpired() {
        World world = GameScreen.instance.world;

        outerGroup = World.groups[38]; World.counters[38]++;
        for (outerIndex = 0; outerIndex < outerGroup.length; outerIndex++) {
            if (outerGroup.items[outerIndex] != -1 && !World.removed.contains(outerGroup.items[outerIndex])) {
                GameData.firstSprite = outerGroup.items[outerIndex];

                innerGroup = World.groups[8]; World.counters[8]++;
                for (innerIndex = 0; innerIndex < innerGroup.length; innerIndex++) {
                    if (innerGroup.items[innerIndex] != -1 && !World.removed.contains(innerGroup.items[innerIndex])) {
                        GameData.secondSprite = innerGroup.items[innerIndex];

                        if (GameData.secondSprite != GameData.firstSprite
                                && (!world.pairingEnabled || !world.getSprite(GameData.secondSprite).locked || !world.getSprite(GameData.firstSprite).locked)
                                && computeState(world, GameData.firstSprite, GameData.secondSprite, false, false) == STATE_FORWARD) {
                            savedSprite = GameData.activeSprite;
                            entries = (EntryList) GameData.entriesBySprite.get(GameData.firstSprite);
                            entries.begin();

                            for (slot = 0; slot < entries.count(); slot++) {
                                if (entries.isActive(slot)) {
                                    GameData.activeSprite = entries.valueAt(slot);
                                    savedFirst = GameData.firstSprite;
                                    GameData.firstSprite = GameData.activeSprite;

                                    // Only entries whose timer has run out
                                    if (((Integer) GameData.timers.get(GameData.firstSprite)).intValue() == 0) {
                                        GameData.activeLevel = world.getSprite(GameData.firstSprite);
                                        SpriteCommands.startAnimation(world, GameData.activeLevel, 20, true);

                                        SpriteCommands.selectScreen(GameLoop.clock + 8 * 3600);

                                        // spareSlot keeps activeSprite while effectSlot indexes
                                        // the text group. Both are reassigned right after for the
                                        // new sprite, so the restore must come first.
                                        spareSlot = GameData.activeSprite;
                                        textGroup = World.groups[16]; World.counters[16]++;
                                        for (effectSlot = 0; effectSlot < textGroup.length; effectSlot++) {
                                            if (textGroup.items[effectSlot] != -1) {
                                                GameData.activeSprite = textGroup.items[effectSlot];
                                                world.getImage(GameData.activeSprite).setText(1, Integer.toString(Units.roundDiv(GameLoop.clock)));
                                            }
                                        }
                                        GameData.activeSprite = spareSlot;
                                        World.counters[16]--; if (World.counters[16] < 0) World.counters[16] = 0;

                                        LevelBuilder builder = LevelBuilder.instance;
                                        effectSlot = LevelBuilder.createVisualSprite(23, Randoms.getWidthLimit(world), Randoms.getHeightLimit(world), Integer.MAX_VALUE, false, 1, true);
                                        spareSlot = GameData.firstSprite;
                                        stashedSprite = GameData.parentSprite;
                                        GameData.parentSprite = GameData.firstSprite;
                                        GameData.firstSprite = effectSlot;

                                        GameData.activeLevel = world.getSprite(GameData.firstSprite);
                                        SpriteCommands.setSpriteRegion(GameData.activeLevel, Randoms.getCc(world, GameData.parentSprite),
                                                (int) ((long) Randoms.getEc(world, GameData.parentSprite) - Randoms.getYc(world, GameData.firstSprite)));
                                        // Same launch as in applyGroupEffects, but with 288000 and
                                        // 377280.
                                        SpriteCommands.setSpriteRange(GameData.activeLevel, MathUtil.offsetX(288000, 377280), -MathUtil.offsetY(288000, 377280));
                                        SpriteCommands.startAnimation(world, GameData.activeLevel, 1, true);

                                        GameData.firstSprite = spareSlot;
                                        GameData.parentSprite = stashedSprite;
                                    }

                                    // Restored on both branches, so an entry with time left leaves
                                    // firstSprite unchanged.
                                    GameData.firstSprite = savedFirst;
                                }
                            }

                            entries.end();
                            GameData.activeSprite = savedSprite;
                        }
                    }
                }
                World.counters[8]--; if (World.counters[8] < 0) World.counters[8] = 0;
            }
        }
        World.counters[38]--; if (World.counters[38] < 0) World.counters[38] = 0;
    }

    public final void flushRemovals() {
        if (pending.count == 0) {
            return;
        }

        for (int i = 0; i < pending.length; i++) {
            if (pending.items[i] != -1) {
                states.remove(pending.items[i]);
                countdowns.remove(pending.items[i]);
            }
        }
        pending.clear();
    }

    /**
     * Queues every pair key in states that holds item on either side; nothing is dropped until the
     * next onTick. Pairs written only to nextStates in the current tick are not found here.
     */
    public void markForRemoval(int item) {
        Enumeration e = states.keys();
        while (e.hasMoreElements()) {
            int val = ((Integer) e.nextElement()).intValue();
            if (unpackFirst(val) == item || unpackSecond(val) == item) {
                pending.add(val);
            }
        }
    }

    private void clearPending() {
        nextStates.clear();
    }

    private static int unpackFirst(int val) {
        return val >> 17;
    }

    private static int unpackSecond(int val) {
        return (val >> 1) & 0xFFFF;
    }

    // Key layout: smaller id << 17, larger id << 1, lowest bit for the flag
    private static int packKey(int first, int second, boolean shape) {
        // Example: packKey(5, 3, true) = (5 << 1) + (3 << 17) + 1 = 393227; unpackFirst gives 3
        // and unpackSecond gives 5, in whichever order the ids were passed. The larger id must
        // stay below 65536 or it carries into the smaller id's bits, and a smaller id of 16384 or
        // more reaches the sign bit.
        return (Math.max(first, second) << 1) + (Math.min(first, second) << 17) + (shape ? 1 : 0);
    }

    private static Integer computeState(World world, int first, int second, boolean forward, boolean force) {
        int key = packKey(first, second, forward);

        // Reuse the state already computed for this tick unless a sprite is locked
        Level firstSprite = world.getSprite(first);
        Level secondSprite = world.getSprite(second);
        // nextStates holds only pairs computed in this tick. When several checks meet the same
        // pair with the same flag within one tick, they all see one transition instead of
        // advancing it again.
        Integer nextState = (Integer) nextStates.get(key);
        if (null != nextState) {
            if (!firstSprite.locked && !secondSprite.locked) {
                return nextState;
            }

            Integer state = (Integer) states.get(key);
            if (null == state) {
                state = STATE_NONE;
            }

            Integer newState = nextState(state, false);
            if (newState != state) nextStates.put(key, newState);
            return state;
        }

        Integer state = (Integer) states.get(key);
        if (null == state) {
            state = STATE_NONE;
        }

        // Locked sprites count as not overlapping
        if (firstSprite.locked || secondSprite.locked) {
            Integer newState = nextState(state, false);
            nextStates.put(key, newState);
            return newState;
        }

        Integer newState = nextState(state, firstSprite.shape.overlaps(secondSprite.shape, forward));

        if (state == newState && newState == STATE_NONE) {
            nextStates.put(key, STATE_NONE);
            return STATE_NONE;
        } else if (((state == STATE_BACKWARD) || (state == STATE_BOTH)) && newState == STATE_FORWARD) {
            // Contact has just ended, so the countdown kept for this pair is dropped.
            countdowns.remove(key);
        }

        nextStates.put(key, newState);

        return newState;
    }

    public static ChartScheduler getInstance() {
        return instance;
    }

    public final void reset() {
        // The tables are static and stay null until a scheduler is built, hence the checks.
        if (states != null) {
            states.clear();
        }
        if (countdowns != null) {
            countdowns.clear();
        }
        if (nextStates != null) {
            nextStates.clear();
        }
        if (pending != null) {
            pending.clear();
        }
    }

    /**
     * Transitions: NONE or FORWARD become MARKED on overlap and NONE otherwise; MARKED, BACKWARD
     * or BOTH become BACKWARD on overlap and FORWARD otherwise. So MARKED holds only on the first
     * overlapping tick and FORWARD only on the first tick after contact ends. BOTH is accepted
     * here but never produced.
     */
    private static Integer nextState(Integer state, boolean forward) {
        if (state != STATE_NONE && state != STATE_FORWARD) {
            if (state != STATE_MARKED && state != STATE_BACKWARD && state != STATE_BOTH) {
                throw new RuntimeException("Unknown state");
            }
            return forward ? STATE_BACKWARD : STATE_FORWARD;
        } else {
            return forward ? STATE_MARKED : STATE_NONE;
        }
    }
}
