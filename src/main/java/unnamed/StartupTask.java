package unnamed;

import main.GameScreen;
import main.ImitateState;
import main.ImageBank;

/**
 * Reports a download to the statistics page (GameScreen.logUrl) on a thread of its own; it starts
 * when it is built. A real report (true) runs once per start of the game; an imitated one (false,
 * "g:imitateDown") records its success in ImitateState and RMS "ImitateDownState".
 */
public final class StartupTask extends Thread {
    /** Reports started so far; callers start a real one only while it is 0. */
    public static int runCount;

    private final boolean real;

    public StartupTask(boolean real) {
        this.real = real;
        runCount++;
        start();
    }

    public void run() {
        HttpFetcher fetcher = new HttpFetcher(GameScreen.logUrl + "?game=" + GameScreen.gameId
                + "&subgame=" + GameScreen.subGameId + "&chanId=" + GameScreen.channelId
                + "&passport=" + GameScreen.passport + "&real=" + (real ? 1 : 0), null,
                GameScreen.instance.networkType);
        fetcher.run();
        if (!real && fetcher.getStatus() == 1) {
            ImitateState.downState = 1;
            ImageBank.save(new byte[]{1}, "ImitateDownState");
        }
    }
}
