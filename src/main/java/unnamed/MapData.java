package unnamed;

final class MapData {
    public int cellId;
    public short[][] tiles;
    public byte[][] flags;
    public byte[] objects;

    /**
     * The tile and flag grids are always 60 by 60. objects starts null.
     */
    MapData(final CellWindow window) {
        tiles = new short[60][60];
        flags = new byte[60][60];
        objects = null;
    }
}
