package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.BaseCanvas;
import unnamed.FormPage;
import unnamed.Hero;
import unnamed.ObjectManager;
import unnamed.TileMap;
import unnamed.UiElement;

/**
 * Hot keys and skills, in this order: the hot-key layout editor (import, export, reset), the skill list and a skill's
 * details, casting from the keys on a wolf in 野外 (cast bar, cooldown, mp cost) and the bar's three pages, the auto-skill
 * page, fire on another page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
    static Hero h;

    @BeforeClass
    public static void onTheMap() throws Exception {
        Phone.enterMap();
        h = Hero.getInstance();
        Phone.waitFor("the skill table", () -> Hero.skills != null, 10000);
    }

    /** Opens a page of the game menu (right soft key). */
    static FormPage menu(String entry, String page) throws InterruptedException {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        InGameTest.choose(entry);
        return Phone.waitForForm("name", page);
    }

    /** Focuses the element named name on the top page (as a tap on it would) and presses fire. */
    static void fire(String name) throws InterruptedException {
        Phone.top().setFocused(Phone.top().findDeep(name));
        Phone.press(Phone.FIRE);
    }

    static String value(FormPage page, String name) {
        return ((UiElement) page.findDeep(name)).getValue();
    }

    @Test
    public void a_layoutEditorImportExportReset() throws Exception {
        assertEquals("the default layout on entering", "2:52", h.slotCodes[0][0]);
        FormPage ssk = menu("快捷键设置", "ssk");
        // a skill, then the key to put it on, three times; then save
        String[][] put = {{"0:s1:重击:0", "0a"}, {"0:s2:火球:1", "1a"}, {"0:s3:治疗:2", "2a"}};
        for (String[] p : put) {
            fire(p[0]);
            fire(p[1]);
        }
        Phone.top().setFocused(ssk.findDeep("26a"));
        InGameTest.choose("保存");
        Phone.waitFor("the layout", () -> h.slotCodes[0][2].equals("0:s3:治疗:2"), 5000);
        assertEquals("0:s1:重击:0", h.slotCodes[0][0]);
        assertEquals("2:50", h.slotCodes[1][0]);
        assertTrue(new String(ImageBank.readBytes(Long.toString(h.id)), "UTF-8").startsWith("0:s1:重击:0,0:s2:火球:1,0:s3:治疗:2,2:70,"));
        assertEquals("the default kept", "2:52", ImageBank.keyLayout[0][0]);
        InGameTest.backToMap();

        // opened again it shows the saved keys; reset puts the default back into the cells (not saved here)
        ssk = menu("快捷键设置", "ssk");
        assertEquals("0:s2:火球:1", value(ssk, "1a"));
        assertEquals("火球", ssk.findDeep("1a").text);
        Phone.top().setFocused(ssk.findDeep("26a"));
        InGameTest.choose("恢复默认");
        assertEquals("2:56", value(ssk, "1a"));
        InGameTest.backToMap();
        assertEquals("0:s2:火球:1", h.slotCodes[0][1]);
    }

    @Test
    public void b_skillListAndDetails() throws Exception {
        menu("技能", "sk");
        fire("1");
        Phone.waitForForm("title", "技能详情");
        String text = Phone.text(Phone.top());
        for (String s : new String[] {"火球", "等级: 1/8", "需要等级: 1", "类型: 法术", "吟唱: 2秒", "冷却: 3秒", "消耗法力: 15", "前置技能: 无"}) {
            assertTrue(text, text.contains(s));
        }
        InGameTest.backToMap();
    }

    @Test
    public void c_castingFromTheKeys() throws Exception {
        // to 野外 and next to the wolf at (6,15)
        for (int t = 7; t <= 19; t += 2) {
            MapTest.walkTo(t, t);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Phone.waitFor("野外", () -> "野外".equals(TileMap.currentLevelTitle) && GameScreen.screenState == 4, 10000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        int[][] steps = {{4, 8}, {5, 10}, {6, 12}, {6, 14}};
        for (int[] s : steps) {
            MapTest.walkTo(s[0], s[1]);
        }
        MapTest.tap(6, 15);
        Phone.waitFor("the wolf as target", () -> ObjectManager.target != null && "野狼".equals(ObjectManager.target.label), 5000);
        assertEquals(40, h.mp);

        // 3 治疗 (12 mp, on oneself); at once again: on cooldown (5 s), nothing goes
        Phone.press('3');
        Phone.waitFor("mp 28", () -> h.mp == 28, 5000);
        Phone.press('3');
        Thread.sleep(1000);
        assertEquals("no second heal", 28, h.mp);

        // 2 火球 (15 mp): the cast bar (state 100) for 2 s, then it lands on the wolf
        Phone.press('2');
        assertEquals(100, h.state);
        Phone.waitFor("mp 13", () -> h.mp == 13, 5000);
        assertTrue(h.state != 100);

        // 3 again once ready (mp 1), then 1 重击 (10 mp) with mp 1: refused, its cooldown does not start
        Phone.waitFor("the heal ready", () -> h.slotReadyTimes[0][2] < BaseCanvas.currentTime, 6000);
        Phone.press('3');
        Phone.waitFor("mp 1", () -> h.mp == 1, 5000);
        long ready = h.slotReadyTimes[0][0];
        Phone.press('1');
        Thread.sleep(500);
        assertEquals(ready, h.slotReadyTimes[0][0]);
        assertEquals("野狼", ObjectManager.target.label);

        // 0 turns the bar's page: 1, 2, then 0 again
        for (int page : new int[] {1, 2, 0}) {
            Phone.press('0');
            Phone.waitFor("page " + page, () -> h.pageIndex == page && !h.barOpen, 3000);
        }
    }

    @Test
    public void d_autoSkillPage() throws Exception {
        menu("自动战斗", "autosk");
        fire("2"); // 治疗 in the grid of learned skills
        assertEquals("治疗", Phone.top().findDeep("sk").text);
        InGameTest.choose("开启自动战斗");
        Phone.waitFor("the auto skill on key 5", () -> h.slotCodes[0][4].equals("0:s3:治疗:2"), 5000);
        assertEquals(1, GameScreen.instance.settingBytes[21]);
        InGameTest.backToMap();
    }

    @Test
    public void e_fireOnAnotherPage() throws Exception {
        // fire uses page 0's key 5 (治疗 since d_) while the bar shows page 1, whose key 5 is no skill
        Phone.press('0');
        Phone.waitFor("page 1", () -> h.pageIndex == 1 && !h.barOpen, 3000);
        h.mp = 12; // the mp of one heal
        Phone.press(Phone.FIRE);
        Phone.waitFor("the heal's cooldown", () -> h.slotReadyTimes[0][4] > BaseCanvas.currentTime, 3000);
    }
}
