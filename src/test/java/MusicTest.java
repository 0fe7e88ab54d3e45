import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

/** One tune plays at a time: the race's, then the mini-game's; hiding the game pauses it. */
public class MusicTest {

    @Test
    public void theRaceTuneGivesWayToTheMiniGameTuneAndPausesWhileHidden() {
        AdManager canvas = Emulator.race(0);
        assertSame(canvas.raceTune, canvas.currentMidi);
        assertEquals(Player.STARTED, canvas.raceTune.player.getState());
        assertEquals(-1, Emulator.field(canvas.raceTune, "loopCount"));

        canvas.race.release();
        canvas.startMiniGame();
        assertSame(canvas.miniGameTune, canvas.currentMidi);
        assertNull("the race tune's player is closed", canvas.raceTune.player);
        Player player = canvas.miniGameTune.player;
        assertEquals(Player.STARTED, player.getState());

        canvas.hideNotify();
        assertEquals(Player.CLOSED, player.getState());
        assertSame(canvas.miniGameTune, canvas.currentMidi);
        canvas.showNotify();
        assertNotSame(player, canvas.miniGameTune.player);
        assertEquals(Player.STARTED, canvas.miniGameTune.player.getState());

        // The next round's race loads while the game is hidden: its tune plays, and on showing
        // no second player starts.
        canvas.hideNotify();
        canvas.status = 10;
        while (canvas.status != 20) {
            canvas.tick();
        }
        assertSame(canvas.raceTune, canvas.currentMidi);
        player = canvas.raceTune.player;
        assertEquals(Player.STARTED, player.getState());
        canvas.showNotify();
        assertSame(player, canvas.raceTune.player);
    }
}
