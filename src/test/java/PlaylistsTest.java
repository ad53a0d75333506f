import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Emulator phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Wavs in /E:/Music/, the folder added in Options > Media folders, the library updated. */
    void library(String... names) throws Exception {
        start(names);
        phone.popup(23);
        phone.open(2);
        phone.popup(153);
        phone.open(0);
        phone.popup(43);
        phone.key(-7);
        phone.key(-7);
        phone.popup(27);
        phone.key(-6);
        phone.waitFor(() -> phone.app.menu.state == 0 && phone.app.library.getTrackCount() == names.length);
        phone.idle();
    }

    void start(String... names) throws Exception {
        phone = new Emulator(tmp.getRoot());
        for (String n : names) {
            phone.wav("/E:/Music/" + n + ".wav", 50);
        }
        phone.start();
    }

    Displayable shown() {
        return phone.app.display.getCurrent();
    }

    /** Types into the TextBox shown and chooses its command labelled with string i. */
    void answer(String text, int i) throws Exception {
        Displayable d = shown();
        if (text != null) {
            ((TextBox) d).setString(text);
        }
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(StringTable.strings[i])) {
                phone.command(d, (Command) c);
                return;
            }
        }
        fail("no command " + StringTable.strings[i]);
    }

    List<String> rows() {
        return phone.rows();
    }

    @Test
    public void job09_favourites() throws Exception {
        library("b", "a", "c");
        phone.open(3);
        assertEquals(Arrays.asList("a", "b", "c"), rows());
        for (int row = 1; row < 3; row++) {
            phone.select(row);
            phone.popup(34);
            phone.open(1);
        }
        phone.key(-7);
        phone.open(5);
        assertEquals(Arrays.asList("b", "c"), rows());
        phone.select(1);
        phone.popup(122);
        answer("", 86);
        assertTrue(shown() instanceof TextBox);
        answer("Sea", 86);
        assertEquals(Arrays.asList("b", "Sea"), rows());
        phone.select(0);
        phone.popup(67);
        assertEquals(Arrays.asList("Sea"), rows());
        phone.key(-5);
        assertSame(phone.app.secondaryCanvas, shown());
        phone.waitFor(() -> "c".equals(phone.app.playbackListener.trackName));
        assertEquals(1, phone.app.playbackListener.playlist.items.size());
    }

    /** Moves the browser from where it is to /E:/Music/. */
    void toMusic() throws Exception {
        while (!phone.app.menu.currentPath.equals("/E:/Music/")) {
            int r = rows().indexOf(phone.app.menu.currentPath.equals("/") ? "E:/" : "Music/");
            if (r < 0) {
                phone.key(-7);
            } else {
                phone.open(r);
            }
        }
    }

    String alert() {
        return shown() instanceof Alert ? ((Alert) shown()).getString() : null;
    }

    String panel() throws Exception {
        java.lang.reflect.Field f = TextPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        return f.get(phone.app.controller.valueList).toString();
    }

    String file(String path) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(phone.file(path).toPath()));
    }

    void dismiss(int text) throws Exception {
        assertEquals(StringTable.strings[text], alert());
        phone.command(shown(), Alert.DISMISS_COMMAND);
    }

    /** The playlist view: popup "Save as .m3u", /E:/Music/ chosen, the name typed. */
    void saveAs(String name) throws Exception {
        phone.popup(40);
        toMusic();
        phone.popup(44);
        answer(name, 74);
    }

    /** Waits for a thread of PlayerMenu (import, save) to reach the playlist view. */
    void inView() throws Exception {
        phone.waitFor(() -> phone.app.menu.state == 8);
        phone.idle();
    }

    List<String> names(int... s) {
        List<String> l = new java.util.ArrayList<String>();
        for (int i : s) {
            l.add(StringTable.strings[i]);
        }
        return l;
    }

    @Test
    public void job10_playlists() throws Exception {
        start("b", "a", "c");
        phone.open(6);
        assertEquals(names(83, 84), rows());
        phone.open(0);
        answer("", 86);
        answer("Mix", 86);
        toMusic();
        assertEquals(Arrays.asList("a.wav", "b.wav", "c.wav"), rows());
        phone.open(2);
        phone.open(0);
        phone.popup(41);
        assertEquals(Arrays.asList("c", "a"), rows());
        phone.popup(37);
        phone.open(1);
        phone.popup(41);
        assertEquals(Arrays.asList("c", "a", "b"), rows());
        phone.select(1);
        phone.popup(67);
        assertEquals(Arrays.asList("c", "b"), rows());
        phone.popup(39);
        assertEquals(names(68, 69, 70, 71, 72, 73), rows());
        phone.open(0);
        assertEquals(Arrays.asList("b", "c"), rows());
        saveAs("");
        dismiss(77);
        answer("mix", 74);
        inView();
        assertEquals("#EXTM3U\r\n\\Music\\b.wav\r\n\\Music\\c.wav\r\n", file("/E:/Music/mix.m3u"));
        phone.popup(39);
        phone.open(5);
        saveAs("mix");
        dismiss(79);
        answer(null, 80);
        inView();
        assertTrue(file("/E:/Music/mix.m3u").endsWith("b.wav\r\n"));
        phone.popup(38);
        assertEquals(0, rows().size() + phone.app.library.getPlaylistSize(0));
        phone.key(-7);
        assertEquals(names(83, 84), rows().subList(0, 2));
        assertEquals(Arrays.asList("Mix"), rows().subList(2, rows().size()));
        phone.open(0);
        answer("Mix", 86);
        dismiss(87);
        answer("Other", 86);
        phone.popup(46);
        phone.key(-7);
        phone.select(3);
        phone.popup(85);
        answer("Mix", 86);
        dismiss(87);
        answer("Old", 86);
        assertEquals(Arrays.asList("Mix", "Old"), rows().subList(2, 4));
        phone.popup(67);
        assertEquals(3, rows().size());
        java.nio.file.Files.write(phone.file("/E:/Music/bad.m3u").toPath(), "a.wav\r\n".getBytes());
        phone.open(1);
        assertEquals(Arrays.asList("bad.m3u", "mix.m3u"), rows());
        phone.open(0);
        answer(null, 86);
        phone.waitFor(() -> alert() != null);
        assertTrue(alert().startsWith(StringTable.strings[91]));
        phone.command(shown(), Alert.DISMISS_COMMAND);
        assertEquals(3, rows().size());
        phone.open(1);
        phone.open(1);
        answer("Mix", 86);
        dismiss(87);
        answer("Imported", 86);
        inView();
        assertEquals(Arrays.asList("c", "b"), rows());
        phone.key(-7);
        phone.select(3);
        phone.popup(24);
        assertTrue(panel(), panel().contains("Imported, <" + StringTable.strings[90] + ":, 2,"));
        phone.key(-7);
        phone.popup(25);
        assertSame(phone.app.secondaryCanvas, shown());
        assertEquals(phone.app.library.getPlaylist(1).items, phone.app.playbackListener.playlist.items);
    }

    String value(int row) {
        return phone.app.controller.menuList.getValue(row);
    }

    @Test
    public void job12_queue() throws Exception {
        start("a", "b", "c");
        PlayerMain.splashDone = true; // Options > Interface: use #EXTINF
        java.nio.file.Files.write(phone.file("/E:/Music/q.m3u").toPath(),
                "#EXTM3U\r\n#EXTINF:65,Ann - Song\r\nc.wav\r\n#EXTINF:5,Bee\r\na.wav\r\nb.wav\r\n".getBytes());
        phone.open(6);
        phone.open(1);
        toMusic();
        phone.open(0);
        answer(null, 86);
        inView();
        phone.open(1);
        assertSame(phone.app.secondaryCanvas, shown());
        PlaylistPlayer queue = phone.app.playbackListener;
        phone.popup(33);
        assertEquals(Arrays.asList("Song", "Bee", "b"), rows());
        assertEquals(Arrays.asList("  01:05", "  00:05", "      "), Arrays.asList(value(0), value(1), value(2)));
        assertEquals(1, phone.app.controller.getSelectedIndex());
        phone.open(2);
        assertSame(phone.app.secondaryCanvas, shown());
        assertEquals(3, queue.currentIndex);
        phone.popup(33);
        phone.select(0);
        phone.popup(67);
        assertEquals(Arrays.asList("Bee", "b"), rows());
        assertEquals(2, queue.currentIndex);
        phone.popup(39);
        phone.open(0);
        assertEquals(Arrays.asList("b", "Bee"), rows());
        assertEquals("b", phone.app.library.getTitle(queue.getTrackId(queue.currentIndex)));
        phone.select(1);
        phone.popup(34);
        assertEquals(Arrays.asList(StringTable.strings[13], StringTable.strings[125], "-", "q"), rows());
        phone.open(0);
        assertEquals(8, phone.app.menu.state);
        assertEquals(Arrays.asList("Bee"), Arrays.asList(phone.app.library.getFavorites()));
        saveAs("now");
        inView();
        assertEquals("#EXTM3U\r\n\\Music\\b.wav\r\n#EXTINF:5,Bee\r\n\\Music\\a.wav\r\n", file("/E:/Music/now.m3u"));
        phone.popup(38);
        assertEquals(0, rows().size() + queue.playlist.items.size() + queue.currentIndex);
    }

    @Test
    public void job13_addTo() throws Exception {
        library("a", "b", "c");
        phone.open(3);
        Form2 lib = phone.app.library;
        int[] ids = lib.results.clone();
        phone.popup(34);
        assertEquals(names(124, 13, 125), rows());
        phone.open(0);
        assertEquals(3, phone.app.menu.state);
        phone.select(1);
        phone.popup(34);
        phone.open(2);
        answer("", 86);
        answer("Fresh", 86);
        phone.select(2);
        phone.popup(34);
        assertEquals(Arrays.asList("-", "Fresh"), rows().subList(3, 5));
        phone.open(2);
        answer("Fresh", 86);
        dismiss(87);
        answer(null, 75);
        phone.open(4);
        phone.popup(34);
        phone.open(1);
        assertEquals(3, phone.app.menu.state);
        assertEquals(Arrays.asList(ids[0]), phone.app.playbackListener.playlist.items);
        assertEquals(1, phone.app.playbackListener.currentIndex);
        assertArrayEquals(new int[] {ids[1], ids[2]}, lib.getPlaylistTracks(0));
        assertEquals(1, lib.getPlaylistCount());
        assertEquals(Arrays.asList("c"), Arrays.asList(lib.getFavorites()));
    }

    /** Playlist [0, 1, 2, 3] of the tracks below, sorted by mode with row sel selected: the ids, then the new row. */
    static String sort(Form2 lib, int mode, int sel) {
        Playlist pl = new Playlist();
        for (int id = 0; id < 4; id++) {
            pl.items.addElement(id);
        }
        int row = new ListSorter().sortList(lib, pl, (byte) mode, sel);
        return pl.items + " " + row;
    }

    @Test
    public void sortModesAndTheSelectedRow() throws Exception {
        start("c", "d", "a", "b");
        Form2 lib = phone.app.library;
        String[][] tags = {{"c", "beta", "Cid", "Zoo"}, {"d", "Alpha", "abe", "Moon"}, {"a", "Delta", "Bob", "Apple"},
            {"b", "ceta", "dan", "yak"}};
        for (String[] t : tags) {
            int id = lib.addTrack("/E:/Music/" + t[0] + ".wav", true, t[2], t[1], 0);
            lib.recordPlayed(id, null, null, t[3], 0);
        }
        assertEquals("[1, 0, 3, 2] 1", sort(lib, 0, 0));
        assertEquals("[2, 1, 3, 0] 1", sort(lib, 1, 1));
        assertEquals("[1, 2, 0, 3] 0", sort(lib, 2, 1));
        assertEquals("[2, 3, 0, 1] 3", sort(lib, 3, 1));
        assertEquals("[3, 2, 1, 0] 2", sort(lib, 5, 1));
        assertEquals("[3, 2, 1, 0] 3", sort(lib, 5, -1));
        for (int k = 0; k < 20; k++) {
            String s = sort(lib, 4, 2).replaceAll("\\D", "");
            assertEquals('2', s.charAt(s.charAt(4) - '0'));
            char[] ids = s.substring(0, 4).toCharArray();
            Arrays.sort(ids);
            assertEquals("0123", new String(ids));
        }
    }

    @Test
    public void queueEditsKeepTheCurrentTrack() throws Exception {
        start("a", "b", "c", "d", "e");
        PlaylistPlayer q = phone.app.playbackListener;
        int[] ids = phone.app.library.addFiles(new String[] {"/E:/Music/a.wav", "/E:/Music/b.wav", "/E:/Music/c.wav",
            "/E:/Music/d.wav", "/E:/Music/e.wav"});
        java.lang.reflect.Field busy = PlaylistPlayer.class.getDeclaredField("busy");
        busy.setAccessible(true);
        q.appendToQueue(new int[] {ids[0], ids[1]});
        assertEquals(1, q.currentIndex);
        phone.waitFor(() -> "a".equals(q.trackName) && !busy.getBoolean(q));
        q.appendToQueue(new int[] {ids[2], ids[3], ids[4]});
        assertEquals("[0, 1, 2, 3, 4] 1", q.playlist.items + " " + q.currentIndex);
        q.play(3, false);
        phone.waitFor(() -> "c".equals(q.trackName) && !busy.getBoolean(q));
        q.removeTrack(1);
        q.removeTrack(4);
        q.removeTrack(0);
        q.removeTrack(4);
        assertEquals("[1, 2, 3] 2", q.playlist.items + " " + q.currentIndex);
        q.removeTrack(2);
        assertEquals("[1, 3] 2", q.playlist.items + " " + q.currentIndex);
        phone.waitFor(() -> "d".equals(q.trackName));
        q.clearPlaylist();
        assertEquals("[] 0", q.playlist.items + " " + q.currentIndex);
    }

    @Test
    public void playlistNamesAreUnique() {
        Form2 lib = new Form2();
        assertTrue(lib.createPlaylist("A") && lib.createPlaylist("B"));
        assertFalse(lib.createPlaylist("A"));
        assertEquals(1, lib.renamePlaylist(0, "B"));
        assertEquals(0, lib.renamePlaylist(1, "B"));
        assertEquals(0, lib.renamePlaylist(0, "C"));
        assertEquals(Arrays.asList("C", "B"), Arrays.asList(lib.getPlaylistNames()));
    }
}
