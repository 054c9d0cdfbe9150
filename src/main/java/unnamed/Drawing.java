package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameScreen;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base node of the UI tree built from markup. Bounds start at Short.MIN_VALUE as an unset marker,
 * and -1 marks an absent parse depth, colour or user key.
 */
public abstract class Drawing
{
    /**
     * One palette of packed 0xRRGGBB ints per row, selected by themeIndex. The default of 2 picks
     * the third row. All rows are the same length, so an entry index is valid in every theme.
     */
    public static final int[][] themeColors;
    public static byte themeIndex;
    public short left;
    public short top;
    public short width;
    public short height;
    short innerX;
    short innerY;
    short innerWidth;
    short innerHeight;
    boolean visible;
    String name;
    Drawing parent;
    String id;
    public String text;
    public boolean tooltipAlways;
    short[][] hitBoxes;
    public int bgColor;
    public byte userKey1;
    public byte userKey2;
    public String userKeyScript1;
    public String tooltip;
    /** Script of the second user-defined key (udk2_s); userKeyScript1 holds the first. */
    public String userKeyScript2;
    /** Parse depth of the element's start tag, -1 when not parsed. */
    int parseDepth = -1;
    int group;
    
    static {
        Drawing.themeIndex = 2;
        themeColors = new int[][] { { 10512063, 6829475, 9782440, 15920039, 9920186, 7552936, 11493868, 3147832, 0, 13500897, 12539291, 5177411, 13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978, 3411244, 8612215, 13352183, 13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475, 10512063, 6829475, 6829475, 8612215, 15007615, 10011392, 15309567 }, { 12752711, 6898471, 11567417, 15855014, 11700033, 7556394, 11045975, 5846820, 2424832, 16747520, 16753924, 6952704, 13476352, 16711541, 3679745, 16306811, 12752711, 6898471, 11567417, 9790787, 6371893, 8613906, 16306811, 16306811, 13869362, 9463589, 13869362, 13869362, 9463589, 6898471, 6898471, 12752711, 6898471, 6898471, 8613906, 16774271, 13943808, 13869362 }, { 4685013, 2241397, 5073055, 15789221, 4090300, 2572676, 3766967, 11617, 466746, 3970283, 5607615, 16383574, 13476352, 16711541, 3679745, 10273791, 4685013, 2241397, 5073055, 4085410, 2766192, 2844079, 10273791, 10081535, 6855165, 4482261, 6855165, 6855165, 4482261, 2241397, 2241397, 4685013, 2241397, 2241397, 2844079, 16449283, 16764730, 6855165 }, { 7697781, 4605510, 4473924, 15723687, 7697781, 4605510, 5723735, 2434841, 2236962, 4605510, 8424596, 16763199, 13476352, 16711541, 3679745, 9800057, 7697781, 4605510, 4473924, 7041902, 1251092, 6905935, 10263708, 10263708, 9473678, 6447714, 9473678, 9473678, 6447714, 4605510, 4605510, 7697781, 4605510, 4605510, 6905935, 11723263, 3385562, 9473678 }, { 13051685, 5706772, 5706772, 16777215, 13051685, 5706772, 9839909, 6115133, 0, 14992896, 13553358, 16753944, 13476352, 16711541, 3679745, 15456512, 12890439, 8680046, 10521949, 6963763, 6180160, 8876052, 15456512, 16770388, 14331970, 10648366, 12890440, 13208105, 6511127, 8217426, 6963763, 12890695, 8680046, 8152146, 8876052, 16774271, 13943808, 15122270 }, { 10512063, 6829475, 9069179, 15920039, 9920186, 7552936, 11493868, 3147832, 0, 13500897, 8747171, 5177411, 13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978, 3411244, 8612215, 13352183, 13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475, 10512063, 6829475, 6829475, 8612215, 15007615, 10011392, 15309567 } };
    }
    
    {
        left = Short.MIN_VALUE;
        top = Short.MIN_VALUE;
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
        innerX = Short.MIN_VALUE;
        innerY = Short.MIN_VALUE;
        innerWidth = Short.MIN_VALUE;
        innerHeight = Short.MIN_VALUE;
        visible = true;
        name = null;
        parent = null;
        id = null;
        text = null;
        tooltipAlways = false;
        bgColor = -1;
        userKey1 = -1;
        userKey2 = -1;
    }
    
    public abstract TextMetrics render(final Graphics g, final TextMetrics fm);
    
    public void tick() {
    }
    
    public void activate() {
    }
    
    public void onPointerPressed(final int x, final int y) {
    }
    
    public void onPointerReleased(final int x, final int y) {
    }
    
    public void onPointerDragged(final int x, final int y) {
    }
    
    public boolean contains(final int x, final int y) {
        return false;
    }
    
    public void load(final Parser parser) {
    }
    
    public boolean hasCommand() {
        return false;
    }
    
    /** Frees what the node holds (named sprites) when its page closes. */
    public void release() {
    }
    
    /**
     * Advances the parser until it sits on the END_TAG of the given name, the same event load()
     * requires after an element's content.
     */
    public static void skipUntil(final Parser parser, final String name) {
        while (!name.equals(parser.getName()) || parser.getEventType() != Parser.END_TAG) {
            parser.next();
        }
    }
    
    /**
     * Walks to the root of the parent chain. The root must be a FormPage, or the cast throws
     * ClassCastException.
     */
    public final FormPage getForm() {
        Drawing parent;
        for (parent = this; parent.parent != null; parent = parent.parent) {}
        return (FormPage)parent;
    }
    
    public final void setId(final String id) {
        this.id = id;
    }
    
    public final String getId() {
        return this.id;
    }
    
    public void onScroll(final int n) {
    }
    
    public int getPicIndex() {
        return -1;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public Drawing findByName(final String name) {
        if (this.name != null && this.name.equals(name)) {
            return this;
        }
        return null;
    }
    
    /**
     * Delegates upward until some ancestor answers. The root returns null.
     */
    public Drawing findNeighbor(final Drawing item, final byte direction) {
        if (this.parent != null) {
            return this.parent.findNeighbor(item, direction);
        }
        return null;
    }
    
    public final void loadName(final Parser parser) {
        this.name = parser.getAttributeValue(null, "nm");
    }
    
    /**
     * The stream must hold exactly one element named expectedName followed by end of document. The
     * stream is closed whether parsing succeeds or fails.
     */
    public final void load(final InputStream inputStream, final String expectedName) throws IOException, XmlPullParserException {
        try {
            final Parser parser = new Parser();
            parser.setInput(inputStream, "UTF-8");
            parser.next();
            parser.require(Parser.START_TAG, null, expectedName);
            this.load(parser);
            parser.require(Parser.END_TAG, null, expectedName);
            parser.next();
            parser.require(Parser.END_DOCUMENT, null, null);
        }
        finally {
            inputStream.close();
        }
    }
    
    /**
     * Splits text into lines no wider than maxWidth pixels in font. null or empty input yields one
     * empty line.
     */
    public static String[] wrapText(final String text, final int maxWidth, final Font font) {
        if (text != null && !"".equals(text)) {
            final Vector vector = new Vector();
            int lineStart = 0;
            final int length = text.length();
            String line = null;
            int end;
            do {
                end = lineStart;
                // a backtick forces a line break
                final int forcedBreak = text.indexOf(96, end);
                boolean lineDone;
                do {
                    final int lastEnd = end;
                    final String previous = line;
                    end = findBreak(text, end);
                    // Grows the candidate line one break point at a time, never past the next
                    // forced break.
                    if (forcedBreak >= 0 && forcedBreak < end) {
                        end = forcedBreak;
                    }
                    line = text.substring(lineStart, end).trim();
                    if (font.stringWidth(line) > maxWidth) {
                        // If even the first word is too wide, it is cut to the longest prefix
                        // strictly narrower than maxWidth. If no prefix fits, the whole word is kept
                        // over-wide.
                        if (lastEnd == lineStart) {
                            for (int j = line.length() - 1; j > 0; --j) {
                                final String shorter = line.substring(0, j);
                                if (font.stringWidth(shorter) < maxWidth) {
                                    end = lastEnd + j;
                                    line = shorter;
                                    break;
                                }
                            }
                        }
                        else {
                            // Otherwise it falls back to the last candidate that fit, and the next
                            // line starts there.
                            end = lastEnd;
                            line = previous;
                        }
                        lineDone = true;
                    }
                    else if (end == forcedBreak) {
                        lineDone = true;
                        ++end;
                    }
                    else {
                        lineDone = false;
                    }
                } while (!lineDone && end < length);
                vector.addElement(line);
                lineStart = end;
            } while (end < length);
            final String[] lines = new String[vector.size()];
            vector.copyInto(lines);
            return lines;
        }
        return new String[] { "" };
    }
    
    /**
     * Returns the end of the next word from start, including its trailing space, or the string end.
     * CJK characters break individually, so a break is returned just before the first CJK
     * character found.
     */
    private static int findBreak(final String text, int start) {
        if (isCjk(text.charAt(start))) {
            return start + 1;
        }
        int space;
        while ((space = text.indexOf('\u0020', start)) == 0) {
            ++start;
        }
        int end = space;
        if (space == -1) {
            end = text.length();
        }
        else {
            ++end;
        }
        for (int i = start + 1; i < end; ++i) {
            if (isCjk(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }
    
    /**
     * Draws a speech bubble at (x,y) with size width x height, then the lines of text inside.
     * tailSide == 0 puts a 7 px tail below the bottom centre, and any other value puts it on the right edge at
     * mid-height. For box (10,20,60,30) with tailSide == 0, the tail is (39,51),(46,51),(39,58).
     */
    public static void drawBubble(final Graphics graphics, final String[] lines, final int width, final int height, final int x, final int y, final byte tailSide) {
        final int x1 = (tailSide == 0) ? (x + (width >> 1) - 1) : (x + width);
        final int y1 = (tailSide == 0) ? (y + height + 1) : (y + (height >> 1) - 1);
        final int x2 = (tailSide == 0) ? (x1 + 7) : x1;
        final int y2 = (tailSide == 0) ? y1 : (y1 + 7);
        final int x3 = (tailSide == 0) ? x1 : (x1 + 7);
        final int y3 = (tailSide == 0) ? (y1 + 7) : y1;
        graphics.setColor(16765031);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(16765031);
        if (tailSide == 0) {
            // A slightly smaller triangle in the bubble colour covers the black one, leaving only
            // its outline.
            graphics.fillTriangle(x1 + 1, y1 - 1, x2 - 1, y2 - 1, x3 + 1, y3 - 2);
        }
        else {
            graphics.fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 - 1, x3 - 2, y3 + 1);
        }
        graphics.setColor(349796);
        for (int length = lines.length, i = 0; i < length; ++i) {
            // Anchor 20 is TOP|LEFT. Lines are inset 2 px and spaced by GameScreen.fontHeight.
            graphics.drawString(lines[i], x + 2, y + 2 + i * GameScreen.fontHeight, 20);
        }
    }
    
    /**
     * True for U+2E80..U+ABFF, U+F900..U+FAFF and U+FF00..U+FFDF.
     */
    private static boolean isCjk(final int c) {
        return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
    }
    
    /**
     * Linear blend from colour from to colour to at step of steps, per channel. Steps 0 and steps return
     * the end colours exactly. Otherwise steps must be non-zero. Steps outside 0..steps are clamped per
     * channel, and alpha is dropped. Blending 0x000000 to 0xFF0000 at 1/4 gives red 255*1/4 = 63,
     * truncated.
     */
    public static int blendColor(final int from, final int to, final int step, final int steps) {
        if (step == 0) {
            return from;
        }
        if (step == steps) {
            return to;
        }
        final int fromRed = from >> 16 & 0xFF;
        final int fromGreen = from >> 8 & 0xFF;
        final int fromBlue = from & 0xFF;
        final int toRed = to >> 16 & 0xFF;
        final int toGreen = to >> 8 & 0xFF;
        final int toBlue = to & 0xFF;
        int red;
        if ((red = fromRed + (toRed - fromRed) * step / steps) > 255) {
            red = 255;
        }
        else if (red < 0) {
            red = 0;
        }
        int green;
        if ((green = fromGreen + (toGreen - fromGreen) * step / steps) > 255) {
            green = 255;
        }
        else if (green < 0) {
            green = 0;
        }
        int blue;
        if ((blue = fromBlue + (toBlue - fromBlue) * step / steps) > 255) {
            blue = 255;
        }
        else if (blue < 0) {
            blue = 0;
        }
        return red << 16 | green << 8 | blue;
    }
    
    /**
     * The root tag chooses the node type. An unknown tag leaves drawing null, and the resulting
     * exception is caught, so null is returned. A failure after construction returns the partly
     * loaded node. The stream is closed in every case.
     */
    public static Drawing readDrawing(final InputStream inputStream, final BaseCanvas baseCanvas, final CommandListener2 commandListener2) {
        Drawing drawing = null;
        try {
            final Parser parser = new Parser();
            parser.setInput(inputStream, "UTF-8");
            parser.next();
            final String name = parser.getName();
            if ("form".equals(name)) {
                drawing = new FormPage(baseCanvas, commandListener2);
            }
            else if ("tb".equals(name)) {
                drawing = new TableBlock(null);
            }
            else if ("tr".equals(name)) {
                drawing = new TableRow(null);
            }
            else if ("td".equals(name)) {
                drawing = new TableCell(null);
            }
            else if ("a".equals(name)) {
                drawing = new UiElement(null);
            }
            else if ("i".equals(name)) {
                drawing = new InputElement(null);
            }
            drawing.load(parser);
            parser.next();
            parser.require(Parser.END_DOCUMENT, null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return drawing;
    }
}
