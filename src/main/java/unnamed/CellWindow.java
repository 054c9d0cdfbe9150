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
    public static int tileHeight;
    public static int tileWidth;
    private byte[][] lines3 = {{0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
    private byte[][] lines4 = {{0, 3, 4, 1}, {4, 7, 8, 5}, {2, 1, 4, 5}, {4, 3, 6, 7}};
    private byte[][] lines5 = {{2, 1, 0, 3, 6}, {6, 7, 8, 5, 2}, {8, 5, 2, 1, 0}, {0, 3, 6, 7, 8}};
    /**
     * For odd (straight) directions, lines3[b6] is the line that enters, lines3[b6 + b7] the
     * middle line and lines3[b6 + 2 * b7] the line that leaves. For even (diagonal) directions,
     * lines4[b8] is copied onto lines4[b8 + b9] and lines5[b8] enters. Index 4 is never used as a
     * direction.
     */
    private byte[][] moveDeltas = {{0, 1}, {3, 1}, {2, 1}, {0, 1}, {0, 0}, {2, -1}, {3, -1}, {5, -1}, {1, -1}};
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
    public Vector units;
    public short[] pendingCells;
    public boolean failed;
    public boolean loaded;
    public boolean countingCells;
    public boolean armed;
    public boolean finished;
    public int cellCount;
    public int pendingLoads;

    public CellWindow() {
        this.pendingCells = null;
        this.edgeMargin = 30;
        this.countingCells = true;
        this.cellIds = new short[9];
        this.previousCellIds = new short[9];
        this.moveQueue = new Vector();
        this.units = new Vector();
    }

    public final void loadLevel() {
        tileWidth = TileMap.mapGrid.gridWidth;
        tileHeight = TileMap.mapGrid.gridHeight;
        this.moveQueue.removeAllElements();
        this.units.removeAllElements();
        // A shift starts when the hero comes within half a cell of the area border. With tileWidth
        // = 20, the area is 60 tiles and a shift triggers below 10 or above 50.
        this.edgeMargin = (short) (tileWidth >> 1);
        this.areaWidth = (short) (tileWidth * 3);
        this.areaHeight = (short) (tileHeight * 3);
        final CellWindow slidePuzzleBoard = this;
        TileMap.mapWidth = this.areaWidth;
        TileMap.mapHeight = slidePuzzleBoard.areaHeight;
        TileMap.tileWidth = TileMap.mapGrid.cellW;
        TileMap.tileHeight = TileMap.mapGrid.cellH;
        TileMap.elevationStep = TileMap.mapGrid.cellD;
        // Example with cellW = 32 and areaHeight = 60: 960.
        TileMap.originX = TileMap.tileWidth * slidePuzzleBoard.areaHeight >> 1;
        TileMap.tileIds = new short[slidePuzzleBoard.areaWidth][slidePuzzleBoard.areaHeight];
        TileMap.tileLayer = new byte[slidePuzzleBoard.areaWidth][slidePuzzleBoard.areaHeight];
        TileMap.tileFlags = new byte[slidePuzzleBoard.areaWidth][slidePuzzleBoard.areaHeight];
        TileMap.objectData = null;
        TileMap.markerPositions = new int[TileMap.mapGrid.exits.length][2];
        TileMap.markerNames = TileMap.mapGrid.exitNames;
        ((GameObject) Hero.getInstance()).targetTileX = TileMap.mapGrid.columnAt(Hero.getInstance().originX, ((GameObject) Hero.getInstance()).originY);
        ((GameObject) Hero.getInstance()).targetTileY = TileMap.mapGrid.rowAt(Hero.getInstance().originX, ((GameObject) Hero.getInstance()).originY);
        final int n = TileMap.mapGrid.pixelXOf(((GameObject) Hero.getInstance()).targetTileY, ((GameObject) Hero.getInstance()).targetTileX);
        final int n2 = TileMap.mapGrid.pixelYOf(((GameObject) Hero.getInstance()).targetTileY, ((GameObject) Hero.getInstance()).targetTileX);
        // Adding one tile block after the modulo places the hero inside the centre cell. Example
        // with tileWidth = 20: row 47 becomes 7 + 20 = 27.
        final int n3 = TileMap.tileToScreenY(((GameObject) Hero.getInstance()).targetTileY % tileWidth + tileWidth, ((GameObject) Hero.getInstance()).targetTileX % tileHeight + tileHeight);
        final int n4 = TileMap.tileToScreenX(((GameObject) Hero.getInstance()).targetTileY % tileWidth + tileWidth, ((GameObject) Hero.getInstance()).targetTileX % tileHeight + tileHeight);
        ((GameObject) Hero.getInstance()).x = Hero.getInstance().originX + n4 - n;
        ((GameObject) Hero.getInstance()).y = ((GameObject) Hero.getInstance()).originY + n3 - n2;
        final CellWindow slidePuzzleBoard2 = this;
        slidePuzzleBoard2.cellIds[4] = TileMap.mapGrid.cellId(((GameObject) Hero.getInstance()).targetTileY, ((GameObject) Hero.getInstance()).targetTileX);
        slidePuzzleBoard2.updateCellIds();
        final CellWindow slidePuzzleBoard3 = this;
        final int n5 = tileWidth * TileMap.mapGrid.cellW;
        final int n6 = tileHeight * TileMap.mapGrid.cellH;
        // Offset for each shift direction. Entry 8 - i is the negation of entry i, and entry 4 is
        // zero. Example with tileWidth = 20, cellW = 32, tileHeight = 20 and cellH = 16: n5 = 640,
        // n6 = 320, and direction 1 moves by (320, 160). updateWindow reads this table, so
        // loadLevel must run first.
        slidePuzzleBoard3.pixelOffsets = new short[][]{{0, (short) n6}, {(short) (n5 >> 1), (short) (n6 >> 1)}, {(short) n5, 0}, {(short) (-(n5 >> 1)), (short) (n6 >> 1)}, {0, 0}, {(short) (n5 >> 1), (short) (-(n6 >> 1))}, {(short) (-n5), 0}, {(short) (-(n5 >> 1)), (short) (-(n6 >> 1))}, {0, (short) (-n6)}};
    }

    public final void updateWindow() {
        final short previousX = Hero.getInstance().tileY;
        final short previousY = Hero.getInstance().tileX;
        final short lastTileY = ((GameObject) Hero.getInstance()).lastTileY;
        final short lastTileX = ((GameObject) Hero.getInstance()).lastTileX;
        // Cleanup runs only after the last shift's loads complete (finished), or after a failed
        // request once armed is set. Cell objects whose index is no longer among the ids on the
        // area are then dropped.
        if (this.loaded && this.failed) {
            if (this.finished && this.armed) {
                this.resetMap();
                final short[] collectIds = TileMap.compactShorts(TileMap.visitedTiles);
                for (int i = 0; i < TileMap.tileImages.length; ++i) {
                    if (TileMap.tileImages[i] != null && !TileMap.containsShort(collectIds, i)) {
                        TileMap.tileImages[i] = null;
                    }
                }
                SpriteRenderer.releaseResources();
                this.pendingLoads = 0;
                this.finished = false;
                this.armed = false;
                this.loaded = false;
                this.failed = false;
                this.pendingCells = null;
            }
        } else if (this.loaded) {
            if (this.finished) {
                this.resetMap();
                final short[] collectIds2 = TileMap.compactShorts(TileMap.visitedTiles);
                for (int j = 0; j < TileMap.tileImages.length; ++j) {
                    if (TileMap.tileImages[j] != null && !TileMap.containsShort(collectIds2, j)) {
                        TileMap.tileImages[j] = null;
                    }
                }
                SpriteRenderer.releaseResources();
                this.pendingLoads = 0;
                this.finished = false;
                this.loaded = false;
                this.pendingCells = null;
            }
        } else if (this.failed && this.armed) {
            this.resetMap();
            final short[] collectIds3 = TileMap.compactShorts(TileMap.visitedTiles);
            for (int k = 0; k < TileMap.tileImages.length; ++k) {
                if (TileMap.tileImages[k] != null && !TileMap.containsShort(collectIds3, k)) {
                    TileMap.tileImages[k] = null;
                }
            }
            SpriteRenderer.releaseResources();
            this.armed = false;
            this.failed = false;
            this.pendingCells = null;
        }
        int n = 0;
        // While a shift is still queued, no new shift starts.
        if (this.moveQueue.size() > 0) {
            return;
        }
        boolean b3 = false;
        boolean b4 = false;
        boolean b5 = false;
        int n2 = 0;
        // Because edgeMargin is half a cell, opposite borders cannot both be hit after loadLevel.
        // n is therefore 1 for a straight shift or 2 for a diagonal one.
        if (previousX < this.edgeMargin) {
            b3 = true;
            n = 1;
        }
        if (previousY < this.edgeMargin) {
            b4 = true;
            ++n;
        }
        if (previousX > this.areaWidth - this.edgeMargin) {
            b5 = true;
            ++n;
        }
        if (previousY > this.areaHeight - this.edgeMargin) {
            n2 = 1;
            ++n;
        }
        if (n <= 0) {
            return;
        }
        // array[0]: direction of the shift (neighbour index), array[1]: number of cells still missing
        final byte[] array = new byte[2];
        if (n == 1) {
            if (b3) {
                array[0] = 1;
            } else if (b5) {
                array[0] = 7;
            } else if (n2 != 0) {
                array[0] = 5;
            } else if (b4) {
                array[0] = 3;
            }
            array[1] = 3;
        } else if (n == 2) {
            if (n2 != 0 && b3) {
                array[0] = 2;
            } else if (n2 != 0 && b5) {
                array[0] = 8;
            } else if (b4 && b3) {
                array[0] = 0;
            } else if (b4 && b5) {
                array[0] = 6;
            }
            array[1] = 5;
        }
        final CellWindow slidePuzzleBoard = this;
        System.arraycopy(slidePuzzleBoard.cellIds, 0, this.previousCellIds, 0, this.previousCellIds.length);
        // Example with columns = 10 and direction 1: the centre id drops by 10.
        slidePuzzleBoard.cellIds[4] = (short)(slidePuzzleBoard.cellIds[4] + this.neighborDeltas[array[0]][0] * TileMap.mapGrid.cellColumns + this.neighborDeltas[array[0]][1]);
        slidePuzzleBoard.updateCellIds();
        // Odd directions shift by a whole line of three cells. Even directions are diagonal and
        // shift a 2x2 block. Direction 4 cannot occur, because at least one border flag is set
        // here.
        if (array[0] % 2 != 0) {
            final byte b6 = this.moveDeltas[array[0]][0];
            final byte b7 = this.moveDeltas[array[0]][1];
            for (int l = 0; l < 3; ++l) {
                // Only cells whose contents leave the window are cached, and only when the cell
                // lies inside the level.
                if (this.previousCellIds[this.lines3[b6 + b7 + b7][l]] >= 0) {
                    int n3 = 1;
                    for (int n4 = 0; n4 < this.units.size(); ++n4) {
                        if (((MapData) this.units.elementAt(n4)).level == this.previousCellIds[this.lines3[b6 + b7 + b7][l]]) {
                            n3 = 0;
                            break;
                        }
                    }
                    if (n3 != 0) {
                        // The cache holds at most nine units. The one at index 0 has gone longest
                        // without use and is evicted first.
                        if (this.units.size() >= 9) {
                            this.units.removeElementAt(0);
                        }
                        final MapData mapData = this.createUnit(this.previousCellIds[this.lines3[b6 + b7 + b7][l]], this.lines3[b6 + b7 + b7][l]);
                        this.units.addElement(mapData);
                    }
                }
            }
            // Lines are copied far-first: middle onto leaving, then entering onto middle. Each
            // source is therefore read before it is overwritten. Reversing the order would copy
            // the entering line twice.
            for (int n6 = 0; n6 < 3; ++n6) {
                final int n7 = this.lines3[b6 + b7 + b7][n6] / 3 * tileWidth;
                final int n8 = this.lines3[b6 + b7 + b7][n6] % 3 * tileHeight;
                final int n9 = this.lines3[b6 + b7][n6] / 3 * tileWidth;
                final int n10 = this.lines3[b6 + b7][n6] % 3 * tileHeight;
                final int n11 = n9 + tileWidth;
                int n12 = n9;
                int n13 = n7;
                while (n12 < n11) {
                    System.arraycopy(TileMap.tileIds[n12], n10, TileMap.tileIds[n13], n8, tileHeight);
                    System.arraycopy(TileMap.tileFlags[n12], n10, TileMap.tileFlags[n13], n8, tileHeight);
                    ++n12;
                    ++n13;
                }
                // Entries already in the destination cell are dropped before the source's entries
                // move in. Afterwards the two sets would share cell coordinates and could no
                // longer be told apart. The middle line needs no drop in the next loop, because
                // its entries have just moved out.
                if (this.previousCellIds[this.lines3[b6 + b7 + b7][n6]] >= 0) {
                    removeEdgeEntries(this.lines3[b6 + b7 + b7][n6]);
                }
                moveEdgeEntries(this.lines3[b6 + b7][n6], this.lines3[b6 + b7 + b7][n6]);
            }
            for (int n14 = 0; n14 < 3; ++n14) {
                final int n15 = this.lines3[b6 + b7][n14] / 3 * tileWidth;
                final int n16 = this.lines3[b6 + b7][n14] % 3 * tileHeight;
                final int n17 = this.lines3[b6][n14] / 3 * tileWidth;
                final int n18 = n17 + tileWidth;
                final int n19 = this.lines3[b6][n14] % 3 * tileHeight;
                int n20 = n17;
                int n21 = n15;
                while (n20 < n18) {
                    System.arraycopy(TileMap.tileIds[n20], n19, TileMap.tileIds[n21], n16, tileHeight);
                    System.arraycopy(TileMap.tileFlags[n20], n19, TileMap.tileFlags[n21], n16, tileHeight);
                    ++n20;
                    ++n21;
                }
                moveEdgeEntries(this.lines3[b6][n14], this.lines3[b6 + b7][n14]);
            }
            for (int n22 = 0; n22 < 3; ++n22) {
                final int n23 = this.lines3[b6][n22] / 3 * tileWidth;
                final int n24 = n23 + tileWidth;
                final int n25 = this.lines3[b6][n22] % 3 * tileHeight;
                final int n26 = n25 + tileHeight;
                for (int n27 = n23; n27 < n24; ++n27) {
                    for (int n28 = n25; n28 < n26; ++n28) {
                        // Entering cells are blanked until their cached data is copied in or
                        // arrives.
                        TileMap.tileIds[n27][n28] = 0;
                        TileMap.tileLayer[n27][n28] = 0;
                        TileMap.tileFlags[n27][n28] = 32;
                    }
                }
            }
        }
        else {
            final byte b8 = this.moveDeltas[array[0]][0];
            final byte b9 = this.moveDeltas[array[0]][1];
            // The five cells whose contents leave the window are cached: lines5[b8 + b9] is the
            // line that enters on the opposite shift.
            for (int n29 = 0; n29 < 5; ++n29) {
                if (this.previousCellIds[this.lines5[b8 + b9][n29]] >= 0) {
                    int n30 = 1;
                    for (int n31 = 0; n31 < this.units.size(); ++n31) {
                        if (((MapData) this.units.elementAt(n31)).level == this.previousCellIds[this.lines5[b8 + b9][n29]]) {
                            n30 = 0;
                            break;
                        }
                    }
                    if (n30 != 0) {
                        if (this.units.size() >= 9) {
                            this.units.removeElementAt(0);
                        }
                        final MapData mapData2 = this.createUnit(this.previousCellIds[this.lines5[b8 + b9][n29]], this.lines5[b8 + b9][n29]);
                        this.units.addElement(mapData2);
                    }
                }
            }
            // Blocks are copied far-first, so the centre is copied onward before it is
            // overwritten. Toward an upper corner (b9 = 1) the centre comes first in lines4[b8 +
            // b9] and later in lines4[b8], so the pairs are taken from the last.
            for (int n33 = b9 > 0 ? 3 : 0; n33 >= 0 && n33 < 4; n33 -= b9) {
                final int n34 = this.lines4[b8 + b9][n33] / 3 * tileWidth;
                final int n35 = this.lines4[b8 + b9][n33] % 3 * tileHeight;
                final int n36 = this.lines4[b8][n33] / 3 * tileWidth;
                final int n37 = n36 + tileWidth;
                final int n38 = this.lines4[b8][n33] % 3 * tileHeight;
                int n39 = n36;
                int n40 = n34;
                while (n39 < n37) {
                    System.arraycopy(TileMap.tileIds[n39], n38, TileMap.tileIds[n40], n35, tileHeight);
                    System.arraycopy(TileMap.tileFlags[n39], n38, TileMap.tileFlags[n40], n35, tileHeight);
                    ++n39;
                    ++n40;
                }
                if (this.previousCellIds[this.lines4[b8 + b9][n33]] >= 0) {
                    removeEdgeEntries(this.lines4[b8 + b9][n33]);
                }
                // Moves extra entries by whole blocks. A difference of 4 (for example 0 to 4) adds
                // one block on both axes with the same sign. A difference of 2 (for example 2 to
                // 4) adds tileWidth to the first coordinate and subtracts tileHeight from the
                // second.
                for (int n41 = 0; TileMap.objectData != null && n41 < TileMap.objectData.length; n41 += 6) {
                    if ((TileMap.objectData[n41] & 0xFF) / tileWidth * 3 + (TileMap.objectData[n41 + 1] & 0xFF) / tileHeight == this.lines4[b8][n33]) {
                        if (Math.abs(this.lines4[b8 + b9][n33] - this.lines4[b8][n33]) == 4) {
                            final byte[] extraData = TileMap.objectData;
                            final int n42 = n41;
                            extraData[n42] += (byte)(tileWidth * ((this.lines4[b8 + b9][n33] - this.lines4[b8][n33]) / 4));
                            final byte[] extraData2 = TileMap.objectData;
                            final int n43 = n41 + 1;
                            extraData2[n43] += (byte)(tileHeight * ((this.lines4[b8 + b9][n33] - this.lines4[b8][n33]) / 4));
                        }
                        else if (Math.abs(this.lines4[b8 + b9][n33] - this.lines4[b8][n33]) == 2) {
                            final byte[] extraData3 = TileMap.objectData;
                            final int n44 = n41;
                            extraData3[n44] += (byte)(tileWidth * ((this.lines4[b8 + b9][n33] - this.lines4[b8][n33]) / 2));
                            final byte[] extraData4 = TileMap.objectData;
                            final int n45 = n41 + 1;
                            extraData4[n45] -= (byte)(tileHeight * ((this.lines4[b8 + b9][n33] - this.lines4[b8][n33]) / 2));
                        }
                    }
                }
            }
            for (int n46 = 0; n46 < 5; ++n46) {
                final int n47 = this.lines5[b8][n46] / 3 * tileWidth;
                final int n48 = n47 + tileWidth;
                final int n49 = this.lines5[b8][n46] % 3 * tileHeight;
                final int n50 = n49 + tileHeight;
                for (int n51 = n47; n51 < n48; ++n51) {
                    for (int n52 = n49; n52 < n50; ++n52) {
                        TileMap.tileIds[n51][n52] = 0;
                        TileMap.tileLayer[n51][n52] = 0;
                        TileMap.tileFlags[n51][n52] = 32;
                    }
                }
            }
        }
        final CellWindow slidePuzzleBoard4 = this;
        for (int n53 = 0; n53 < slidePuzzleBoard4.areaWidth; ++n53) {
            for (int n54 = 0; n54 < slidePuzzleBoard4.areaHeight; ++n54) {
                final short n55;
                if ((n55 = (short)TileMap.getTileId(n53, n54)) > 0) {
                    // Collects each distinct positive cell id on the area once. The array grows by
                    // one element per new id.
                    if (slidePuzzleBoard4.pendingCells == null) {
                        (slidePuzzleBoard4.pendingCells = new short[1])[0] = n55;
                    }
                    else if (isNotIn(n55, slidePuzzleBoard4.pendingCells)) {
                        final short[] pendingCells = new short[slidePuzzleBoard4.pendingCells.length + 1];
                        System.arraycopy(slidePuzzleBoard4.pendingCells, 0, pendingCells, 0, slidePuzzleBoard4.pendingCells.length);
                        pendingCells[slidePuzzleBoard4.pendingCells.length] = n55;
                        slidePuzzleBoard4.pendingCells = pendingCells;
                    }
                }
            }
        }
        final byte n56 = array[0];
        final CellWindow slidePuzzleBoard5 = this;
        for (int size = ObjectManager.objects.size(), n57 = 0; n57 < size; ++n57) {
            final GameObject gameObject;
            // An object whose anchor differs from its tile keeps that offset. Its anchor moves by
            // the same tile delta as the object. Otherwise the anchor simply follows the new tile.
            final boolean b10 = (gameObject = (GameObject)ObjectManager.objects.elementAt(n57)).anchorY != gameObject.tileY || gameObject.anchorX != gameObject.tileX;
            // While the tiles shift, objects move by the matching pixel offset so they stay at the
            // same place on the map.
            gameObject.x += slidePuzzleBoard5.pixelOffsets[n56][0];
            gameObject.y += slidePuzzleBoard5.pixelOffsets[n56][1];
            gameObject.setTile(TileMap.screenToMapY(gameObject.x, gameObject.y), TileMap.screenToMapX(gameObject.x, gameObject.y));
            if (!b10) {
                gameObject.setAnchor(gameObject.tileY, gameObject.tileX);
            }
            else {
                gameObject.setAnchor((short)(gameObject.anchorY + gameObject.tileY - gameObject.lastTileY), (short)(gameObject.anchorX + gameObject.tileX - gameObject.lastTileX));
            }
        }
        TileMap.setOccupied(GameScreen.instance.currentView.tileY, GameScreen.instance.currentView.tileX, true);
        for (int size2 = ObjectManager.effects.size(), n58 = 0; n58 < size2; ++n58) {
            final MapPoint mapPoint;
            (mapPoint = (MapPoint)ObjectManager.effects.elementAt(n58)).shape.x += slidePuzzleBoard5.pixelOffsets[n56][0];
            mapPoint.shape.y += slidePuzzleBoard5.pixelOffsets[n56][1];
        }
        TileMap.needsRefresh = true;
        byte b11 = 0;
        // First counts the entering cells that are already cached. Each copy below then decrements
        // the count, and finished is set once every cached cell has been copied.
        for (int length = this.adjacentCells[array[0]].length, n59 = 0; n59 < length; ++n59) {
            this.currentCell = this.cellIds[this.adjacentCells[array[0]][n59]];
            if (this.currentCell >= 0 && this.findUnit(this.currentCell) != null) {
                ++this.pendingLoads;
            }
        }
        for (int length2 = this.adjacentCells[array[0]].length, n60 = 0; n60 < length2; ++n60) {
            this.currentCell = this.cellIds[this.adjacentCells[array[0]][n60]];
            if (this.currentCell >= 0) {
                MapData unit;
                if ((unit = this.findUnit(this.currentCell)) == null) {
                    // cell not cached: request it and retry on a later turn
                    this.failed = true;
                    GameScreen.connection.send(33554448, null);
                    ++b11;
                }
                else {
                    this.loaded = true;
	                // The pak is loaded on demand when a cached cell is copied in, since cleanup
	                // releases sprite resources.
	                if (SpriteRenderer.packData == null) {
                        SpriteRenderer.loadPak("png");
                    }
                    final int n61 = this.adjacentCells[array[0]][n60];
                    for (int n62 = 0; n62 < tileWidth; ++n62) {
                        System.arraycopy(unit.tiles[n62], 0, TileMap.tileIds[n61 / 3 * tileWidth + n62], n61 % 3 * tileHeight, tileHeight);
                        System.arraycopy(unit.attributes[n62], 0, TileMap.tileFlags[n61 / 3 * tileWidth + n62], n61 % 3 * tileHeight, tileHeight);
                    }
                    addEdgeEntries((byte)n61, unit.extraData);
                    final short currentCell = this.currentCell;
                    final CellWindow slidePuzzleBoard6 = this;
                    int n63 = -1;
                    for (int n64 = slidePuzzleBoard6.units.size(), n65 = 0; n65 < n64; ++n65) {
                        MapData unit2;
                        if ((unit2 = (MapData) slidePuzzleBoard6.units.elementAt(n65)).level == currentCell) {
                            n63 = n65;
                            break;
                        }
                        n63 = slidePuzzleBoard6.units.size() - 1;
                    }
                    final int n66 = n63;
                    final int n67 = n66;
                    // move the used unit to the end so it is evicted last
                    final CellWindow slidePuzzleBoard7 = this;
                    final int size3 = slidePuzzleBoard7.units.size();
                    Vector units = null;
                    if (n67 == size3 - 1) {
                        units = slidePuzzleBoard7.units;
                    }
                    else {
                        final Vector vector = new Vector();
                        MapData mapData3 = null;
                        for (int n68 = 0; n68 < size3; ++n68) {
                            if (n68 == n67) {
                                mapData3 = (MapData) slidePuzzleBoard7.units.elementAt(n68);
                            }
                            else {
                                vector.addElement(slidePuzzleBoard7.units.elementAt(n68));
                            }
                        }
                        vector.addElement(mapData3);
                        units = vector;
                    }
                    this.units = units;
                    for (int n69 = 0; n69 < TileMap.mapGrid.gridWidth; ++n69) {
                        for (int n70 = 0; n70 < TileMap.mapGrid.gridHeight; ++n70) {
                            final short n71;
                            if (isNotIn(n71 = (short)TileMap.getTileIdFromGrid(n69, n70, unit.tiles), this.pendingCells)) {
                                TileMap.preloadTileImages(n71);
                            }
                        }
                    }
                    if (unit.extraData != null) {
                        for (int n72 = 0, n73 = unit.extraData.length; n72 < n73; n72 += 6) {
                            final short n75;
                            // The id is big-endian in bytes 4 and 5. Bytes 0x01 and 0x2C give 300.
                            TileMap.preloadTileImages(n75 = (short)(((unit.extraData[n72 + 4] & 0xFF) << 8) + (unit.extraData[n72 + 5] & 0xFF)));
                        }
                    }
                    --this.pendingLoads;
                    if (this.pendingLoads <= 0) {
                        this.finished = true;
                    }
                }
            }
        }
        // A shift is queued only when at least one entering cell had to be requested.
        if ((array[1] = b11) > 0) {
            this.moveQueue.addElement(array);
        }
    }

    private MapData createUnit(final int n, final int n2) {
        final MapData mapData = new MapData(this);
        final int n3 = n2 / 3 * tileWidth;
        final int n4 = n3 + tileWidth;
        final int n5 = n2 % 3 * tileHeight;
        int n6 = n3;
        int n7 = 0;
        while (n6 < n4) {
            System.arraycopy(TileMap.tileIds[n6], n5, mapData.tiles[n7], 0, tileHeight);
            System.arraycopy(TileMap.tileFlags[n6], n5, mapData.attributes[n7], 0, tileHeight);
            ++n6;
            ++n7;
        }
        if (TileMap.objectData != null) {
            int n8 = 0;
            int n9 = 0;
            for (int length = TileMap.objectData.length, i = 0; i < length; i += 6) {
                final int n10;
                // Takes only the first contiguous run of entries for cell n2. If TileMap.objectData
                // exists but holds no entry for n2, the unit gets an empty array rather than null.
                if ((n10 = (TileMap.objectData[i] & 0xFF) / tileWidth * 3 + (TileMap.objectData[i + 1] & 0xFF) / tileHeight) == n2) {
                    if (n9 == 0) {
                        n8 = i;
                    }
                    ++n9;
                }
                else if (n9 > 0) {
                    break;
                }
            }
            mapData.extraData = new byte[n9 * 6];
            System.arraycopy(TileMap.objectData, n8, mapData.extraData, 0, n9 * 6);
            // store positions relative to the cell
            for (int j = 0; j < mapData.extraData.length; j += 6) {
                // Example with tileWidth = 20: an area position of 45 is stored as 5.
                mapData.extraData[j] = (byte) ((mapData.extraData[j] & 0xFF) % tileWidth);
                mapData.extraData[j + 1] = (byte) ((mapData.extraData[j + 1] & 0xFF) % tileHeight);
            }
        }
        mapData.level = n;
        return mapData;
    }

    /**
     * Moves the entries of cell n into cell n2. A difference of ±1 moves them along the second
     * axis by tileHeight. A difference of ±3 moves them along the first axis by tileWidth. Any
     * other difference leaves them in place. Example with tileWidth = tileHeight = 20: an entry at
     * (5, 25) lies in cell 0 * 3 + 1 = 1, and moving it to cell 2 gives (5, 45).
     */
    private static void moveEdgeEntries(final int n, final int n2) {
        for (int i = 0; TileMap.objectData != null && i < TileMap.objectData.length; i += 6) {
            if ((TileMap.objectData[i] & 0xFF) / tileWidth * 3 + (TileMap.objectData[i + 1] & 0xFF) / tileHeight == n) {
                if (Math.abs(n2 - n) == 1) {
                    TileMap.objectData[i + 1] = (byte)((TileMap.objectData[i + 1] & 0xFF) + tileHeight * (n2 - n));
                }
                else if (Math.abs(n2 - n) == 3) {
                    TileMap.objectData[i] = (byte)((TileMap.objectData[i] & 0xFF) + tileWidth * ((n2 - n) / 3));
                }
            }
        }
    }

    /**
     * Relies on all entries of one cell forming a single contiguous run. The run is cut out by its
     * first offset and its count. If the run covers the whole array, the array becomes null. If no
     * entry matches, the array is left unchanged.
     */
    private static void removeEdgeEntries(final byte b) {
        if (TileMap.objectData != null) {
            int n = 0;
            int n2 = 0;
            for (int length = TileMap.objectData.length, i = 0; i < length; i += 6) {
                if ((TileMap.objectData[i] & 0xFF) / tileWidth * 3 + (TileMap.objectData[i + 1] & 0xFF) / tileHeight == b) {
                    if (n2 == 0) {
                        n = i;
                    }
                    ++n2;
                }
            }
            if (n + n2 * 6 == TileMap.objectData.length) {
                if (n == 0) {
                    TileMap.objectData = null;
                    return;
                }
                final byte[] extraData = new byte[TileMap.objectData.length - n2 * 6];
                System.arraycopy(TileMap.objectData, 0, extraData, 0, n);
                TileMap.objectData = extraData;
            }
            else if (n + n2 * 6 < TileMap.objectData.length && n2 > 0) {
                final byte[] extraData2 = new byte[TileMap.objectData.length - n2 * 6];
                System.arraycopy(TileMap.objectData, 0, extraData2, 0, n);
                System.arraycopy(TileMap.objectData, n + n2 * 6, extraData2, n, TileMap.objectData.length - (n + n2 * 6));
                TileMap.objectData = extraData2;
            }
        }
    }

    // Entries are 6 bytes each: row, column, two further bytes and a 16-bit id.
    public static void addEdgeEntries(final byte b, final byte[] array) {
        if (array != null) {
            if (TileMap.objectData == null) {
                TileMap.objectData = new byte[array.length];
                for (int length = array.length, i = 0; i < length; i += 6) {
                    // Turns cell-relative positions into area positions. Example with tileWidth =
                    // tileHeight = 20 and b = 5: 20 is added to the first coordinate and 40 to the
                    // second. Positions are read back unsigned, so they stay valid only while the
                    // area is at most 256 tiles along each axis.
                    TileMap.objectData[i] = (byte)(array[i] + b / 3 * tileWidth);
                    TileMap.objectData[i + 1] = (byte)(array[i + 1] + b % 3 * tileHeight);
                    TileMap.objectData[i + 2] = array[i + 2];
                    TileMap.objectData[i + 3] = array[i + 3];
                    TileMap.objectData[i + 4] = array[i + 4];
                    TileMap.objectData[i + 5] = array[i + 5];
                }
            }
            else {
                final int length2 = TileMap.objectData.length;
                final int length3 = array.length;
                final byte[] extraData = new byte[length2 + length3];
                System.arraycopy(TileMap.objectData, 0, extraData, 0, length2);
                for (int j = 0; j < length3; j += 6) {
                    extraData[length2 + j] = (byte)(array[j] + b / 3 * tileWidth);
                    extraData[length2 + j + 1] = (byte)(array[j + 1] + b % 3 * tileHeight);
                    extraData[length2 + j + 2] = array[j + 2];
                    extraData[length2 + j + 3] = array[j + 3];
                    extraData[length2 + j + 4] = array[j + 4];
                    extraData[length2 + j + 5] = array[j + 5];
                }
                TileMap.objectData = extraData;
            }
        }
    }

    public final void resetMap() {
        // Clears pendingIds, then marks every id found on the area and in the extra entries.
        for (int i = 0; i < TileMap.visitedTiles.length; ++i) {
            TileMap.visitedTiles[i] = -1;
        }
        for (int j = 0; j < this.areaWidth; ++j) {
            for (int k = 0; k < this.areaHeight; ++k) {
                TileMap.preloadTileImages(TileMap.getTileId(j, k));
            }
        }
        int n = 0;
        while (TileMap.objectData != null && n < TileMap.objectData.length) {
            final short n2;
            TileMap.preloadTileImages(n2 = (short)(((TileMap.objectData[n + 4] & 0xFF) << 8) + (TileMap.objectData[n + 5] & 0xFF)));
            n += 6;
        }
    }

    private MapData findUnit(final short n) {
        for (int i = 0; i < this.units.size(); ++i) {
            final MapData mapData;
            if ((mapData = (MapData) this.units.elementAt(i)).level == n) {
                return mapData;
            }
        }
        return null;
    }

    /**
     * A null array counts as empty, so every value is reported as absent.
     */
    public static boolean isNotIn(final short n, final short[] array) {
        if (array == null) {
            return true;
        }
        for (final short n2 : array) {
            if (n2 == n) {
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
        final short n;
        int n2;
        // Corners are tested before edges. Otherwise a corner cell would match an edge test and
        // leave one of its off-level cells marked valid.
        if ((n = this.cellIds[4]) == 0) {
            n2 = 0;
        }
        else if (n == TileMap.mapGrid.cellColumns - 1) {
            n2 = 2;
        }
        else if (n == (TileMap.mapGrid.cellRows - 1) * TileMap.mapGrid.cellColumns) {
            n2 = 6;
        }
        else if (n == TileMap.mapGrid.cellRows * TileMap.mapGrid.cellColumns - 1) {
            n2 = 8;
        }
        else if (n > 0 && n < TileMap.mapGrid.cellColumns - 1) {
            n2 = 1;
        }
        else if ((n + 1) % TileMap.mapGrid.cellColumns == 0) {
            n2 = 5;
        }
        else if (n < TileMap.mapGrid.cellRows * TileMap.mapGrid.cellColumns - 1 && n > (TileMap.mapGrid.cellRows - 1) * TileMap.mapGrid.cellColumns) {
            n2 = 7;
        }
        else if (n % TileMap.mapGrid.cellColumns == 0) {
            n2 = 3;
        }
        else {
            n2 = 4;
        }
        for (int length = this.adjacentCells[n2].length, j = 0; j < length; ++j) {
            this.cellIds[this.adjacentCells[n2][j]] = -1;
        }
        // cellCount keeps growing across calls and is not reset here.
        if (this.countingCells) {
            for (int k = 0; k < 9; ++k) {
                if (this.cellIds[k] != -1) {
                    ++this.cellCount;
                }
            }
        }
        // A unit is visible only if its level cell is one of the nine. Its area position then
        // comes from cellX and cellY, and otherwise the position is (-1, -1).
        for (int length2 = TileMap.mapGrid.activeMarkers.length, l = 0; l < length2; ++l) {
            TileMap.mapGrid.markerFlags[l] = false;
            TileMap.markerPositions[l][0] = -1;
            TileMap.markerPositions[l][1] = -1;
            for (byte b = 0; b < 9; ++b) {
                if (this.cellIds[b] == TileMap.mapGrid.activeMarkers[l]) {
                    TileMap.mapGrid.markerFlags[l] = true;
                    TileMap.markerPositions[l][0] = cellX(TileMap.mapGrid.exits[l][0], b);
                    TileMap.markerPositions[l][1] = cellY(TileMap.mapGrid.exits[l][1], b);
                    break;
                }
            }
        }
    }

    /**
     * Example with tileWidth = 20: tile 45 in window cell 7 maps to 2 * 20 + 45 % 20 = 45.
     */
    public static short cellX(final int n, final byte b) {
        return (short)(b / 3 * tileWidth + n % tileWidth);
    }

    public static short cellY(final int n, final byte b) {
        return (short)(b % 3 * tileHeight + n % tileHeight);
    }

    /**
     * Returns -1 when the level cell is not in the window.
     */
    public final byte indexOfCell(final short n) {
        for (byte b = 0; b < 9; ++b) {
            if (this.cellIds[b] == n) {
                return b;
            }
        }
        return -1;
    }
}
