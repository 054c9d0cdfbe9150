package unnamed;

/**
 * One node of the A* search in TileMap.findPath. The id is the tile's first index times
 * TileMap.mapHeight plus its second index (tileY * mapHeight + tileX in MapActor's terms), and
 * parent links lead back towards the start.
 */
public final class PathNode {
    public int id;
    public int cost;
    public int heuristic;
    public int total;
    public PathNode parent;

    public PathNode(int id, int cost, int heuristic) {
        this.id = id;
        this.cost = cost;
        this.heuristic = heuristic;
        this.total = cost + heuristic;
    }
}
