import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI track /a/<n>.mid at a time. Without a sound device or a
 * track file the game stays silent and runs on.
 */
public final class ComboMeter {
    /** Volume 0..6; 0 turns the music off. */
    public static int level;
    /** The current track, -1 for none; kept while the music is stopped so it can resume. */
    public static int currentLevel = -1;
    /** The track that played before a battle, resumed when the battle ends. */
    public static int combo = -1;
    private static Player player;
    private static int playingTrack = -1;
    /** Set by setLevel; update() then starts the track on the game thread. */
    private static boolean pending;

    /**
     * Plays track n looping from the next update(); a track already playing only takes the
     * current volume.
     */
    public static void setLevel(int n) {
        currentLevel = n;
        pending = true;
    }

    public static void update() {
        if (!pending) {
            return;
        }
        pending = false;
        if (level <= 0 || currentLevel < 0) {
            return;
        }
        if (player != null && playingTrack == currentLevel) {
            setVolume();
            return;
        }
        reset();
        try {
            InputStream in = "x".getClass().getResourceAsStream("/a/" + currentLevel + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            playingTrack = currentLevel;
            setVolume();
            player.start();
        } catch (MediaException e) {
            reset();
        } catch (IOException e) {
            reset();
        } catch (RuntimeException e) {
            reset();
        }
    }

    private static void setVolume() {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(level * 100 / 6);
        }
    }

    /** Before a battle: keeps the current track in combo and stops the music. */
    public static void start() {
        combo = currentLevel;
        reset();
    }

    /** Stops and closes the player; currentLevel is kept. */
    public static void reset() {
        pending = false;
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            } catch (RuntimeException e) {
            }
            player.close();
            player = null;
        }
        playingTrack = -1;
    }

    /** Stops the music and forgets the current track. */
    public static void clear() {
        reset();
        currentLevel = -1;
    }
}
