import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3 (media folders), the file browser's moves, StringUtils' path helpers and FileScanner. */
public class BrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Emulator phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private void start(String... folders) throws Exception {
        phone = new Emulator(tmp.getRoot());
        for (String f : folders) {
            phone.file(f).mkdirs();
        }
        phone.start();
    }

    /** Options -> Media folders (state 102). */
    private void folders() throws Exception {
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
        phone.popup(153);
        at("/", "E:/");
        phone.open(0);
        at("/E:/", "Books/", "Music/", "Other/");
        phone.select(1);
        phone.popup(43);
        assertEquals(Arrays.asList("/E:/Music/"), phone.rows());
        phone.popup(153);
        phone.open(0);
        phone.select(2);
        phone.popup(43);
        assertEquals(Arrays.asList("/E:/Music/", "/E:/Other/"), phone.rows());

        phone.open(0);
        at("/", "E:/");
        phone.open(0);
        phone.open(0);
        at("/E:/Books/");
        phone.popup(44);
        assertEquals(Arrays.asList("/E:/Books/", "/E:/Other/"), phone.rows());
        phone.popup(67);
        assertEquals(Arrays.asList("/E:/Other/"), phone.rows());
        assertEquals(Arrays.asList("/E:/Other/"), Arrays.asList(phone.app.library.getFolders()));
    }

    private void at(String path, int selected, String... rows) {
        at(path, rows);
        assertEquals(selected, phone.app.controller.getSelectedIndex());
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
        phone.popup(45);
        at("/E:/Music/", 1, "Jazz/", "Rock/");
        phone.popup(45);
        at("/E:/Music/", "Jazz/", "Rock/");
        phone.key(-7);
        at("/E:/", 1, "Books/", "Music/");
        phone.popup(45);
        at("/E:/", "Books/", "Music/");
        phone.key(-7);
        at("/", 1, "C:/", "E:/");
        phone.key(-7);
        phone.popup(45);
        at("/", "C:/", "E:/");
        phone.popup(46);
        assertEquals(102, phone.app.menu.state);
        assertEquals(Arrays.asList(), phone.rows());
    }

    @Test
    public void pathHelpers() {
        assertEquals("/E:/Music/", StringUtils.getUrlRoot("/E:/Music/Rock/Live/"));
        assertEquals("/E:/Music/", StringUtils.getUrlRoot("/E:/Music/"));
        assertEquals("/E:/", StringUtils.getUrlRoot("/E:/"));
        assertEquals("/", StringUtils.getUrlRoot("/"));
        assertEquals("/E:/Music/Rock/", StringUtils.topLevelEntry("/E:/Music/Rock/Live/"));
        assertEquals("/E:/Music/Rock/", StringUtils.topLevelEntry("/E:/Music/Rock/"));
        assertEquals("/E:/Music/", StringUtils.topLevelEntry("/E:/Music/"));
        assertEquals("/E:/Music/", StringUtils.getParentPath("/E:/Music/a.wav"));
        assertEquals("Abba - SOS", StringUtils.getFileBaseName("/E:/Music/Abba - SOS.mid"));
        assertEquals("x.tar", StringUtils.getFileBaseName("/E:/x.tar.gz"));
        assertNull(StringUtils.getFileBaseName(""));
        assertEquals("00:00", StringUtils.formatDuration(0));
        assertEquals("00:05", StringUtils.formatDuration(5));
        assertEquals("59:59", StringUtils.formatDuration(3599));
        assertEquals("01:00:00", StringUtils.formatDuration(3600));
        assertEquals("10:02:05", StringUtils.formatDuration(36125));
    }

    @Test
    public void fileScanner() throws Exception {
        start("/E:/Music/Zeta/");
        for (String f : new String[] {"b.wav", "A.MP3", "notes.txt", "list.m3u", "Rock/c.wav", "Rock/Deep/d.wav"}) {
            phone.wav("/E:/Music/" + f, 10);
        }
        assertEquals(Arrays.asList("Rock/", "Zeta/", "A.MP3", "b.wav", "list.m3u"),
                Arrays.asList(FileScanner.listFiles("/E:/Music/", true, MediaFile.extensions, false, true)));
        assertEquals(Arrays.asList("/E:/Music/Rock/", "/E:/Music/Zeta/"),
                Arrays.asList(FileScanner.listFiles("/E:/Music/", true, null, true, true)));
        assertEquals(Arrays.asList("b.wav"), Arrays.asList(FileScanner.listFiles("/E:/Music/", false,
                new String[] {".wav"}, false, false)));
        assertNull(FileScanner.listFiles("/E:/Music/Zeta/", true, null, false, true));
        String[] found = new FileScanner().scanFiles("/E:/Music/", new String[] {".wav"});
        Arrays.sort(found);
        assertEquals(Arrays.asList("/E:/Music/Rock/Deep/d.wav", "/E:/Music/Rock/c.wav", "/E:/Music/b.wav"),
                Arrays.asList(found));
        assertEquals(6, new FileScanner().scanFiles("/E:/Music/", null).length);
        assertNull(new FileScanner().scanFiles("/E:/Music/Zeta/", MediaFile.extensions));
        assertEquals(1, FileScanner.checkExists("/E:/Music/b.wav"));
        assertEquals(0, FileScanner.checkExists("/E:/Music/x.wav"));
        assertEquals(2, FileScanner.checkExists("bad"));
        assertEquals(2, FileScanner.checkExists(null));
    }
}
