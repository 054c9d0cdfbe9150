/*
 * Three tests run in name order on one canvas, which the class-wide setup starts once. Each test
 * leaves state the next one reads: the menu cursor position, SettingsStore's static script and run
 * flag, and the current display. The first test records two down keys, checks the script text,
 * ticks replay, and plays the script back. The second edits the script, reloads it from RMS, and
 * uses the key tester. The third clears the script and shows that a long press then only warns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 7, the key-macro tool on the main menu: '#' short opens its settings, long starts and stops a recording (the
 * log screen shows it), and with "运行" ticked replays it; the script editor and the key tester open from the settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MacroToolTest {
    /**
     * This is the canvas that main.Phone.start returns; every test drives it and reads its
     * recording and banner fields.
     */
    static ScriptCanvas game;

    @BeforeClass
    public static void toTheMenu() throws Exception {
        Method start = Class.forName("main.Phone").getDeclaredMethod("start", String[].class);
        start.setAccessible(true);
        // The empty array is cast to Object so that invoke passes it as the one String[] argument
        // instead of spreading it as varargs.
        game = (ScriptCanvas) start.invoke(null, (Object) new String[0]);
        waitFor("the main menu", () -> main.GameScreen.screenState == 2, 15000); // the splash times out without sound
    }

    static void waitFor(String what, BooleanSupplier cond, long ms) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once. Otherwise it polls every 20 ms and throws an AssertionError once ms have passed.
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static Displayable current() {
        return Display.getDisplay(main.MainMidlet.instance).getCurrent();
    }

    /** Holds a key for ms through the emulator's display. */
    static void hold(int key, long ms) throws InterruptedException {
        // The press and release go through the emulator's DisplayAccess, so the game gets them as
        // real key events. The 100 ms after the release spaces out keys that follow each other.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    static byte menuIndex() {
        try {
            // Reads GameScreen's private menuIndex field on this canvas.
            java.lang.reflect.Field f = main.GameScreen.class.getDeclaredField("menuIndex");
            f.setAccessible(true);
            return f.getByte(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gets the form's private OK command, so commandAction can act as if the OK key had been
     * pressed.
     */
    static Command ok(SettingsForm form) throws ReflectiveOperationException {
        java.lang.reflect.Field f = SettingsForm.class.getDeclaredField("okCommand");
        f.setAccessible(true);
        return (Command) f.get(form);
    }

    @Test
    public void a_recordShowReplay() throws Exception {
        // A hold of 1200 ms counts as long, while the 50 ms holds below count as short.
        hold('#', 1200); // long: record
        waitFor("recording", () -> game.recording && game.banner == 3, 3000);
        // From the menu's first entry, two downs leave the cursor at index 2.
        hold(-2, 150); // down twice, passed on to the menu too
        hold(-2, 150);
        assertEquals(2, menuIndex());
        hold('#', 1200); // long: stop, the log screen shows the script
        waitFor("the log screen", () -> current() instanceof LogScreen, 3000);
        // The script holds one entry per key, as key@hold|gap, joined by commas, and the last gap
        // is 0. For example, 150 ms holds give a form like -2@150|310,-2@152|0.
        assertTrue(SettingsStore.script, SettingsStore.script.matches("-2@1[0-9][0-9]\\|[0-9]+,-2@1[0-9][0-9]\\|0"));
        ((CommandListener) current()).commandAction(new Command("", Command.OK, 0), current());
        waitFor("the canvas", () -> current() == game, 3000);

        // settings: tick 运行, one pass; then a long press replays the script
        hold('#', 50);
        waitFor("the settings form", () -> current() instanceof SettingsForm, 3000);
        SettingsForm form = (SettingsForm) current();
        // The items are picked by their position on the form: item 4 index 1 ticks 运行, then items
        // 7 and 8 set the single pass.
        javax.microedition.lcdui.ChoiceGroup advanced = (javax.microedition.lcdui.ChoiceGroup) form.get(4);
        advanced.setSelectedIndex(1, true);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(7)).setSelectedIndex(2, true);
        ((javax.microedition.lcdui.TextField) form.get(8)).setString("1");
        form.commandAction(ok(form), form);
        waitFor("the canvas", () -> current() == game, 3000);
        assertTrue(SettingsStore.runScript);
        hold('#', 1200);
        // Replaying the two recorded downs moves the cursor from 2 to 4.
        waitFor("the replayed down key", () -> menuIndex() == 4, 3000);
        waitFor("the run's end after one pass", () -> !game.recording && game.banner != 1, 5000);
    }

    static Item item(SettingsForm form, String label) {
        // There is no upper bound, so a missing label ends with the exception that Form.get throws
        // past the last item.
        for (int i = 0; ; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.StringItem && label.equals(((javax.microedition.lcdui.StringItem) form.get(i)).getText())) {
                return form.get(i);
            }
        }
    }

    @Test
    public void b_scriptEditorAndKeyTester() throws Exception {
        hold('#', 50);
        waitFor("the settings form", () -> current() instanceof SettingsForm, 3000);
        SettingsForm form = (SettingsForm) current();
        // A null command together with the item opens that item's screen.
        form.commandAction(null, item(form, "脚本编辑"));
        waitFor("the script editor", () -> current() instanceof ScriptEditor, 3000);
        ScriptEditor editor = (ScriptEditor) current();
        editor.setString("-1@50|100,-1@50|0");
        // A null command saves the edited text and returns to the settings form.
        editor.commandAction(null, editor);
        waitFor("the settings form", () -> current() == form, 3000);
        SettingsStore.script = "";
        // The static script is cleared first, so the only way the expected text comes back is by
        // reading it from the stored record.
        new SettingsStore().load("zfzdr", 1);
        assertEquals("kept in RMS", "-1@50|100,-1@50|0", SettingsStore.script);

        form.commandAction(null, item(form, "键值测试"));
        waitFor("the key tester", () -> current() instanceof LongPressCanvas, 3000);
        hold('5', 50);
        java.lang.reflect.Field last = LongPressCanvas.class.getDeclaredField("lastAction");
        last.setAccessible(true);
        // lastAction holds the key code the tester last saw; the char '5' compares as its code,
        // 53.
        assertEquals('5', last.getInt(current()));
        hold('*', 1300); // held: back to the settings
        waitFor("the settings form", () -> current() == form, 3000);
        form.commandAction(ok(form), form);
        waitFor("the canvas", () -> current() == game, 3000);
    }

    @Test
    public void c_runWithoutRecordingOnlyWarns() throws Exception {
        SettingsStore.script = "";
        // The cursor position carries over from the earlier tests, so it is saved here to show
        // that the key changes nothing.
        byte before = menuIndex();
        hold('#', 1200);
        waitFor("the warning", () -> current() instanceof javax.microedition.lcdui.Alert, 3000);
        // Banner 2 goes with the warning, and no recording starts.
        assertEquals(2, game.banner);
        assertFalse(game.recording);
        assertEquals(before, menuIndex());
    }
}
