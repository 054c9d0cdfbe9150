package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

/**
 * Job 6: connect to the game server from the server list (saved as the last server), the heartbeat, a lost
 * connection back to the menu with its message, then quick start with the saved server straight into the last role.
 */
public class ConnectTest {
    @Test
    public void connectHeartbeatLostQuickStart() throws Exception {
        GameScreen game = Phone.startWithAccount("bob", "pw");
        Phone.logOn("bob", "pw");
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "role");
        String[] saved = ImageBank.readStrings("old", 2);
        assertEquals("本机服", saved[1]);
        Phone.createRole("ann");
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);

        Phone.set(game, "heartbeatCounter", 249);
        Phone.waitFor("a heartbeat sent", () -> (Integer) Phone.get(game, "heartbeatCounter") < 249, 5000);

        ((StreamConnection) Phone.get(Phone.get(game, "connection"), "socket")).close();
        Phone.waitForScreen(2);
        Phone.waitForForm("title", "提示");
        assertEquals("连接服务器失败，请重新登录！", Phone.text(Phone.top()).trim());
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        // quick start: the saved server, the last role entered without the role list
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(4);
        assertNull(Phone.top());
        assertArrayEquals(saved, ImageBank.readStrings("old", 2));

        // a redirect link (c:code:host:port) connects to that host and port
        try (java.net.ServerSocket other = new java.net.ServerSocket(0)) {
            other.setSoTimeout(5000);
            game.onCommand(null, "c:1000000:127.0.0.1:" + other.getLocalPort());
            other.accept().close();
        }
    }
}
