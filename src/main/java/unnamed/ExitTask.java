package unnamed;

import java.util.TimerTask;

/**
 * Ends a time-limited run (loop mode 1) once SettingsStore.loopLimit seconds have passed.
 */
class ExitTask extends TimerTask {
    private final ScriptCanvas canvas;

    ExitTask(ScriptCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (canvas.recording && SettingsStore.runScript) {
            canvas.recording = false;
            canvas.banner = 2;
            canvas.startWatchdog();
            canvas.repaint();
        }
    }
}
