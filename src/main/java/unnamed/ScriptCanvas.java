/*
 * A full-screen GameCanvas base class that can start a script on a configured key, record key
 * presses as a timed script, and draw a status banner in the top right corner. Key events pass
 * through onKeyPress and onKeyRelease, which intercept the start key and append to the recording
 * log when recording is on. Other keys go on to onKeyPressed and onKeyReleased for subclasses. The banner
 * is drawn in paint and again on every flushGraphics, so it stays above whatever the subclass
 * draws. Screen size lives in static fields shared by all instances and is returned by getWidth
 * and getHeight.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class ScriptCanvas extends GameCanvas {
    static int screenWidth = 0;
    static int screenHeight = 0;

    /**
     * Selects the banner: 0 none, 1 to 4 one of four fixed labels.
     */
    int banner = 0;
    private Font font = Font.getDefaultFont();
    /**
     * The banner box for all four labels is sized from this one label's width.
     */
    private int labelWidth = font.stringWidth("脚本运行");
    private int fontHeight = font.getHeight();

    boolean recording = false;
    private Thread scriptThread;
    long lastKeyTime = 0;
    long lastReleaseTime = 0;
    int passCount;
    private Timer watchdog = null;
    static Displayable savedDisplay;
    private static Timer scriptTimer = null;

    StringBuffer log = new StringBuffer();
    static Timer exitTimer = null;

    protected ScriptCanvas() {
        super(false);
        init();
    }

    protected ScriptCanvas(boolean suppress) {
        super(suppress);
        init();
    }

    private void init() {
        setFullScreenMode(true);
        setSize(super.getWidth(), super.getHeight());
    }

    protected void sizeChanged(int w, int h) {
        setSize(w, h);
    }

    /**
     * Width follows the latest value, but height only ever grows, so the largest height reported
     * is kept.
     */
    public void setSize(int w, int h) {
        screenWidth = w;
        if (h > screenHeight) {
            screenHeight = h;
        }
    }

    public void paint(Graphics g) {
        paintFrame(g);
        drawBanner(g);
    }

    public void paintFrame(Graphics g) {
    }

    public void flushGraphics() {
        // Draws the banner into the off-screen buffer just before it is shown, so the subclass's
        // frame never covers it.
        drawBanner(super.getGraphics());
        super.flushGraphics();
    }

    public void flushGraphics(int x, int y, int width, int height) {
        drawBanner(super.getGraphics());
        super.flushGraphics(x, y, width, height);
    }

    private void drawBanner(Graphics g) {
        switch (banner) {
        case 0:
            break;
        case 1:
            g.setColor(0, 0, 255);
            // The box runs from 4 pixels left of the label to the screen's right edge and is
            // fontHeight + 4 tall; the text sits 2 pixels in.
            g.fillRect(screenWidth - labelWidth - 4, 0, labelWidth + 4,
                    fontHeight + 4);
            g.setColor(255, 255, 255);
            g.drawString("脚本运行", screenWidth - labelWidth - 2, 2, Graphics.TOP
                            | Graphics.LEFT);
            break;
        case 2:
            g.setColor(0, 0, 255);
            g.fillRect(screenWidth - labelWidth - 4, 0, labelWidth + 4,
                    fontHeight + 4);
            g.setColor(255, 255, 255);
            g.drawString("停止运行", screenWidth - labelWidth - 2, 2, Graphics.TOP
                            | Graphics.LEFT);
            break;
        case 3:
            g.setColor(0, 0, 255);
            g.fillRect(screenWidth - labelWidth - 4, 0, labelWidth + 4,
                    fontHeight + 4);
            g.setColor(255, 255, 255);
            g.drawString("脚本录制", screenWidth - labelWidth - 2, 2, Graphics.TOP
                            | Graphics.LEFT);
            break;
        case 4:
            g.setColor(0, 0, 255);
            g.fillRect(screenWidth - labelWidth - 4, 0, labelWidth + 4,
                    fontHeight + 4);
            g.setColor(255, 255, 255);
            g.drawString("停止录制", screenWidth - labelWidth - 2, 2, Graphics.TOP
                            | Graphics.LEFT);
            break;
        }
    }

    public int getGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }

    public int getKeyCode(int gameAction) {
        return super.getKeyCode(gameAction);
    }

    public String getKeyName(int keyCode) {
        return super.getKeyName(keyCode);
    }

    public int getWidth() {
        // GameCanvas's constructor asks for the size before init has stored it.
        return screenWidth == 0 ? super.getWidth() : screenWidth;
    }

    public int getHeight() {
        return screenHeight == 0 ? super.getHeight() : screenHeight;
    }

    protected void keyPressed(int keyCode) {
        onKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        onKeyRelease(keyCode);
    }

    public void onKeyPressed(int keyCode){
    }

    public void onKeyReleased(int keyCode){
    }

    void startWatchdog() {
        watchdog = new Timer();
        watchdog.schedule(new WatchdogTask(this), 2000L);
    }

    private void onKeyPress(int keyCode) {
        // The start key is parsed from SettingsStore on every press, and a non-numeric value throws
        // NumberFormatException here. Pressing it starts a new ThreadTask and its release
        // interrupts the latest one; neither event reaches onKeyPressed or onKeyReleased.
        if (keyCode == Integer.parseInt(SettingsStore.startKey)) {
            scriptThread = new ThreadTask(this);
            scriptThread.start();
            return;
        }
        // In run mode with blockKeys set, keys are swallowed completely while a script runs.
        if (SettingsStore.runScript && SettingsStore.blockKeys && recording) {
            return;
        }
        // Recording stores the press time and writes the pause since the last release
        // before the key is passed on.
        if (!SettingsStore.runScript && recording) {
            lastKeyTime = System.currentTimeMillis();
            recordEvent(keyCode, false, false);
        }
        onKeyPressed(keyCode);
    }

    private void onKeyRelease(int keyCode) {
        if (keyCode == Integer.parseInt(SettingsStore.startKey)
                && scriptThread != null) {
            scriptThread.interrupt();
            return;
        }
        if (SettingsStore.runScript && SettingsStore.blockKeys && recording) {
            return;
        }
        if (!SettingsStore.runScript && recording) {
            lastReleaseTime = System.currentTimeMillis();
            recordEvent(keyCode, false, true);
        }
        onKeyReleased(keyCode);
    }

    void stopRecording() {
        // Closes the log with its terminator before switching to LogScreen, keeping the current
        // screen in savedDisplay.
        if (!SettingsStore.runScript && recording) {
            recordEvent(0, true, true);
        }
        recording = false;
        ScriptCanvas.savedDisplay = SettingsStore.display.getCurrent();
        SettingsStore.display.setCurrent(new LogScreen());
    }

    void verifyScript() {
        // A script counts as recorded only if it contains '@', '|' and ','. Otherwise an alert
        // shows for 2000 ms, the banner switches to state 2 and recording stops.
        if (SettingsStore.script.indexOf("@") == -1
                || SettingsStore.script.indexOf("|") == -1
                || SettingsStore.script.indexOf(",") == -1) {
            Alert alert = new Alert("大锅", "你不录制脚本怎样运行啊！", null,
                    AlertType.WARNING);
            alert.setTimeout(2000);
            SettingsStore.display.setCurrent(alert);
            banner = 2;
            recording = false;
            return;
        }
        new CheckTask(this).start();
    }

    // Script format: pauses as "ms,", key holds as "key@ms|", terminated by "0".
    private void recordEvent(int keyCode, boolean end, boolean released) {
        // The end marker copies the log into SettingsStore.script and drops the buffer, so no further
        // event can be recorded after it.
        if (end) {
            log.append("0");
            SettingsStore.script = log.toString();
            log = null;
            System.gc();
        } else if (released) {
            // A release writes the key and its hold time: a press at 1000 ms and release at 1250
            // ms give "key@250|".
            log.append(keyCode);
            log.append("@");
            log.append(lastReleaseTime - lastKeyTime);
            log.append("|");
        } else if (lastKeyTime - lastReleaseTime != lastKeyTime) {
            // The condition is false only while lastReleaseTime is 0, so no pause is written
            // before the first release. A release at 1250 and the next press at 1600 give "350,".
            log.append(lastKeyTime - lastReleaseTime);
            log.append(",");
        }
    }

    void sleepFor(String timeString) {
        try {
            // Parse failures and interruptions are only printed; an interrupt ends the sleep
            // early.
            Thread.sleep(Integer.parseInt(timeString));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void scheduleExit() {
        exitTimer = new Timer();
        // loopLimit is in seconds, so "5" schedules ExitTask after 5000 ms.
        exitTimer.schedule(new ExitTask(this), Integer
                .parseInt(SettingsStore.loopLimit) * 1000);
    }

}
