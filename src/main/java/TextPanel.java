import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A section of text split into lines that fit a width, and into pages that fit a height.
 */
public final class TextPanel {

    public int lineHeight;
    // blank lines put between two paragraphs
    public int paragraphLines;
    public int lineGap;
    public int width, height;
    public int linesPerPage;
    public int pages;
    public String text = "";
    public Vector lines = new Vector();

    public TextPanel(int lineHeight, int paragraphLines) {
        this.lineHeight = lineHeight;
        this.paragraphLines = paragraphLines;
    }

    /**
     * Text file format: each section starts with a line "[n]" and runs to the next such line; each
     * line of a section is one paragraph.
     */
    public final void load(String path, int section) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
        } catch (IOException ignored) {
        }
        // Bytes are decoded with the platform's default encoding.
        String all = new String(bytes.toByteArray());
        int start = all.indexOf("[" + section + "]");
        if (start < 0) {
            this.text = "";
            return;
        }
        // The body starts after the header line's newline.
        start = all.indexOf('\n', start) + 1;
        // The section ends at the next line that starts with '['.
        int end = all.indexOf("\n[", start);
        if (end < 0) {
            end = all.length();
        }
        this.text = all.substring(start, end).trim();
    }

    /**
     * The section's "%s" is replaced by the parameter.
     */
    public final void loadWithParam(String path, int section, String param) {
        load(path, section);
        // Only the first "%s" is replaced.
        int at = this.text.indexOf("%s");
        if (at >= 0) {
            this.text = this.text.substring(0, at) + param + this.text.substring(at + 2);
        }
    }

    public final void layout(Font font, int lineGap, int width, int height) {
        this.lineGap = lineGap;
        this.width = width;
        this.height = height;
        this.lines.removeAllElements();
        // Each pass takes one paragraph, up to the next newline or the end. The <= gives a
        // paragraph at the very end, even an empty one, its own pass.
        for (int start = 0; start <= this.text.length(); ) {
            int end = this.text.indexOf('\n', start);
            if (end < 0) {
                end = this.text.length();
            }
            // Blank lines go before every paragraph but the first.
            for (int k = 0; (start > 0) && (k < this.paragraphLines); k++) {
                this.lines.addElement("");
            }
            String line = "";
            for (int i = start; i < end; ) {
                int space = this.text.indexOf(' ', i);
                // A space past this paragraph's newline belongs to a later paragraph, so the word
                // ends at the newline.
                if ((space < 0) || (space > end)) {
                    space = end;
                }
                String word = this.text.substring(i, space);
                // A word wider than the width on its own still gets a line to itself; it is never
                // split.
                if ((line.length() > 0) && (font.stringWidth(line + " " + word) > width)) {
                    this.lines.addElement(line);
                    line = word;
                } else {
                    line = (line.length() > 0) ? line + " " + word : word;
                }
                // Skips the space; at the paragraph's end this passes end and stops the loop.
                i = space + 1;
            }
            if (line.length() > 0) {
                this.lines.addElement(line);
            }
            start = end + 1;
        }
        this.linesPerPage = (height + lineGap) / (this.lineHeight + lineGap);
        // Rounds up: 13 lines at 6 a page make 3 pages. No lines make 0 pages.
        this.pages = (this.lines.size() + this.linesPerPage - 1) / this.linesPerPage;
    }

    /**
     * Pages count from 1. The anchor's HCENTER bit centres each line in the width and its VCENTER
     * bit centres the page's lines in the height; otherwise they start at (x, y).
     */
    public final void draw(Graphics g, int page, int x, int y, int anchor) {
        int first = (page - 1) * this.linesPerPage;
        // The last page may hold fewer lines than linesPerPage.
        int count = Math.min(this.linesPerPage, this.lines.size() - first);
        if ((anchor & Graphics.VCENTER) != 0) {
            // The lines take count * (lineHeight + gap) - gap, and half the spare height goes
            // above. Height 100 with 3 lines of 12 and gap 4 gives (100 - 48 + 4) / 2 = 28.
            y += (this.height - count * (this.lineHeight + this.lineGap) + this.lineGap) / 2;
        }
        for (int i = 0; i < count; i++) {
            int top = y + i * (this.lineHeight + this.lineGap);
            if ((anchor & Graphics.HCENTER) != 0) {
                g.drawString((String) this.lines.elementAt(first + i), x + this.width / 2, top, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString((String) this.lines.elementAt(first + i), x, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // true only when there is nothing to show
    public final boolean isDone() {
        return this.lines.size() == 0;
    }

    public final void reset() {
        this.text = "";
        this.lines.removeAllElements();
        this.pages = 0;
    }
}
