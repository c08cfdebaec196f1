import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet headless in this JVM and plays its GameScreen through keys, as a
 * player does; writes small inputs where the game's getResourceAsStream finds them.
 */
public final class Phone {

    public static MainMidlet midlet;
    public static GameScreen game;

    public static synchronized MainMidlet start() throws Exception {
        if (midlet == null) {
            // Runs once per JVM: later calls reuse it, so every test shares one game.
            Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
            takeCurrent();
        }
        return midlet;
    }

    // the phone starts the MIDlet again, as after it was left; record stores are kept
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        takeCurrent();
    }

    private static void takeCurrent() throws Exception {
        // Waits until the MIDlet has shown a screen, which startApp does with its GameScreen.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 5000);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        game = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    // keys as a player presses them: a held key repeats every tick until it is released
    public static void press(int key) {
        game.keyPressed(key);
    }

    public static void release() throws Exception {
        game.keyReleased(0);
        // The pause lets the game see the release before the next press.
        Thread.sleep(100);
    }

    public static void tap(int key) throws Exception {
        press(key);
        // Held long enough for the game's loop to see the key down.
        Thread.sleep(200);
        release();
    }

    // holds the key until the condition holds, for up to ms
    public static boolean hold(int key, Condition condition, long ms) throws Exception {
        press(key);
        boolean held = waitFor(condition, ms);
        release();
        return held;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    // polls the game's state every 10 ms, for up to ms
    public static boolean waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            // The condition is tried before the deadline, so one that already holds returns true
            // at once, even with ms 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    public static void menuTo(int item) throws Exception {
        waitFor(() -> game.state == 1, 5000);
        // At most 7 taps, so an item not in mainMenuItems cannot loop forever.
        for (int i = 0; (i < 7) && (game.mainMenuItems[game.menuIndex] != item); i++) {
            tap('8');
        }
    }

    // from the title: New Game, the level intro, then play until the hero stands on the ground
    public static void newGame() throws Exception {
        menuTo(0);
        tap('5');
        waitFor(() -> game.state == 22, 10000);
        tap('5');
        waitFor(() -> (game.state == 3) && (game.hero.action == 50), 5000);
    }

    // starts the phone if it has not started, and comes back to the title from play
    public static GameScreen onTheTitle() throws Exception {
        start();
        if (game.state == 3) {
            toTitle();
        }
        waitFor(() -> game.state == 1, 5000);
        return game;
    }

    // in play: pause, then Main Menu
    public static void toTitle() throws Exception {
        tap(-6);
        tap('8');
        tap('8');
        tap('5');
        waitFor(() -> game.state == 1, 2000);
    }

    public static Projectile block(int column, int row) {
        for (int i = 0; i < game.blocks.size(); i++) {
            Projectile block = (Projectile) game.blocks.elementAt(i);
            // Blocks are matched by their top-left corner at whole cells.
            if ((block.x == column * 16) && (block.y == row * 16)) {
                return block;
            }
        }
        return null;
    }

    public static boolean fired(int type) {
        for (int i = 0; i < game.projectiles.size(); i++) {
            if (((Projectile) game.projectiles.elementAt(i)).type == type) {
                return true;
            }
        }
        return false;
    }

    // the colours (0xRRGGBB) of an area of the screen as the game paints it now
    public static int[] pixels(int x, int y, int width, int height) {
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped, so colours compare as 0xRRGGBB.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /**
     * Plays the current level to Mission Completed, holding one key at a time: opens a switch it
     * holds the key for, duels the turtles near it on levels that need them dead, shoots a block
     * that stops it, and otherwise walks right. It lets go of fire until a shot has ended. Its luck
     * is seeded: a weapon item it comes to gives rockets, which end a turtle in one hit.
     */
    public static void playLevel() throws Exception {
        // Gives up after 90 s; the caller checks the state that results.
        long end = System.currentTimeMillis() + 90000;
        int held = 0;
        Projectile seeded = null;
        while ((game.state == 3) && (System.currentTimeMillis() < end)) {
            Sprite hero = game.hero;
            for (int i = 0; i < game.items.size(); i++) {
                Projectile item = (Projectile) game.items.elementAt(i);
                // Seeds once per weapon item, as the hero comes within 40 px of it.
                if ((item.type == 1) && (item != seeded) && (Math.abs(item.x - hero.posX) < 40)) {
                    // the first four rolls of seed 9 all give weapon 3, should an enemy roll first
                    GameScreen.random.setSeed(9);
                    seeded = item;
                }
            }
            int row = hero.posY / 16;
            int column = hero.posX / 16;
            Sprite turtle = null;
            for (int i = 0; i < game.enemies.size(); i++) {
                Sprite enemy = (Sprite) game.enemies.elementAt(i);
                // Turtles are enemy type 3 on the hero's side within 110 px; the last one found is
                // dueled.
                if ((enemy.type == 3) && (enemy.side == hero.side) && (Math.abs(enemy.posX - hero.posX) < 110)) {
                    turtle = enemy;
                }
            }
            int key = '6';
            // On a layer-11 or layer-12 switch cell key 8 is held, unless that switch's slot holds
            // -111.
            if ((game.tileMap.hasTile(row, column, 11) && (game.slots[3][0] != -111))
                    || (game.tileMap.hasTile(row, column, 12) && (game.slots[4][0] != -111))) {
                key = '8';
            } else if ((turtle != null) && ((game.level == 0) || (game.level == 3))) {
                boolean left = turtle.posX < hero.posX;
                // Facing 1 is left: a hero already facing the turtle fires with 5, otherwise he
                // turns with 4 or 6.
                key = (left == (hero.facing == 1)) ? '5' : (left ? '4' : '6');
            } else if (game.hitsBlock(hero.posX + 10, hero.posX + 10, hero.posY - 20, hero.posY - 10, hero.side)) {
                key = (hero.facing == 2) ? '5' : '6';
            }
            // While action is 52 only fire stays held; any other key is let go.
            if ((key != '5') && (hero.action == 52)) {
                key = 0;
            }
            // Presses only on a change, so a held key keeps repeating without a new press.
            if (key != held) {
                release();
                if (key != 0) {
                    press(key);
                }
                held = key;
            }
            Thread.sleep(40);
        }
        // Nothing stays held once play ends.
        release();
    }

    // 16-bit values, low byte first, as the game's files hold them
    public static byte[] shorts(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // Low byte first, as readShort reads: 0x1234 gives 0x34, 0x12.
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    public static void writeResource(String name, byte[] data) throws Exception {
        // The location holding Phone's classes; writing into it needs a directory there.
        File root = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }
}
