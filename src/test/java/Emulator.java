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

    /** A canvas whose round r race has loaded and waits for a key. */
    static AdManager race(int round) {
        AdManager canvas = canvas();
        canvas.round = round;
        while (canvas.status != 20) {
            canvas.tick();
        }
        return canvas;
    }

    /** Holds the player's car at a lateral offset, clear of the rivals' lanes. */
    static void steer(AdManager canvas, int at) {
        int lateral = ((int[]) get(canvas.race.raceModel, "lateral"))[0];
        canvas.keyReleased(-3);
        canvas.keyReleased(-4);
        if (lateral > at + 16) {
            canvas.keyPressed(-3);
        } else if (lateral < at - 16) {
            canvas.keyPressed(-4);
        }
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    static int field(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
