/*
 * Plays looping background MIDI music from a resource chosen by track number. `musicEnabled` is
 * both the on/off switch and the volume step. All calls share one static Player. `playTrack`
 * stores the track and then does one of three things: tears the player down when music is off,
 * builds and starts a player when none exists, or only re-applies the volume to the running one.
 * `stopPlayer` closes the player and clears the field, so the next `playTrack` with music on
 * builds a fresh player for `currentTrack`.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    public static byte currentTrack;
    /**
     * Zero means music off; any other value also sets the volume as value times 12, so 5 gives
     * level 60.
     */
    public static byte musicEnabled;
    private static Player player;

    static
    {
          MusicPlayer.currentTrack = 1;
          MusicPlayer.musicEnabled = 0;
          MusicPlayer.player = null;
    }

    /**
     * When a player is already running, only the stored track changes and the music keeps playing,
     * so switching tracks needs a stop (for example `stopIfEnabled`) before this call.
     */
    public static void playTrack(byte b)
    {
        MusicPlayer.currentTrack = b;
        if (MusicPlayer.musicEnabled == 0)
        {
              stopPlayer();
        }
        else
        {
            if (MusicPlayer.player == null)
            {
                try
                {
                    // Track 3 gives "/u/3m.mid"; the leading slash makes the lookup start from the
                    // resource root.
                    String s = "/u/" + MusicPlayer.currentTrack + "m.mid";
                    InputStream inputStream = s.getClass().getResourceAsStream(s);
                    (MusicPlayer.player = Manager.createPlayer(inputStream, "audio/midi")).realize();
                    MusicPlayer.player.prefetch();
                    setVolume(
                            MusicPlayer.musicEnabled * 12
                    );
                    // A loop count of -1 makes the MIDI repeat until the player is stopped.
                    MusicPlayer.player.setLoopCount(-1);
                    MusicPlayer.player.start();
                    inputStream.close();
                }
                catch (Exception ex)
                {
                    // Any load or start failure falls back to `stopPlayer`, which closes and
                    // clears a player that was partly built.
                    stopPlayer();
                }
            }
            else
            {
                setVolume(
                        MusicPlayer.musicEnabled * 12
                );
            }
        }
    }

    /**
     * Does nothing when music is off, and leaves the player field null afterwards so a later
     * `playTrack` rebuilds the player.
     */
    public static void stopIfEnabled()
    {
        if (MusicPlayer.musicEnabled != 0)
        {
              stopPlayer();
        }
    }

    /**
     * Does nothing without a player or without a VolumeControl, unmutes after setting the level,
     * and swallows any control exception.
     */
    private static void setVolume(int n)
    {
        try
        {
            if (MusicPlayer.player != null)
            {
                final VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl) ((Controllable) MusicPlayer.player).getControl("VolumeControl")) != null)
                {
                    volumeControl.setLevel(n);
                    volumeControl.setMute(false);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    private static void stopPlayer()
    {
        if (MusicPlayer.player == null)
        {
            return;
        }
        try
        {
            // 400 is Player.STARTED, so the volume is dropped to zero only while the music is
            // actually playing.
            if (MusicPlayer.player.getState() == 400)
            {
                setVolume(0);
            }
            MusicPlayer.player.stop();
            MusicPlayer.player.close();
            // The field is cleared only if stop and close both succeed; if either throws, the old
            // player stays referenced.
            MusicPlayer.player = null;
        }
        catch (Exception ex)
        {
        }
    }
}
