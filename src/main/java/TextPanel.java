/*
 * Scrollable panel of label and value pairs. addItem word-wraps the label in a bold font and the
 * value in a plain one and stores each wrapped line with a leading '<' or '>' marking its font;
 * paint strips that marker and draws up to linesPerPage lines starting at scrollPos. setSize
 * recomputes how many rows fit and returns to the top, and every row uses the bold font's height
 * plus 2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int lineHeight = this.boldFont.getHeight() + 2;
    private short[] textColor = new short[3];
    private short width;
    private short height;
    private int linesPerPage;
    public int scrollPos;
    private Vector lines;

    public TextPanel(int newWidth, int newHeight) {
        // setSize runs before lines is created; it only touches sizes and counters, so this order
        // works.
        setSize(newWidth, newHeight);
        this.scrollPos = 0;
        this.linesPerPage = 0;
        this.lines = new Vector();
    }

    /**
     * Breaks text at spaces and newlines, treats "\r" and "\r\n" as one newline, and packs words
     * greedily into lines no wider than maxWidth, splitting single words that are wider. Returns
     * null for null text or when no lines come out, as with empty text.
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        int end;
        String[] result = null;
        if (text != null && (end = text.length()) >= 0) {
            Vector vector = new Vector();
            String line = "";
            int wordStart = 0;
            int pos = 0;
            while (pos < end) {
                char charAt = text.charAt(pos);
                boolean isCarriageReturn = charAt == '\r';
                if (isCarriageReturn) {
                    charAt = '\n';
                }
                boolean isSpace = charAt == ' ';
                if ((charAt == '\n') | isSpace | (pos == end - 1)) {
                    // At the last character the word runs to the end unless that character is a
                    // newline.
                    String substring = ((pos == end - 1) & (charAt != '\n') ? text.substring(wordStart, end) : text.substring(wordStart, pos));
                    String lineWord = substring;
                    wordStart = pos + 1;
                    if (substring.length() > 0) {
                        // Measures the line with a space before the word; if that is too wide, the
                        // finished line is emitted and the word starts a new one.
                        if (font.stringWidth(line + ' ' + substring) > maxWidth) {
                            if (line.length() > 0) {
                                vector.addElement(line);
                            }
                            line = "";
                            if (font.stringWidth(lineWord) > maxWidth) {
                                // split a word that is wider than the panel
                                for (int charIndex = 0; charIndex < lineWord.length(); charIndex++) {
                                    line = lineWord.substring(0, charIndex + 1);
                                    if (font.stringWidth(line) > maxWidth) {
                                        vector.addElement(lineWord.substring(0, charIndex));
                                        line = "";
                                        lineWord = lineWord.substring(charIndex);
                                        // Emits the prefix before the character that went past
                                        // maxWidth and restarts the scan at that character; -1
                                        // becomes 0 after the loop increment. The last piece that
                                        // fits stays in line.
                                        charIndex = -1;
                                    }
                                }
                            } else {
                                line = lineWord;
                            }
                        } else {
                            line = line.length() > 0 ? line + ' ' + lineWord : line + lineWord;
                        }
                    } else if (charAt != '\n') {
                        // An empty word means two separators in a row: a space is kept as a
                        // literal space, and a newline emits the current line even if empty, which
                        // yields a blank row.
                        line = line + charAt;
                    } else {
                        vector.addElement(line);
                        line = "";
                    }
                    if ((pos == end - 1) | (charAt == '\n')) {
                        if (line.length() > 0) {
                            vector.addElement(line);
                        }
                        line = "";
                    }
                }
                // For "\r\n" the following '\n' is skipped and the next word starts after it.
                if (isCarriageReturn && (pos + 1 < end) && (text.charAt(pos + 1) == '\n')) {
                    wordStart++;
                    pos++;
                }
                pos++;
            }
            int size = vector.size();
            if (size > 0) {
                result = new String[size];
                for (int i = 0; i < size; i++) {
                    result[i] = (String) vector.elementAt(i);
                }
            }
            return result;
        }
        return null;
    }

    public final void addItem(String label, String value) {
        String[] wrapped;
        // Wraps to width - 3 to match the 3-pixel left offset in paint; text that wraps to nothing
        // still adds a lone marker, drawn as an empty row.
        if ((wrapped = wrapText(label, this.boldFont, this.width - 3)) != null) {
            int length = wrapped.length;
            for (int i = 0; i < length; i++) {
                this.lines.addElement("<" + wrapped[i]);
            }
        } else {
            this.lines.addElement("<");
        }
        if ((wrapped = wrapText(value, this.plainFont, this.width - 3)) != null) {
            int length2 = wrapped.length;
            for (int i2 = 0; i2 < length2; i2++) {
                this.lines.addElement(">" + wrapped[i2]);
            }
            return;
        }
        this.lines.addElement(">");
    }

    private void updateMetrics() {
        this.scrollPos = 0;
        this.linesPerPage = 0;
        // Counts whole rows that fit: height 100 with rows 14 high gives 7, since 98 fits and 112
        // does not.
        int testHeight = this.boldFont.getHeight();
        this.lineHeight = testHeight;
        this.lineHeight = testHeight + 2;
        int visibleHeight = this.lineHeight;
        while (true) {
            int i = visibleHeight;
            if (i <= this.height) {
                this.linesPerPage++;
                visibleHeight = i + this.lineHeight;
            } else {
                return;
            }
        }
    }

    public final void setSize(int newWidth, int newHeight) {
        this.width = (short) newWidth;
        this.height = (short) newHeight;
        updateMetrics();
    }

    public final void setNormalColor(int red, int green, int blue) {
        this.textColor[0] = MenuList.clamp((short) red);
        this.textColor[1] = MenuList.clamp((short) green);
        this.textColor[2] = MenuList.clamp((short) blue);
    }

    public final void clear() {
        this.scrollPos = 0;
        this.lines.removeAllElements();
    }

    public final int getScrollRange() {
        // Number of distinct scroll positions, at least 1: 20 lines with 7 per page give 14.
        int size = (this.lines.size() - this.linesPerPage) + 1;
        return size < 1 ? 1 : size;
    }

    public final void scrollDown() {
        this.scrollPos++;
        // Clamps to the last full page; with fewer lines than a page the bound is negative, and
        // the next check pulls it back to 0.
        if (this.scrollPos > this.lines.size() - this.linesPerPage) {
            this.scrollPos = this.lines.size() - this.linesPerPage;
        }
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    public final void scrollUp() {
        this.scrollPos--;
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        int size = this.lines.size();
        graphics.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
        for (int i2 = 0; i2 < this.linesPerPage; i2++) {
            // Stops at the last line when the page is not full.
            if (i2 + this.scrollPos > size - 1) {
                return;
            }
            String str = (String) this.lines.elementAt(i2 + this.scrollPos);
            // The first character is only the font marker and is not drawn.
            if (str.startsWith("<")) {
                graphics.setFont(this.boldFont);
                graphics.drawString(str.substring(1, str.length()), x + 3, y + (this.lineHeight * i2), 0);
            } else {
                graphics.setFont(this.plainFont);
                graphics.drawString(str.substring(1, str.length()), x + 3, y + (this.lineHeight * i2), 0);
            }
        }
    }
}
