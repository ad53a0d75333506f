/*
 * Draws and drives a soft-key screen whose body is chosen by mode: a selectable menu list with a
 * scrollbar, a scrolling text panel, or a slider with an optional overlay image. drawScreen paints
 * the background, the five fixed labels, the current body, a one-shot caption and, while the
 * pop-up command menu is open, the app's command bar. Key handlers turn presses into list movement
 * or into Command objects sent to the registered commandListener, swapping direction meanings when
 * the display is rotated. showMenu and exitMenu swap the three soft-key commands for the pop-up's
 * OK and cancel commands and back, sharing the saved-command fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements CommandListener {

    public PlayerMain app;
    /**
     * Blank image sized to the current orientation and drawn first on every paint;
     * layoutForOrientation replaces it, and its height also positions the command bar.
     */
    public Image background;
    public short menuY;       // y position of menu area
    public short bottomMargin;
    /**
     * While true, every key handler and commandAction return at once, and if overlayImage is set
     * drawScreen shows only the background and that image.
     */
    public boolean loading;
    public Image overlayImage;
    public short overlayX, overlayY;
    public TextItem valueLabel;
    /**
     * The slider fill is (menuList.width - 3) * sliderValue / sliderRange pixels wide; both start
     * at 1 so the first paint divides by a non-zero range.
     */
    public int sliderValue;
    public int sliderRange;
    public boolean inputLocked;   // true = suppress all input
    /**
     * Non-null only between showMessage and the next full paint, which draws it once and clears
     * it.
     */
    private String caption;
    public short[] captionColor;
    public TextItem captionLabel;
    /**
     * Counts repeat events of the held key; it is reset on press and release and capped at 10, so
     * the exact value 3 is reached only once per hold.
     */
    private byte keyRepeatCount;
    public byte mode; // 0=menu list, 1=text list, 2=slider
    /**
     * Horizontal position passed to the list and text panel painters.
     */
    public int offsetX;
    public MenuList menuList;
    public TextPanel textPanel;
    /**
     * True while the pop-up command bar is open; directional keys then move the command bar, and
     * soft-key releases go to this class's own commandAction.
     */
    public boolean menuActive;
    /**
     * Commands behind the three bottom labels, changed only through setLeftCommand,
     * setSelectCommand and setRightCommand.
     */
    private Command bottomLeftCommand;
    private Command bottomCenterCommand;
    private Command bottomRightCommand;
    /**
     * Hold the soft-key commands that were in place before showMenu; exitMenu or the OK path of
     * commandAction writes them back and clears them.
     */
    private Command savedLeftCommand;
    private Command savedCenterCommand;
    private Command savedRightCommand;
    /**
     * Receives soft-key and list actions outside the pop-up; the directional, -11 and release
     * paths call it without a null check, so it must be set before input arrives.
     */
    public CommandListener commandListener;

    // Fixed-layout labels
    public TextItem topLeftLabel;
    public TextItem topRightLabel;
    public TextItem bottomLeftLabel;
    public TextItem bottomCenterLabel;
    public TextItem bottomRightLabel;

    // Cached commands
    private Command okCommand;
    private Command cancelCommand;

    /**
     * Creates the labels before layoutForOrientation, which sets their layouts and fonts, and
     * sizes the list and text panel 5 pixels narrower than the screen.
     */
    public MenuScreen(PlayerMain m) {
        mode = 0;
        offsetX = 0;
        this.app = m;
        this.inputLocked = false;
        this.menuActive = false;
        this.loading = false;
        this.commandListener = null;
        this.topLeftLabel = new TextItem();
        this.topRightLabel = new TextItem();
        this.caption = null;
        this.captionColor = new short[3];
        this.captionLabel = new TextItem();
        this.valueLabel = new TextItem();
        this.sliderValue = 1;
        this.sliderRange = 1;
        this.bottomLeftLabel = new TextItem();
        this.bottomCenterLabel = new TextItem();
        this.bottomRightLabel = new TextItem();
        this.layoutForOrientation(false);
        this.menuList = new MenuList(PlayerMain.screenWidth - 5, PlayerMain.screenHeight);
        this.textPanel = new TextPanel(PlayerMain.screenWidth - 5, PlayerMain.screenHeight);
        this.okCommand = new Command(StringTable.strings[6], Command.OK, 0);
        this.cancelCommand = new Command(StringTable.strings[7], Command.OK, 0);
    }

    /**
     * Swaps width and height when landscape is true, replaces the background with a blank image of
     * that size and lays out every label against it. The caption's top is h / 2 minus its height,
     * so h = 208 with a 14-pixel label gives 90. In landscape the value label is placed with the
     * caption label's height rather than its own.
     */
    public final void layoutForOrientation(boolean landscape) {
        this.background = null;
        int w, h;
        if (!landscape) {
            w = PlayerMain.screenWidth;
            h = PlayerMain.screenHeight;
        } else {
            w = PlayerMain.screenHeight;
            h = PlayerMain.screenWidth;
        }
        this.background = Image.createImage(w, h);
        // The last layout field is w - 35, so with w = 176 it becomes 141.
        this.topLeftLabel.parseLayout(new StringBuffer("T,L,3,3,").append(w - 35).toString());
        this.topLeftLabel.setFont("2,0,0,0");
        this.topRightLabel.parseLayout("T,R,3,3,0");
        this.topRightLabel.setFont("0,0,0,0");
        this.bottomLeftLabel.parseLayout("B,L,3,3,0");
        this.bottomCenterLabel.parseLayout("B,C,0,3,0");
        this.bottomRightLabel.parseLayout("B,R,3,3,0");
        this.captionLabel.setFont("0,0,0,0");
        this.captionLabel.parseLayout(new StringBuffer("T,C,0,").append((h / 2) - this.captionLabel.getHeight()).append(",0").toString());
        this.valueLabel.setFont("0,0,0,0");
        if (!landscape) {
            this.valueLabel.parseLayout(new StringBuffer("T,C,0,").append((h / 2) - this.valueLabel.getHeight()).append(",0").toString());
        } else {
            this.valueLabel.parseLayout(new StringBuffer("T,C,0,").append((h / 2) - this.captionLabel.getHeight()).append(",0").toString());
        }
    }

    public final void setTitle(String text) {
        this.topLeftLabel.setText(text);
    }

    /**
     * A null command leaves the label with empty text.
     */
    public final void setLeftCommand(Command c) {
        this.bottomLeftCommand = c;
        this.bottomLeftLabel.setText(c != null ? c.getLabel() : "");
    }

    public final void setSelectCommand(Command c) {
        this.bottomCenterCommand = c;
        this.bottomCenterLabel.setText(c != null ? c.getLabel() : "");
    }

    public final void setRightCommand(Command c) {
        this.bottomRightCommand = c;
        this.bottomRightLabel.setText(c != null ? c.getLabel() : "");
    }

    /**
     * Empties the shared command bar; showMenu then opens nothing until addMenuCommand adds at
     * least one command.
     */
    public final void resetMenu() {
        this.app.commandBar.clear();
    }

    /**
     * Null commands are ignored.
     */
    public final void addMenuCommand(Command c) {
        if (c != null) {
            this.app.commandBar.addCommand(c);
        }
    }

    /**
     * Paints one frame onto g; any exception thrown while painting is swallowed, which ends the
     * frame at that point.
     */
    public final void drawScreen(Graphics g) {
        if (g == null) {
            return;
        }
        try {
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The full UI is drawn unless the screen is loading and has an overlay image, in which
            // case only the background and the overlay appear.
            if (!this.loading || this.overlayImage == null) {
                this.topLeftLabel.paint(g);
                this.topRightLabel.paint(g);
                this.bottomLeftLabel.paint(g);
                this.bottomCenterLabel.paint(g);
                this.bottomRightLabel.paint(g);
                if (this.mode == 0) {
                    this.menuList.paint(g, this.offsetX, this.menuY);
                    g.setColor(this.menuList.normalColor[0], this.menuList.normalColor[1], this.menuList.normalColor[2]);
                    // Scrollbar track: 5 pixels wide, one pixel right of the list and as tall as
                    // the list.
                    g.drawRect(this.menuList.width + 1, this.menuY, 5, this.menuList.height);
                    int thumbY = 0;
                    // The thumb sits index * (height - 14) / (size - 1) pixels down the track;
                    // with height 100, 5 items and index 2 that is 2 * 86 / 4 = 43, and the last
                    // item gives 86, keeping the 10-pixel thumb inside. Lists of 0 or 1 items keep
                    // it at the top without dividing by zero.
                    if (this.menuList.size() > 1) {
                        thumbY = (this.menuList.getSelectedIndex() * (this.menuList.height - 14)) / (this.menuList.size() - 1);
                    }
                    g.drawRect(this.menuList.width + 3, this.menuY + 2 + thumbY, 1, 10);
                } else if (this.mode == 1) {
                    this.textPanel.paint(g, this.offsetX, this.menuY);
                    g.setColor(this.menuList.normalColor[0], this.menuList.normalColor[1], this.menuList.normalColor[2]);
                    g.drawRect(this.menuList.width + 1, this.menuY, 5, this.menuList.height);
                    int thumbY = 0;
                    // Same thumb formula, driven by the text panel's scroll position and range.
                    if (this.textPanel.getScrollRange() > 1) {
                        thumbY = (this.textPanel.scrollPos * (this.menuList.height - 14)) / (this.textPanel.getScrollRange() - 1);
                    }
                    g.drawRect(this.menuList.width + 3, this.menuY + 2 + thumbY, 1, 10);
                } else if (this.mode == 2) {
                    if (this.overlayImage != null) {
                        g.drawImage(this.overlayImage, this.overlayX, this.overlayY, Graphics.TOP | Graphics.LEFT);
                    }
                    this.valueLabel.paint(g);
                    g.setColor(this.menuList.normalColor[0], this.menuList.normalColor[1], this.menuList.normalColor[2]);
                    // The slider frame sits just above the value label and the inner bar grows
                    // with sliderValue / sliderRange; a range of 0 throws an ArithmeticException
                    // inside the try and ends the frame there.
                    g.drawRect(2, this.valueLabel.y - 7, this.menuList.width + 1, 5);
                    g.drawRect(4, this.valueLabel.y - 5, ((this.menuList.width - 3) * this.sliderValue) / this.sliderRange, 1);
                }
                // The caption is boxed in captionColor with a border in the label's own color,
                // then cleared, so each showMessage shows for a single paint.
                if (this.caption != null) {
                    g.setColor(this.captionColor[0], this.captionColor[1], this.captionColor[2]);
                    g.fillRect(this.captionLabel.x - 2, this.captionLabel.y - 2, this.captionLabel.getWidth() + 1, this.captionLabel.getHeight() + 1);
                    g.setColor(this.captionLabel.color[0], this.captionLabel.color[1], this.captionLabel.color[2]);
                    g.drawRect(this.captionLabel.x - 2, this.captionLabel.y - 2, this.captionLabel.getWidth() + 1, this.captionLabel.getHeight() + 1);
                    this.captionLabel.paint(g);
                    this.caption = null;
                }
                if (this.menuActive) {
                    // Anchored so the bar ends one pixel below the point bottomMargin pixels above
                    // the background's bottom edge.
                    this.app.commandBar.paint(g, 0, (this.background.getHeight() - this.bottomMargin) - this.app.commandBar.height + 1);
                    return;
                }
                return;
            }
            // Loading with an overlay: only the overlay goes over the background.
            g.drawImage(this.overlayImage, this.overlayX, this.overlayY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    // When the screen is rotated, the directional keys are remapped.
    public final void handleKeyPressed(int keyCode, int gameAction) {
        // Navigation acts on press, but FIRE, -7 and -6 only highlight their labels here; their
        // commands run on release in handleKeyReleased.
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        this.keyRepeatCount = 0;
        if (gameAction == Canvas.FIRE) {
            this.bottomCenterLabel.highlighted = true;
        } else if (gameAction == Canvas.UP) {
            // With the pop-up open, UP and DOWN move the command bar only when upright; when
            // rotated RIGHT and LEFT take that role.
            if (this.menuActive) {
                if (!PlayerMain.rotated) {
                    this.app.commandBar.selectPrevious();
                }
            } else if (!PlayerMain.rotated) {
                // Any mode other than 0, the slider included, scrolls the text panel.
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.textPanel.scrollUp();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.menuActive) {
                if (!PlayerMain.rotated) {
                    this.app.commandBar.selectNext();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.textPanel.scrollDown();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.menuActive) {
                if (PlayerMain.rotated) {
                    this.app.commandBar.selectPrevious();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.textPanel.scrollUp();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.LEFT) {
            if (this.menuActive) {
                if (PlayerMain.rotated) {
                    this.app.commandBar.selectNext();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.textPanel.scrollDown();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (keyCode == '*') {
            this.app.clearDisplay();
        } else if (keyCode == '0') {
            this.app.showPlayer();
            if (this.menuActive) {
                exitMenu();
            }
            this.menuList.clear();
            this.app.menu.close();
        } else if (keyCode == -7) {
            this.bottomRightLabel.highlighted = true;
        } else if (keyCode == -6) {
            this.bottomLeftLabel.highlighted = true;
        } else if (keyCode == -11) {
            if (this.menuActive) {
                exitMenu();
            } else {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        }
    }

    /**
     * Repeats mirror handleKeyPressed for the four directions so a held key keeps moving; FIRE and
     * the soft keys do nothing here.
     */
    public final void handleKeyRepeated(int keyCode, int gameAction) {
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        // One per repeat event, held at 10 at most.
        this.keyRepeatCount = (byte) (this.keyRepeatCount + 1);
        if (this.keyRepeatCount > 10) {
            this.keyRepeatCount = 10;
        }
        if (gameAction == Canvas.UP) {
            if (this.menuActive) {
                if (!PlayerMain.rotated) {
                    this.app.commandBar.selectPrevious();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.textPanel.scrollUp();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.menuActive) {
                if (!PlayerMain.rotated) {
                    this.app.commandBar.selectNext();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.textPanel.scrollDown();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.menuActive) {
                if (PlayerMain.rotated) {
                    this.app.commandBar.selectPrevious();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.textPanel.scrollUp();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.LEFT) {
            if (this.menuActive) {
                if (PlayerMain.rotated) {
                    this.app.commandBar.selectNext();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.textPanel.scrollDown();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (keyCode == -36) {
            // Keys -36 and -37 change track on exactly the third repeat of a hold; later repeats
            // pass 3 and the cap keeps the count from coming back to it.
            if (this.keyRepeatCount == 3) {
                this.app.playerScreen.previousTrack();
            }
        } else if (keyCode == -37 && this.keyRepeatCount == 3) {
            this.app.playerScreen.nextTrack();
        }
    }

    /**
     * Release is where FIRE, -7 and -6 take effect: the highlight set on press is cleared and the
     * bound command goes to this class's commandAction while the pop-up is open, otherwise to
     * commandListener.
     */
    public final void handleKeyReleased(int keyCode, int gameAction) {
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        this.keyRepeatCount = 0;
        if (gameAction == Canvas.FIRE) {
            this.bottomCenterLabel.highlighted = false;
            if (this.menuActive) {
                commandAction(this.bottomCenterCommand, null);
            } else {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (keyCode == -7) {
            this.bottomRightLabel.highlighted = false;
            if (this.menuActive) {
                commandAction(this.bottomRightCommand, null);
            } else {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (keyCode == -6) {
            this.bottomLeftLabel.highlighted = false;
            if (this.menuActive) {
                commandAction(this.bottomLeftCommand, null);
            } else {
                this.commandListener.commandAction(this.bottomLeftCommand, null);
            }
        }
    }

    /**
     * Handles only the pop-up's own commands: cancel closes it; OK while open restores the saved
     * soft keys before sending the command bar's selected command to commandListener, so soft keys
     * the listener sets are not overwritten, and hides the bar afterwards. Any other command is
     * ignored.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == null) {
            return;
        }
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        if (c == this.cancelCommand) {
            exitMenu();
        } else if (c == this.okCommand && this.menuActive) {
            this.menuActive = false;
            setLeftCommand(this.savedLeftCommand);
            setSelectCommand(this.savedCenterCommand);
            setRightCommand(this.savedRightCommand);
            this.savedLeftCommand = null;
            this.savedCenterCommand = null;
            this.savedRightCommand = null;
            this.commandListener.commandAction(this.app.commandBar.getSelectedCommand(), null);
            this.app.commandBar.hide();
        }
    }

    /**
     * Opens only when closed and the command bar has commands, so the saved trio is never
     * overwritten by the pop-up's own OK and cancel; right becomes cancel, center becomes OK and
     * left is blanked.
     */
    public final void showMenu() {
        if (!this.menuActive && this.app.commandBar.getCommandCount() > 0) {
            this.app.commandBar.show();
            this.savedLeftCommand = this.bottomLeftCommand;
            this.savedCenterCommand = this.bottomCenterCommand;
            this.savedRightCommand = this.bottomRightCommand;
            setRightCommand(this.cancelCommand);
            setSelectCommand(this.okCommand);
            setLeftCommand(null);
            this.menuActive = true;
        }
    }

    /**
     * Does nothing when already closed; otherwise hides the bar and writes back the saved
     * commands, dropping the saved references.
     */
    private void exitMenu() {
        if (this.menuActive) {
            this.menuActive = false;
            this.app.commandBar.hide();
            setLeftCommand(this.savedLeftCommand);
            setSelectCommand(this.savedCenterCommand);
            setRightCommand(this.savedRightCommand);
            this.savedLeftCommand = null;
            this.savedCenterCommand = null;
            this.savedRightCommand = null;
        }
    }

    /**
     * Only the menu list supports removal; other modes ignore the call.
     */
    public final void removeItem(int index) {
        if (this.mode == 0) {
            this.menuList.remove(index);
        }
    }

    public final void clearItems() {
        this.menuList.clear();
        this.textPanel.clear();
    }

    /**
     * Mode 0 adds to the menu list; every other mode, the slider included, adds to the text panel.
     */
    public final void addItem(String label, String value) {
        if (this.mode == 0) {
            this.menuList.add(label, value);
        } else {
            this.textPanel.addItem(label, value);
        }
    }

    /**
     * The selected entry in mode 0, otherwise the text panel's scroll position.
     */
    public final int getSelectedIndex() {
        if (this.mode == 0) {
            return this.menuList.getSelectedIndex();
        }
        return this.textPanel.scrollPos;
    }

    /**
     * Always reads the menu list, whatever the mode.
     */
    public final String getItemText(int index) {
        return this.menuList.getLabel(index);
    }

    /**
     * Moves the list selection, then asks the app's menu canvas to repaint.
     */
    public final void scrollTo(int index) {
        this.menuList.setSelectedIndex(index);
        this.app.menuCanvas.repaint();
    }

    public final int getMenuSize() {
        return this.menuList.size();
    }

    /**
     * Queues text for the single-paint caption and resets the app's frameCounter.
     */
    public final void showMessage(String text) {
        this.caption = null;
        this.caption = text;
        this.captionLabel.setText(this.caption);
        this.app.frameCounter = 0;
    }

    /**
     * In mode 2 with an overlay, the value label moves 15 pixels below the overlay's bottom:
     * overlayY 20 and an 80-pixel image give 115. The overlay must be set before switching modes
     * for this to apply.
     */
    public final void setLayout(byte m) {
        this.mode = m;
        if (this.mode == 2 && this.overlayImage != null) {
            this.valueLabel.parseLayout(new StringBuffer("T,C,0,").append((this.overlayY + this.overlayImage.getHeight()) + 15).append(",0").toString());
        }
    }

    /**
     * No checks: a range of 0 makes the slider drawing in drawScreen throw.
     */
    public final void setSlider(int value, int range) {
        this.sliderValue = value;
        this.sliderRange = range;
    }

    public final void setValueText(String text) {
        this.valueLabel.setText(text);
    }

    /**
     * Replaces the listener only when a different one is given.
     */
    public final void setCommandListener(CommandListener listener) {
        if (listener != this.commandListener) {
            this.commandListener = null;
            this.commandListener = listener;
        }
    }
}
