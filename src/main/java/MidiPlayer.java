/*
 * Plays one looping MIDI resource through a single Player at a time. load builds, realizes and
 * prefetches the player and applies the remembered volume. play and stop check the playing flag,
 * so a repeated call does nothing. release frees the player and clears the flag and the cached
 * volume control, so load can be called again.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

    private Player player;
    /**
     * Kept across players; calling setVolume before load stores the value, and load then applies
     * it.
     */
    private byte volume = 100;
    private boolean playing;
    private VolumeControl volumeControl;
    // path of the loaded .mid resource
    public String resourcePath;

    public final void load(String resName) {
        try {
            InputStream input = getClass().getResourceAsStream(resName);
            // Recorded before the player is created, so it is set even when creation fails.
            resourcePath = resName;
            player = Manager.createPlayer(input, "audio/midi");
            player.realize();
            player.setLoopCount(-1);// loop forever
            player.prefetch();
            setVolume(volume);
            input.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();

            return;
        } catch (MediaException e) {
            e.printStackTrace();
            return;
        }
    }

    public final void setLoopCount(int count) {
        if (player != null) {
            player.setLoopCount(count);
        }
    }

    //[0-100]
    public final void setVolume(int vol) {
        volume = (byte) vol;
        if (volumeControl == null && player != null) {
            // The control is looked up once per player and cached until release.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public final void play() {
        if (player != null && !playing) {
            try {
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            playing = true;
        }
    }

    public final void stop() {
        if (player != null && playing) {
            try {
                player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            playing = false;
        }
    }

    public final void release() {
        if (player != null) {
            player.deallocate();
            // deallocate always runs; close is skipped when the notUseMusicClose flag is set.
            if (!GameMIDlet.self.notUseMusicClose) {
                player.close();
            }
            player = null;
            // The next player starts stopped and has its own volume control.
            playing = false;
            volumeControl = null;
        }
        // Runs on every call, even when no player was loaded.
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

   
}
