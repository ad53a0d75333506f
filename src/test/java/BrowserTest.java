/*
 * Drives KDPlayer through the Emulator rule: folders are created on the phone before start, then
 * the media folders list (state 102) is opened from the main menu's popup and the folder browser
 * (state 127) is moved through with popup commands, row opens and the -7 soft key, checking path,
 * rows and selection after each step. Two tests call StringUtils and FileScanner directly, without
 * the screens.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/** Job 3 (media folders), the file browser's moves, StringUtils' path helpers and FileScanner. */
public class BrowserTest {
    @Rule
    public final Emulator phone = new Emulator();

    private void start(String... folders) throws Exception {
        for (String f : folders) {
            phone.file(f).mkdirs();
        }
        phone.start();
    }

    /** Options -> Media folders (state 102). */
    private void folders() throws Exception {
        // Row 2 of the Options list, shown right after popup command 23, leads to state 102.
        phone.popup(23);
        assertEquals(Arrays.asList("Interface", "Playback", "Media folders"), phone.rows());
        phone.open(2);
        assertEquals(102, phone.app.menu.state);
    }

    private void at(String path, String... rows) {
        assertEquals(127, phone.app.menu.state);
        assertEquals(path, phone.app.menu.currentPath);
        assertEquals(Arrays.asList(rows), phone.rows());
    }

    @Test
    public void job03_mediaFolders() throws Exception {
        start("/E:/Music/", "/E:/Other/", "/E:/Books/");
        phone.wav("/E:/Music/a.wav", 10);
        folders();
        assertEquals(Arrays.asList(), phone.rows());
        // Popup command 153 opens the browser at the root, which lists the drives.
        phone.popup(153);
        at("/", "E:/");
        phone.open(0);
        at("/E:/", "Books/", "Music/", "Other/");
        phone.select(1);
        // With a folder row selected, popup command 43 adds it to the folder list and brings that
        // list back.
        phone.popup(43);
        assertEquals(Arrays.asList("/E:/Music/"), phone.rows());
        phone.popup(153);
        phone.open(0);
        phone.select(2);
        phone.popup(43);
        assertEquals(Arrays.asList("/E:/Music/", "/E:/Other/"), phone.rows());

        // Opening a row of the folder list starts the browser again at the root.
        phone.open(0);
        at("/", "E:/");
        phone.open(0);
        phone.open(0);
        at("/E:/Books/");
        // Books/ is empty, so the browser shows no rows; popup command 44 replaces the opened
        // entry, row 0 (/E:/Music/), with this folder.
        phone.popup(44);
        assertEquals(Arrays.asList("/E:/Books/", "/E:/Other/"), phone.rows());
        // Popup command 67 removes row 0, and the Library's own folder vector shows the same
        // result.
        phone.popup(67);
        assertEquals(Arrays.asList("/E:/Other/"), phone.rows());
        assertEquals(Arrays.asList("/E:/Other/"), Arrays.asList(phone.app.library.getFolders()));
    }

    private void at(String path, int selected, String... rows) {
        at(path, rows);
        assertEquals(selected, phone.app.menuScreen.getSelectedIndex());
    }

    @Test
    public void browserUpAndTopFolderMoves() throws Exception {
        start("/C:/", "/E:/Books/", "/E:/Music/Jazz/", "/E:/Music/Rock/Live/");
        folders();
        phone.popup(153);
        at("/", "C:/", "E:/");
        phone.open(1);
        phone.open(1);
        phone.open(1);
        phone.open(0);
        at("/E:/Music/Rock/Live/");
        // Popup command 45 jumps from /E:/Music/Rock/Live/ straight to the top folder of the
        // drive, /E:/Music/, with Rock/, the branch it came from, selected; a second use there
        // stays put.
        phone.popup(45);
        at("/E:/Music/", 1, "Jazz/", "Rock/");
        phone.popup(45);
        at("/E:/Music/", "Jazz/", "Rock/");
        // The -7 soft key goes up a single level and selects the folder just left.
        phone.key(-7);
        at("/E:/", 1, "Books/", "Music/");
        phone.popup(45);
        at("/E:/", "Books/", "Music/");
        phone.key(-7);
        at("/", 1, "C:/", "E:/");
        // At the root neither -7 nor command 45 moves anywhere.
        phone.key(-7);
        phone.popup(45);
        at("/", "C:/", "E:/");
        // Popup command 46 leaves the browser for the folder list, still empty since nothing was
        // added.
        phone.popup(46);
        assertEquals(102, phone.app.menu.state);
        assertEquals(Arrays.asList(), phone.rows());
    }

    /** StringUtils branches no job reaches: a path with fewer than 4 '/', a name with two dots, an empty path,
     *  durations from an hour on. */
    @Test
    public void pathHelpers() {
        assertEquals("/E:/Music/", StringUtils.topLevelEntry("/E:/Music/"));
        assertEquals("x.tar", StringUtils.getFileBaseName("/E:/x.tar.gz"));
        assertNull(StringUtils.getFileBaseName(""));
        assertEquals("59:59", StringUtils.formatDuration(3599));
        // From 3600 s on, hours are shown as a third field.
        assertEquals("01:00:00", StringUtils.formatDuration(3600));
        // 36125 s is 10 h (36000 s) plus 2 min (120 s) plus 5 s.
        assertEquals("10:02:05", StringUtils.formatDuration(36125));
    }

    /** The browser's list (folders first, then files of the types, sorted, any case), the library scan (all levels,
     *  a folder with no sound files gives null), and a path that is no file URL. */
    @Test
    public void fileScanner() throws Exception {
        start("/E:/Music/Zeta/");
        for (String f : new String[] {"b.wav", "A.MP3", "notes.txt", "list.m3u", "Rock/c.wav", "Rock/Deep/d.wav"}) {
            phone.wav("/E:/Music/" + f, 10);
        }
        // Only the first level is listed: folders first, even the empty Zeta/, then files of the
        // types, sorted without regard to case, so A.MP3 comes before b.wav; notes.txt is left
        // out.
        assertEquals(Arrays.asList("Rock/", "Zeta/", "A.MP3", "b.wav", "list.m3u"),
                Arrays.asList(FileScanner.listFiles("/E:/Music/", true, MediaFile.extensions, false, true)));
        // The scan goes through every level and its order is not fixed, hence the sort; list.m3u
        // is found here, though Library.addTrack turns .m3u paths away.
        String[] found = new FileScanner().scanFiles("/E:/Music/", MediaFile.extensions);
        Arrays.sort(found);
        assertEquals(Arrays.asList("/E:/Music/A.MP3", "/E:/Music/Rock/Deep/d.wav", "/E:/Music/Rock/c.wav",
                "/E:/Music/b.wav", "/E:/Music/list.m3u"), Arrays.asList(found));
        assertNull(new FileScanner().scanFiles("/E:/Music/Zeta/", MediaFile.extensions));
        // A path that is no file URL gives 2; Library.addTrack accepts a file only when the result
        // is 1.
        assertEquals(2, FileScanner.checkExists("bad"));
    }
}
