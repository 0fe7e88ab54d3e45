import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** The MIDlet starts through the start ad to its canvas, and Exit ends it through the end ad. */
public class StartTest {

    @Test
    public void startShowsTheRunningCanvasAndExitEndsTheMidlet() throws Exception {
        start midlet = Emulator.midlet();
        AdManager canvas = Emulator.shown();
        Thread thread = canvas.thread;
        assertTrue(canvas.started);
        assertTrue(thread.isAlive());
        assertEquals("the first round's race", 0, canvas.round);
        // The race tune starts once the race has loaded.
        for (int i = 0; i < 100 && canvas.currentMidi == null; i++) {
            Thread.sleep(20);
        }

        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command exit = (Command) ((Vector) commands.invoke(canvas)).elementAt(0);
        assertEquals("Exit", exit.getLabel());
        MidiPlayer tune = canvas.currentMidi;
        canvas.commandAction(exit, canvas);

        assertFalse(canvas.started);
        assertNull(canvas.thread);
        assertNull("the tune stopped", canvas.currentMidi);
        assertNull(tune.player);
        thread.join(5000);
        assertFalse("the game loop ends", thread.isAlive());
        assertNotSame("the emulator is back at its launcher", midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void destroyedWhileTheStartAdShowsBeforeTheCanvasExists() throws Exception {
        Emulator.midlet();
        start[] shown = new start[1];
        // Made on a thread of its own, so that it does not become this thread's current MIDlet.
        Thread maker = new Thread(() -> shown[0] = new start());
        maker.start();
        maker.join();
        shown[0].destroyApp(true);
    }
}
