import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the phone calls: it creates the one GameScreen and shows it.
 */
public final class MainMidlet extends MIDlet {

    public GameScreen game;

    protected void startApp() {
        // startApp can run again after a pause, so the screen made the first time is kept and play
        // keeps its state.
        if (this.game == null) {
            this.game = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
