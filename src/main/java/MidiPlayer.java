/*
 * Plays one MIDI track at a time from entries of asset group 1 through the Mobile Media API, with
 * all state in static fields. play stops any open player, then creates, realizes, prefetches and
 * starts a new one; stop closes it. Both methods synchronize on the class, so they cannot
 * interleave.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

    public static Player player = null;
    public static int currentTrack = -1;
    public static int loopCount = 0;
    public static int requestedTrack = -1;
    public static int loopedTrack = -1;
    /**
     * While 0, play records the track and loop count without opening a player.
     */
    public static int musicState = 1;
    public static boolean disabled = false;
    public static MidiPlayer instance;

    public MidiPlayer() {
        instance = this;
    }

    public static void initDurations() {
        int[] arr = {0, 0x14, 0x23, 0x32, 0x46, 0xC8};
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    public static synchronized void play(int trackId, int loops) {
        if (disabled) {
            return;
        }
        if (musicState == 0) {
            requestedTrack = trackId;
            currentTrack = trackId;
            loopCount = loops;
            return;
        }
        // A negative track id stops the music.
        if (trackId < 0) {
            requestedTrack = trackId;
            stop();
            return;
        }
        // A request for the track already playing is ignored.
        if (trackId == requestedTrack && player != null && player.getState() == Player.STARTED) {
            return;
        }
        // Any exception while stopping or creating the player is caught, and play returns without
        // playing.
        try {
            stop();
            currentTrack = trackId;
            loopCount = loops;
            // With music off, the track and loops are recorded but no player is made.
            if (GameCanvas.musicOff) {
                return;
            }
            player = Manager.createPlayer(new ByteArrayInputStream(Assets.getEntry((byte) 1, trackId)), "audio/midi");
            player.realize();
            player.prefetch();
            player.addPlayerListener(instance);
            // The Mobile Media API rejects a loop count of 0, so 0 keeps the default single play.
            if (loops != 0) {
                player.setLoopCount(loops);
                loopedTrack = trackId;
            }
            player.start();
            requestedTrack = trackId;
        } catch (Exception e) {
        }
    }

    public static synchronized void stop() {
        if (currentTrack == -1) {
            return;
        }
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
        // A track set to loop forever (-1) stays recorded as currentTrack after stopping.
        if (loopCount != -1) {
            currentTrack = -1;
        }
    }
}
