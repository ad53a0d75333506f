/*
 * JUnit tests that drive the phone app through the Emulator rule and check the library screens,
 * the play queue and the library's stored data. Each test first sets lib from phone.library with
 * files under /E:/Music. It then opens menu rows, presses keys and picks popup commands, and
 * compares phone.rows(), phone.info() and the queue with the expected lists. The id, tags, titles,
 * queue and names helpers all read lib, so a test must set it before calling them. Helper ids are
 * indexes into lib.paths.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

/** Jobs 4-8 (update library, artists, albums, all tracks and track info, recently played) and the rules under them. */
public class LibraryTest {
    /**
     * JUnit 4 builds a new test-class instance for each test, so every test gets its own Emulator.
     */
    @Rule
    public final Emulator phone = new Emulator();
    private Library lib;

    private int id(String file) {
        // indexOf returns -1 when the file is not in the library, so a mistyped name yields id -1
        // rather than an error.
        return lib.paths.indexOf("/E:/Music/" + file);
    }

    /** Album and duration as a phone's player would read them from tags (MicroEmulator has no MetaDataControl). */
    private void tags(String file, String album, int sec) {
        lib.recordPlayed(id(file), null, null, album, sec);
    }

    /** The titles of these tracks (ids: int[] or a Vector of Integer). */
    private List<String> titles(Object ids) {
        List<String> l = new ArrayList<String>();
        // Accepts only an int[] or a Vector; the int[] is boxed so both branches give Integer
        // elements, and any other type fails with ClassCastException.
        for (Object id : ids instanceof int[] ? Arrays.stream((int[]) ids).boxed().toArray() : ((Vector<?>) ids).toArray()) {
            l.add(lib.getTitle((Integer) id));
        }
        return l;
    }

    private List<String> queue() {
        return titles(phone.app.playlistPlayer.playlist.items);
    }

    /** Waits until the player screen has loaded the track (file base name), then goes back to the main menu. */
    private void played(String name) throws Exception {
        phone.loaded(name);
        // Checks that the player screen is really shown before the popup command is sent.
        assertSame(phone.app.playerCanvas, phone.shown());
        phone.popup(36);
    }

    @Test
    public void job04_updateLibrary() throws Exception {
        // This file is outside /E:/Music, and neither it nor notes.txt appears in the rows below
        // or in the count of 2.
        phone.wav("/E:/Other/out.wav", 100);
        lib = phone.library("Abba - SOS.wav", "Sub/plain.wav", "notes.txt");
        phone.open(3);
        assertEquals(Arrays.asList("plain", "SOS"), phone.rows());
        phone.key(-7);
        phone.open(1);
        assertEquals(Arrays.asList("Abba"), phone.rows());
        phone.key(-7);
        // cancel: FileScanner waits 30 ms per folder, so the scan of 40 more is under way when the key comes
        for (int i = 0; i < 40; i++) {
            phone.wav("/E:/Music/Many/" + i + "/t.wav", 10);
        }
        phone.popup(27);
        phone.key(-6);
        assertEquals(105, phone.app.menu.state);
        phone.waitFor(() -> Emulator.running("Library.rescan"));
        phone.key(-7);
        assertEquals(0, phone.app.menu.state);
        phone.waitFor(() -> !Emulator.running("PlayerMenu$"));
        // The cancelled scan adds none of the 40 new files, so the count stays at the two tracks
        // from before.
        assertEquals(2, lib.getTrackCount());
    }

    @Test
    public void job05_artists() throws Exception {
        lib = phone.library("Abba - Waterloo.mid", "Abba - SOS.mid", "Abba - Fernando.mid", "Rock/Queen - Radio.mid",
                "plain.wav");
        tags("Abba - Waterloo.mid", "Arrival", 150);
        tags("Abba - SOS.mid", "Arrival", 90);
        phone.open(1);
        assertEquals(Arrays.asList("Abba", "Queen"), phone.rows());
        // Only Waterloo and SOS carry durations, so the artist total is 150 + 90 = 240 s, shown as
        // 04:00; untagged Fernando still counts as a track.
        assertEquals("Artist: Abba Albums: Arrival Tracks: 3 Duration: 04:00", phone.info(0));
        phone.open(0);
        assertEquals(Arrays.asList("All tracks", "Arrival"), phone.rows());
        assertEquals("Album: Arrival Tracks: 2 Duration: 04:00", phone.info(1));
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
        assertEquals(Arrays.asList("Fernando", "SOS", "Waterloo"), queue());
        played("Abba - Fernando");
        phone.open(1);
        phone.select(1);
        phone.popup(34);
        phone.open(0);
        assertEquals(1, phone.app.menu.state);
        // The queue keeps its three tracks and Radio is added after them, rather than replacing
        // them.
        assertEquals(Arrays.asList("Fernando", "SOS", "Waterloo", "Radio"), queue());
    }

    @Test
    public void job06_albums() throws Exception {
        lib = phone.library("Abba - Waterloo.mid", "Abba - SOS.mid", "Queen - Radio.mid", "plain.wav");
        tags("Abba - Waterloo.mid", "Hits", 150);
        tags("Queen - Radio.mid", "Hits", 200);
        tags("Abba - SOS.mid", "Arrival", 90);
        phone.open(2);
        assertEquals(Arrays.asList("Arrival", "Hits"), phone.rows());
        // Hits sums Waterloo 150 s and Radio 200 s: 350 s = 5 min 50 s.
        assertEquals("Album: Hits Tracks: 2 Duration: 05:50", phone.info(1));
        phone.select(0);
        phone.popup(25);
        assertEquals(Arrays.asList("SOS"), queue());
        played("Abba - SOS");
        phone.open(2);
        phone.open(1);
        assertEquals(13, phone.app.menu.state);
        assertEquals(Arrays.asList("Radio", "Waterloo"), phone.rows());
        phone.popup(34);
        phone.open(0);
        assertEquals(Arrays.asList("SOS", "Radio"), queue());
        phone.open(1);
        // Opening row 1 replaces the queue with the album's listed tracks and starts at that row;
        // positions count from 1, so Waterloo is 2.
        assertEquals(2, phone.app.playlistPlayer.currentIndex);
        assertEquals(Arrays.asList("Radio", "Waterloo"), queue());
        played("Abba - Waterloo");
    }

    @Test
    public void job07_allTracksAndInfo() throws Exception {
        lib = phone.library("b.mid", "Sub/a.wav", "Abba - SOS.mid", "Abba - <Live>.wav");
        tags("Abba - SOS.mid", "Arrival", 125);
        phone.open(3);
        // The expected order puts "<Live>" first and "SOS" after "b", so sorting here ignores
        // letter case.
        assertEquals(Arrays.asList("<Live>", "a", "b", "SOS"), phone.rows());
        phone.open(2);
        assertEquals(Arrays.asList("<Live>", "a", "b", "SOS"), queue());
        // "b" is the third row, so with positions counted from 1 the player starts at 3.
        assertEquals(3, phone.app.playlistPlayer.currentIndex);
        played("b");
        phone.open(3);
        // The 125 s tag is shown as 02:05; tags, artist and album lines appear only where values
        // exist, as the next assertion shows for a.wav.
        assertEquals("File: /E:/Music/Abba - SOS.mid Title: SOS Artist: Abba Album: Arrival Duration: 02:05 "
                + "Format: audio/midi", phone.info(3));
        assertEquals(3, phone.app.menu.state);
        assertEquals("File: /E:/Music/Sub/a.wav Title: a Format: audio/x-wav", phone.info(1));
        // a text line that begins with '<' is no label
        assertEquals("File: /E:/Music/Abba - <Live>.wav Title: <Live> Artist: Abba Format: audio/x-wav", phone.info(0));
    }

    @Test
    public void job08_recentlyPlayed() throws Exception {
        lib = phone.library("x.mid", "y.mid", "z.mid");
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
        // x was played twice and z once in between, yet x is listed once and first, so the newest
        // play leads and a repeat does not add a second row.
        assertEquals(Arrays.asList("x", "z"), phone.rows());
    }

    private void names(String file, String artist, String title) {
        assertEquals(file, artist, lib.getArtist(id(file)));
        assertEquals(file, title, lib.getTitle(id(file)));
    }

    /** Beyond "Artist - Title" (the jobs): "_-_", track numbers cut ("01. ", "07 ") but not "50 Cent", no artist. */
    @Test
    public void namesFromFileNames() throws Exception {
        lib = phone.library("Queen_-_We_Will.wav", "01. Eagles - Hotel.wav", "07 Toto - Africa.wav",
                "50 Cent - Candy.wav", "Solo.wav");
        names("Queen_-_We_Will.wav", "Queen", "We Will");
        names("01. Eagles - Hotel.wav", "Eagles", "Hotel");
        names("07 Toto - Africa.wav", "Toto", "Africa");
        names("50 Cent - Candy.wav", "50 Cent", "Candy");
        // With no " - " in the name there is no artist, so getArtist is expected to return null.
        names("Solo.wav", null, "Solo");
    }

    @Test
    public void rescanKeepsIdsOnTheirFiles() throws Exception {
        lib = phone.library("a.wav", "b.wav", "c.wav");
        int a = id("a.wav"), b = id("b.wav"), c = id("c.wav");
        lib.createPlaylist("P");
        lib.addToPlaylist(0, new int[] {c, a});
        lib.addToFavorites(new int[] {a, b});
        lib.renameFavorite(0, "Mine");
        lib.recordPlayed(a, null, null, null, 0);
        lib.recordPlayed(c, null, null, null, 0);
        PlaylistPlayer queue = phone.app.playlistPlayer;
        queue.setQueue(new int[] {b, a, c});
        queue.currentIndex = 3;
        phone.file("/E:/Music/a.wav").delete();
        phone.wav("/E:/Music/0.wav", 10);
        phone.wav("/E:/Music/d.wav", 10);

        phone.update();
        // a.wav is gone and 0.wav and d.wav are new, so the four tracks are b, c, 0 and d.
        assertEquals(4, lib.getTrackCount());
        assertEquals(Arrays.asList("c"), titles(lib.getPlaylistTracks(0)));
        assertEquals(Arrays.asList("b"), Arrays.asList(lib.getFavorites()));
        assertEquals(Arrays.asList("b"), titles(lib.results));
        assertEquals(Arrays.asList("c"), Arrays.asList(lib.getRecent()));
        assertEquals(Arrays.asList("b", "c"), queue());
        // The queue was [b, a, c] at position 3 (c); dropping a leaves [b, c], and the position
        // follows c to 2.
        assertEquals(2, queue.currentIndex);
    }
}
