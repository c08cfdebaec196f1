/*
 * Clears running on a freshly started game, then waits until the current MIDlet is no longer
 * MainMidlet before calling updateState and updateGameplay by hand. Both tests share the static
 * game and hero. Each step forces state 3, clears gameok, and sets the level and the hero's x
 * first, so every check starts the same way whatever the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Rules of play, on level 1 as the game loaded it; the game's thread is stopped, so the test calls
 * each step itself.
 */
public class StoppedGameRulesTest {

    static GameScreen game;
    static Sprite hero;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
        game = Phone.game;
        hero = game.hero;
        game.running = false;
        assertTrue(Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet), 2000));
    }

    static int step(int level, int x) {
        game.state = 3;
        game.gameok = false;
        game.level = (byte) level;
        hero.posX = x;
        game.updateState();
        return game.state;
    }

    @Test
    public void eachLevelEndsAtTheRightEdgeOnceItsGoalIsMet() {
        // The level ends only at this x, one tile short of the map's pixel width.
        int edge = game.tileMap.widthOf(game.tileMap.currentMap) - 16;
        for (int level = 0; level < 5; level++) {
            // The expected states show that levels 0 and 3 wait on turtleCount, levels 1 and 2
            // wait on goalCount, and level 4 waits on neither.
            boolean turtles = (level == 0) || (level == 3);
            boolean switches = (level == 1) || (level == 2);
            game.turtleCount = 1;
            game.goalCount = 1;
            assertEquals(turtles || switches ? 3 : 23, step(level, edge));
            game.turtleCount = 0;
            assertEquals(switches ? 3 : 23, step(level, edge));
            game.goalCount = 0;
            // met: the exit marker blinks, but the level ends only at the edge
            assertEquals(3, step(level, edge - 1));
            // Meeting the goal sets gameok on levels 0 to 3 only.
            assertEquals(level != 4, game.gameok);
            assertEquals(23, step(level, edge));
        }
    }

    static void key1() {
        // keyAction 2 is what key 1 sets here, and one gameplay update applies it.
        game.keyAction = 2;
        game.updateGameplay();
    }

    @Test
    public void key1CyclesTheWeaponSlotsAndSlot0AloneAddsSpeed() {
        game.state = 3;
        game.activeSlot = 1;
        // With slots[2][0] at -111 the cycle skips slot 2.
        game.slots[2][0] = -111;
        int speed = hero.speed;
        // Each pair is the expected activeSlot and the speed added. Starting from slot 1, the
        // cycle alternates 0 and 1, and only slot 0 adds 2.
        int[][] cycle = {{0, 2}, {1, 0}, {0, 2}, {1, 0}};
        for (int[] slotAndBonus : cycle) {
            key1();
            assertEquals(slotAndBonus[0], game.activeSlot);
            assertEquals(speed + slotAndBonus[1], hero.speed);
        }
        game.slots[2][0] = 3;
        game.slots[2][1] = 7;
        // With a weapon in slot 2 the order becomes 2, 0, 1, 2. The hero's weapon follows
        // slots[slot][0], and the bonus holds only on slot 0.
        int[][] withSlot2 = {{2, 0}, {0, 2}, {1, 0}, {2, 0}};
        for (int[] slotAndBonus : withSlot2) {
            key1();
            assertEquals(slotAndBonus[0], game.activeSlot);
            assertEquals(game.slots[slotAndBonus[0]][0], hero.weapon);
            assertEquals(speed + slotAndBonus[1], hero.speed);
        }
        // a weapon picked up on slot 0 takes the hero to slot 2 and the bonus back, once
        key1();
        assertEquals(speed + 2, hero.speed);
        game.spawnItem(hero.posX - 6, hero.posY - 10, hero.side, (byte) 1);
        // Key action -1 runs an update with no key, in which the hero takes the item dropped at
        // his feet.
        game.keyAction = -1;
        game.updateGameplay();
        assertEquals(2, game.activeSlot);
        assertEquals(speed, hero.speed);
        key1();
        assertEquals(0, game.activeSlot);
        assertEquals(speed + 2, hero.speed);
    }
}
