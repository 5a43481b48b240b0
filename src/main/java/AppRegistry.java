import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music: one MMAPI player per slot, made from a MIDI resource. Players are made
 * only once the audio system is active. Any MMAPI failure (no audio device, for example)
 * leaves the game silent and makes isOptionAvailable false.
 */
public class AppRegistry {
    private final BaseCanvas canvas;
    private final Player[] players;
    // Resource id and loop count given to loadSound for each slot; id 0 is an empty slot.
    private final int[] resIds;
    private final int[] loopCounts;
    private boolean active;
    private boolean failed;

    AppRegistry(BaseCanvas canvas, int n) {
        this.canvas = canvas;
        players = new Player[n];
        resIds = new int[n];
        loopCounts = new int[n];
        canvas.audio = this;
    }

    /** Prepares resId in slot without starting it; loopCount -1 loops forever. x is unused. */
    void loadSound(int slot, int resId, int loopCount, int x) {
        releaseSound(slot);
        resIds[slot] = resId;
        loopCounts[slot] = loopCount;
        if (active) {
            createPlayer(slot);
        }
    }

    private void createPlayer(int slot) {
        if (failed || resIds[slot] == 0 || players[slot] != null) {
            return;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(canvas.loadResource(resIds[slot])), "audio/midi");
            // A player that could not open its device comes back closed.
            if (p == null || p.getState() == Player.CLOSED) {
                failed = true;
                return;
            }
            p.setLoopCount(loopCounts[slot]);
            p.prefetch();
            players[slot] = p;
        } catch (Exception e) {
            failed = true;
        }
    }

    void playSound(int slot) {
        Player p = players[slot];
        if (p == null) {
            return;
        }
        try {
            p.start();
        } catch (Exception e) {
            failed = true;
        }
    }

    void stopSound() {
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            if (p != null && p.getState() == Player.STARTED) {
                try {
                    p.stop();
                } catch (Exception e) {
                    failed = true;
                }
            }
        }
    }

    void releaseSound(int slot) {
        Player p = players[slot];
        players[slot] = null;
        resIds[slot] = 0;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
                failed = true;
            }
        }
    }

    /** Stops the music and rewinds every player to its start. */
    void reset() {
        stopSound();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].setMediaTime(0);
                } catch (Exception e) {
                    failed = true;
                }
            }
        }
    }

    /** Music switched off. */
    void stop() {
        stopSound();
    }

    boolean isActive() {
        return active;
    }

    /** Activating makes the players of the slots already loaded. */
    void setActive(boolean on) {
        active = on;
        if (on) {
            for (int i = 0; i < players.length; i++) {
                createPlayer(i);
            }
        }
    }

    /** Whether sound can play here: false once a player has failed. */
    boolean isOptionAvailable() {
        return !failed;
    }
}
