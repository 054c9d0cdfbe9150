/*
 * Holds an image split into a grid of equal tiles and draws one tile chosen by frame index. One
 * constructor loads by name and slices it by a given tile size; the other two treat a whole image
 * as a single tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public Image image;
    public short tileWidth;
    public short tileHeight;
    /**
     * Derived by integer division of image size by tile size and stored as bytes.
     */
    private byte columns;
    private byte rows;

    public SpriteSheet(final String pakName, final int tileWidth, final int tileHeight) {
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.columns = 0;
        this.rows = 0;
        // A zero tile size leaves the image null, so drawFrame draws nothing.
        if (tileWidth != 0 && tileHeight != 0) {
            this.tileWidth = (short) tileWidth;
            this.tileHeight = (short) tileHeight;
            this.image = SpriteRenderer.loadImage(pakName);
            // A 64x32 image with 16x16 tiles gives 4 columns and 2 rows.
            this.columns = (byte) (this.image.getWidth() / this.tileWidth);
            this.rows = (byte) (this.image.getHeight() / this.tileHeight);
        }
    }

    public SpriteSheet(final Image image) {
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.columns = 0;
        this.rows = 0;
        // A null image leaves an empty sheet that never draws.
        if (image == null) {
            return;
        }
        this.image = image;
        this.tileWidth = (short) image.getWidth();
        this.tileHeight = (short) image.getHeight();
        this.rows = 1;
        this.columns = 1;
    }

    public SpriteSheet(final String pakName) {
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.columns = 0;
        this.rows = 0;
        this.image = SpriteRenderer.loadImage(pakName);
        this.tileWidth = (short) this.image.getWidth();
        this.tileHeight = (short) this.image.getHeight();
        this.columns = 1;
        this.rows = 1;
    }

    public final void drawFrame(final Graphics graphics, final int x, final int y, final int frame, final int transform) {
        if (this.image != null) {
            // Frames run row by row: frame 5 with 4 columns is column 1, row 1. Anchor 20 is
            // Graphics.TOP | LEFT.
            SpriteRenderer.drawImageTransformed(graphics, this.image, this.tileWidth * (frame % this.columns), this.tileHeight * (frame / this.columns), this.tileWidth, this.tileHeight, transform, x, y, 20);
        }
    }
}
