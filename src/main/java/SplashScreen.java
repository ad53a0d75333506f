/*
 * Full-screen loading screen showing a centred logo on white and, once setMessage is called, that
 * message with trailing dots that a background thread cycles from none to three every 500 ms until
 * stop is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable {

    private Image logo;
    private Font font;
    private String message;
    private String dots;
    public boolean stopped;

    public SplashScreen() {
        this.setFullScreenMode(true);
        try {
            // A missing or unreadable logo stays null and is just not drawn.
            this.logo = Image.createImage("/logo.png");
        } catch (Exception e) {
        }
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.dots = "";
    }

    public final void start() {
        Thread thread = new Thread(this);
        try {
            // stopped is cleared before the thread starts so run enters its loop.
            this.stopped = false;
            thread.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        this.stopped = true;
    }

    public final void run() {
        while (!this.stopped) {
            String suffix;
            // The dots grow to three and then restart empty, a four-step cycle lasting two
            // seconds.
            if (this.dots.length() < 3) {
                suffix = new StringBuffer().append(this.dots).append(".").toString();
            } else {
                suffix = "";
            }
            this.dots = suffix;
            repaint();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
    }

    public final void paint(Graphics g) {
        if (!(this.isShown())) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, PlayerMain.screenWidth, PlayerMain.screenHeight);
        if (this.logo != null) {
            g.drawImage(this.logo,
                    (PlayerMain.screenWidth - this.logo.getWidth()) / 2,
                    (PlayerMain.screenHeight - this.logo.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (this.message != null) {
            g.setColor(0xF6882E);
            g.setFont(this.font);
            // Centred on the message alone, so the growing dots extend right without shifting the
            // text; placed 6 pixels above the bottom edge.
            g.drawString(new StringBuffer().append(this.message).append(this.dots).toString(),
                    (PlayerMain.screenWidth - this.font.stringWidth(this.message)) / 2,
                    (PlayerMain.screenHeight - this.font.getHeight()) - 6,
                    Graphics.TOP | Graphics.LEFT);
        }
        System.gc();
    }

    public final void setMessage(String message) {
        this.message = null;
        this.message = message;
        repaint();
    }
}
