import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PlaylistFile: the .m3u rules of GAPS.md ("File system (JSR-75) and .m3u"). */
public class M3uTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Emulator phone;
    static final String SONG = "\u041f\u0435\u0441\u043d\u044f"; // Песня

    @After
    public void stop() {
        phone.stop();
    }

    /** A phone with roots E: and F: and these short wavs. */
    void start(String... paths) throws Exception {
        phone = new Emulator(tmp.getRoot());
        new File(phone.fs, "F:").mkdirs();
        for (String p : paths) {
            phone.wav(p, 10);
        }
        phone.start();
    }

    static byte[] cp1251(String s) throws Exception {
        return s.getBytes("windows-1251");
    }

    List<String> load(Form2 lib, String m3u) {
        PlaylistFile file = new PlaylistFile();
        assertNull(file.load(lib, m3u));
        List<String> paths = new ArrayList<String>();
        for (Object id : file.playlist.items) {
            paths.add(lib.getPath((Integer) id));
        }
        return paths;
    }

    @Test
    public void readResolvesPathsAndUsesExtinfOnlyWhenSwitchedOn() throws Exception {
        start("/E:/Music/a.wav", "/E:/Music/sub/b.wav", "/E:/Other/c.wav", "/F:/d.wav", "/E:/Music/q?.wav",
                "/E:/Music/" + SONG + ".wav", "/E:/Music/e.wav");
        String m3u = "#EXTM3U\r\n#EXTINF:65,Ann - Song\r\na.wav\r\n#EXTINF:7,Solo\r\nsub\\b.wav\r\n\r\n"
                + "/Other/c.wav\r\nF:/d.wav\r\nq?.wav\r\n" + SONG + ".wav\r\ne.wav";
        Files.write(phone.file("/E:/Music/l.m3u").toPath(), cp1251(m3u));
        Files.write(phone.file("/E:/Music/bad.m3u").toPath(), cp1251(m3u.substring(9)));
        List<String> expected = Arrays.asList("/E:/Music/a.wav", "/E:/Music/sub/b.wav", "/E:/Other/c.wav",
                "/F:/d.wav", "/E:/Music/" + SONG + ".wav", "/E:/Music/e.wav");

        Form2 plain = new Form2();
        assertEquals(expected, load(plain, "/E:/Music/l.m3u"));
        assertEquals("a", plain.getTitle(0));
        assertNull(plain.getArtist(0));
        assertEquals(0, plain.getDuration(0));

        PlayerMain.splashDone = true;
        Form2 info = new Form2();
        assertEquals(expected, load(info, "/E:/Music/l.m3u"));
        assertEquals("Ann|Song|65", info.getArtist(0) + "|" + info.getTitle(0) + "|" + info.getDuration(0));
        assertEquals("null|Solo|7", info.getArtist(1) + "|" + info.getTitle(1) + "|" + info.getDuration(1));
        assertEquals("c", info.getTitle(2));

        PlaylistFile bad = new PlaylistFile();
        assertNotNull(bad.load(info, "/E:/Music/bad.m3u"));
        assertNull(bad.playlist);
    }

    @Test
    public void writeKeepsExtinfCutsTheDriveAndUsesCp1251() throws Exception {
        start("/E:/Music/a.wav", "/E:/Music/sub/b.wav", "/F:/d.wav", "/E:/Music/" + SONG + ".wav");
        Form2 lib = phone.app.library;
        Playlist pl = new Playlist();
        pl.items.addElement(lib.addTrack("/E:/Music/a.wav", true, "Ann", "Song", 65));
        pl.items.addElement(lib.addTrack("/E:/Music/sub/b.wav", true, null, "Solo", 7));
        pl.items.addElement(lib.addTrack("/F:/d.wav", true, "Ann", "Dee", 0));
        pl.items.addElement(lib.addTrack("/E:/Music/" + SONG + ".wav", true, "\u0401\u0436", SONG + "\u266a", 9));
        assertNull(new PlaylistFile().save(phone.app, "/E:/Music/out.m3u", pl));

        String cyr = new String(cp1251("\u0401\u0436 - " + SONG), "ISO-8859-1");
        String song = new String(cp1251(SONG), "ISO-8859-1");
        String expected = "#EXTM3U\r\n#EXTINF:65,Ann - Song\r\n\\Music\\a.wav\r\n#EXTINF:7,Solo\r\n\\Music\\sub\\b.wav\r\n"
                + "F:\\d.wav\r\n#EXTINF:9," + cyr + "!\r\n\\Music\\" + song + ".wav\r\n";
        // the cp1251 codes as chars, written in the platform charset (String.getBytes(), as on the phone)
        assertEquals(new String(expected.getBytes(), "ISO-8859-1"),
                new String(Files.readAllBytes(phone.file("/E:/Music/out.m3u").toPath()), "ISO-8859-1"));
    }
}
