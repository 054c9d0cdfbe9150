package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static loading and drawing helpers: resource images and texts, the readers of the .dat tables,
 * the appearance strings, random numbers, integer square roots and outlined text.
 * <p>
 * The .dat files are plain DataInputStream data, big-endian:
 * <ul>
 * <li>vector files (tile1/frame1/motion1/sort1, tile2/frame2/motion2, tile&lt;id&gt;/frame&lt;id&gt;/motion&lt;id&gt;)
 * and the short tables (tile, frame, motion, sort, npcData): short count, then per entry short n and
 * n shorts. Server messages 0x0C001002 and 0x07001008 carry the vector sets in the same form.</li>
 * <li>byte arrays (spell, skillId): short n, then n bytes.</li>
 * <li>byte tables (eg): short count, then per entry short n and n bytes.</li>
 * <li>equip: short groups, then per group a byte table as above.</li>
 * </ul>
 */
public final class DataLoader {
    private static final Random random = new Random();

    /** Display modes cycled by hot-key actions: [0] icon items, [1] the names shown in the log. */
    public static final String[][] modeIcons = {
            {"72", "73", "74", "75", "76", "77", "78"},
            {"显示全部", "隐藏名字", "隐藏宠物", "只显示背包物品", "只显示队友", "只显示队友", "只显示队友"}};

    /**
     * The built-in hot-key actions 50..79, row id - 50: slot code, icon item, name, description.
     */
    public static final String[][] itemTable = new String[30][];

    static {
        String[] names = {"交易", "好友", "背包", "坐下", "功能54", "任务", "技能", "邮件", "显示模式", "功能59",
                "攻击模式一", "攻击模式二", "攻击模式三", "切换", "拾取", "向上", "向下", "向左", "向右", "选择目标",
                "组队", "下一目标", "选择队友", "排行", "宠物攻击", "宠物跟随", "宠物技能", "宠物休息", "宠物召回", "关闭提示"};
        for (int i = 0; i < 30; i++) {
            itemTable[i] = new String[]{"2:" + (50 + i), Integer.toString(100 + i), names[i], names[i]};
        }
    }

    /** Loads an image resource such as "/chest.png"; null when it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a text resource (form or template): a 4-byte length, then the text as UTF-8 with every
     * byte inverted, as GameScreen.openResourceStream reads the forms. Null when it is missing.
     */
    public static String readTextResource(String path) {
        InputStream in = DataLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            new DataInputStream(in).readInt();
            int c;
            while ((c = SpriteRenderer.readUtfChar(in)) != -1) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /** Draws text in color over a one-pixel outline in outlineColor. */
    public static void drawText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
        if (text == null) {
            return;
        }
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Integer square root, used on squared distances. */
    public static int distance(int square) {
        if (square <= 0) {
            return 0;
        }
        int root = (int) Math.sqrt(square);
        while (root * root > square) {
            root--;
        }
        while ((root + 1) * (root + 1) <= square) {
            root++;
        }
        return root;
    }

    /** A random int from 0 to bound - 1. */
    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Parses an appearance string, comma-separated shorts such as "1,0,2,50". */
    public static short[] loadSpriteRow(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                count++;
            }
        }
        short[] row = new short[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            row[n] = Short.parseShort(text.substring(start, end).trim());
            start = end + 1;
        }
        return row;
    }

    /** Makes a freshly created offscreen image ready to draw into: filled with argb unless alpha is 0. */
    public static Image prepareImage(Image image, int argb) {
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        return image;
    }

    private static DataInputStream open(String path) {
        InputStream in = DataLoader.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static byte[] readByteRow(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }

    /** Appends the stream's short[] entries to vector (a new one when null) and returns it. */
    private static Vector readVector(DataInputStream in, Vector vector) throws IOException {
        if (vector == null) {
            vector = new Vector();
        }
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            vector.addElement(readShorts(in));
        }
        return vector;
    }

    private static Vector readVector(String path, Vector vector) {
        DataInputStream in = open(path);
        try {
            vector = readVector(in, vector);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vector;
    }

    /** Tiles: {srcX, srcY, width << 8 | height} per entry. */
    public static Vector loadTileVectors(String path, Vector vector) {
        return readVector(path, vector);
    }

    public static Vector loadTileVectors(DataInputStream in, Vector vector) throws IOException {
        return readVector(in, vector);
    }

    /** Frames: {tile << 6 | flip << 3 | rotation, offsetX, offsetY} per part. */
    public static Vector loadFrameVectors(String path, Vector vector) {
        return readVector(path, vector);
    }

    public static Vector loadFrameVectors(DataInputStream in, Vector vector) throws IOException {
        return readVector(in, vector);
    }

    /** Motions: the frame ids of one animation. */
    public static Vector loadMotionVectors(String path, Vector vector) {
        return readVector(path, vector);
    }

    public static Vector loadMotionVectors(DataInputStream in, Vector vector) throws IOException {
        return readVector(in, vector);
    }

    /** Sort tables: per model, the motion id of each animation * 3 + facing row. */
    public static Vector loadSortTable(String path, Vector vector) {
        return readVector(path, vector);
    }

    public static Vector loadSortTable(DataInputStream in, Vector vector) throws IOException {
        return readVector(in, vector);
    }

    private static short[][] readShortTable(String path) {
        DataInputStream in = open(path);
        try {
            short[][] table = new short[in.readShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readShorts(in);
            }
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Role tiles: {srcX, srcY, width << 8 | height, anchorX << 8 | anchorY} per variant. */
    public static short[][] readTileTable(String path) {
        return readShortTable(path);
    }

    /** Role frames: {tile << 6 | flip << 4 | rotation, offsetX, offsetY} per part. */
    public static short[][] readFrameTable(String path) {
        return readShortTable(path);
    }

    public static short[][] readMotionTable(String path) {
        return readShortTable(path);
    }

    public static short[][] readSortTable(String path) {
        return readShortTable(path);
    }

    /** Appearance parts of the NPCs with ids from 1000. */
    public static short[][] readNpcTable(String path) {
        return readShortTable(path);
    }

    public static byte[] loadBytes(String path) {
        DataInputStream in = open(path);
        try {
            byte[] values = readByteRow(in);
            in.close();
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[][] readByteTable(DataInputStream in) throws IOException {
        byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readByteRow(in);
        }
        return table;
    }

    public static byte[][] readByteTable(String path) {
        DataInputStream in = open(path);
        try {
            byte[][] table = readByteTable(in);
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** equip[group][equipment][slotPart] = the variant index, -1 hides the part. */
    public static byte[][][] readEquipTable(String path) {
        DataInputStream in = open(path);
        try {
            byte[][][] table = new byte[in.readShort()][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readByteTable(in);
            }
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws frame of frames, built from the tiles of image, with its origin at x, y; mirror flips
     * it about the origin. The parts are laid out as in MapActor's NPC frames.
     */
    public static void drawFrame(Graphics g, Image image, Vector frames, short frame, Vector tiles, int x, int y, boolean mirror) {
        int[][] transforms = {{0, SpriteRenderer.ROTATE_270, SpriteRenderer.ROTATE_180, SpriteRenderer.ROTATE_90},
                {SpriteRenderer.FLIP_HORIZONTAL, SpriteRenderer.FLIP_VERTICAL_ROTATE_90, SpriteRenderer.FLIP_VERTICAL, SpriteRenderer.MIRROR_ROTATE_90}};
        short[] parts = (short[]) frames.elementAt(frame);
        for (int p = 0; p < parts.length / 3; p++) {
            short tile = (short) (parts[p * 3] >> 6);
            if (tile == -1) {
                return;
            }
            boolean flip = (parts[p * 3] & 0x3f) >> 3 == 1;
            byte rotation = (byte) (parts[p * 3] & 7);
            short[] source = (short[]) tiles.elementAt(tile);
            int width = source[2] >> 8 & 255;
            int height = source[2] & 255;
            int offsetX = parts[p * 3 + 1];
            int spanX = width;
            int spanY = height;
            if (rotation == 1 || rotation == 3) {
                spanX = height;
                spanY = width;
            }
            if (mirror) {
                flip = !flip;
                offsetX = -offsetX;
                rotation = (byte) ((4 - rotation) % 4);
            }
            int adjustX = flip ? spanX : 0;
            int adjustY = 0;
            switch (rotation) {
                case 1:
                    adjustX = spanX;
                    adjustY = mirror ? spanY : 0;
                    break;
                case 2:
                    adjustY = spanY;
                    adjustX = mirror ? 0 : spanX;
                    break;
                case 3:
                    adjustX = 0;
                    if (!mirror) {
                        adjustY = spanY;
                    }
                    break;
                default:
                    break;
            }
            SpriteRenderer.drawImageTransformed(g, image, source[0], source[1], width, height, transforms[flip ? 1 : 0][rotation],
                    x + offsetX - adjustX, y + parts[p * 3 + 2] - adjustY, 20);
        }
    }
}
