package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PanelsTest {
    @Test
    public void menuPages() throws Exception {
        GameScreen game = Phone.enterMap();
        game.onCommand(null, "r:E000000:root");
        unnamed.FormPage root = Phone.waitForForm("name", "menu");
        Thread.sleep(300); System.out.println("QQ focused " + root.getFocused());
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "bag");
        System.out.println("QQ bag " + Phone.top().title);
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(500);
        System.out.println("QQ after back " + (Phone.top() == null ? null : Phone.get(Phone.top(), "name")));
        for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
        System.out.println("QQ focused " + Phone.top().getFocused().text);
        Phone.press(Phone.FIRE);
        Thread.sleep(1500);
        System.out.println("QQ after set " + (Phone.top() == null ? null : Phone.get(Phone.top(), "name")));
        unnamed.FormPage set = Phone.top();
        System.out.println("QQ focused " + set.getFocused().text + " bytes " + java.util.Arrays.toString(game.dataBytes));
        for (int i = 0; i < 26; i++) { unnamed.Drawing d = set.findDeep("" + i); System.out.println("QQ " + i + " " + (d == null ? "NULL" : d.getClass().getSimpleName() + " " + d.text)); }
        Phone.press(Phone.FIRE);
        System.out.println("QQ after fire " + set.getFocused().text);
        for (int i = 0; i < 40 && !"保存设置".equals(set.getFocused().text); i++) Phone.press(Phone.DOWN);
        System.out.println("QQ focused " + set.getFocused().text);
        Phone.press(Phone.FIRE);
        Thread.sleep(3000);
        System.out.println("QQ after save " + (Phone.top() == null ? null : Phone.get(Phone.top(), "name")) + " bytes " + java.util.Arrays.toString(game.dataBytes) + " theme " + unnamed.Drawing.themeIndex + " rec " + java.util.Arrays.toString(ImageBank.readBytes("set")));
    }
}
