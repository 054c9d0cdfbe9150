package unnamed;

import javax.microedition.lcdui.Font;

/** 文本度量：缓存字体及字符宽度、行高。
 */
public final class TextMetrics {
     SpriteRenderer renderer = null;
 
    public short slot = 0;
    public short rangeStart = 0;
    public short rangeLength = 0;
    public short otherStart = 0;
    public short otherLength = 0;
    public static Font font;            // 当前字体
    public static byte charWidth = 12;              // 字符宽度
    public static byte lineHeight = 12;             // 行高

    // 构造函数：初始化字体
    public TextMetrics() {
        setFont(Font.getFont(0, 0, Config.touchEnabled ? 16 : 8));
    }

    /**
     * The test is inclusive at the end of the range. Start 0 and length 5 overlap other start 5,
     * but not other start 6.
     */
    public final boolean rangesOverlap() {
        return this.otherStart <= this.rangeStart + this.rangeLength 
                && this.rangeStart < this.otherStart + this.otherLength;
    }

    
    //--- 设置字体并更新字符尺寸参数
    public static void setFont(Font fontObj) {
        font = fontObj;
        // The width of one CJK ideograph is used for every character. The byte cast wraps sizes
        // above 127.
        charWidth = (byte) fontObj.charWidth('\u4e2d');
        lineHeight = (byte) fontObj.getHeight();
    }
}
