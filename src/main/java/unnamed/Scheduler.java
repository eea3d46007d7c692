/*
 * Holds a single instance, plus static blocks that drive a round through the sprite world in
 * GameScreen.instance. Every block saves GameData.currentSlot, currentSprite and currentGroup,
 * makes its argument the current slot, and restores all three at the end, so callers see those
 * fields unchanged. Inside, the blocks walk SpriteManager groups, spawn sprites, set velocities,
 * animations and timers, and use GameData.currentLevel as scratch for each sprite lookup. A
 * spawned sprite is set up by making it the current slot with the caller's slot as previousSlot,
 * and then both are put back.
 */
package unnamed;

/**
 * Singleton holding the scripted blocks run by the game.
 * 
 */
public final class Scheduler {

    /*
     * singleton
     */
    private static Scheduler instance = null;

    /**
     * Returns null until the constructor has run once.
     */
    public static Scheduler getInstance() {
        return instance;
    }

    /*
     * attributes
     */
    private SpriteManager spriteManager;
    private GameScreen screen;

    /**
     * Fields are assigned before the check, but a second construction throws before instance is
     * replaced, so the first object stays the singleton.
     */
    public Scheduler(final GameScreen window, final SpriteManager spriteManager) {
        this.spriteManager = spriteManager;
        screen = window;
        if (instance != null) {
            throw new RuntimeException("Only one instance is allowed");
        }
        instance = this;
    }

    /*************** code blocks ***************/
    public static final void startRound(final int currentSlot) {
        // The parameter shadows GameData.currentSlot, so it is written into the static field
        // before anything reads the slot.
        final SpriteManager sManager = GameScreen.instance.world;
        final int savedSlot = GameData.currentSlot;
        final int savedSprite = GameData.currentSprite;
        final ObjectGroup savedGroup = GameData.currentGroup;

        GameData.currentSlot = currentSlot;
        // endRound sets these two counters the other way round (counters[4] to 2880, counters[0]
        // to 0).
        GameData.counters[0] = 2880;
        GameData.counters[4] = 0;

        // Spawns a new sprite and makes it the current slot, with the round's slot as
        // previousSlot, only while it is processed and placed; both fields are put back right
        // after.
        final int spriteId = LevelBuilder.createAnimatableSprite(10, Randoms.getViewX(sManager), Randoms.getViewY(sManager), Integer.MAX_VALUE, false, 4, true);
        int oldSlot = GameData.currentSlot;
        int oldPreviousSlot = GameData.previousSlot;
        GameData.previousSlot = GameData.currentSlot;
        GameData.currentSlot = spriteId;
        LevelBuilder.processSprite(spriteId);
        GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
        // x is GameLoop.VIEW_WORLD_WIDTH, and y is the view height minus the sprite's own height,
        // so the sprite's bottom edge lies on the view's bottom.
        SpriteCommands.setSpritePosition(GameData.currentLevel, GameLoop.VIEW_WORLD_WIDTH, Randoms.getViewHeight(GameScreen.instance) - Randoms.getSpriteHeight(sManager, GameData.currentSlot));
        GameData.currentSlot = oldSlot;
        GameData.previousSlot = oldPreviousSlot;

        // Every group loop here follows one pattern: the group's reference count is raised while
        // iterating, entries of -1 are skipped, each live member becomes currentSprite and
        // currentLevel, and afterwards the count is lowered and clamped at zero.
        ObjectGroup group = SpriteManager.groups[10];
        SpriteManager.groupRefCounts[10]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                GameData.currentLevel = sManager.getSprite(GameData.currentSprite);
                // The Y component is negated before it is applied, as in every velocity and
                // acceleration call in this class.
                SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(2016000, 518400), -MathUtil.offsetY(2016000, 518400));
            }
        }
        SpriteManager.groupRefCounts[10]--;
        if (SpriteManager.groupRefCounts[10] < 0) {
            SpriteManager.groupRefCounts[10] = 0;
        }

        group = SpriteManager.groups[25];
        SpriteManager.groupRefCounts[25]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                GameData.currentLevel = sManager.getSprite(GameData.currentSprite);
                SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(576000, 518400), -MathUtil.offsetY(576000, 518400));
            }
        }
        SpriteManager.groupRefCounts[25]--;
        if (SpriteManager.groupRefCounts[25] < 0) {
            SpriteManager.groupRefCounts[25] = 0;
        }

        group = SpriteManager.groups[26];
        SpriteManager.groupRefCounts[26]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                GameData.currentLevel = sManager.getSprite(GameData.currentSprite);
                SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(576000, 518400), -MathUtil.offsetY(576000, 518400));
            }
        }
        SpriteManager.groupRefCounts[26]--;
        if (SpriteManager.groupRefCounts[26] < 0) {
            SpriteManager.groupRefCounts[26] = 0;
        }

        // currentSlot is the round's slot again here, so timers 1 to 3 attach to that level and
        // carry its serial.
        GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
        SpriteCommands.addTimer(1, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(822000L));
        SpriteCommands.addTimer(2, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(4320000L));
        SpriteCommands.addTimer(3, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(5760000L));

        // frame 
        group = SpriteManager.groups[8];
        SpriteManager.groupRefCounts[8]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                GameData.currentLevel = sManager.getSprite(GameData.currentSprite);
                SpriteCommands.setSpriteAccel(GameData.currentLevel, MathUtil.offsetX(1440000, 777600), -MathUtil.offsetY(1440000, 777600));
            }
        }
        SpriteManager.groupRefCounts[8]--;
        if (SpriteManager.groupRefCounts[8] < 0) {
            SpriteManager.groupRefCounts[8] = 0;
        }

        GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
        // The delay for timer 4 comes from the round slot's entry in slotValues, which must be an
        // Integer.
        SpriteCommands.addTimer(4, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(((Integer) GameData.slotValues.get(GameData.currentSlot)).intValue()));

        group = SpriteManager.groups[16];
        SpriteManager.groupRefCounts[16]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                // The member is made the current slot so timer 12 attaches to it; the outer slot
                // is put back after each member.
                int prev = GameData.currentSlot;
                GameData.currentSlot = GameData.currentSprite;
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                // Each member of group 16 gets sort key 432000 and a zero score, and timer 12 with
                // delay 500 is attached to that member.
                SpriteCommands.setSpriteSortKey(sManager, GameData.currentLevel, 432000);
                SpriteCommands.setScore(0);
                SpriteCommands.addTimer(12, GameData.currentSlot, GameData.currentLevel.serial, 500);
                GameData.currentSlot = prev;
            }
        }
        SpriteManager.groupRefCounts[16]--;
        if (SpriteManager.groupRefCounts[16] < 0) {
            SpriteManager.groupRefCounts[16] = 0;
        }

        // animation 
        group = SpriteManager.groups[8];
        // Group 8 is walked a second time, after group 16, to start animation 2 on the members
        // that were given an acceleration above.
        SpriteManager.groupRefCounts[8]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                GameData.currentLevel = sManager.getSprite(GameData.currentSprite);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 2);
            }
        }
        SpriteManager.groupRefCounts[8]--;
        if (SpriteManager.groupRefCounts[8] < 0) {
            SpriteManager.groupRefCounts[8] = 0;
        }

        GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
        // Timers 5 to 7 again attach to the round's slot; currentLevel is looked up afresh because
        // the group loops above overwrote it.
        SpriteCommands.addTimer(5, GameData.currentSlot, GameData.currentLevel.serial, 60000);
        SpriteCommands.addTimer(6, GameData.currentSlot, GameData.currentLevel.serial, 30000);
        // Cleared between adding timers 6 and 7.
        GameData.counters[5] = 0;
        SpriteCommands.addTimer(7, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(86400000L));

        // restore the status
        GameData.currentSlot = savedSlot;
        GameData.currentSprite = savedSprite;
        GameData.currentGroup = savedGroup;

    }

    /**
     * Schedules removal of the round's slot and sets counters[4] to 2880. For each live member of
     * group 6 it stops group 0, creates a canvas sprite with timer 14 and records the best score.
     * It then spawns a sprite centred on the round's slot. The body of the group 6 loop runs once
     * per live member, so two members give two canvas sprites.
     */
    public static final void endRound(final int currentSlot) {
        // Same save and restore of status as startRound.
        final SpriteManager sManager = GameScreen.instance.world;
        final int savedSlot = GameData.currentSlot;
        final int savedSprite = GameData.currentSprite;
        final ObjectGroup savedGroup = GameData.currentGroup;
        GameData.currentSlot = currentSlot;
        SpriteCommands.scheduleRemoval(sManager, GameData.currentSlot, true);
        GameData.counters[4] = 2880;
        final ObjectGroup group = SpriteManager.groups[6];
        SpriteManager.groupRefCounts[6]++;
        for (int i = 0; i < group.size; ++i) {
            if (group.values[i] != -1) {
                GameData.currentSprite = group.values[i];
                // The member is the current slot during its body; prev puts the round's slot back
                // afterwards.
                int prev = GameData.currentSlot;
                GameData.currentSlot = GameData.currentSprite;

                // Saving currentSprite around the inner loop lets the outer member stay current
                // after group 0 is walked.
                int prevSprite = GameData.currentSprite;
                final ObjectGroup inner = SpriteManager.groups[0];
                SpriteManager.groupRefCounts[0]++;
                for (int j = 0; j < inner.size; ++j) {
                    if (inner.values[j] != -1) {
                        GameData.currentSprite = inner.values[j];
                        GameData.currentLevel = sManager.getSprite(GameData.currentSprite);
                        // Both offset calls get 0 for both arguments, and the result is applied to
                        // every live member of group 0.
                        SpriteCommands.setSpriteVelocity(GameData.currentLevel, MathUtil.offsetX(0, 0), -MathUtil.offsetY(0, 0));
                    }
                }
                GameData.currentSprite = prevSprite;
                SpriteManager.groupRefCounts[0]--;
                if (SpriteManager.groupRefCounts[0] < 0) {
                    SpriteManager.groupRefCounts[0] = 0;
                }

                GameData.counters[0] = 0;
                int spriteId = LevelBuilder.createCanvasSprite(37, Randoms.getViewX(sManager), Randoms.getViewY(sManager), Integer.MAX_VALUE, false, true);

                int oldSlot = GameData.currentSlot;
                int oldPreviousSlot = GameData.previousSlot;
                GameData.previousSlot = GameData.currentSlot;
                GameData.currentSlot = spriteId;
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                // currentSlot is the new canvas sprite here, so timer 14 attaches to it and not to
                // the round's slot.
                SpriteCommands.addTimer(14, GameData.currentSlot, GameData.currentLevel.serial, Units.roundDiv(1440000L));
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.setSpritePosition(GameData.currentLevel, 288000, 576000);

                // Keeps the larger of the new score and the stored best, only in memory; this
                // block does not call savePersistent, so the value reaches the record only through
                // a later save.
                if (GameLoop.newBestScore > GameData.persistentValues[0]) {
                    GameData.persistentValues[0] = GameLoop.newBestScore;
                }
                GameScreen.instance.showHighscore = true;

                GameData.currentSlot = oldSlot;
                GameData.previousSlot = oldPreviousSlot;

                GameData.currentSlot = prev;
            }
        }
        SpriteManager.groupRefCounts[6]--;
        if (SpriteManager.groupRefCounts[6] < 0) {
            SpriteManager.groupRefCounts[6] = 0;
        }

        // After the loop currentSlot is the round's slot again, so it becomes previousSlot for the
        // new sprite.
        final int spriteId = LevelBuilder.createAnimatableSprite(11, Randoms.getViewX(sManager), Randoms.getViewY(sManager), Integer.MAX_VALUE, false, 22, true);
        int oldSlot = GameData.currentSlot;
        int oldPreviousSlot = GameData.previousSlot;
        GameData.previousSlot = GameData.currentSlot;
        GameData.currentSlot = spriteId;
        LevelBuilder.processSprite(spriteId);
        GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
        // Centres the new sprite on the round's slot: prevX + 2880·(prevW − newW) / 5760 is half
        // the width difference. For example, prevX 0, prevW 10000 and newW 4000 give 17280000 /
        // 5760 = 3000. The long cast keeps the product from overflowing int.
        SpriteCommands.setSpritePosition(GameData.currentLevel,
                (int) (Randoms.getSpriteX(sManager, GameData.previousSlot) + 2880L * ((long) Randoms.getSpriteWidth(sManager, GameData.previousSlot) - Randoms.getSpriteWidth(sManager, GameData.currentSlot)) / 5760L),
                (int) (Randoms.getSpriteY(sManager, GameData.previousSlot) + 2880L * ((long) Randoms.getSpriteHeight(sManager, GameData.previousSlot) - Randoms.getSpriteHeight(sManager, GameData.currentSlot)) / 5760L));
        GameData.currentSlot = oldSlot;
        GameData.previousSlot = oldPreviousSlot;

        // restore the status
        GameData.currentSlot = savedSlot;
        GameData.currentSprite = savedSprite;
        GameData.currentGroup = savedGroup;
    }

    /**
     * Plays one of eight animations on the given slot, chosen by counters[8] and by whether the
     * slot's value in slotValues is zero. For example, counters[8] = 2880 with a slot value of 3
     * plays animation 7.
     */
    public static final void updateStatus(final int currentSlot) {
        final SpriteManager sManager = GameScreen.instance.world;
        final int savedSlot = GameData.currentSlot;
        final int savedSprite = GameData.currentSprite;
        final ObjectGroup savedGroup = GameData.currentGroup;
        GameData.currentSlot = currentSlot;

        // Only the exact values 0, 2880 and 5760 have their own branch; any other value, including
        // one between them, falls to the last branch (animations 10 and 11).
        if (GameData.counters[8] == 0) {
            if (((Integer) GameData.slotValues.get(GameData.currentSlot)).intValue() == 0) {

                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 4);
            } else {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 5);
            }
        } else if (GameData.counters[8] == 2880) {
            if (((Integer) GameData.slotValues.get(GameData.currentSlot)).intValue() == 0) {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 6);
            } else {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 7);
            }
        } else if (GameData.counters[8] == 5760) {
            if (((Integer) GameData.slotValues.get(GameData.currentSlot)).intValue() == 0) {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 8);
            } else {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 9);
            }
        } else {
            if (((Integer) GameData.slotValues.get(GameData.currentSlot)).intValue() == 0) {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 10);
            } else {
                GameData.currentLevel = sManager.getSprite(GameData.currentSlot);
                SpriteCommands.playAnimation(sManager, GameData.currentLevel, 11);
            }
        }

        // restore the status
        GameData.currentSlot = savedSlot;
        GameData.currentSprite = savedSprite;
        GameData.currentGroup = savedGroup;
    }

}
