/*
 * Plays each of the five mini-games, rounds 0 to 4, on a canvas with no thread. It calls
 * startMiniGame and then steps one tick and one paint per loop. Before each step a Player strategy
 * reads the game's fields and taps keys, and the following tick reacts to them. play records the
 * game state before every step, then checks that the round advanced and its race began loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Each mini-game, played by key states through the canvas to its end and the next round. */
public class MiniGameTest {

    /**
     * A strategy called once per step with the live game, before the tick that handles its taps.
     */
    interface Player {
        void move(AdManager canvas, MiniGame game);
    }

    /**
     * Steps used by the latest play call, kept in a field so that a test can bound how long a loss
     * took.
     */
    private int ticks;

    /** Plays round r to its end; gives the transition state it ended through, 1 won or 3 lost. */
    private int play(int round, Player player) {
        AdManager canvas = Emulator.canvas();
        canvas.round = round;
        canvas.startMiniGame();
        Graphics g = Emulator.screen(canvas);
        int last = 0;
        for (ticks = 0; ticks < 10000 && canvas.round == round; ticks++) {
            // Taken before the step that may end the round, so after the loop it holds the state
            // seen at the final step. At most 10000 steps are allowed.
            last = canvas.miniGame.state;
            player.move(canvas, canvas.miniGame);
            Emulator.frame(canvas, g);
        }
        assertEquals("the next round follows", round + 1, canvas.round);
        assertEquals("its race loads", 10, canvas.status);
        return last;
    }

    @Test
    public void pairLinesAreWonByPressingEachTargetPairsNumber() {
        assertEquals(1, play(0, (canvas, game) -> {
            // Taps only while no pair is revealed and no penalty runs.
            if (Emulator.field(game, "revealedPair") == -1 && Emulator.field(game, "penaltyState") == 0) {
                Emulator.tap(canvas, Canvas.KEY_NUM0 + Emulator.field(game, "selectedPair"));
            }
        }));
    }

    @Test
    public void bellsAreWonByPressingEachRingingBellsNumber() {
        assertEquals(1, play(1, (canvas, game) -> {
            int active = Emulator.field(game, "activeSide");
            if (game.sideStates[0] == 0) {
                Emulator.tap(canvas, Canvas.KEY_NUM0 + game.sideValues[0]);
            } else if (active < game.sideStates.length && game.sideStates[active] == 3) {
                Emulator.tap(canvas, Canvas.KEY_NUM0 + game.sideValues[active]);
            }
        }));
    }

    @Test
    public void catchIsLostByCatchingWhateverFalls() {
        assertEquals(3, play(2, (canvas, game) -> {
            Emulator.tap(canvas, -5);
            int lowest = -1;
            for (int i = 0; i < game.itemX.length; i++) {
                // -1000 marks an empty item slot. Of the others, the one with the largest y is
                // chosen.
                if (game.itemX[i] != -1000 && (lowest < 0 || game.itemY[i] > game.itemY[lowest])) {
                    lowest = i;
                }
            }
            if (lowest >= 0) {
                // Takes playerX plus 50 as the catcher's centre and taps -3 or -4 toward the
                // chosen item.
                int centre = Emulator.field(game, "playerX") + 50;
                Emulator.tap(canvas, game.itemX[lowest] < centre ? -3 : -4);
            }
        }));
        assertTrue("a wrong catch, long before the time is up", ticks < 3600);
    }

    @Test
    public void dodgeIsLostByRunningIntoTheDrops() {
        assertEquals(3, play(3, (canvas, game) -> {
            for (int i = 0; i < game.dropX.length; i++) {
                // -1000000 marks an empty drop slot. The player taps toward every live drop, the
                // reverse of dodging.
                if (game.dropX[i] != -1000000) {
                    Emulator.tap(canvas, game.dropX[i] < Emulator.field(game, "dodgerX") ? -3 : -4);
                }
            }
        }));
        assertTrue("a hit, before surviving the time wins", ticks < 1500);
    }

    @Test
    public void dodgePlaysWithoutItsDropImage() {
        AdManager canvas = Emulator.canvas();
        canvas.round = 3;
        canvas.startMiniGame();
        // With the drop image removed, the game must still step and stay in state 0.
        canvas.miniGame.targetImage = null;
        Graphics g = Emulator.screen(canvas);
        // Too few frames for a drop to fall onto the player.
        for (int i = 0; i < 20; i++) {
            Emulator.frame(canvas, g);
        }
        assertEquals(0, canvas.miniGame.state);
    }

    @Test
    public void whackIsWonByHittingEachRaisedSprite() {
        assertEquals(1, play(4, (canvas, game) -> {
            for (int i = 0; i < 9; i++) {
                // Nine lanes map to keys 1 to 9. A lane is hit only while it is occupied, raised
                // and has its timer at -1.
                if (game.laneOccupied[i] && game.laneState[i] > 0 && game.laneTimer[i] == -1) {
                    Emulator.tap(canvas, Canvas.KEY_NUM1 + i);
                }
            }
        }));
    }
}
