/*
 * Plays one MIDI resource through an MMAPI Player and listens to its events, restarting it at the
 * end of the media while looping is set. A static playing flag is shared by every instance, so
 * while any instance is marked playing, startPlayback on every instance returns at once until
 * stopPlayback or rewind clears it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

    Player player;
    InputStream stream;
    boolean looping;
    static boolean playing = false;

    /**
     * The path comes from the id, so 3 gives "/sound/3.mid".
     */
    public MidiPlayer(int soundId) {
        this.stream = this.getClass().getResourceAsStream(
                new StringBuffer().append("/sound/").append(soundId).append(
                        ".mid").toString());
        try {
            this.player = Manager.createPlayer(stream, "audio/midi");
            this.player.addPlayerListener(this);
        } catch (Exception e) {
            // No player owns the stream, so it is closed here.
            try {
                this.stream.close();
            } catch (Exception closeException) {
            }
        }
    }

    /**
     * At the end of the media, rewind clears playing first so that the restart is not blocked by
     * the flag.
     */
    public void playerUpdate(Player updatedPlayer, String message, Object eventData) {

        if (message == "endOfMedia") {

            this.rewind();
            if (this.looping) {
                this.startPlayback(this.looping);
            }
        }
        if (message == "error") {
            this.rewind();
            this.startPlayback(this.looping);
        }
    }

    public void startPlayback(boolean loop) {

        if (playing) {
            return;
        }
        playing = true;
        try {
            this.player.start();
            // looping changes only after start succeeds, so a failed start keeps the old value.
            this.looping = loop;
        } catch (Exception e) {
            // Nothing plays, so the flag must not block later starts.
            playing = false;
        }
    }

    public void stopPlayback() {

        try {
            this.player.stop();
        } catch (Exception e) {
        }
        playing = false;
    }

    public void closePlayer() {

        try {
            this.player.close();
        } catch (Exception e) {
        }
    }

    public void rewind() {

        playing = false;
        try {
            this.stopPlayback();
            // Every method catches Exception, so if the constructor left player null, these calls
            // do nothing.
            this.player.setMediaTime(0L);
        } catch (Exception e) {
        }
    }
}
