import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteLoaderTest {

    @Test
    public void theStepFinishesAHeldSpriteAndWrapsALoopingOne() {
        // one animation of two frames, lasting 1 and 2 ticks
        byte[][][] frames = {{{0, 0, 1, 0, 0}, {0, 0, 2, 0, 0}}};
        Sprite held = new Sprite();
        Sprite looping = new Sprite();
        held.frames = looping.frames = frames;
        // Hold mode finishes at the end of the animation; loop mode wraps back to frame 0.
        held.setAnimation(0, Sprite.MODE_HOLD, 1);
        looping.setAnimation(0, Sprite.MODE_LOOP, -1);
        // Only registered sprites are stepped, and a finished held sprite is dropped from the
        // list.
        SpriteLoader.sprites.addElement(held);
        SpriteLoader.sprites.addElement(looping);

        // Frame 0 lasts 1 tick, so the second step moves to frame 1.
        SpriteLoader.advanceAll();
        SpriteLoader.advanceAll();
        assertEquals(1, looping.frameIndex);
        assertFalse(held.finished);
        assertTrue(SpriteLoader.sprites.contains(held));

        // On the third step frame 1's 2 ticks are spent: the loop wraps to 0, and the held sprite
        // finishes and is removed.
        SpriteLoader.advanceAll();
        assertTrue(held.finished);
        assertFalse(SpriteLoader.sprites.contains(held));
        assertEquals(0, looping.frameIndex);
        assertTrue(SpriteLoader.sprites.contains(looping));
    }

    // an animation mirrored as a whole, on a frame of its own unmirrored: its part is mirrored too
    @Test
    public void aMirroredAnimationMirrorsThePartsInsideItsFrames() throws Exception {
        Phone.start();
        Image part = Image.createImage(4, 4);
        // Filled in the default black, so its pixels read 0 against the white of a new mutable
        // image.
        part.getGraphics().fillRect(0, 0, 4, 4);
        SpriteLoader.images.addElement(part);
        Sprite sprite = new Sprite();
        sprite.width = 20;
        sprite.height = 4;
        sprite.rects = new byte[][] {{0, 0, 4, 4}};
        // a 12 x 4 group whose one part, at 0, 0, is drawn only where the group is mirrored
        sprite.sizes = new byte[][] {{12, 4}};
        sprite.parts = new byte[][][] {{{(byte) (SpriteLoader.images.size() - 1), 0, 1, 0, 0}}};
        // Frame x 2, so unmirrored the 4 px part covers 2..5.
        sprite.frames = new byte[][][] {{{2, 0, 1, 0, 0}}};
        // Flag 1 mirrors the whole animation.
        sprite.flags = new short[] {1};
        Image screen = Image.createImage(20, 4);
        sprite.drawFrame(0, 0, screen.getGraphics());

        // unmirrored the part covers 2..5, so mirrored in the width of 20 it covers 14..17
        int[] row = new int[20];
        screen.getRGB(row, 0, 20, 0, 0, 20, 1);
        for (int x = 0; x < 20; x++) {
            assertEquals("x " + x, (x >= 14) && (x <= 17), (row[x] & 0xffffff) == 0);
        }
    }

    @Test
    public void readsASpriteFile() throws Exception {
        Phone.writeResource("t.sfb", Phone.shorts(
                // palette: key 7 is image 3, key 9 image 4; offsets 10, 20; width 24, height 30
                2, 7, 3, 9, 4, 10, 20, 24, 30,
                // one rectangle
                1, 1, 2, 3, 4,
                // one part group of 16 x 8 with two parts: palette bytes (0, key), rect, flip, dx, dy
                1, 2, 16, 8, 9 << 8, 0, 5, 2, 3, 8 << 8, 0, 0, 0, 0,
                // one animation, flip 6, of one frame: x, y, ticks, flip, group
                1, 1, 6, 12, 25, 3, 1, 0));
        Sprite sprite = SpriteLoader.loadSprite("/t.sfb");

        assertEquals(24, sprite.width);
        assertEquals(30, sprite.height);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, sprite.rects[0]);
        assertArrayEquals(new byte[] {16, 8}, sprite.sizes[0]);
        assertArrayEquals(new byte[] {4, 0, 1, 2, 3}, sprite.parts[0][0]);
        // an unknown palette key falls back to image 0
        assertEquals(0, sprite.parts[0][1][0]);
        assertEquals(2, sprite.flags[0]);
        // Frame positions are stored against the offsets: 12 - 10 = 2 and 25 - 20 = 5.
        assertArrayEquals(new byte[] {2, 5, 3, 1, 0}, sprite.frames[0][0]);
        // Loading registers the sprite for stepping.
        assertTrue(SpriteLoader.sprites.contains(sprite));
    }
}
