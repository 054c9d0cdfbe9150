package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: log in with a passport from the logon form; a wrong password is refused, the right one gives the server list. */
public class LoginTest {
    @Test
    public void logonFormThenServerList() throws Exception {
        Phone.startWithAccount("bob", "pw");
        assertEquals("登录失败", Phone.logOn("bob", "wrong").title);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertEquals("选择服务器", Phone.logOn("bob", "pw").title);
        assertEquals("bob", GameScreen.passport);
    }
}
