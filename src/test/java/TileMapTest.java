/*
 * Writes a tiny map resource and checks TileMap in three ways: lookups by row and column, solidity
 * by pixel and bit layer, and breaking one layer of a tile. A fresh map is loaded before each
 * test, so breaks made in one test can't reach the other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

    TileMap map = new TileMap();

    // no tile images (none asked for), no layers to draw, one map of 2 rows x 3 columns
    @Before
    public void load() throws Exception {
        // After the leading 0 come 2 rows and 3 columns, then six tile words row by row, each bit
        // standing for one layer.
        Phone.writeResource("t.m10", Phone.shorts(0, 2, 3,
                1 << 2, 0, (1 << 11) | 1,
                1, 1 << 13, (1 << 12) | (1 << 1)));
        map.load("/t.m10", 17, 0, 1);
    }

    @Test
    public void lookupsAtAndBeyondTheEdges() {
        assertEquals(1 << 2, map.tileAt(0, 0));
        assertEquals((1 << 12) | (1 << 1), map.tileAt(1, 2));
        // Three columns of 16 pixels give a width of 48.
        assertEquals(48, map.widthOf(map.currentMap));
        assertEquals(0, map.tileAt(-1, 0));
        assertEquals(0, map.tileAt(2, 0));
        assertEquals(0, map.tileAt(0, -1));
        assertEquals(0, map.tileAt(0, 3));
        assertTrue(map.isSolid(0, 0, 2));
        // Pixel 47, 31 is the last one inside row 1, column 2. Moving to x 48 or y 32 leaves the
        // map.
        assertTrue(map.isSolid(47, 31, 12));
        assertFalse(map.isSolid(48, 31, 12));
        assertFalse(map.isSolid(47, 32, 12));
        // above and left of the map, though -5 / 16 would be row or column 0
        assertFalse(map.isSolid(0, -5, 2));
        assertFalse(map.isSolid(-5, 0, 2));
    }

    @Test
    public void breakingASwitchTakesOnlyItsLayer() {
        // Pixel 40, 20 is row 1, column 2. Break 2 leaves bit 12 standing, while break 3 clears
        // bit 12 but keeps bit 1.
        map.breakTile(40, 20, 2);
        assertTrue(map.hasTile(1, 2, 12));
        map.breakTile(40, 20, 3);
        assertFalse(map.hasTile(1, 2, 12));
        assertTrue(map.hasTile(1, 2, 1));
        // At row 0, column 2, the break clears layer 11 and keeps layer 0 solid.
        map.breakTile(40, 5, 2);
        assertFalse(map.isSolid(40, 5, 11));
        assertTrue(map.isSolid(40, 5, 0));
    }
}
