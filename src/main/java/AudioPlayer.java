/*
 * Plays the game's music and sound effects through the media API, with at most one music Player
 * and one effect Player held in static fields. A sound type indexes two parallel tables: soundIds
 * gives the resource id passed to ResourceLoader.getResource, and soundIsWav selects MIDI music or
 * a WAV effect. Music types are recorded in GameView.requestedTrack even while sound is off, so
 * resumeMusic can start that track later.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer {

	/**
	 * Indexed by sound type; type 0 gives id 8, which ResourceLoader reads as the loose file
	 * 8.res.
	 */
	private static int[] soundIds = { 8, 6, 7, -1, -1, -1, -1, -1, 9 };
	// 0 = MIDI music track, 1 = WAV sound effect
	private static int[] soundIsWav = { 0, 0, 0, 1, 1, 1, 1, 1, 0 };
	private static Player musicPlayer;
	private static Player effectPlayer;
	public static boolean isMidi;

	public static void reset() {
	}

	public static void playSound(final int type) {
		AudioPlayer.playSoundWithVolume(type, 100);
	}

	public static void playSoundWithVolume(final int type, final int volume) {
		AudioPlayer.isMidi = (AudioPlayer.soundIsWav[type] == 0);
		if (AudioPlayer.isMidi) {
			// Recorded before the sound and visibility check, so the wanted track survives while
			// sound is off or the canvas is hidden.
			GameView.requestedTrack = type;
		}
		// Nothing plays unless sound was enabled (GameView.soundOn) and the canvas is visible.
		if (!GameView.soundOn || GameView.suspended) {
			return;
		}
		try {
			// Music always replaces the current track. An effect is built only when the previous
			// effect has left the STARTED state and volume is above zero, so a request made during
			// playback is dropped.
			if (AudioPlayer.isMidi) {
				// Closing the old music first keeps a single music Player alive.
				stopSound(true);
				AudioPlayer.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getResource(AudioPlayer.soundIds[type])),
						(AudioPlayer.soundIsWav[type] == 0) ? "audio/midi" : "audio/x-wav");
				AudioPlayer.musicPlayer.realize();
				AudioPlayer.musicPlayer.prefetch();
				// Only the track with resource id 9 (type 8) plays once; every other music type
				// loops without end (-1).
				if (AudioPlayer.soundIds[type] == 9) {
					AudioPlayer.musicPlayer.setLoopCount(1);
				} else {
					AudioPlayer.musicPlayer.setLoopCount(-1);
				}
				AudioPlayer.musicPlayer.setMediaTime(0L);
				final VolumeControl vc = (VolumeControl) ((Controllable) AudioPlayer.musicPlayer).getControl("VolumeControl");
				if (vc != null) {
					// Music volume is fixed at 30 whatever volume was passed; the control may be
					// absent, hence the null check.
					vc.setLevel(30);
				}
				AudioPlayer.musicPlayer.start();
			} else if (!isPlaying(false) && volume > 0) {
				// The finished effect player is closed before a new one is built.
				stopSound(false);
				AudioPlayer.effectPlayer = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getResource(AudioPlayer.soundIds[type])),
						(AudioPlayer.soundIsWav[type] == 0) ? "audio/midi" : "audio/x-wav");
				AudioPlayer.effectPlayer.realize();
				AudioPlayer.effectPlayer.prefetch();
				AudioPlayer.effectPlayer.setLoopCount(1);
				AudioPlayer.effectPlayer.setMediaTime(0L);
				AudioPlayer.effectPlayer.start();
				Thread.yield();
			}
		} catch (Exception ex) {
		}
	}

	public static void stopSound(final boolean music) {
		try {
			if (music && AudioPlayer.musicPlayer != null) {
				AudioPlayer.musicPlayer.stop();
				AudioPlayer.musicPlayer.close();
				AudioPlayer.musicPlayer = null;
			} else if (!music && AudioPlayer.effectPlayer != null) {
				AudioPlayer.effectPlayer.stop();
				AudioPlayer.effectPlayer.close();
				AudioPlayer.effectPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	public static boolean resumeMusic() {
		final int soundId = GameView.requestedTrack;
		// Returns true when there is nothing to start: sound is off, no track is recorded, or
		// music is already playing. Otherwise it returns true only if the restart reached STARTED.
		if (GameView.soundOn && soundId != -1 && !isPlaying(true)) {
			playSound(soundId);
			return isPlaying(true);
		}
		return true;
	}

	private static boolean isPlaying(final boolean music) {
		if (music) {
			return AudioPlayer.musicPlayer != null && AudioPlayer.musicPlayer.getState() == Player.STARTED;
		}
		return AudioPlayer.effectPlayer != null && AudioPlayer.effectPlayer.getState() == Player.STARTED;
	}
}
