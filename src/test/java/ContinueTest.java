/*
 * Checks that a save survives a restart. Two levels are played through their results and the next
 * intro, then the title's Exit item ends the MIDlet. The phone starts it again with its record
 * stores kept, and Continue must bring back the third level with the same score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// job 9, and the save record's round trip: written after levels 1 and 2, read by the restarted game
public class ContinueTest {

    @Test
    public void afterARestartContinueResumesTheSavedLevelWithItsScore() throws Exception {
        Phone.start();
        Phone.newGame();
        for (int level = 0; level < 2; level++) {
            Phone.playLevel();
            Phone.tap('5');
            // The results ignore key 5 until resultDelay has counted down to zero.
            assertTrue(Phone.waitFor(() -> Phone.game.resultDelay == 0, 4000));
            Phone.tap('5');
            assertTrue(Phone.waitFor(() -> Phone.game.state == 22, 10000));
            Phone.tap('5');
            assertTrue(Phone.waitFor(() -> (Phone.game.state == 3) && (Phone.game.hero.action == 50), 5000));
        }
        int score = Phone.game.score;
        Phone.toTitle();
        Phone.menuTo(4);
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 2000));

        Phone.restart();
        GameScreen game = Phone.game;
        // Levels count from 0, so a saved 2 is the third level, the one whose intro reads "Level
        // 3".
        assertEquals(2, game.savedLevel);
        Phone.menuTo(1);
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> game.state == 22, 10000));
        assertEquals(2, game.level);
        assertEquals(score, game.score);
        assertEquals("Level 3", game.textPanel.lines.elementAt(0));
    }
}
