package unnamed;

final class MapData {
    public int level;
    public short[][] tiles;
    public byte[][] attributes;
    public byte[] extraData;

    /**
     * The tile and attribute grids are always 60 by 60. extraData starts null.
     */
    MapData(final CellWindow window) {
        tiles = new short[60][60];
        attributes = new byte[60][60];
        extraData = null;
    }
}
