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
    public static int volume;
    /** The current track, -1 for none; kept while the music is stopped so it can resume. */
    public static int track = -1;
    /** The track that played before a battle, resumed when the battle ends. */
    public static int trackBeforeBattle = -1;
    private static Player player;
    private static int playingTrack = -1;
    /** Set by play; update() then starts the track on the game thread. */
    private static boolean pending;

    /**
     * Plays track n looping from the next update(); a track already playing only takes the
     * current volume.
     */
    public static void play(int n) {
        track = n;
        pending = true;
    }

    public static void update() {
        if (!pending) {
            return;
        }
        pending = false;
        if (volume <= 0 || track < 0) {
            return;
        }
        if (player != null && playingTrack == track) {
            setVolume();
            return;
        }
        stop();
        try {
            InputStream in = "x".getClass().getResourceAsStream("/a/" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            playingTrack = track;
            setVolume();
            player.start();
        } catch (MediaException e) {
            stop();
        } catch (IOException e) {
            stop();
        } catch (RuntimeException e) {
            stop();
        }
    }

    private static void setVolume() {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume * 100 / 6);
        }
    }

    /** Before a battle: keeps the current track in trackBeforeBattle and stops the music. */
    public static void pauseForBattle() {
        trackBeforeBattle = track;
        stop();
    }

    /** Stops and closes the player; track is kept. */
    public static void stop() {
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
        stop();
        track = -1;
    }
}
