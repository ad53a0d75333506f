import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

public class StartTest {
    @Rule
    public final Emulator phone = new Emulator();

    /** Job 1: string table, skin and the main menu; a restart shows the player screen when it was shown last. */
    @Test
    public void job01_start() throws Exception {
        phone.start();
        assertSame(phone.app.menuCanvas, phone.shown());
        assertEquals("KD Player v0.8.1", Emulator.text(phone.app.menuScreen.topLeftLabel));
        assertEquals(Arrays.asList("Now playing", "Artists", "Albums", "All tracks", "Recently played", "Favourites",
                "Playlists", "Smart playlists"), phone.rows());
        // the menu background is the skin's tile (bkgnd2 = 196,40 in /skin/default.kdi)
        int tile = ImageIO.read(getClass().getResource("/skin/default.kdi")).getRGB(196, 40);
        // The point (150, 120) lies on the menu background.
        assertEquals(tile, phone.screenshot().getRGB(150, 120));
        // Opens the player screen, so the restart should return to it.
        phone.key('0');
        phone.restart();
        assertSame(phone.app.playerCanvas, phone.shown());
    }

    /** Job 20: minimise keeps the MIDlet (MicroEmulator ignores setCurrent(null)); quit saves and ends it. */
    @Test
    public void job20_minimiseAndQuit() throws Exception {
        phone.start();
        // Minimise leaves the MIDlet and the main menu at state 0 in place.
        phone.popup(17);
        assertSame(phone.app.menuCanvas, phone.shown());
        assertEquals(0, phone.app.menu.state);
        phone.key('0');
        phone.key(-2); // volume 9
        phone.popup(18);
        assertNull(phone.app.menuScreen); // PlayerMain.release ran: the MIDlet was destroyed
        phone.restart();
        // The volume set before quitting was saved on quit.
        assertEquals(9, phone.app.playlistPlayer.volumeLevel);
    }
}
