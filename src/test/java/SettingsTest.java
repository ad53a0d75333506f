/*
 * Covers skins, the options forms and the string table. Test skins copy the default .kds with one
 * colour changed, so a loaded skin shows in the menu screen's captionColor. job16 picks skins
 * through the menu and restarts, while the last skin test calls SkinLoader directly to see which
 * errors reset to the default and which keep the current skin. job17 sets options in the forms and
 * checks their effect on scanning, cover art, the clock, .m3u import and a restart.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Rule;
import org.junit.Test;

public class SettingsTest {
    @Rule
    public final Emulator phone = new Emulator();

    /** Writes /E:/name.kds (the default skin, message box colour r,g,b; extra text after it) and the .kdi. */
    private void skin(String name, String rgb, String extra, boolean kdi) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the file's other bytes are written
        // out unchanged.
        String kds = new String(Files.readAllBytes(Paths.get("src/main/resources/skin/default.kds")), "ISO-8859-1");
        phone.write("/E:/" + name + ".kds",
                (kds.replace("menu_msg_bkgnd 205,95,25", "menu_msg_bkgnd " + rgb) + extra).getBytes("ISO-8859-1"));
        // Without the .kdi, loading reports "Files not exists", as the last skin test shows.
        if (kdi) Files.copy(Paths.get("src/main/resources/skin/default.kdi"), phone.file("/E:/" + name + ".kdi").toPath());
    }

    private String box() {
        return Arrays.toString(phone.app.menuScreen.captionColor);
    }

    /** Skins, state 103: the browser row of /E:/name.kds. */
    private void pick(String name) throws Exception {
        phone.open(0);
        // Steps into E:/ only when that row is listed, then opens the named file.
        if (phone.rows().contains("E:/")) phone.open(phone.rows().indexOf("E:/"));
        phone.open(phone.rows().indexOf(name + ".kds"));
    }

    @Test
    public void job16_skins() throws Exception {
        skin("blue", "10,20,30", "", true);
        skin("bad", "1,1,1", "", true);
        // bad.kds is replaced while its .kdi stays.
        phone.write("/E:/bad.kds", "kd-skin <border 1,2,3>".getBytes()); // no signature
        phone.start();
        assertEquals("[205, 95, 25]", box());
        phone.popup(22);
        phone.open(0);
        // The star marks the skin in use.
        assertEquals(Arrays.asList("Load skin", "-", "* Default skin"), phone.rows());
        pick("blue");
        assertEquals("[10, 20, 30]", box());
        assertEquals(Arrays.asList("Load skin", "-", "Default skin", "* blue"), phone.rows());
        phone.restart();
        assertEquals("blue", phone.app.currentPath);
        assertEquals("[10, 20, 30]", box());
        phone.popup(22);
        phone.open(0);
        // Row 2 is Default skin; the switch is waited for until currentPath clears, then the
        // emulator is left idle.
        phone.open(2);
        phone.waitFor(() -> phone.app.currentPath == null);
        phone.idle();
        assertEquals("[205, 95, 25]", box());
        assertEquals(Arrays.asList("Load skin", "-", "* Default skin"), phone.rows());
        pick("blue");
        // The bad file fails after blue was loaded, yet the app ends on the default skin rather
        // than blue.
        pick("bad");
        phone.alert();
        assertEquals(StringTable.strings[57], ((Alert) phone.shown()).getTitle());
        assertEquals(StringTable.strings[130] + "\nException: Invalid fileformat", phone.dismiss());
        assertNull(phone.app.currentPath);
        assertEquals("[205, 95, 25]", box());
        phone.restart();
        // The default chosen after the failure is also what a restart loads.
        assertEquals("[205, 95, 25]", box());
    }

    @Test
    public void job17_options() throws Exception {
        phone.mid("/E:/Music/Kino - Zvezda.mid"); // played: MIDI, which does not end by itself
        // Type 1 is TYPE_INT_RGB; the picture is written as Folder.jpg beside the track.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(8, 8, 1);
        red.getGraphics().fillRect(0, 0, 8, 8);
        javax.imageio.ImageIO.write(red, "jpg", phone.file("/E:/Music/Folder.jpg"));
        phone.wav("/E:/Other/Abba.wav", 100);
        // The list sits in /E:/ and names its track relative to that folder with a backslash.
        phone.write("/E:/list.m3u", "#EXTM3U\r\n#EXTINF:77,Abba - Waterloo\r\nOther\\Abba.wav\r\n".getBytes());
        phone.start();
        phone.popup(23);
        phone.open(0);
        InterfaceForm ui = (InterfaceForm) phone.shown();
        ui.effectsChoice.setSelectedIndex(0, false);
        ui.generalChoice.setSelectedIndex(1, true);
        ui.generalChoice.setSelectedIndex(2, false);
        ui.timeChoice.setSelectedIndex(3, true);
        phone.fire(null, 74);
        phone.open(1);
        PlaybackForm play = (PlaybackForm) phone.shown();
        play.optionsChoice.setSelectedIndex(1, true);
        play.seekStepChoice.setSelectedIndex(3, true);
        phone.fire(null, 74);
        phone.key(-7);
        phone.music();
        // With tagsFromFileNames off, as the final assert confirms, the scan finds no artists and
        // the title keeps the whole file name.
        assertNull(phone.app.library.getArtists());
        phone.open(3);
        assertEquals(Arrays.asList("Kino - Zvezda"), phone.rows());
        phone.open(0);
        Field cover = BackgroundImage.class.getDeclaredField("scaledCover");
        cover.setAccessible(true);
        // scaledCover is private, so it is read by reflection; the wait ends once a cover has been
        // scaled for the playing track.
        phone.waitFor(() -> cover.get(phone.app.playerScreen.albumArt) != null);
        String clock = StringUtils.formatClock((byte) 3);
        phone.popup(36);
        // The clock is formatted before and after the screen change and the label may match
        // either, so a minute turning over in between does not fail the test.
        assertTrue(Arrays.asList(clock, StringUtils.formatClock((byte) 3)).contains(Emulator.text(phone.app.menuScreen.topRightLabel)));
        phone.open(6);
        phone.open(1);
        phone.open(phone.rows().indexOf("list.m3u"));
        phone.fire(null, 86);
        phone.reach(8);
        // useExtinf is on, so the row shows the #EXTINF title after " - ".
        assertEquals(Arrays.asList("Waterloo"), phone.rows());
        phone.restart();
        assertEquals("false true false 3 true 3", PlayerMain.animatedMenus + " " + PlayerMain.useExtinf + " "
                + PlayerMain.tagsFromFileNames + " " + PlayerMain.clockOffset + " " + PlayerMain.showCover + " " + PlayerMain.seekStep);
    }

    @Test
    public void skinErrorsFallBackOrKeepTheSkin() throws Exception {
        phone.start();
        skin("blue", "10,20,30", "", true);
        skin("tag", "1,1,1", "<border 1,2<3>", true);
        skin("nokdi", "2,2,2", "", false);
        SkinLoader loader = new SkinLoader(phone.app);
        // loadSkin returns null on success and an error text otherwise.
        assertNull(loader.loadSkin("/E:/blue.kds", false));
        // After a malformed tag the app has no skin path and the default colour.
        assertEquals("Invalid tagformat", loader.loadSkin("/E:/tag.kds", false));
        assertNull(phone.app.currentPath);
        assertEquals("[205, 95, 25]", box());
        assertNull(loader.loadSkin("/E:/blue.kds", false));
        // A missing .kdi leaves blue loaded, path and colour alike.
        assertEquals("Files not exists", loader.loadSkin("/E:/nokdi.kds", false));
        assertEquals("blue", phone.app.currentPath);
        assertEquals("[10, 20, 30]", box());
    }

    @Test
    public void stringTableSkipsTheBomAndSplitsCrLf() {
        StringTable.load();
        // An exact "Loading skin" at index 0 shows a leading byte order mark is not kept in the
        // first string.
        assertEquals("Loading skin", StringTable.strings[0]);
        assertEquals("Disclaimer", StringTable.strings[165]);
        for (String s : StringTable.strings) {
            // No entry may be null, the "???" text, or carry a CR or LF from the CRLF line ends.
            assertTrue(s, s != null && !s.equals("???") && s.indexOf('\r') < 0 && s.indexOf('\n') < 0);
        }
    }
}
