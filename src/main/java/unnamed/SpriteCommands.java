package unnamed;

public final class SpriteCommands {

	private SpriteCommands() {
	}

	public static void setWorldSize(int width, int height) {
		// Both sizes are in blocks scaled by 2880, so (1, 2) sets the size to (2880, 5760). Inputs
		// above 745654 in size overflow int.
		GameScreen.instance.worldWidth = width * Units.TICKS_PER_UNIT;
		GameScreen.instance.worldHeight = height * Units.TICKS_PER_UNIT;
	}

	public static void setScore(int score) {
		GameScreen.setScore(score);
	}

	public static void addTimer(int kind, int id, int serial, int time) {
		GameScreen.instance.pendingEntries.addElement(new RegionEntry(kind, id, serial, time));
	}

	public static void setScene(int scene) {
		GameScreen gs = GameScreen.instance;
		// The previous scene is read before it is overwritten, so loadScene receives both the new
		// and the old scene. sceneMode already holds the new value when loadScene runs.
		int previousScene = gs.sceneMode;
		gs.sceneMode = scene;
		gs.loadScene(scene, previousScene);
	}

	public static void setViewX(SpriteManager spriteManager, int x) {
		spriteManager.setViewX(x);
	}

	public static void setViewY(SpriteManager spriteManager, int y) {
		spriteManager.setViewY(y);
	}

	public static void setFocus(SpriteManager spriteManager, Level level,
			boolean flag, int marginX, int extentX, int marginY,
			int extentY) {
		// The focus margins are static fields shared by every SpriteManager. They are written
		// before setFocus is called.
		SpriteManager.marginX = marginX;
		SpriteManager.extentX = extentX;
		SpriteManager.marginY = marginY;
		SpriteManager.extentY = extentY;
		spriteManager.setFocus(level, flag);
	}

	public static void setSpriteAnimation(Level level, int animation) {
		level.sprite.restartAnimation(animation);
	}

	public static void setSpriteFrame(Level level, int frameNumber) {
		level.sprite.setFrame(frameNumber);
	}

	public static void setSpriteAccel(Level level, int accelX,
			int accelY) {
		level.bounds.setAccel(accelX, accelY);
	}

	public static void setSelectedIndex(int index) {
		GameScreen.instance.spareIndex = index;
	}

	public static void setSpriteEnabled(Level level, boolean enable) {
		level.bounds.setEnabled(enable);
	}

	public static void setSpriteSortKey(SpriteManager sm, Level level,
			int sortKey) {
		// Only a change of sort key reapplies it and re-sorts the sprite in the manager. Passing
		// the current key leaves both untouched.
		if (level.bounds.getSortKey() != sortKey) {
			level.bounds.setLayer(sortKey);
			sm.resortSprite(level);
		}
	}

	public static void setSpriteY(Level level, int y) {
		// Keeps the current x and replaces only y. Any path is dropped before the position
		// changes.
		level.bounds.clear();
		level.bounds.setPosition(level.bounds.getX(), y);
	}

	public static void setSpriteX(Level level, int x) {
		// Mirror of setSpriteY: keeps y and replaces only x.
		level.bounds.clear();
		level.bounds.setPosition(x, level.bounds.getY());
	}

	public static void setSpriteLayer(Level level, int layer) {
		level.bounds.setLayer(layer);
	}

	public static void setSpriteOffset(Level level, int offsetX, int offsetY) {
		level.bounds.setOffset(offsetX, offsetY);
	}

	public static void setSpritePosition(Level level, int x, int y) {
		level.bounds.clear();
		level.bounds.setPosition(x, y);
	}

	public static void setSpriteTransform(Level level, int transform,
			boolean fromLayout) {
		// When fromLayout is false the transform is passed through unchanged.
		if (fromLayout) {
			// Transforms 1, 2, 4 and 7 are mapped first. The switch below groups the mapped value,
			// not the caller's value.
			boolean mirroredMode = transform == 2 || transform == 7
					|| transform == 1 || transform == 4;
			if (mirroredMode) {
				transform = BackBuffer.mapTransform(transform);
			}
			int quarterTurns;
			switch (transform) {
			case 0:
			case 2:
				quarterTurns = 0;
				break;
			case 5:
			case 7:
				quarterTurns = 1;
				break;
			case 3:
			case 1:
				quarterTurns = 2;
				break;
			// Values 4, 6 and anything outside 0..7 land in quarter turn count 3.
			default:
				quarterTurns = 3;
			}
			transform = BackBuffer.withQuarterTurns(transform, quarterTurns);
		}
		level.sprite.setTransform(transform);
	}

	public static void setSpritePath(Level level, int[] path, int speedScale,
			int accelScale, int pathMode, boolean fromCurrentPosition) {
		level.bounds.setPath(path, speedScale, accelScale, pathMode, fromCurrentPosition);
	}

	public static void clearSpritePath(Level level) {
		level.bounds.clear();
	}

	public static void setSpriteAlpha(Level level, int alpha) {
		level.bounds.setAlpha(alpha);
	}

	public static void setSpriteVelocityX(Level level, int velocityX) {
		level.bounds.setVelocityX(velocityX);
	}

	public static void setSpriteVelocityY(Level level, int velocityY) {
		level.bounds.setVelocityY(velocityY);
	}

	public static void setSpriteVelocity(Level level, int velocityX, int velocityY) {
		level.bounds.setVelocity(velocityX, velocityY);
	}

	public static void setBackgroundSpeed(SpriteManager spriteManager, int speed) {
		// With no background this does nothing.
		if (spriteManager.getBackground() != null) {
			spriteManager.getBackground().setSpeed(speed);
		}
	}

	public static void setBackgroundAlpha(SpriteManager spriteManager, int alpha) {
		if (spriteManager.getBackground() != null) {
			spriteManager.getBackground().setAlpha(alpha);
		}
	}

	public static void setScrollX(SpriteManager spriteManager, int x) {
		spriteManager.setScrollX(x);
	}

	public static void setScrollY(SpriteManager spriteManager, int y) {
		spriteManager.setScrollY(y);
	}

	public static void setSoundEnabled(boolean enabled) {
		Units.soundEnabled = enabled;
	}

	/**
	 * Always throws, whatever the arguments. throwUnsupported throws the same message.
	 */
	public static void throwNotImplemented(SpriteManager spriteManager, int a) {
		throw new RuntimeException(Resources.strings[76]);
	}

	public static void throwUnsupported(SpriteManager spriteManager, int a) {
		throw new RuntimeException(Resources.strings[76]);
	}

	public static void scheduleRemoval(SpriteManager spriteManager, int id,
			boolean markDirty) {
		// Removal is always scheduled. The id is also marked dirty only when markDirty is true.
		spriteManager.scheduleRemoval(id);
		if (markDirty) {
			spriteManager.markDirty(id);
		}
	}

	public static void startAnimation(SpriteManager spriteManager, Level level,
			int animationIndex, boolean mayInterrupt) {
		// Differs from playAnimation only in the third argument (true here) and in passing
		// mayInterrupt through.
		spriteManager.changeAnimation(level, animationIndex, true, mayInterrupt);
	}

	public static void playAnimation(SpriteManager spriteManager, Level level,
			int animationIndex) {
		spriteManager.changeAnimation(level, animationIndex, false, false);
	}

	public static void applyPendingFlag() {
		// Only ever sets the flag. Clearing it is left to other code.
		if (Units.applyPending) {
			GameScreen.instance.pendingFlag = true;
		}
	}
}
