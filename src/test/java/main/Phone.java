package main;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.BaseCanvas;
import unnamed.FormPage;

/**
 * Test harness: runs main.MainMidlet in MicroEmulator without a window (org.microemu.app.Headless), in the test
 * JVM, with the game classes on the system class path, RMS in memory and the app properties of MANIFEST.MF.
 * MainMidlet builds its canvas once per JVM, so surefire forks a JVM per test class (reuseForks=false).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet; each "key: value" replaces that app property of MANIFEST.MF. */
    static GameScreen start(String... props) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/MANIFEST.MF"), StandardCharsets.UTF_8)) {
            boolean replaced = false;
            for (String p : props) {
                replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
            }
            jad.append(replaced ? "" : line + "\n");
        }
        jad.append(String.join("\n", props)).append('\n');
        File f = File.createTempFile("game", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "main.MainMidlet", "--propertiesjad", f.getPath()});
        waitFor("the canvas", () -> GameScreen.instance != null, 10000);
        return GameScreen.instance;
    }

    /** Starts the passport stand-in on a free port; returns the app properties that point the game at it. */
    static String[] passport() throws Exception {
        return passport(7000);
    }

    /** The same, with the server list pointing at a game server on gamePort. */
    static String[] passport(int gamePort) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standin.PassportServer.main(new String[] {"" + port, "" + gamePort});
        String url = "http://127.0.0.1:" + port;
        return new String[] {"passport-url: " + url, "log-url: " + url + "/log/sl.php", "wap-proxy: 127.0.0.1:" + port};
    }

    /**
     * Starts the game server stand-in (on a thread of its own) and the passport stand-in whose server list points at
     * it, each on a free port; returns the app properties that point the game at the passport.
     */
    static String[] servers() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] props = passport(port);
        String url = props[0].substring("passport-url: ".length());
        Thread game = new Thread(() -> {
            try {
                standin.GameServer.main(new String[] {"" + port, url});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        game.setDaemon(true);
        game.start();
        return props;
    }

    /** Starts the game against the stand-ins with an account name/pw, answers the sound question no. */
    static GameScreen startWithAccount(String name, String pw) throws Exception {
        String[] props = servers();
        new java.net.URL(props[0].substring(14) + "/passport/register?passport=" + name + "&password=" + pw).openStream().close();
        GameScreen game = start(props);
        waitFor("the sound question", () -> (Integer) get(game, "introStep") == 1, 10000);
        press(RIGHT_SOFT);
        waitForMenu();
        return game;
    }

    /** From the main menu: fills the logon form, logs on (letting the network tip go); returns the reply's form. */
    static FormPage logOn(String name, String pw) throws Exception {
        press(FIRE);
        FormPage logon = waitForForm("name", "logon");
        press(LEFT_SOFT);
        type(name);
        press(DOWN, LEFT_SOFT);
        type(pw);
        press(DOWN, FIRE);
        waitFor("a reply", () -> top() != logon, 10000);
        if ("提示".equals(top().title)) { // the network tip before the first request
            press(FIRE);
            waitFor("the reply", () -> top() != logon && !"提示".equals(top().title), 10000);
        }
        return top();
    }

    /** On the role list: creates a role of the first job named name, and waits for the list again. */
    static void createRole(String name) throws InterruptedException {
        FormPage list = top();
        press(FIRE);
        waitForForm("name", "creat");
        press(LEFT_SOFT);
        type(name);
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("the role list again", () -> top() != list && "role".equals(get(top(), "name")) && top().getFocused() != null, 10000);
    }

    /** Types text into the text box that the focused input opened, and confirms it (its OK command). */
    static void type(String text) throws InterruptedException {
        Object input = top().getFocused();
        waitFor("a text box", () -> get(input, "editor") != null, 5000);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) get(input, "editor");
        box.setString(text);
        ((javax.microedition.lcdui.CommandListener) input).commandAction(new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.OK, 1), box);
    }

    /** Presses and releases keys through the emulator's display, as the keypad does, one per game frame. */
    static void press(int... keyCodes) throws InterruptedException {
        for (int key : keyCodes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            Thread.sleep(40);
            display.keyReleased(key);
            // let the next frame start, and one more (a frame stamps BaseCanvas.currentTime as it starts)
            for (int frames = 0; frames < 2; frames++) {
                long t = BaseCanvas.currentTime;
                for (long end = System.currentTimeMillis() + 1000; BaseCanvas.currentTime == t && System.currentTimeMillis() < end; ) {
                    Thread.sleep(5);
                }
            }
        }
    }

    static void waitFor(String what, BooleanSupplier cond, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static void waitForScreen(int state) throws InterruptedException {
        waitFor("screen state " + state, () -> GameScreen.screenState == state, 30000);
    }

    /** Waits for the main menu with no form over it. */
    static void waitForMenu() throws InterruptedException {
        waitFor("the main menu", () -> GameScreen.screenState == 2 && GameScreen.instance.form == null, 10000);
    }

    /** The form on top of the canvas's form stack, or null. */
    static FormPage top() {
        FormPage f = GameScreen.instance.form;
        while (f != null && f.getNext() != null) {
            f = f.getNext();
        }
        return f;
    }

    /** Waits until the top form has the name nm (field "name") or the title nm (field "title"). */
    static FormPage waitForForm(String field, String nm) throws InterruptedException {
        waitFor("form " + nm, () -> top() != null && nm.equals(get(top(), field)), 10000);
        return top();
    }

    /** A non-public field of on (an object, or a class for a static field). */
    static Object get(Object on, String name) {
        try {
            for (Class<?> c = type(on); ; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(on instanceof Class ? null : on);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of a page's nodes, in order (a message page's message). */
    static String text(unnamed.Drawing node) {
        String s = node.text == null ? "" : node.text;
        if (node instanceof unnamed.ContainerNode) {
            for (short i = 0; i < ((unnamed.ContainerNode) node).count; i++) {
                s += text(((unnamed.ContainerNode) node).getChild(i));
            }
        }
        return s;
    }

    /** Sets a non-public field of on (an object, or a class for a static field). */
    static void set(Object on, String name, Object value) {
        try {
            for (Class<?> c = type(on); ; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        f.set(on instanceof Class ? null : on, value);
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a non-public method of on by its name. */
    static Object call(Object on, String name, Object... args) {
        try {
            for (Class<?> c = type(on); ; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name)) {
                        m.setAccessible(true);
                        return m.invoke(on instanceof Class ? null : on, args);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the stand-ins and the game without sound, registers an account, logs on through the logon form, picks
     * the server, creates a role and enters the map; returns when the map runs (screen state 4, no form open).
     */
    static GameScreen enterMap() throws Exception {
        String[] props = servers();
        String url = props[0].substring("passport-url: ".length());
        new java.net.URL(url + "/passport/register?passport=tester&password=pw").openStream().close();
        GameScreen game = start(props);
        waitFor("the sound question", () -> (Integer) get(game, "introStep") == 1, 10000);
        press(RIGHT_SOFT);
        waitForMenu();
        press(FIRE);
        FormPage logon = waitForForm("name", "logon");
        ((unnamed.InputElement) logon.findByName("name")).setText("tester");
        ((unnamed.InputElement) logon.findByName("password")).setText("pw");
        while (!"登录".equals(logon.getFocused().text)) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the network tip", () -> top() != null && top() != logon, 5000);
        press(FIRE);
        waitForForm("name", "svr");
        press(FIRE);
        FormPage roles = waitForForm("name", "role");
        press(FIRE);
        FormPage creat = waitForForm("name", "creat");
        ((unnamed.InputElement) creat.findByName("name")).setText("tester");
        for (unnamed.Drawing d = creat.getFocused(); !(d instanceof unnamed.UiElement && "创建".equals(d.text)); d = creat.getFocused()) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the role in the list", () -> top() != null && "role".equals(get(top(), "name")) && top() != roles, 10000);
        press(FIRE);
        waitFor("the map", () -> GameScreen.screenState == 4 && top() == null, 30000);
        return game;
    }

    /** The emulator's display as last painted (the headless display component's image). */
    static java.awt.image.BufferedImage screen() {
        Object context = get(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay(), "context");
        org.microemu.app.ui.noui.NoUiDisplayComponent display =
                (org.microemu.app.ui.noui.NoUiDisplayComponent) ((org.microemu.EmulatorContext) context).getDisplayComponent();
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    private static Class<?> type(Object on) {
        return on instanceof Class ? (Class<?>) on : on.getClass();
    }
}
