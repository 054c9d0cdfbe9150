package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.GameScreen;

/**
 * Payloads of the group 1 (login) messages that are sent without text: the login (0x01000000)
 * and the chosen role (0x01000003). Other group 1 ids have an empty payload.
 */
public final class LoginPayload {
    public static byte[] serialize(int id) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        switch (id) {
            case 0x01000000:
                // The socket login: the passport account, and whether the server enters the last
                // role at once (the client goes straight to the loading screen).
                dos.writeUTF(GameScreen.passport == null ? "" : GameScreen.passport);
                dos.writeUTF(GameScreen.password == null ? "" : GameScreen.password);
                dos.writeBoolean(GameScreen.autoBindEnabled);
                break;
            case 0x01000003:
                // The slot of the role chosen on the role list (RoleTable.roles[i][6]).
                dos.writeByte(GameScreen.roleSlot);
                break;
            default:
                break;
        }
        byte[] bytes = baos.toByteArray();
        dos.close();
        return bytes;
    }
}
