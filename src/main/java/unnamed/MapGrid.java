package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The level that a streamed map (TileMap.renderMode 1) or a grid of maps (renderMode 2) belongs
 * to. The level is rows by cols tiles, cut into cells of cellTileRows by cellTileCols tiles; cell ids
 * run row by row, cellRow * cellColumns + cellColumn. Level tiles are given first index first, as
 * TileMap's (row = MapActor's tileY, col = tileX), and level pixels use the same diamond projection
 * as TileMap with the level's own origin. Message 0x02001010 fills the head and the exits and
 * hands the level block to loadData; message 0x02001011 hands one cell to applyData.
 */
public final class MapGrid {
    public String mapName = "";
    public String description = "";
    /** Level size in tiles along the first and the second index. */
    public int rows;
    public int cols;
    public byte difficulty;
    /** Exits: level tile (row, col), name, whether its cell is in view, and kind. */
    public int[][] exits = new int[0][2];
    public String[] exitNames = new String[0];
    public boolean[] markerFlags = new boolean[0];
    public byte[] exitKind = new byte[0];
    /** Level cell id of each exit. */
    public short[] activeMarkers = new short[0];
    /** Level cell id of the block that applyData installs. */
    public short cellIndex;
    /** Cell size in tiles along the first and the second index. */
    public int cellTileRows = 1;
    public int cellTileCols = 1;
    /** Tile width, tile height and height step in pixels. */
    public int tileWidth = 1;
    public int tileHeight = 1;
    public int elevationStep;
    /** Number of cells along the first and the second index. */
    public int cellRows = 1;
    public int cellColumns = 1;

    /**
     * Level block layout: int cellTileRows, int cellTileCols, int tile width, int tile height, int
     * height step. In the streamed mode the 3x3 cell window is then set up around the hero.
     */
    public void loadData(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            cellTileRows = in.readInt();
            cellTileCols = in.readInt();
            tileWidth = in.readInt();
            tileHeight = in.readInt();
            elevationStep = in.readInt();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cellRows = (rows + cellTileRows - 1) / cellTileRows;
        cellColumns = (cols + cellTileCols - 1) / cellTileCols;
        activeMarkers = new short[exits.length];
        for (int i = 0; i < exits.length; i++) {
            activeMarkers[i] = cellId(exits[i][0], exits[i][1]);
        }
        if (TileMap.renderMode == 1) {
            TileMap.cellWindow.loadLevel();
        }
    }

    /**
     * Cell block layout: per tile of the cell, first index outer, short tile word and byte flags
     * (as in a map); then short n and n 6-byte object records with cell-relative positions. The
     * cell goes to its place in the 3x3 window; a cell no longer in the window is dropped. The
     * first queued shift counts down its missing cells and ends once all have come.
     */
    public void applyData(byte[] data) {
        CellWindow window = TileMap.cellWindow;
        byte index = window.indexOfCell(cellIndex);
        if (index < 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int firstRow = index / 3 * cellTileRows;
            int firstCol = index % 3 * cellTileCols;
            for (int row = firstRow; row < firstRow + cellTileRows; row++) {
                for (int col = firstCol; col < firstCol + cellTileCols; col++) {
                    TileMap.tileIds[row][col] = in.readShort();
                    TileMap.tileFlags[row][col] = in.readByte();
                    TileMap.tileLayer[row][col] = 0;
                }
            }
            byte[] objects = new byte[in.readShort() * 6];
            in.readFully(objects);
            in.close();
            CellWindow.addEdgeEntries(index, objects);
            if (SpriteRenderer.packData == null) {
                SpriteRenderer.loadPak("png");
            }
            for (int row = firstRow; row < firstRow + cellTileRows; row++) {
                for (int col = firstCol; col < firstCol + cellTileCols; col++) {
                    short id = (short) TileMap.getTileId(row, col);
                    if (CellWindow.isNotIn(id, window.areaTileIds)) {
                        TileMap.preloadTileImages(id);
                    }
                }
            }
            for (int n = 0; n < objects.length; n += 6) {
                TileMap.preloadTileImages((short) ((objects[n + 4] & 0xFF) << 8 | objects[n + 5] & 0xFF));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (window.moveQueue.size() > 0) {
            byte[] move = (byte[]) window.moveQueue.elementAt(0);
            if (--move[1] <= 0) {
                window.moveQueue.removeElementAt(0);
                window.requestsArrived = true;
            }
        }
        TileMap.needsRefresh = true;
    }

    private int originX() {
        return tileWidth * cols >> 1;
    }

    /** Level tile row (first index) under the level pixel (x, y). */
    public short rowAt(int x, int y) {
        return (short) ((y + (x - originX()) * tileHeight / tileWidth) / tileHeight);
    }

    /** Level tile column (second index) under the level pixel (x, y). */
    public short columnAt(int x, int y) {
        return (short) ((y - (x - originX()) * tileHeight / tileWidth) / tileHeight);
    }

    /** Centre of a level tile in level pixels. */
    public int pixelXOf(int row, int col) {
        return (tileWidth * (row - col) >> 1) + originX();
    }

    public int pixelYOf(int row, int col) {
        return (tileHeight * (row + col) >> 1) + (tileHeight >> 1);
    }

    /** Id of the level cell that holds the level tile (row, col). */
    public short cellId(int row, int col) {
        return (short) (row / cellTileRows * cellColumns + col / cellTileCols);
    }

    /**
     * Where the cell holding the level tile lies on the level border, numbered like the 3x3
     * window: 0, 2, 6 and 8 are corners, 1, 3, 5 and 7 edges, 4 an inner cell (see
     * CellWindow.updateCellIds).
     */
    public int cellType(int row, int col) {
        int cell = cellId(row, col);
        if (cell == 0) {
            return 0;
        } else if (cell == cellColumns - 1) {
            return 2;
        } else if (cell == (cellRows - 1) * cellColumns) {
            return 6;
        } else if (cell == cellRows * cellColumns - 1) {
            return 8;
        } else if (cell > 0 && cell < cellColumns - 1) {
            return 1;
        } else if ((cell + 1) % cellColumns == 0) {
            return 5;
        } else if (cell > (cellRows - 1) * cellColumns) {
            return 7;
        } else if (cell % cellColumns == 0) {
            return 3;
        }
        return 4;
    }
}
