/*
 * Starts each test in play from the title and checks the pause menu and how the game reacts to
 * being hidden and shown. From pause, key -7 or the first item resumes, the second item opens
 * state 104, and the third returns to the title. Being hidden pauses play and stops the music. On
 * the title, coming back waits in state 111 for key 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 13 and 16: pausing play, and the game hidden by the phone and shown again.
 */
public class PauseAndLeaveTest {

    static GameScreen game;

    @Before
    public void play() throws Exception {
        game = Phone.onTheTitle();
        Phone.newGame();
    }

    // job 13
    @Test
    public void playPausesAndTheMenuResumesOpensTheSettingOrLeaves() throws Exception {
        Phone.tap('#');
        assertEquals(5, game.state);
        Phone.tap(-7);
        assertEquals(3, game.state);

        Phone.tap(-6);
        assertEquals(5, game.state);
        Phone.tap('5');
        assertEquals(3, game.state);

        Phone.tap(-6);
        Phone.tap('8');
        Phone.tap('5');
        assertEquals(104, game.state);
        Phone.tap(-7);
        assertEquals(5, game.state);

        // The pause menu keeps its selection after the setting, so one more 8 reaches the third
        // item.
        Phone.tap('8');
        Phone.tap('5');
        assertEquals(1, game.state);
    }

    // job 13 on a phone whose media system gave the game no player: play resumes without music
    @Test
    public void withoutAMusicPlayerThePauseMenuStillResumesPlay() throws Exception {
        Player music = game.player;
        // The player is put back in finally, because game is static and later tests need the
        // music.
        game.player = null;
        try {
            Phone.tap(-6);
            Phone.tap('5');
            Phone.tap(-6);
            assertEquals(5, game.state);
            Phone.tap(-7);
            Phone.tap(-6);
            assertEquals(5, game.state);
            Phone.tap(-7);
            assertEquals(3, game.state);
        } finally {
            game.player = music;
        }
    }

    // job 16
    @Test
    public void playComesBackPausedAndOtherScreensAskForKey5() throws Exception {
        game.hideNotify();
        assertEquals(5, game.state);
        // Any state but STARTED shows that the music has stopped.
        assertNotEquals(Player.STARTED, game.player.getState());
        game.showNotify();
        assertEquals(5, game.state);
        Phone.tap(-7);
        assertEquals(3, game.state);

        Phone.toTitle();
        game.hideNotify();
        game.showNotify();
        assertEquals(111, game.state);
        Phone.tap('5');
        assertEquals(1, game.state);
        assertEquals(Player.STARTED, game.player.getState());
    }
}
