package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 3: log in with a passport from the logon form; a wrong password is refused, the right one gives the server list.
 * Quick start with the saved server: with no last role, the role list's 返回 leads back to the menu; a refused
 * password (changed elsewhere) leads back to the logon form, where the new one logs in and is saved for the next start.
 */
public class LoginTest {
    @Test
    public void logonFormThenServerList() throws Exception {
        Phone.startWithAccount("bob", "pw");
        assertEquals("登录失败", Phone.logOn("bob", "wrong").title);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertEquals("选择服务器", Phone.logOn("bob", "pw").title);
        assertEquals("bob", GameScreen.passport);

        Phone.press(Phone.FIRE); // the server, saved for quick start
        Phone.waitForForm("name", "role");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "logon");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("name", "role");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        new java.net.URL(GameScreen.passportBaseUrl + "/passport/password?passport=bob&password=pw&newpassword=new").openStream().close();
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(err, true));
        GameScreen.connection = null; // as after a restart: no connection, the text heartbeat due
        Phone.set(GameScreen.instance, "lastHeartbeat", 0L);
        Phone.press(Phone.FIRE);
        Phone.waitForForm("title", "提示");
        assertEquals("帐号或密码错误", Phone.text(Phone.top()).trim());
        assertEquals("", err.toString()); // the refusal ends the connection; no heartbeat goes on it
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "logon");
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.type("new");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("name", "role");
        assertArrayEquals(new String[]{"bob", "new"}, ImageBank.readStrings("user", 2));
    }
}
