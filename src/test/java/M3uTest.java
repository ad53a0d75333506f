import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** PlaylistFile: the .m3u rules of GAPS.md ("File system (JSR-75) and .m3u"). */
public class M3uTest {
    @Rule
    public final Emulator phone = new Emulator();
    /**
     * Cyrillic file name, so both the read and the write tests go through cp1251.
     */
    private static final String SONG = "\u041f\u0435\u0441\u043d\u044f"; // Песня

    /** A phone with roots E: and F: and these short wavs. */
    private void start(String... paths) throws Exception {
        // F: is made even when no wav lies on it, so every test has the second root.
        new File(phone.fs, "F:").mkdirs();
        for (String p : paths) {
            phone.wav(p, 10);
        }
        phone.start();
    }

    private static byte[] cp1251(String s) throws Exception {
        return s.getBytes("windows-1251");
    }

    /** Paths relative to the .m3u's folder, to its drive ("/..."), on another drive ("F:/"), with '\', in cp1251;
     *  lines end in CRLF or LF, blank lines and lines with '?' skipped, the last line needs no line end; #EXTINF
     *  unused while switched off. */
    @Test
    public void readResolvesPathsAndSkipsExtinfWhenSwitchedOff() throws Exception {
        start("/E:/Music/a.wav", "/E:/Music/sub/b.wav", "/E:/Other/c.wav", "/F:/d.wav", "/E:/Music/q?.wav",
                "/E:/Music/" + SONG + ".wav", "/E:/Music/e.wav");
        // The text mixes CRLF and LF, has a blank line and ends without a line end; q?.wav exists
        // on disk and is still skipped for its '?'.
        phone.write("/E:/Music/l.m3u", cp1251("#EXTM3U\r\n#EXTINF:65,Ann - Song\r\na.wav\nsub\\b.wav\r\n\n"
                + "/Other/c.wav\r\nF:/d.wav\nq?.wav\r\n" + SONG + ".wav\r\ne.wav"));
        Library lib = new Library();
        PlaylistFile file = new PlaylistFile();
        // load returns null on success.
        assertNull(file.load(lib, "/E:/Music/l.m3u"));
        List<String> paths = new ArrayList<String>();
        for (Object id : file.playlist.items) {
            paths.add(lib.getPath((Integer) id));
        }
        assertEquals(Arrays.asList("/E:/Music/a.wav", "/E:/Music/sub/b.wav", "/E:/Other/c.wav", "/F:/d.wav",
                "/E:/Music/" + SONG + ".wav", "/E:/Music/e.wav"), paths);
        // Id 0 is a.wav; with #EXTINF off its title is the file name without ".wav", with no
        // artist and duration 0.
        assertEquals("a null 0", lib.getTitle(0) + " " + lib.getArtist(0) + " " + lib.getDuration(0));
    }

    /** #EXTINF "artist - title" kept, the .m3u's drive cut and another kept, Cyrillic in cp1251, other chars '!'. */
    @Test
    public void writeKeepsExtinfCutsTheDriveAndUsesCp1251() throws Exception {
        start("/E:/Music/a.wav", "/F:/d.wav", "/E:/Music/" + SONG + ".wav");
        Library lib = phone.app.library;
        Playlist pl = new Playlist();
        pl.items.addElement(lib.addTrack("/E:/Music/a.wav", true, "Ann", "Song", 65));
        // Duration 0: no #EXTINF line is written for this track, as the expected text shows.
        pl.items.addElement(lib.addTrack("/F:/d.wav", true, "Ann", "Dee", 0));
        // The title's last char has no cp1251 code and is written as '!'.
        pl.items.addElement(lib.addTrack("/E:/Music/" + SONG + ".wav", true, "\u0401\u0436", SONG + "\u266a", 9));
        assertNull(new PlaylistFile().save(phone.app, "/E:/Music/out.m3u", pl));

        // ISO-8859-1 maps each byte to one char, so these strings hold the cp1251 bytes one for
        // one.
        String cyr = new String(cp1251("\u0401\u0436 - " + SONG), "ISO-8859-1");
        String song = new String(cp1251(SONG), "ISO-8859-1");
        String expected = "#EXTM3U\r\n#EXTINF:65,Ann - Song\r\n\\Music\\a.wav\r\n"
                + "F:\\d.wav\r\n#EXTINF:9," + cyr + "!\r\n\\Music\\" + song + ".wav\r\n";
        // the cp1251 codes as chars, written in the platform charset (String.getBytes(), as on the phone)
        assertEquals(new String(expected.getBytes(), "ISO-8859-1"), phone.read("/E:/Music/out.m3u"));
    }
}
