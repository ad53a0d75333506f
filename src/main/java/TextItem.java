/*
 * One line of text placed on the screen from a skin layout string and drawn in one font and
 * colour. parseLayout, setFont and setText each end in layout(), which first truncates the text to
 * maxWidth with "..." and then computes x and y from the truncated width, so position follows what
 * paint draws. setColor changes only the colour and skips layout. PlayerMain.rotated swaps the
 * screen dimensions used for placement.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem {
    /**
     * 0 left, 1 centred, 2 right, as set by parseLayout.
     */
    private byte align;
    /**
     * True measures y down from the top; false measures it up from the bottom.
     */
    private boolean top;
    private short margin;
    private short baseY;
    /**
     * Pixel limit for displayText; 0 means no limit.
     */
    private short maxWidth;
    private Font font;
    public short[] color;
    private String text;
    private String displayText;
    public boolean highlighted = false;
    public short x;
    public short y;

    public TextItem() {
        String str = "";
        this.text = str;
        this.displayText = str;
        this.align = 0;
        this.x = 0;
        this.y = 0;
        this.margin = 0;
        this.baseY = 0;
        this.maxWidth = 0;
        this.top = true;
        this.color = new short[3];
        // Byte.MIN_VALUE matches none of createFont's types, giving its default bold small font.
        this.font = StringUtils.createFont(Byte.MIN_VALUE);
        layout();
    }

    private void layout() {
        int i;
        truncateText();
        if (PlayerMain.rotated) {
            i = PlayerMain.screenHeight;
        } else {
            i = PlayerMain.screenWidth;
        }
        int width = i;
        this.x = this.margin;
        if (this.align == 1) {
            // Centring example: screen width 240, text width 100, margin 0 gives x = 70 + 1 = 71;
            // right alignment with margin 5 gives 240 - 100 - 5 + 1 = 136.
            this.x = (short) (this.x + ((width - this.font.stringWidth(this.displayText)) / 2));
            short s = (short) (this.x + 1);
            this.x = s;
        } else if (this.align == 2) {
            this.x = (short) ((width - this.font.stringWidth(this.displayText)) - this.margin);
            this.x = (short) (this.x + 1);
        }
        if (PlayerMain.rotated) {
            i = PlayerMain.screenWidth;
        } else {
            i = PlayerMain.screenHeight;
        }
        this.y = this.baseY;
        if (!this.top) {
            // Bottom anchoring puts the text's bottom edge baseY pixels above the screen's bottom.
            this.y = (short) ((i - this.baseY) - this.font.getHeight());
        }
    }

    private void truncateText() {
        this.displayText = null;
        if (this.text == null) {
            this.displayText = "";
            this.text = "";
        }
        int stringWidth = this.font.stringWidth(this.text);
        if (this.maxWidth == 0) {
            this.displayText = this.text;
        } else if (this.maxWidth < stringWidth) {
            int length = this.text.length() - 1;
            // Removes one character at a time until the prefix plus "..." fits, never going below
            // one character, so a limit narrower than that is still exceeded.
            while (this.font.stringWidth(this.text.substring(0, length) + "...") > this.maxWidth) {
                length--;
                if (length < 1) {
                    length = 1;
                    break;
                }
            }
            this.displayText = this.text.substring(0, length) + "...";
        } else {
            this.displayText = this.text;
        }
    }

    public final void parseLayout(String layout) {
        // Fields are top/bottom ("B" means bottom), alignment ("C" or "R", else left), margin,
        // baseY and maxWidth; every field resets first, and any number that fails to parse stays
        // 0.
        String[] info = SkinLoader.splitFields(layout, 5);
        this.top = true;
        this.align = 0;
        this.margin = 0;
        this.baseY = 0;
        this.maxWidth = 0;
        if (info != null) {
            if (info[0] != null) {
                this.top = info[0].compareTo("B") != 0;
            }
            if (info[1] != null) {
                if (info[1].compareTo("C") == 0) {
                    this.align = 1;
                } else if (info[1].compareTo("R") == 0) {
                    this.align = 2;
                }
            }
            try {
                this.margin = Short.parseShort(info[2]);
            } catch (Exception e) {
                this.margin = 0;
            }
            try {
                this.baseY = Short.parseShort(info[3]);
            } catch (Exception e2) {
                this.baseY = 0;
            }
            try {
                this.maxWidth = Short.parseShort(info[4]);
            } catch (Exception e3) {
                this.maxWidth = 0;
            }
        }
        layout();
    }

    public final void setFont(String style) {
        // Fields are font type and red, green, blue; black and font type 0 are the defaults. A
        // failed colour parse keeps the components already parsed, and values are stored without
        // MenuList.clamp.
        String[] info = SkinLoader.splitFields(style, 4);
        this.color[0] = 0;
        this.color[1] = 0;
        this.color[2] = 0;
        this.font = StringUtils.createFont((byte) 0);
        if (info != null) {
            try {
                this.font = StringUtils.createFont(Byte.parseByte(info[0]));
            } catch (Exception e) {
            }
            try {
                this.color[0] = Short.parseShort(info[1]);
                this.color[1] = Short.parseShort(info[2]);
                this.color[2] = Short.parseShort(info[3]);
            } catch (Exception e2) {
            }
        }
        layout();
    }

    public final void setColor(int red, int green, int blue) {
        this.color[0] = MenuList.clamp((short) red);
        this.color[1] = MenuList.clamp((short) green);
        this.color[2] = MenuList.clamp((short) blue);
    }

    public final void setText(String newValue) {
        // The same reference returns at once; null and empty both become "", and other text
        // triggers layout only when its content differs.
        if (newValue == this.text) {
            return;
        }
        if (newValue == null) {
            this.displayText = null;
            this.text = null;
            String str = "";
            this.displayText = str;
            this.text = str;
            layout();
        } else if (newValue.length() < 1) {
            this.displayText = null;
            this.text = null;
            String str2 = "";
            this.displayText = str2;
            this.text = str2;
            layout();
        } else if (this.text.compareTo(newValue) != 0) {
            this.text = null;
            this.text = newValue;
            layout();
        }
    }

    public final int getHeight() {
        if (this.font != null) {
            // Both sizes add 2 pixels of padding; getWidth measures the truncated text.
            return this.font.getHeight() + 2;
        }
        return 0;
    }

    public final int getWidth() {
        if (this.font != null) {
            return this.font.stringWidth(this.displayText) + 2;
        }
        return 0;
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(this.color[0], this.color[1], this.color[2]);
        // Highlighted text is drawn one pixel right and down.
        if (!this.highlighted) {
            graphics.drawString(this.displayText, this.x, this.y, 0);
        } else {
            graphics.drawString(this.displayText, this.x + 1, this.y + 1, 0);
        }
    }
}
