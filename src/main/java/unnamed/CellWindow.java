package unnamed;

import java.util.Vector;

import main.GameScreen;

/**
 * Keeps a 3x3 window of level cells around the hero. Window cell i sits at tile block (i / 3, i %
 * 3) of TileMap.tileIds, and cellIds[i] holds its level cell id, or -1 where the window reaches past
 * the level border.
 */
public final class CellWindow {

    public boolean enabled = true;
    public static int cellTileCols;
    public static int cellTileRows;
    private byte[][] straightLines = {{0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
    private byte[][] diagonalBlocks = {{0, 3, 4, 1}, {4, 7, 8, 5}, {2, 1, 4, 5}, {4, 3, 6, 7}};
    private byte[][] cornerLines = {{2, 1, 0, 3, 6}, {6, 7, 8, 5, 2}, {8, 5, 2, 1, 0}, {0, 3, 6, 7, 8}};
    /**
     * {first, step} per direction. For odd (straight) directions, straightLines[first] is the
     * line that enters, straightLines[first + step] the middle line and straightLines[first + 2 *
     * step] the line that leaves. For even (diagonal) directions, diagonalBlocks[first] is copied
     * onto diagonalBlocks[first + step] and cornerLines[first] enters. Index 4 is never used as a
     * direction.
     */
    private byte[][] lineSteps = {{0, 1}, {3, 1}, {2, 1}, {0, 1}, {0, 0}, {2, -1}, {3, -1}, {5, -1}, {1, -1}};
    private byte[][] neighborDeltas = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};

    /**
     * Serves two purposes. In updateWindow it lists the cells that enter the window on a shift
     * toward that neighbour. In updateCellIds it lists the cells that lie outside the level when
     * the centre sits on that border. For direction 1, for example, both are the top line {1, 0,
     * 2}.
     */
    public byte[][] adjacentCells = {{0, 1, 3, 2, 6}, {1, 0, 2}, {2, 1, 5, 0, 8}, {3, 0, 6}, {}, {5, 2, 8}, {6, 3, 7, 0, 8}, {7, 6, 8}, {8, 5, 7, 2, 6}};
    private short[][] pixelOffsets;
    Vector moveQueue;
    private short edgeMargin;
    public short areaWidth;
    public short areaHeight;
    public short currentCell;
    public short[] cellIds;
    private short[] previousCellIds;
    public boolean animating;
    public Vector cachedCells;
    public short[] areaTileIds;
    public boolean requested;
    public boolean fromCache;
    public boolean countingCells;
    public boolean requestsArrived;
    public boolean cacheCopied;
    public int cellCount;
    public int pendingLoads;

    public CellWindow() {
        this.areaTileIds = null;
        this.edgeMargin = 30;
        this.countingCells = true;
        this.cellIds = new short[9];
        this.previousCellIds = new short[9];
        this.moveQueue = new Vector();
        this.cachedCells = new Vector();
    }

    public final void loadLevel() {
        cellTileRows = TileMap.mapGrid.cellTileRows;
        cellTileCols = TileMap.mapGrid.cellTileCols;
        this.moveQueue.removeAllElements();
        this.cachedCells.removeAllElements();
        // A shift starts when the hero comes within half a cell of the area border. With cellTileRows
        // = 20, the area is 60 tiles and a shift triggers below 10 or above 50.
        this.edgeMargin = (short) (cellTileRows >> 1);
        this.areaWidth = (short) (cellTileRows * 3);
        this.areaHeight = (short) (cellTileCols * 3);
        TileMap.mapWidth = this.areaWidth;
        TileMap.mapHeight = this.areaHeight;
        TileMap.tileWidth = TileMap.mapGrid.tileWidth;
        TileMap.tileHeight = TileMap.mapGrid.tileHeight;
        TileMap.elevationStep = TileMap.mapGrid.elevationStep;
        // Example with tileWidth = 32 and areaHeight = 60: 960.
        TileMap.originX = TileMap.tileWidth * this.areaHeight >> 1;
        TileMap.tileIds = new short[this.areaWidth][this.areaHeight];
        TileMap.tileLayer = new byte[this.areaWidth][this.areaHeight];
        TileMap.tileFlags = new byte[this.areaWidth][this.areaHeight];
        TileMap.objectData = null;
        TileMap.markerPositions = new int[TileMap.mapGrid.exits.length][2];
        TileMap.markerNames = TileMap.mapGrid.exitNames;
        Hero.getInstance().targetTileX = TileMap.mapGrid.columnAt(Hero.getInstance().originX, Hero.getInstance().originY);
        Hero.getInstance().targetTileY = TileMap.mapGrid.rowAt(Hero.getInstance().originX, Hero.getInstance().originY);
        final int levelPixelX = TileMap.mapGrid.pixelXOf(Hero.getInstance().targetTileY, Hero.getInstance().targetTileX);
        final int levelPixelY = TileMap.mapGrid.pixelYOf(Hero.getInstance().targetTileY, Hero.getInstance().targetTileX);
        // Adding one tile block after the modulo places the hero inside the centre cell. Example
        // with cellTileRows = 20: row 47 becomes 7 + 20 = 27.
        final int windowPixelY = TileMap.tileToScreenY(Hero.getInstance().targetTileY % cellTileRows + cellTileRows, Hero.getInstance().targetTileX % cellTileCols + cellTileCols);
        final int windowPixelX = TileMap.tileToScreenX(Hero.getInstance().targetTileY % cellTileRows + cellTileRows, Hero.getInstance().targetTileX % cellTileCols + cellTileCols);
        Hero.getInstance().x = Hero.getInstance().originX + windowPixelX - levelPixelX;
        Hero.getInstance().y = Hero.getInstance().originY + windowPixelY - levelPixelY;
        this.cellIds[4] = TileMap.mapGrid.cellId(Hero.getInstance().targetTileY, Hero.getInstance().targetTileX);
        this.updateCellIds();
        final int cellPixelWidth = cellTileRows * TileMap.mapGrid.tileWidth;
        final int cellPixelHeight = cellTileCols * TileMap.mapGrid.tileHeight;
        // Offset for each shift direction. Entry 8 - i is the negation of entry i, and entry 4 is
        // zero. Example with cellTileRows = 20, tileWidth = 32, cellTileCols = 20 and tileHeight = 16: cellPixelWidth = 640,
        // cellPixelHeight = 320, and direction 1 moves by (320, 160). updateWindow reads this table, so
        // loadLevel must run first.
        this.pixelOffsets = new short[][]{{0, (short) cellPixelHeight}, {(short) (cellPixelWidth >> 1), (short) (cellPixelHeight >> 1)}, {(short) cellPixelWidth, 0}, {(short) (-(cellPixelWidth >> 1)), (short) (cellPixelHeight >> 1)}, {0, 0}, {(short) (cellPixelWidth >> 1), (short) (-(cellPixelHeight >> 1))}, {(short) (-cellPixelWidth), 0}, {(short) (-(cellPixelWidth >> 1)), (short) (-(cellPixelHeight >> 1))}, {0, (short) (-cellPixelHeight)}};
    }

    public final void updateWindow() {
        final short heroRow = Hero.getInstance().tileY;
        final short heroCol = Hero.getInstance().tileX;
        final short lastTileY = Hero.getInstance().lastTileY;
        final short lastTileX = Hero.getInstance().lastTileX;
        // Cleanup runs only after the last shift's cached cells are copied (cacheCopied), or
        // after its requests once requestsArrived is set. Tile images that nothing on the area
        // uses any more are then dropped.
        if (this.fromCache && this.requested) {
            if (this.cacheCopied && this.requestsArrived) {
                this.markUsedImages();
                final short[] usedIds = TileMap.compactShorts(TileMap.usedImages);
                for (int i = 0; i < TileMap.tileImages.length; ++i) {
                    if (TileMap.tileImages[i] != null && !TileMap.containsShort(usedIds, i)) {
                        TileMap.tileImages[i] = null;
                    }
                }
                SpriteRenderer.releaseResources();
                this.pendingLoads = 0;
                this.cacheCopied = false;
                this.requestsArrived = false;
                this.fromCache = false;
                this.requested = false;
                this.areaTileIds = null;
            }
        } else if (this.fromCache) {
            if (this.cacheCopied) {
                this.markUsedImages();
                final short[] usedIds = TileMap.compactShorts(TileMap.usedImages);
                for (int j = 0; j < TileMap.tileImages.length; ++j) {
                    if (TileMap.tileImages[j] != null && !TileMap.containsShort(usedIds, j)) {
                        TileMap.tileImages[j] = null;
                    }
                }
                SpriteRenderer.releaseResources();
                this.pendingLoads = 0;
                this.cacheCopied = false;
                this.fromCache = false;
                this.areaTileIds = null;
            }
        } else if (this.requested && this.requestsArrived) {
            this.markUsedImages();
            final short[] usedIds = TileMap.compactShorts(TileMap.usedImages);
            for (int k = 0; k < TileMap.tileImages.length; ++k) {
                if (TileMap.tileImages[k] != null && !TileMap.containsShort(usedIds, k)) {
                    TileMap.tileImages[k] = null;
                }
            }
            SpriteRenderer.releaseResources();
            this.requestsArrived = false;
            this.requested = false;
            this.areaTileIds = null;
        }
        int edgeCount = 0;
        // While a shift is still queued, no new shift starts.
        if (this.moveQueue.size() > 0) {
            return;
        }
        boolean nearTop = false;
        boolean nearLeft = false;
        boolean nearBottom = false;
        int nearRight = 0;
        // Because edgeMargin is half a cell, opposite borders cannot both be hit after loadLevel.
        // edgeCount is therefore 1 for a straight shift or 2 for a diagonal one.
        if (heroRow < this.edgeMargin) {
            nearTop = true;
            edgeCount = 1;
        }
        if (heroCol < this.edgeMargin) {
            nearLeft = true;
            ++edgeCount;
        }
        if (heroRow > this.areaWidth - this.edgeMargin) {
            nearBottom = true;
            ++edgeCount;
        }
        if (heroCol > this.areaHeight - this.edgeMargin) {
            nearRight = 1;
            ++edgeCount;
        }
        if (edgeCount <= 0) {
            return;
        }
        // move[0]: direction of the shift (neighbour index), move[1]: number of cells still missing
        final byte[] move = new byte[2];
        if (edgeCount == 1) {
            if (nearTop) {
                move[0] = 1;
            } else if (nearBottom) {
                move[0] = 7;
            } else if (nearRight != 0) {
                move[0] = 5;
            } else if (nearLeft) {
                move[0] = 3;
            }
            move[1] = 3;
        } else if (edgeCount == 2) {
            if (nearRight != 0 && nearTop) {
                move[0] = 2;
            } else if (nearRight != 0 && nearBottom) {
                move[0] = 8;
            } else if (nearLeft && nearTop) {
                move[0] = 0;
            } else if (nearLeft && nearBottom) {
                move[0] = 6;
            }
            move[1] = 5;
        }
        System.arraycopy(this.cellIds, 0, this.previousCellIds, 0, this.previousCellIds.length);
        // Example with columns = 10 and direction 1: the centre id drops by 10.
        this.cellIds[4] = (short)(this.cellIds[4] + this.neighborDeltas[move[0]][0] * TileMap.mapGrid.cellColumns + this.neighborDeltas[move[0]][1]);
        this.updateCellIds();
        // Odd directions shift by a whole line of three cells. Even directions are diagonal and
        // shift a 2x2 block. Direction 4 cannot occur, because at least one border flag is set
        // here.
        if (move[0] % 2 != 0) {
            final byte first = this.lineSteps[move[0]][0];
            final byte step = this.lineSteps[move[0]][1];
            for (int l = 0; l < 3; ++l) {
                // Only cells whose contents leave the window are cached, and only when the cell
                // lies inside the level.
                if (this.previousCellIds[this.straightLines[first + step + step][l]] >= 0) {
                    int uncached = 1;
                    for (int j = 0; j < this.cachedCells.size(); ++j) {
                        if (((MapData) this.cachedCells.elementAt(j)).cellId == this.previousCellIds[this.straightLines[first + step + step][l]]) {
                            uncached = 0;
                            break;
                        }
                    }
                    if (uncached != 0) {
                        // The cache holds at most nine cells. The one at index 0 has gone longest
                        // without use and is evicted first.
                        if (this.cachedCells.size() >= 9) {
                            this.cachedCells.removeElementAt(0);
                        }
                        final MapData mapData = this.cacheCell(this.previousCellIds[this.straightLines[first + step + step][l]], this.straightLines[first + step + step][l]);
                        this.cachedCells.addElement(mapData);
                    }
                }
            }
            // Lines are copied far-first: middle onto leaving, then entering onto middle. Each
            // source is therefore read before it is overwritten. Reversing the order would copy
            // the entering line twice.
            for (int i = 0; i < 3; ++i) {
                final int toRow = this.straightLines[first + step + step][i] / 3 * cellTileRows;
                final int toCol = this.straightLines[first + step + step][i] % 3 * cellTileCols;
                final int fromRow = this.straightLines[first + step][i] / 3 * cellTileRows;
                final int fromCol = this.straightLines[first + step][i] % 3 * cellTileCols;
                final int fromEnd = fromRow + cellTileRows;
                int src = fromRow;
                int dst = toRow;
                while (src < fromEnd) {
                    System.arraycopy(TileMap.tileIds[src], fromCol, TileMap.tileIds[dst], toCol, cellTileCols);
                    System.arraycopy(TileMap.tileFlags[src], fromCol, TileMap.tileFlags[dst], toCol, cellTileCols);
                    ++src;
                    ++dst;
                }
                // Entries already in the destination cell are dropped before the source's entries
                // move in. Afterwards the two sets would share cell coordinates and could no
                // longer be told apart. The middle line needs no drop in the next loop, because
                // its entries have just moved out.
                if (this.previousCellIds[this.straightLines[first + step + step][i]] >= 0) {
                    removeEdgeEntries(this.straightLines[first + step + step][i]);
                }
                moveEdgeEntries(this.straightLines[first + step][i], this.straightLines[first + step + step][i]);
            }
            for (int i = 0; i < 3; ++i) {
                final int toRow = this.straightLines[first + step][i] / 3 * cellTileRows;
                final int toCol = this.straightLines[first + step][i] % 3 * cellTileCols;
                final int fromRow = this.straightLines[first][i] / 3 * cellTileRows;
                final int fromEnd = fromRow + cellTileRows;
                final int fromCol = this.straightLines[first][i] % 3 * cellTileCols;
                int src = fromRow;
                int dst = toRow;
                while (src < fromEnd) {
                    System.arraycopy(TileMap.tileIds[src], fromCol, TileMap.tileIds[dst], toCol, cellTileCols);
                    System.arraycopy(TileMap.tileFlags[src], fromCol, TileMap.tileFlags[dst], toCol, cellTileCols);
                    ++src;
                    ++dst;
                }
                moveEdgeEntries(this.straightLines[first][i], this.straightLines[first + step][i]);
            }
            for (int i = 0; i < 3; ++i) {
                final int firstRow = this.straightLines[first][i] / 3 * cellTileRows;
                final int endRow = firstRow + cellTileRows;
                final int firstCol = this.straightLines[first][i] % 3 * cellTileCols;
                final int endCol = firstCol + cellTileCols;
                for (int row = firstRow; row < endRow; ++row) {
                    for (int col = firstCol; col < endCol; ++col) {
                        // Entering cells are blanked until their cached data is copied in or
                        // arrives.
                        TileMap.tileIds[row][col] = 0;
                        TileMap.tileLayer[row][col] = 0;
                        TileMap.tileFlags[row][col] = 32;
                    }
                }
            }
        }
        else {
            final byte first = this.lineSteps[move[0]][0];
            final byte step = this.lineSteps[move[0]][1];
            // The five cells whose contents leave the window are cached: cornerLines[first + step] is the
            // line that enters on the opposite shift.
            for (int i = 0; i < 5; ++i) {
                if (this.previousCellIds[this.cornerLines[first + step][i]] >= 0) {
                    int uncached = 1;
                    for (int j = 0; j < this.cachedCells.size(); ++j) {
                        if (((MapData) this.cachedCells.elementAt(j)).cellId == this.previousCellIds[this.cornerLines[first + step][i]]) {
                            uncached = 0;
                            break;
                        }
                    }
                    if (uncached != 0) {
                        if (this.cachedCells.size() >= 9) {
                            this.cachedCells.removeElementAt(0);
                        }
                        final MapData mapData = this.cacheCell(this.previousCellIds[this.cornerLines[first + step][i]], this.cornerLines[first + step][i]);
                        this.cachedCells.addElement(mapData);
                    }
                }
            }
            // Blocks are copied far-first, so the centre is copied onward before it is
            // overwritten. Toward an upper corner (step = 1) the centre comes first in diagonalBlocks[first +
            // step] and later in diagonalBlocks[first], so the pairs are taken from the last.
            for (int k = step > 0 ? 3 : 0; k >= 0 && k < 4; k -= step) {
                final int toRow = this.diagonalBlocks[first + step][k] / 3 * cellTileRows;
                final int toCol = this.diagonalBlocks[first + step][k] % 3 * cellTileCols;
                final int fromRow = this.diagonalBlocks[first][k] / 3 * cellTileRows;
                final int fromEnd = fromRow + cellTileRows;
                final int fromCol = this.diagonalBlocks[first][k] % 3 * cellTileCols;
                int src = fromRow;
                int dst = toRow;
                while (src < fromEnd) {
                    System.arraycopy(TileMap.tileIds[src], fromCol, TileMap.tileIds[dst], toCol, cellTileCols);
                    System.arraycopy(TileMap.tileFlags[src], fromCol, TileMap.tileFlags[dst], toCol, cellTileCols);
                    ++src;
                    ++dst;
                }
                if (this.previousCellIds[this.diagonalBlocks[first + step][k]] >= 0) {
                    removeEdgeEntries(this.diagonalBlocks[first + step][k]);
                }
                // Moves extra entries by whole blocks. A difference of 4 (for example 0 to 4) adds
                // one block on both axes with the same sign. A difference of 2 (for example 2 to
                // 4) adds cellTileRows to the first coordinate and subtracts cellTileCols from the
                // second.
                for (int entry = 0; TileMap.objectData != null && entry < TileMap.objectData.length; entry += 6) {
                    if ((TileMap.objectData[entry] & 0xFF) / cellTileRows * 3 + (TileMap.objectData[entry + 1] & 0xFF) / cellTileCols == this.diagonalBlocks[first][k]) {
                        if (Math.abs(this.diagonalBlocks[first + step][k] - this.diagonalBlocks[first][k]) == 4) {
                            TileMap.objectData[entry] += (byte)(cellTileRows * ((this.diagonalBlocks[first + step][k] - this.diagonalBlocks[first][k]) / 4));
                            TileMap.objectData[entry + 1] += (byte)(cellTileCols * ((this.diagonalBlocks[first + step][k] - this.diagonalBlocks[first][k]) / 4));
                        }
                        else if (Math.abs(this.diagonalBlocks[first + step][k] - this.diagonalBlocks[first][k]) == 2) {
                            TileMap.objectData[entry] += (byte)(cellTileRows * ((this.diagonalBlocks[first + step][k] - this.diagonalBlocks[first][k]) / 2));
                            TileMap.objectData[entry + 1] -= (byte)(cellTileCols * ((this.diagonalBlocks[first + step][k] - this.diagonalBlocks[first][k]) / 2));
                        }
                    }
                }
            }
            for (int i = 0; i < 5; ++i) {
                final int firstRow = this.cornerLines[first][i] / 3 * cellTileRows;
                final int endRow = firstRow + cellTileRows;
                final int firstCol = this.cornerLines[first][i] % 3 * cellTileCols;
                final int endCol = firstCol + cellTileCols;
                for (int row = firstRow; row < endRow; ++row) {
                    for (int col = firstCol; col < endCol; ++col) {
                        TileMap.tileIds[row][col] = 0;
                        TileMap.tileLayer[row][col] = 0;
                        TileMap.tileFlags[row][col] = 32;
                    }
                }
            }
        }
        for (int row = 0; row < this.areaWidth; ++row) {
            for (int col = 0; col < this.areaHeight; ++col) {
                final short id;
                if ((id = (short)TileMap.getTileId(row, col)) > 0) {
                    // Collects each distinct positive tile id on the area once. The array grows by
                    // one element per new id.
                    if (this.areaTileIds == null) {
                        (this.areaTileIds = new short[1])[0] = id;
                    }
                    else if (isNotIn(id, this.areaTileIds)) {
                        final short[] areaTileIds = new short[this.areaTileIds.length + 1];
                        System.arraycopy(this.areaTileIds, 0, areaTileIds, 0, this.areaTileIds.length);
                        areaTileIds[this.areaTileIds.length] = id;
                        this.areaTileIds = areaTileIds;
                    }
                }
            }
        }
        final byte direction = move[0];
        for (int size = ObjectManager.objects.size(), i = 0; i < size; ++i) {
            final GameObject gameObject;
            // An object whose anchor differs from its tile keeps that offset. Its anchor moves by
            // the same tile delta as the object. Otherwise the anchor simply follows the new tile.
            final boolean keepsOffset = (gameObject = (GameObject)ObjectManager.objects.elementAt(i)).anchorY != gameObject.tileY || gameObject.anchorX != gameObject.tileX;
            // While the tiles shift, objects move by the matching pixel offset so they stay at the
            // same place on the map.
            gameObject.x += this.pixelOffsets[direction][0];
            gameObject.y += this.pixelOffsets[direction][1];
            gameObject.setTile(TileMap.screenToMapY(gameObject.x, gameObject.y), TileMap.screenToMapX(gameObject.x, gameObject.y));
            if (!keepsOffset) {
                gameObject.setAnchor(gameObject.tileY, gameObject.tileX);
            }
            else {
                gameObject.setAnchor((short)(gameObject.anchorY + gameObject.tileY - gameObject.lastTileY), (short)(gameObject.anchorX + gameObject.tileX - gameObject.lastTileX));
            }
        }
        TileMap.setOccupied(GameScreen.instance.currentView.tileY, GameScreen.instance.currentView.tileX, true);
        for (int count = ObjectManager.effects.size(), i = 0; i < count; ++i) {
            final MapPoint mapPoint;
            (mapPoint = (MapPoint)ObjectManager.effects.elementAt(i)).shape.x += this.pixelOffsets[direction][0];
            mapPoint.shape.y += this.pixelOffsets[direction][1];
        }
        TileMap.needsRefresh = true;
        byte requestCount = 0;
        // First counts the entering cells that are already cached. Each copy below then decrements
        // the count, and cacheCopied is set once every cached cell has been copied.
        for (int length = this.adjacentCells[move[0]].length, i = 0; i < length; ++i) {
            this.currentCell = this.cellIds[this.adjacentCells[move[0]][i]];
            if (this.currentCell >= 0 && this.findCachedCell(this.currentCell) != null) {
                ++this.pendingLoads;
            }
        }
        for (int length2 = this.adjacentCells[move[0]].length, i = 0; i < length2; ++i) {
            this.currentCell = this.cellIds[this.adjacentCells[move[0]][i]];
            if (this.currentCell >= 0) {
                MapData cached;
                if ((cached = this.findCachedCell(this.currentCell)) == null) {
                    // cell not cached: request it and retry on a later turn
                    this.requested = true;
                    GameScreen.connection.send(33554448, null);
                    ++requestCount;
                }
                else {
                    this.fromCache = true;
	                // The pak is loaded on demand when a cached cell is copied in, since cleanup
	                // releases sprite resources.
	                if (SpriteRenderer.packData == null) {
                        SpriteRenderer.loadPak("png");
                    }
                    final int cell = this.adjacentCells[move[0]][i];
                    for (int row = 0; row < cellTileRows; ++row) {
                        System.arraycopy(cached.tiles[row], 0, TileMap.tileIds[cell / 3 * cellTileRows + row], cell % 3 * cellTileCols, cellTileCols);
                        System.arraycopy(cached.flags[row], 0, TileMap.tileFlags[cell / 3 * cellTileRows + row], cell % 3 * cellTileCols, cellTileCols);
                    }
                    addEdgeEntries((byte)cell, cached.objects);
                    final short currentCell = this.currentCell;
                    int index = -1;
                    for (int count = this.cachedCells.size(), j = 0; j < count; ++j) {
                        MapData entry;
                        if ((entry = (MapData) this.cachedCells.elementAt(j)).cellId == currentCell) {
                            index = j;
                            break;
                        }
                        index = this.cachedCells.size() - 1;
                    }
                    // move the used cell to the end so it is evicted last
                    final int size = this.cachedCells.size();
                    Vector reordered = null;
                    if (index == size - 1) {
                        reordered = this.cachedCells;
                    }
                    else {
                        final Vector moved = new Vector();
                        MapData used = null;
                        for (int j = 0; j < size; ++j) {
                            if (j == index) {
                                used = (MapData) this.cachedCells.elementAt(j);
                            }
                            else {
                                moved.addElement(this.cachedCells.elementAt(j));
                            }
                        }
                        moved.addElement(used);
                        reordered = moved;
                    }
                    this.cachedCells = reordered;
                    for (int row = 0; row < TileMap.mapGrid.cellTileRows; ++row) {
                        for (int col = 0; col < TileMap.mapGrid.cellTileCols; ++col) {
                            final short id;
                            if (isNotIn(id = (short)TileMap.getTileIdFromGrid(row, col, cached.tiles), this.areaTileIds)) {
                                TileMap.preloadTileImages(id);
                            }
                        }
                    }
                    if (cached.objects != null) {
                        for (int entry = 0, length = cached.objects.length; entry < length; entry += 6) {
                            // The id is big-endian in bytes 4 and 5. Bytes 0x01 and 0x2C give 300.
                            TileMap.preloadTileImages((short)(((cached.objects[entry + 4] & 0xFF) << 8) + (cached.objects[entry + 5] & 0xFF)));
                        }
                    }
                    --this.pendingLoads;
                    if (this.pendingLoads <= 0) {
                        this.cacheCopied = true;
                    }
                }
            }
        }
        // A shift is queued only when at least one entering cell had to be requested.
        if ((move[1] = requestCount) > 0) {
            this.moveQueue.addElement(move);
        }
    }

    private MapData cacheCell(final int cellId, final int cell) {
        final MapData mapData = new MapData(this);
        final int firstRow = cell / 3 * cellTileRows;
        final int endRow = firstRow + cellTileRows;
        final int firstCol = cell % 3 * cellTileCols;
        int row = firstRow;
        int cacheRow = 0;
        while (row < endRow) {
            System.arraycopy(TileMap.tileIds[row], firstCol, mapData.tiles[cacheRow], 0, cellTileCols);
            System.arraycopy(TileMap.tileFlags[row], firstCol, mapData.flags[cacheRow], 0, cellTileCols);
            ++row;
            ++cacheRow;
        }
        if (TileMap.objectData != null) {
            int first = 0;
            int count = 0;
            for (int length = TileMap.objectData.length, i = 0; i < length; i += 6) {
                final int entryCell;
                // Takes only the first contiguous run of entries for the cell. If TileMap.objectData
                // exists but holds no entry for it, the cached cell gets an empty array, not null.
                if ((entryCell = (TileMap.objectData[i] & 0xFF) / cellTileRows * 3 + (TileMap.objectData[i + 1] & 0xFF) / cellTileCols) == cell) {
                    if (count == 0) {
                        first = i;
                    }
                    ++count;
                }
                else if (count > 0) {
                    break;
                }
            }
            mapData.objects = new byte[count * 6];
            System.arraycopy(TileMap.objectData, first, mapData.objects, 0, count * 6);
            // store positions relative to the cell
            for (int j = 0; j < mapData.objects.length; j += 6) {
                // Example with cellTileRows = 20: an area position of 45 is stored as 5.
                mapData.objects[j] = (byte) ((mapData.objects[j] & 0xFF) % cellTileRows);
                mapData.objects[j + 1] = (byte) ((mapData.objects[j + 1] & 0xFF) % cellTileCols);
            }
        }
        mapData.cellId = cellId;
        return mapData;
    }

    /**
     * Moves the entries of cell from into cell to. A difference of ±1 moves them along the second
     * axis by cellTileCols. A difference of ±3 moves them along the first axis by cellTileRows. Any
     * other difference leaves them in place. Example with cellTileRows = cellTileCols = 20: an entry at
     * (5, 25) lies in cell 0 * 3 + 1 = 1, and moving it to cell 2 gives (5, 45).
     */
    private static void moveEdgeEntries(final int from, final int to) {
        for (int i = 0; TileMap.objectData != null && i < TileMap.objectData.length; i += 6) {
            if ((TileMap.objectData[i] & 0xFF) / cellTileRows * 3 + (TileMap.objectData[i + 1] & 0xFF) / cellTileCols == from) {
                if (Math.abs(to - from) == 1) {
                    TileMap.objectData[i + 1] = (byte)((TileMap.objectData[i + 1] & 0xFF) + cellTileCols * (to - from));
                }
                else if (Math.abs(to - from) == 3) {
                    TileMap.objectData[i] = (byte)((TileMap.objectData[i] & 0xFF) + cellTileRows * ((to - from) / 3));
                }
            }
        }
    }

    /**
     * Relies on all entries of one cell forming a single contiguous run. The run is cut out by its
     * first offset and its count. If the run covers the whole array, the array becomes null. If no
     * entry matches, the array is left unchanged.
     */
    private static void removeEdgeEntries(final byte cell) {
        if (TileMap.objectData != null) {
            int first = 0;
            int count = 0;
            for (int length = TileMap.objectData.length, i = 0; i < length; i += 6) {
                if ((TileMap.objectData[i] & 0xFF) / cellTileRows * 3 + (TileMap.objectData[i + 1] & 0xFF) / cellTileCols == cell) {
                    if (count == 0) {
                        first = i;
                    }
                    ++count;
                }
            }
            if (first + count * 6 == TileMap.objectData.length) {
                if (first == 0) {
                    TileMap.objectData = null;
                    return;
                }
                final byte[] shorter = new byte[TileMap.objectData.length - count * 6];
                System.arraycopy(TileMap.objectData, 0, shorter, 0, first);
                TileMap.objectData = shorter;
            }
            else if (first + count * 6 < TileMap.objectData.length && count > 0) {
                final byte[] shorter = new byte[TileMap.objectData.length - count * 6];
                System.arraycopy(TileMap.objectData, 0, shorter, 0, first);
                System.arraycopy(TileMap.objectData, first + count * 6, shorter, first, TileMap.objectData.length - (first + count * 6));
                TileMap.objectData = shorter;
            }
        }
    }

    // Entries are 6 bytes each: row, column, two further bytes and a 16-bit id.
    public static void addEdgeEntries(final byte cell, final byte[] entries) {
        if (entries != null) {
            if (TileMap.objectData == null) {
                TileMap.objectData = new byte[entries.length];
                for (int length = entries.length, i = 0; i < length; i += 6) {
                    // Turns cell-relative positions into area positions. Example with cellTileRows =
                    // cellTileCols = 20 and cell = 5: 20 is added to the first coordinate and 40 to the
                    // second. Positions are read back unsigned, so they stay valid only while the
                    // area is at most 256 tiles along each axis.
                    TileMap.objectData[i] = (byte)(entries[i] + cell / 3 * cellTileRows);
                    TileMap.objectData[i + 1] = (byte)(entries[i + 1] + cell % 3 * cellTileCols);
                    TileMap.objectData[i + 2] = entries[i + 2];
                    TileMap.objectData[i + 3] = entries[i + 3];
                    TileMap.objectData[i + 4] = entries[i + 4];
                    TileMap.objectData[i + 5] = entries[i + 5];
                }
            }
            else {
                final int oldLength = TileMap.objectData.length;
                final int addedLength = entries.length;
                final byte[] merged = new byte[oldLength + addedLength];
                System.arraycopy(TileMap.objectData, 0, merged, 0, oldLength);
                for (int j = 0; j < addedLength; j += 6) {
                    merged[oldLength + j] = (byte)(entries[j] + cell / 3 * cellTileRows);
                    merged[oldLength + j + 1] = (byte)(entries[j + 1] + cell % 3 * cellTileCols);
                    merged[oldLength + j + 2] = entries[j + 2];
                    merged[oldLength + j + 3] = entries[j + 3];
                    merged[oldLength + j + 4] = entries[j + 4];
                    merged[oldLength + j + 5] = entries[j + 5];
                }
                TileMap.objectData = merged;
            }
        }
    }

    public final void markUsedImages() {
        // Clears TileMap.usedImages, then marks the images of every tile and extra entry on the area.
        for (int i = 0; i < TileMap.usedImages.length; ++i) {
            TileMap.usedImages[i] = -1;
        }
        for (int j = 0; j < this.areaWidth; ++j) {
            for (int k = 0; k < this.areaHeight; ++k) {
                TileMap.preloadTileImages(TileMap.getTileId(j, k));
            }
        }
        int entry = 0;
        while (TileMap.objectData != null && entry < TileMap.objectData.length) {
            TileMap.preloadTileImages((short)(((TileMap.objectData[entry + 4] & 0xFF) << 8) + (TileMap.objectData[entry + 5] & 0xFF)));
            entry += 6;
        }
    }

    private MapData findCachedCell(final short cellId) {
        for (int i = 0; i < this.cachedCells.size(); ++i) {
            final MapData mapData;
            if ((mapData = (MapData) this.cachedCells.elementAt(i)).cellId == cellId) {
                return mapData;
            }
        }
        return null;
    }

    /**
     * A null array counts as empty, so every value is reported as absent.
     */
    public static boolean isNotIn(final short value, final short[] values) {
        if (values == null) {
            return true;
        }
        for (final short v : values) {
            if (v == value) {
                return false;
            }
        }
        return true;
    }

    private void updateCellIds() {
        for (int i = 0; i < 9; ++i) {
            if (i != 4) {
                // Ids are row * columns + column. With columns = 10 and centre 23, cell 0 is 12
                // and cell 8 is 34.
                this.cellIds[i] = (short)(this.cellIds[4] + this.neighborDeltas[i][0] * TileMap.mapGrid.cellColumns + this.neighborDeltas[i][1]);
            }
        }
        // classify the centre cell by its position on the level border
        final short centre;
        int border;
        // Corners are tested before edges. Otherwise a corner cell would match an edge test and
        // leave one of its off-level cells marked valid.
        if ((centre = this.cellIds[4]) == 0) {
            border = 0;
        }
        else if (centre == TileMap.mapGrid.cellColumns - 1) {
            border = 2;
        }
        else if (centre == (TileMap.mapGrid.cellRows - 1) * TileMap.mapGrid.cellColumns) {
            border = 6;
        }
        else if (centre == TileMap.mapGrid.cellRows * TileMap.mapGrid.cellColumns - 1) {
            border = 8;
        }
        else if (centre > 0 && centre < TileMap.mapGrid.cellColumns - 1) {
            border = 1;
        }
        else if ((centre + 1) % TileMap.mapGrid.cellColumns == 0) {
            border = 5;
        }
        else if (centre < TileMap.mapGrid.cellRows * TileMap.mapGrid.cellColumns - 1 && centre > (TileMap.mapGrid.cellRows - 1) * TileMap.mapGrid.cellColumns) {
            border = 7;
        }
        else if (centre % TileMap.mapGrid.cellColumns == 0) {
            border = 3;
        }
        else {
            border = 4;
        }
        for (int length = this.adjacentCells[border].length, j = 0; j < length; ++j) {
            this.cellIds[this.adjacentCells[border][j]] = -1;
        }
        // cellCount keeps growing across calls and is not reset here.
        if (this.countingCells) {
            for (int k = 0; k < 9; ++k) {
                if (this.cellIds[k] != -1) {
                    ++this.cellCount;
                }
            }
        }
        // A marker is visible only if its level cell is one of the nine. Its area position then
        // comes from cellX and cellY, and otherwise the position is (-1, -1).
        for (int length2 = TileMap.mapGrid.activeMarkers.length, l = 0; l < length2; ++l) {
            TileMap.mapGrid.markerFlags[l] = false;
            TileMap.markerPositions[l][0] = -1;
            TileMap.markerPositions[l][1] = -1;
            for (byte cell = 0; cell < 9; ++cell) {
                if (this.cellIds[cell] == TileMap.mapGrid.activeMarkers[l]) {
                    TileMap.mapGrid.markerFlags[l] = true;
                    TileMap.markerPositions[l][0] = cellX(TileMap.mapGrid.exits[l][0], cell);
                    TileMap.markerPositions[l][1] = cellY(TileMap.mapGrid.exits[l][1], cell);
                    break;
                }
            }
        }
    }

    /**
     * Example with cellTileRows = 20: tile 45 in window cell 7 maps to 2 * 20 + 45 % 20 = 45.
     */
    public static short cellX(final int tile, final byte cell) {
        return (short)(cell / 3 * cellTileRows + tile % cellTileRows);
    }

    public static short cellY(final int tile, final byte cell) {
        return (short)(cell % 3 * cellTileCols + tile % cellTileCols);
    }

    /**
     * Returns -1 when the level cell is not in the window.
     */
    public final byte indexOfCell(final short cellId) {
        for (byte i = 0; i < 9; ++i) {
            if (this.cellIds[i] == cellId) {
                return i;
            }
        }
        return -1;
    }
}
