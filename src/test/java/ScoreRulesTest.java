/*
 * Checks two scoring rules on the GameScreen that Phone starts, waiting once for state 1 before
 * either test runs. One test sets the score and back-dates the level start, runs computeScore and
 * reads the bonus it added. The other fills a HighScoreCanvas table by hand, checks where new
 * scores land, and checks which names validateName accepts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreRulesTest {

    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
        Phone.waitFor(() -> game.state == 1, 5000);
    }

    static int bonusAfter(long seconds, int score) {
        game.score = score;
        // The extra half second keeps the whole seconds that computeScore counts into
        // statCounts[0] equal to seconds, even though a little time passes before the call. The
        // method returns only what computeScore added, so bonusAfter(120, 0) returns 130.
        game.levelStartTime = System.currentTimeMillis() - seconds * 1000 - 500;
        game.computeScore();
        assertEquals(seconds, game.statCounts[0]);
        return game.score - score;
    }

    @Test
    public void theTimeBonusFallsWithTimeAndTheScoreNeverGoesBelowZero() {
        // On these points the bonus is flat at 100 from 180 through 189 s, then loses one per full
        // ten seconds: 190 gives 99, and 240 gives 100 - 6 = 94.
        assertEquals(130, bonusAfter(120, 0));
        assertEquals(100, bonusAfter(180, 0));
        assertEquals(100, bonusAfter(189, 0));
        assertEquals(99, bonusAfter(190, 0));
        assertEquals(94, bonusAfter(240, 0));
        // -500 plus a bonus of 94 would be -406, and the assert below shows the score is held at
        // 0.
        bonusAfter(240, -500);
        assertEquals(0, game.score);
    }

    @Test
    public void aNewScoreGoesAboveTheFirstScoreItBeatsAndNamesAreLettersAndDigits() {
        HighScoreCanvas table = new HighScoreCanvas(Display.getDisplay(Phone.midlet), game);
        table.scores = new String[] {"50", "40", "30", "20", "10"};
        // Each pair is a new score and the insertIndex it should get. 51 beats all five. 35 goes
        // below 40. A tie with 30 lands below the equal entry. 10 ties the last entry and gets 6,
        // which is off the table, so the mode stays the score list.
        int[][] placed = {{51, 1}, {35, 3}, {30, 4}, {11, 5}, {10, 6}};
        for (int[] score : placed) {
            table.showNewScore(0, score[0]);
            assertEquals(score[1], table.insertIndex);
            assertEquals(score[1] == 6 ? HighScoreCanvas.MODE_SCORE_LIST : HighScoreCanvas.MODE_ADD_RECORD, table.mode);
        }

        table.nameField = new TextField("Name:", "Ace7", 8, TextField.ANY);
        assertTrue(table.validateName());
        for (String name : new String[] {"", "Ace 7", "Ace_7", "\u00e9"}) {
            table.nameField.setString(name);
            assertFalse(name, table.validateName());
        }
    }
}
