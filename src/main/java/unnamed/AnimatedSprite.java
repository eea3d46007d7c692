package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animated object built from several MIDP Sprites, one per sub-sprite descriptor, all moved,
 * framed and transformed together.
 */
public final class AnimatedSprite implements Tickable {

	public boolean playingOnce = false;
	private int x;
	private int y;
	private int width, height;
	private int[] offsetX = null;
	private int[] offsetY = null;
	private Level level;
	private long frameTimer;
	private int frame;
	private Resources.AnimationDescriptor animation;
	private boolean interruptible = true;
	private Resources.AnimationDescriptor resumeAnimation = null;
	private Resources.SpriteDescriptor descriptor;
	private Sprite[] sprites;
	private Resources.SubSpriteDescriptor[] subDescriptors;
	private int transform;

	public AnimatedSprite(int spriteId, int animationId, Level level) {
		this.level = level;
		descriptor = Resources.getSprite(spriteId);
		transform = Sprite.TRANS_NONE;
		setAnimation(animationId, false);
		setPosition(0, 0);
	}
	
	public int getX(){
		return x;
	}
	
	public int getY(){
		return y;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}

	/**
	 * Only a reference pixel of (0, 0) is supported.
	 */
	private void defineReferencePixel(int x, int y) {
		// Only the reference pixel (0, 0) is accepted. Any other value throws before any sprite is
		// changed.
		if (x != 0 || y != 0) {
			throw new IllegalArgumentException(
					"This hasn't been fully checked and "
					+ "tested yet, and therefore must not be used");
		} else {
			for (int i = 0; i < sprites.length; i++)
				sprites[i].defineReferencePixel(x, y);
		}
	}

	public void setTransform(int trans) {
		if (trans == transform)
			return;
		// The frame is saved because setFrame at the end reapplies it to the re-transformed
		// sprites and resets the frame timer.
		int frame = getFrame();
		transform = trans;

		for (int i = 0; i < sprites.length; i++) {
			updateSubSpriteOffset(i);

			sprites[i].setTransform(
					OrientedGraphics.rotateTransform(transform));
		}
		//Reset position, once the sprite has been transformed
		setPosition(getX(), getY());
		defineReferencePixel(0, 0);
		setFrame(frame);
	}


	/**
	 * Updates offsetX and offsetY arrays, from subDescriptors & width/height.
	 * Does not update sprites[i]'s offset.
	 */
	private void updateSubSpriteOffset(int subSpriteIndex) {
		Resources.SubSpriteDescriptor descr = subDescriptors[subSpriteIndex];
		// A sub-sprite at offset (0, 0) whose size equals the sprite's needs no recalculation, so
		// its stored offset is left as it is.
		if (subDescriptors[subSpriteIndex].offsetX != 0 || 
				subDescriptors[subSpriteIndex].offsetY != 0 ||
				descr.width != getWidth() || 
				descr.height != getHeight())
		{
			//Doubled offset and size, transformed in place
			int[] p = new int[] {0, 
					subDescriptors[subSpriteIndex].offsetX * 2, 
					subDescriptors[subSpriteIndex].offsetY * 2, 
					descr.width * 2, 
					descr.height * 2};

			//Convert to the correct coordinate system for (untransformed) top-left pos
			if (GameLoop.orientation == 0) {
				// When orientation is not 0, the width and height are swapped for this
				// pre-rotation.
				Picture.transformPoints(p, Sprite.TRANS_ROT270, getWidth(), getHeight(), null);
			} else {
				Picture.transformPoints(p, Sprite.TRANS_ROT270, getHeight(), getWidth(), null);
			}

			Picture.transformPoints(p, transform, getWidth(), getHeight(), null);

			//Save the transformed top-left offset
			offsetX[subSpriteIndex] = p[1] / 2;
			// Halving truncates toward zero, so a transformed value of -3 gives an offset of -1.
			offsetY[subSpriteIndex] = p[2] / 2;
		}
	}

	public void restartAnimation(int index) {
		// While a play-once animation that may not be interrupted runs, restart requests are ignored.
		if (!interruptible) {
			return;
		}
		setAnimation(index, true);
		frame = 0;
		frameTimer = 0;
		playingOnce = false;
	}

	public boolean isInterruptible() {
		return interruptible;
	}

	public int getFrameCount() {
		return animation.frameCount;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		for (int i = 0; i < sprites.length; i++) {
			// Single-frame sub-sprites are skipped. setAnimation fixed them at frame 0.
			if (subDescriptors[i].frameSequence.length > 1) {
				sprites[i].setFrame(frame);
			}
		}
		this.frame = frame;
		frameTimer = 0;
	}

	//Collision frame (which frame rect is loaded?)
	private int collisionFrame;

	/**
	 * Loads new collision rectangles, if required.
	 */
	private void updateCollisionRects() {
		// setAnimation sets collisionFrame to -1, so the first check after an animation change
		// always reloads.
		if (frame == collisionFrame) {
			return;
		}
		collisionFrame = frame;
		for (int i = 0; i < sprites.length; i++) {
			if (subDescriptors[i].frameSequence.length > 1) {
				int[] rect = subDescriptors[i].clipRects[
				                                              subDescriptors[i].frameSequence[collisionFrame]];
				sprites[i].defineCollisionRectangle(
						rect[0], rect[1], rect[2], rect[3]);
			}
		}
	}

	/**
	 * Calculates the screen position of a rectangle's top-left corner
	 * for the current orientation. Returns [x, y].
	 */
	private int[] computeScreenPosition(int x, int y, int width, int height) {
		int[] screenPos = new int[2];

		if (GameLoop.orientation == 0) {
			screenPos[0] = x;
			screenPos[1] = y;
		}
		//Rotate 90 degrees
		else if (GameLoop.orientation == 1) {
			// Example: x=10, y=20, width=30 gives (190, 10).
			screenPos[0] = GameLoop.ROTATED_SIDE - y - width;
			screenPos[1] = x;
		}
		//Rotate 270 degrees
		else {
			// Any orientation other than 0 or 1 takes this branch. Example: x=10, y=20, height=30
			// gives (20, 280).
			screenPos[0] = y;
			screenPos[1] = GameLoop.FULL_SIDE - x - height;
		}

		return screenPos;
	}

	private void cacheFrameMasks() {
		for (int i = 0; i < subDescriptors.length; i++) {
			Resources.SubSpriteDescriptor subDesc = subDescriptors[i];
			int spriteW = subDesc.width;
			int spriteH = subDesc.height;
			int effectiveTransform = OrientedGraphics.rotateTransform(transform);

			int subframeIndex = 0;
			if (subDesc.frameSequence.length > 1)
				subframeIndex = subDesc.frameSequence[frame];

			// The cache is keyed by descriptor, transform and subframe. The image is loaded only
			// on a miss and released once its pixels are copied.
			if (Resources.getCachedFrame(subDesc, transform, subframeIndex) == null) {
				Image img = Resources.loadImage(
						subDescriptors[i].imageId, "images", false);
				int[] rgb = new int[spriteW * spriteH];

				// Frames run row by row: subframe 3 of width 16 in a 32-wide image is read from
				// x = 48 % 32 = 16 in row 48 / 32 = 1.
				img.getRGB(rgb, 0, spriteW, 
						subframeIndex * spriteW % img.getWidth(), 
						subframeIndex * spriteW / img.getWidth() * spriteH % img.getHeight(),
						spriteW, spriteH);
				Resources.releaseImage(subDesc.imageId);
				Resources.cacheFrame(subDesc, transform, subframeIndex, new BitMask(
						rgb, spriteW, spriteH, effectiveTransform));
			}
		}
	}

	private BitMask getFrameMask(int i) {
		//BitMasks are cached, get them
		Resources.SubSpriteDescriptor subDesc = subDescriptors[i];

		int subframeIndex = 0;
		if (subDesc.frameSequence.length > 1)
			subframeIndex = subDesc.frameSequence[frame];
		return Resources.getCachedFrame(subDesc, transform, subframeIndex);
	}

	public boolean collidesWith(AnimatedSprite other) {
		boolean pixelLevel = false;

		// Pixel masks are used if either side needs them. Otherwise MIDP rectangle collision is
		// used, with the per-frame rectangles.
		if (descriptor.usesPixels || other.descriptor.usesPixels) {
			pixelLevel = true;
			cacheFrameMasks();
			other.cacheFrameMasks();
		} else {
			updateCollisionRects();
			other.updateCollisionRects();
		}

		for (int i = 0; i < sprites.length; i++) {
			int[] pos = computeScreenPosition(x + offsetX[i], y + offsetY[i],
					sprites[i].getWidth(), sprites[i].getHeight());

			BitMask mask = getFrameMask(i);

			for (int j = 0; j < other.sprites.length; j++) {
				int[] oPos = null;
				BitMask otherMask = null;

				if (pixelLevel) {
					oPos = other.computeScreenPosition(
							other.x + other.offsetX[j],	other.y + other.offsetY[j], 
							other.sprites[j].getWidth(), other.sprites[j].getHeight());
					otherMask = other.getFrameMask(j);
				}

				//Collision check
				if (pixelLevel) {
					// The mask further right is passed as the argument, so the x offset given to
					// intersects is never negative. The y offset may be either sign.
					if (pos[0] > oPos[0]) {
						if (otherMask.intersects(mask,
								pos[0] - oPos[0], pos[1] - oPos[1])) {
							return true;
						}
					} else {
						if (mask.intersects(otherMask,
								oPos[0] - pos[0], oPos[1] - pos[1])) {
							return true;
						}
					}
				} else if (sprites[i].collidesWith(other.sprites[j], false)) {
					return true;
				}
			} //end of for(j)
		} //end of for(i)
		return false;
	}

	//Sets up animation.
	//If animation is already loaded, does nothing,
	// except loading the first animation frame.
	private void setAnimation(int animationId, boolean canModify) {
		Resources.AnimationDescriptor animation = Resources.getAnimation(descriptor.id, animationId);
		Resources.SubSpriteDescriptor[] subDescriptors = animation.subSprites;

		width = descriptor.pixelWidth;
		height = descriptor.pixelHeight;
		// Setting collisionFrame to -1 forces the next collision check to reload the rectangles.
		collisionFrame = -1;
		frame = 0;

		// The same descriptor array means the same sprites. Only a rewind to frame 0 is needed,
		// and offsets and transform are kept.
		if (this.subDescriptors == subDescriptors) {
			setFrame(0);
			return;
		}

		// The offset arrays only ever grow, so they can be longer than sprites.
		if (offsetX == null || offsetX.length < subDescriptors.length) {
			offsetX = new int[subDescriptors.length];
			offsetY = new int[subDescriptors.length];
		}

			Sprite[] sprites = new Sprite[subDescriptors.length];
			boolean[] spriteReused = null;
			int reuseCount = 0;
			if (this.subDescriptors != null)
				spriteReused = new boolean[this.subDescriptors.length];
			for (int i = 0; i < subDescriptors.length; i++) {
				/*
				 * Loop through old sprites, and if there's one with the same
				 * image, use that.
				 */
				// Old sprites are reused only when canModify is true. Each is matched by imageId
				// and reused at most once.
				if (this.subDescriptors != null
					&& canModify) {
					for (int j = 0; j < this.subDescriptors.length; j++) {
						if (!spriteReused[j]) {
							if (subDescriptors[i].imageId == this.subDescriptors[j].imageId) {
								sprites[i] = this.sprites[j];
								spriteReused[j] = true;
								reuseCount++;
								break;
							}
						}
					}
				}

				if (sprites[i] == null) {
					sprites[i] = Resources.obtainSprite(subDescriptors[i]);
				}

				sprites[i].setFrameSequence(subDescriptors[i].frameSequence);
				offsetX[i] = subDescriptors[i].offsetX;
				offsetY[i] = subDescriptors[i].offsetY;
				if (subDescriptors[i].frameSequence.length == 1) {
					sprites[i].setFrame(0);
					int frameIndex = subDescriptors[i].frameSequence[0];
					sprites[i].defineCollisionRectangle(
							subDescriptors[i].clipRects[frameIndex][0],
							subDescriptors[i].clipRects[frameIndex][1],
							subDescriptors[i].clipRects[frameIndex][2],
							subDescriptors[i].clipRects[frameIndex][3]);
				}
			}

			// Old sprites that were not reused are released here.
			if (this.subDescriptors != null && reuseCount < this.subDescriptors.length) {
				for (int i = 0; i < this.subDescriptors.length; i++) {
					if (!spriteReused[i])
						Resources.releaseSprite(this.subDescriptors[i], this.sprites[i]);
				}
			}
			
			//Replace old sprites and animation
			this.sprites = sprites;
			this.subDescriptors = subDescriptors;
			this.animation = animation;

			for (int i = 0; i < this.subDescriptors.length; i++)
				updateSubSpriteOffset(i);
			
			if (reuseCount != this.subDescriptors.length){
				//One or more sprites has been added/removed. setTransform will make sure all
				// sprites are transformed correctly.
				int trans = transform;
				// Resetting to -1, which no transform has, defeats the early return in
				// setTransform, so new sprites also receive the current transform.
				transform = -1;
				this.setTransform(trans);
			}

			//Reset position once sprites have been (re)created
			setPosition(getX(), getY());
			defineReferencePixel(0, 0);
			setFrame(0);
	}

	/**
	 * Should only be called if sprite will never be used again.
	 */
	public void dispose() {
		// After this, every other method fails on the nulled arrays.
		for (int i = 0; i < subDescriptors.length; i++) {
			Resources.releaseSprite(subDescriptors[i], sprites[i]);
		}
		animation = null;
		offsetX = null;
		offsetY = null;
		subDescriptors = null;
		sprites = null;
		level = null;
	}

	public void paint(OrientedGraphics g) {
		// Painted from last to first, so sub-sprite 0 ends up on top.
		for (int i = sprites.length - 1; i >= 0; --i) {
			if (GameScreen.offsetX != 0 || GameScreen.offsetY != 0) {
				Sprite spr = sprites[i];
				// The screen offsets are turned like the sprite positions (rotatedX/rotatedY).
				// The shift is undone right after painting, so the stored sprite position never
				// changes.
				spr.move(GameScreen.rotatedX, GameScreen.rotatedY);
				spr.paint(g.graphics);
				spr.move(-GameScreen.rotatedX, -GameScreen.rotatedY);
			} else {
				sprites[i].paint(g.graphics);
			}
		}
	}

	public boolean tick(long deltaTime) {
		boolean stopTicking = false;
		frameTimer += deltaTime;
		short d = animation.frameDuration;
		if (d <= frameTimer) {
			// The leftover time is dropped. With a duration of 100 and 250 accumulated, the
			// animation moves 2 frames and the timer restarts at 0.
			int framesToMove = (int) frameTimer / d;
			frame += framesToMove;
			frameTimer = 0;

			if (frame >= animation.frameCount) {
				if (playingOnce) {
					if (resumeAnimation == null) {
						throw new RuntimeException("Finished running once with no animation to resume to!");
					}

					// The finished animation's index is taken before restartAnimation replaces it,
					// and is then passed to GameScreen.onAnimationEnd.
					int finishedAnimationId = this.animation.sequenceId;

					// interruptible must be true first, or restartAnimation returns without doing
					// anything.
					interruptible = true;
					restartAnimation(resumeAnimation.sequenceId);
					resumeAnimation = null;
					playingOnce = false;

					// Returns false when the resumed animation has at most one frame.
					stopTicking = getFrameCount() <= 1;

					GameScreen.onAnimationEnd(finishedAnimationId, level);
				} else {
					// Example: 4 frames and frame 5 wrap to frame 1.
					frame %= animation.frameCount;
				}
			}

			setFrame(frame);
		}
		return !stopTicking;
	}

	public void playAnimationOnce(int index, boolean mayInterrupt) {
		if (!interruptible) {
			return;
		}

		// The resume target is kept from the first call only, so nested play-once calls return to
		// the original animation.
		if (!playingOnce) {
			resumeAnimation = animation;
		}
		restartAnimation(index);
		// Set after restartAnimation, which clears playingOnce.
		playingOnce = true;
		interruptible = mayInterrupt;
	}
	
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		for (int i = 0; i < sprites.length; i++) {
			Sprite spr = sprites[i];
			int[] p = computeScreenPosition(x + offsetX[i],
					y + offsetY[i],
					spr.getWidth(),
					spr.getHeight());
			spr.setPosition(p[0], p[1]);
		}
	}
	
	public int getAnimationIndex(){
		return animation.sequenceId;
	}
}
