/*
 * Drives the hero to a death on level 1 before each test, then follows what comes after it. The
 * setup fires at each of three blocks in row 6 until it is gone, waits for the hero to stand, and
 * walks right past its column. It then walks on until his position lies in layer 13 and the game
 * reaches state 25. One test follows the ending to the score table and out; the other enters a
 * name, first with a space, which is refused, then without.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 10 and 11. On level 1 the hero breaks through the first blocks, scoring, and stays in the
 * water until he dies.
 */
public class DeathAndHighScoreTest {

    static GameScreen game;
    static Display display;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
        display = Display.getDisplay(Phone.midlet);
    }

    @Before
    public void dieInTheWater() throws Exception {
        Phone.newGame();
        Sprite hero = game.hero;
        // Phone.block finds each block by its pixel position, column * 16 and row * 16.
        for (int column : new int[] {6, 9, 11}) {
            Phone.hold('5', () -> Phone.block(column, 6) == null, 8000);
            Phone.waitFor(() -> hero.action == 50, 1000);
            Phone.hold('6', () -> hero.posX >= column * 16, 3000);
        }
        Phone.hold('6', () -> game.tileMap.isSolid(hero.posX, hero.posY, 13), 3000);
        assertTrue(Phone.waitFor(() -> game.state == 25, 5000));
    }

    // job 10
    @Test
    public void theHeroDiesThenTheEndingShowsThenKey5OpensTheScoreTable() throws Exception {
        assertTrue(game.hero.dead);
        assertEquals(55, game.hero.animIndex);
        assertTrue(Phone.waitFor(() -> game.state == 24, 5000));
        // A death gives ending 1, where the win in LevelEndTest gives ending 0.
        assertEquals(1, game.endingIndex);

        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> display.getCurrent() instanceof HighScoreCanvas, 2000));
        assertEquals(1, game.state);
        HighScoreCanvas table = (HighScoreCanvas) display.getCurrent();
        table.keyPressed(-7);
        assertTrue(Phone.waitFor(() -> table.mode == HighScoreCanvas.MODE_SCORE_LIST, 1000));
        leave(table);
    }

    /**
     * Shared way out: key -7 on the score list gives state 111, which key 5 turns into the title,
     * state 1.
     */
    static void leave(HighScoreCanvas table) throws Exception {
        table.keyPressed(-7);
        assertTrue(Phone.waitFor(() -> game.state == 111, 2000));
        Phone.tap('5');
        assertEquals(1, game.state);
    }

    // job 11
    @Test
    public void aBeatenScoreAsksForANameThatIsCheckedAndStored() throws Exception {
        assertTrue(Phone.waitFor(() -> game.state == 24, 5000));
        int score = game.score;
        assertTrue(score > 0);
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> display.getCurrent() instanceof HighScoreCanvas, 2000));
        HighScoreCanvas table = (HighScoreCanvas) display.getCurrent();
        assertEquals(HighScoreCanvas.MODE_ADD_RECORD, table.mode);

        // Fire on the add-record screen swaps the display to the name form.
        table.keyPressed(table.getKeyCode(Canvas.FIRE));
        assertTrue(Phone.waitFor(() -> display.getCurrent() == table.inputForm, 1000));
        table.nameField.setString("Ace 7");
        table.commandAction(table.okCommand, table.inputForm);
        // The alert for the name with a space goes away by itself, returning to the form within
        // four seconds.
        assertTrue(Phone.waitFor(() -> display.getCurrent() instanceof Alert, 1000));
        assertTrue(Phone.waitFor(() -> display.getCurrent() == table.inputForm, 4000));
        table.nameField.setString("Ace7");
        table.commandAction(table.okCommand, table.inputForm);
        assertTrue(Phone.waitFor(() -> display.getCurrent() == table, 1000));
        assertEquals("Ace7", table.playerName);

        table.keyPressed(-6);
        assertTrue(Phone.waitFor(() -> table.mode == HighScoreCanvas.MODE_SCORE_LIST, 1000));
        // A fresh table reads the stored records, so entry 0 holding the name and the score as
        // text shows they were written.
        HighScoreCanvas stored = new HighScoreCanvas(display, game);
        assertEquals("Ace7", stored.names[0]);
        assertEquals("" + score, stored.scores[0]);
        leave(table);
    }
}
