package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one bit per pixel, set where the alpha byte is non-zero. Rows are packed most significant
 * bit first and padded to whole 32-bit words.
 */
public class BitMask {

  int[] bits;
  int width, height;
  private int stride;
  int wordBits = 32;
  /**
   * Ids step by 240 from this value, and int addition wraps negative after 273 masks.
   */
  static int idCounter = 2147418112; //((1 << 31) - (1 << 16));
  int id;
  
  /**
   * A transform that is no Sprite.TRANS_* value leaves bits null.
   */
  public BitMask(final int[] pixels, final int width, final int height, final int transform) {
    id = (idCounter += 240);

    // each orientation picks the start pixel and the steps along and between rows
    switch (transform) {
    case Sprite.TRANS_NONE:
      fillBits(pixels, width, height, 0, 1, width);
      break;

    case Sprite.TRANS_MIRROR_ROT180:
      fillBits(pixels, width, height, width * height - width, 1, -width);
      break;

    case Sprite.TRANS_MIRROR:
      fillBits(pixels, width, height, width - 1, -1, width);
      break;

    case Sprite.TRANS_ROT180:
      fillBits(pixels, width, height, width * height - 1, -1, -width);
      break;

    // Cases 4 to 7 swap width and height and walk the source down its columns.
    case Sprite.TRANS_MIRROR_ROT270:
      fillBits(pixels, height, width, 0, width, 1);
      break;

    case Sprite.TRANS_ROT90:
      fillBits(pixels, height, width, width * height - width, -width, 1);
      break;

    case Sprite.TRANS_ROT270:
      fillBits(pixels, height, width, width - 1, width, -1);
      break;

    case Sprite.TRANS_MIRROR_ROT90:
      fillBits(pixels, height, width, width * height - 1, -width, -1);
      break;
    }

  }

  public final void fillBits(int[] pixels, int width, int height, int offset, int dx, int dy) {
    this.width = width;
    this.height = height;

    // The row length is rounded up to a multiple of 32: width 40 gives 64, and width 32 gives 32.
    final int n = ((width - 1) & ~(wordBits - 1)) + wordBits;

    stride = n;

    int i = offset;
    bits = new int[(n * height + wordBits - 1) / wordBits];

    int wordIndex = 0;
    boolean hasPartialWord = width % wordBits != 0;
    final int partialShift = wordBits - width % wordBits;

    for (int y = 0; y < height; y++) {
      int w = 0;
      int x = 0;
      for (; x < width; x++) {
        w = (w << 1) | (((pixels[i] & 0xff000000) == 0) ? 0 : 1);

        i += dx;
        if ((x + 1) % wordBits == 0) {
          bits[wordIndex++] = w;
        }
      }

      // A partial last word is shifted so the row keeps its first pixel at bit 31. Width 40 leaves
      // 8 bits, shifted left by 24.
      if (hasPartialWord) {
        bits[wordIndex++] = w << partialShift;
      }

      // Each row restarts from its own start offset, since dx steps alone do not reach it in
      // rotated walks.
      i = offset + (y + 1) * dy;
    }
  }

  /**
   * deltaX and deltaY place other's origin inside this mask. Only deltaY may be negative: x
   * always starts at column 0 of other and column deltaX here. Returns true on the first shared
   * set bit.
   */
  public final boolean intersects(BitMask other, int deltaX, int deltaY) {
    int myStartY = Math.max(0, deltaY);

    int otherStride = other.stride;
    int myStride = stride;

    int startX = 0;
    int startY = 0;

    if (deltaY < 0) {
      startY = -deltaY;
    }

    int endX = Math.min(other.width - startX, width - deltaX);
    int endY = Math.min(other.height - startY, height - myStartY);

    if (endX <= 0 || endY <= 0) {
      return false;
    }

    // Example: deltaX 40 starts in word 1 of this row with otherBitComplement 8, so a << 8 lines
    // up column 40 with other's column 0.
    int otherBitComplement = deltaX % wordBits;
    int bitComplement = wordBits - otherBitComplement;

    int mBitsStep = myStride / wordBits;
    int oBitsStep = otherStride / wordBits;

    int myCellIndex = (myStartY * myStride + deltaX) / wordBits;
    int otherCellIndex = (startY * otherStride + startX) / wordBits;

    for (int y = 0; y < endY; y++, myCellIndex += mBitsStep, otherCellIndex += oBitsStep) {
      int myIndex = myCellIndex;
      int otherIndex = otherCellIndex;

      if (myIndex >= bits.length) {
        System.err.println("myCellIndex: " + myIndex + "; mBits.length: " + bits.length);
        System.err.flush();
      }
      int a = bits[myIndex];
      int b = other.bits[otherIndex];

      for (int x = 0; x < endX;) {

        //calculate the coincided bits from the first bit word
        int currentBit = (a << otherBitComplement) & b;
        if (currentBit != 0) {
          //stop at the first encountered flipped bit
          return true;
        }
        // skip to next word bit
        x += wordBits - otherBitComplement;

        if (x < endX) {
          a = bits[++myIndex];
          // The tail of b left over from the first comparison is matched against this mask's next
          // word. Words that line up leave no tail (a shift by 32 would leave b whole).
          currentBit = otherBitComplement != 0 ? (b << bitComplement) & a : 0;
          if (currentBit != 0) {
            //stop at the first encountered flipped bit
            return true;
          }
          // skip to next word bit
          x += otherBitComplement;
          if (x < endX) {
            b = other.bits[++otherIndex];
          }
        }
      }
    }
    return false;
  }
}
