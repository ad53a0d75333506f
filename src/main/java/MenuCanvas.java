/*
 * Full-screen canvas that hands painting and key events to app.menuScreen and repaints after each
 * key event. When PlayerMain.rotated is set, the screen is drawn into an off-screen image with
 * width and height swapped and copied to the display turned by 90 degrees; otherwise it is drawn
 * directly and any buffer is dropped. The painting flag stops a paint from starting inside another
 * and makes key events arriving during a paint get ignored. A repeat or release is passed on only
 * after a press has set keyHeld.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends Canvas {

    public PlayerMain app;
    private boolean painting;
    private Image backBuffer;
    private Graphics backGraphics;
    public boolean keyHeld = false;

    public MenuCanvas(PlayerMain m) {
        this.setFullScreenMode(true);
        this.app = m;
        this.painting = false;
    }

    private void ensureBackBuffer() {
        if (!PlayerMain.rotated) {
            if (this.backBuffer != null) {
                this.backGraphics = null;
                this.backBuffer = null;
                System.gc();
            }
        } else if (this.backBuffer == null) {
            // The buffer is screenHeight wide and screenWidth high because its content is turned
            // by 90 degrees when copied out.
            this.backBuffer = Image.createImage(PlayerMain.screenHeight, PlayerMain.screenWidth);
            this.backGraphics = this.backBuffer.getGraphics();
        }
    }

    public final void releaseBuffer() {
        this.backGraphics = null;
        this.backBuffer = null;
        System.gc();
    }

    public final void paint(Graphics g) {
        // A hidden canvas or a missing menu screen draws nothing and frees the buffer's memory.
        if (!(this.isShown()) | (this.app.menuScreen == null)) {
            releaseBuffer();
            return;
        }
        if (!this.painting) {
            this.painting = true;
            ensureBackBuffer();
            if (!PlayerMain.rotated) {
                this.app.menuScreen.drawScreen(g);
            } else {
                // render off-screen, then draw the buffer rotated by 90 degrees
                this.app.menuScreen.drawScreen(this.backGraphics);
                g.drawRegion(this.backBuffer, 0, 0, PlayerMain.screenHeight, PlayerMain.screenWidth, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            this.painting = false;
        }
    }

    public final void keyPressed(int keyCode) {
        if (!this.painting) {
            this.keyHeld = true;
            int action = 0;
            try {
                // getGameAction can throw for a key code with no mapping; action then stays 0.
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
            this.app.menuScreen.handleKeyPressed(keyCode, action);
            repaint();
        }
    }

    public final void keyRepeated(int keyCode) {
        if (!this.painting && this.keyHeld) {
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
            this.app.menuScreen.handleKeyRepeated(keyCode, action);
            repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        if (!this.painting) {
            if (this.keyHeld) {
                int action = 0;
                try {
                    action = getGameAction(keyCode);
                } catch (Exception e) {
                }
                this.app.menuScreen.handleKeyReleased(keyCode, action);
                repaint();
            }
            // Cleared after every release handled outside a paint, so later repeats are ignored
            // until the next press.
            this.keyHeld = false;
        }
    }
}
