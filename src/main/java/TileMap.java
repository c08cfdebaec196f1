import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map. Cells are 16 x 16 pixels, map pixels are sprite pixels, and each cell holds a set
 * of layers as a bit mask, bit n for layer n. Outside the map there is nothing.
 */
public final class TileMap {

    public int currentMap;
    public int layerCount;
    // the layer mask of each cell, by map, row and column
    public short[][][] cells;
    public Image[] images;
    // per layer: tile image id (-1 for a layer that is data and not drawn), source x, source y
    public short[][] layerTiles;
    // columns drawn from the camera's first column on
    public int viewCols;

    /**
     * .m10 format, every field a 16-bit value: for each of the imageCount tile images its path (the
     * length, then one value per character); the layer count, then per layer the tile image id,
     * source x and source y; then for each of the mapCount maps its rows, its columns and the layer
     * mask of every cell, row by row.
     */
    public final void load(String path, int viewCols, int imageCount, int mapCount) {
        InputStream in = getClass().getResourceAsStream(path);
        this.viewCols = viewCols;
        this.images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            // Each character is a full 16-bit value.
            char[] name = new char[SpriteLoader.readShort(in)];
            for (int k = 0; k < name.length; k++) {
                name[k] = (char) SpriteLoader.readShort(in);
            }
            try {
                // An image that fails to load leaves null in its slot, so the later ids keep their
                // places.
                this.images[i] = Image.createImage(new String(name));
            } catch (IOException ignored) {
            }
        }
        this.layerCount = SpriteLoader.readShort(in);
        this.layerTiles = new short[this.layerCount][3];
        for (int layer = 0; layer < this.layerCount; layer++) {
            for (int k = 0; k < 3; k++) {
                this.layerTiles[layer][k] = SpriteLoader.readShort(in);
            }
        }
        this.cells = new short[mapCount][][];
        for (int m = 0; m < mapCount; m++) {
            // Rows come before columns, because Java evaluates the dimension expressions left to
            // right.
            this.cells[m] = new short[SpriteLoader.readShort(in)][SpriteLoader.readShort(in)];
            for (int row = 0; row < this.cells[m].length; row++) {
                for (int col = 0; col < this.cells[m][row].length; col++) {
                    this.cells[m][row][col] = SpriteLoader.readShort(in);
                }
            }
        }
        // A load always starts on map 0.
        this.currentMap = 0;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * After clear, tileAt and drawLayer need a new load first.
     */
    public final void clear() {
        this.layerCount = 0;
        this.cells = null;
        this.images = null;
        this.layerTiles = null;
    }

    public final int rowsOf(int m) {
        return this.cells[m].length;
    }

    public final int colsOf(int m) {
        // Row 0 gives the width: load makes every row of a map the same length.
        return this.cells[m][0].length;
    }

    public final int widthOf(int m) {
        return colsOf(m) * 16;
    }

    public final int tileWidthOf(int m) {
        return 16;
    }

    public final int tileHeightOf(int m) {
        return 16;
    }

    public final Image tileImage(int i) {
        return this.images[i];
    }

    public final int tileAt(int row, int col) {
        short[][] map = this.cells[this.currentMap];
        // Cells outside the map read as mask 0, so they hold no layer.
        if ((row < 0) || (col < 0) || (row >= map.length) || (col >= map[row].length)) {
            return 0;
        }
        return map[row][col];
    }

    public final boolean hasTile(int row, int col, int layer) {
        // Bit n of the mask is layer n: mask 0x0801 holds layers 0 and 11.
        return ((tileAt(row, col) >> layer) & 1) != 0;
    }

    public final boolean isSolid(int x, int y, int layer) {
        // Negative coordinates are checked first because integer division rounds toward zero: x =
        // -5 would give column 0.
        return (x >= 0) && (y >= 0) && hasTile(y / 16, x / 16, layer);
    }

    /**
     * Key 2 opens the layer-11 switch and key 3 the layer-12 one.
     */
    public final void breakTile(int x, int y, int key) {
        // key + 9 is the layer bit: key 2 clears bit 11 and key 3 clears bit 12. Unlike tileAt
        // this has no bounds check, so the point must lie inside the map.
        this.cells[this.currentMap][y / 16][x / 16] &= ~(1 << (key + 9));
    }

    /**
     * Draws at map pixels: the caller has translated by the camera. The first layer goes on the
     * map's black background, which covers the caller's clip.
     */
    public final void drawLayer(Graphics g, int layer) {
        // Only the first layer clears the area, so the later layers draw over it.
        if (layer == 0) {
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        short[] tile = this.layerTiles[layer];
        if (tile[0] < 0) {
            return;
        }
        // Only viewCols columns from the camera's column on are drawn, and none past the map's
        // last column; every row is drawn.
        int first = GameScreen.cameraX / 16;
        for (int row = 0; row < rowsOf(this.currentMap); row++) {
            for (int col = first; (col < first + this.viewCols) && (col < colsOf(this.currentMap)); col++) {
                if (hasTile(row, col, layer)) {
                    GameScreen.drawRegion(g, this.images[tile[0]], col * 16, row * 16,
                            tile[1], tile[2], 16, 16, 20);
                }
            }
        }
    }
}
