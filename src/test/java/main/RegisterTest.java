package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormPage;

/**
 * Job 4: register a passport from the logon form (the phone request, then register): a taken name is refused; the
 * guest register, filled with a number of its own, gives the server list; after its first connect, 登录游戏 still
 * opens the logon form (no server was saved).
 */
public class RegisterTest {
    @Test
    public void regTakenNameThenGuestRegister() throws Exception {
        Phone.startWithAccount("bob", "pw");
        Phone.press(Phone.FIRE);
        FormPage logon = Phone.waitForForm("name", "logon");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("title", "注册帐号");
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        Phone.type("bob");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("a reply", () -> Phone.top().title.equals("注册失败") || Phone.top().title.equals("提示"), 10000);
        Phone.press(Phone.FIRE); // the network tip, or nothing
        Phone.waitForForm("title", "注册失败");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the logon form", () -> Phone.top() == logon, 5000);

        Phone.press(Phone.DOWN, Phone.FIRE);
        FormPage guest = Phone.waitForForm("title", "快速注册");
        String name = (String) Phone.get(guest.findByName("name"), "value");
        assertEquals(7, name.length());
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "svr");
        assertEquals(name, GameScreen.passport);

        Phone.press(Phone.FIRE); // 本机服: this connect saves no server
        Phone.waitForForm("name", "role");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "logon");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE); // 登录游戏
        Phone.waitForForm("name", "logon");
    }
}
