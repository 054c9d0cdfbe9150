package unnamed;

import java.util.TimerTask;

/**
 * Clears ScriptCanvas's "stopped" banner (停止运行 / 停止录制) two seconds after a run or a
 * recording ends.
 */
class WatchdogTask extends TimerTask {
    private final ScriptCanvas canvas;

    WatchdogTask(ScriptCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (canvas.banner == 2 || canvas.banner == 4) {
            canvas.banner = 0;
            canvas.repaint();
        }
    }
}
