package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.DataLoader;
import unnamed.MapActor;
import unnamed.SpriteRenderer;
import unnamed.SpriteSheet;

/**
 * The game's sprite renderer (the one BaseCanvas.setSprites receives): items from 800 are the
 * images "&lt;n&gt;.png" of the pak loadPack reads (item 800 + n), and shapes are role figures drawn
 * from their appearance parts. Its statics load images and texts, keep records and hold the
 * tables the menus and the hot-key bar read.
 */
public class ImageBank extends SpriteRenderer {
    /** Item 800 + n; null where the pak has no image. */
    private static SpriteSheet[] items = new SpriteSheet[0];

    /** Texts by id (getText); the menus and the skill types name their entries by these ids. */
    private static final String[] texts = {
            "", "确定", "返回", "退出", "请稍候...", "连接中...", "", "", "", "",
            "登录游戏", "快速登录", "游戏帮助", "关于游戏", "更多游戏", "网络设置", "绑定账号", "充值", "退出游戏", "公告",
            "物理", " 剩余点数:", "法术", "辅助", "被动", "", "", "", "", ""};

    /** Main menu entries (text ids) per login mode: China Mobile, Telecom, kznet, other. */
    public static final short[] menuItemsZw = {10, 11, 12, 14, 13, 18};
    public static final short[] menuItemsDx = {10, 11, 12, 15, 13, 18};
    public static final short[] menuItemsKznet = {10, 12, 13, 18};
    public static final short[] menuItemsDefault = {10, 11, 12, 15, 16, 17, 19, 13, 18};
    /** The menu ids GameScreen.handleMenuSelection runs for the entries above. */
    public static final short[] menuIdsMobile = {0, 59, 1, 55, 2, 3};
    public static final short[] menuIdsTelecom = {0, 59, 1, 56, 2, 3};
    public static final short[] menuIdsKznet = {0, 1, 2, 3};
    public static final short[] menuIdsDefault = {0, 59, 1, 56, 57, 54, 53, 2, 3};

    /** Skill type names (text ids) by skill type index. */
    public static final short[] typeNames = {20, 22, 23, 24};

    /** Loading-screen tips, read with loadText. */
    public static final String[] tipFiles = {"/tip/0.txt", "/tip/1.txt", "/tip/2.txt"};

    /** Built-in hot-key actions 50..79: slot code, icon item, name, description. */
    public static final String[][] itemTable = DataLoader.itemTable;

    /**
     * Colours of the settings buttons by value: rows 0..3 for bytes 0..3 (theme, board, sound, log
     * mode), 4 the on/off switches (0 on, 1 off), 5 the log rows (byte 11, 0..4), 6 byte 20 (0 on).
     */
    public static final int[][] colorTable = {
            {0x4f5bc3, 0xc29a47, 0x477cd5, 0x757575, 0xc72725},
            {0x2222aa, 0x22aa22, 0xaa2222, 0x888888, 0x444444},
            {0x888888, 0x22aa22, 0x22aa22, 0x22aa22, 0x22aa22},
            {0x2222aa, 0x22aa22, 0xaa2222, 0x888888, 0x444444},
            {0x22aa22, 0x888888},
            {0x888888, 0x22aa22, 0x22aa22, 0x22aa22, 0x22aa22},
            {0x22aa22, 0x888888}};

    /** Default hot-key layouts, 3 pages of 9 slot codes ("2:&lt;action&gt;", "-1:-1" for empty). */
    public static final String[][] keyLayout = {
            {"2:52", "2:56", "2:55", "2:70", "2:64", "2:69", "2:71", "2:58", "2:79"},
            {"2:50", "2:51", "2:53", "2:57", "2:73", "2:60", "2:61", "2:62", "2:63"},
            {"2:74", "2:75", "2:76", "2:77", "2:78", "-1:-1", "-1:-1", "-1:-1", "-1:-1"}};
    public static final String[][] touchLayout = {
            {"2:52", "2:56", "2:55", "2:70", "2:64", "2:69", "2:71", "2:58", "2:79"},
            {"2:50", "2:51", "2:53", "2:57", "2:73", "2:60", "2:61", "2:62", "2:63"},
            {"2:65", "2:66", "2:67", "2:68", "2:74", "2:75", "2:76", "2:77", "2:78"}};

    public void drawSprite(Graphics g, int index, int x, int y, int transform) {
        if (index >= 0 && index < items.length && items[index] != null) {
            items[index].drawFrame(g, x, y, 0, transform);
        }
    }

    public int getItemWidth(int index) {
        return index >= 0 && index < items.length && items[index] != null ? items[index].tileWidth : 0;
    }

    public int getItemHeight(int index) {
        return index >= 0 && index < items.length && items[index] != null ? items[index].tileHeight : 0;
    }

    public void paintShape(Graphics g, short[] shape, int x, int y, int width, int height, int flags) {
        MapActor.drawAnimated(g, shape, x, y, width, height);
    }

    public int shapeWidth(short[] shape) {
        return MapActor.currentFrameWidth(shape);
    }

    public int shapeHeight(short[] shape) {
        return MapActor.currentFrameHeight(shape);
    }

    /** Reads pak name and takes its images "&lt;n&gt;.png" as items 800 + n. */
    public static void loadPack(String name) {
        SpriteRenderer.loadPak(name);
        if (packNames == null) {
            return;
        }
        int count = 0;
        for (int i = 0; i < packNames.length; i++) {
            count = Math.max(count, itemNumber(packNames[i]) + 1);
        }
        SpriteSheet[] loaded = new SpriteSheet[count];
        for (int i = 0; i < packNames.length; i++) {
            int n = itemNumber(packNames[i]);
            if (n >= 0) {
                loaded[n] = new SpriteSheet(SpriteRenderer.loadImage(packNames[i]));
            }
        }
        items = loaded;
    }

    private static int itemNumber(String name) {
        try {
            return name.endsWith(".png") ? Integer.parseInt(name.substring(0, name.length() - 4)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static Image loadImage(String path) {
        return DataLoader.loadImage(path);
    }

    /** Reads a form or template text resource (see DataLoader.readTextResource). */
    public static String loadText(String path) {
        return DataLoader.readTextResource(path);
    }

    public static String getText(int id) {
        return texts[id];
    }

    public static String[] getTexts(short[] ids) {
        String[] result = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = texts[ids[i]];
        }
        return result;
    }

    public static void drawText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
        DataLoader.drawText(g, text, x, y, outlineColor, color, anchor);
    }

    public static int randomInt(int bound) {
        return DataLoader.randomInt(bound);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static int isqrt(int square) {
        return DataLoader.distance(square);
    }

    /** Splits text at every separator; "a,,b" gives "a", "", "b". No text gives null (loadSkillLayout: no saved layout). */
    public static String[] split(String text, char separator) {
        if (text == null) {
            return null;
        }
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            parts[n] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    public static String join(String[] parts, char separator) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(parts[i]);
        }
        return text.toString();
    }

    /** A role's slot number, stored as text in its role list entry. */
    public static byte parseSlot(String text) {
        return Byte.parseByte(text.trim());
    }

    /** Replaces record store name with one record per value, as UTF-8. */
    public static void save(String[] values, String name) {
        try {
            byte[][] records = new byte[values.length][];
            for (int i = 0; i < values.length; i++) {
                records[i] = values[i].getBytes("UTF-8");
            }
            write(name, records);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Replaces record store name with the one record data. */
    public static void save(byte[] data, String name) {
        write(name, new byte[][]{data});
    }

    private static void write(String name, byte[][] records) {
        removeRecord(name);
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                store.addRecord(records[i], 0, records[i].length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The first count records of store name as UTF-8 strings; null when it has fewer or is missing. */
    public static String[] readStrings(String name, int count) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (store.getNumRecords() < count) {
                    return null;
                }
                String[] values = new String[count];
                for (int i = 0; i < count; i++) {
                    values[i] = new String(store.getRecord(i + 1), "UTF-8");
                }
                return values;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The first record of store name; null when it is missing or empty. */
    public static byte[] readBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void removeRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
