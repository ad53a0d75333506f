/*
 * MIDlet shell around PlayerMain: the first startApp runs player.start on a new thread, later ones
 * call it directly; destroyApp and quit stop and release the player.
 */
import javax.microedition.midlet.MIDlet;

public class KDPlayer extends MIDlet implements Runnable {
    private final PlayerMain player = new PlayerMain(this);
    private boolean firstStart = true;

    @Override
    public void startApp() {
        // firstStart makes the thread start happen only once.
        if (this.firstStart) {
            new Thread(this).start();
            this.firstStart = false;
        } else {
            this.player.start();
        }
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
        this.player.stop();
        this.player.release();
    }

    @Override
    public void run() {
        this.player.start();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
