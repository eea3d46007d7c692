package unnamed;

public final class SpriteCommands {

	private SpriteCommands() {
	}

	public static void setScaledOrigin(int a, int b) {
		// Both coordinates are scaled by 2880, so (1, 2) sets the origin to (2880, 5760). Inputs
		// above 745654 in size overflow int.
		GameScreen.instance.originX = a * 2880;
		GameScreen.instance.originY = b * 2880;
	}

	public static void setScore(int score) {
		GameScreen.setScore(score);
	}

	public static void addRegion(int a, int b, int c, int d) {
		GameScreen.instance.pendingEntries.addElement(new RegionEntry(a, b, c, d));
	}

	public static void setCurrentLevel(int levelIndex) {
		Object old = null;
		GameScreen gs = GameScreen.instance;
		// The previous level is read before it is overwritten, so loadScene receives both the new
		// and the old index. sceneMode already holds the new value when loadScene runs.
		int prevLevelIndex = gs.sceneMode;
		gs.sceneMode = levelIndex;
		gs.loadScene(levelIndex, prevLevelIndex);
	}

	public static void setViewX(SpriteManager spriteManager, int x) {
		spriteManager.setViewX(x);
	}

	public static void setViewY(SpriteManager spriteManager, int y) {
		spriteManager.setViewY(y);
	}

	public static void applyAnimation(SpriteManager spriteManager, Level level,
			boolean flag, int animationIndex, int startFrame, int frameSpeed,
			int loopCount) {
		// These are static fields shared by every SpriteManager. They are written before setFocus
		// is called.
		SpriteManager.marginX = animationIndex;
		SpriteManager.extentX = startFrame;
		SpriteManager.marginY = frameSpeed;
		SpriteManager.extentY = loopCount;
		spriteManager.setFocus(level, flag);
	}

	public static void setSpriteIndex(Level level, int index) {
		level.sprite.restartAnimation(index);
	}

	public static void setSpriteFrame(Level level, int frameNumber) {
		level.sprite.setFrame2(frameNumber);
	}

	public static void setSpriteFrameRange(Level level, int startFrame,
			int endFrame) {
		level.bounds.setAccel(startFrame, endFrame);
	}

	public static void setSelectedIndex(int index) {
		GameScreen.instance.spareIndex = index;
	}

	public static void setSpriteEnabled(Level level, boolean enable) {
		level.bounds.setEnabled(enable);
	}

	public static void updateSpriteState(SpriteManager sm, Level level,
			int a) {
		// Only a change of sort key reapplies it and re-sorts the sprite in the manager. Passing
		// the current key leaves both untouched.
		if (level.bounds.getSortKey() != a) {
			level.bounds.setLayer(a);
			sm.removeSprite(level);
		}
	}

	public static void resetSpriteFrame(Level level, int frameIndex) {
		// Keeps the current x and replaces only y. Any path is dropped before the position
		// changes.
		level.bounds.clear();
		level.bounds.setPosition(level.bounds.getX(), frameIndex);
	}

	public static void setSpriteFrameFromEnd(Level level, int f) {
		// Mirror of resetSpriteFrame: keeps y and replaces only x.
		level.bounds.clear();
		level.bounds.setPosition(f, level.bounds.getY());
	}

	public static void setSpriteLayer(Level level, int layer) {
		level.bounds.setLayer(layer);
	}

	public static void setSpriteOffset(Level level, int offsetX, int offsetY) {
		level.bounds.setOffset(offsetX, offsetY);
	}

	public static void setSpriteRegion(Level level, int a, int b) {
		level.bounds.clear();
		level.bounds.setPosition(a, b);
	}

	public static void setSpriteTransform(Level level, int transform,
			boolean b) {
		// When b is false the transform is passed through unchanged.
		if (b) {
			// Transforms 1, 2, 4 and 7 are mapped first. The switch below groups the mapped value,
			// not the caller's value.
			boolean mirroredMode = transform == 2 || transform == 7
					|| transform == 1 || transform == 4;
			if (mirroredMode) {
				transform = BackBuffer.mapTransform(transform);
			}
			int originMode;
			switch (transform) {
			case 0:
			case 2:
				originMode = 0;
				break;
			case 5:
			case 7:
				originMode = 1;
				break;
			case 3:
			case 1:
				originMode = 2;
				break;
			// Values 4, 6 and anything outside 0..7 land in origin mode 3.
			default:
				originMode = 3;
			}
			transform = BackBuffer.mapToRegion(transform, originMode);
		}
		level.sprite.setTransform2(transform);
	}

	public static void setSpritePixels(Level level, int[] pixels, int offset,
			int width, int height, boolean doubleSize) {
		level.bounds.setPath(pixels, offset, width, height, doubleSize);
	}

	public static void clearSpriteCache(Level level) {
		level.bounds.clear();
	}

	public static void setSpriteAlpha(Level level, int alpha) {
		level.bounds.setAlpha(alpha);
	}

	public static void setSpriteSpeed(Level level, int speed) {
		level.bounds.setVelocityX(speed);
	}

	public static void updateSpriteFrame(Level level, int speed) {
		level.bounds.setVelocityY(speed);
	}

	public static void setSpriteRange(Level level, int start, int end) {
		level.bounds.setVelocity(start, end);
	}

	public static void setOverlaySpeed(SpriteManager spriteManager, int speed) {
		// With no level this does nothing.
		if (spriteManager.getLevel() != null) {
			spriteManager.getLevel().setSpeed(speed);
		}
	}

	public static void setOverlayAlpha(SpriteManager spriteManager, int alpha) {
		if (spriteManager.getLevel() != null) {
			spriteManager.getLevel().setAlpha(alpha);
		}
	}

	public static void setTileX(SpriteManager spriteManager, int a) {
		spriteManager.setScrollX(a);
	}

	public static void setTileY(SpriteManager spriteManager, int a) {
		spriteManager.setScrollY(a);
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

	public static void setItemState(SpriteManager spriteManager, int index,
			boolean grantItem) {
		GameScreen gs = GameScreen.instance;
		// Removal is always scheduled. The index is also marked dirty only when grantItem is true.
		spriteManager.scheduleRemoval(index);
		if (grantItem) {
			spriteManager.markDirty(index);
		}
	}

	public static void startAnimation(SpriteManager spriteManager, Level level,
			int animationIndex, boolean b) {
		// Differs from playAnimation only in the third argument (true here) and in passing b
		// through.
		spriteManager.updateGroupMembership(level, animationIndex, true, b);
	}

	public static void playAnimation(SpriteManager spriteManager, Level level,
			int animationIndex) {
		spriteManager.updateGroupMembership(level, animationIndex, false, false);
	}

	public static void applyPendingFlag() {
		// Only ever sets the flag. Clearing it is left to other code.
		if (Units.applyPending) {
			GameScreen.instance.pendingFlag = true;
		}
	}
}
