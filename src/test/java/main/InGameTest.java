package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Drawing;
import unnamed.FormPage;
import unnamed.Hero;
import unnamed.UiElement;

/**
 * Jobs on the map, in this order: the menu pages from the server, the settings page, chat, leaving. The right soft
 * key opens the game menu ("main"), '*' the chat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
    static GameScreen game;

    @BeforeClass
    public static void onTheMap() throws Exception {
        game = Phone.enterMap();
    }

    /** Moves the focus of the top form down to the element showing text (or named so), then presses fire. */
    static void choose(String text) throws InterruptedException {
        focus(text);
        Phone.press(Phone.FIRE);
    }

    static void focus(String text) throws InterruptedException {
        FormPage page = Phone.top();
        for (int i = 0; i < 30 && (page.getFocused() == null || !text.equals(page.getFocused().text) && !text.equals(page.getFocused().getName())); i++) {
            Phone.press(Phone.DOWN);
        }
    }

    /** Edits the input named name in its text box (the left soft key opens it). */
    static void edit(String name, String text) throws InterruptedException {
        focus(name);
        Phone.press(Phone.LEFT_SOFT);
        Phone.type(text);
        Phone.waitFor("the canvas back", () -> game.isShown(), 5000);
    }

    static void backToMap() throws InterruptedException {
        for (int i = 0; i < 5 && Phone.top() != null; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor("the map", () -> Phone.top() == null, 5000);
    }

    @Test
    public void a_menuPagesFromTheServer() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        choose("主菜单");
        Phone.waitForForm("name", "menu");
        choose("背包");
        assertEquals("背包", Phone.waitForForm("name", "bag").title);
        backToMap();
        // the menu's own pages: skills (from the server), team and hot keys
        for (String[] entry : new String[][] {{"技能", "sk"}, {"队伍", "team"}, {"快捷键设置", "ssk"}}) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForForm("name", "main");
            choose(entry[0]);
            Phone.waitForForm("name", entry[1]);
            backToMap();
        }
    }

    @Test
    public void b_settingsPageAppliesAndKeeps() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        choose("系统设置");
        FormPage set = Phone.waitForForm("name", "setform");
        UiElement theme = (UiElement) set.findByName("0");
        assertEquals("2", theme.text);
        assertEquals("theme 2's colour", ImageBank.colorTable[0][2], Phone.get(theme, "color"));
        assertEquals("switch 13 on", ImageBank.colorTable[4][0], Phone.get(set.findChild("tban").findByName("13"), "color"));
        Phone.press(Phone.FIRE); // the theme goes to 3
        choose("保存设置");
        Phone.waitFor("the page to close", () -> Phone.top() == null, 5000);
        assertEquals(3, Drawing.themeIndex);
        assertEquals(3, game.settingBytes[0]);
        assertArrayEquals(game.settingBytes, ImageBank.readBytes("set"));
        assertChannelLabels(set.findChild("cc"));
    }

    /** Each chat switch stands after the label of its channel: settings byte 4+i (i < 6), else 18+i, is channel i. */
    static void assertChannelLabels(FormPage page) {
        String[] labels = {"私聊", "综合", "队伍", "世界", "帮派", "系统", "喇叭", "阵营"};
        for (int i = 0; i < page.count - 1; i++) {
            int c = Arrays.asList(labels).indexOf(Phone.text(page.getChild(i)).trim());
            if (c >= 0) {
                assertEquals(labels[c], "" + (c < 6 ? 4 + c : 18 + c), page.getChild(i + 1).getName());
            }
        }
    }

    static String lastLine() {
        return Data.lines.isEmpty() ? "" : (String) Data.lines.lastElement();
    }

    @Test
    public void c_chatLinesPrivateLinesAndSwitches() throws Exception {
        Phone.press('*');
        FormPage chat = Phone.waitForForm("name", "chat");
        edit("talk0", "大家好");
        choose("发送");
        Phone.waitFor("the line back from channel 1", () -> lastLine().equals("tester:大家好"), 5000);
        assertEquals((byte) 1, Data.lineTypes.lastElement());
        choose("发送"); // an empty line: nothing goes
        Thread.sleep(500);
        assertEquals("tester:大家好", lastLine());

        // the channel switches: the second (byte 5, channel 1) off, kept with the settings
        choose("频道设置");
        assertChannelLabels(Phone.waitForForm("name", "set"));
        focus("切换");
        Drawing first = Phone.top().getFocused();
        Phone.press(Phone.DOWN);
        choose("切换");
        assertTrue(first != Phone.top().getFocused());
        choose("保存");
        Phone.waitFor("the switch applied", () -> Data.channelFlags[1] == 1, 5000);
        assertEquals(1, ImageBank.readBytes("set")[5]);

        // a private line (here to oneself): shown at once, and what comes back fills the price chart
        Phone.press('*'); // the next tab, 私聊
        edit("othName", "tester");
        edit("talk1", "悄悄话");
        choose("发送");
        assertEquals("tester:悄悄话", lastLine());
        Phone.waitFor("the line back", () -> Data.barChatPending, 5000);
        choose("刷新记录");
        Phone.waitFor("the chart row", () -> ((unnamed.ContainerNode) chat.findDeep("prichart")).getCount() > 0, 5000);
        backToMap();
    }

    /** Waits for a message dialog and closes it. */
    static void dialog() throws InterruptedException {
        Phone.waitForForm("title", "提示");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the map", () -> Phone.top() == null, 5000);
    }

    @Test
    public void d_chatLimits() throws Exception {
        // channel 1 was switched off above: a line to it only gets a dialog
        game.onCommand(null, "g:say:1:还在吗:0:");
        dialog();
        assertEquals("nothing sent", "tester:悄悄话", game.chatMessage);
        game.onCommand(null, "g:say:3:第一句:0:");
        game.onCommand(null, "g:say:3:第二句:0:"); // at once: too fast
        dialog();
        Phone.waitFor("the first line back", () -> lastLine().equals("tester:第一句"), 5000);
        Thread.sleep(500);
        assertEquals("tester:第一句", lastLine());
    }

    /** 离线挂机: the role goes idle (hero state 9), where a move key opens the exit prompt; its 重选角色 enters again. */
    @Test
    public void e_idleExitPromptOtherRole() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        choose("退出");
        Phone.waitForForm("name", "exit");
        choose("离线挂机");
        Phone.waitFor("the hero idle, the menu closed", () -> Hero.getInstance().state == 9 && Phone.top() == null, 5000);
        Phone.press(Phone.UP);
        Phone.waitForForm("title", "退出");
        choose("继续游戏");
        Phone.waitFor("the prompt closed", () -> Phone.top() == null, 5000);
        Phone.press(Phone.UP);
        Phone.waitForForm("title", "退出");
        choose("重选角色");
        Phone.waitForForm("name", "role");
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);
        Phone.waitFor("the map again", () -> GameScreen.screenState == 4 && Phone.top() == null, 30000);
        Phone.waitFor("the hero up again", () -> Hero.getInstance().state == 0, 5000);
    }

    @Test
    public void f_exitPromptBackToLogin() throws Exception {
        Phone.press(Phone.RIGHT_SOFT); // the menu opens where it was left: on its exit page
        Phone.waitForForm("name", "exit");
        choose("返回登录");
        Phone.waitFor("the main menu", () -> GameScreen.screenState == 2, 10000);
        assertEquals("logon", Phone.get(Phone.waitForForm("name", "logon"), "name"));
        assertEquals("the socket closed", null, GameScreen.connection);
    }
}
