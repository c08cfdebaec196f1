/*
 * Choosing Exit, menu item 4, on the title must make the emulator drop MainMidlet as current and
 * clear the game's running flag.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// job 17
public class ExitTest {

    @Test
    public void exitOnTheTitleEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.menuTo(4);
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 2000));
        assertFalse(Phone.game.running);
    }
}
