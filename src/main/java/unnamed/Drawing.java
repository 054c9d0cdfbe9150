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
 * and -1 marks an absent index, style or variant.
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
    public short right;
    public short bottom;
    short prefLeft;
    short prefTop;
    short prefRight;
    short prefBottom;
    boolean visible;
    String name;
    Drawing parent;
    String id;
    public String text;
    public boolean highlighted;
    short[][] shapeTable;
    public int imageIndex;
    public byte style;
    public byte variant;
    public String hint;
    public String altText;
    /** Script of the second user-defined key (udk2_s); hint holds the first. */
    public String altHint;
    /** Parse depth of the element's start tag, -1 when not parsed. */
    int index = -1;
    int group;
    
    static {
        Drawing.themeIndex = 2;
        themeColors = new int[][] { { 10512063, 6829475, 9782440, 15920039, 9920186, 7552936, 11493868, 3147832, 0, 13500897, 12539291, 5177411, 13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978, 3411244, 8612215, 13352183, 13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475, 10512063, 6829475, 6829475, 8612215, 15007615, 10011392, 15309567 }, { 12752711, 6898471, 11567417, 15855014, 11700033, 7556394, 11045975, 5846820, 2424832, 16747520, 16753924, 6952704, 13476352, 16711541, 3679745, 16306811, 12752711, 6898471, 11567417, 9790787, 6371893, 8613906, 16306811, 16306811, 13869362, 9463589, 13869362, 13869362, 9463589, 6898471, 6898471, 12752711, 6898471, 6898471, 8613906, 16774271, 13943808, 13869362 }, { 4685013, 2241397, 5073055, 15789221, 4090300, 2572676, 3766967, 11617, 466746, 3970283, 5607615, 16383574, 13476352, 16711541, 3679745, 10273791, 4685013, 2241397, 5073055, 4085410, 2766192, 2844079, 10273791, 10081535, 6855165, 4482261, 6855165, 6855165, 4482261, 2241397, 2241397, 4685013, 2241397, 2241397, 2844079, 16449283, 16764730, 6855165 }, { 7697781, 4605510, 4473924, 15723687, 7697781, 4605510, 5723735, 2434841, 2236962, 4605510, 8424596, 16763199, 13476352, 16711541, 3679745, 9800057, 7697781, 4605510, 4473924, 7041902, 1251092, 6905935, 10263708, 10263708, 9473678, 6447714, 9473678, 9473678, 6447714, 4605510, 4605510, 7697781, 4605510, 4605510, 6905935, 11723263, 3385562, 9473678 }, { 13051685, 5706772, 5706772, 16777215, 13051685, 5706772, 9839909, 6115133, 0, 14992896, 13553358, 16753944, 13476352, 16711541, 3679745, 15456512, 12890439, 8680046, 10521949, 6963763, 6180160, 8876052, 15456512, 16770388, 14331970, 10648366, 12890440, 13208105, 6511127, 8217426, 6963763, 12890695, 8680046, 8152146, 8876052, 16774271, 13943808, 15122270 }, { 10512063, 6829475, 9069179, 15920039, 9920186, 7552936, 11493868, 3147832, 0, 13500897, 8747171, 5177411, 13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978, 3411244, 8612215, 13352183, 13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475, 10512063, 6829475, 6829475, 8612215, 15007615, 10011392, 15309567 } };
    }
    
    {
        left = Short.MIN_VALUE;
        top = Short.MIN_VALUE;
        right = Short.MIN_VALUE;
        bottom = Short.MIN_VALUE;
        prefLeft = Short.MIN_VALUE;
        prefTop = Short.MIN_VALUE;
        prefRight = Short.MIN_VALUE;
        prefBottom = Short.MIN_VALUE;
        visible = true;
        name = null;
        parent = null;
        id = null;
        text = null;
        highlighted = false;
        imageIndex = -1;
        style = -1;
        variant = -1;
    }
    
    public abstract TextMetrics render(final Graphics p0, final TextMetrics p1);
    
    public void tick() {
    }
    
    public void activate() {
    }
    
    public void onPointerPressed(final int n, final int n2) {
    }
    
    public void onPointerReleased(final int n, final int n2) {
    }
    
    public void onPointerDragged(final int n, final int n2) {
    }
    
    public boolean contains(final int n, final int n2) {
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
     * Advances the parser until it sits on event type 3 for the given name, the same event load()
     * requires after an element's content.
     */
    public static void skipUntil(final Parser parser, final String anotherString) {
        while (!anotherString.equals(parser.getName()) || parser.getEventType() != 3) {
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
    
    public Drawing findByName(final String anotherString) {
        if (this.name != null && this.name.equals(anotherString)) {
            return this;
        }
        return null;
    }
    
    /**
     * Delegates upward until some ancestor answers. The root returns null.
     */
    public Drawing findNeighbor(final Drawing drawing, final byte b) {
        if (this.parent != null) {
            return this.parent.findNeighbor(drawing, b);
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
            final Parser instance = new Parser();
            instance.setInput(inputStream, "UTF-8");
            instance.next();
            instance.require(2, null, expectedName);
            this.load(instance);
            instance.require(3, null, expectedName);
            instance.next();
            instance.require(1, null, null);
        }
        finally {
            inputStream.close();
        }
    }
    
    /**
     * Splits s into lines no wider than n pixels in font. null or empty input yields one empty
     * line.
     */
    public static String[] wrapText(final String s, final int n, final Font font) {
        if (s != null && !"".equals(s)) {
            final Vector vector = new Vector();
            int n2 = 0;
            final int length = s.length();
            String substring = null;
            int i;
            do {
                i = n2;
                // a backtick forces a line break
                final int index = s.indexOf(96, i);
                boolean b;
                do {
                    final int n3 = i;
                    final String previous = substring;
                    i = findBreak(s, i);
                    // Grows the candidate line one break point at a time, never past the next
                    // forced break.
                    if (index >= 0 && index < i) {
                        i = index;
                    }
                    substring = s.substring(n2, i).trim();
                    if (font.stringWidth(substring) > n) {
                        // If even the first word is too wide, it is cut to the longest prefix
                        // strictly narrower than n. If no prefix fits, the whole word is kept
                        // over-wide.
                        if (n3 == n2) {
                            for (int j = substring.length() - 1; j > 0; --j) {
                                final String shorter = substring.substring(0, j);
                                if (font.stringWidth(shorter) < n) {
                                    i = n3 + j;
                                    substring = shorter;
                                    break;
                                }
                            }
                        }
                        else {
                            // Otherwise it falls back to the last candidate that fit, and the next
                            // line starts there.
                            i = n3;
                            substring = previous;
                        }
                        b = true;
                    }
                    else if (i == index) {
                        b = true;
                        ++i;
                    }
                    else {
                        b = false;
                    }
                } while (!b && i < length);
                vector.addElement(substring);
                n2 = i;
            } while (i < length);
            final String[] lines = new String[vector.size()];
            vector.copyInto(lines);
            return lines;
        }
        return new String[] { "" };
    }
    
    /**
     * Returns the end of the next word from n, including its trailing space, or the string end.
     * CJK characters break individually, so a break is returned just before the first CJK
     * character found.
     */
    private static int findBreak(final String s, int n) {
        if (isCjk(s.charAt(n))) {
            return n + 1;
        }
        int index;
        while ((index = s.indexOf('\u0020', n)) == 0) {
            ++n;
        }
        int index2 = index;
        if (index == -1) {
            index2 = s.length();
        }
        else {
            ++index2;
        }
        for (int i = n + 1; i < index2; ++i) {
            if (isCjk(s.charAt(i))) {
                return i;
            }
        }
        return index2;
    }
    
    /**
     * Draws a speech bubble at (n3,n4) with size n x n2, then the lines of text inside. b == 0
     * puts a 7 px tail below the bottom centre, and any other value puts it on the right edge at
     * mid-height. For box (10,20,60,30) with b == 0, the tail is (39,51),(46,51),(39,58).
     */
    public static void drawBubble(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4, final byte b) {
        final int n5 = (b == 0) ? (n3 + (n >> 1) - 1) : (n3 + n);
        final int n6 = (b == 0) ? (n4 + n2 + 1) : (n4 + (n2 >> 1) - 1);
        final int n7 = (b == 0) ? (n5 + 7) : n5;
        final int n8 = (b == 0) ? n6 : (n6 + 7);
        final int n9 = (b == 0) ? n5 : (n5 + 7);
        final int n10 = (b == 0) ? (n6 + 7) : n6;
        graphics.setColor(16765031);
        graphics.fillRoundRect(n3, n4, n, n2, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(n3, n4, n, n2, 10, 10);
        graphics.fillTriangle(n5, n6, n7, n8, n9, n10);
        graphics.setColor(16765031);
        if (b == 0) {
            // A slightly smaller triangle in the bubble colour covers the black one, leaving only
            // its outline.
            graphics.fillTriangle(n5 + 1, n6 - 1, n7 - 1, n8 - 1, n9 + 1, n10 - 2);
        }
        else {
            graphics.fillTriangle(n5 - 1, n6 + 1, n7 - 1, n8 - 1, n9 - 2, n10 + 1);
        }
        graphics.setColor(349796);
        for (int length = array.length, i = 0; i < length; ++i) {
            // Anchor 20 is TOP|LEFT. Lines are inset 2 px and spaced by GameScreen.fontHeight.
            graphics.drawString(array[i], n3 + 2, n4 + 2 + i * GameScreen.fontHeight, 20);
        }
    }
    
    /**
     * True for U+2E80..U+ABFF, U+F900..U+FAFF and U+FF00..U+FFDF.
     */
    private static boolean isCjk(final int n) {
        return (n >= 11904 && n < 44032) || (n >= 63744 && n < 64256) || (n >= 65280 && n < 65504);
    }
    
    /**
     * Linear blend from colour n to n2 at step n3 of n4, per channel. Steps 0 and n4 return the
     * end colours exactly. Otherwise n4 must be non-zero. Steps outside 0..n4 are clamped per
     * channel, and alpha is dropped. Blending 0x000000 to 0xFF0000 at 1/4 gives red 255*1/4 = 63,
     * truncated.
     */
    public static int blendColor(final int n, final int n2, final int n3, final int n4) {
        if (n3 == 0) {
            return n;
        }
        if (n3 == n4) {
            return n2;
        }
        final int n5 = n >> 16 & 0xFF;
        final int n6 = n >> 8 & 0xFF;
        final int n7 = n & 0xFF;
        final int n8 = n2 >> 16 & 0xFF;
        final int n9 = n2 >> 8 & 0xFF;
        final int n10 = n2 & 0xFF;
        int n11;
        if ((n11 = n5 + (n8 - n5) * n3 / n4) > 255) {
            n11 = 255;
        }
        else if (n11 < 0) {
            n11 = 0;
        }
        int n12;
        if ((n12 = n6 + (n9 - n6) * n3 / n4) > 255) {
            n12 = 255;
        }
        else if (n12 < 0) {
            n12 = 0;
        }
        int n13;
        if ((n13 = n7 + (n10 - n7) * n3 / n4) > 255) {
            n13 = 255;
        }
        else if (n13 < 0) {
            n13 = 0;
        }
        return n11 << 16 | n12 << 8 | n13;
    }
    
    /**
     * The root tag chooses the node type. An unknown tag leaves drawing null, and the resulting
     * exception is caught, so null is returned. A failure after construction returns the partly
     * loaded node. The stream is closed in every case.
     */
    public static Drawing readDrawing(final InputStream inputStream, final BaseCanvas baseCanvas, final CommandListener2 commandListener2) {
        Drawing drawing = null;
        try {
            final Parser instance = new Parser();
            instance.setInput(inputStream, "UTF-8");
            instance.next();
            final String name = instance.getName();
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
                drawing = new ItalicElement(null);
            }
            drawing.load(instance);
            instance.next();
            instance.require(1, null, null);
        }
        catch (Exception catchedException) {
            catchedException.printStackTrace();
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
