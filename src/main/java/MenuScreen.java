import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements CommandListener {

    public PlayerMain midlet;
    public Image background;
    public short menuY;       // y position of menu area
    public short bottomMargin;
    public boolean loading;
    public Image overlayImage;
    public short overlayX, overlayY;
    public TextItem valueLabel;
    public int sliderValue;
    public int sliderRange;
    public boolean inputLocked;   // true = suppress all input
    private String caption;
    public short[] captionColor;
    public TextItem captionLabel;
    private byte keyRepeatCount;
    public byte mode; // 0=menu list, 1=text list, 2=slider
    public int offsetX;
    public MenuList menuList;
    public TextPanel valueList;
    public boolean confirming;
    private Command bottomLeftCommand;
    private Command bottomCenterCommand;
    private Command bottomRightCommand;
    private Command savedLeftCommand;
    private Command savedCenterCommand;
    private Command savedRightCommand;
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

    public MenuScreen(PlayerMain m) {
        mode = 0;
        offsetX = 0;
        this.midlet = m;
        this.inputLocked = false;
        this.confirming = false;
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
        this.valueList = new TextPanel(PlayerMain.screenWidth - 5, PlayerMain.screenHeight);
        this.okCommand = new Command(StringTable.strings[6], Command.OK, 0);
        this.cancelCommand = new Command(StringTable.strings[7], Command.OK, 0);
    }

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

    public final void resetMenu() {
        this.midlet.commandBar.clear();
    }

    public final void addMenuCommand(Command c) {
        if (c != null) {
            this.midlet.commandBar.addCommand(c);
        }
    }

    public final void drawScreen(Graphics g) {
        if (g == null) {
            return;
        }
        try {
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (!this.loading || this.overlayImage == null) {
                this.topLeftLabel.paint(g);
                this.topRightLabel.paint(g);
                this.bottomLeftLabel.paint(g);
                this.bottomCenterLabel.paint(g);
                this.bottomRightLabel.paint(g);
                if (this.mode == 0) {
                    this.menuList.paint(g, this.offsetX, this.menuY);
                    g.setColor(this.menuList.normalColor[0], this.menuList.normalColor[1], this.menuList.normalColor[2]);
                    g.drawRect(this.menuList.width + 1, this.menuY, 5, this.menuList.height);
                    int thumbY = 0;
                    if (this.menuList.size() > 1) {
                        thumbY = (this.menuList.getSelectedIndex() * (this.menuList.height - 14)) / (this.menuList.size() - 1);
                    }
                    g.drawRect(this.menuList.width + 3, this.menuY + 2 + thumbY, 1, 10);
                } else if (this.mode == 1) {
                    this.valueList.paint(g, this.offsetX, this.menuY);
                    g.setColor(this.menuList.normalColor[0], this.menuList.normalColor[1], this.menuList.normalColor[2]);
                    g.drawRect(this.menuList.width + 1, this.menuY, 5, this.menuList.height);
                    int thumbY = 0;
                    if (this.valueList.getScrollRange() > 1) {
                        thumbY = (this.valueList.scrollPos * (this.menuList.height - 14)) / (this.valueList.getScrollRange() - 1);
                    }
                    g.drawRect(this.menuList.width + 3, this.menuY + 2 + thumbY, 1, 10);
                } else if (this.mode == 2) {
                    if (this.overlayImage != null) {
                        g.drawImage(this.overlayImage, this.overlayX, this.overlayY, Graphics.TOP | Graphics.LEFT);
                    }
                    this.valueLabel.paint(g);
                    g.setColor(this.menuList.normalColor[0], this.menuList.normalColor[1], this.menuList.normalColor[2]);
                    g.drawRect(2, this.valueLabel.y - 7, this.menuList.width + 1, 5);
                    g.drawRect(4, this.valueLabel.y - 5, ((this.menuList.width - 3) * this.sliderValue) / this.sliderRange, 1);
                }
                if (this.caption != null) {
                    g.setColor(this.captionColor[0], this.captionColor[1], this.captionColor[2]);
                    g.fillRect(this.captionLabel.x - 2, this.captionLabel.y - 2, this.captionLabel.getWidth() + 1, this.captionLabel.getHeight() + 1);
                    g.setColor(this.captionLabel.color[0], this.captionLabel.color[1], this.captionLabel.color[2]);
                    g.drawRect(this.captionLabel.x - 2, this.captionLabel.y - 2, this.captionLabel.getWidth() + 1, this.captionLabel.getHeight() + 1);
                    this.captionLabel.paint(g);
                    this.caption = null;
                }
                if (this.confirming) {
                    this.midlet.commandBar.paint(g, 0, (this.background.getHeight() - this.bottomMargin) - this.midlet.commandBar.height + 1);
                    return;
                }
                return;
            }
            g.drawImage(this.overlayImage, this.overlayX, this.overlayY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    // When the screen is rotated, the directional keys are remapped.
    public final void handleKeyPressed(int keyCode, int gameAction) {
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        this.keyRepeatCount = (byte) 0;
        if (gameAction == Canvas.FIRE) {
            this.bottomCenterLabel.highlighted = true;
        } else if (gameAction == Canvas.UP) {
            if (this.confirming) {
                if (!PlayerMain.rotated) {
                    this.midlet.commandBar.selectPrevious();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.valueList.scrollUp();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.confirming) {
                if (!PlayerMain.rotated) {
                    this.midlet.commandBar.selectNext();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.valueList.scrollDown();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.confirming) {
                if (PlayerMain.rotated) {
                    this.midlet.commandBar.selectPrevious();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.valueList.scrollUp();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.LEFT) {
            if (this.confirming) {
                if (PlayerMain.rotated) {
                    this.midlet.commandBar.selectNext();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.valueList.scrollDown();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (keyCode == '*') {
            this.midlet.clearDisplay();
        } else if (keyCode == '0') {
            this.midlet.showPlayer();
            if (this.confirming) {
                cancelConfirm();
            }
            this.menuList.clear();
            this.midlet.menu.close();
        } else if (keyCode == -7) {
            this.bottomRightLabel.highlighted = true;
        } else if (keyCode == -6) {
            this.bottomLeftLabel.highlighted = true;
        } else if (keyCode == -11) {
            if (this.confirming) {
                cancelConfirm();
            } else {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        }
    }

    public final void handleKeyRepeated(int keyCode, int gameAction) {
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        this.keyRepeatCount = (byte) (this.keyRepeatCount + 1);
        if (this.keyRepeatCount > (byte) 10) {
            this.keyRepeatCount = (byte) 10;
        }
        if (gameAction == Canvas.UP) {
            if (this.confirming) {
                if (!PlayerMain.rotated) {
                    this.midlet.commandBar.selectPrevious();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.valueList.scrollUp();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.confirming) {
                if (!PlayerMain.rotated) {
                    this.midlet.commandBar.selectNext();
                }
            } else if (!PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.valueList.scrollDown();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.confirming) {
                if (PlayerMain.rotated) {
                    this.midlet.commandBar.selectPrevious();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectPrevious();
                } else {
                    this.valueList.scrollUp();
                }
            } else if (this.mode == 0 && this.menuList.getValue(this.menuList.getSelectedIndex()) == " >") {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (gameAction == Canvas.LEFT) {
            if (this.confirming) {
                if (PlayerMain.rotated) {
                    this.midlet.commandBar.selectNext();
                }
            } else if (PlayerMain.rotated) {
                if (this.mode == 0) {
                    this.menuList.selectNext();
                } else {
                    this.valueList.scrollDown();
                }
            } else if (this.mode == 0) {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (keyCode == -36) {
            if (this.keyRepeatCount == (byte) 3) {
                this.midlet.playerScreen.nextTrack();
            }
        } else if (keyCode == -37 && this.keyRepeatCount == (byte) 3) {
            this.midlet.playerScreen.previousTrack();
        }
    }

    public final void handleKeyReleased(int keyCode, int gameAction) {
        if (this.inputLocked) {
            return;
        }
        if (this.loading) {
            return;
        }
        this.keyRepeatCount = (byte) 0;
        if (gameAction == Canvas.FIRE) {
            this.bottomCenterLabel.highlighted = false;
            if (this.confirming) {
                commandAction(this.bottomCenterCommand, null);
            } else {
                this.commandListener.commandAction(this.bottomCenterCommand, null);
            }
        } else if (keyCode == -7) {
            this.bottomRightLabel.highlighted = false;
            if (this.confirming) {
                commandAction(this.bottomRightCommand, null);
            } else {
                this.commandListener.commandAction(this.bottomRightCommand, null);
            }
        } else if (keyCode == -6) {
            this.bottomLeftLabel.highlighted = false;
            if (this.confirming) {
                commandAction(this.bottomLeftCommand, null);
            } else {
                this.commandListener.commandAction(this.bottomLeftCommand, null);
            }
        }
    }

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
            cancelConfirm();
        } else if (c == this.okCommand && this.confirming) {
            this.confirming = false;
            setLeftCommand(this.savedLeftCommand);
            setSelectCommand(this.savedCenterCommand);
            setRightCommand(this.savedRightCommand);
            this.savedLeftCommand = null;
            this.savedCenterCommand = null;
            this.savedRightCommand = null;
            this.commandListener.commandAction(this.midlet.commandBar.getSelectedCommand(), null);
            this.midlet.commandBar.hide();
        }
    }

    public final void beginConfirm() {
        if (!this.confirming && this.midlet.commandBar.getCommandCount() > 0) {
            this.midlet.commandBar.show();
            this.savedLeftCommand = this.bottomLeftCommand;
            this.savedCenterCommand = this.bottomCenterCommand;
            this.savedRightCommand = this.bottomRightCommand;
            setRightCommand(this.cancelCommand);
            setSelectCommand(this.okCommand);
            setLeftCommand(null);
            this.confirming = true;
        }
    }

    private void cancelConfirm() {
        if (this.confirming) {
            this.confirming = false;
            this.midlet.commandBar.hide();
            setLeftCommand(this.savedLeftCommand);
            setSelectCommand(this.savedCenterCommand);
            setRightCommand(this.savedRightCommand);
            this.savedLeftCommand = null;
            this.savedCenterCommand = null;
            this.savedRightCommand = null;
        }
    }

    public final void removeItem(int index) {
        if (this.mode == 0) {
            this.menuList.remove(index);
        }
    }

    public final void goBack() {
        this.menuList.clear();
        this.valueList.clear();
    }

    public final void addItem(String label, String value) {
        if (this.mode == 0) {
            this.menuList.add(label, value);
        } else {
            this.valueList.addMessage(label, value);
        }
    }

    public final int getSelectedIndex() {
        if (this.mode == 0) {
            return this.menuList.getSelectedIndex();
        }
        return this.valueList.scrollPos;
    }

    public final String getItemText(int index) {
        return this.menuList.getLabel(index);
    }

    public final void scrollTo(int index) {
        this.menuList.setSelectedIndex(index);
        ((Canvas) this.midlet.menuCanvas).repaint();
    }

    public final int getMenuSize() {
        return this.menuList.size();
    }

    public final void showMessage(String text) {
        this.caption = null;
        this.caption = text;
        this.captionLabel.setText(this.caption);
        this.midlet.frameCounter = 0;
    }

    public final void setLayout(byte m) {
        this.mode = m;
        if (this.mode == 2 && this.overlayImage != null) {
            this.valueLabel.parseLayout(new StringBuffer("T,C,0,").append((this.overlayY + this.overlayImage.getHeight()) + 15).append(",0").toString());
        }
    }

    public final void setSlider(int value, int range) {
        this.sliderValue = value;
        this.sliderRange = range;
    }

    public final void setValueText(String text) {
        this.valueLabel.setText(text);
    }

    public final void setCommandListener(CommandListener listener) {
        if (listener != this.commandListener) {
            this.commandListener = null;
            this.commandListener = listener;
        }
    }
}
