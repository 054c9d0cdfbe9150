package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The br element: the content after it starts on a new line at the left edge of its parent.
 */
public final class LineBreak extends Drawing {

    public LineBreak(Drawing parent) {
        this.parent = parent;
    }

    public final TextMetrics render(Graphics g, TextMetrics fm) {
        if (!visible) {
            return fm;
        }
        // Same step as a backtick inside a text: down by the current line height, back to the
        // left edge of the parent's content box, and the new line starts one text line high.
        fm.y += fm.rowHeight;
        fm.x = parent.innerX;
        fm.rowHeight = TextMetrics.lineHeight;
        return fm;
    }

    public final void load(Parser parser) {
        loadName(parser);
        Drawing.skipUntil(parser, "br");
    }
}
