/*
 * Drives the player through an Emulator rule: each test opens rows, picks popup entries, fires
 * commands and presses keys, then checks the visible rows, the screen shown and the app's library
 * and queue. job09 to job13 cover list building, .m3u saving and importing, the play queue and
 * adding tracks from a popup, while the last test calls ListSorter directly on a hand-built
 * library. The helpers toMusic and saveAs move the file browser to /E:/Music/ from wherever it
 * stands, and names turns StringTable indices into expected row texts. JUnit makes a new instance,
 * and so a new Emulator, for each test.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;

public class PlaylistsTest {
    @Rule
    public final Emulator phone = new Emulator();

    @Test
    public void job09_favourites() throws Exception {
        // The rows come out sorted by title with the extension dropped, so b.wav lands at row 1
        // and c.wav at row 2.
        phone.library("b.wav", "a.wav", "c.wav");
        phone.open(3);
        assertEquals(Arrays.asList("a", "b", "c"), phone.rows());
        // Rows 1 and 2, b and c, go through the same popup action, and they are exactly the two
        // rows listed after open(5).
        for (int row = 1; row < 3; row++) {
            phone.select(row);
            phone.popup(34);
            phone.open(1);
        }
        phone.key(-7);
        phone.open(5);
        assertEquals(Arrays.asList("b", "c"), phone.rows());
        phone.select(1);
        phone.popup(122);
        // An empty name leaves the TextBox shown, so the second fire with "Sea" goes into the same
        // box.
        phone.fire("", 86);
        assertTrue(phone.shown() instanceof TextBox);
        phone.fire("Sea", 86);
        // The edited row keeps its place: b stays first and row 1 now reads Sea.
        assertEquals(Arrays.asList("b", "Sea"), phone.rows());
        phone.select(0);
        // popup(67) drops the selected row, here b, leaving Sea alone.
        phone.popup(67);
        assertEquals(Arrays.asList("Sea"), phone.rows());
        phone.key(-5);
        assertSame(phone.app.playerCanvas, phone.shown());
        phone.loaded("c");
        // Only the row left in the list reaches the queue, so the queue holds one item.
        assertEquals(1, phone.app.playlistPlayer.playlist.items.size());
    }

    /** Moves the browser from where it is to /E:/Music/. */
    private void toMusic() throws Exception {
        // Goes down one level per pass: at "/" it opens E:/, anywhere else it opens Music/, so "/"
        // becomes "/E:/" and then "/E:/Music/" in two passes.
        while (!phone.app.menu.currentPath.equals("/E:/Music/")) {
            int r = phone.rows().indexOf(phone.app.menu.currentPath.equals("/") ? "E:/" : "Music/");
            // When the wanted row is not listed, key(-7) is pressed and the path is tested again,
            // so the loop ends only once that key brings the browser to a level showing E:/ or
            // Music/.
            if (r < 0) {
                phone.key(-7);
            } else {
                phone.open(r);
            }
        }
    }

    /** The playlist view: popup "Save as .m3u", /E:/Music/ chosen, the name typed. */
    private void saveAs(String name) throws Exception {
        phone.popup(40);
        toMusic();
        // Once in /E:/Music/, popup(44) asks for the file name and fire sends it with command 74.
        phone.popup(44);
        phone.fire(name, 74);
    }

    /**
     * Keeps the order of the indices given, so the expected rows follow whatever text StringTable
     * holds.
     */
    private static List<String> names(int... s) {
        List<String> l = new ArrayList<String>();
        for (int i : s) {
            l.add(StringTable.strings[i]);
        }
        return l;
    }

    @Test
    public void job10_playlists() throws Exception {
        // files plus start only puts the tracks on the card; toMusic later lists them by file
        // name, sorted.
        phone.files("b.wav", "a.wav", "c.wav");
        phone.start();
        phone.open(6);
        assertEquals(names(83, 84), phone.rows());
        phone.open(0);
        // As in job09 the empty name is refused first, so "Mix" goes into the same box.
        phone.fire("", 86);
        phone.fire("Mix", 86);
        toMusic();
        assertEquals(Arrays.asList("a.wav", "b.wav", "c.wav"), phone.rows());
        phone.open(2);
        phone.open(0);
        phone.popup(41);
        // Each popup(41) shows the list so far: c first, then a, then b after the third pass.
        assertEquals(Arrays.asList("c", "a"), phone.rows());
        phone.popup(37);
        phone.open(1);
        phone.popup(41);
        assertEquals(Arrays.asList("c", "a", "b"), phone.rows());
        phone.select(1);
        phone.popup(67);
        assertEquals(Arrays.asList("c", "b"), phone.rows());
        phone.popup(39);
        // popup(39) offers six entries; opening row 0 turns c, b into b, c.
        assertEquals(names(68, 69, 70, 71, 72, 73), phone.rows());
        phone.open(0);
        assertEquals(Arrays.asList("b", "c"), phone.rows());
        // An empty file name brings message 77 and the name box back, where mix is then typed.
        saveAs("");
        assertEquals(StringTable.strings[77], phone.dismiss());
        phone.fire("mix", 74);
        phone.reach(8);
        // The file starts with #EXTM3U, ends every line with CRLF and names each track by its path
        // below the drive with backslashes, in row order.
        assertEquals("#EXTM3U\r\n\\Music\\b.wav\r\n\\Music\\c.wav\r\n", phone.read("/E:/Music/mix.m3u"));
        phone.popup(39);
        phone.open(5);
        // Saving under an existing name raises alert 79; fire(null, 80) answers it and the file is
        // rewritten, now ending with b.wav, so row 5 of the popup(39) list put c before b.
        saveAs("mix");
        assertEquals(StringTable.strings[79], phone.alert());
        phone.fire(null, 80);
        phone.reach(8);
        assertTrue(phone.read("/E:/Music/mix.m3u").endsWith("b.wav\r\n"));
        phone.popup(38);
        // popup(38) empties both the rows on screen and the library's playlist 0, so the sum is 0.
        assertEquals(0, phone.rows().size() + phone.app.library.getPlaylistSize(0));
        phone.key(-7);
        assertEquals(names(83, 84), phone.rows().subList(0, 2));
        assertEquals(Arrays.asList("Mix"), phone.rows().subList(2, phone.rows().size()));
        phone.open(0);
        phone.fire("Mix", 86);
        // A second list named Mix is refused with message 87 and the box stays for another name.
        assertEquals(StringTable.strings[87], phone.dismiss());
        phone.fire("Other", 86);
        phone.popup(46);
        phone.key(-7);
        // Row 3 is Other, after the two fixed rows and Mix.
        phone.select(3);
        // The rename refuses another list's name (87), while the list's own name, tried below,
        // passes and changes nothing.
        phone.popup(85);
        phone.fire("Mix", 86);
        assertEquals(StringTable.strings[87], phone.dismiss());
        phone.fire("Old", 86);
        assertEquals(Arrays.asList("Mix", "Old"), phone.rows().subList(2, 4));
        phone.popup(85);
        phone.fire("Old", 86); // its own name is no clash
        assertEquals(Arrays.asList("Mix", "Old"), phone.rows().subList(2, 4));
        phone.popup(67);
        assertEquals(3, phone.rows().size());
        // This file has no #EXTM3U line; opening it shows message 91 and adds no list, so the row
        // count stays at 3.
        phone.write("/E:/Music/bad.m3u", "a.wav\r\n".getBytes());
        phone.open(1);
        // The wav files in the folder are not listed here, only the .m3u files, sorted by name.
        assertEquals(Arrays.asList("bad.m3u", "mix.m3u"), phone.rows());
        phone.open(0);
        phone.fire(null, 86);
        assertTrue(phone.dismiss().startsWith(StringTable.strings[91]));
        assertEquals(3, phone.rows().size());
        phone.open(1);
        phone.open(1);
        // The import also checks the name against existing lists; stored as Imported, its rows c,
        // b follow the file last saved.
        phone.fire("Mix", 86);
        assertEquals(StringTable.strings[87], phone.dismiss());
        phone.fire("Imported", 86);
        phone.reach(8);
        assertEquals(Arrays.asList("c", "b"), phone.rows());
        phone.key(-7);
        String info = phone.info(3);
        assertTrue(info, info.contains("Imported " + StringTable.strings[90] + ": 2 "));
        phone.popup(25);
        assertSame(phone.app.playerCanvas, phone.shown());
        // popup(25) plays the list: the queue takes library playlist 1's items, Imported being
        // second after Mix.
        assertEquals(phone.app.library.getPlaylist(1).items, phone.app.playlistPlayer.playlist.items);
    }

    @Test
    public void job12_queue() throws Exception {
        phone.files("a.mid", "b.mid", "c.mid"); // played: MIDI, which does not end by itself
        // Paths in q.m3u carry no folder and still resolve against /E:/Music/, the list's own
        // folder; two entries carry #EXTINF lines, b.mid none.
        phone.write("/E:/Music/q.m3u",
                "#EXTM3U\r\n#EXTINF:65,Ann - Song\r\nc.mid\r\n#EXTINF:5,Bee\r\na.mid\r\nb.mid\r\n".getBytes());
        phone.start();
        PlayerMain.useExtinf = true; // Options > Interface: use #EXTINF
        phone.open(6);
        phone.open(1);
        toMusic();
        phone.open(0);
        phone.fire(null, 86);
        phone.reach(8);
        phone.open(1);
        assertSame(phone.app.playerCanvas, phone.shown());
        PlaylistPlayer queue = phone.app.playlistPlayer;
        phone.popup(33);
        // With useExtinf set, a title comes from the #EXTINF text after the comma, split at " - "
        // into artist and title; b has none and keeps its file name.
        assertEquals(Arrays.asList("Song", "Bee", "b"), phone.rows());
        List<String> durations = new ArrayList<String>();
        for (int row = 0; row < 3; row++) {
            durations.add(phone.app.menuScreen.menuList.getValue(row));
        }
        // Durations print as mm:ss behind two spaces, 65 s as 01:05; a track without #EXTINF gets
        // blanks of the same width.
        assertEquals(Arrays.asList("  01:05", "  00:05", "      "), durations);
        // Queue positions are 1-based: position 1 is the first row, Song, whose #EXTINF artist is
        // asserted.
        assertEquals("Ann", phone.app.library.getArtist(queue.getTrackId(1)));
        assertEquals(1, phone.app.menuScreen.getSelectedIndex());
        phone.open(2);
        assertSame(phone.app.playerCanvas, phone.shown());
        // Opening row 2 sets currentIndex to 3, one past the row index.
        assertEquals(3, queue.currentIndex);
        phone.popup(33);
        phone.select(0);
        phone.popup(67);
        assertEquals(Arrays.asList("Bee", "b"), phone.rows());
        // Removing a row above the playing track moves currentIndex from 3 to 2, so it still
        // points at b.
        assertEquals(2, queue.currentIndex);
        phone.popup(39);
        phone.open(0);
        assertEquals(Arrays.asList("b", "Bee"), phone.rows());
        // The reorder swaps Bee and b, and currentIndex follows the track, which is still b.
        assertEquals("b", phone.app.library.getTitle(queue.getTrackId(queue.currentIndex)));
        phone.select(1);
        phone.popup(34);
        assertEquals(Arrays.asList(StringTable.strings[13], StringTable.strings[125], "-", "q"), phone.rows());
        phone.open(0);
        assertEquals(8, phone.app.menu.state);
        // Opening string 13 leaves the menu in state 8 and puts Bee into getFavorites.
        assertEquals(Arrays.asList("Bee"), Arrays.asList(phone.app.library.getFavorites()));
        saveAs("now");
        phone.reach(8);
        // The saved queue keeps Bee's #EXTINF line ahead of its path, while b, read without one,
        // is written as a bare path.
        assertEquals("#EXTM3U\r\n\\Music\\b.mid\r\n#EXTINF:5,Bee\r\n\\Music\\a.mid\r\n", phone.read("/E:/Music/now.m3u"));
        phone.popup(38);
        // popup(38) empties the view, the queue and its position together.
        assertEquals(0, phone.rows().size() + queue.playlist.items.size() + queue.currentIndex);
    }

    @Test
    public void job13_addTo() throws Exception {
        Library lib = phone.library("a.wav", "b.wav", "c.wav");
        phone.open(3);
        // The clone keeps the ids as first listed, whatever later happens to results.
        int[] ids = lib.results.clone();
        phone.popup(34);
        assertEquals(names(124, 13, 125), phone.rows());
        phone.open(0);
        // Opening row 0, string 124, queues track a and stays in state 3.
        assertEquals(3, phone.app.menu.state);
        phone.select(1);
        phone.popup(34);
        phone.open(2);
        phone.fire("", 86);
        phone.fire("Fresh", 86);
        phone.select(2);
        phone.popup(34);
        // After the three fixed entries come a separator and the lists, so Fresh is row 4.
        assertEquals(Arrays.asList("-", "Fresh"), phone.rows().subList(3, 5));
        phone.open(2);
        phone.fire("Fresh", 86);
        assertEquals(StringTable.strings[87], phone.dismiss());
        // Command 75 leaves the clashing name box; by the end only one list exists, holding b and
        // c.
        phone.fire(null, 75);
        phone.open(4);
        phone.popup(34);
        phone.open(1);
        assertEquals(3, phone.app.menu.state);
        assertEquals(Arrays.asList(ids[0]), phone.app.playlistPlayer.playlist.items);
        // The queue holds only a, at 1-based position 1.
        assertEquals(1, phone.app.playlistPlayer.currentIndex);
        assertArrayEquals(new int[] {ids[1], ids[2]}, lib.getPlaylistTracks(0));
        assertEquals(1, lib.getPlaylistCount());
        assertEquals(Arrays.asList("c"), Arrays.asList(lib.getFavorites()));
    }

    /** Playlist [0, 1, 2, 3] of the tracks below, sorted by mode with row sel selected: the ids, then the new row. */
    private static String sort(Library lib, int mode, int sel) {
        Playlist pl = new Playlist();
        for (int id = 0; id < 4; id++) {
            // Each item equals its row, so sel names both the selected row and its id.
            pl.items.addElement(id);
        }
        // sortList reorders pl.items and returns the row where the item from row sel ends up.
        int row = new ListSorter().sortList(lib, pl, (byte) mode, sel);
        return pl.items + " " + row;
    }

    @Test
    public void sortModesAndTheSelectedRow() throws Exception {
        Library lib = new Library();
        // Emulator.track gets artist, album and title in that order, the order the smart playlist
        // tests match on, so id 0 is title beta, artist Cid, album Zoo, file c.wav.
        String[][] tags = {{"c", "beta", "Cid", "Zoo"}, {"d", "Alpha", "abe", "Moon"}, {"a", "Delta", "Bob", "Apple"},
            {"b", "ceta", "dan", "yak"}};
        for (String[] t : tags) {
            Emulator.track(lib, "/E:/Music/" + t[0] + ".wav", t[2], t[3], t[1], 0);
        }
        // Mode 0 sorts by title ignoring case: Alpha(1), beta(0), ceta(3), Delta(2); id 0,
        // selected at row 0, ends at row 1.
        assertEquals("[1, 0, 3, 2] 1", sort(lib, 0, 0));
        // Mode 1 orders albums Apple, Moon, yak, Zoo; mode 2 artists abe, Bob, Cid, dan; mode 3
        // file names a to d.
        assertEquals("[2, 1, 3, 0] 1", sort(lib, 1, 1));
        assertEquals("[1, 2, 0, 3] 0", sort(lib, 2, 1));
        assertEquals("[2, 3, 0, 1] 3", sort(lib, 3, 1));
        // Mode 5 reverses the list; with sel -1 the returned row is 3.
        assertEquals("[3, 2, 1, 0] 2", sort(lib, 5, 1));
        assertEquals("[3, 2, 1, 0] 3", sort(lib, 5, -1));
        // Mode 4 gives no fixed order, so over 20 runs only a permutation of 0 to 3 and id 2 at
        // the returned row are checked.
        for (int k = 0; k < 20; k++) {
            // Stripping non-digits leaves four ids then the row: "[3, 0, 2, 1] 2" becomes "30212",
            // where char 4 is row 2 and char 2 is '2'.
            String s = sort(lib, 4, 2).replaceAll("\\D", "");
            assertEquals('2', s.charAt(s.charAt(4) - '0'));
            char[] ids = s.substring(0, 4).toCharArray();
            Arrays.sort(ids);
            assertEquals("0123", new String(ids));
        }
    }
}
