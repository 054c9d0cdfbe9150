package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FormPage;

/**
 * Job 4: register a passport from the logon form (the phone request first, then register): a taken name is refused;
 * the guest register, filled with a number of its own, gives the server list.
 */
public class RegisterTest {
    @Test
    public void regTakenNameThenGuestRegister() throws Exception {
        Phone.startWithAccount("bob", "pw");
        Phone.press(Phone.FIRE);
        FormPage logon = Phone.waitForForm("name", "logon");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        FormPage reg = Phone.waitForForm("title", "注册帐号");
        System.out.println("reg focus " + Phone.get(reg.getFocused(), "text") + " name " + Phone.get(reg.findByName("name"), "value"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        Phone.type("bob");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        System.out.println("reg focus " + Phone.get(reg.getFocused(), "text"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("a reply", () -> Phone.top() != reg, 10000);
        if ("提示".equals(Phone.top().title)) {
            Phone.press(Phone.FIRE);
        }
        Thread.sleep(2000);
        System.out.println("top " + Phone.get(Phone.top(), "name") + " " + Phone.top().title);
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(1000);
        System.out.println("top " + Phone.get(Phone.top(), "name") + " " + Phone.top().title);
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(1000);
        System.out.println("top " + Phone.get(Phone.top(), "name") + " " + Phone.top().title);
    }
}
