/*
 * Keeps, from tick to tick, whether pairs of sprites drawn from chosen SpriteManager groups
 * overlap, and runs a game reaction on the tick a pair starts or stops touching. onTick drops pair
 * keys queued by markForRemoval, runs each pair check whose two groups have members, then makes
 * this tick's states the previous ones. Each check walks an outer and an inner group and asks
 * computeState, which packs the pair into one int key and steps its state from the previous table
 * into the next. Reactions spawn, move or remove sprites, or add points, saving and restoring the
 * GameData globals they borrow.
 */
package unnamed;

import java.util.Enumeration;

public final class ChartScheduler implements TimeListener {
    private static Object lock = new Object();
    /**
     * Set by the constructor and never cleared, so getInstance returns null before the first
     * construction and a second construction throws.
     */
    private static ChartScheduler instance = null;

    /**
     * Instance copies of the constructor arguments; the static pair checks reach the world through
     * GameScreen.instance instead.
     */
    private SpriteManager world;
    private GameScreen screen;
    /**
     * Pair key to the state reached on the previous tick; computeState reads it as the starting
     * state and treats a missing key as STATE_NONE.
     */
    private static CellIndex states;
    /**
     * Pair key to an Integer count, raised by INTERVAL in onTick for each key in expiring, and
     * removed when a pair leaves after an INSIDE or BOTH tick or when flushRemovals drops the key.
     */
    private static CellIndex countdowns;
    /**
     * States written during the current tick; at the end of onTick this table becomes states, and
     * the old states table is cleared and reused here.
     */
    private static CellIndex nextStates;
    /**
     * Pair keys queued by markForRemoval; flushRemovals deletes them from states and countdowns at
     * the start of the next tick.
     */
    private static ObjectGroup pending;
    /**
     * Keys whose countdown is raised once at the end of onTick; the set is emptied right after, so
     * a key must be added again on each tick it should count.
     */
    private static CellIndex expiring;
    /**
     * Running sum of the milliseconds passed to onTick; the compound assignment narrows the long
     * sum to int.
     */
    private static int elapsed = 0;
    /**
     * Fixed amount added to a countdown per tick, whatever elapsedMs is: a key in expiring on
     * three ticks reaches 300 from a missing start.
     */
    private static final int INTERVAL = 100;

    // Shared loop state of the group pair checks
    private static int outerIndex;
    private static ObjectGroup outerGroup;
    private static int innerIndex;
    private static ObjectGroup innerGroup;
    /**
     * slot, savedSprite, stashedSprite, spareSlot, effectSlot and savedFirst take different roles
     * in each method (a created sprite id, a loop index or a saved GameData field), so a value
     * only holds inside the block that set it.
     */
    private static int slot;
    private static EntryList entries;
    private static int savedSprite;
    private static int savedFirst;
    private static int effectSlot;
    private static ObjectGroup textGroup;
    private static int spareSlot;
    private static int stashedSprite;
    private static EntryList linkedEntries;
    private static int savedParent;

    // Cell states
    public static final Integer STATE_NONE = new Integer(1);
    public static final Integer STATE_ENTERED = new Integer(2);
    public static final Integer STATE_EXITED = new Integer(3);
    public static final Integer STATE_INSIDE = new Integer(4);
    public static final Integer STATE_BOTH = new Integer(5);

    /**
     * Throws if an object already exists; otherwise creates the static tables, which the pair
     * checks and markForRemoval dereference, so this must run before any of them.
     */
    public ChartScheduler(GameScreen screen, SpriteManager world) {
        if (instance != null) {
            throw new RuntimeException("Only one instance is allowed");
        }

        this.world = world;
        this.screen = screen;
        states = new CellIndex(100, 100);
        countdowns = new CellIndex(100, 100);
        nextStates = new CellIndex(100, 100);
        pending = new ObjectGroup();
        expiring = new CellIndex();

        instance = this;
    }

    /**
     * Step order: drop keys queued since the last tick, run the pair checks that fill nextStates,
     * raise countdowns, then swap tables. Flushing first means a key queued during the last tick
     * is gone before any check reads states.
     */
    public void onTick(long elapsedMs) {
        flushRemovals();
        elapsed += elapsedMs;

        // A check runs only when both its groups have members. Two checks that reach the same pair
        // with the same precise flag share one result per tick, because computeState returns the
        // value already in nextStates when neither sprite is dirty, so both react to the same
        // ENTERED.
        if (SpriteManager.groups[1].size > 0 && SpriteManager.groups[8].size > 0) markGroupPairA();
        if (SpriteManager.groups[2].size > 0 && SpriteManager.groups[8].size > 0) markGroupPairB();
        if (SpriteManager.groups[8].size > 0 && SpriteManager.groups[19].size > 0) splitAndReposition();
        if (SpriteManager.groups[2].size > 0 && SpriteManager.groups[20].size > 0) applyGroupEffects();
        if (SpriteManager.groups[2].size > 0 && SpriteManager.groups[21].size > 0) steerTowardsTarget();
        if (SpriteManager.groups[8].size > 0 && SpriteManager.groups[24].size > 0) resetCountdowns();
        if (SpriteManager.groups[8].size > 0 && SpriteManager.groups[38].size > 0) triggerExpired();

        // increment counters
        CellIndex.IntHashtableEnumerator e = expiring.keys();
        while (e.hasMoreElements()) {
            int key = e.nextKey();
            Integer countdown = (Integer) countdowns.get(key);
            if (null == countdown) {
                countdown = new Integer(0);
            }
            countdowns.put(key, new Integer(countdown.intValue() + INTERVAL));
        }
        expiring.clear();

        // swap buffers
        CellIndex tmp = states;
        // After the swap, states holds only pairs evaluated this tick. A pair that was skipped,
        // because a group was empty, an id was in removals or both sprites were dirty during
        // processing, loses its state and starts again from STATE_NONE. Example: a pair INSIDE on
        // one tick, skipped on the next and overlapping on the third reports ENTERED again.
        states = nextStates;
        nextStates = tmp;
        nextStates.clear();
    }

    /**
     * Pairs every live member of group 8 with every live member of group 1; slots holding -1 and
     * ids in SpriteManager.removals are skipped. On the tick a pair starts to overlap, the round ends
     * for the group-8 sprite. All pair checks share the static loop fields, so none may run from
     * inside another, including through a callee.
     */
    public static final void markGroupPairA() {
        // The method is static, so the world comes from GameScreen.instance rather than from this
        // object.
        SpriteManager world = GameScreen.instance.world;

        // groupRefCounts[g] is raised for the whole walk of group g and lowered after it, clamped at
        // zero. Every increment needs its decrement on the same path.
        outerGroup = SpriteManager.groups[8]; SpriteManager.groupRefCounts[8]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                // currentSlot holds the group-8 sprite for the whole inner walk; the self-pair
                // test and endRound read it from there.
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[1]; SpriteManager.groupRefCounts[1]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        // Self-pairs are skipped; while the world is processing, at least one of the
                        // two sprites must not be dirty.
                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, false, false) == STATE_ENTERED) {
                            // Runs once for each pair that is ENTERED this tick, so a group-8
                            // sprite entering two group-1 sprites at once calls endRound twice.
                            Scheduler.endRound(GameData.currentSlot);
                        }
                    }
                }
                // Lowered inside the outer if, matching the raise before the inner walk, so group
                // 1's count goes up and down once per live group-8 sprite.
                SpriteManager.groupRefCounts[1]--; if (SpriteManager.groupRefCounts[1] < 0) SpriteManager.groupRefCounts[1] = 0;
            }
        }
        SpriteManager.groupRefCounts[8]--; if (SpriteManager.groupRefCounts[8] < 0) SpriteManager.groupRefCounts[8] = 0;
    }

    /**
     * Same walk as markGroupPairA over groups 8 and 2, but with precise set, so its keys carry
     * flag bit 1 and hold a state apart from any imprecise check of the same two sprites.
     */
    public static final void markGroupPairB() {
        SpriteManager world = GameScreen.instance.world;

        outerGroup = SpriteManager.groups[8]; SpriteManager.groupRefCounts[8]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[2]; SpriteManager.groupRefCounts[2]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, true, false) == STATE_ENTERED) {
                            Scheduler.endRound(GameData.currentSlot);
                        }
                    }
                }
                SpriteManager.groupRefCounts[2]--; if (SpriteManager.groupRefCounts[2] < 0) SpriteManager.groupRefCounts[2] = 0;
            }
        }
        SpriteManager.groupRefCounts[8]--; if (SpriteManager.groupRefCounts[8] < 0) SpriteManager.groupRefCounts[8] = 0;
    }

    /**
     * For each group-19 sprite that starts overlapping a group-8 sprite, builds a grid sprite
     * under the group-8 sprite and an effect sprite beside the grid, links the grid into the
     * effect's entry list, and schedules the group-19 sprite for removal.
     */
    public static final void splitAndReposition() {
        SpriteManager world = GameScreen.instance.world;

        outerGroup = SpriteManager.groups[19]; SpriteManager.groupRefCounts[19]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[8]; SpriteManager.groupRefCounts[8]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, false, false) == STATE_ENTERED) {
                            // While the new sprite is set up it becomes currentSlot and
                            // currentSprite, with the group-19 sprite as its parent. All three are
                            // restored before scheduleRemoval below.
                            slot = world.addSprite(Level.createGrid(GameData.shortTables[50], 20, 1, 50, 13, Randoms.getViewX(world), Randoms.getViewY(world), Integer.MAX_VALUE, null, false));
                            // These three saves are written back only after the effect sprite is
                            // set up, so nothing in between may overwrite savedSprite,
                            // stashedSprite or spareSlot.
                            savedSprite = GameData.currentSlot;
                            stashedSprite = GameData.previousSlot;
                            spareSlot = GameData.currentSprite;
                            GameData.previousSlot = GameData.currentSlot;
                            GameData.currentSlot = slot;
                            GameData.currentSprite = slot;
                            // The globals are set before processSprite so it sees the new sprite
                            // as current and the group-19 sprite as previous.
                            LevelBuilder.processSprite(slot);

                            // The y set below is the second sprite's bottom edge plus 14400, so
                            // the grid sits under it; the (long) cast makes that whole sum long
                            // before the narrowing.
                            GameData.currentLevel = world.getSprite(GameData.currentSlot);
                            // 2880L * v / 5760L halves v, truncating, which centers the new sprite
                            // horizontally on the second sprite. Example: widths 400 and 100
                            // give an offset of 200 - 50 = 150. The long arithmetic keeps 2880 * v
                            // from overflowing int once v exceeds 745654.
                            SpriteCommands.setSpritePosition(GameData.currentLevel,
                                    (int) (Randoms.getSpriteX(world, GameData.secondSprite) + 2880L * Randoms.getSpriteWidth(world, GameData.secondSprite) / 5760L - 2880L * Randoms.getSpriteWidth(world, GameData.currentSlot) / 5760L),
                                    (int) ((long) Randoms.getSpriteY(world, GameData.secondSprite) + Randoms.getSpriteHeight(world, GameData.secondSprite) + 14400L));

                            GameData.currentLevel = world.getSprite(GameData.currentSlot);
                            SpriteCommands.setSpriteVelocityX(GameData.currentLevel, 40 * 14400);

                            // From here previousSlot is the grid sprite, so the effect is placed
                            // against the grid and the grid is added to the effect's entries.
                            effectSlot = LevelBuilder.createCanvasSprite(20 + 1, Randoms.getViewX(world), Randoms.getViewY(world), Integer.MAX_VALUE, false, true);
                            savedFirst = GameData.currentSlot;
                            savedParent = GameData.previousSlot;
                            GameData.previousSlot = GameData.currentSlot;
                            GameData.currentSlot = effectSlot;

                            world.getImage(GameData.currentSlot).setFrames(0, 6, GameData.intArrays[18]);

                            GameData.currentLevel = world.getSprite(GameData.currentSlot);
                            // 864000 to the right of the parent's x, and centered on it
                            // vertically by the same halving as above.
                            SpriteCommands.setSpritePosition(GameData.currentLevel,
                                    (int) (Randoms.getSpriteX(world, GameData.previousSlot) + 864000L),
                                    (int) (Randoms.getSpriteY(world, GameData.previousSlot) + 2880L * Randoms.getSpriteHeight(world, GameData.previousSlot) / 5760L - 2880L * Randoms.getSpriteHeight(world, GameData.currentSlot) / 5760L));
                            // Same x velocity as the grid sprite, so the two keep their 864000
                            // horizontal gap while nothing else changes their velocity.
                            SpriteCommands.setSpriteVelocityX(GameData.currentLevel, 40 * 14400);

                            // A shared entry list gets its own copy before the parent is added
                            linkedEntries = (EntryList) GameData.spriteIndex.get(GameData.currentSlot);
                            // The list is dereferenced without a null check, so the canvas sprite
                            // must already have an entry list in spriteIndex. An empty list is
                            // added to in place; only a list that has entries is swapped for its
                            // copy and read again.
                            if (linkedEntries.count > 0) {
                                GameData.spriteIndex.put(GameData.currentSlot, linkedEntries.copy());
                                linkedEntries = (EntryList) GameData.spriteIndex.get(GameData.currentSlot);
                            }
                            // previousSlot is the grid sprite here, not the group-19 sprite.
                            linkedEntries.add(GameData.previousSlot);

                            // The inner save is restored before the outer one. In the other order,
                            // currentSlot would be left on the created sprite.
                            GameData.currentSlot = savedFirst;
                            GameData.previousSlot = savedParent;

                            // Writes back the values saved before the grid sprite was made,
                            // including currentSprite, which only this outer save covers.
                            GameData.currentSlot = savedSprite;
                            GameData.previousSlot = stashedSprite;
                            GameData.currentSprite = spareSlot;

                            // currentSlot is the group-19 sprite again at this point.
                            SpriteCommands.scheduleRemoval(world, GameData.currentSlot, true);
                        }
                    }
                }
                SpriteManager.groupRefCounts[8]--; if (SpriteManager.groupRefCounts[8] < 0) SpriteManager.groupRefCounts[8] = 0;
            }
        }
        SpriteManager.groupRefCounts[19]--; if (SpriteManager.groupRefCounts[19] < 0) SpriteManager.groupRefCounts[19] = 0;
    }

    /**
     * For each group-20 sprite that starts overlapping a group-2 sprite, centres one new sprite on
     * the group-2 sprite, launches a second from the group-20 sprite's top-right corner, rewrites
     * the score text, adds points and schedules both sprites of the pair for removal.
     */
    public static final void applyGroupEffects() {
        SpriteManager world = GameScreen.instance.world;

        outerGroup = SpriteManager.groups[20]; SpriteManager.groupRefCounts[20]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[2]; SpriteManager.groupRefCounts[2]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, false, false) == STATE_ENTERED) {
                            slot = LevelBuilder.createAnimatableSprite(11, Randoms.getViewX(world), Randoms.getViewY(world), Integer.MAX_VALUE, false, 22, true);
                            // previousSlot points at the group-20 sprite while the first created
                            // sprite is set up; both globals are put back before the second is
                            // made.
                            savedSprite = GameData.currentSlot;
                            stashedSprite = GameData.previousSlot;
                            GameData.previousSlot = GameData.currentSlot;
                            GameData.currentSlot = slot;
                            LevelBuilder.processSprite(slot);

                            // Both axes use the halving seen in splitAndReposition: a 60-high
                            // sprite centred on a 200-high one sits 100 - 30 = 70 below its top.
                            GameData.currentLevel = world.getSprite(GameData.currentSlot);
                            SpriteCommands.setSpritePosition(GameData.currentLevel,
                                    (int) (Randoms.getSpriteX(world, GameData.secondSprite) + 2880L * Randoms.getSpriteWidth(world, GameData.secondSprite) / 5760L - 2880L * Randoms.getSpriteWidth(world, GameData.currentSlot) / 5760L),
                                    (int) (Randoms.getSpriteY(world, GameData.secondSprite) + 2880L * Randoms.getSpriteHeight(world, GameData.secondSprite) / 5760L - 2880L * Randoms.getSpriteHeight(world, GameData.currentSlot) / 5760L));
                            GameData.currentSlot = savedSprite;
                            GameData.previousSlot = stashedSprite;

                            // The saves are taken again from the restored values, so previousSlot
                            // again means the group-20 sprite for the placement below.
                            slot = LevelBuilder.createAnimatableSprite(23, Randoms.getViewX(world), Randoms.getViewY(world), Integer.MAX_VALUE, false, 1, true);
                            savedSprite = GameData.currentSlot;
                            stashedSprite = GameData.previousSlot;
                            GameData.previousSlot = GameData.currentSlot;
                            GameData.currentSlot = slot;

                            GameData.currentLevel = world.getSprite(GameData.currentSlot);
                            // x is the group-20 sprite's right edge and y puts the new sprite's
                            // bottom on its top edge; the (long) casts keep each sum in long until
                            // the narrowing.
                            SpriteCommands.setSpritePosition(GameData.currentLevel,
                                    (int) ((long) Randoms.getSpriteX(world, GameData.previousSlot) + Randoms.getSpriteWidth(world, GameData.previousSlot)),
                                    (int) ((long) Randoms.getSpriteY(world, GameData.previousSlot) - Randoms.getSpriteHeight(world, GameData.currentSlot)));
                            SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(30 * 14400, 26 * 14400), -MathUtil.offsetY(30 * 14400, 26 * 14400));
                            SpriteCommands.startAnimation(world, GameData.currentLevel, 1, true);
                            GameData.currentSlot = savedSprite;
                            GameData.previousSlot = stashedSprite;

                            // Show the current score on every text sprite
                            textGroup = SpriteManager.groups[16]; SpriteManager.groupRefCounts[16]++;
                            // slot is reused as the loop index, so the id of the created sprite is
                            // lost after this loop. Text sprites are not filtered by
                            // SpriteManager.removals.
                            for (slot = 0; slot < textGroup.size; slot++) {
                                if (textGroup.values[slot] != -1) {
                                    GameData.currentSprite = textGroup.values[slot];
                                    // Text index 1 of each text sprite's image gets the score
                                    // through Units.roundDiv; currentSprite keeps the last text
                                    // sprite's id after this loop.
                                    world.getImage(GameData.currentSprite).setText(1, Integer.toString(Units.roundDiv(GameLoop.score)));
                                }
                            }
                            SpriteManager.groupRefCounts[16]--; if (SpriteManager.groupRefCounts[16] < 0) SpriteManager.groupRefCounts[16] = 0;

                            // Adds 8 * 3600 = 28800 (ten points) to the score.
                            SpriteCommands.setScore(GameLoop.score + 8 * 3600);

                            SpriteCommands.scheduleRemoval(world, GameData.secondSprite, true);
                            // currentSlot was restored above, so this sets the group-20 sprite.
                            SpriteCommands.scheduleRemoval(world, GameData.currentSlot, true);
                        }
                    }
                }
                SpriteManager.groupRefCounts[2]--; if (SpriteManager.groupRefCounts[2] < 0) SpriteManager.groupRefCounts[2] = 0;
            }
        }
        SpriteManager.groupRefCounts[20]--; if (SpriteManager.groupRefCounts[20] < 0) SpriteManager.groupRefCounts[20] = 0;
    }

    /**
     * For each group-21 sprite that starts overlapping a group-2 sprite, aims every active entry
     * in the group-21 sprite's entry list at the group-2 sprite, then schedules the group-21
     * sprite for removal.
     */
    public static final void steerTowardsTarget() {
        SpriteManager world = GameScreen.instance.world;

        outerGroup = SpriteManager.groups[21]; SpriteManager.groupRefCounts[21]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[2]; SpriteManager.groupRefCounts[2]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, false, false) == STATE_ENTERED) {
                            // currentSprite is overwritten for every entry and restored after
                            // end(); begin() and end() bracket each walk of an entry list.
                            savedSprite = GameData.currentSprite;
                            // Read without a null check, so each group-21 sprite reaching this
                            // point needs an entry list in spriteIndex.
                            entries = (EntryList) GameData.spriteIndex.get(GameData.currentSlot);
                            entries.begin();

                            // With no active entries no velocity is set, but the group-21 sprite
                            // is still scheduled for removal below.
                            for (slot = 0; slot < entries.count; slot++) {
                                if (entries.isActive(slot)) {
                                    GameData.currentSprite = entries.valueAt(slot);
                                    // The target is the group-2 sprite's left edge, halfway down;
                                    // each entry is measured from its own bottom-right corner, x +
                                    // width and y + height.
                                    long targetX = Randoms.getSpriteX(world, GameData.secondSprite);
                                    long targetY = (int) (Randoms.getSpriteY(world, GameData.secondSprite) + 2880L * Randoms.getSpriteHeight(world, GameData.secondSprite) / 5760L);
                                    stashedSprite = GameData.currentSlot;
                                    GameData.currentSlot = GameData.currentSprite;

                                    // Direction towards the target, normalized to 2880
                                    GameData.counters[1] = (int) (targetX - ((long) Randoms.getSpriteX(world, GameData.currentSlot) + Randoms.getSpriteWidth(world, GameData.currentSlot)));
                                    GameData.counters[2] = (int) (targetY - ((long) Randoms.getSpriteY(world, GameData.currentSlot) + Randoms.getSpriteHeight(world, GameData.currentSlot)));
                                    GameData.counters[3] = (int) MathUtil.sqrt((MathUtil.pow(GameData.counters[1], Units.roundDiv(5760L))
                                            + MathUtil.pow(GameData.counters[2], Units.roundDiv(5760L))) * 2880L);
                                    // Example: if the offsets are 3000 and 4000 and the length
                                    // comes out as 5000, they become 1728 and 2304. A length of 0
                                    // (an entry on its target) gives no direction, so both are 0.
                                    GameData.counters[1] = GameData.counters[3] == 0 ? 0 : (int) (2880L * GameData.counters[1] / GameData.counters[3]);
                                    GameData.counters[2] = GameData.counters[3] == 0 ? 0 : (int) (2880L * GameData.counters[2] / GameData.counters[3]);

                                    GameData.currentLevel = world.getSprite(GameData.currentSlot);
                                    // 576000 / 2880 * 5760 / 2880 divides exactly to 200 * 2, so
                                    // each component becomes 400 times the normalized value: 1728
                                    // and 2304 give 691200 and 921600. The long literals keep
                                    // counters times 576000 from overflowing int.
                                    SpriteCommands.setSpriteVelocity(GameData.currentLevel,
                                            (int) (GameData.counters[1] * 576000L / 2880L * 5760L / 2880L),
                                            (int) (GameData.counters[2] * 576000L / 2880L * 5760L / 2880L));
                                    // Put back before the next entry so the entry loop and
                                    // scheduleRemoval below see the group-21 sprite.
                                    GameData.currentSlot = stashedSprite;
                                }
                            }

                            entries.end();
                            GameData.currentSprite = savedSprite;

                            // currentSlot is back on the group-21 sprite here.
                            SpriteCommands.scheduleRemoval(world, GameData.currentSlot, true);
                        }
                    }
                }
                SpriteManager.groupRefCounts[2]--; if (SpriteManager.groupRefCounts[2] < 0) SpriteManager.groupRefCounts[2] = 0;
            }
        }
        SpriteManager.groupRefCounts[21]--; if (SpriteManager.groupRefCounts[21] < 0) SpriteManager.groupRefCounts[21] = 0;
    }

    /**
     * For each group-24 sprite that starts overlapping a group-8 sprite, walks the group-24
     * sprite's entry list; each active entry starts animation 19, gets 2880 in slotValues and has
     * every active member of its own sceneIndex list scheduled for removal. The group-24 sprite
     * itself is not removed here.
     */
    public static final void resetCountdowns() {
        SpriteManager world = GameScreen.instance.world;

        outerGroup = SpriteManager.groups[24]; SpriteManager.groupRefCounts[24]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[8]; SpriteManager.groupRefCounts[8]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, false, false) == STATE_ENTERED) {
                            savedSprite = GameData.currentSprite;
                            // As in the other entry walks, the group-24 sprite needs an entry list
                            // in spriteIndex, since it is read without a null check.
                            entries = (EntryList) GameData.spriteIndex.get(GameData.currentSlot);
                            entries.begin();

                            for (slot = 0; slot < entries.count; slot++) {
                                if (entries.isActive(slot)) {
                                    GameData.currentSprite = entries.valueAt(slot);
                                    stashedSprite = GameData.currentSlot;
                                    GameData.currentSlot = GameData.currentSprite;

                                    GameData.currentLevel = world.getSprite(GameData.currentSlot);
                                    SpriteCommands.startAnimation(world, GameData.currentLevel, 19, true);

                                    // triggerExpired acts only on entries whose slotValues value
                                    // is 0, so storing 2880 keeps this entry out of it until the
                                    // value is 0 again.
                                    GameData.slotValues.put(GameData.currentSlot, new Integer(2880));

                                    // effectSlot keeps currentSprite across the effect walk, and
                                    // spareSlot is that walk's index.
                                    effectSlot = GameData.currentSprite;
                                    // The entry's sceneIndex list is read without a null check, so
                                    // it must exist; its begin and end nest inside those of the
                                    // outer list.
                                    linkedEntries = (EntryList) GameData.sceneIndex.get(GameData.currentSlot);
                                    linkedEntries.begin();
                                    for (spareSlot = 0; spareSlot < linkedEntries.count; spareSlot++) {
                                        if (linkedEntries.isActive(spareSlot)) {
                                            GameData.currentSprite = linkedEntries.valueAt(spareSlot);
                                            SpriteCommands.scheduleRemoval(world, GameData.currentSprite, true);
                                        }
                                    }
                                    linkedEntries.end();
                                    GameData.currentSprite = effectSlot;
                                    GameData.currentSlot = stashedSprite;
                                }
                            }
                            entries.end();
                            GameData.currentSprite = savedSprite;
                        }
                    }
                }
                SpriteManager.groupRefCounts[8]--; if (SpriteManager.groupRefCounts[8] < 0) SpriteManager.groupRefCounts[8] = 0;
            }
        }
        SpriteManager.groupRefCounts[24]--; if (SpriteManager.groupRefCounts[24] < 0) SpriteManager.groupRefCounts[24] = 0;
    }

    /**
     * Walks groups 38 and 8 like resetCountdowns but acts on STATE_EXITED, the first tick after
     * the pair stops overlapping. Each active entry of the group-38 sprite whose slotValues value
     * is 0 gets animation 20, the points, refreshed score text and a new sprite launched above it.
     */
    public static final void triggerExpired() {
        SpriteManager world = GameScreen.instance.world;

        outerGroup = SpriteManager.groups[38]; SpriteManager.groupRefCounts[38]++;
        for (outerIndex = 0; outerIndex < outerGroup.size; outerIndex++) {
            if (outerGroup.values[outerIndex] != -1 && !SpriteManager.removals.contains(outerGroup.values[outerIndex])) {
                GameData.currentSlot = outerGroup.values[outerIndex];

                innerGroup = SpriteManager.groups[8]; SpriteManager.groupRefCounts[8]++;
                for (innerIndex = 0; innerIndex < innerGroup.size; innerIndex++) {
                    if (innerGroup.values[innerIndex] != -1 && !SpriteManager.removals.contains(innerGroup.values[innerIndex])) {
                        GameData.secondSprite = innerGroup.values[innerIndex];

                        if (GameData.secondSprite != GameData.currentSlot
                                && (!world.processing || !world.getSprite(GameData.secondSprite).dirty || !world.getSprite(GameData.currentSlot).dirty)
                                && computeState(world, GameData.currentSlot, GameData.secondSprite, false, false) == STATE_EXITED) {
                            savedSprite = GameData.currentSprite;
                            entries = (EntryList) GameData.spriteIndex.get(GameData.currentSlot);
                            entries.begin();

                            // Entries with time left fall through, so a pair can separate without
                            // any visible effect.
                            for (slot = 0; slot < entries.count; slot++) {
                                if (entries.isActive(slot)) {
                                    GameData.currentSprite = entries.valueAt(slot);
                                    savedFirst = GameData.currentSlot;
                                    // The slotValues lookup below unboxes without a null check, so
                                    // each entry needs a value there; one set to 2880 by
                                    // resetCountdowns fails the test.
                                    GameData.currentSlot = GameData.currentSprite;

                                    // Only entries whose timer has run out
                                    if (((Integer) GameData.slotValues.get(GameData.currentSlot)).intValue() == 0) {
                                        GameData.currentLevel = world.getSprite(GameData.currentSlot);
                                        SpriteCommands.startAnimation(world, GameData.currentLevel, 20, true);

                                        SpriteCommands.setScore(GameLoop.score + 8 * 3600);

                                        // spareSlot keeps currentSprite while effectSlot indexes
                                        // the text group. Both are reassigned right after for the
                                        // new sprite, so the restore must come first.
                                        spareSlot = GameData.currentSprite;
                                        textGroup = SpriteManager.groups[16]; SpriteManager.groupRefCounts[16]++;
                                        for (effectSlot = 0; effectSlot < textGroup.size; effectSlot++) {
                                            if (textGroup.values[effectSlot] != -1) {
                                                GameData.currentSprite = textGroup.values[effectSlot];
                                                world.getImage(GameData.currentSprite).setText(1, Integer.toString(Units.roundDiv(GameLoop.score)));
                                            }
                                        }
                                        GameData.currentSprite = spareSlot;
                                        SpriteManager.groupRefCounts[16]--; if (SpriteManager.groupRefCounts[16] < 0) SpriteManager.groupRefCounts[16] = 0;

                                        // previousSlot is set to the entry below, so the new
                                        // sprite starts at the entry's x with its bottom on the
                                        // entry's top edge.
                                        effectSlot = LevelBuilder.createAnimatableSprite(23, Randoms.getViewX(world), Randoms.getViewY(world), Integer.MAX_VALUE, false, 1, true);
                                        spareSlot = GameData.currentSlot;
                                        stashedSprite = GameData.previousSlot;
                                        GameData.previousSlot = GameData.currentSlot;
                                        GameData.currentSlot = effectSlot;

                                        GameData.currentLevel = world.getSprite(GameData.currentSlot);
                                        SpriteCommands.setSpritePosition(GameData.currentLevel, Randoms.getSpriteX(world, GameData.previousSlot),
                                                (int) ((long) Randoms.getSpriteY(world, GameData.previousSlot) - Randoms.getSpriteHeight(world, GameData.currentSlot)));
                                        SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(288000, 377280), -MathUtil.offsetY(288000, 377280));
                                        SpriteCommands.startAnimation(world, GameData.currentLevel, 1, true);

                                        GameData.currentSlot = spareSlot;
                                        GameData.previousSlot = stashedSprite;
                                    }

                                    // Restored on both branches, so an entry with time left leaves
                                    // currentSlot unchanged.
                                    GameData.currentSlot = savedFirst;
                                }
                            }

                            entries.end();
                            GameData.currentSprite = savedSprite;
                        }
                    }
                }
                SpriteManager.groupRefCounts[8]--; if (SpriteManager.groupRefCounts[8] < 0) SpriteManager.groupRefCounts[8] = 0;
            }
        }
        SpriteManager.groupRefCounts[38]--; if (SpriteManager.groupRefCounts[38] < 0) SpriteManager.groupRefCounts[38] = 0;
    }

    /**
     * Returns at once when nothing is queued; otherwise deletes each queued key from states and
     * countdowns, skipping -1 slots, and empties the queue. nextStates is left alone; onTick
     * clears it at the end of every tick.
     */
    public final void flushRemovals() {
        if (pending.count == 0) {
            return;
        }

        for (int i = 0; i < pending.size; i++) {
            if (pending.values[i] != -1) {
                states.remove(pending.values[i]);
                countdowns.remove(pending.values[i]);
            }
        }
        pending.clear();
    }

    /**
     * Queues every key in states whose pair holds item on either side. Adding to pending instead
     * of removing here keeps states unchanged while its keys are enumerated; a pair found only in
     * nextStates is not queued.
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

    private void clearNextStates() {
        nextStates.clear();
    }

    /**
     * Returns the smaller id, stored from bit 17 up.
     */
    private static int unpackFirst(int val) {
        return val >> 17;
    }

    /**
     * Returns the larger id, stored in bits 1 to 16.
     */
    private static int unpackSecond(int val) {
        return (val >> 1) & 0xFFFF;
    }

    // Key layout: smaller id << 17, larger id << 1, lowest bit for the flag
    private static int packKey(int first, int second, boolean precise) {
        // The order of first and second does not change the key. Example: ids 5 and 3 with precise
        // set give (5 << 1) + (3 << 17) + 1 = 393227, which unpacks to 3 and 5. Unpacking is exact
        // only when the larger id is below 65536 and the smaller below 16384, which also keeps the
        // key positive.
        return (Math.max(first, second) << 1) + (Math.min(first, second) << 17) + (precise ? 1 : 0);
    }

    /**
     * Returns the pair's state for this tick and records it in nextStates; precise selects both
     * the overlap test and the key's flag bit.
     */
    private static Integer computeState(SpriteManager world, int first, int second, boolean precise, boolean force) {
        int key = packKey(first, second, precise);

        // Reuse the state already computed for this tick unless a sprite is dirty
        Level firstSprite = world.getSprite(first);
        Level secondSprite = world.getSprite(second);
        // A key already in nextStates was evaluated earlier this tick.
        Integer nextState = (Integer) nextStates.get(key);
        if (null != nextState) {
            if (!firstSprite.dirty && !secondSprite.dirty) {
                return nextState;
            }

            // A sprite dirty since that earlier call turns the result into the non-overlap step
            // from the previous tick's state, and the cache is written only when that result
            // differs from the previous state. Example: previous INSIDE with a dirty sprite gives
            // EXITED, which replaces the cached value.
            Integer state = (Integer) states.get(key);
            if (null == state) {
                state = STATE_NONE;
            }

            Integer newState = nextState(state, false);
            if (newState != state) nextStates.put(key, newState);
            return newState;
        }

        Integer state = (Integer) states.get(key);
        if (null == state) {
            state = STATE_NONE;
        }

        // Dirty sprites count as not overlapping
        if (firstSprite.dirty || secondSprite.dirty) {
            Integer newState = nextState(state, false);
            nextStates.put(key, newState);
            return newState;
        }

        // Passing precise to overlaps as well as into the key gives the two kinds of check
        // separate histories.
        Integer newState = nextState(state, firstSprite.bounds.overlaps(secondSprite.bounds, precise));

        // These == tests compare references; they hold because every value computeState stores is
        // one of the STATE_* objects returned by nextState.
        if (state == newState && newState == STATE_NONE) {
            nextStates.put(key, STATE_NONE);
            return STATE_NONE;
        } else if (((state == STATE_INSIDE) || (state == STATE_BOTH)) && newState == STATE_EXITED) {
            // Drops the countdown only when contact outlasted the entering tick; a pair going
            // straight from ENTERED to EXITED keeps its countdown.
            countdowns.remove(key);
        }

        nextStates.put(key, newState);

        return newState;
    }

    /**
     * Null until the constructor has run.
     */
    public static ChartScheduler getInstance() {
        return instance;
    }

    /**
     * The null checks cover a call before any object was built, when the static tables are still
     * null. elapsed and expiring are left as they are.
     */
    public final void reset() {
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
     * Transitions: NONE or EXITED become ENTERED on overlap and NONE otherwise; ENTERED, INSIDE
     * or BOTH become INSIDE on overlap and EXITED otherwise. So ENTERED holds only on the first
     * overlapping tick and EXITED only on the first tick after contact ends. BOTH is accepted
     * here but never produced.
     */
    private static Integer nextState(Integer state, boolean overlapping) {
        // Compares by identity with the constants, so null or any other Integer, even one holding
        // the same value, ends in the exception.
        if (state != STATE_NONE && state != STATE_EXITED) {
            if (state != STATE_ENTERED && state != STATE_INSIDE && state != STATE_BOTH) {
                throw new RuntimeException("Unknown state");
            }
            return overlapping ? STATE_INSIDE : STATE_EXITED;
        } else {
            return overlapping ? STATE_ENTERED : STATE_NONE;
        }
    }
}
