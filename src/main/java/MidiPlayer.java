import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * MidiPlayer allows for simple playing of midi sequences
 * along with some basic functionality such as looping, stopping,
 * etc...
 */
public class MidiPlayer {
    
    private AdManager manager;
    private VthResource resource;
    
    /**
     * Loaded player from JSR135
     */
    protected Player player;

    /**
     * Loop count passed to the player
     */
    private int loopCount;

    /**
     * Creates the MidiPlayer and loads the resource with the given name
     * through the manager.
     * 
     * @param name The name of the resource to load.
     */
    protected MidiPlayer(AdManager manager, String name) {
        this.manager = manager;
        this.resource = this.manager.openResource(name); 
    }

    /**
     * Stops the currently playing midi and plays this one,
     * looping a given number of times.
     * 
     * @param count Loop count for the player
     */
    public void play(int count) {
        try {
            loopCount= count;
            // Only one player runs at a time: the previous MIDI is stopped, and its player closed,
            // before this one is created.
            if(manager.currentMidi!= null) {
                manager.currentMidi.stop();            
            }
            // A fresh player is built from the resource bytes on each play, so it works after an
            // earlier stop() or release() has nulled the player.
            player= Manager.createPlayer(new ByteArrayInputStream(resource.data,0,resource.size()),"audio/midi");
            player.realize();
            // The loop count must be set before prefetch and start; it is stored so restart() can
            // reuse it.
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
            manager.currentMidi= this;
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts the playing of the midi file. This is useful if a player
     * has previously been released (or stopped) and needs to start again
     * with the same parameters as before...
     */
    public void restart() {
       try {
            player= Manager.createPlayer(new ByteArrayInputStream(resource.data,0,resource.size()),"audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
            manager.currentMidi= this;
        } catch (Exception ex) {
        }
    }

    /**
     * Releases the midi player. The player must then be 
     * restarted for continuous play.
     */
    public void release() {
        // Unlike stop(), release() leaves currentMidi pointing at this instance so restart() can
        // resume it. Calling it with no player (after stop or release) throws
        // NullPointerException, which this catch does not handle.
        try {
            player.stop();            
            player.close();
            player=null;
        } catch (MediaException ex) {
        }
    }

    /**
     * Stops this midi, releases the player and
     * clears it as the current midi; after release() there is no player left to stop.
     */
    public void stop() {
        try {
            if(player != null) {
                player.stop();            
                player.close();
            }
            manager.currentMidi= null;
            player=null;
        } catch (MediaException ex) {
        }
    }
}
