import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the sprite part images and the sprite files, and keeps the registry of live sprites whose
 * animations it steps once a tick.
 */
public final class SpriteLoader {

    // sprite part images, by id in load order, and the resource path of each
    public static Vector images = new Vector();
    public static Vector paths = new Vector();
    // live sprites: templates and their copies
    public static Vector sprites = new Vector();

    /**
     * A missing image still takes its id, so the ids of the later ones keep their load order.
     */
    public static final void loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ignored) {
        }
        images.addElement(image);
        paths.addElement(path);
    }

    public static final Image getImage(String path) {
        // A path never loaded gives index -1 and elementAt throws; a path whose image failed gives
        // null.
        return (Image) images.elementAt(paths.indexOf(path));
    }

    /**
     * .sfb format, every field a 16-bit value: the palette row count, then per row the palette key
     * and the image id; x offset, y offset, width and height; then the body that the Sprite
     * constructor reads.
     */
    public static final Sprite loadSprite(String path) {
        InputStream in = SpriteLoader.class.getResourceAsStream(path);
        // Palette rows are {key, image id}; both values are cut to a byte.
        byte[][] palette = new byte[readShort(in)][2];
        for (int i = 0; i < palette.length; i++) {
            palette[i][0] = (byte) readShort(in);
            palette[i][1] = (byte) readShort(in);
        }
        int offsetX = readShort(in);
        int offsetY = readShort(in);
        int width = readShort(in);
        int height = readShort(in);
        // The Sprite constructor reads the rest of the stream, so the stream is closed only after
        // it returns.
        Sprite sprite = new Sprite(palette, in, offsetX, offsetY, width, height);
        try {
            in.close();
        } catch (IOException ignored) {
        }
        // Every loaded sprite is registered here, so advanceAll steps it until it has finished.
        sprites.addElement(sprite);
        return sprite;
    }

    /**
     * Ends the load phase: no more images are added, so the tables give back their spare room.
     */
    public static final void endLoading() {
        images.trimToSize();
        paths.trimToSize();
    }

    /**
     * One 16-bit value, low byte first.
     */
    public static final short readShort(InputStream in) {
        try {
            // Java evaluates left to right, so the first read is the low byte: bytes 0x34, 0x12
            // give 0x1234. A read of -1 at the end of the stream sets the high bits, so the result
            // is negative.
            return (short) (in.read() | in.read() << 8);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The animation step: advances every registered sprite and drops those that have finished.
     */
    public static final void advanceAll() {
        // Walks backwards so that removing an element does not skip the one after it.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            sprite.advance();
            if (sprite.finished) {
                sprites.removeElementAt(i);
            }
        }
    }
}
