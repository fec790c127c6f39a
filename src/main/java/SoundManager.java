/*
 * Creates and plays one MMAPI Player per configured sound slot. Slots marked 0 in isWav are music,
 * kept in midiPlayers as MIDI; slots marked 1 are one-shot effects, kept in wavPlayers as WAV; ids
 * of -1 get no player. playSound records the requested music track even while sound is off.
 * Starting music stops the previous track, while an effect is dropped if another is still playing.
 * ensurePlaying restarts the recorded track when it is not running, and stopSound halts music
 * only.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    private static Player currentPlayer;
    private static Player effectPlayer;
    private static Player[] midiPlayers;
    private static Player[] wavPlayers;
    /**
     * Sound numbers index this array and isWav in parallel, and a -1 entry leaves its slot without
     * a player.
     */
    private static int[] resourceIds = {0x00010008, 0x00010006, 0x00010007, -1, -1, -1, -1, -1, 0x00010009};
    /**
     * Parallel to resourceIds. 0 selects the music array and the "audio/midi" type, and 1
     * selects the one-shot array and "audio/x-wav".
     */
    private static int[] isWav = {0, 0, 0, 1, 1, 1, 1, 1, 0};

    public static void loadSounds() {
        try {
            // Both arrays get one entry per slot, so a sound number indexes the same position in
            // either.
            midiPlayers = new Player[resourceIds.length];
            wavPlayers = new Player[resourceIds.length];
            for (int i = 0; i < midiPlayers.length; i++) {
                if (resourceIds[i] != -1) {
                    if (isWav[i] == 0) {
                        midiPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getResource(resourceIds[i])), isWav[i] == 0 ? "audio/midi" : "audio/x-wav");
                        // Realizing and prefetching here makes later starts quicker; the first
                        // failure abandons every slot still to be loaded.
                        midiPlayers[i].realize();
                        midiPlayers[i].prefetch();
                    } else {
                        wavPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getResource(resourceIds[i])), isWav[i] == 0 ? "audio/midi" : "audio/x-wav");
                        wavPlayers[i].realize();
                        wavPlayers[i].prefetch();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void playSound(int sound, int timeDelta) {
        int soundIsMidi = 0;
        if (isWav[sound] == 0) {
            soundIsMidi = 1;
        }
        if (soundIsMidi != 0) {
            // Recorded before the sound checks, so ensurePlaying can start this track later once
            // sound is on and the game is not suspended.
            GameView.requestedTrack = sound;
        }

        if (!GameView.soundOn || GameView.suspended) {
            return;
        }

        try {
            if (soundIsMidi != 0) {
                stopSound();
                currentPlayer = midiPlayers[sound];
                // A loop count of 1 plays the resource once; -1 loops until stopped.
                if (resourceIds[sound] == 0x00010009) {
                    currentPlayer.setLoopCount(1);
                } else {
                    currentPlayer.setLoopCount(-1);
                }
                // Rewinds so each start plays from the beginning.
                currentPlayer.setMediaTime(0L);
                currentPlayer.start();
            } else {
                // A new effect is skipped, not queued, while the previous effect is still in the
                // STARTED state or the delay is 0 or less.
                if (!isPlaying(false) && timeDelta > 0) {
                    effectPlayer = wavPlayers[sound];
                    effectPlayer.setLoopCount(1);
                    effectPlayer.setMediaTime(0L);
                    effectPlayer.start();
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void stopSound() {
        try {
            if (currentPlayer != null) {
                // Only the music player is stopped; an effect that is playing runs on.
                currentPlayer.stop();
                currentPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    public static boolean ensurePlaying() {
        int sound = GameView.requestedTrack;
        // Returns true without acting when sound is off, no track was requested or music is
        // already playing; otherwise it restarts the track and reports whether it actually
        // started.
        if (GameView.soundOn && sound != -1 && !isPlaying(true)) {
            playSound(sound, 100);
            return isPlaying(true);
        }
        return true;
    }

    private static boolean isPlaying(boolean isMIDI) {
        if (isMIDI) {
            // Counts a player as playing only in the STARTED state, so a realized or prefetched
            // player that is stopped does not count.
            if (currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
                return false;
            }
        } else if (effectPlayer == null || effectPlayer.getState() != Player.STARTED) {
            return false;
        }
        return true;
    }
}
