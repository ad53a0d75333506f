import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.PlayerListener;

import org.junit.Rule;
import org.junit.Test;

/**
 * Queue positions are 1-based: the first entry is currentIndex 1 and the counter reads "1/3"; an
 * empty queue reads "0/0".
 */
public class PlayerTest {
    @Rule
    public final Emulator phone = new Emulator();
    private PlaylistPlayer pl;
    private PlayerScreen screen;

    /** Job 14: labels, keys and popup of the player; FIRE plays and at the end of a track the next one plays. */
    @Test
    public void job14_playerScreen() throws Exception {
        queue(3);
        assertSame(phone.app.playerCanvas, phone.shown());
        shows("1/3", "t1");
        assertEquals("00:00", Emulator.text(screen.positionLabel));
        assertEquals("00:00", Emulator.text(screen.durationLabel));
        // RIGHT (-4) goes to the next track, LEFT (-3) back.
        phone.key(-4);
        shows("2/3", "t2");
        phone.key(-3);
        shows("1/3", "t1");
        phone.hold(-4, 5); // held: seeks (nothing to seek on MicroEmulator), no track change
        assertEquals(1, pl.currentIndex);
        // Read at full volume 10; one DOWN gives 9 and this pixel changes, and UP back to 10
        // restores it.
        int full = phone.screenshot().getRGB(124, 182); // the volume bar's last step (x 121-126)
        phone.key(-2);
        assertEquals(9, pl.volumeLevel);
        assertNotEquals(full, phone.screenshot().getRGB(124, 182));
        phone.key(-1);
        assertEquals(10, pl.volumeLevel);
        assertEquals(full, phone.screenshot().getRGB(124, 182));
        phone.key('7');
        assertTrue(pl.shuffle);
        phone.key('7');
        assertFalse(pl.shuffle);
        byte[] modes = new byte[3];
        for (int i = 0; i < 3; i++) {
            phone.key('9');
            modes[i] = pl.repeatMode;
        }
        assertEquals("[2, 3, 1]", Arrays.toString(modes)); // all, one, off
        phone.popup(33); // queue
        assertEquals(8, phone.app.menu.state);
        assertEquals(Arrays.asList("t1", "t2", "t3"), phone.rows());
        phone.key('0');
        phone.popup(34); // add to
        assertEquals(120, phone.app.menu.state);
        phone.key(-7);
        assertSame(phone.app.playerCanvas, phone.shown());
        phone.popup(24); // info
        assertEquals(126, phone.app.menu.state);
        assertTrue(phone.panel().startsWith(StringTable.strings[51] + ": /E:/Music/t1.wav"));
        phone.key(-7);
        phone.popup(36); // main menu
        assertSame(phone.app.menuCanvas, phone.shown());
        assertEquals(0, phone.app.menu.state);
        phone.key('0');
        phone.key(-5);
        shows("3/3", "t3"); // t1 played and ended, t2 too, then t3 played
    }

    /** Job 15: key 3 opens the bar visualiser; held side keys change the track there; 3 and 0 return. */
    @Test
    public void job15_visualiser() throws Exception {
        queue(3);
        phone.key('3');
        assertTrue(phone.shown() instanceof VisualiserCanvas);
        // Held for 3 repeats, -37 moves from position 1 to 2 and -36 back to 1.
        phone.hold(-37, 3);
        at(2);
        phone.hold(-36, 3);
        at(1);
        phone.key('3');
        assertSame(phone.app.playerCanvas, phone.shown());
        // Leaving with '3' drops the visualiser; '3' then '0' also returns to the player.
        assertNull(phone.app.visualiser);
        phone.key('3');
        phone.key('0');
        assertSame(phone.app.playerCanvas, phone.shown());
    }

    /** Player key lock: '#' held for 3 repeats locks all keys but '#', held again unlocks; a shorter hold does not. */
    @Test
    public void playerKeyLock() throws Exception {
        queue(2);
        // Two repeats are too few to lock, so RIGHT still changes the track.
        phone.hold('#', 2);
        phone.key(-4);
        shows("2/2", "t2");
        phone.hold('#', 3);
        phone.key(-3);
        // While locked, LEFT, the popup key and '0' do nothing.
        phone.key(-6);
        phone.key('0');
        assertEquals(2, pl.currentIndex);
        assertEquals(StringTable.strings[2], Emulator.text(screen.rightSoftLabel)); // no popup ("Back" there)
        assertSame(phone.app.playerCanvas, phone.shown());
        phone.hold('#', 3);
        phone.key(-3);
        shows("1/2", "t1");
    }

    /** END_OF_MEDIA under repeat 1 (off) stops after the last (job 14 sees it go on before), 2 (all) wraps, 3 (one) stays;
     *  next/previous keys wrap at both ends without being forced. */
    @Test
    public void queueRepeatModes() throws Exception {
        silent(3);
        pl.play(3, false);
        at(3);
        // In mode 1 at the last entry, END_OF_MEDIA stays on 3.
        pl.setPlayMode((byte) 1);
        end();
        at(3);
        // Next from the last position wraps to 1 even in mode 1, and previous from 1 wraps to 3.
        pl.playNext(false);
        at(1);
        pl.playPrevious();
        at(3);
        pl.setPlayMode((byte) 2);
        end();
        at(1);
        pl.setPlayMode((byte) 3);
        end();
        at(1);
        assertEquals("1/3", pl.getCounterText());
    }

    /** Shuffle visits every track once, then comes back to the first; removeTrack keeps currentIndex on the
     *  current entry, moves on when the current one goes, and an emptied queue counts "0/0". */
    @Test
    public void queueShuffleAndRemove() throws Exception {
        int[] ids = silent(5);
        pl.setShuffle(true);
        // Position 1 is already playing, so it counts as seen.
        Set<Integer> seen = new HashSet<Integer>(Arrays.asList(1));
        // Four nexts must reach the other four positions, none twice.
        for (int i = 0; i < 4; i++) {
            pl.playNext(false);
            at(pl.currentIndex);
            seen.add(pl.currentIndex);
        }
        assertEquals(5, seen.size());
        pl.playNext(false);
        at(1);
        pl.setShuffle(false);
        pl.play(3, false);
        at(3);
        // Removing an entry before the current one shifts currentIndex down: 3 becomes 2, still on
        // ids[2].
        pl.removeTrack(1);
        assertEquals(2, pl.currentIndex);
        assertEquals(ids[2], pl.getTrackId(2));
        // Of 4 entries the last goes; 0 and 4 are then outside 1..3 and are ignored.
        pl.removeTrack(4);
        assertEquals("2/3", pl.getCounterText());
        pl.removeTrack(0);
        pl.removeTrack(4); // no such positions
        assertEquals("2/3", pl.getCounterText());
        pl.removeTrack(2); // the current one (3rd file): the 4th file becomes current
        at(2);
        assertEquals(ids[3], pl.getTrackId(2));
        // Both remaining entries go: the queue is empty and no track name is left.
        pl.removeTrack(1);
        pl.removeTrack(1);
        assertEquals("0/0", pl.getCounterText());
        assertNull(pl.trackName);
        pl.setShuffle(true);
        pl.playPrevious(); // nothing to go back to
        assertEquals("0/0", pl.getCounterText());
    }

    /** n short wavs t1..tn as the library, queued one by one from All tracks with "Add to…" / "Now playing"
     *  (loaded, not started), then the player screen. */
    private void queue(int n) throws Exception {
        start(n, ".wav");
        phone.open(3);
        for (int i = 0; i < n; i++) {
            phone.select(i);
            phone.popup(34);
            phone.key(-5);
        }
        phone.key('0');
    }

    /** n MIDI files t1..tn as the library, queued in that order with the first loaded: nothing comes from the
     *  host, so only the queue rules move. */
    private int[] silent(int n) throws Exception {
        start(n, ".mid");
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            // Ids are indexes into library.paths.
            ids[i] = phone.app.library.paths.indexOf("/E:/Music/t" + (i + 1) + ".mid");
        }
        pl.appendToQueue(ids);
        at(1);
        return ids;
    }

    /** Files t1..tn of this type as the library. */
    private void start(int n, String type) throws Exception {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + (i + 1) + type;
        }
        phone.library(files);
        pl = phone.app.playlistPlayer;
        screen = phone.app.playerScreen;
    }

    private void end() {
        // Calls the listener directly, so the repeat and next rules run at once, with no playback
        // ending on the host.
        pl.playerUpdate(pl.player, PlayerListener.END_OF_MEDIA, null);
    }

    /** Waits until the entry at queue position i is loaded. */
    private void at(int i) throws Exception {
        // Loaded means not busy, with trackName equal to the title of the entry at currentIndex.
        phone.waitFor(() -> !phone.busy() && phone.app.library.getTitle(pl.getTrackId(pl.currentIndex)).equals(pl.trackName));
        assertEquals(i, pl.currentIndex);
    }

    /** Waits until the player screen shows the counter and the file name, with the track loaded. */
    private void shows(String counter, String name) throws Exception {
        phone.loaded(name);
        phone.waitFor(() -> counter.equals(Emulator.text(screen.counterLabel)) && name.equals(Emulator.text(screen.fileNameLabel)));
    }
}
