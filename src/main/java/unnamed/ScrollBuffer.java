package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen image of the map's overlay tiles, one screen in size, that wraps around in both
 * directions. The map point anchorX/anchorY lies at the image's (0, 0), so map x sits at image x
 * (x - anchorX) mod width; the camera's top-left corner is at (scrollX, scrollY). When the camera
 * moves, TileMap.setCameraPosition redraws only the strips that came into view (copyRegion), and
 * TileMap.paint shows the image in four parts (drawPart).
 */
public final class ScrollBuffer {
    public boolean needsRedraw;
    public int scrollX;
    public int scrollY;
    public int width;
    public int height;
    public Image image;
    public Graphics bufferGraphics;
    public int anchorX;
    public int anchorY;
    public int lastCameraX;
    public int lastCameraY;
    public TileMap tileMap;

    public ScrollBuffer(TileMap tileMap) {
        this.tileMap = tileMap;
        width = BaseCanvas.screenWidth;
        height = BaseCanvas.screenHeight;
        image = Image.createImage(width, height);
        bufferGraphics = image.getGraphics();
        // The first camera move paints the whole image.
        needsRedraw = true;
    }

    /**
     * Draws the image with its top-left corner at (imageX, imageY), showing only the clip
     * rectangle (clipX, clipY, clipWidth, clipHeight). The caller's clip is restored afterwards.
     */
    public void drawPart(Graphics g, Image image, int clipX, int clipY, int imageX, int imageY, int clipWidth, int clipHeight) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Redraws the map rectangle from (left, top) to (right, bottom) into the image. The callers
     * split their strips at the image's wrap seams, so the rectangle lies in one piece.
     */
    public void copyRegion(int left, int top, int right, int bottom) {
        int x = ((left - anchorX) % width + width) % width;
        int y = ((top - anchorY) % height + height) % height;
        tileMap.drawRegion(bufferGraphics, x, y, left, top, right - left, bottom - top);
    }
}
