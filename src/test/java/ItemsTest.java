/*
 * Drives a real race on a canvas that has no thread of its own. It calls tick directly and reads
 * the race model's private per-car arrays (powerup, hazardKind, hitTicks, distance, lateral,
 * useDelay) by reflection. Each test either waits for the race to hand the player a powerup or
 * writes one into powerup[0], then fires it with a tap of -5. It then ticks a bounded number of
 * times and checks the model's readouts and arrays. Slot 0 of each per-car array is the player's
 * car and slots 1 to 3 are the rivals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Race items: picking up a powerup and using it, and what a missile does to the car it hits. */
public class ItemsTest {

    /**
     * Lateral offset 35 << 4, on the same << 4 scale as the model's lateral and distance arrays;
     * Emulator.steer holds the player's car here.
     */
    private static final int CLEAR = 35 << 4;

    /** A race past its countdown. */
    private static AdManager racing() {
        // Tapping -5 starts the countdown from the key wait. The 57 ticks are the tick that takes
        // the tap plus the 56 that RaceTest counts before the racing stage, so the returned race
        // is already moving.
        AdManager canvas = Emulator.race(0);
        Emulator.tap(canvas, -5);
        for (int i = 0; i < 57; i++) {
            canvas.tick();
        }
        return canvas;
    }

    private static int[] array(RaceModel model, String name) {
        // The array itself comes back from the field, so writing into it changes the running race.
        return (int[]) Emulator.get(model, name);
    }

    @Test
    public void theItemBoxGivesAPowerupThatFireUses() {
        AdManager canvas = racing();
        RaceModel model = canvas.race.raceModel;
        int kind = -1;
        // Steers clear and ticks for up to 600 ticks, until readout 7 for car 0 (the powerup held)
        // stops being -1.
        for (int i = 0; i < 600 && kind < 0; i++) {
            Emulator.steer(canvas, CLEAR);
            canvas.tick();
            kind = model.getReadout(7, 0);
        }
        assertTrue("picked up from the first row of boxes", kind >= 0);
        // Counts the hazards of this kind already on the road before firing, so a dropped item
        // shows as exactly one more.
        int hazards = count(array(model, "hazardKind"), kind);
        Emulator.tap(canvas, -5);
        canvas.tick();
        assertEquals("used", -1, model.getReadout(7, 0));
        // Kind 0 is followed as a missile, kind 3 as a boost, and any other kind as something left
        // on the road.
        if (kind == 0) {
            int hits = 0;
            for (int i = 0; i < 100; i++) {
                canvas.tick();
                for (int c = 1; c < 4; c++) {
                    // Adds one for every rival with a live hit timer on every tick, so any hit at
                    // all makes the total positive.
                    hits += array(model, "hitTicks")[c] > 0 ? 1 : 0;
                }
            }
            assertTrue("the missile found a rival", hits > 0);
        } else if (kind == 3) {
            assertEquals("boosted", 1, model.getReadout(12, 0));
            int top = 0;
            for (int i = 0; i < 40; i++) {
                canvas.tick();
                top = Math.max(top, model.getReadout(3, 0));
            }
            // 238 is the top speed without a boost, as RaceTest asserts.
            assertTrue("past the top speed", top > 238);
        } else {
            assertEquals("left on the road", hazards + 1, count(array(model, "hazardKind"), kind));
        }
    }

    private static int count(int[] values, int value) {
        int n = 0;
        for (int v : values) {
            n += v == value ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aMissileStopsTheCarItHitsAndHoldsThePlayersCar() {
        AdManager canvas = racing();
        RaceModel model = canvas.race.raceModel;
        // Hands the player a missile directly instead of waiting for a box.
        array(model, "powerup")[0] = 0;
        Emulator.tap(canvas, -5);
        canvas.tick();
        int target = -1;
        for (int i = 0; i < 20 && target < 0; i++) {
            for (int c = 1; c < 4; c++) {
                // Keeps the highest-numbered rival with a live hit timer. The tick below runs only
                // while none is found, so the target's speed is read on the tick it was hit.
                target = array(model, "hitTicks")[c] > 0 ? c : target;
            }
            if (target < 0) {
                canvas.tick();
            }
        }
        assertTrue("a rival hit", target > 0);
        assertEquals("its speed is gone", 0, model.getReadout(3, target));
        assertEquals(0, model.raceState);

        // A rival right behind the player's car fires at it.
        int[] distance = array(model, "distance");
        // Rival 3 is put 20 units behind the player (shifted to the model's scale), in the same
        // lane, with a missile and no use delay, so it can fire within the next few ticks.
        distance[3] = distance[0] - (20 << 4);
        array(model, "lateral")[3] = array(model, "lateral")[0];
        array(model, "powerup")[3] = 0;
        array(model, "useDelay")[3] = 0;
        for (int i = 0; i < 5 && model.raceState != 8; i++) {
            canvas.tick();
        }
        assertEquals("the player's car is held", 8, model.raceState);
        assertTrue("the view shakes", canvas.race.shakeTicks > 0);
        Image image = Image.createImage(canvas.width, canvas.height);
        model.render(image.getGraphics());
        // Renders straight from the model so that the pixel just above the bottom centre, where
        // the explosion is drawn over the car, can be checked.
        assertEquals("the explosion over the car", 0xffe040, Emulator.rgb(image, canvas.width / 2, canvas.height - 14));
        int at = distance[0];
        // From the tick that entered state 8, another 55 ticks must keep it with the car's
        // distance unchanged; two more ticks must bring state 0 back with speed above zero.
        for (int i = 1; i < 56; i++) {
            canvas.tick();
            assertEquals(8, model.raceState);
        }
        assertEquals("held still", at, distance[0]);
        canvas.tick();
        canvas.tick();
        assertEquals("then the race goes on", 0, model.raceState);
        assertTrue(model.getReadout(3, 0) > 0);
    }

    @Test
    public void spikesAndRocksLeftBehindStopTheRivalThatRunsIntoThem() {
        // Kinds 1 and 2 are the two hazards the player can leave behind, and each is tried in a
        // fresh race.
        for (int kind = 1; kind <= 2; kind++) {
            AdManager canvas = racing();
            RaceModel model = canvas.race.raceModel;
            for (int i = 0; i < 100; i++) {
                canvas.tick();
            }
            int[] distance = array(model, "distance"), lateral = array(model, "lateral");
            // Rival 3 keeps to the lane at -20, a little behind the player's car in that lane.
            lateral[0] = lateral[3] = -20 << 4;
            // 100 units behind in the same lane, so the rival meets the dropped hazard within the
            // 10 ticks allowed below.
            distance[3] = distance[0] - (100 << 4);
            array(model, "powerup")[0] = kind;
            Emulator.tap(canvas, -5);
            canvas.tick();
            // Hazard slot 0 takes the item the player dropped.
            assertEquals(kind, array(model, "hazardKind")[0]);
            for (int i = 0; i < 10 && array(model, "hitTicks")[3] == 0; i++) {
                canvas.tick();
            }
            assertTrue("the rival ran into it", array(model, "hitTicks")[3] > 0);
            assertEquals(0, model.getReadout(3, 3));
            // Running into the hazard also clears its slot back to -1.
            assertEquals("it is gone", -1, array(model, "hazardKind")[0]);
        }
    }
}
