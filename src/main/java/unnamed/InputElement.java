package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The i element: an input field of a page. It shows selectedText in a box and sends value with
 * every command of its page as ":name=value" (UiElement.execute). The left soft key opens a text
 * box to edit it, unless mode is 't': such a field is filled by a selection page through an
 * "s:value" command. Mode 'p' is a password field, shown masked.
 */
public final class InputElement extends Drawing implements CommandListener {
    /** First letter of the "type" attribute; 0 for a plain text field. */
    public char mode;
    /** The value sent with the page's commands. */
    public String value = "";
    /** The text shown in the field. */
    public String selectedText = "";

    private BaseCanvas canvas;
    private TextBox editor;

    public InputElement(Drawing parent) {
        this.parent = parent;
    }

    public final TextMetrics render(Graphics g, TextMetrics fm) {
        if (!visible) {
            return fm;
        }
        // The field takes the rest of the line inside the parent's content box, or a new line
        // when fewer than four characters would fit.
        Drawing box = parent;
        int start = box.innerX;
        int end = box.innerX + box.innerWidth;
        int fieldHeight = TextMetrics.lineHeight + 4;
        if (end - fm.x < TextMetrics.charWidth * 4 && fm.x > start) {
            fm.y += fm.rowHeight;
            fm.x = (short) start;
            fm.rowHeight = 0;
        }
        int fieldWidth = end - fm.x - 2;
        left = fm.x;
        top = fm.y;
        width = (short) fieldWidth;
        height = (short) fieldHeight;
        if (fm.rowHeight < fieldHeight) {
            fm.rowHeight = (short) fieldHeight;
        }
        if (fm.rowVisible()) {
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, fieldWidth, fieldHeight);
            g.setColor(getForm().getFocused() == this ? Drawing.themeColors[Drawing.themeIndex][35] : Drawing.themeColors[Drawing.themeIndex][15]);
            g.drawRect(left, top, fieldWidth - 1, fieldHeight - 1);
            String shown = selectedText == null ? "" : selectedText;
            while (shown.length() > 0 && TextMetrics.font.stringWidth(shown) > fieldWidth - 4) {
                shown = shown.substring(0, shown.length() - 1);
            }
            g.setFont(TextMetrics.font);
            g.setColor(0);
            g.drawString(shown, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        fm.x = (short) (fm.x + fieldWidth + 2);
        return fm;
    }

    public final void load(Parser parser) {
        loadName(parser);
        String attr = parser.getAttributeValue(null, "type");
        if (attr != null && attr.length() > 0) {
            mode = attr.charAt(0);
        }
        if ((attr = parser.getAttributeValue(null, "val")) != null) {
            setText(attr);
        }
        if ((attr = parser.getAttributeValue(null, "hide")) != null && !attr.equals("n")) {
            visible = false;
        }
        // The element's text is the caption of the edit box.
        attr = parser.nextText();
        if (attr.trim().length() != 0) {
            text = attr.trim();
        }
    }

    public final boolean hasCommand() {
        return visible;
    }

    public final boolean contains(int x, int y) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    /** A tap on the focused field opens it, as the left soft key does. */
    public final void onPointerPressed(int x, int y) {
        if (mode != 't') {
            open(getForm(), true);
        }
    }

    /** Sets the shown text and the value. */
    public final void setText(String s) {
        selectedText = mode == 'p' ? mask(s) : s;
        value = s;
    }

    /** Sets the shown text only. */
    public final void setLabel(String s) {
        selectedText = s;
    }

    public final void setValue(String s) {
        value = s;
    }

    /** A string of '*' as long as s. */
    public static String mask(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = s == null ? 0 : s.length(); i > 0; --i) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * Opens a text box over the page's canvas to edit the value when show is true; OK keeps the
     * entry, and either key returns to the canvas.
     */
    public final void open(FormPage page, boolean show) {
        canvas = page.canvas;
        if (!show || canvas == null) {
            return;
        }
        String current = value == null ? "" : value;
        editor = new TextBox(text == null ? "" : text, current, Math.max(256, current.length()), mode == 'p' ? TextField.PASSWORD : TextField.ANY);
        editor.addCommand(new Command("确定", Command.OK, 1));
        editor.addCommand(new Command("返回", Command.BACK, 1));
        editor.setCommandListener(this);
        Display.getDisplay(canvas.midlet).setCurrent(editor);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            setText(editor.getString());
        }
        editor = null;
        canvas.clearKeys();
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
    }
}
