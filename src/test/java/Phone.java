import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet headless in this JVM, and writes small inputs where the game's
 * getResourceAsStream finds them.
 */
public final class Phone {

    public static MainMidlet midlet;

    public static synchronized MainMidlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
            midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static GameScreen game() {
        return (GameScreen) Display.getDisplay(start()).getCurrent();
    }

    // 16-bit values, low byte first, as the game's files hold them
    public static byte[] shorts(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    public static void writeResource(String name, byte[] data) throws Exception {
        File root = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }
}
