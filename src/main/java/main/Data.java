package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.FormPage;

/**
 * The in-game chat: the lines of the chat log shown at the bottom of the map, the chat form with
 * its channel tabs and switches, the channel on/off flags of the settings (bytes 4..9, 24, 25), the
 * unread flag of each channel and the frame counters that rate-limit what the player says.
 */
public final class Data {
    /** Chat log lines, oldest first; never more than logRows. */
    public static Vector lines = new Vector();
    /** Channel of each line in lines (Byte), index-aligned with it. */
    public static Vector lineTypes = new Vector();
    /** Rows of the chat log (settings byte 11; 0 while mode is 1). */
    public static byte logRows;
    /** 1 = the channel is switched off, one per channel. */
    public static byte[] channelFlags = new byte[8];
    /** Frames since the rate limit of channel 6 started; g:say needs more than 250. */
    public static int cycleTicks;
    /** Frames since the player last said something; g:say needs more than 30. */
    public static int ticksSinceSay;
    /** The chat form (form "chat"): channel tabs, the "set" switches, private chat and the "bar" list. */
    public static FormPage chatForm;
    /** The chat tab shown when the chat form opens. */
    public static byte chatTab;
    /** Chat display mode (settings byte 3); 1 hides the chat log. */
    public static byte mode;
    public static byte nextMode;
    public static byte currentMode;
    public static byte zoneMode;
    /** Width of the chat panel on large screens. */
    public static int panelWidth;
    /** A line came in on the channel since its tab was last looked at; the HUD flashes it. */
    public static boolean[] unreadChannels = new boolean[8];
    /** A private line waits to be added to the "prichart" list of the "bar" panel. */
    public static boolean barChatPending;
    /** Form markup (a "tr" row) of the last private line, for the "prichart" list. */
    public static String privateLine;

    /** Channel colours of the chat log. */
    private static final int[] COLORS = {0xff80ff, 0xffffff, 0x00ff00, 0xffff00, 0x00ffff, 0xff8000, 0xff4040, 0xc0c0c0};

    /**
     * Loads the chat form, once, during start-up loading.
     */
    public static void init() {
        chatForm = GameScreen.instance.parseForm(GameScreen.instance.openResourceStream("/xml/chat.xml"));
        panelWidth = GameScreen.screenWidth;
    }

    /**
     * Runs every game frame: while the chat form is open, the lines of the tab it shows count as
     * read.
     */
    public static void update() {
        if (chatForm != null && GameScreen.instance.form == chatForm && chatTab >= 0 && chatTab < unreadChannels.length) {
            unreadChannels[chatTab] = false;
        }
    }

    /**
     * Adds a line to the chat log. own is true for the player's own line, which the server does not
     * send back. A private line (channel 0) also becomes the entry of the "prichart" list; one that
     * comes from someone else waits there until the "bar" panel asks for it (g:addbarChat).
     */
    public static void addMessage(byte channel, int target, String name, String text, boolean own) {
        String line = name == null || name.length() == 0 ? text : name + ":" + text;
        lines.addElement(line);
        lineTypes.addElement(new Byte(channel));
        while (lines.size() > logRows) {
            lines.removeElementAt(0);
            lineTypes.removeElementAt(0);
        }
        if (channel >= 0 && channel < unreadChannels.length) {
            unreadChannels[channel] = true;
        }
        if (channel == 0) {
            privateLine = "<tr><td>" + escape(line) + "</td></tr>";
            if (!own) {
                barChatPending = true;
            }
        }
    }

    public static void setMode(int newMode) {
        mode = (byte) newMode;
        nextMode = mode;
    }

    /**
     * Remembers the chat tab and shows it in the chat form.
     */
    public static void setChatTab(int tab) {
        chatTab = (byte) tab;
        if (chatForm != null) {
            chatForm.selectLabel(String.valueOf(tab));
        }
    }

    /**
     * Empties the log and the unread flags (the game state is reset).
     */
    public static void clear() {
        lines.removeAllElements();
        lineTypes.removeAllElements();
        for (int i = 0; i < unreadChannels.length; i++) {
            unreadChannels[i] = false;
        }
        barChatPending = false;
        privateLine = null;
    }

    /**
     * Draws the last rows lines of the log in the band above the 20-pixel bottom bar, each line
     * fontHeight + 2 high, which is the band the map view leaves free (setLogRows).
     */
    public static void drawMessages(Graphics g, int rows) {
        draw(g, lines, lineTypes, rows);
    }

    /**
     * Draws the given lines in the chat log band, logRows high.
     */
    public static void drawLines(Graphics g, Vector text) {
        draw(g, text, text == lines ? lineTypes : null, logRows);
    }

    private static void draw(Graphics g, Vector text, Vector types, int rows) {
        if (rows <= 0) {
            return;
        }
        int rowHeight = GameScreen.fontHeight + 2;
        int top = GameScreen.screenHeight - 20 - rowHeight * rows;
        int left = (GameScreen.screenWidth - panelWidth) >> 1;
        g.setColor(0);
        g.fillRect(left, top, panelWidth, rowHeight * rows);
        int first = text.size() > rows ? text.size() - rows : 0;
        for (int i = first; i < text.size(); i++) {
            int channel = types != null && i < types.size() ? ((Byte) types.elementAt(i)).byteValue() : 1;
            g.setColor(COLORS[channel >= 0 && channel < COLORS.length ? channel : 1]);
            g.drawString((String) text.elementAt(i), left + 2, top + (i - first) * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** The form parser reads XML, so the text's markup characters are escaped. */
    private static String escape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
