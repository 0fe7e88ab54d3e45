/*
 * Plays whole races on a thread-free canvas by calling tick and paint. A race goes from the key
 * wait (stage 0) through the countdown (1) and racing (2) to the finish (4) or the time out (3).
 * Readouts are taken only while status is still 20, since a race's last step moves the canvas on
 * to its mini-game at status 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The race as the canvas plays it: a key, the countdown, the laps, the finish or the time out. */
public class RaceTest {

    private static final int CLEAR = 35 << 4;

    @Test
    public void raceRunsFromAKeyThroughTheCountdownAndThreeLapsToTheFinish() {
        AdManager canvas = Emulator.race(0);
        RaceRenderer race = canvas.race;
        Graphics g = Emulator.screen(canvas);
        Emulator.frame(canvas, g);
        assertEquals("waits for a key", 0, race.stage);
        // Readout 1 is the player's place; 4 is last.
        assertEquals("the player starts last", 4, race.getReadout(1, 0));
        Emulator.tap(canvas, -5);
        Emulator.frame(canvas, g);
        assertEquals("counts down", 1, race.stage);
        // 56 frames of countdown lead into stage 2.
        for (int i = 0; i < 56; i++) {
            Emulator.frame(canvas, g);
        }
        assertEquals(2, race.stage);
        String laps = "";
        boolean finished = false;
        int top = 0, best = 4;
        for (int i = 0; i < 6000 && canvas.status == 20; i++) {
            Emulator.steer(canvas, CLEAR);
            Emulator.frame(canvas, g);
            if (canvas.status == 20 && race.stage == 2) {
                String lap = Integer.toString(race.getReadout(2, 0));
                // A lap number is added only when it differs from the last one added, so laps 1, 2
                // and 3 give 123.
                laps += laps.endsWith(lap) ? "" : lap;
                top = Math.max(top, race.getReadout(3, 0));
            }
            finished |= canvas.status == 20 && race.stage == 4;
            // Keeps the best place reached while the race is still current.
            best = canvas.status == 20 ? Math.min(best, race.getReadout(1, 0)) : best;
        }
        assertEquals("laps 1, 2 and 3", "123", laps);
        assertEquals("top speed, km/h", 238, top);
        assertTrue("the clock ran", race.minutes > 0);
        assertTrue("the finish shows", finished);
        assertTrue("passes rivals", best < 4);
        assertEquals("the round's mini-game follows", 50, canvas.status);
    }

    @Test
    public void timeAttackClockRunsOutIntoStage3WhenTheCarLeavesTheRoad() {
        AdManager canvas = Emulator.race(1);
        RaceRenderer race = canvas.race;
        Graphics g = Emulator.screen(canvas);
        Emulator.frame(canvas, g);
        // Round 1 races track 0 against a clock that starts at 2:40.
        assertEquals("track 0's limit", 2, race.minutes);
        assertEquals(40, race.seconds);
        Emulator.tap(canvas, -5);
        boolean outOfTime = false;
        int lap = 0;
        // With no steering the car leaves the road and cannot finish three laps before the clock
        // stops.
        for (int i = 0; i < 4000 && canvas.status == 20; i++) {
            // Read before each frame, so it keeps the lap of the last racing step.
            lap = race.getReadout(2, 0);
            Emulator.frame(canvas, g);
            outOfTime |= canvas.status == 20 && race.stage == 3;
        }
        assertTrue(outOfTime);
        assertTrue("short of the laps", lap < 3);
        // Minutes, seconds and centiseconds together have counted down to exactly zero.
        assertEquals(0, race.minutes * 6000 + race.seconds * 100 + race.centiseconds);
        assertEquals("the round's mini-game follows", 50, canvas.status);
    }

    @Test
    public void aCleanRunOfEveryTrackFinishesInsideItsTimeLimit() {
        for (int track = 0; track < 4; track++) {
            // Rounds 1, 3, 5 and 7 race tracks 0 to 3 in turn, each within 5000 ticks.
            AdManager canvas = Emulator.race(track * 2 + 1);
            Emulator.tap(canvas, -5);
            boolean finished = false;
            for (int i = 0; i < 5000 && canvas.status == 20; i++) {
                Emulator.steer(canvas, CLEAR);
                canvas.tick();
                finished |= canvas.status == 20 && canvas.race.stage == 4;
            }
            assertTrue("track " + track, finished);
        }
    }
}
