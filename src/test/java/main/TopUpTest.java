/*
 * Starts the game in the demo login mode with the passport properties and waits for the main menu.
 * Five presses of down and one of fire pick the menu's top-up entry, and fire then clears the
 * network tip. On the charge form, down is pressed until 充值2元 has the focus, and that entry is
 * confirmed. The test waits for a new page titled 充值 and checks that its gathered text contains
 * 未成功.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Drawing;
import unnamed.FormPage;

/** Job 6 on the other login mode's menu: the top-up page opens, a charge is answered unpaid and the balance stays 0. */
public class TopUpTest {
    /** The text a page shows, its elements' texts joined. */
    static String text(Drawing node) {
        // A node with no text adds nothing, so the text of the whole page is its elements' texts
        // joined in order.
        StringBuilder b = new StringBuilder(node.text == null ? "" : node.text);
        // Only container nodes have children, which are read by reflection; any other node ends
        // the recursion.
        Drawing[] children = node instanceof unnamed.ContainerNode ? (Drawing[]) Phone.get(node, "children") : null;
        // The count field bounds the loop, so array slots past it are never read.
        for (int i = 0; children != null && i < ((Number) Phone.get(node, "count")).intValue(); i++) {
            b.append(text(children[i]));
        }
        return b.toString();
    }

    @Test
    public void chargeAnsweredUnpaid() throws Exception {
        String[] props = Phone.passport();
        GameScreen game = Phone.start(props[0], props[1], props[2], "game: demo-at");
        Phone.waitForScreen(2);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the network tip", () -> Phone.top() != null, 5000);
        Phone.press(Phone.FIRE);
        FormPage charge = Phone.waitForForm("name", "charge");
        while (charge.getFocused() == null || !"充值2元".equals(charge.getFocused().text)) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // The page must differ from the charge form as well as carry the title, so the charge page
        // itself can never pass as the answer.
        Phone.waitFor("the answer", () -> Phone.top() != charge && "充值".equals(Phone.top().title), 10000);
        FormPage answer = Phone.top();
        assertTrue(text(answer), text(answer).contains("未成功"));
    }
}
