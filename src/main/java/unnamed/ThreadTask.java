package unnamed;

/**
 * Started when ScriptCanvas's start key goes down and interrupted when it comes up. A release
 * within SettingsStore.longPressTime ms (a short press) opens the settings form. A longer hold stops the
 * script or the recording that is going on, or else runs the script (SettingsStore.runScript) or
 * starts a recording.
 */
class ThreadTask extends Thread {
    private final ScriptCanvas canvas;

    ThreadTask(ScriptCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            Thread.sleep(Integer.parseInt(SettingsStore.longPressTime));
        } catch (InterruptedException e) {
            Navigator.returnScreen = SettingsStore.display.getCurrent();
            new SettingsForm();
            return;
        }
        if (canvas.recording) {
            if (SettingsStore.runScript) {
                canvas.recording = false;
                canvas.banner = 2;
            } else {
                canvas.banner = 4;
                canvas.stopRecording();
            }
        } else if (SettingsStore.runScript) {
            canvas.recording = true;
            canvas.banner = 1;
            canvas.verifyScript();
        } else {
            canvas.log = new StringBuffer();
            canvas.lastKeyTime = 0;
            canvas.lastReleaseTime = 0;
            canvas.recording = true;
            canvas.banner = 3;
        }
        // The "stopped" banners go away after the watchdog's delay.
        if (canvas.banner == 2 || canvas.banner == 4) {
            canvas.startWatchdog();
        }
        canvas.repaint();
    }
}
