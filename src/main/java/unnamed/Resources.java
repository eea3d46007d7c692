/*
 * Loads the text table and the sprite and animation descriptors at init, then serves images from a
 * cache keyed by resource id that tracks reference counts, last access time, a pool of reusable
 * Sprite objects and a running pixel total. loadImageFile evicts unreferenced, least recently used
 * images once that total reaches a budget, and lowers the budget after an OutOfMemoryError.
 * obtainSprite and loadImage take a reference that releaseSprite and releaseImage give back; an
 * image with a positive count is never evicted. Collision masks are cached separately per
 * sub-sprite, transform and slot. init must run before strings, getAnimation or getSprite are
 * used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import platforms.J2ME.Airplanes;

public final class Resources
{

	/**
	 * Reads a 25-byte header of three longs and a shift byte (8+8+1+8 bytes), decrypts the rest in
	 * place, then parses a short count, a length-prefixed encoding name in ISO8859_1 and that many
	 * length-prefixed strings in that encoding.
	 */
	private final static void loadStrings()
	{
		try {
			byte[] mem = Airplanes.loadResource("/data/strings.bin");
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(mem));
			long key1 = dis.readLong();
			long key2 = dis.readLong();
			byte shift = dis.readByte();
			long currentKey = dis.readLong();

			// Decrypt everything after the 25-byte header with a linear congruential key stream
			for(int i=25; i < mem.length; i++)
			{
				// The key advances as key*key1+key2, wrapping on long overflow, and each byte is
				// XORed with eight key bits starting at shift, so bytes must be handled in file
				// order.
				currentKey = currentKey * key1 + key2;
				mem[i] = (byte)(mem[i] ^ ((currentKey >> shift) & 0xFF));
			}

			dis = new DataInputStream(new ByteArrayInputStream(mem));
			// A new stream over the decrypted buffer skips the header, which was read as plain
			// data and left unchanged.
			dis.skip(25);

			short numItems = dis.readShort();

			byte[] bb = new byte[dis.readShort()];
			dis.read(bb);
			String encoding = new String(bb, "ISO8859_1");

			strings = new String[numItems];
			for(short i=0; i < strings.length; i++)
			{
				bb = new byte[dis.readShort()];
				dis.read(bb);
				strings[i] = new String(bb, encoding);
			}
		}
		catch(IOException e)
		{
			// Any read failure, including a file shorter than its declared lengths, surfaces here
			// as an unchecked exception.
			throw new RuntimeException("Cannot file strings file: " + "/data/strings.bin");
		}

	}

    private Resources()
    {
    }

    public final static void init()
    {
        // Load String Resources
	loadStrings();
        initDescriptors();
    }

    public final static void reset()
    {
        // Drops every cached image regardless of reference counts, then the frame mask cache;
        // releaseSprite on a sprite obtained before this finds no entry and does nothing.
        resetImages();
        resetSprites();
    }


    public final static Sprite obtainSprite(SubSpriteDescriptor descriptor)
    {
        // A pooled Sprite is reused only when its image is cached and has spares, and the reuse
        // counts as a new reference.
        ImageDescriptor cached = (ImageDescriptor)imageCache.get(descriptor.imageId);
        if(cached != null && cached.spares.size() > 0)
        {
			cached.lastUsed = System.currentTimeMillis();
			cached.refCount ++;
            Sprite sprite = (Sprite)cached.spares.pop();
            sprite.setPosition(0, 0);
            // Pooled sprites may carry an old position and transform, so both are reset for the
            // current orientation as a new sprite has it: rotated 180 unless orientation is 0 or 1.
            if(GameLoop.orientation != 0 && GameLoop.orientation != 1)
            	sprite.setTransform(Sprite.TRANS_ROT180);
            else
            	sprite.setTransform(Sprite.TRANS_NONE);
            return sprite;
        }
        else
        {
            Image image;

            // On a miss loadImage adds the reference, so pooled and new sprites are both balanced
            // by releaseSprite; transform is false here, and orientation goes to the Sprite
            // instead.
            image = loadImage(descriptor.imageId, Resources.IMAGES_DIR , false);
            int width, height;
            // A width of -1 makes the whole image a single frame; otherwise the stored size sets
            // the frame size.
            if(descriptor.width == -1)
			{
				width = image.getWidth();
				height = image.getHeight();
			}
			else
			{
				width = descriptor.width;
				height = descriptor.height;
			}

            // Orientations 0 and 1 leave the sprite untransformed; any other rotates it by 180.
            if(GameLoop.orientation == 0)
				return new Sprite(image, width, height);
            else
            {
				Sprite sprite = new Sprite(image, width, height);
				if(GameLoop.orientation != 1)
					sprite.setTransform(Sprite.TRANS_ROT180);
				return sprite;
            }
        }
    }

    public final static void releaseSprite(SubSpriteDescriptor descriptor, Sprite sprite)
    {
        ImageDescriptor cached = (ImageDescriptor)imageCache.get(descriptor.imageId);


        if(cached == null)
            return;

        // Pooled sprites are stored visible, whatever the caller set.
        sprite.setVisible(true);
        cached.spares.push(sprite);
		cached.refCount--;
    }

	public final static Image loadImage(short resID, String folder, boolean transform)
	{
		ImageDescriptor cached = null;
        // A miss loads with eviction allowed and one reference taken; if the image is still not
        // cached, as after a silent out-of-memory return, the call throws. A hit only raises the
        // count.
        if((cached = (ImageDescriptor)imageCache.get(resID)) == null || cached.image == null)
        {
            loadImageFile(resID, folder, true, true);
            if((cached = (ImageDescriptor)imageCache.get(resID)) == null || cached.image == null)
            	throw new IllegalArgumentException("ERROR: ResourceManager " + strings[75] + " " + resID);
        }
        else
        {
			cached.refCount++;
        }

        cached.lastUsed = System.currentTimeMillis();
        // A mismatched mode replaces the image with a 180-degree rotated copy; new entries record
        // mode 1, so under orientation 1 nothing rotates. The copy is not added to
        // allocatedPixels.
        if(transform && cached.transformMode != GameLoop.orientation)
        {
        	int w = cached.image.getWidth();
        	int h = cached.image.getHeight();
			cached.image = Image.createImage(cached.image, 0, 0, w, h, Sprite.TRANS_ROT180);
			cached.transformMode = GameLoop.orientation;
        }

        return cached.image;
	}



    public final static void preloadImages(short resIds[], boolean clearFlag, boolean loadFlag)
    {
        for(int i = 0; i < resIds.length; i++)
            preloadImage(resIds[i], clearFlag, loadFlag);

    }

    public final static void preloadImage(short resId, boolean clearFlag, boolean loadFlag)
    {
        // clearFlag allows eviction when over budget; loadFlag takes a reference that releaseImage
        // must return.
        loadImageFile(resId, Resources.IMAGES_DIR, clearFlag, loadFlag);
    }

    public final static void releaseImage(int resId)
    {
        ImageDescriptor cached = null;
        // Only lowers the count; the image stays cached until freeUnusedImages removes it once the
        // count is 0 or less.
        if((cached = (ImageDescriptor)imageCache.get(resId)) == null)
            return;
        else
		cached.refCount--;
        return;
    }

    public final static void preloadFonts(short resId[])
    {
        for(int i = 0; i < resId.length; i++)
            preloadFont(resId[i]);

    }

    public final static void preloadFont(short resId)
    {
        // Loaded without eviction or reference, so over budget the font is skipped here and left
        // for loadFont.
        loadImageFile(resId, Resources.FONTS_DIR, false, false);
    }

    public final static Image loadFont(short resId)
    {
        // Unlike sprite images, fonts load with transform set and may be swapped for a rotated
        // copy.
        return loadImage(resId, Resources.FONTS_DIR, true);
    }

    public final static void releaseFont(short fontRes)
    {
        releaseImage(fontRes);
    }

    /**
     * spares pools Sprites built on the image, refCount counts outstanding loads and sprites,
     * lastUsed orders eviction, and transformMode is the orientation the image was last rotated
     * to.
     */
    private final static class ImageDescriptor
    {
        public Image image;
        public Stack spares;
        public long lastUsed;
        public int refCount,transformMode;

        public ImageDescriptor(Image image, int refCount, int mode)
        {
            spares = new Stack();
            lastUsed = System.currentTimeMillis();
            this.image = image;
            this.refCount = refCount;
            this.transformMode = mode;
            return;
        }
    }

    private final static Resources INSTANCE = new Resources();

    private final static CellIndex imageCache = new CellIndex();
    private static int clearCount = 0;
    /**
     * Sum of width*height of cached images, plus createImage and minus freeImage; compared with
     * memoryThreshold to decide eviction.
     */
    private static int allocatedPixels = 0;
    public static final String IMAGES_DIR = "images";
    public static final String FONTS_DIR = "fonts";
    public static final String SENTINEL = "##ShouldNotCompile##";

    public final static Image createImage(int width, int height)
    {
       // Counted before the swap, so the total is the same either way; with a nonzero orientation
       // createImage(30, 20) yields a 20-wide, 30-high image.
       allocatedPixels += height * width;
       if(GameLoop.orientation != 0)
           return Image.createImage(height, width);
       else
           return Image.createImage(width, height);
    }

    public final static void freeImage(Image image)
    {
        allocatedPixels -= image.getWidth() * image.getHeight();
    }

    /**
     * Pixel budget read by loadImageFile and freeUnusedImages; updateMemoryThreshold lowers it
     * after an out-of-memory failure.
     */
    private static int memoryThreshold = 658662;
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;

    public final static void resetImages()
    {
       imageCache.clear();
        allocatedPixels = 0;
    }

    public final static void resetSprites()
    {
        Enumeration en = imageCache.elements();
        while(en.hasMoreElements())
        {
            ImageDescriptor currentDesc = (ImageDescriptor)en.nextElement();
            currentDesc.spares.removeAllElements();
        }

       frameCache.clear();
    }

    /**
     * Loads the image on a miss: over the budget clearFlag evicts unreferenced images first, and
     * without it nothing is loaded. loadFlag gives the new image one reference. On a hit it only
     * updates the access time and adds a reference when loadFlag is set.
     */
    private final static void loadImageFile(short resId, String folder, boolean clearFlag, boolean loadFlag)
    {
            ImageDescriptor descriptor;
            if((descriptor = (ImageDescriptor)imageCache.get(resId)) == null)
            {
                Image image = null;
                StringBuffer resourceName = new StringBuffer(100);
                // Builds /folder/id.png, e.g. /images/12.png for id 12 in IMAGES_DIR.
                resourceName.append('/');
                resourceName.append(folder);
                resourceName.append('/');

                resourceName.append(resId);
                resourceName.append(".png");

                String fileName = resourceName.toString();

                // At or over budget, clearFlag evicts unreferenced images until below budget or
                // none remain; without it the call returns and nothing is cached.
                if(allocatedPixels >= memoryThreshold)
                    if(clearFlag)
                        freeUnusedImages(false);
                    else
                        return;

                try
                {
                    image = Image.createImage(fileName);
                }
                catch(OutOfMemoryError outofmemoryerror)
                {
                    // A failure below budget lowers the budget to three quarters of the current
                    // total, so later loads evict sooner.
                    if(allocatedPixels < memoryThreshold)
                        updateMemoryThreshold();
                    if(clearFlag)
                    {
                        // Frees every unreferenced image and retries once with clearFlag false, so
                        // a second failure cannot recurse again.
                        freeUnusedImages(true);
                        loadImageFile(resId, folder, false, loadFlag);
                    }
                    else
                    {
                        // Without clearFlag the error is rethrown with memory and cache figures
                        // only when the total is above budget; otherwise the image is skipped,
                        // which loadImage then reports as missing.
                        if(allocatedPixels > memoryThreshold)
                        {
                            System.out.println(strings[68] + " " + fileName);

                            outofmemoryerror.printStackTrace();
                            throw new OutOfMemoryError(outofmemoryerror.toString() + " totalMemory - " + Runtime.getRuntime().totalMemory() + " " + "freeMemory - " + Runtime.getRuntime().freeMemory() + " Num images - " + imageCache.size() + " Total allocated pixels - " + allocatedPixels + " Num " + "Unreferenced Clear - " + clearCount + " " + "Location - " + fileName);
                        }
                        else
                        {
                            return;
                        }
                    }
                    return;
                }
                catch(IOException ioexception)
                {
                    throw new IllegalArgumentException("Cannot load " + fileName);
                }

                // loadFlag sets a starting count of one or zero; every new entry records transform
                // mode 1.
                if(loadFlag)
                    imageCache.put(resId, new ImageDescriptor(image, 1, 1));
                else
                    imageCache.put(resId, new ImageDescriptor(image, 0, 1));

                allocatedPixels += image.getHeight() * image.getWidth();
            }
            else
            {
                // On a hit the folder is not consulted, so an id shared by an image and a font
                // returns whichever loaded first.
                descriptor.lastUsed = System.currentTimeMillis();
                if(loadFlag)
                    descriptor.refCount++;
            }
    }

    private static void updateMemoryThreshold()
    {
        // E.g. 400000 allocated pixels give a budget of 300000.
        memoryThreshold = (allocatedPixels * 3) / 4;
    }

    private final static void freeUnusedImages(boolean freeAll)
    {
        clearCount++;
        int freeCount = 0;
        int totalCount = 0;

        // Each pass scans every entry and removes one; without freeAll it stops once the total is
        // below budget, with freeAll only when no candidate is left.
        while(freeAll || allocatedPixels >= memoryThreshold)
        {
            int oldestId = -1;
            ImageDescriptor oldest = null;
            CellIndex.IntHashtableEnumerator resIds = imageCache.keys();
            while(resIds.hasMoreElements())
            {
                int resId = resIds.nextKey();
                ImageDescriptor currentDesc = (ImageDescriptor)imageCache.get(resId);
                // Entries with a positive count are kept, and so are entries with a negative id
                // used within the last second.
                if(currentDesc.refCount > 0 || (resId < 0) && System.currentTimeMillis() - currentDesc.lastUsed < 1000L)
                    continue;
                totalCount++;
                if(oldest == null)
                {
                    oldest = currentDesc;
                    oldestId = resId;
                }
                else if(currentDesc.lastUsed < oldest.lastUsed)
                {
                    oldest = currentDesc;
                    oldestId = resId;
                }
                // With freeAll the scan stops at the first candidate, so removal follows
                // enumeration order rather than age.
                if(freeAll && oldest != null)
                    break;
            }

            // No removable entry ends the loop even if the total is still over budget.
            if(oldest == null)
                return;
            freeCount++;
            allocatedPixels -= oldest.image.getHeight() * oldest.image.getWidth();
            imageCache.remove(oldestId);
        }
    }

	public static class SpriteDescriptor
	{
		public final int id;
		public final int pixelWidth, pixelHeight;
		public final int worldWidth, worldHeight;
		public final boolean usesPixels;

		/**
		 * World sizes are blocks*2880. Pixel sizes are that times 1152 divided by 8294400, rounded
		 * up: 1 block gives 2880 and 1 pixel, and 5 blocks give 14400 and exactly 2 pixels. Pixels
		 * are screen pixels, the size AnimatedSprite lays its sub-sprites out in. usesPixels asks for pixel
		 * masks in AnimatedSprite.collidesWith.
		 */
		public SpriteDescriptor(int id, int blocksWidth, int blocksHeight, boolean usesPixels)
		{
			this.id = id;
			worldWidth = blocksWidth * Units.TICKS_PER_UNIT;
			worldHeight = blocksHeight * Units.TICKS_PER_UNIT;
			pixelWidth = (int)((worldWidth * 1152L + 8294400L - 1L) / 8294400L);
			pixelHeight = (int)((worldHeight * 1152L + 8294400L - 1L) / 8294400L);
			this.usesPixels = usesPixels;
		}
	}

	public static class AnimationDescriptor
	{
		/**
		 * initDescriptors passes the upper 16 bits of the animation key here.
		 */
		public final int sequenceId;
		public final short frameDuration;
		public final short frameCount;
		public final SubSpriteDescriptor[] subSprites;
		/**
		 * subSprites are drawn together; frameDuration is in milliseconds and must be above 0.
		 */
		public AnimationDescriptor(int id, short count, short duration, SubSpriteDescriptor[] subSpritesA, SubSpriteDescriptor[] subSpritesB)
		{
			sequenceId = id;
			frameCount = count;
			frameDuration = duration;
			subSprites = subSpritesA;
		}
	}

	/**
	 * One image layer of an animation: image id, frame size (width -1 for the whole image, see
	 * obtainSprite), offset in the sprite, frame sequence, per-frame collision rectangles, flags
	 * and tag.
	 */
	public static class SubSpriteDescriptor
	{
		public final short imageId;
		public final int[] frameSequence;
		public final int width, height;
		public final int offsetX, offsetY;
		public final int[][] clipRects;
		public final int flags, tag;

		public SubSpriteDescriptor(short resId, int[] frameSequence, int width, int height, int offsetX, int offsetY, int[][] clipRects, int flags, int tag)
		{
			this.imageId = resId;
			this.frameSequence = frameSequence;
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.clipRects = clipRects;
			this.flags = flags;
			this.tag = tag;
		}
	}

	private static SubSpriteDescriptor[] subSpriteDescriptors = null;
	public static String[] strings = null;

	public static final int FRAME_SLOTS = 8;
	/**
	 * Keys are SubSpriteDescriptor objects, compared by identity since the class defines no
	 * equals; each maps to a CellIndex from transform to an array of FRAME_SLOTS masks.
	 */
	private static Hashtable frameCache = new Hashtable();
	/**
	 * Returns null when the descriptor or transform has no entry or the slot was never filled;
	 * slot must be 0 to FRAME_SLOTS-1.
	 */
	public static BitMask getCachedFrame(SubSpriteDescriptor desc, int transform, int slot)
	{
		if (frameCache.containsKey(desc))
		{
			CellIndex slots = (CellIndex)frameCache.get(desc);
			if (slots.containsKey(transform))
			{
				BitMask[] slotVector = (BitMask[])slots.get(transform);
				return slotVector[slot];
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Creates the descriptor and transform levels on first use and overwrites any mask already in
	 * the slot.
	 */
	public static void cacheFrame(SubSpriteDescriptor desc, int transform, int slot, BitMask frame)
	{
		CellIndex slots = null;
		if (!frameCache.containsKey(desc))
		{
			slots = new CellIndex();
			frameCache.put(desc, slots);
		}
		else
		{
			slots = (CellIndex)frameCache.get(desc);
		}

		BitMask[] slotVector = null;
		if (slots.containsKey(transform))
		{
			slotVector = (BitMask[])slots.get(transform);
		}
		else
		{
			slotVector = new BitMask[FRAME_SLOTS];
			slots.put(transform, slotVector);
		}

		slotVector[slot] = frame;
	}

	public static CellIndex spriteDescriptors = null;
	public static CellIndex animationDescriptors = null;

	public static AnimationDescriptor getAnimation(int spriteId, int sequenceId)
	{
		// The key matches the one built in initDescriptors: sequence 3, sprite 5 gives 3*65536+5 =
		// 196613.
		return (AnimationDescriptor)animationDescriptors.get((sequenceId*65536)+(spriteId));
	}

	public static SpriteDescriptor getSprite(int spriteId)
	{
		return (SpriteDescriptor)spriteDescriptors.get(spriteId);
	}

	/**
	 * Builds descriptors from the GameData tables. A table with no rows leaves its lookup null, so
	 * getAnimation or getSprite on it would throw NullPointerException. Rows: table 15, one per
	 * sub-sprite: image id, frame width and height as stored (-1: the whole image; images are
	 * stored turned for the portrait screen of orientation 1, so the stored width is the height
	 * on the view), x and y in the sprite (offsetX, offsetY), flags, tag; table 16, its sequence of image frames (frameSequence); 3D table 0,
	 * its collision rectangle x, y, w, h per image frame (clipRects); table 17, one per animation:
	 * animation id * 65536 + sprite id, frame count, frame duration; tables 18 and 19, the indices
	 * of its sub-sprites (-1 for none); table 48, one per sprite: id, width and height in blocks,
	 * 1 for pixel-mask collisions.
	 */
	private final static void initDescriptors()
	{
		int[][] subSpriteData = GameData.intTables[15];
		int[][] frameSequences = GameData.intTables[16];
		int[][][] clipTables = GameData.int3dTables[0];

		// Created even for an empty table, since the animation loop indexes it.
		subSpriteDescriptors = new SubSpriteDescriptor[subSpriteData.length];
		if (subSpriteData.length > 0)
		{
			for(int index=0; index < subSpriteData.length; index++)
			{
				subSpriteDescriptors[index] = new SubSpriteDescriptor(
					(short)subSpriteData[index][0],
					frameSequences[index],
					subSpriteData[index][1],
					subSpriteData[index][2],
					subSpriteData[index][3],
					subSpriteData[index][4],
					clipTables[index],
					subSpriteData[index][5],
					subSpriteData[index][6]);
			}
		}

		int[][] animationData = GameData.intTables[17];
		int[][] animationSubSpritesA = GameData.intTables[18];
		int[][] animationSubSpritesB = GameData.intTables[19];

		if (animationData.length > 0)
		{
			animationDescriptors = new CellIndex(animationData.length);
			for(int index=0; index < animationData.length; index++)
			{
				SubSpriteDescriptor[] subSpritesA = null;
				SubSpriteDescriptor[] subSpritesB = null;
				// A sub-sprite list whose first entry is -1 means no sub-sprites, and yields a null array.
				if (animationSubSpritesA[index][0] != -1)
				{
					subSpritesA = new SubSpriteDescriptor[animationSubSpritesA[index].length];
					for(int j=0; j<subSpritesA.length; j++)
					{
						// Entries are row indices into table 15, so sub-sprites are built before
						// animations, and several animations can share one descriptor.
						subSpritesA[j] = subSpriteDescriptors[animationSubSpritesA[index][j]];
					}
				}
				if (animationSubSpritesB[index][0] != -1)
				{
					subSpritesB = new SubSpriteDescriptor[animationSubSpritesB[index].length];
					for(int j=0; j<subSpritesB.length; j++)
					{
						subSpritesB[j] = subSpriteDescriptors[animationSubSpritesB[index][j]];
					}
				}

				// Keyed by the full combined value while the animation keeps its upper 16 bits, so
				// key 196613 yields sequenceId 3.
				animationDescriptors.put(animationData[index][0], new AnimationDescriptor(
					animationData[index][0] >> 16 & 0xFFFF,
					(short)animationData[index][1],
					(short)animationData[index][2],
					subSpritesA,
					subSpritesB));
			}
		}

		int[][] spriteData = GameData.intTables[48];

		if (spriteData.length > 0)
		{
			spriteDescriptors = new CellIndex(spriteData.length);
			for(int index=0; index < spriteData.length; index++)
			{
				spriteDescriptors.put(spriteData[index][0], new SpriteDescriptor(
					spriteData[index][0],
					spriteData[index][1],
					spriteData[index][2],
					(spriteData[index][3]==1)));
			}
		}

	}
}
