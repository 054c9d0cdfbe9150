package unnamed;

/**
 * Chat messages. The chat state (unread flag per channel, current tab) is main.Data's.
 */
public class ChatManager {

    /**
     * Payloads of the group 18 (chat) messages sent without text: a chat line
     * (0x12000000, 0x12000001: B channel, I target, U text) or the channel switches (0x12000002:
     * the 8 settings bytes 4..9, 24, 25). Other group 18 ids have an empty payload.
     */
    public static byte[] serialize(int id) throws java.io.IOException {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
        main.GameScreen screen = main.GameScreen.instance;
        if (id == 0x12000000 || id == 0x12000001) {
            dos.writeByte(screen.chatChannel);
            dos.writeInt(screen.chatTarget);
            dos.writeUTF(screen.chatMessage == null ? "" : screen.chatMessage);
        } else if (id == 0x12000002) {
            for (int i = 4; i < 10; i++) {
                dos.writeByte(screen.settingBytes[i]);
            }
            dos.writeByte(screen.settingBytes[24]);
            dos.writeByte(screen.settingBytes[25]);
        }
        return baos.toByteArray();
    }
}
