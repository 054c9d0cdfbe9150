package unnamed;

import main.GameScreen;

/**
 * Opens a link (a download or "more games" page) in the phone's browser through the MIDlet's
 * platformRequest, on a thread of its own.
 */
public final class LinkOpener extends Thread {
    private final GameScreen screen;
    private final String url;

    public LinkOpener(GameScreen screen, String url) {
        this.screen = screen;
        this.url = url;
    }

    public void run() {
        try {
            screen.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
