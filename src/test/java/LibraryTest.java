import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 4-8 (update library, artists, albums, all tracks and track info, recently played) and the rules under them. */
public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Emulator phone;
    private Form2 lib;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * A 10 s MIDI file. MicroEmulator's wav Player never reaches PREFETCHED, so MediaFile reads names only from
     * MIDI files; and closing a wav Player sends END_OF_MEDIA (the next track starts), a MIDI Player does not.
     */
    private void mid(String path) throws Exception {
        File f = phone.file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k',
                0, 0, 0, 13, 0, (byte) 0x90, 60, 64, (byte) 0x8F, 0, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0});
    }

    private void start(String... files) throws Exception {
        phone = new Emulator(tmp.getRoot());
        for (String f : files) {
            if (f.endsWith(".mid")) {
                mid("/E:/Music/" + f);
            } else {
                phone.wav("/E:/Music/" + f, 4000);
            }
        }
        phone.start();
        lib = phone.app.library;
        lib.addFolder("/E:/Music/");
    }

    private int id(String name) {
        for (int i = 0; i < lib.getTrackCount(); i++) {
            if (lib.getPath(i).endsWith("/" + name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** Album and duration as a phone's player would read them from tags (MicroEmulator has no MetaDataControl). */
    private void tags(String name, String album, int sec) {
        lib.recordPlayed(id(name), null, null, album, sec);
    }

    private List<String> titles(Vector ids) {
        List<String> l = new ArrayList<String>();
        for (Object o : ids) {
            l.add(lib.getTitle(((Integer) o).intValue()));
        }
        return l;
    }

    /** The info panel's text: "<Label:value<Label:value", without spaces (the panel wraps at them). */
    private String panel() throws Exception {
        Field f = TextPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuilder s = new StringBuilder();
        for (Object line : (Vector) f.get(phone.app.controller.valueList)) {
            s.append(line);
        }
        return s.toString().replace(" ", "");
    }

    /** Some thread runs code of this class: "Form2" (rescan), "PlayerMenu$" (runRescan's thread). */
    private static boolean running(String cls) {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().startsWith(cls)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the player has loaded and started the track, then goes back to the main menu. */
    private void played(final String title) throws Exception {
        final Field busy = PlaylistPlayer.class.getDeclaredField("busy");
        final Field recent = Form2.class.getDeclaredField("recent");
        busy.setAccessible(true);
        recent.setAccessible(true);
        phone.waitFor(() -> !busy.getBoolean(phone.app.playbackListener)
                && titles((Vector) recent.get(lib)).indexOf(title) == 0);
        assertSame(phone.app.secondaryCanvas, phone.app.display.getCurrent());
        phone.popup(36);
    }

    @Test
    public void job04_updateLibrary() throws Exception {
        start("Abba - SOS.mid", "Sub/plain.wav", "notes.txt");
        phone.wav("/E:/Other/out.wav", 100);
        phone.popup(27);
        assertEquals(104, phone.app.menu.state);
        phone.key(-6);
        phone.waitFor(() -> phone.app.menu.state == 0);
        phone.idle();
        phone.open(3);
        assertEquals(Arrays.asList("plain", "SOS"), phone.rows());
        phone.key(-7);
        phone.open(1);
        assertEquals(Arrays.asList("Abba"), phone.rows());
        phone.key(-7);

        for (int i = 0; i < 30; i++) {
            phone.wav("/E:/Music/Many/t" + i + ".wav", 10);
        }
        phone.popup(27);
        phone.key(-6);
        assertEquals(105, phone.app.menu.state);
        phone.waitFor(() -> running("Form2"));
        phone.key(-7);
        assertEquals(0, phone.app.menu.state);
        phone.waitFor(() -> !running("PlayerMenu$"));
        assertEquals(2, lib.getTrackCount());
    }

    @Test
    public void job05_artists() throws Exception {
        start("Abba - Waterloo.mid", "Abba - SOS.mid", "Abba - Fernando.mid", "Rock/Queen - Radio.mid", "plain.wav");
        lib.rescan(phone.app);
        tags("Abba - Waterloo.mid", "Arrival", 150);
        tags("Abba - SOS.mid", "Arrival", 90);
        phone.open(1);
        assertEquals(Arrays.asList("Abba", "Queen"), phone.rows());
        phone.popup(24);
        assertTrue(panel(), panel().startsWith("<Artist:Abba<Albums:"));
        assertTrue(panel(), panel().endsWith("<Tracks:3<Duration:04:00"));
        phone.key(-7);
        phone.open(0);
        assertEquals(Arrays.asList("All tracks", "Arrival"), phone.rows());
        phone.select(1);
        phone.popup(24);
        assertEquals("<Album:Arrival<Tracks:2<Duration:04:00", panel());
        phone.key(-7);
        phone.open(1);
        assertEquals(11, phone.app.menu.state);
        assertEquals(Arrays.asList("SOS", "Waterloo"), phone.rows());
        phone.key(-7);
        phone.open(0);
        assertEquals(12, phone.app.menu.state);
        assertEquals(Arrays.asList("Fernando", "SOS", "Waterloo"), phone.rows());
        phone.key(-7);
        phone.key(-7);

        phone.select(0);
        phone.popup(25);
        assertEquals(Arrays.asList("Fernando", "SOS", "Waterloo"), titles(phone.app.playbackListener.playlist.items));
        played("Fernando");
        phone.open(1);
        phone.select(1);
        phone.popup(34);
        phone.open(0);
        assertEquals(1, phone.app.menu.state);
        assertEquals(Arrays.asList("Fernando", "SOS", "Waterloo", "Radio"),
                titles(phone.app.playbackListener.playlist.items));
    }

    @Test
    public void job06_albums() throws Exception {
        start("Abba - Waterloo.mid", "Abba - SOS.mid", "Queen - Radio.mid", "plain.wav");
        lib.rescan(phone.app);
        tags("Abba - Waterloo.mid", "Hits", 150);
        tags("Queen - Radio.mid", "Hits", 200);
        tags("Abba - SOS.mid", "Arrival", 90);
        phone.open(2);
        assertEquals(Arrays.asList("Arrival", "Hits"), phone.rows());
        phone.select(1);
        phone.popup(24);
        assertEquals("<Album:Hits<Tracks:2<Duration:05:50", panel());
        phone.key(-7);
        phone.select(0);
        phone.popup(25);
        assertEquals(Arrays.asList("SOS"), titles(phone.app.playbackListener.playlist.items));
        played("SOS");
        phone.open(2);
        phone.open(1);
        assertEquals(13, phone.app.menu.state);
        assertEquals(Arrays.asList("Radio", "Waterloo"), phone.rows());
        phone.popup(34);
        phone.open(0);
        assertEquals(Arrays.asList("SOS", "Radio"), titles(phone.app.playbackListener.playlist.items));
        phone.open(1);
        assertEquals(2, phone.app.playbackListener.currentIndex);
        assertEquals(Arrays.asList("Radio", "Waterloo"), titles(phone.app.playbackListener.playlist.items));
        played("Waterloo");
    }

    @Test
    public void job07_allTracksAndInfo() throws Exception {
        start("b.wav", "Sub/a.wav", "Abba - SOS.mid");
        lib.rescan(phone.app);
        tags("Abba - SOS.mid", "Arrival", 125);
        phone.open(3);
        assertEquals(Arrays.asList("a", "b", "SOS"), phone.rows());
        phone.open(1);
        assertEquals(Arrays.asList("a", "b", "SOS"), titles(phone.app.playbackListener.playlist.items));
        assertEquals(2, phone.app.playbackListener.currentIndex);
        played("b");
        phone.open(3);
        phone.select(2);
        phone.popup(24);
        assertEquals(126, phone.app.menu.state);
        assertEquals("<File:/E:/Music/Abba-SOS.mid<Title:SOS<Artist:Abba<Album:Arrival<Duration:02:05<Format:audio/midi",
                panel());
        phone.key(-7);
        assertEquals(3, phone.app.menu.state);
        phone.select(0);
        phone.popup(24);
        assertEquals("<File:/E:/Music/Sub/a.wav<Title:a<Format:audio/x-wav", panel());
    }

    @Test
    public void job08_recentlyPlayed() throws Exception {
        start("x.mid", "y.mid", "z.mid");
        lib.rescan(phone.app);
        phone.open(3);
        phone.open(0);
        played("x");
        phone.open(3);
        phone.open(2);
        played("z");
        phone.open(3);
        phone.open(0);
        played("x");
        phone.open(4);
        assertEquals(Arrays.asList("x", "z"), phone.rows());
    }

    private void names(String file, String artist, String title) {
        assertEquals(file, artist, lib.getArtist(id(file)));
        assertEquals(file, title, lib.getTitle(id(file)));
    }

    @Test
    public void namesFromFileNames() throws Exception {
        start("Abba - SOS.mid", "Queen_-_We_Will.mid", "01. Eagles - Hotel.mid", "07 Toto - Africa.mid",
                "50 Cent - Candy.mid", "Solo.mid");
        lib.rescan(phone.app);
        names("Abba - SOS.mid", "Abba", "SOS");
        names("Queen_-_We_Will.mid", "Queen", "We Will");
        names("01. Eagles - Hotel.mid", "Eagles", "Hotel");
        names("07 Toto - Africa.mid", "Toto", "Africa");
        names("50 Cent - Candy.mid", "50 Cent", "Candy");
        names("Solo.mid", null, "Solo");
        PlayerMain.repeatEnabled = false;
        lib.rescan(phone.app);
        names("Abba - SOS.mid", null, "Abba - SOS");
        assertNull(lib.getArtists());
    }

    private static int[] ids(Vector v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return a;
    }

    private List<String> paths(int[] ids) {
        List<String> l = new ArrayList<String>();
        for (int i : ids) {
            l.add(lib.getPath(i).substring(10));
        }
        return l;
    }

    @Test
    public void rescanKeepsIdsOnTheirFiles() throws Exception {
        start("a.wav", "b.wav", "c.wav");
        lib.rescan(phone.app);
        int a = id("a.wav"), b = id("b.wav"), c = id("c.wav");
        lib.createPlaylist("P");
        lib.addToPlaylist(0, new int[] {c, a});
        lib.addToFavorites(new int[] {a, b});
        lib.renameFavorite(0, "Mine");
        lib.recordPlayed(a, null, null, null, 0);
        lib.recordPlayed(c, null, null, null, 0);
        PlaylistPlayer queue = phone.app.playbackListener;
        queue.setQueue(new int[] {b, a, c});
        queue.currentIndex = 3;
        phone.file("/E:/Music/a.wav").delete();
        phone.wav("/E:/Music/0.wav", 10);
        phone.wav("/E:/Music/d.wav", 10);

        lib.rescan(phone.app);
        assertEquals(4, lib.getTrackCount());
        assertEquals(Arrays.asList("c.wav"), paths(lib.getPlaylistTracks(0)));
        assertEquals(Arrays.asList("b"), Arrays.asList(lib.getFavorites()));
        assertEquals(Arrays.asList("b.wav"), paths(lib.results));
        assertEquals(Arrays.asList("c"), Arrays.asList(lib.getRecent()));
        assertEquals(Arrays.asList("b.wav", "c.wav"), paths(ids(queue.playlist.items)));
        assertEquals(2, queue.currentIndex);
    }
}
