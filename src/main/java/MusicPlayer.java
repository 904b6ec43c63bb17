/*
 * Keeps MIDI tunes as byte arrays keyed by id and plays at most one at a time through a single
 * MMAPI Player, behind a global sound switch. registerMidi fills the parallel midiIds and midiData
 * tables. playMidi looks an id up, releases the current player and starts a new one at the fixed
 * volume. setEnabled(false) and releasePlayer stop it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static boolean enabled = true;
    private static Player player = null;
    /**
     * Level passed to VolumeControl, whose scale runs from 0 to 100.
     */
    private static int volume = 60;
    /**
     * midiData[i] belongs to midiIds[i]. Both grow together, and slots are only blanked, never
     * removed.
     */
    private static byte[][] midiData = new byte[0][];
    private static int[] midiIds = new int[0];

    /**
     * Registers MIDI data under id, reading resource when data is null; a failed read stores
     * null. Each call grows both tables by one, and an earlier entry with the same id is blanked
     * to -1 so playMidi finds the new one.
     */
    public static void registerMidi(final byte[] data, final int id, final String resource) {
        byte[] bytes = data;
        if (data == null) {
            final InputStream stream = ScreenManager.midlet.getClass().getResourceAsStream(resource);
            try {
                bytes = ImageAtlas.readStream(stream, -1);
            }
            catch (Exception ex) {}
        }
        for (int i = 0; i < MusicPlayer.midiIds.length; ++i) {
            if (MusicPlayer.midiIds[i] == id) {
                MusicPlayer.midiData[i] = null;
                MusicPlayer.midiIds[i] = -1;
            }
        }
        final byte[][] midiData = new byte[MusicPlayer.midiData.length + 1][];
        System.arraycopy(MusicPlayer.midiData, 0, midiData, 0, MusicPlayer.midiData.length);
        MusicPlayer.midiData = midiData;
        MusicPlayer.midiData[MusicPlayer.midiData.length - 1] = bytes;
        final int[] midiIds = new int[MusicPlayer.midiIds.length + 1];
        System.arraycopy(MusicPlayer.midiIds, 0, midiIds, 0, MusicPlayer.midiIds.length);
        MusicPlayer.midiIds = midiIds;
        MusicPlayer.midiIds[MusicPlayer.midiIds.length - 1] = id;
    }

    public static void unregisterMidi(final int id) {
        // Blanks only the first slot with this id; registerMidi keeps at most one live slot per
        // id.
        for (int i = 0; i < MusicPlayer.midiIds.length; ++i) {
            if (MusicPlayer.midiIds[i] == id) {
                MusicPlayer.midiData[i] = null;
                MusicPlayer.midiIds[i] = -1;
                return;
            }
        }
    }

    /**
     * An unknown id leaves the current music playing. loopCount -1 loops endlessly. Failures are
     * silent.
     */
    public static void playMidi(final int id, final int loopCount) {
        int index = -1;
        for (int i = 0; i < MusicPlayer.midiIds.length; ++i) {
            if (MusicPlayer.midiIds[i] == id) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        // The old tune is released once the id is found, so a failed start afterwards leaves
        // silence.
        releasePlayer();
        if (MusicPlayer.enabled) {
            try {
                // A null entry from a failed resource read makes the stream constructor throw,
                // which ends the call silently.
                MusicPlayer.player = Manager.createPlayer(new ByteArrayInputStream(MusicPlayer.midiData[index]), "audio/midi");
                // prefetch realizes the player, so getControl can return its VolumeControl.
                MusicPlayer.player.prefetch();
                final VolumeControl volumeControl = (VolumeControl) MusicPlayer.player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(MusicPlayer.volume);
                }
                MusicPlayer.player.setLoopCount(loopCount);
                MusicPlayer.player.start();
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    public static void stopMusic() {
        // Behaves as releasePlayer, so it does nothing while sound is disabled.
        releasePlayer();
    }

    public static void releasePlayer() {
        // Does nothing while sound is disabled, which is why setEnabled releases the player before
        // clearing the flag. A CLOSED player needs no stopping.
        if (MusicPlayer.enabled && MusicPlayer.player != null) {
            try {
                if (MusicPlayer.player.getState() != Player.CLOSED) {
                    MusicPlayer.player.stop();
                    MusicPlayer.player.deallocate();
                    MusicPlayer.player.close();
                }
            }
            catch (Exception ex) {}
            MusicPlayer.player = null;
        }
    }

    public static void setEnabled(final boolean enabled) {
        if (!enabled) {
            releasePlayer();
        }
        MusicPlayer.enabled = enabled;
    }

    public static boolean isEnabled() {
        return MusicPlayer.enabled;
    }
}
