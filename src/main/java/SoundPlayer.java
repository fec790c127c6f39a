import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI playback controller.
 */
public final class SoundPlayer {

    // Resource ids of the MIDI tracks.
    private static int[] trackIds = new int[]{6, 4, 5, -1, -1, -1, -1, -1, 7};
    // Nonzero for tracks that are not played.
    private static int[] effectFlags = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 0};

    // Lazy cached MIDI payloads.
    private static byte[][] midiData = new byte[trackIds.length][];
    // Currently playing player instance.
    private static Player player;
    // Index of current MIDI track.
    private static int currentTrack = -1;

    /**
     * Play a MIDI track.
     */
    public static void playTrack(int track, int volume) {
        // Tracks with a zero effect flag are music; they are recorded as the current sound even when
        // music is off, so they can be resumed later.
        boolean music = effectFlags[track] == 0;
        if (music) {
            GameView.requestedTrack = track;
        }

        if (!GameView.soundOn || GameView.suspended) {
            return;
        }

        try {
            if (music) {
                // Calling again with the same track and a live player starts that player again
                // instead of rebuilding it.
                if (track != currentTrack || player == null) {
                    try {
                        if (player != null) {
                            if (player.getState() == Player.STARTED) {
                                player.stop();
                            }
                            player.close();
                            player = null;
                        }
                    } catch (Exception e) {
                        // Ignore failures during teardown.
                    }

                    // MIDI bytes are loaded once per track and kept, so later plays reuse the same
                    // array.
                    if (midiData[track] == null) {
                        midiData[track] = ResourceLoader.getResource(trackIds[track]);
                    }
                    InputStream stream = new ByteArrayInputStream(midiData[track]);
                    player = Manager.createPlayer(stream, "audio/midi");
                    stream.close();
                }

                // Track 8 plays once; all other music tracks loop without end (-1).
                if (track == 8) {
                    player.setLoopCount(1);
                } else {
                    player.setLoopCount(-1);
                }
                player.start();
                currentTrack = track;
            } else {
                isPlayerPlaying(false);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stop and release MIDI playback.
     */
    public static void stopMusic() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.close();
                player = null;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Ensure the current MIDI track is playing.
     */
    public static boolean ensureTrackPlaying() {
        int track = GameView.requestedTrack;
        // The player is restarted only when music is on, a track was recorded and nothing is
        // playing; it reports whether playback is running afterwards.
        if (GameView.soundOn && track != -1 && !isPlayerPlaying(true)) {
            playTrack(track, 100);
            return isPlayerPlaying(true);
        }
        return true;
    }

    private static boolean isPlayerPlaying(boolean music) {
        if (!music) {
            return false;
        }
        return player != null && player.getState() == Player.STARTED;
    }
}
