package unnamed;

import main.GameScreen;
import main.Data;

/**
 * Chat lines the player sends from a form command ("g:send", "g:sms"): channel 0 is a private line
 * to a named player, which is shown at once and goes out as 0x12000001; other channels go out as
 * 0x12000000 and come back from the server.
 */
public final class Messenger {
    /** The channel chosen by "g:send1", read by its passport request (type 11). */
    public static int pendingChannel;
    /** The player last written to privately. */
    public static String chatUser = "";

    public static void sendChat(int channel, String text, String user) {
        if (text == null || text.length() == 0) {
            return;
        }
        GameScreen screen = GameScreen.instance;
        screen.chatChannel = (byte) channel;
        screen.chatTarget = 0;
        screen.chatMessage = text;
        if (channel != 0) {
            GameScreen.connection.send(0x12000000, null);
            return;
        }
        chatUser = user;
        Data.addMessage((byte) 0, 0, user, text, true);
        screen.chatMessage = user + ":" + text;
        GameScreen.connection.send(0x12000001, null);
    }
}
