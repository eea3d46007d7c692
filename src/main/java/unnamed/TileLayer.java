/*
 * Wraps a MIDP TiledLayer whose image is chosen through the id table in GameData.intArrays[5]. It
 * records the grid size, the pixel size and how many tiles the image holds. Cell access, moving,
 * positioning and painting pass straight through to the layer, and release returns the image to
 * Resources.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class TileLayer {
   /**
    * imageIds is set by its field initializer before this body runs, so the lookup can use it.
    * tileCount is the image area divided by the tile area; for example, a 64x32 image with 16x16
    * tiles holds 8 tiles.
    */
   public TileLayer(int columns, int rows, short imageIndex, int tileWidth, int tileHeight) {
      this.columns = columns;
      this.rows = rows;
      this.pixelWidth = columns * tileWidth;
      this.pixelHeight = rows * tileHeight;
      this.imageId = (short)this.imageIds[imageIndex];
      Image image = Resources.loadImage(this.imageId, "images", true);
      this.layer = new TiledLayer(columns, rows, image, tileWidth, tileHeight);
      this.tileCount = image.getWidth() * image.getHeight() / (tileWidth * tileHeight);
   }

   public int getCell(int column, int row) {
      return this.layer.getCell(column, row);
   }

   public void setCell(int column, int row, int tileIndex) {
      this.layer.setCell(column, row, tileIndex);
   }

   public void move(int dx, int dy) {
      this.layer.move(dx, dy);
   }

   public void setPosition(int x, int y) {
      this.layer.setPosition(x, y);
   }

   /**
    * Draws on the plain Graphics held inside OrientedGraphics, not through its rotated helpers.
    */
   public void paint(OrientedGraphics graphics) {
      this.layer.paint(graphics.graphics);
   }

   public void release() {
      Resources.releaseImage(this.imageId);
   }

   public int getTileCount() {
      return this.tileCount;
   }

   TiledLayer layer;
   short imageId;
   int tileCount;
   int rows;
   int columns;
   private int pixelWidth;
   private int pixelHeight;
   int[] imageIds = GameData.intArrays[5];
}
