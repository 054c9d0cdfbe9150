package unnamed;

import javax.microedition.lcdui.Font;

/** 文本度量：缓存字体及字符宽度、行高。
 */
public final class TextMetrics {
     SpriteRenderer renderer = null;
 
    public short x = 0;
    public short y = 0;
    public short rowHeight = 0;
    public short clipTop = 0;
    public short clipHeight = 0;
    public static Font font;            // 当前字体
    public static byte charWidth = 12;              // 字符宽度
    public static byte lineHeight = 12;             // 行高

    // 构造函数：初始化字体
    public TextMetrics() {
        setFont(Font.getFont(0, 0, Config.touchEnabled ? 16 : 8));
    }

    /**
     * Whether the row (y, rowHeight) meets the clip window (clipTop, clipHeight). The test is
     * inclusive at the row's end: y 0 and rowHeight 5 meet clipTop 5, but not clipTop 6.
     */
    public final boolean rowVisible() {
        return this.clipTop <= this.y + this.rowHeight 
                && this.y < this.clipTop + this.clipHeight;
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
