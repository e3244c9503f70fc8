/*
 * Wraps a MIDP media Player loaded from a classpath resource, realized once in the constructor
 * with volume 80. Playback does nothing when GameCanvas.settingsBytes[0] is 0 or when a failed
 * load left player null. playAsync runs play on a fresh thread, stopPlayer rewinds for the next
 * start, and release frees the player. Exceptions from loading, starting and stopping are
 * swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Thread {
    public Player player;
    public boolean loop = false;
    public boolean firstPlay = true;
    public static final String TYPE_WAV = "audio/x-wav";
    public static final String TYPE_MIDI = "audio/midi";
    Thread thread;

    public SoundPlayer(String resource, String contentType) {
        this.player = loadPlayer(resource, contentType);
        setVolume(80);
    }

    private Player loadPlayer(String resource, String contentType) {
        Player player = null;
        try {
            player = Manager.createPlayer("0".getClass().getResourceAsStream(resource), contentType);
            player.realize();
        } catch (Exception ignored) {
            player = null;
        }
        return player;
    }

    /**
     * Overrides Thread.start, so calling it plays on the caller's thread and never starts this
     * object as a thread; playAsync wraps the object in a separate Thread instead.
     */
    public void start() {
        if (GameCanvas.settingsBytes[0] == 0) {
            return;
        }
        if (this.player == null) {
            return;
        }
        try {
            this.player.start();
        } catch (Exception ignored) {
        }
    }

    private void play(boolean looping) {
        if (GameCanvas.settingsBytes[0] == 0) {
            return;
        }
        if (this.player == null) {
            return;
        }
        try {
            // The endless loop count is set only on the first looping play and stays in effect for
            // later starts.
            if (looping && this.firstPlay) {
                this.player.setLoopCount(-1);
                this.firstPlay = false;
            }
            this.player.start();
        } catch (Exception ignored) {
        }
    }

    public void run() {
        play(this.loop);
    }

    public void playAsync(boolean loop) {
        this.loop = loop;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void stopPlayer() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
            // Rewinding to 0 makes the next start play from the beginning.
            this.player.setMediaTime(0L);
        } catch (Exception ignored) {
        }
    }

    public void release() {
        if (this.player == null) {
            return;
        }
        this.player.deallocate();
        this.player.close();
    }

    public void setVolume(int level) {
        if (this.player == null) {
            return;
        }
        ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(level);
    }
}
