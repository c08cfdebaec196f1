import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3 to 7, played on level 1. Its upper floor holds, left to right: the ladder (column 3),
 * weapon blocks (6, 9), a key block (11) and its switch (12), water (14), a three-block column
 * with a weapon block at its foot (17). Its lower floor: a bat (0), the ladder, a bomb column (5),
 * a column (6), a boxed-in bat (7) and a block (8). Where a job is chance, the game's random
 * numbers are seeded just before it: no enemy sees the hero there, so nothing else draws from them.
 */
public class PlayTest {

    /**
     * 7 * 16 + 6 = 118 is the hero's posY standing on the upper floor; LOWER_FLOOR, 10 * 16 + 6 =
     * 166, is his posY on the lower one.
     */
    static final int FLOOR = 7 * 16 + 6;
    static final int LOWER_FLOOR = 10 * 16 + 6;
    // seeds whose first roll gives weapon 2, weapon 3, and a health drop
    static final long WEAPON_2 = 0;
    static final long WEAPON_3 = 1;
    static final long HEALTH = 2;

    /**
     * Static so that the lambdas and enemyAt share it; it is set again before every test.
     */
    static GameScreen game;

    @Before
    public void onTheTitle() throws Exception {
        game = Phone.onTheTitle();
    }

    // job 3
    @Test
    public void newGameLoadsWithItsBarThenTheIntroThenTheLevel() throws Exception {
        Phone.menuTo(0);
        Phone.press('5');
        boolean loading = false;
        // Polls every millisecond until the intro (state 22) or 5 s. State 2 passes quickly, so
        // one sighting of it is kept with |=.
        for (long end = System.currentTimeMillis() + 5000; (game.state != 22) && (System.currentTimeMillis() < end); ) {
            loading |= game.state == 2;
            Thread.sleep(1);
        }
        Phone.release();
        assertTrue(loading);
        assertEquals(100, game.loadProgress);
        assertEquals(22, game.state);
        assertEquals("Level 1", game.textPanel.lines.elementAt(0));

        // Taken before the tap, so the level's start time, set by that tap, must be at or after
        // it.
        long before = System.currentTimeMillis();
        Phone.tap('5');
        assertEquals(3, game.state);
        assertTrue(game.levelStartTime >= before);
    }

    // job 4
    @Test
    public void theHeroLandsWalksTurnsJumpsClimbsAndFiresEachWeapon() throws Exception {
        Phone.newGame();
        Sprite hero = game.hero;
        assertEquals(FLOOR, hero.posY);

        // x 48 is column 3, the ladder; '8' then climbs down and '2' climbs back up.
        Phone.hold('6', () -> hero.posX >= 48, 2000);
        Phone.tap('8');
        assertTrue(Phone.waitFor(() -> (hero.action == 50) && (hero.posY == LOWER_FLOOR), 2000));
        assertEquals(1, hero.side);
        Phone.tap('2');
        assertTrue(Phone.waitFor(() -> (hero.action == 50) && (hero.posY == FLOOR), 2000));
        assertEquals(0, hero.side);

        Phone.tap('2');
        // The jump must rise at least 35 px above the floor before it lands.
        assertTrue(Phone.waitFor(() -> hero.posY <= FLOOR - 35, 2000));
        assertTrue(Phone.waitFor(() -> (hero.action == 50) && (hero.posY == FLOOR), 3000));

        // walking up to the first block moves the camera; turning makes it glide back
        assertTrue(Phone.hold('6', () -> game.cameraX > 0, 2000));
        Phone.tap('4');
        assertEquals(1, hero.facing);
        assertTrue(Phone.waitFor(() -> game.cameraX == 0, 1000));
        Phone.tap('6');
        assertEquals(2, hero.facing);

        // key 1: weapon 0, and more speed; its swing breaks the block, whose item gives weapon 2
        Phone.tap('1');
        assertEquals(0, hero.weapon);
        assertEquals(7, hero.speed);
        // Seeded just before the block breaks, so the item's roll is the first draw after the
        // seed.
        GameScreen.random.setSeed(WEAPON_2);
        assertTrue(Phone.hold('5', () -> Phone.block(6, 6) == null, 3000));
        assertTrue(Phone.waitFor(() -> hero.action == 50, 1000));
        assertTrue(Phone.hold('6', () -> hero.weapon == 2, 1000));
        // This HUD pixel changes with the armed weapon: 0xff70d0 here, 0x3060e0 for weapon 1
        // below.
        assertEquals(0xff70d0, Phone.pixels(72, 56 + 5, 1, 1)[0]);
        // Facing left, the shots cannot reach the block in column 9, which must break only after
        // its own seed is set.
        Phone.tap('4');
        assertTrue(Phone.hold('5', () -> Phone.fired(2), 2000));

        // cycling goes on through weapon 0 to weapon 1, which shoots the next block
        Phone.tap('1');
        assertEquals(0, hero.weapon);
        Phone.tap('1');
        assertEquals(1, hero.weapon);
        assertEquals(0x3060e0, Phone.pixels(72, 56 + 5, 1, 1)[0]);
        Phone.tap('6');
        // 9 * 16 - 10 = 134 stops the hero 10 px short of the block in column 9.
        Phone.hold('6', () -> hero.posX >= 9 * 16 - 10, 2000);
        assertTrue(Phone.hold('5', () -> Phone.fired(1), 2000));
        GameScreen.random.setSeed(WEAPON_3);
        assertTrue(Phone.hold('5', () -> Phone.block(9, 6) == null, 5000));
        assertTrue(Phone.waitFor(() -> hero.action == 50, 1000));
        assertTrue(Phone.hold('6', () -> hero.weapon == 3, 2000));
        Phone.tap('4');
        assertTrue(Phone.hold('5', () -> Phone.fired(3), 3000));
    }

    // job 5
    @Test
    public void enemiesFallIdlePatrolSeeTheHeroShootAndAreShotDown() throws Exception {
        Phone.menuTo(0);
        Phone.tap('5');
        // A longer wait than in job 3, because it takes in the loading as well.
        assertTrue(Phone.waitFor(() -> game.state == 22, 10000));
        Sprite bat = enemyAt(0);
        for (int i = 0; i < game.enemies.size(); i++) {
            // Every enemy is still in action 49 while the intro shows.
            assertEquals(49, ((Sprite) game.enemies.elementAt(i)).action);
        }
        // The watcher thread writes while the test thread reads, so the set is synchronized. An
        // action that lasts under 5 ms can be missed.
        Set<Byte> actions = Collections.synchronizedSet(new HashSet<Byte>());
        Thread watch = new Thread(() -> {
            while (game.enemies.contains(bat)) {
                actions.add(bat.action);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.start();
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> (game.state == 3) && (game.hero.action == 50), 5000));
        // The bat is down on the lower floor by the time the hero can move.
        assertEquals(LOWER_FLOOR, bat.posY);
        // the bats call no helper here (three are out, as far as they know): the kill below is the bat's
        game.activeSpawns = 3;

        // the bat idles, then patrols; once the hero is down on its floor, it attacks
        Sprite hero = game.hero;
        Phone.hold('6', () -> hero.posX >= 48, 2000);
        assertTrue(Phone.waitFor(() -> actions.contains((byte) 50) && actions.contains((byte) 51), 10000));
        Phone.tap('8');
        assertTrue(Phone.waitFor(() -> hero.posY == LOWER_FLOOR, 2000));
        Phone.tap('4');
        // Action 52 is the attack. The hero's health starts at 127, so any hit takes it below.
        assertTrue(Phone.waitFor(() -> bat.action == 52, 15000));
        assertTrue(Phone.waitFor(() -> hero.hp < 127, 5000));

        int score = game.score;
        assertTrue(Phone.hold('5', () -> !game.enemies.contains(bat), 15000));
        // Exactly one kill is counted, which is why no helpers were let in.
        assertEquals(1, game.statCounts[2]);
        // At least the 5 the kill gives; other points may be added as well.
        assertTrue(game.score >= score + 5);
        // its fall plays as an effect, which then vanishes
        assertFalse(game.fxActors.isEmpty());
        assertTrue(Phone.waitFor(() -> game.fxActors.isEmpty(), 3000));
    }

    // job 5: a caller within 10 px of the hero calls its helper between the two
    @Test
    public void aHelperCalledBesideTheHeroLandsBetweenItsCallerAndTheHero() throws Exception {
        Phone.menuTo(0);
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> game.state == 22, 10000));
        int hero = game.hero.posX;
        // the first roll of seed 1 is 5: between the hero and a caller that faces him from the right
        GameScreen.random.setSeed(1);
        // The caller stands 9 px to the hero's right, inside the 10 px reach.
        game.spawnNearby(hero + 9, (byte) 1, game.hero.side);
        int helper = ((Sprite) game.enemies.lastElement()).posX;
        assertTrue((helper >= hero + 9) && (helper <= hero + 10));
        Phone.tap('5');
        assertTrue(Phone.waitFor(() -> game.state == 3, 2000));
    }

    /**
     * An enemy stands at the centre of its column, column * 16 + 8; null when none is there.
     */
    static Sprite enemyAt(int column) {
        for (int i = 0; i < game.enemies.size(); i++) {
            Sprite enemy = (Sprite) game.enemies.elementAt(i);
            if (enemy.posX == column * 16 + 8) {
                return enemy;
            }
        }
        return null;
    }

    // job 6
    @Test
    public void blocksStandTakeShotsSlideDownDropItemsAndExplode() throws Exception {
        Phone.newGame();
        Sprite hero = game.hero;
        // columns stand on the ground, capped under their lowest block
        assertTrue(Phone.block(17, 6).capped);
        assertFalse(Phone.block(17, 5).capped);

        // on the lower floor the bomb column blasts the column beside it and the boxed-in bat
        Sprite boxed = enemyAt(7);
        Phone.hold('6', () -> hero.posX >= 48, 2000);
        Phone.tap('8');
        assertTrue(Phone.waitFor(() -> hero.posY == LOWER_FLOOR, 2000));
        assertTrue(Phone.hold('5', () -> (Phone.block(5, 8) == null) && (Phone.block(5, 9) == null), 5000));
        assertTrue(Phone.waitFor(() -> (Phone.block(6, 8) == null) && (Phone.block(6, 9) == null)
                && !game.enemies.contains(boxed), 2000));
        // The block in column 8 is out of the blast's reach and stays.
        assertNotNull(Phone.block(8, 9));

        // upstairs, a shot takes 8 from a block; a broken block scores and drops its item
        assertTrue(Phone.waitFor(() -> hero.action == 50, 1000));
        Phone.tap('2');
        assertTrue(Phone.waitFor(() -> (hero.action == 50) && (hero.posY == FLOOR), 2000));
        Phone.hold('6', () -> hero.posX >= 6 * 16 - 10, 2000);
        // Kept because Phone.block returns null once the block is broken.
        Projectile first = Phone.block(6, 6);
        // Fire stops at hp 22, so the count and the score are read before the breaking shot.
        assertTrue(Phone.hold('5', () -> first.hp == 22, 2000));
        int broken = game.statCounts[1];
        int score = game.score;
        Phone.press('5');
        assertTrue(Phone.waitFor(() -> Phone.block(6, 6) == null, 3000));
        Phone.release();
        assertEquals(broken + 1, game.statCounts[1]);
        // Breaking a block scores 3.
        assertEquals(score + 3, game.score);
        // No seed here, so the item may give either weapon.
        assertTrue(Phone.waitFor(() -> hero.weapon == 2 || hero.weapon == 3, 1000));

        // through to the three-block column: its middle block breaks first and the top slides down
        for (int column : new int[] {9, 11, 14}) {
            Phone.hold('5', () -> Phone.block(column, 6) == null, 8000);
            Phone.waitFor(() -> hero.action == 50, 1000);
            Phone.hold('6', () -> hero.posX >= column * 16, 3000);
        }
        Phone.tap('1');
        Phone.hold('6', () -> hero.posX >= 17 * 16 - 11, 3000);
        // Kept before the middle block breaks. Afterwards it sits one row lower, at 17 * 16 = 272
        // and 5 * 16 = 80.
        Projectile top = Phone.block(17, 4);
        assertTrue(Phone.hold('5', () -> Phone.block(17, 4) == null, 8000));
        assertEquals(17 * 16, top.x);
        assertEquals(5 * 16, top.y);
        assertNotNull(Phone.block(17, 6));
    }

    // job 7
    @Test
    public void itemsRefillArmAndOpenSwitchesAndWaterHurtsAndSlows() throws Exception {
        Phone.newGame();
        Sprite hero = game.hero;
        // the blocks are shot from afar, so the hero walks onto their items without firing
        GameScreen.random.setSeed(WEAPON_2);
        assertTrue(Phone.hold('5', () -> Phone.block(6, 6) == null, 3000));
        Phone.waitFor(() -> hero.action == 50, 1000);
        assertTrue(Phone.hold('6', () -> hero.weapon == 2, 2000));
        // Slot 2's second value is 60 after weapon 2 and 7 after weapon 3.
        assertEquals(60, game.slots[2][1]);
        assertTrue(Phone.hold('5', () -> Phone.block(9, 6) == null, 3000));
        Phone.waitFor(() -> hero.action == 50, 1000);
        // Seeded after the block broke, so the roll for this item comes after the break.
        GameScreen.random.setSeed(WEAPON_3);
        assertTrue(Phone.hold('6', () -> hero.weapon == 3, 2000));
        assertEquals(7, game.slots[2][1]);

        // a key from the layer-8 block opens the switch while 8 is held, its bar filling
        Phone.hold('6', () -> hero.posX >= 11 * 16 - 10, 2000);
        assertTrue(Phone.hold('5', () -> Phone.block(11, 6) == null, 3000));
        Phone.waitFor(() -> hero.action == 50, 2000);
        assertTrue(Phone.hold('6', () -> game.slots[3][0] == 2, 2000));
        assertEquals(0xffffff, Phone.pixels(152, 56 + 8, 1, 1)[0]);
        // 12 * 16 + 2 = 194 puts the hero over the switch.
        Phone.hold('6', () -> hero.posX >= 12 * 16 + 2, 2000);
        Phone.press('8');
        // While 8 is held, the hero is in state 10 and his progress climbs until the switch opens.
        assertTrue(Phone.waitFor(() -> (hero.state == 10) && (hero.progress > 0), 1000));
        assertTrue(Phone.waitFor(() -> game.goalCount == 1, 3000));
        Phone.release();
        // The switch tile on layer 11 at row 7, column 12 is gone.
        assertFalse(game.tileMap.hasTile(7, 12, 11));
        // The key is used up; -111 is also the empty weapon slot in the stopped-game tests.
        assertEquals(-111, game.slots[3][0]);
        assertEquals(100, ((Projectile) game.items.lastElement()).type);

        // water hurts and slows while the hero is in it; the HUD's bar shows what is left
        int before = hero.hp;
        // Layer 13 is the water. The speed is 2 inside it and 5 again once out.
        assertTrue(Phone.hold('6', () -> game.tileMap.isSolid(hero.posX, hero.posY, 13), 3000));
        assertEquals(2, hero.speed);
        assertTrue(Phone.hold('6', () -> !game.tileMap.isSolid(hero.posX, hero.posY, 13), 3000));
        assertEquals(5, hero.speed);
        assertTrue(hero.hp <= before - 20);
        // With health down to here, this bar pixel at x 64 is white; once health is full it is
        // 0xf04c00 again.
        assertEquals(0xffffff, Phone.pixels(15 + 49, 56 + 6, 1, 1)[0]);

        // a health item from the column refills it
        Phone.hold('6', () -> hero.posX >= 17 * 16 - 11, 2000);
        GameScreen.random.setSeed(HEALTH);
        assertTrue(Phone.hold('5', () -> Phone.block(17, 6) == null, 5000));
        Phone.waitFor(() -> hero.action == 50, 2000);
        assertTrue(Phone.hold('6', () -> hero.hp == 127, 3000));
        assertEquals(0xf04c00, Phone.pixels(15 + 49, 56 + 6, 1, 1)[0]);
    }
}
