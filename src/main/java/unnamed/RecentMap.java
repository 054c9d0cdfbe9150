package unnamed;

/**
 * A map kept in TileMap.recentMaps: its id, its background colour and the map bytes as they
 * arrived, ready to be passed to TileMap.loadMap again.
 */
public final class RecentMap {
    public String name;
    public int color;
    public byte[] data;
}
