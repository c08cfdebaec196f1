/*
 * Plays all five levels in one run and checks how each one ends. Every level must end in state 23
 * with the hero within a cell of the map's right edge and its goal met: no turtles left on levels
 * 1 and 4, no goals left on 2 and 3. Key 5 then moves to the results, state 27, and raises level.
 * Before the last level it also writes a one-record save of the next level and the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// job 8
public class LevelEndTest {

    @Test
    public void eachLevelEndsByItsGoalSavesShowsResultsAndTheFifthEndsInTheWin() throws Exception {
        Phone.start();
        GameScreen game = Phone.game;
        Phone.newGame();
        for (int level = 0; level < 5; level++) {
            Phone.playLevel();
            assertEquals(23, game.state);
            assertTrue(game.hero.posX >= game.tileMap.widthOf(game.tileMap.currentMap) - 16);
            if ((level == 0) || (level == 3)) {
                assertEquals(0, game.turtleCount);
            } else if (level != 4) {
                assertEquals(0, game.goalCount);
            }
            // the exit marker blinks once the goal is met; the last level has only the edge
            assertEquals(level != 4, game.gameok);

            Phone.tap('5');
            assertEquals(27, game.state);
            assertEquals(level + 1, game.level);
            if (level < 4) {
                RecordStore save = RecordStore.openRecordStore("Save", false);
                assertEquals(1, save.getNumRecords());
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(save.getRecord(1)));
                // The record holds a byte for the level index, then an int for the score.
                assertEquals(level + 1, record.readByte());
                assertEquals(game.score, record.readInt());
            }
            // the results take no key for their first 30 ticks
            Phone.tap('5');
            assertEquals(27, game.state);
            assertTrue(Phone.waitFor(() -> game.resultDelay == 0, 4000));
            Phone.tap('5');
            if (level < 4) {
                assertTrue(Phone.waitFor(() -> game.state == 22, 10000));
                Phone.tap('5');
                assertTrue(Phone.waitFor(() -> (game.state == 3) && (game.hero.action == 50), 5000));
            }
        }
        // After the fifth results, the game shows ending 0 instead of another intro.
        assertEquals(24, game.state);
        assertEquals(0, game.endingIndex);
    }
}
