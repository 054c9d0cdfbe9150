/*
 * Every 160 ms, repaints and services GameScreen until GameStateIo.done is set; started during
 * load 0x02001000.
 */
package unnamed;

import main.GameScreen;

final class RepaintTimerOne extends Thread {
    RepaintTimerOne() {}
    
    public final void run() {
        while (!GameStateIo.done) {
            try {
                Thread.sleep(160L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GameScreen.instance.repaint();
            GameScreen.instance.serviceRepaints();
        }
    }
}
