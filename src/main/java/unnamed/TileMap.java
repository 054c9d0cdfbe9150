/*
 * Holds one isometric tile map in static state and draws it, hit-tests it and finds paths over it.
 * The constructor reads a table of tile records into mapData and sizes the image arrays. loadMap
 * then decrypts and parses a map, fills the per-tile arrays, preloads the images its records refer
 * to and remembers the map in recentMaps. paint can move the camera, whose setCameraPosition
 * redraws only the newly exposed bands of a wrap-around scroll buffer through drawRegion; it then
 * draws the buffer and, on top, objects, sprites, underlay tiles and marker labels. findPath runs
 * A* over the walkability and height bits, and findBestTile maps a screen point to the raised tile
 * under it. The constructor must run before loadMap, and loadMap before paint, because each reads
 * arrays the earlier one fills.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;

public final class TileMap {
   /**
    * Bytes per image entry in a type 0 record: two for the image index, one signed x offset, two
    * for the y offset and a last byte holding the transform mode.
    */
   private static byte entryStride = 6;
   /**
    * Set by updateMapFormat during loadMap; when true the object records and the layer section are
    * not read, and paint draws no objects.
    */
   public static boolean isMap2;
   /**
    * Packed per tile, indexed [col][row]: bits 0-9 record index, 10-11 rotation, 12-13 animation
    * frame, bit 14 walkable, bit 15 overlay (drawn into the scroll buffer by drawRegion rather
    * than each frame).
    */
   public static short[][] tileIds;
   /**
    * Bits 0-3 are the tile's height level (0 to 15); bit 4, set by setOccupied, makes
    * drawAnimatedLayer draw the sprites standing on that tile right after it.
    */
   public static byte[][] tileFlags;
   /**
    * High part of the record index: getTileId adds it shifted left by 10, so a layer of 1 with a
    * low id of 5 gives record 1029. It is only read when the map data ends with exactly one byte
    * per tile, and is 0 otherwise.
    */
   public static byte[][] tileLayer;
   /**
    * Six bytes per placed object: bytes 0 and 1 give column and row, byte 3 the transform mode and
    * bytes 4-5 a big-endian record index; null for MAP2 maps.
    */
   public static byte[] objectData = null;
   public static int mapWidth = 0;
   public static int mapHeight = 0;
   public static int tileWidth = 0;
   public static int tileHeight = 0;
   /**
    * Pixels that each height level raises a tile on screen; a tile at level 3 with a step of 8 is
    * drawn 24 pixels higher.
    */
   public static int elevationStep = 0;
   private static Random random = new Random();
   /**
    * Per-image slots holding -1 until preloadTileImages, in renderMode 1, stores the image's own
    * index there; compactShorts can then drop the -1 slots.
    */
   public static short[] usedImages = null;
   public static Image[] tileImages;
   /**
    * Width and height of each loaded image, two bytes per image, read back with & 255 so values up
    * to 255 keep their size.
    */
   private static byte[] tileSizes;
   /**
    * Set in loadMap to tileWidth * mapHeight / 2, so the leftmost tile (0, mapHeight - 1) starts
    * at x 0; 64-pixel tiles and 30 rows give 960.
    */
   public static int originX = 0;
   public static int cameraX;
   public static int cameraY;
   public static int viewWidth;
   public static int viewHeight;
   public static String currentMapId = "1";
   public static String currentLevelTitle = "";
   /**
    * Matched by loadBackground against fixed colour groups to choose a background image, and
    * stored with each recent map.
    */
   public static int backgroundColor;
   /**
    * Index of the loaded background image; starting at -1 makes the first loadBackground call
    * always load one.
    */
   private static int currentBgIndex = -1;
   public static String defaultDescription = "description";
   /**
    * Each entry holds a column at [0] and a row at [1]; markerNames holds the label for the same
    * index.
    */
   public static int[][] markerPositions;
   public static String[] markerNames;
   public static byte pendingMode = 0;
   public static int placeNode = 10;
   public static int placeMap = 10;
   /**
    * Indexed by the 2-bit transform mode of tiles and entries: none, horizontal flip, vertical
    * flip and a 180-degree rotation.
    */
   private int[] transformModes = new int[]{0, SpriteRenderer.FLIP_HORIZONTAL, SpriteRenderer.FLIP_VERTICAL, SpriteRenderer.ROTATE_180};
   private static ScrollBuffer scrollBuffer;
   public static boolean useScrollBuffer;
   public static CellWindow cellWindow;
   public static MapGrid mapGrid;
   /**
    * 0 labels every marker; 1 labels only markers flagged in mapGrid.markerFlags and trims rows in
    * drawAnimatedLayer; 2 lets isWalkable step into neighbouring cells of mapGrid and makes
    * loadMap place the hero from its level-wide position.
    */
   public static byte renderMode = 0;
   public static int dirtyCount;
   public static boolean firstLoad = true;
   /**
    * Level-wide position saved by isWalkable when the hero leaves the map, read back by
    * syncPlayerPosition on later loads; lastTileX is filled from targetTileY and lastTileY from
    * targetTileX.
    */
   public static short lastTileX;
   public static short lastTileY;
   /**
    * Oldest map at index 0, most recently used at the end; loadMap drops index 0 when the list is
    * full.
    */
   public static Vector recentMaps = new Vector();
   private static Image backgroundImage = null;
   /**
    * Everything in the resource after its two header shorts: an index of tileRecordCount
    * big-endian ints, then the records they point into. A record holds its type at byte 0, two
    * span bytes at 2 and 3, an entry count at 4 and its entries from byte 5.
    */
   private static byte[] mapData;
   private static short tileRecordCount = 0;
   /**
    * Byte position where the records start, four bytes per index entry; 100 records put it at 400.
    */
   private static int dataOffset = 0;
   public static boolean needsRefresh;
   /**
    * One packed tile per probe in findBestTile; triangleErrors holds two values per probe, upper
    * triangle then lower.
    */
   private static int[] candidateTiles = new int[16];
   private static int[] triangleErrors = new int[32];
   public static int seed;
   public static boolean streamedMode;
   // Loaded maps are kept in recentMaps, at most GameScreen.recentMapLimit of them (sized from free memory).
   public static boolean recordRecent = true;
   /**
    * When set, paint marks each cell of the current view's path with a small red square.
    */
   public static boolean showPathNodes;

   public static void loadBackground() {
      // Background images are only used when loadFlag is 2; drawRegion checks the same flag before
      // tiling the image.
      if (GameScreen.loadFlag != 2) {
         return;
      }
      int index = 0;
      boolean found = false;
      int[][] colors = new int[][]{{1328900, 5069337, 8166457}, {668773}, {6570774, 8811622, 4140313, 4923407, 6047039, 7425047}, {75321, 47086, 410959, 5752535, 12839665}};

      // The group whose list holds backgroundColor gives the image index; a colour found in no
      // group leaves index 0.
      for(int group = 0; group < colors.length; ++group) {
         for(int n = 0; n < colors[group].length; ++n) {
            if (colors[group][n] == backgroundColor) {
               index = group;
               found = true;
               break;
            }
         }

         // The inner break only leaves the colour loop, so the found flag is needed to stop the
         // group loop as well.
         if (found) {
            break;
         }
      }

      // The image is reloaded only when the index changes; the old reference is dropped first so
      // it can be collected before the new image is read.
      if (currentBgIndex != index) {
         currentBgIndex = index;
         backgroundImage = null;
         backgroundImage = DataLoader.loadImage("/bg" + currentBgIndex + ".png");
      }

      // When the load leaves no image, /bg0.png is tried instead.
      if (backgroundImage == null) {
         backgroundImage = DataLoader.loadImage("/bg0.png");
      }
   }

   public static RecentMap selectRecentMap(String name) {
      RecentMap recent = null;
      int size = recentMaps.size();

      // A hit moves the entry to the end of recentMaps, marking it most recently used, and returns
      // it.
      for(int n = 0; n < size; ++n) {
         RecentMap entry = (RecentMap)recentMaps.elementAt(n);
         if (name.equals(entry.name)) {
            recentMaps = moveToEnd(n);
            return entry;
         }
      }

      // Without an entry of that name the connection is sent a request code and null is returned.
      if (recent == null) {
         GameScreen.connection.send(33554439, null);
      }

      return recent;
   }

   private static Vector moveToEnd(int index) {
      int size = recentMaps.size();
      // An entry that is already last needs no move and the same Vector is returned; otherwise a
      // new Vector is built, so callers must store the result. Example: [A, B, C] with index 0
      // becomes [B, C, A].
      if (index == size - 1) {
         return recentMaps;
      } else {
         Vector reordered = new Vector();
         RecentMap moved = null;

         for(int n = 0; n < size; ++n) {
            if (n == index) {
               moved = (RecentMap)recentMaps.elementAt(n);
            } else {
               reordered.addElement((RecentMap)recentMaps.elementAt(n));
            }
         }

         reordered.addElement(moved);
         return reordered;
      }
   }

   public static String[] getRecentMapNames() {
      int size = recentMaps.size();
      String[] names = new String[size];

      // Names come in recentMaps order, oldest first.
      for(int n = 0; n < size; ++n) {
         names[n] = ((RecentMap)recentMaps.elementAt(n)).name;
      }

      return names;
   }

   private static int indexOfRecentMap(String name) {
      String[] names = getRecentMapNames();
      int length = names.length;

      for(int n = 0; n < length; ++n) {
         if (names[n].equals(name)) {
            return n;
         }
      }

      // A name not in the list yields the last index, or -1 for an empty list; loadMap only calls
      // this after containsRecentMap has found the name.
      return names.length - 1;
   }

   public static boolean containsRecentMap(String name) {
      int size = recentMaps.size();

      for(int n = 0; n < size; ++n) {
         if (name.equals(((RecentMap)recentMaps.elementAt(n)).name)) {
            return true;
         }
      }

      return false;
   }

   public TileMap() {
      // The record table has to be loaded before any map, since loadMap sizes tileImages from it
      // and every draw reads mapData.
      loadResource("/localrefe.refx");
      SpriteRenderer.releaseResources();
      // useScrollBuffer must be set before construction for a scroll buffer to be created; without
      // one, setCameraPosition only stores the camera.
      if (useScrollBuffer) {
         scrollBuffer = new ScrollBuffer(this);
      }

      cellWindow = new CellWindow();
      mapGrid = new MapGrid();
   }

   private final void loadResource(String path) {
      try {
         InputStream input = this.getClass().getResourceAsStream(path);
         DataInputStream data = new DataInputStream(input);
         // The first short is the record count and the second the image count; tileSizes gets two
         // bytes per image.
         tileRecordCount = data.readShort();
         dataOffset = tileRecordCount << 2;
         short imageCount = data.readShort();
         tileImages = new Image[imageCount];
         tileSizes = new byte[imageCount << 1];
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] chunk = new byte[2048];

         int read;
         do {
            // The rest is read from the raw stream rather than through data; DataInputStream keeps
            // no buffer of its own, so reading resumes right after the two shorts.
            read = input.read(chunk);
            if (read > 0) {
               output.write(chunk, 0, read);
            }
         } while(read > 0);

         mapData = output.toByteArray();
         data.close();
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Reads the big-endian offset of a tile record from the index table.
   private static final int readInt(int index) {
      // Example: index 3 reads bytes 12 to 15 of mapData; the value is relative to dataOffset.
      return (mapData[index << 2] & 255) << 24 | (mapData[(index << 2) + 1] & 255) << 16 | (mapData[(index << 2) + 2] & 255) << 8 | mapData[(index << 2) + 3] & 255;
   }

   // Record type 0 lists images to draw; any other type lists frames, of which the given one is followed.
   private void drawTileChain(Graphics g, int chain, int x, int y, int frame, int transform) {
      // Walks a frame chain in a loop rather than by recursion: each non-image record picks one
      // child and the loop continues with it until an image record has been drawn.
      while(true) {
         int offset = readInt(chain);
         byte type = mapData[offset + dataOffset];
         byte count = mapData[offset + dataOffset + 4];
         int entries = offset + dataOffset + 4 + 1;
         if (type == 0) {
            for(int n = 0; n < count; ++n) {
               // The entry's own mode is XORed with the caller's transform, so flipping an already
               // flipped entry draws it unflipped; the result indexes transformModes.
               int mode = transform ^ mapData[entries + n * entryStride + entryStride - 1];
               int dx = mapData[entries + n * entryStride + 2];
               short dy = (short)((mapData[entries + n * entryStride + 3] & 255) << 8 | mapData[entries + n * entryStride + 4] & 255);
               short imageIndex = (short)((mapData[entries + n * entryStride] & 255) << 8 | mapData[entries + n * entryStride + 1] & 255);
               Image image = tileImages[imageIndex];
               int imageWidth = tileSizes[imageIndex << 1] & 255;
               // Bit 0 of the mode mirrors horizontally, so the offset is mirrored about the
               // anchor: dx 5 and a 20-pixel-wide image give -25.
               if ((mode & 1) != 0) {
                  dx = -dx - imageWidth;
               }

               // Untransformed entries take the plain drawImage path.
               if (mode == 0) {
                  g.drawImage(image, x + dx, y + dy, 0);
               } else {
                  SpriteRenderer.drawImageWithTransform(g, image, 0, 0, transformModes[mode], x + dx, y + dy);
               }
            }

            return;
         }

         // A frame at or past the record's count draws nothing.
         if (frame >= count) {
            return;
         }

         // The child record index is the frame'th big-endian short after the count; frame 2 reads
         // the two bytes at entries + 4.
         chain = (short)((mapData[entries + (frame << 1)] & 255) << 8 | mapData[entries + (frame << 1) + 1] & 255);
      }
   }

   public final void paint(Graphics g) {
      // needsRefresh, set by loadMap, makes the next setCameraPosition redraw the whole scroll
      // buffer.
      if (needsRefresh) {
         if (scrollBuffer != null) {
            scrollBuffer.needsRedraw = true;
         }

         needsRefresh = false;
      }

      // The camera is raised by the hero's tile height so the hero stays centred on raised ground,
      // and a flying hero gets no lift; currentView.tileY serves as the column and tileX as the
      // row.
      int lift = elevationStep * getTileHeight(GameScreen.instance.currentView.tileY, GameScreen.instance.currentView.tileX);
      if (Hero.getInstance().flying) {
         lift = 0;
      }

      // Only screen state 4 makes the camera follow the view; in other states it stays where it
      // was.
      if (GameScreen.screenState == 4) {
         setCameraPosition(GameScreen.instance.currentView.x - (viewWidth >> 1), GameScreen.instance.currentView.y - (viewHeight >> 1) - lift);
      }

      // While flying with loadFlag 0, only the hero and a centred text are drawn and the map is
      // skipped.
      if (GameScreen.loadFlag == 0 && Hero.getInstance().flying) {
         Hero.getInstance().render(g);
         g.setColor(65535);
         g.drawString("\u98de\u884c\u4e2d\u2026\u2026", BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, 17);
         return;
      }

      // bottom reaches 15 height steps below the view, because a tile at the top level 15 lying
      // that far down can still be drawn inside it.
      int bottom = cameraY + elevationStep * 15;
      // These four lines invert the isometric projection at the view corners: top-left gives the
      // lowest column, bottom-right the highest, top-right the lowest row and bottom-left the
      // highest row.
      int minCol = (cameraY + (cameraX - originX) * tileHeight / tileWidth) / tileHeight;
      int maxCol = (bottom + viewHeight + (cameraX + viewWidth - originX) * tileHeight / tileWidth) / tileHeight;
      int minRow = (cameraY - (cameraX + viewWidth - originX) * tileHeight / tileWidth) / tileHeight;
      int maxRow = (bottom + viewHeight - (cameraX - originX) * tileHeight / tileWidth) / tileHeight;
      // Clamping keeps the range inside the map; the upper ends may equal mapWidth and mapHeight.
      if (minCol < 0) {
         minCol = 0;
      }

      if (minRow < 0) {
         minRow = 0;
      }

      if (maxCol > mapWidth) {
         maxCol = mapWidth;
      }

      if (maxRow > mapHeight) {
         maxRow = mapHeight;
      }

      // The buffer wraps around, so it is drawn in four parts.
      ScrollBuffer buffer = scrollBuffer;
      int scrollX = buffer.scrollX;
      // splitX and splitY are the buffer's extent on the far side of the wrap point; a 240-wide
      // buffer with scrollX 60 gives splitX 180.
      int splitX = buffer.width - scrollX;
      int scrollY = buffer.scrollY;
      int splitY = buffer.height - scrollY;
      buffer.drawPart(g, buffer.image, splitX, splitY, splitX, splitY, scrollX, scrollY);
      buffer.drawPart(g, buffer.image, 0, splitY, -scrollX, splitY, splitX, scrollY);
      buffer.drawPart(g, buffer.image, splitX, 0, splitX, -scrollY, scrollX, splitY);
      buffer.drawPart(g, buffer.image, 0, 0, -scrollX, -scrollY, splitX, splitY);
      if (!isMap2) {
         // Each object is drawn from its six-byte record at its tile's screen point, lifted by the
         // tile's height, using frame 0 and the record's transform; the n + 5 test stops before a
         // partial record.
         for(int n = 0; n < objectData.length && n + 5 < objectData.length; n += 6) {
            int col = objectData[n] & 255;
            int row = objectData[n + 1] & 255;
            // Objects outside the visible column and row range are skipped.
            if (col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
               int chain = (objectData[n + 4] & 255) << 8 | objectData[n + 5] & 255;
               byte transform = objectData[n + 3];
               this.drawTileChain(g, chain, (tileWidth * (col - row) >> 1) + originX - cameraX, (tileHeight * (col + row) >> 1) + tileHeight - cameraY - getTileHeight(col, row) * elevationStep, 0, transform);
            }
         }
      }

      int spriteCount = ObjectManager.objects.size();

      for(int n = 0; n < spriteCount; ++n) {
         GameObject sprite = (GameObject)ObjectManager.objects.elementAt(n);
         // Sprites keep their column in tileY and their row in tileX; only those in state 0 inside
         // the visible range are drawn here.
         if (sprite.state == 0 && sprite.tileY >= minCol && sprite.tileY <= maxCol && sprite.tileX >= minRow && sprite.tileX <= maxRow) {
            sprite.render(g);
         }
      }

      Vector pathNodes = GameScreen.instance.currentView.pathCells;
      int nodeCount;
      if (showPathNodes && (nodeCount = pathNodes.size()) > 0) {
         for(int n = 0; n < nodeCount; ++n) {
            PathNode node = (PathNode)pathNodes.elementAt(n);
            // Node ids encode col * mapHeight + row as in findPath; mapHeight 30 and id 65 give
            // column 2, row 5.
            int row = node.id % mapHeight;
            int col = node.id / mapHeight;
            g.setColor(16711680);
            g.fillRect(tileToScreenX(col, row) - cameraX - 2, tileToScreenY(col, row) - cameraY - getTileHeight(col, row) * elevationStep - 1, 3, 3);
         }
      }

      // Underlay tiles and sprites on occupied tiles are drawn after the buffer and the other
      // sprites so they paint over them, and labels come last so they stay on top.
      this.drawAnimatedLayer(g, minCol, minRow, maxCol, maxRow);
      g.setColor(16777215);
      // Labels sit 50 pixels above the tile's point and rise with its height.
      if (renderMode == 0) {
         for(int n = 0; n < markerPositions.length; ++n) {
            if (markerPositions[n][0] >= minCol && markerPositions[n][0] <= maxCol && markerPositions[n][1] >= minRow && markerPositions[n][1] <= maxRow) {
               DataLoader.drawText(g, markerNames[n], tileToScreenX(markerPositions[n][0], markerPositions[n][1]) - cameraX, tileToScreenY(markerPositions[n][0], markerPositions[n][1]) - cameraY - 50 - getTileHeight(markerPositions[n][0], markerPositions[n][1]) * elevationStep, 0, 16777215, 17);
            }
         }
      } else if (renderMode == 1) {
         for(int n = 0; n < markerPositions.length; ++n) {
            if (mapGrid.markerFlags[n] && markerPositions[n][0] >= minCol && markerPositions[n][0] <= maxCol && markerPositions[n][1] >= minRow && markerPositions[n][1] <= maxRow) {
               DataLoader.drawText(g, markerNames[n], tileToScreenX(markerPositions[n][0], markerPositions[n][1]) - cameraX, tileToScreenY(markerPositions[n][0], markerPositions[n][1]) - cameraY - 50 - getTileHeight(markerPositions[n][0], markerPositions[n][1]) * elevationStep, 0, 16777215, 17);
            }
         }
      }
   }

   // Renders the overlay tiles of the map area seen from (viewX, viewY) into the given clip rectangle.
   public final void drawRegion(Graphics g, int left, int top, int viewX, int viewY, int width, int height) {
      // The start column is moved back by 2 so that tiles reaching in from the left or top edge of
      // the rectangle are drawn too.
      int col = (viewY + (viewX - originX) * tileHeight / tileWidth) / tileHeight - 2;
      int row = (viewY - (viewX - originX) * tileHeight / tileWidth) / tileHeight;
      g.setColor(0);
      // Only backgroundColor takes effect; the fill covers the rectangle before any image or tile.
      g.setColor(backgroundColor);
      g.setClip(left, top, width, height);
      g.fillRect(left, top, width, height);
      if (GameScreen.loadFlag == 2 && backgroundImage != null) {
         // The background image is tiled every 100 pixels over the whole screen, and the clip
         // keeps it inside the rectangle.
         for(int bx = 0; bx < BaseCanvas.screenWidth; bx += 100) {
            for(int by = 0; by < BaseCanvas.screenHeight; by += 100) {
               g.drawImage(backgroundImage, bx, by, 0);
            }
         }
      }

      // tileX, tileY is the top-left of the start tile in world pixels; drawX and drawY turn that
      // into a position inside the rectangle.
      int tileX = (tileWidth * (col - row) >> 1) + originX - (tileWidth >> 1);
      int tileY = tileHeight * (col + row) >> 1;
      int drawX = left - (viewX - tileX) + (tileWidth >> 1);
      int drawY = top - (viewY - tileY) + tileHeight;

      // Each outer pass walks one diagonal strip from the top down; the next strip adds 1 to the
      // column and subtracts 1 from the row, one tileWidth to the right, and three extra strips
      // cover tiles cut by the edges.
      for(int column = 0; column < width / tileWidth + 3; ++column) {
         boolean more = true;

         for(int step = 0; more; ++step) {
            // half 0 draws tile (col + step, row + step) and half 1 the tile one column further,
            // half a tile lower and to the right, so each step covers two rows of diamonds.
            for(int half = 0; half < 2; ++half) {
               int tx = col + step + half;
               int ty = row + step;
               if (tx >= 0 && ty >= 0) {
                  // Reaching the far edge of the map ends the strip, while negative coordinates
                  // just move on to the next step.
                  if (tx < mapWidth && ty < mapHeight) {
                     int tileId;
                     if ((tileId = getTileId(tx, ty)) != 0) {
                        int y = drawY + step * tileHeight + half * (tileHeight >> 1) - getTileHeight(tx, ty) * elevationStep;
                        // Only overlay tiles (bit 15) go into the buffer; the rest are drawn every
                        // frame by drawAnimatedLayer.
                        if (isTileOverlay(tx, ty)) {
                           drawTileChain(g, tileId, drawX + half * (tileWidth >> 1), y, 0, getTileRotation(tx, ty));
                        }

                        // A strip stops once a drawn tile lies more than 4 pixels below the bottom
                        // of the rectangle.
                        if (half > 0 && y - drawY - tileHeight - 4 > height) {
                           more = false;
                        }
                     }
                  } else {
                     more = false;
                  }
               }
            }
         }

         drawX += tileWidth;
         ++col;
         --row;
      }

      g.setClip(0, 0, viewWidth, viewHeight);
   }

   public static final boolean canMoveAt(int screenX, int screenY, int fromCol, int fromRow) {
      // Converts the screen point to a tile with the same inversion as screenToMapX and
      // screenToMapY, then applies the step rules of canStep.
      return canStep((screenY + (screenX - originX) * tileHeight / tileWidth) / tileHeight, (screenY - (screenX - originX) * tileHeight / tileWidth) / tileHeight, fromCol, fromRow);
   }

   private static boolean canStep(int toCol, int toRow, int fromCol, int fromRow) {
      // Staying on the same tile is always allowed, even on a blocked tile. Otherwise a climb of
      // more than 2 levels is refused and any drop allowed: from level 1, level 3 passes and level
      // 4 does not; the target must then be walkable.
      if (toCol == fromCol && toRow == fromRow) {
         return true;
      } else {
         return getTileHeight(toCol, toRow) - getTileHeight(fromCol, fromRow) > 2 ? false : isWalkable(toCol, toRow);
      }
   }

   public static final short screenToMapX(int x, int y) {
      // Example with 64x32 tiles and originX 960: point (992, 64) gives column (64 + 32 * 32 / 64)
      // / 32 = 2, and screenToMapY gives (64 - 16) / 32 = 1. Division truncates toward zero, so
      // points slightly outside the map still give 0.
      return (short)((y + (x - originX) * tileHeight / tileWidth) / tileHeight);
   }

   public static final short screenToMapY(int x, int y) {
      return (short)((y - (x - originX) * tileHeight / tileWidth) / tileHeight);
   }

   private static int getTileRotation(int col, int row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // Bits 10 and 11 give 0 to 3, an index into transformModes; off the map it is 0.
         return (tileIds[col][row] & 3072) >> 10;
      } else {
         return 0;
      }
   }

   public static final boolean isWalkable(int col, int row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // Bit 14 marks a walkable tile.
         return (tileIds[col][row] & 16384) >> 14 != 0;
      }

      // Outside the map on a grid of maps: move on to the neighbouring map cell.
      if (renderMode == 2 && mapGrid.cellType(Hero.getInstance().targetTileY, Hero.getInstance().targetTileX) == 4) {
         // Example: with cellTileRows 20, a targetTileY of 39 for a hero at tileY 19 and a step to
         // column 20 gives lastTileX 40, which is local row 0 of the next cell.
         lastTileX = Hero.getInstance().targetTileY;
         lastTileY = Hero.getInstance().targetTileX;
         lastTileX += col - Hero.getInstance().tileY;
         lastTileY += row - Hero.getInstance().tileX;
         cellWindow.currentCell = mapGrid.cellId(lastTileX, lastTileY);
         // A flying hero is moved straight into the new cell and the step succeeds; on foot a
         // message is sent, the sub state set to 1 and the step refused.
         if (Hero.getInstance().flying) {
            Hero.getInstance().tileY = (short)(lastTileX % mapGrid.cellTileRows);
            Hero.getInstance().tileX = (short)(lastTileY % mapGrid.cellTileCols);
            Hero.getInstance().x = tileToScreenX(Hero.getInstance().tileY, Hero.getInstance().tileX);
            Hero.getInstance().y = tileToScreenY(Hero.getInstance().tileY, Hero.getInstance().tileX);
            return true;
         }

         if (!Hero.getInstance().flying) {
            GameScreen.connection.send(33554448, null);
            GameScreen.setSubState((byte)1);
         }
      }

      return false;
   }

   public static final byte getTileHeight(int col, int row) {
      // Low 4 bits, so 0 to 15; 0 off the map.
      return col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (byte)(tileFlags[col][row] & 15) : 0;
   }

   public static final int getTileId(int col, int row) {
      // 0 means nothing to draw, both for an empty entry and off the map.
      return col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? tileIds[col][row] & 1023 | tileLayer[col][row] << 10 : 0;
   }

   public static final int getTileIdFromGrid(int col, int row, short[][] ids) {
      // Bounds come from the mapGrid cell size instead of the map, while the layer byte still
      // comes from tileLayer at the same position.
      return col >= 0 && col < mapGrid.cellTileRows && row >= 0 && row < mapGrid.cellTileCols ? ids[col][row] & 1023 | tileLayer[col][row] << 10 : 0;
   }

   private static void setTileFrame(int col, int row, int frame) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // Frames wrap within 0 to 3 both ways: 4 becomes 0 and -1 becomes 3.
         if (frame > 3) {
            frame = 0;
         }

         if (frame < 0) {
            frame = 3;
         }

         // ~12288 clears bits 12-13 only, keeping id, rotation and flags.
         tileIds[col][row] = (short)(tileIds[col][row] & ~12288 | frame << 12);
      }
   }

   public static final void fillTileHeight(int col, int row, int width, int height, byte level) {
      for(int c = col; c < col + width; ++c) {
         for(int r = row; r < row + height; ++r) {
            // No bounds checks here: the rectangle must lie inside the map, and level must fit in
            // 4 bits, since only the low 4 bits are cleared before it is ORed in.
            tileFlags[c][r] = (byte)(tileFlags[c][r] & -16 | level);
         }
      }

   }

   public static final void setOccupied(int col, int row, boolean occupied) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // -17 clears bit 4 alone before the new flag is set.
         tileFlags[col][row] = (byte)(tileFlags[col][row] & -17 | (occupied ? 1 : 0) << 4);
      }
   }

   private static boolean isTileOverlay(int col, int row) {
      if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
         // Bit 15 is the short's sign bit; masking and shifting gives 1 for overlay tiles.
         return (tileIds[col][row] & 32768) >> 15 != 0;
      } else {
         return false;
      }
   }

   private final void drawAnimatedLayer(Graphics g, int minCol, int minRow, int maxCol, int maxRow) {
      if (renderMode == 1) {
         boolean noneReached = true;
         int length = cellWindow.adjacentCells[3].length;

         for(int n = 0; n < length; ++n) {
            if (cellWindow.cellIds[cellWindow.adjacentCells[3][n]] >= 0) {
               noneReached = false;
               break;
            }
         }

         // When none of window cells 3, 0 and 6 (cellWindow.adjacentCells[3]) lies inside the level,
         // rows before mapGrid.cellTileCols are skipped.
         if (noneReached && minRow <= mapGrid.cellTileCols) {
            minRow = mapGrid.cellTileCols;
         }
      }

      // Columns are drawn in order and rows within each column, so later tiles paint over earlier
      // ones.
      for(int col = minCol; col < maxCol; ++col) {
         for(int row = minRow; row < maxRow; ++row) {
            int tileId;
            // An empty tile ends the column when the next row is past the range, or holds a tile
            // whose span chosen by its rotation is below 2; an empty next row just moves on.
            if ((tileId = getTileId(col, row)) == 0) {
               int next;
               if ((next = row + 1) >= maxRow) {
                  break;
               }

               int nextId;
               if ((nextId = getTileId(col, next)) == 0) {
                  continue;
               }

               int offset = readInt(nextId);
               byte spanA = mapData[offset + dataOffset + 2];
               byte spanB = mapData[offset + dataOffset + 3];
               int rotation;
               // Rotations 1 and 3 read spanA here and the others spanB; the span check further
               // down uses the opposite pairing.
               if (((rotation = getTileRotation(col, next)) != 0 && rotation != 2 ? spanA : spanB) < 2) {
                  break;
               }
            }

            // Overlay tiles are already in the scroll buffer, so only the others are drawn here.
            boolean underlay = !isTileOverlay(col, row);
            if (underlay) {
               int offset = readInt(tileId);
               byte type = mapData[offset + dataOffset];
               byte count = mapData[offset + dataOffset + 4];
               int rotation = getTileRotation(col, row);
               int x = (tileWidth * (col - row) >> 1) + originX - cameraX;
               int y = (tileHeight * (col + row) >> 1) + tileHeight - cameraY;
               byte level = getTileHeight(col, row);
               int frame = 0;
               // Type 1 records animate: the frame kept in bits 12-13 advances on each draw and
               // wraps at the record's count, so with 3 frames it runs 0, 1, 2, 0, and is stored
               // back for the next paint.
               if (type == 1) {
                  frame = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (tileIds[col][row] & 12288) >> 12 : 0;
                  if (++frame >= count) {
                     frame = 0;
                  }

                  setTileFrame(col, row, frame);
               }

               drawTileChain(g, tileId, x, y - level * elevationStep, frame, rotation);
            }

            // Sprites on occupied tiles are drawn right after their tile, so tiles drawn later
            // paint over them.
            if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && (tileFlags[col][row] & 16) >> 4 != 0) {
               int spriteCount = ObjectManager.getObjectCount();

               for(int n = 0; n < spriteCount; ++n) {
                  GameObject entity;
                  if ((entity = ObjectManager.getObjectAt(n)).isActive() && col == entity.tileY && row == entity.tileX) {
                     entity.render(g);
                  }
               }
            }

            if (underlay) {
               int offset = readInt(tileId);
               int rotation = getTileRotation(col, row);
               byte spanA = mapData[offset + dataOffset + 2];
               byte spanB = mapData[offset + dataOffset + 3];
               byte span;
               // A tile wider than one column also covers columns drawn earlier, so those columns
               // are drawn again for the rows after this one, keeping tiles in front of it on top.
               // Example: span 3 at column 10, row 5 redraws columns 8 and 9 from row 6.
               if ((span = rotation != 0 && rotation != 2 ? spanB : spanA) > 1) {
                  drawAnimatedLayer(g, col - span + 1, row + 1, col, maxRow);
               }
            }
         }
      }

   }

   public static final boolean loadMap(byte[] data) {
      // Queued cell moves, cached cells and the old arrays are dropped before parsing, freeing
      // their memory first; after a failure they stay null.
      cellWindow.moveQueue.removeAllElements();
      cellWindow.cachedCells.removeAllElements();
      tileFlags = null;
      tileIds = null;
      objectData = null;

      try {
         // The input is decrypted with Crypt first; every field below is a big-endian
         // DataInputStream read.
         byte[] decoded = new Crypt().decrypt(data);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded);
         DataInputStream in = new DataInputStream(byteStream);
         SpriteRenderer.releaseResources();
         // The image array keeps its size but is emptied, so every image is loaded afresh or taken
         // from the MAPIMG cache.
         int imageCount = tileImages.length;
         tileImages = null;
         tileImages = new Image[imageCount];
         System.gc();
         // Formats other than MAP2 carry one more header byte, which is skipped.
         if (!updateMapFormat(in.readUTF())) {
            in.readByte();
         }

         mapWidth = in.readInt();
         mapHeight = in.readInt();
         tileWidth = in.readInt();
         tileHeight = in.readInt();
         elevationStep = in.readInt();
         originX = tileWidth * mapHeight >> 1;
         // Tiles follow column by column, three bytes each: a short of packed bits and a flag
         // byte.
         tileIds = new short[mapWidth][mapHeight];
         tileLayer = new byte[mapWidth][mapHeight];
         tileFlags = new byte[mapWidth][mapHeight];

         for(int i = 0; i < mapWidth; ++i) {
            for(int j = 0; j < mapHeight; ++j) {
               short tileId = in.readShort();
               byte tileFlag = in.readByte();
               tileIds[i][j] = tileId;
               tileFlags[i][j] = tileFlag;
               tileLayer[i][j] = 0;
               // Each tile starts on a random frame from 0 to 3 so animated tiles do not move in
               // step.
               setTileFrame(i, j, Math.abs(random.nextInt() % 4));
            }
         }

         if (!isMap2) {
            objectData = null;
            // A short count of objects follows, six bytes per object.
            objectData = new byte[in.readShort() * 6];
            in.read(objectData);
            // The layer section is only read when exactly one byte per tile remains.
            if (in.available() > 0 && in.available() == mapWidth * mapHeight) {
               for(int i = 0; i < mapWidth; ++i) {
                  for(int j = 0; j < mapHeight; ++j) {
                     byte layer = in.readByte();
                     tileLayer[i][j] = layer;
                  }
               }
            }
         }

         SpriteRenderer.releaseResources();
         // loadPak and releaseResources bracket the preloading of every image referenced by tiles and
         // objects.
         SpriteRenderer.loadPak("png");

         // Every tile and object record is preloaded here, inside the loadPak bracket, so drawing
         // does not load images.
         for(int i = 0; i < mapWidth; ++i) {
            for(int j = 0; j < mapHeight; ++j) {
               preloadTileImages(getTileId(i, j));
            }
         }

         for(int n = 0; objectData != null && n < objectData.length && n + 5 < objectData.length; n += 6) {
            preloadTileImages((short)((objectData[n + 4] & 255) << 8 | objectData[n + 5] & 255));
         }

         SpriteRenderer.releaseResources();
         in.close();
         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      // On a grid of maps the hero is placed from its level-wide position before it is added.
      if (renderMode == 2) {
         syncPlayerPosition();
      }

      // needsRefresh makes the next camera move redraw the scroll buffer for the new map.
      needsRefresh = true;
      ObjectManager.addObject(Hero.getInstance());
      Hero.getInstance().syncPosition();
      // The undecoded bytes are kept with the name and colour. Example: with a limit of 3 and [A,
      // B, C], loading D gives [B, C, D], and loading B again gives [A, C, B].
      if (recordRecent) {
         int size = recentMaps.size();
         if (containsRecentMap(currentMapId)) {
            recentMaps = moveToEnd(indexOfRecentMap(currentMapId));
         } else if (GameScreen.recentMapLimit > 0) {
            if (size < GameScreen.recentMapLimit) {
               RecentMap recent = new RecentMap();
               recent.name = currentMapId;
               recent.color = backgroundColor;
               recent.data = data;
               recentMaps.addElement(recent);
            } else {
               recentMaps.removeElementAt(0);
               RecentMap recent = new RecentMap();
               recent.name = currentMapId;
               recent.color = backgroundColor;
               recent.data = data;
               recentMaps.addElement(recent);
            }
         }
      }

      // These two level titles lock the map, and preloadTileImages keeps their images in
      // the MAPIMG cache.
      if (currentLevelTitle.equals("麦积山") || currentLevelTitle.equals("麟雀楼")) {
         Config.mapLocked = true;
      }

      return true;
   }

   private static void syncPlayerPosition() {
      // On the first load the hero's world position comes from its tile position. After that it is
      // the one isWalkable saved in lastTileX/Y.
      if (firstLoad) {
         Hero.getInstance().targetTileX = mapGrid.columnAt(Hero.getInstance().originX, Hero.getInstance().originY);
         Hero.getInstance().targetTileY = mapGrid.rowAt(Hero.getInstance().originX, Hero.getInstance().originY);
         firstLoad = false;
      } else {
         Hero.getInstance().targetTileY = lastTileX;
         Hero.getInstance().targetTileX = lastTileY;
      }

      int length = mapGrid.activeMarkers.length;

      // Only the markers in the current level cell (cellWindow.currentCell) are flagged.
      for(int i = 0; i < length; ++i) {
         if (cellWindow.currentCell == mapGrid.activeMarkers[i]) {
            mapGrid.markerFlags[i] = true;
         } else {
            mapGrid.markerFlags[i] = false;
         }
      }

      // Example: cellTileRows 20 and a level row of 47 give row 7 in the map.
      Hero.getInstance().tileY = (short)(Hero.getInstance().targetTileY % mapGrid.cellTileRows);
      Hero.getInstance().tileX = (short)(Hero.getInstance().targetTileX % mapGrid.cellTileCols);
      // The screen position is the centre of the new local tile.
      Hero.getInstance().x = tileToScreenX(Hero.getInstance().tileY, Hero.getInstance().tileX);
      Hero.getInstance().y = tileToScreenY(Hero.getInstance().tileY, Hero.getInstance().tileX);
   }

   public static void preloadTileImages(int chain) {
      // Unlike drawTileChain, every child of a frame record is visited, so the images of all
      // frames load.
      int offset = readInt(chain);
      byte type = mapData[offset + dataOffset];
      byte count = mapData[offset + dataOffset + 4];
      int entries = offset + dataOffset + 4 + 1;

      for(int n = 0; n < count; ++n) {
         if (type == 1) {
            short child = (short)((mapData[entries + (n << 1)] & 255) << 8 | mapData[entries + (n << 1) + 1] & 255);
            preloadTileImages(child);
         } else {
            try {
               short imageIndex = (short)((mapData[entries + n * entryStride] & 255) << 8 | mapData[entries + n * entryStride + 1] & 255);
               // An image already in tileImages is kept; otherwise the MAPIMG cache is tried
               // before p<index>.png is loaded.
               if (tileImages[imageIndex] == null) {
                  CacheEntry cached;
                  if ((cached = ResourceCache.getEntry("MAPIMG", "p" + imageIndex)) != null) {
                     tileImages[imageIndex] = (Image)cached.value;
                  } else {
                     tileImages[imageIndex] = SpriteRenderer.loadImage("p" + imageIndex + ".png");
                     // New images only go into the cache when Config.bigMemory is set.
                     if (Config.bigMemory && (currentLevelTitle.equals("麦积山") || currentLevelTitle.equals("麟雀楼"))) {
                        ResourceCache.putCache("MAPIMG", "p" + imageIndex, new CacheEntry(tileImages[imageIndex]));
                     }
                  }

                  tileSizes[imageIndex << 1] = (byte)tileImages[imageIndex].getWidth();
                  tileSizes[(imageIndex << 1) + 1] = (byte)tileImages[imageIndex].getHeight();
               }

               if (renderMode == 1 && usedImages[imageIndex] == -1) {
                  usedImages[imageIndex] = imageIndex;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   public static short[] compactShorts(short[] values) {
      // Two passes: the first counts the entries other than -1, the second copies them in order;
      // [3, -1, 7] gives [3, 7], and an all -1 array gives an empty one.
      int size = 0;
      int filled = 0;

      for(int n = 0; n < values.length; ++n) {
         if (values[n] != -1) {
            ++size;
         }
      }

      short[] result = new short[size];

      for(int n = 0; n < values.length; ++n) {
         if (values[n] != -1) {
            result[filled] = values[n];
            ++filled;
         }
      }

      return result;
   }

   public static boolean containsShort(short[] values, int value) {
      for(int n = 0; n < values.length; ++n) {
         if (values[n] == value) {
            return true;
         }
      }

      return false;
   }

   // Moves the camera and redraws only the strips of the wrapping scroll buffer that came into view.
   public static void setCameraPosition(int x, int y) {
      cameraX = x;
      cameraY = y;
      // Without a scroll buffer only the camera fields change.
      if (scrollBuffer != null) {
         ScrollBuffer buffer = scrollBuffer;
         int newX = cameraX;
         int newY = cameraY;
         // The buffer is a wrap-around image one view in size: anchorX, anchorY is the world point
         // at buffer position 0 and scrollX, scrollY the current wrap offset. A move no larger
         // than the buffer keeps its content and redraws only the exposed bands; otherwise the
         // else branch redraws everything.
         if (!buffer.needsRedraw && Math.abs(newX - buffer.lastCameraX) <= buffer.width && Math.abs(newY - buffer.lastCameraY) <= buffer.height) {
            // First comes the horizontal band exposed by a vertical move: moving down, from the
            // old bottom to the new bottom; moving up, from the new top to the old top.
            int right = newX + buffer.width;
            int top = newY > buffer.lastCameraY ? buffer.lastCameraY + buffer.height : newY;
            int bottom = newY > buffer.lastCameraY ? newY + buffer.height : buffer.lastCameraY;
            // splitX is the world x where the buffer wraps inside the new view: width 240, anchorX
            // 0 and newX 100 give 100 + 140 % 240 = 240, so the band is drawn as [100, 240) and
            // [240, 340).
            int splitX = newX + (buffer.width - (newX - buffer.anchorX)) % buffer.width;
            int splitY = buffer.lastCameraY;
            int newAnchorY = buffer.lastCameraY;
            boolean wrapped = false;
            // A band crossing a wrap line (anchorY or anchorY + height) is split there, and
            // scrollY is updated between the two halves so each half is passed to copyRegion with
            // the wrap offset of its own side.
            if (top != bottom) {
               if (newY > buffer.lastCameraY) {
                  if (newY - (buffer.anchorY + buffer.height) > 0 && buffer.lastCameraY - (buffer.anchorY + buffer.height) < 0) {
                     splitY = buffer.anchorY + (buffer.height << 1);
                     newAnchorY = buffer.anchorY + buffer.height;
                     wrapped = true;
                  } else if (newY - buffer.anchorY > 0 && buffer.lastCameraY - buffer.anchorY < 0) {
                     splitY = buffer.anchorY + buffer.height;
                     newAnchorY = buffer.anchorY;
                     wrapped = true;
                  }

                  if (wrapped) {
                     buffer.copyRegion(newX, top, splitX, splitY);
                     buffer.copyRegion(splitX, top, right, splitY);
                     buffer.scrollY = (buffer.scrollY + (newAnchorY - buffer.lastCameraY) + buffer.height) % buffer.height;
                     if (buffer.scrollY == 0) {
                        buffer.anchorY = newAnchorY;
                     }

                     buffer.copyRegion(newX, splitY, splitX, bottom);
                     buffer.copyRegion(splitX, splitY, right, bottom);
                  }
               } else if (newY < buffer.lastCameraY) {
                  if (buffer.anchorY - newY > 0 && buffer.lastCameraY - buffer.anchorY > 0) {
                     newAnchorY = splitY = buffer.anchorY;
                     wrapped = true;
                  } else if (buffer.anchorY - buffer.height - newY > 0 && buffer.lastCameraY - (buffer.anchorY - buffer.height) > 0) {
                     newAnchorY = splitY = buffer.anchorY - buffer.height;
                     wrapped = true;
                  }

                  if (wrapped) {
                     buffer.copyRegion(newX, splitY, splitX, bottom);
                     buffer.copyRegion(splitX, splitY, right, bottom);
                     buffer.scrollY = (buffer.scrollY + (newAnchorY - buffer.lastCameraY) + buffer.height) % buffer.height;
                     if (buffer.scrollY == 0) {
                        buffer.anchorY = newAnchorY;
                     }

                     buffer.copyRegion(newX, top, splitX, splitY);
                     buffer.copyRegion(splitX, top, right, splitY);
                  }
               }

               // A band that crosses no wrap line is drawn in two pieces, split only at splitX.
               if (!wrapped) {
                  buffer.copyRegion(newX, top, splitX, bottom);
                  buffer.copyRegion(splitX, top, right, bottom);
               }
            }

            // Next, the vertical band exposed by a horizontal move spans the whole new view height
            // and is split at splitRow and at any wrap line in the same way.
            int lower = newY + buffer.height;
            int left = newX > buffer.lastCameraX ? buffer.lastCameraX + buffer.width : newX;
            int rightEdge = newX > buffer.lastCameraX ? newX + buffer.width : buffer.lastCameraX;
            int splitRow = newY + (buffer.height - (newY - buffer.anchorY)) % buffer.height;
            int splitCol = buffer.lastCameraX;
            int newAnchorX = buffer.lastCameraX;
            boolean wrappedX = false;
            if (left != rightEdge) {
               if (newX > buffer.lastCameraX) {
                  if (newX - (buffer.anchorX + buffer.width) > 0 && buffer.lastCameraX - (buffer.anchorX + buffer.width) < 0) {
                     splitCol = buffer.anchorX + (buffer.width << 1);
                     newAnchorX = buffer.anchorX + buffer.width;
                     wrappedX = true;
                  } else if (newX - buffer.anchorX > 0 && buffer.lastCameraX - buffer.anchorX < 0) {
                     splitCol = buffer.anchorX + buffer.width;
                     newAnchorX = buffer.anchorX;
                     wrappedX = true;
                  }

                  if (wrappedX) {
                     buffer.copyRegion(left, newY, splitCol, splitRow);
                     buffer.copyRegion(left, splitRow, splitCol, lower);
                     buffer.scrollX = (buffer.scrollX + (newAnchorX - buffer.lastCameraX) + buffer.width) % buffer.width;
                     if (buffer.scrollX == 0) {
                        buffer.anchorX = newAnchorX;
                     }

                     buffer.copyRegion(splitCol, newY, rightEdge, splitRow);
                     buffer.copyRegion(splitCol, splitRow, rightEdge, lower);
                  }
               } else if (newX < buffer.lastCameraX) {
                  if (buffer.anchorX - newX > 0 && buffer.lastCameraX - buffer.anchorX > 0) {
                     newAnchorX = splitCol = buffer.anchorX;
                     wrappedX = true;
                  } else if (buffer.anchorX - buffer.width - newX > 0 && buffer.lastCameraX - (buffer.anchorX - buffer.width) > 0) {
                     newAnchorX = splitCol = buffer.anchorX - buffer.width;
                     wrappedX = true;
                  }

                  if (wrappedX) {
                     buffer.copyRegion(splitCol, newY, rightEdge, splitRow);
                     buffer.copyRegion(splitCol, splitRow, rightEdge, lower);
                     buffer.scrollX = (buffer.scrollX + (newAnchorX - buffer.lastCameraX) + buffer.width) % buffer.width;
                     if (buffer.scrollX == 0) {
                        buffer.anchorX = newAnchorX;
                     }

                     buffer.copyRegion(left, newY, splitCol, splitRow);
                     buffer.copyRegion(left, splitRow, splitCol, lower);
                  }
               }

               if (!wrappedX) {
                  buffer.copyRegion(left, newY, rightEdge, splitRow);
                  buffer.copyRegion(left, splitRow, rightEdge, lower);
               }
            }

            // Both offsets then move by the remaining distance from the anchor in use, and adding
            // the size keeps them non-negative: scrollX 200, width 240 and a 60-pixel move give
            // 20. A zero offset moves the anchor to the camera.
            buffer.scrollX = (buffer.scrollX + (newX - newAnchorX) + buffer.width) % buffer.width;
            buffer.scrollY = (buffer.scrollY + (newY - newAnchorY) + buffer.height) % buffer.height;
            if (buffer.scrollX == 0) {
               buffer.anchorX = newX;
            }

            if (buffer.scrollY == 0) {
               buffer.anchorY = newY;
            }
         } else {
            // A first draw, a refresh or a jump beyond the buffer size redraws the whole buffer
            // through drawRegion with no wrap.
            buffer.scrollX = 0;
            buffer.scrollY = 0;
            buffer.anchorX = newX;
            buffer.anchorY = newY;
            buffer.tileMap.drawRegion(buffer.bufferGraphics, 0, 0, newX, newY, buffer.width, buffer.height);
            buffer.needsRedraw = false;
         }

         // The camera is remembered so the next call can tell which bands are new.
         buffer.lastCameraX = newX;
         buffer.lastCameraY = newY;
      }

   }

   public static int tileToScreenX(int col, int row) {
      // Centre of a tile in world pixels, without height; with 64x32 tiles and originX 960, tile
      // (2, 1) gives (992, 64).
      return (tileWidth * (col - row) >> 1) + originX;
   }

   public static int tileToScreenY(int col, int row) {
      return (tileHeight * (col + row) >> 1) + (tileHeight >> 1);
   }

   private static PathNode findNodeById(Vector nodes, int id) {
      int size = nodes.size();

      // Linear search by id over the open list; null when absent.
      for(int n = 0; n < size; ++n) {
         PathNode node;
         if ((node = (PathNode)nodes.elementAt(n)).id == id) {
            return node;
         }
      }

      return null;
   }

   private static PathNode findNodeByKey(Vector nodes, int id) {
      int size = nodes.size();

      // The same linear search as findNodeById, used on the closed list.
      for(int n = 0; n < size; ++n) {
         PathNode node;
         if ((node = (PathNode)nodes.elementAt(n)).id == id) {
            return node;
         }
      }

      return null;
   }

   private static PathNode findLowestCostNode(Vector nodes) {
      // Needs a non-empty list; on equal totals the earliest node wins.
      PathNode best = (PathNode)nodes.elementAt(0);
      int size = nodes.size();

      for(int n = 0; n < size; ++n) {
         PathNode node;
         if ((node = (PathNode)nodes.elementAt(n)).total < best.total) {
            best = node;
         }
      }

      return best;
   }

   // A* search over tile ids (col * mapHeight + row); the returned path runs from the goal back towards the start.
   public static final Vector findPath(int fromCol, int fromRow, int toCol, int toRow) {
      // Example: mapHeight 30, column 2 and row 5 give id 65.
      int start = fromCol * mapHeight + fromRow;
      int goal = toCol * mapHeight + toRow;
      Vector open = new Vector();
      Vector closed = new Vector();
      Vector path = new Vector();
      open.addElement(new PathNode(start, 0, 0));
      int iterations = 0;
      boolean found = false;

      // At most 501 nodes are expanded; an exhausted or cut-off search returns an empty path.
      while(open.size() != 0 && iterations++ <= 500) {
         PathNode current = findLowestCostNode(open);
         open.removeElement(current);
         closed.addElement(current);
         // The goal is checked when it leaves the open list, so it is the last element of closed
         // when found.
         if (current.id == goal) {
            found = true;
            break;
         }

         // dir 1 to 9 covers the 3x3 block; dir 5 is the node itself, which is already closed and
         // so skipped.
         for(int dir = 1; dir <= 9; ++dir) {
            int dx = (dir - 1) % 3 - 1;
            int dy = (dir - 1) / 3 - 1;
            // dy moves by a whole column, dx by one row. A step in dx past the first or last
            // row would wrap into the next column, so trialRow must differ from curRow by dx.
            int trialId = current.id + mapHeight * dy + dx;
            int curCol = current.id / mapHeight;
            int curRow = current.id % mapHeight;
            int trialCol = trialId / mapHeight;
            int trialRow = trialId % mapHeight;
            // Example with mapHeight 30: row 29 plus dx 1 gives row 0 of the next column, and 0 -
            // 29 is not 1, so the step is rejected; the trialId bounds stop steps past the first
            // or last column.
            if (trialId >= 0 && trialId < mapHeight * mapWidth && trialRow - curRow == dx && canStep(trialCol, trialRow, curCol, curRow) && findNodeByKey(closed, trialId) == null) {
               PathNode existing;
               if ((existing = findNodeById(open, trialId)) == null) {
                  int trialX = trialId % mapHeight;
                  int trialY = trialId / mapHeight;
                  int goalX = goal % mapHeight;
                  int goalY = goal / mapHeight;
                  // Manhattan distance times 10 estimates the remaining cost; straight steps cost
                  // 10 and diagonal ones 14.
                  int heuristic = (Math.abs(goalX - trialX) + Math.abs(goalY - trialY)) * 10;
                  PathNode trialNode;
                  if (Math.abs(dx) == Math.abs(dy)) {
                     trialNode = new PathNode(trialId, current.cost + 14, heuristic);
                  } else {
                     trialNode = new PathNode(trialId, current.cost + 10, heuristic);
                  }

                  trialNode.parent = current;
                  open.addElement(trialNode);
               } else {
                  int diff;
                  int newCost;
                  // A node already open is re-parented when this route is cheaper; id differences
                  // of plus or minus mapHeight plus or minus 1 mark diagonal steps.
                  if ((diff = existing.id - current.id) != -mapHeight - 1
                     && diff != -mapHeight + 1
                     && diff != mapHeight - 1
                     && diff != mapHeight + 1) {
                     newCost = current.cost + 10;
                  } else {
                     newCost = current.cost + 14;
                  }

                  if (existing.cost > newCost) {
                     existing.parent = current;
                     existing.cost = newCost;
                     existing.total = existing.cost + existing.heuristic;
                  }
               }
            }
         }
      }

      if (found) {
         PathNode to = (PathNode)closed.elementAt(closed.size() - 1);
         path.addElement(to);

         // The start node is not included in the path, unless it is the goal itself.
         for(PathNode pathNode = to.parent; pathNode != null && pathNode.id != start; pathNode = pathNode.parent) {
            path.addElement(pathNode);
         }
      } else if (!Hero.getInstance().seeking) {
         // A failed search sends a message unless the hero is seeking.
         GameScreen.connection.send(50331657, null);
      }

      return path;
   }

   // Finds the tile whose raised diamond contains the screen point; result is col << 16 | row.
   public static int findBestTile(int x, int y) {
      // Raised tiles are drawn above their ground position, so the tile under the point may sit
      // lower: each probe looks one tile height further down, up to 16 probes.
      for(int n = 0; n < 16; ++n) {
         int probeY = y + n * tileHeight;
         short col = screenToMapX(x, probeY);
         short row = screenToMapY(x, probeY);
         int lift = elevationStep * getTileHeight(col, row);
         int halfWidth = tileWidth >> 1;
         int halfHeight = tileHeight >> 1;
         int[][] upper = new int[3][2];
         int[][] lower = new int[3][2];
         // upper holds the top, left and right corners and lower the left, right and bottom
         // corners of the tile's diamond, lifted by its height.
         upper[0][0] = halfWidth * (col - row) + originX;
         upper[0][1] = halfHeight * (col + row) - lift - halfHeight;
         lower[0][0] = upper[1][0] = upper[0][0] - halfWidth;
         lower[0][1] = upper[1][1] = upper[0][1] + halfHeight;
         lower[1][0] = upper[2][0] = upper[0][0] + halfWidth;
         lower[1][1] = upper[2][1] = upper[0][1] + halfHeight;
         lower[2][0] = upper[0][0];
         lower[2][1] = upper[0][1] + tileHeight;
         triangleErrors[n * 2] = triangleError(x, y, upper);
         triangleErrors[n * 2 + 1] = triangleError(x, y, lower);
         candidateTiles[n] = col << 16 | row;
         // An exact hit returns at once; otherwise the smallest of all 32 errors wins, and best /
         // 2 maps a triangle back to its probe.
         if (triangleErrors[n * 2] == 0 || triangleErrors[n * 2 + 1] == 0) {
            return candidateTiles[n];
         }
      }

      int best = 0;
      int bestDiff = 1000000;

      for(int n = 0; n < 32; ++n) {
         if (triangleErrors[n] < bestDiff) {
            bestDiff = triangleErrors[n];
            best = n;
         }
      }

      return candidateTiles[best / 2];
   }

   // Zero when the point lies inside the triangle, otherwise grows with its distance.
   private static int triangleError(int x, int y, int[][] triangle) {
      // Twice the triangle's area; the three terms below are twice the areas of the triangles the
      // point forms with each edge, and their sum equals it only for points inside or on the edge.
      int area = Math.abs((triangle[0][0] - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
      return Math.abs((x - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (y - triangle[2][1]) * (triangle[1][0] - triangle[2][0]))
         + Math.abs((triangle[0][0] - triangle[2][0]) * (y - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (x - triangle[2][0]))
         + Math.abs((triangle[0][0] - x) * (triangle[1][1] - y) - (triangle[0][1] - y) * (triangle[1][0] - x))
         - area;
   }

   public static boolean updateMapFormat(String format) {
      // null and MAP2 both select the MAP2 layout; the result tells loadMap whether to skip the
      // extra header byte.
      if (format == null) {
         isMap2 = true;
      } else if (format.equals("MAP2")) {
         isMap2 = true;
      } else {
         isMap2 = false;
      }

      return isMap2;
   }
}
