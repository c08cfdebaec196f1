/*
 * Writes one text resource with sections [1], [2] and [3], then checks how TextPanel loads, wraps,
 * pages and fills in a parameter, measured with the default font. Each test builds a new panel,
 * loads a section by number, and calls layout with a width and a height before reading lines and
 * pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPanelTest {

    static Font font;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        font = Font.getDefaultFont();
        Phone.writeResource("t.txt", ("[1]\nFirst section.\n"
                + "[2]\nalpha beta gamma delta epsilon zeta eta theta iota kappa\nsecond paragraph\n"
                + "[3]\nLevel %s begins.\n").getBytes());
    }

    @Test
    public void aSectionIsWrappedToTheWidthAndPagedToTheHeight() {
        TextPanel panel = new TextPanel(font.getHeight(), 1);
        panel.load("/t.txt", 2);
        // room for "alpha beta gamma" on a line, and for two lines with a gap of 1 on a page
        panel.layout(font, 1, font.stringWidth("alpha beta gamma"), 2 * font.getHeight() + 1);

        assertEquals("alpha beta gamma", panel.lines.elementAt(0));
        StringBuffer first = new StringBuffer();
        int i = 0;
        // The wrapped lines of the first paragraph run up to the empty line that separates
        // paragraphs. Each must fit the width, and joined with spaces they give the paragraph
        // back.
        for (; !"".equals(panel.lines.elementAt(i)); i++) {
            assertTrue(font.stringWidth((String) panel.lines.elementAt(i)) <= panel.width);
            first.append(i > 0 ? " " : "").append(panel.lines.elementAt(i));
        }
        assertEquals("alpha beta gamma delta epsilon zeta eta theta iota kappa", first.toString());
        assertEquals("second paragraph", panel.lines.elementAt(i + 1));
        // The line count is the i wrapped lines, plus the blank, plus the second paragraph.
        assertEquals(i + 2, panel.lines.size());
        // At two lines a page, i + 2 lines round up to (i + 3) / 2 pages. For example, i = 4 gives
        // 6 lines and 3 pages.
        assertEquals((i + 3) / 2, panel.pages);
    }

    @Test
    public void theLevelIntroTakesItsNumberAndAMissingSectionShowsNothing() {
        TextPanel panel = new TextPanel(font.getHeight(), 1);
        // "%s" in the section is replaced by the given "4".
        panel.loadWithParam("/t.txt", 3, "4");
        panel.layout(font, 4, 228, 196);
        assertEquals("Level 4 begins.", panel.lines.elementAt(0));
        assertEquals(1, panel.pages);

        // There is no section 9, so the panel has nothing to show and no pages.
        panel.load("/t.txt", 9);
        panel.layout(font, 4, 228, 196);
        assertTrue(panel.isDone());
        assertEquals(0, panel.pages);
    }
}
