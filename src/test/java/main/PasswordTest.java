package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormPage;

/** Job 5: change the password on the server list's page; a wrong old password changes nothing, the new one logs on. */
public class PasswordTest {
    @Test
    public void changePassword() throws Exception {
        Phone.startWithAccount("bob", "pw");
        change("wrong", "x");
        assertEquals("选择服务器", Phone.logOn("bob", "pw").title);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        change("pw", "new");
        assertEquals("登录失败", Phone.logOn("bob", "pw").title);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertEquals("选择服务器", Phone.logOn("bob", "new").title);
    }

    /** From the menu: logs on, fills the password page, waits for the passport's answer and goes back to the menu. */
    private static void change(String old, String fresh) throws Exception {
        Phone.logOn("bob", "pw");
        Phone.press(Phone.DOWN, Phone.FIRE);
        FormPage form = Phone.waitForForm("name", "pw");
        Phone.press(Phone.LEFT_SOFT);
        Phone.type(old);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.type(fresh);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the reply", () -> Phone.top() != form && "修改密码".equals(Phone.top().title), 10000);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }
}
