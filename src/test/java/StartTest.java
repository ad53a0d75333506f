import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Emulator phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Job 1: string table, skin and the main menu; a restart shows the screen that was shown last. */
    @Test
    public void job01_start() throws Exception {
        phone = new Emulator(tmp.getRoot()).start();
        assertSame(phone.app.mainCanvas, phone.app.display.getCurrent());
        assertEquals("KD Player v0.8.1", Emulator.text(phone.app.controller.topLeftLabel));
        assertEquals(Arrays.asList("Now playing", "Artists", "Albums", "All tracks", "Recently played", "Favourites",
                "Playlists", "Smart playlists"), phone.rows());
        assertEquals("Loading skin", StringTable.strings[0]); // the splash's last message: the BOM is skipped
        // the menu background is the skin's tile (bkgnd2 = 196,40 in /skin/default.kdi)
        int tile = ImageIO.read(getClass().getResource("/skin/default.kdi")).getRGB(196, 40);
        assertEquals(tile, phone.screenshot().getRGB(150, 120));
        phone.key('0');
        phone.restart();
        assertSame(phone.app.secondaryCanvas, phone.app.display.getCurrent());
        phone.key('0');
        phone.restart();
        assertSame(phone.app.mainCanvas, phone.app.display.getCurrent());
    }

    /** Job 20: minimise keeps the MIDlet (MicroEmulator ignores setCurrent(null)); quit saves and ends it. */
    @Test
    public void job20_minimiseAndQuit() throws Exception {
        phone = new Emulator(tmp.getRoot()).start();
        phone.popup(17);
        assertSame(phone.app.mainCanvas, phone.app.display.getCurrent());
        assertEquals(0, phone.app.menu.state);
        phone.key('0');
        phone.key(-2); // volume 9
        phone.popup(18);
        assertNull(phone.app.controller); // PlayerMain.release ran: the MIDlet was destroyed
        phone.restart();
        assertSame(phone.app.secondaryCanvas, phone.app.display.getCurrent());
        assertEquals(9, phone.app.playbackListener.volumeLevel);
    }
}
