package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the role list; create (a taken name is refused), delete (with the role's record store), enter. */
public class RolesTest {
    @Test
    public void createDeleteEnter() throws Exception {
        Phone.startWithAccount("bob", "pw");
        Phone.logOn("bob", "pw");
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "role");
        // With no roles, the focused element is the create link that createRole fires.
        assertEquals(0, RoleTable.roles.length);
        Phone.createRole("ann");
        assertEquals("ann", RoleTable.roles[0][0]);

        Phone.press(Phone.DOWN, Phone.DOWN); // past the role and its delete link, to "create"
        Phone.createRole("ann");
        assertTrue(Phone.text(Phone.top()).startsWith("角色名“ann”已被使用"));
        assertEquals(1, RoleTable.roles.length);
        Phone.press(Phone.DOWN, Phone.DOWN);
        Phone.createRole("cid");
        assertEquals("cid", RoleTable.roles[1][0]);

        String annId = RoleTable.roles[0][7];
        // A one-byte record stored under ann's id lets the test check that the delete removes it
        // too.
        ImageBank.save(new byte[] {1}, annId);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the list without ann", () -> RoleTable.roles.length == 1, 10000);
        assertNull(ImageBank.readBytes(annId));

        // The list is rebuilt after the delete; waiting for a focused element keeps the next fire
        // from landing on nothing.
        Phone.waitFor("the new list", () -> "role".equals(Phone.get(Phone.top(), "name")) && Phone.top().getFocused() != null, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
        assertEquals("cid", Phone.get(unnamed.Hero.getInstance(), "label"));
    }
}
