package unnamed;

/**
 * Stand-in for the map and skill-table cipher. The game hides this data from a reader; no decoder
 * is written here. decrypt hands the bytes on unchanged, so the game server stand-in sends maps
 * and skill tables plain.
 */
public final class Crypt {
    public byte[] decrypt(byte[] data) {
        return data;
    }
}
