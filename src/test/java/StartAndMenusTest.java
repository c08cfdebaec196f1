/*
 * Drives the running game with Phone key taps and reads GameScreen's state numbers, menu items and
 * screen pixels. Setup starts the phone once per class and notes whether the first state seen was
 * 0 with a splash image loaded, because the title is reached again before every test. The
 * score-table tests also use the "score_send" record store, and the half-written case deletes it
 * when done so later tests find no store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 2, 12, 14 and 15: the start, the title menu, and the screens it opens. Each test starts
 * and ends on the title.
 */
public class StartAndMenusTest {

    static boolean splashFirst;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        splashFirst = (Phone.game.state == 0) && (Phone.game.splashImages[0] != null);
    }

    @Before
    public void onTheTitle() throws Exception {
        Phone.onTheTitle();
    }

    // job 1
    @Test
    public void theGameStartsOnTheSplashThenShowsTheTitleWithMusic() {
        assertTrue(splashFirst);
        assertTrue(Phone.game.started);
        assertEquals(Player.STARTED, Phone.game.player.getState());
    }

    // job 2
    @Test
    public void theTitleMenuShowsOneItemAtATimeAndWraps() throws Exception {
        GameScreen game = Phone.game;
        Phone.menuTo(0);
        // These are the mainMenuItems values expected after each down tap, starting from item 0.
        // The final 0 shows down wrapping from item 4, and the up tap that follows wraps from 0
        // back to 4.
        int[] next = {1, 101, 99, 2, 3, 4, 0};
        for (int i = 0; i < next.length; i++) {
            Phone.tap('8');
            assertEquals(next[i], game.mainMenuItems[game.menuIndex]);
        }
        Phone.tap('2');
        assertEquals(4, game.mainMenuItems[game.menuIndex]);

        // without a save, Continue is drawn grey (0x4a795a) and does nothing
        Phone.menuTo(1);
        assertTrue(drawsGreyText());
        Phone.tap('5');
        // The pause gives any screen change time to happen, so state 1 afterwards shows that the
        // tap did nothing.
        Thread.sleep(300);
        assertEquals(1, game.state);
    }

    // text is smoothed, so its pixels are shades of its colour: the menu's bright green has no red
    static boolean drawsGreyText() {
        for (int colour : Phone.pixels(80, 56 + 156, 80, 14)) {
            // The shift by 16 gives the red byte. Smoothed shades of 0x4a795a keep green above
            // red, and red passes 0x30 where the text is dense. The bright green fails the red
            // test.
            if (((colour >> 16) > 0x30) && (((colour >> 8) & 0xff) > (colour >> 16))) {
                return true;
            }
        }
        return false;
    }

    // job 12
    @Test
    public void theScoreTableShowsFiveEntriesPagesAndGoesBack() throws Exception {
        Phone.menuTo(101);
        Phone.tap('5');
        Display display = Display.getDisplay(Phone.midlet);
        // Opening the table swaps the Display's current screen to a HighScoreCanvas, and this can
        // happen after the tap returns, so the test polls for it.
        assertTrue(Phone.waitFor(() -> display.getCurrent() instanceof HighScoreCanvas, 2000));
        HighScoreCanvas table = (HighScoreCanvas) display.getCurrent();
        assertEquals(HighScoreCanvas.MODE_SCORE_LIST, table.mode);
        assertEquals(5, table.names.length);
        assertEquals("empty", table.names[4]);
        assertEquals("0", table.scores[4]);

        // Keys go straight to the canvas, as codes for the DOWN and UP game actions. Page runs 0
        // to 1 and back to 0.
        table.keyPressed(table.getKeyCode(Canvas.DOWN));
        assertTrue(Phone.waitFor(() -> table.page == 1, 1000));
        table.keyPressed(table.getKeyCode(Canvas.UP));
        assertTrue(Phone.waitFor(() -> table.page == 0, 1000));

        // Key code -7 leaves the table and returns to the game screen in state 111.
        table.keyPressed(-7);
        assertTrue(Phone.waitFor(() -> (display.getCurrent() == Phone.game) && (Phone.game.state == 111), 2000));
        Phone.tap('5');
    }

    // job 12 on a store whose first write stopped after one record: the table is the default one
    @Test
    public void aHalfWrittenScoreStoreGivesTheDefaultTable() throws Exception {
        // Opening with create first makes sure a store exists, so the delete that follows can't
        // fail on a missing store and always starts from nothing.
        RecordStore.openRecordStore("score_send", true).closeRecordStore();
        RecordStore.deleteRecordStore("score_send");
        RecordStore store = RecordStore.openRecordStore("score_send", true);
        // Only one record of a single byte is written, and that must still yield the default name
        // and table.
        store.addRecord(new byte[] {'A'}, 0, 1);
        store.closeRecordStore();
        try {
            HighScoreCanvas table = new HighScoreCanvas(Display.getDisplay(Phone.midlet), Phone.game);
            assertEquals("YourName", table.playerName);
            assertEquals("empty", table.names[0]);
            assertEquals("0", table.scores[4]);
        } finally {
            // Deleting here, even when an assert fails, leaves no store for later tests, so they
            // also see the default table.
            RecordStore.deleteRecordStore("score_send");
        }
    }

    // job 14
    @Test
    public void theSettingTurnsTheMusicOffAndOnAndGoesBack() throws Exception {
        GameScreen game = Phone.game;
        // Item 99 opens the setting screen (state 104). Right turns sound off and stops the
        // player, and left turns it on again.
        Phone.menuTo(99);
        Phone.tap('5');
        assertEquals(104, game.state);
        Phone.tap('6');
        assertFalse(game.soundon);
        assertNotEquals(Player.STARTED, game.player.getState());
        Phone.tap('4');
        assertTrue(game.soundon);
        assertEquals(Player.STARTED, game.player.getState());
        Phone.tap(-7);
        assertEquals(1, game.state);
    }

    // job 15
    @Test
    public void helpAndAboutShowTheirTextInPages() throws Exception {
        GameScreen game = Phone.game;
        Phone.menuTo(2);
        Phone.tap('5');
        assertEquals(4, game.state);
        String[] firstLines = new String[4];
        // Each pass opens one help entry on page 1 (state 21) and records its first line. Key -7
        // returns to state 4, and a down tap moves to the next entry.
        for (int i = 0; i < firstLines.length; i++) {
            Phone.tap('5');
            assertEquals(21, game.state);
            assertEquals(1, game.pageIndex);
            firstLines[i] = (String) game.textPanel.lines.elementAt(0);
            // down pages on and stops at the last page, up goes back and stops at the first
            for (int page = 2; page <= game.pageCount + 1; page++) {
                Phone.tap('8');
                assertEquals(Math.min(page, game.pageCount), game.pageIndex);
            }
            Phone.tap('2');
            // On text of a single page, up stays on page 1, so the expected page is never below 1.
            assertEquals(Math.max(1, game.pageCount - 1), game.pageIndex);
            Phone.tap(-7);
            assertEquals(4, game.state);
            Phone.tap('8');
        }
        assertTrue(game.pageCount >= 1);
        // Neighbouring entries must start differently, which shows each entry opened its own text.
        for (int i = 1; i < firstLines.length; i++) {
            assertNotEquals(firstLines[i - 1], firstLines[i]);
        }
        Phone.tap(-7);
        assertEquals(1, game.state);

        // Item 3 opens state 20, whose text panel still has text to show.
        Phone.menuTo(3);
        Phone.tap('5');
        assertEquals(20, game.state);
        assertFalse(game.textPanel.isDone());
        Phone.tap(-7);
        assertEquals(1, game.state);
    }
}
