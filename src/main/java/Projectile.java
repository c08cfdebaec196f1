import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot, a block or a dropped item: a box at map pixels drawn from a sheet, with frames given as
 * {srcX, srcY} pairs in that sheet, each width x height.
 */
public final class Projectile {

    public int x, y, width, height;
    public short hp, lifetime;
    public byte damage;
    public byte speed, kind, side, mode, type, variant, fallState;
    public boolean capped;

    public Image sheet;
    public byte[][] frames;
    public int frame;

    public Projectile(Image sheet, int width, int height, byte[][] frames) {
        setSheet(sheet, width, height, frames);
    }

    public final void setSheet(Image sheet, int width, int height, byte[][] frames) {
        this.sheet = sheet;
        this.width = width;
        this.height = height;
        this.frames = frames;
        // A new sheet may have fewer frames, so the index restarts at 0 to stay in range.
        this.frame = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void draw(Graphics g) {
        // Map pixels become screen pixels: the camera is subtracted and 16 added to y. Anchor 20
        // is TOP | LEFT.
        GameScreen.drawRegion(g, this.sheet, this.x - GameScreen.cameraX, this.y - GameScreen.cameraY + 16,
                this.frames[this.frame][0], this.frames[this.frame][1], this.width, this.height, 20);
    }

    // steps to the next frame
    public final void update() {
        // Wraps to frame 0 after the last pair, so frames must hold at least one pair.
        this.frame = (this.frame + 1) % this.frames.length;
    }

    public final void drawAnimated(Graphics g) {
        draw(g);
        // The frame steps after drawing, so the first call shows frame 0.
        update();
    }
}
