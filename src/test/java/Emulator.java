import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once on MicroEmulator's headless device and plays frames on its canvas. */
final class Emulator {

    private static start midlet;

    static synchronized start midlet() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "start" });
            midlet = (start) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The canvas that the MIDlet shows. */
    static AdManager shown() throws InterruptedException {
        Display display = Display.getDisplay(midlet());
        // The display takes its new screen on its own event thread.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        return (AdManager) display.getCurrent();
    }

    /** A canvas of its own, with no thread, for a test to tick. */
    static AdManager canvas() {
        midlet();
        return new AdManager();
    }

    /** One tick and one frame, as the canvas's thread and the display do them. */
    static void frame(AdManager canvas, Graphics g) {
        canvas.tick();
        canvas.paint(g);
    }

    static Graphics screen(AdManager canvas) {
        return Image.createImage(canvas.width, canvas.height).getGraphics();
    }

    /** A press that is released before the next tick. */
    static void tap(AdManager canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static int field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(o)).intValue();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
