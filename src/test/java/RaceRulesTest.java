/*
 * Checks the rules under the race: the off-road speed cut in a live race, the track curves read
 * from TRACKS, and sprite frames drawn into mutable images whose pixels are read back. The race
 * test steers with Emulator.steer and measures speed by readout 3. The other tests build
 * CurveSampler and Sprite on a thread-free canvas and call them directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the race rests on: the road, the track's curve, and the sprite sheets. */
public class RaceRulesTest {

    @Test
    public void leavingTheRoadCutsTheSpeedToAThirdUntilTheCarIsBack() {
        AdManager canvas = Emulator.race(0);
        Emulator.tap(canvas, -5);
        // Offset 35 << 4 keeps the car on the road and 100 << 4 puts it off; 238 is the top speed
        // on the road.
        assertEquals("on the road", 238, topSpeed(canvas, 250, 35 << 4));
        // These 60 ticks are thrown away so the speed can fall from 238 before the off-road
        // maximum is taken, since topSpeed returns the largest value seen.
        topSpeed(canvas, 60, 100 << 4);
        // 238 / 3 is 79 in integer division, with 78 to 80 allowed.
        assertEquals("off the road", 238 / 3, topSpeed(canvas, 150, 100 << 4), 1);
        assertEquals("back on the road", 238, topSpeed(canvas, 200, 35 << 4));
    }

    /** The top speed, km/h, over some ticks of holding the car at a lateral offset. */
    private static int topSpeed(AdManager canvas, int ticks, int lateral) {
        int top = 0;
        for (int i = 0; i < ticks; i++) {
            // Steers before every tick so the offset is held the whole time.
            Emulator.steer(canvas, lateral);
            canvas.tick();
            top = Math.max(top, canvas.race.raceModel.getReadout(3, 0));
        }
        return top;
    }

    @Test
    public void curvesLoadByIndexForwardOrReversedAndSampleToTheRange() {
        AdManager canvas = Emulator.canvas();
        CurveSampler curve = new CurveSampler(canvas);
        // Indices 4 and -1 are refused and index 0 loads; the last argument reverses the point
        // order.
        assertFalse(curve.loadCurve("TRACKS", 4, false));
        assertFalse(curve.loadCurve("TRACKS", -1, false));
        assertTrue(curve.loadCurve("TRACKS", 0, false));
        // 64 samples of three ints each, with x and y first, scaled so that the wider side spans 0
        // to 1000.
        int[] forward = curve.samplePath(1000, 64);
        assertTrue(curve.loadCurve("TRACKS", 0, true));
        int[] reversed = curve.samplePath(1000, 64);
        assertEquals(64 * 3, forward.length);
        int maxX = 0, minX = 1000, maxY = 0;
        for (int i = 0; i < forward.length; i += 3) {
            maxX = Math.max(maxX, forward[i]);
            minX = Math.min(minX, forward[i]);
            maxY = Math.max(maxY, forward[i + 1]);
        }
        assertEquals("the wider side spans the range", 1000, maxX, 2);
        assertEquals(0, minX);
        assertTrue(maxY < maxX);
        // Reversing the order flips the sign of the signed area, so the product of the two is
        // negative.
        assertTrue("reversed runs the other way round", area(forward) * area(reversed) < 0);
    }

    private static long area(int[] path) {
        long sum = 0;
        for (int i = 0; i < path.length; i += 3) {
            // The modulo joins the last point back to the first, closing the loop.
            int j = (i + 3) % path.length;
            // The cross product of consecutive points. The sum is twice the signed area, positive
            // one way round and negative the other.
            sum += (long) path[i] * path[j + 1] - (long) path[j] * path[i + 1];
        }
        return sum;
    }

    @Test
    public void spriteFramesDrawScaledAndMirrored() {
        AdManager canvas = Emulator.canvas();
        Sprite flag = new Sprite(canvas);
        flag.load("321GO", null);
        assertEquals(7, flag.frameOffsets.length);
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // Frame 4 is a 48 x 32 chequer of 8-pixel squares, black where the square's x + y is even.
        flag.drawFrame(g, 10, 10, 4, 0);
        // Drawn at 10,10, pixel 12,12 is frame x 2 in square 0,0, which is black. Pixel 20,12 is
        // frame x 10 in square 1,0, which is white.
        assertEquals(0x000000, Emulator.rgb(image, 12, 12));
        assertEquals(0xffffff, Emulator.rgb(image, 20, 12));
        flag.drawFrame(g, 10, 50, 4, 1);
        // Mirrored across the 48-pixel width, x 2 becomes x 45 in square 5. Square 5 with row 0 is
        // odd, so the pixel is white.
        assertEquals("mirrored", 0xffffff, Emulator.rgb(image, 12, 52));
        // A scale of 128 halves the frame, so 48 x 32 becomes 24 x 16.
        flag.setScale(4, 128);
        assertEquals(24, flag.getScaledWidth(4));
        assertEquals(16, flag.getScaledHeight(4));
        g.setColor(0x808080);
        g.fillRect(0, 0, 100, 100);
        flag.drawFrame(g, 10, 10, 4, 0);
        // At half size, x 5 maps to frame x 10, a white square. x 30 is past the 24-pixel width
        // and keeps the grey fill.
        assertEquals("half size", 0xffffff, Emulator.rgb(image, 15, 12));
        assertEquals(0x808080, Emulator.rgb(image, 40, 12));

        Sprite powerups = new Sprite(canvas);
        powerups.load("POWERUPS", canvas.loadImage("POWERUPS"));
        powerups.drawFrameImage(g, 60, 60, 3);
        // Frame 3 is cut from the POWERUPS image. Its corner pixel at 60,60 is not painted and
        // keeps the grey.
        assertEquals("the boost icon, cut from the image", 0xffd020, Emulator.rgb(image, 65, 65));
        assertEquals(0x808080, Emulator.rgb(image, 60, 60));
    }

    @Test
    public void spriteLoadSkipsTheSecondColourThatDrawReads() {
        // Frame 0 holds a gradient triangle (flag 2) and a gradient rectangle (fill byte 0x80);
        // frame 1 is an 8 x 8 blue square.
        Sprite flags = new Sprite(Emulator.canvas());
        flags.load("FLAGS", null);
        // Frame 1 starts at byte 46 only if load steps over the extra colour that draw reads for
        // both gradient shapes in frame 0.
        assertEquals(46, flags.frameOffsets[1]);
        Image image = Image.createImage(20, 20);
        flags.drawFrame(image.getGraphics(), 0, 0, 1, 0);
        assertEquals(0x0000ff, Emulator.rgb(image, 3, 3));
    }
}
