/*
 * Watches the items of SpriteManager groups 27 and 28 on each tick and reports when each one
 * crosses a vertical band. Group 27 uses a band of large Y values and group 28 a band of small Y
 * values. The static maps nearSince and farSince hold, per sprite id, the elapsed time of its last
 * entry or repeat. Entering a band records the time and calls the band's action with STATE_ENTER;
 * staying calls it with STATE_HOLD at most once per 100 of elapsed time; leaving removes the entry
 * and calls it with STATE_EXIT.
 */
package unnamed;

public final class TimedEventHandler implements TimeListener {

    private static final int STATE_ENTER = 0;
    private static final int STATE_HOLD = 1;
    private static final int STATE_EXIT = 2;
    private GameLoop loop;
    private SpriteManager sprites;

    public TimedEventHandler(GameLoop loop, SpriteManager sprites) {
        super();
        this.sprites = sprites;
        this.loop = loop;
    }

	public void onTick(long deltaTime) {
        this.elapsed += deltaTime;
        {
            // A list is skipped entirely while its count is 0.
            GameData.currentGroup = SpriteManager.groups[27];
            if (GameData.currentGroup.count != 0) {
                // The walk runs over size slots, with -1 marking empty ones, while count only
                // decides whether to walk at all.
                for (int i = 0; i < GameData.currentGroup.size; i++) {
                    if (GameData.currentGroup.values[i] != -1) {
                        if (!SpriteManager.removals.contains(GameData.currentGroup.values[i])) {
                            GameData.currentSprite = GameData.currentGroup.values[i];
                            // currentSlot is set equal to currentSprite, so the Randoms reads and
                            // the action methods all use this item's id.
                            GameData.currentSlot = GameData.currentSprite;
                            // Near zone: position above the view height minus the item's offset minus
                            // 144000 (1440 * 100).
                            if (Randoms.getSpriteY(this.sprites,  GameData.currentSlot) > (long) Randoms.getViewHeight(GameScreen.instance) - Randoms.getSpriteHeight(this.sprites, GameData.currentSlot) - 1440 * 100) {
                                // Example: view height 480000 and item height 30000 give 480000 -
                                // 30000 - 144000 = 306000, so a Y of 310000 is inside.
                                if (!TimedEventHandler.nearSince.containsKey( GameData.currentSprite)) {
                                    TimedEventHandler.nearSince.put(GameData.currentSprite, new Long(this.elapsed));
                                    this.applyNearAction(TimedEventHandler.STATE_ENTER);
                                } else {
                                    // The test is strict and the stamp moves to the current
                                    // elapsed: entered at 0 with 40 ms ticks, HOLD first fires at
                                    // 120, then at 240.
                                    if ((this.elapsed - (Long) nearSince.get(GameData.currentSprite)) > 100) {
                                        TimedEventHandler.nearSince.put(GameData.currentSprite, new Long(this.elapsed));
                                        this.applyNearAction(TimedEventHandler.STATE_HOLD);
                                    }
                                }
                            } else {
                                if (TimedEventHandler.nearSince.containsKey( GameData.currentSprite)) {
                                    TimedEventHandler.nearSince.remove( GameData.currentSprite);
                                    this.applyNearAction(TimedEventHandler.STATE_EXIT);
                                }
                            }
                        }
                    }
                }
            }
        }
        {
            GameData.currentGroup = SpriteManager.groups[28];
            if (GameData.currentGroup.count != 0) {
                for (int i = 0; i < GameData.currentGroup.size; i++) {
                    if (GameData.currentGroup.values[i] != -1) {
                        if (!SpriteManager.removals.contains(GameData.currentGroup.values[i])) {
                            GameData.currentSprite = GameData.currentGroup.values[i];
                            GameData.currentSlot = GameData.currentSprite;
                            // Inside when Y is below the item's height plus 115200 (1440 * 80); a
                            // height of 30000 gives a limit of 145200.
                            if (Randoms.getSpriteY(this.sprites,  GameData.currentSlot) < Randoms.getSpriteHeight(this.sprites, GameData.currentSlot) + (long) 1440 * 80) {
                                if (!TimedEventHandler.farSince.containsKey( GameData.currentSprite)) {
                                    TimedEventHandler.farSince.put(GameData.currentSprite, new Long(this.elapsed));
                                    this.applyFarAction(TimedEventHandler.STATE_ENTER);
                                } else {
                                    if ((this.elapsed - (Long) farSince.get(GameData.currentSprite)) > 100) {
                                        TimedEventHandler.farSince.put(GameData.currentSprite, new Long(this.elapsed));
                                        this.applyFarAction(TimedEventHandler.STATE_HOLD);
                                    }
                                }
                            } else {
                                if (TimedEventHandler.farSince.containsKey( GameData.currentSprite)) {
                                    TimedEventHandler.farSince.remove( GameData.currentSprite);
                                    this.applyFarAction(TimedEventHandler.STATE_EXIT);
                                }
                            }
                        }
                    }
                }
            }
        }
	}

    private void applyNearAction(int state) {
        // Only STATE_ENTER has a case, so HOLD and EXIT calls change nothing. The sprite comes
        // from currentSlot as set by onTick, and the Y velocity is negated.
        switch (state) {
            case STATE_ENTER: {
                    GameData.currentLevel = this.sprites.getSprite(GameData.currentSlot);
                    SpriteCommands.setSpriteVelocity(GameData.currentLevel,MathUtil.offsetX(1440 * 300, 1440 * 590),-MathUtil.offsetY(1440 * 300, 1440 * 590));
                }
        }
    }

    private void applyFarAction(int state) {
        // Same form as applyNearAction with other offsets: only entry sets a velocity, with the Y
        // part negated.
        switch (state) {
            case STATE_ENTER: {
                    GameData.currentLevel = this.sprites.getSprite(GameData.currentSlot);
                    SpriteCommands.setSpriteVelocity(GameData.currentLevel,MathUtil.offsetX(1440 * 160, 1440 * 82),-MathUtil.offsetY(1440 * 160, 1440 * 82));
                }
        }
    }

    private long elapsed = 0;
    /**
     * Both maps are static, so they are shared by every instance, and an entry is removed only on
     * the exit path of onTick.
     */
    public static CellIndex nearSince = new CellIndex();
    public static CellIndex farSince = new CellIndex();
}
