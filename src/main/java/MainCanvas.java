import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's loop: its thread ticks the game 20 times a second and repaints, until the thread
 * field no longer names it.
 */
public abstract class MainCanvas extends Canvas implements Runnable {

    public boolean started;
    // Ads are on, so leaving the game shows the end ad.
    public boolean enabled = true;
    public Display display;
    public MIDlet midlet;
    public Thread thread;
    // The MIDI player that is playing, if any.
    public MidiPlayer currentMidi;

    public void init(MIDlet midlet) {
        this.midlet = midlet;
        started = true;
    }

    public void run() {
        // Display.callSerially runs this on the event thread: it asks for the first frame only.
        if (Thread.currentThread() != thread) {
            repaint();
            return;
        }
        while (thread == Thread.currentThread()) {
            long next = System.currentTimeMillis() + 50;
            synchronized (this) {
                tick();
            }
            // No serviceRepaints: once the MIDlet is destroyed no paint comes, and it would wait
            // for ever. Paint and tick both hold the canvas, so they never overlap.
            repaint();
            try {
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            } catch (InterruptedException ex) {
            }
        }
    }

    protected abstract void tick();
}
