/*
 * Entry point of the MIDlet: the constructor loads two SettingsStore records and publishes
 * instance, while startApp saves the same two records on every call but creates, starts and shows
 * the GameScreen canvas only once. pauseApp forwards to GameScreen.instance.hideNotify, and
 * destroyApp ends the MIDlet through exitApp.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SettingsStore;

public class MainMidlet extends MIDlet {

    public static final boolean DEBUG = true;
    public static MainMidlet instance;
	
	private static boolean started;
    private SettingsStore settingsStore;

    public MainMidlet() {
        Display display = Display.getDisplay(this);
        settingsStore = new SettingsStore(this, display);
        settingsStore.load("azll", 0);
        settingsStore.load("zfzdr", 1);
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        exitApp();
    }

    protected void pauseApp() {
        GameScreen.instance.hideNotify();
    }

    protected void startApp() {
        settingsStore.save("azll", 0);
        settingsStore.save("zfzdr", 1);

        // started is static, so a later startApp after a pause skips this block and keeps the
        // first canvas and its thread.
        if (!started) {
            started = true;
            Display display = Display.getDisplay(this);
            GameScreen canvas = new GameScreen(this);
            canvas.startThread();
            try {
                display.setCurrent(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void exitApp() {
        notifyDestroyed();
    }
}
