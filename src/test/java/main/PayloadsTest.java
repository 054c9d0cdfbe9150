/*
 * Builds the login and role-entry payloads with DataOutputStream and checks them against
 * CacheEntry.serialize, then feeds a hand-built role-list reply to PacketDispatcher.dispatch and
 * checks what RoleTable and the form stack receive. The class setup brings the emulated game to
 * the main menu first, so the dispatched form can be shown.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CacheEntry;
import unnamed.PacketDispatcher;

/** The login and role payloads jobs 6 and 7 rest on (README "Group 1: login and roles"). */
public class PayloadsTest {
    @BeforeClass
    public static void startAtMenu() throws Exception {
        GameScreen game = Phone.start();
        // introStep 1 means the sound question is up; the right soft key answers no, and the menu
        // must then have no form over it.
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }

    @Test
    public void socketLogin() throws Exception {
        GameScreen.passport = "bob";
        GameScreen.password = "pw";
        GameScreen.autoBindEnabled = true; // quick start: the server enters the last role
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("bob");
        out.writeUTF("pw");
        out.writeBoolean(true);
        // The login payload is the two strings as length-prefixed modified UTF, then one boolean
        // byte for the quick-start flag.
        assertArrayEquals(bytes.toByteArray(), CacheEntry.serialize(0x01000000));
        GameScreen.roleSlot = 2;
        // With roleSlot 2, the enter-role payload is that single byte.
        assertArrayEquals(new byte[] {2}, CacheEntry.serialize(0x01000003));
    }

    @Test
    public void roleList() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        for (String[] role : new String[][] {{"ann", "剑客", "1", "新手村", "0", "0", "0", "10001"},
                {"cid", "术士", "3", "野外", "40", "7", "2", "10002"}}) {
            for (String field : role) {
                out.writeUTF(field);
            }
            // Each role's eight strings are followed by one map id byte, 5 for cid and 1 for ann,
            // which RoleTable.mapIds must hold as {1, 5}.
            out.writeByte(role[0].equals("cid") ? 5 : 1);
        }
        out.writeByte(1);
        for (String field : new String[] {"剑客", "近身攻击", "生命较高", "攻击12", "法力40", "生命120"}) {
            out.writeUTF(field);
        }
        // The form XML is written as raw UTF-8 with no length prefix, so it makes up the rest of
        // the payload.
        out.write("<form nm='role' tl='选择角色'><a cmd='g:enter:1'>cid</a></form>".getBytes(StandardCharsets.UTF_8));
        PacketDispatcher.dispatch(0x01001001, bytes.toByteArray());

        assertEquals("cid", RoleTable.roles[1][0]);
        assertEquals("10002", RoleTable.roles[1][7]);
        assertArrayEquals(new byte[] {1, 5}, RoleTable.mapIds);
        assertArrayEquals(new String[] {"剑客", "近身攻击", "生命较高", "攻击12", "法力40", "生命120"}, RoleTable.roleClasses[0]);
        assertEquals("选择角色", Phone.waitForForm("name", "role").title);
    }
}
