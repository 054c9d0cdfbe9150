package unnamed;

/**
 * Plays SettingsStore.script on the canvas through its key hooks while the run lasts: "ms," waits,
 * "key@ms|" holds the key for ms, "0" ends one pass. Between passes it waits SettingsStore.loopPause
 * ms. Loop mode 0 repeats until the start key stops it, mode 1 until SettingsStore.loopLimit
 * seconds have passed (ExitTask), mode 2 for SettingsStore.loopLimit passes. "忽略所有间隔"
 * (stopOnError) skips both the waits and the holds, "忽略按键间隔" (logEnabled) only the waits.
 */
class CheckTask extends Thread {
    private final ScriptCanvas canvas;

    CheckTask(ScriptCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        String script = SettingsStore.script;
        canvas.passCount = 0;
        if (SettingsStore.loopMode == 1) {
            canvas.scheduleExit();
        }
        while (canvas.recording) {
            int start = 0;
            for (int i = 0; i < script.length() && canvas.recording; i++) {
                char c = script.charAt(i);
                if (c == ',') {
                    if (!SettingsStore.ignoreIntervals && !SettingsStore.ignoreKeyPauses) {
                        canvas.sleepFor(script.substring(start, i));
                    }
                    start = i + 1;
                } else if (c == '|') {
                    String hold = script.substring(start, i);
                    int at = hold.indexOf('@');
                    int keyCode = Integer.parseInt(hold.substring(0, at));
                    canvas.onKeyPressed(keyCode);
                    if (!SettingsStore.ignoreIntervals) {
                        canvas.sleepFor(hold.substring(at + 1));
                    }
                    canvas.onKeyReleased(keyCode);
                    start = i + 1;
                }
            }
            canvas.passCount++;
            if (SettingsStore.loopMode == 2 && canvas.passCount >= Integer.parseInt(SettingsStore.loopLimit)) {
                canvas.recording = false;
                canvas.banner = 2;
                canvas.startWatchdog();
                canvas.repaint();
                break;
            }
            if (canvas.recording) {
                canvas.sleepFor(SettingsStore.loopPause);
            }
        }
        if (ScriptCanvas.exitTimer != null) {
            ScriptCanvas.exitTimer.cancel();
        }
    }
}
