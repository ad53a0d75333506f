/*
 * Shows a list of Command objects as a pop-up bar drawn through a MenuList. addCommand and clear
 * change the commands vector and the menu together, so the menu's selected index picks the
 * matching Command. show() must run after the commands are added, because it sizes the bar from
 * the item count; paint then fills and outlines that area and draws the menu 2 pixels inside it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandBar {
    /**
     * Bar size in pixels, set by show() and used by paint; both stay 0 until show() has run.
     */
    public int width;
    public int height;
    private MenuList menu;
    private short[] backColor = new short[3];
    private short[] borderColor = new short[3];
    /**
     * Element i is the Command whose label is menu item i; getSelectedCommand depends on that
     * order.
     */
    private Vector commands;

    public CommandBar() {
        this.menu = new MenuList(PlayerMain.screenWidth, PlayerMain.screenHeight);
        this.menu.setFont((byte) 0);
        this.menu.setNormalColor(255, 255, 255);
        this.commands = new Vector();
    }

    public final void setBackColor(int red, int green, int blue) {
        this.backColor[0] = MenuList.clamp((short) red);
        this.backColor[1] = MenuList.clamp((short) green);
        this.backColor[2] = MenuList.clamp((short) blue);
    }

    public final void setBorderColor(int red, int green, int blue) {
        this.borderColor[0] = MenuList.clamp((short) red);
        this.borderColor[1] = MenuList.clamp((short) green);
        this.borderColor[2] = MenuList.clamp((short) blue);
    }

    public final void setTextColor(int red, int green, int blue) {
        this.menu.setNormalColor(red, green, blue);
    }

    public final void setHighlightColor(int red, int green, int blue) {
        this.menu.setHighlightColor(red, green, blue);
    }

    /**
     * Builds the menu background: an image one menu item high and as wide as the horizontal screen
     * extent minus 4, matching the 2-pixel inset paint uses on each side (240 wide gives 236). It
     * is filled with the first colour and outlined with the second.
     */
    public final void buildButtonImage(int fillRed, int fillGreen, int fillBlue, int borderRed, int borderGreen, int borderBlue) {
        int i;
        short height = this.menu.itemHeight;
        if (PlayerMain.rotated) {
            i = PlayerMain.screenHeight;
        } else {
            i = PlayerMain.screenWidth;
        }
        int width = i - 4;
        Image newImage = Image.createImage(width, height);
        Graphics newGraphics = newImage.getGraphics();
        newGraphics.setColor(fillRed, fillGreen, fillBlue);
        newGraphics.fillRect(0, 0, width - 1, height - 1);
        newGraphics.setColor(borderRed, borderGreen, borderBlue);
        newGraphics.drawRect(0, 0, width - 1, height - 1);
        this.menu.setBackground(newImage);
    }

    public final void clear() {
        this.commands.removeAllElements();
        this.menu.clear();
    }

    public final void addCommand(Command command) {
        this.commands.addElement(command);
        this.menu.add(command.getLabel(), null);
    }

    public final Command getSelectedCommand() {
        // Returns null when there are no commands instead of indexing an empty vector.
        if (getCommandCount() > 0) {
            return (Command) this.commands.elementAt(this.menu.getSelectedIndex());
        } else {
            return null;
        }
    }

    public final int getCommandCount() {
        return this.menu.size();
    }

    public final void selectPrevious() {
        this.menu.selectPrevious();
    }

    public final void selectNext() {
        this.menu.selectNext();
    }

    public final void show() {
        int screenSize;
        int contentHeight = (this.menu.itemHeight * this.menu.size()) + 4;
        if (PlayerMain.rotated) {
            screenSize = PlayerMain.screenHeight;
        } else {
            screenSize = PlayerMain.screenWidth;
        }
        this.width = screenSize;
        if (PlayerMain.rotated) {
            screenSize = PlayerMain.screenWidth;
        } else {
            screenSize = PlayerMain.screenHeight;
        }
        this.height = screenSize;
        this.height /= 2;
        // The bar is capped at half the screen height. Example with items 20 high on a 240x320
        // screen: 3 items need 64, under the cap of 160, so height is 64; 10 items need 204, so
        // height becomes (160/20+1)*20+4 = 184, one row more than fits in the half.
        if (this.height > contentHeight) {
            this.height = contentHeight;
        } else {
            this.height = ((this.height / this.menu.itemHeight) + 1) * this.menu.itemHeight;
            this.height += 4;
        }
        this.menu.setSize(this.width, this.height - 4);
    }

    public final void hide() {
        // Hiding resets the selection, so the next show starts at the first command.
        this.menu.setSelectedIndex(0);
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Draws nothing without a Graphics; otherwise fill and border cover width by height from
        // (x, y).
        if (graphics != null) {
            graphics.setColor(this.backColor[0], this.backColor[1], this.backColor[2]);
            graphics.fillRect(x, y, this.width - 1, this.height - 1);
            graphics.setColor(this.borderColor[0], this.borderColor[1], this.borderColor[2]);
            graphics.drawRect(x, y, this.width - 1, this.height - 1);
            this.menu.paint(graphics, x + 2, y + 2);
        }
    }
}
