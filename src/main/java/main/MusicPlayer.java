package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's background music (/hill.mid) through MMAPI. Sound i is resource paths[i] of
 * MIME type types[i]; it is opened when first played and kept until close.
 */
public final class MusicPlayer {
    private final String[] paths;
    private final String[] types;
    private final int[] repeats;
    private final Player[] players;
    private int current = -1;

    public MusicPlayer(String[] paths, String[] types, int[] repeats) {
        this.paths = paths;
        this.types = types;
        this.repeats = repeats;
        this.players = new Player[paths.length];
    }

    /**
     * Plays sound index; count is the number of times to play it (-1 loops for ever, 0 uses the
     * sound's own repeat count). With restart the sound starts again from the beginning.
     */
    public void play(int index, int count, boolean restart) {
        try {
            if (current != -1 && current != index) {
                stop();
            }
            Player player = players[index];
            if (player == null) {
                InputStream in = getClass().getResourceAsStream(paths[index]);
                player = Manager.createPlayer(in, types[index]);
                player.realize();
                player.prefetch();
                players[index] = player;
            } else {
                player.stop();
            }
            if (restart) {
                player.setMediaTime(0);
            }
            player.setLoopCount(count != 0 ? count : repeats[index]);
            player.start();
            current = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stops the sound that plays; it can be played again. */
    public void stop() {
        if (current != -1 && players[current] != null) {
            try {
                players[current].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        current = -1;
    }

    /** Stops and frees every sound. */
    public void close() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
