import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class MenuTest {
    @Rule
    public final Emulator phone = new Emulator();
    private MenuScreen menu;

    @Before
    public void start() throws Exception {
        menu = phone.start().app.menuScreen;
    }

    /** Job 2: UP/DOWN move, FIRE opens rows 1-7 (titled as the row) and row 0 the player; the popup's 7 commands. */
    @Test
    public void job02_mainMenuAndPopup() throws Exception {
        // -2 is DOWN and -1 UP here; the list starts on row 0.
        phone.key(-2);
        assertEquals(1, menu.getSelectedIndex());
        phone.key(-1);
        assertEquals(0, menu.getSelectedIndex());
        // Row r is titled strings[8 + r], so row 3 gets strings[11]; after back (-7) the state is
        // 0 and the row stays selected.
        for (int row = 1; row < 8; row++) {
            phone.open(row);
            assertEquals(row, phone.app.menu.state);
            assertEquals(StringTable.strings[8 + row], Emulator.text(menu.topLeftLabel));
            phone.key(-7);
            assertEquals(0, phone.app.menu.state);
            assertEquals(row, menu.getSelectedIndex());
        }
        phone.open(0);
        assertSame(phone.app.playerCanvas, phone.shown());
        phone.app.frameCounter = 127; // as a minute on the player screen (a tick each 500 ms) leaves it
        // Waits for a tick, so the test goes on only once the player screen has run.
        phone.waitFor(() -> phone.app.frameCounter != 127);
        phone.key('0');
        assertSame(phone.app.menuCanvas, phone.shown());
        // Cleared first, so the wait sees text set after the return to the menu, not the old
        // clock.
        menu.topRightLabel.setText("");
        phone.waitFor(() -> Emulator.text(menu.topRightLabel).contains(":")); // the clock goes on at once
        phone.key(-6);
        List<String> popup = new ArrayList<String>();
        // Reads each popup command, moving down one at a time; the count check below rules out
        // more than 7.
        for (int i = 0; i < 7; i++) {
            popup.add(phone.app.commandBar.getSelectedCommand().getLabel());
            phone.key(-2);
        }
        assertEquals(Arrays.asList("Minimise", "Now playing", "Settings", "Update library", "Options", "Help", "Exit"),
                popup);
        assertEquals(7, phone.app.commandBar.getCommandCount());
    }

    /** MenuScreen/CommandBar keys: wrap at both ends, held keys, popup open/cancel/OK, LEFT back, RIGHT on " >", '0'. */
    @Test
    public void menuKeys() throws Exception {
        CommandBar bar = phone.app.commandBar;
        phone.key(-1);
        // UP on row 0 wraps to the last row, 7; DOWN there wraps back to 0.
        assertEquals(7, menu.getSelectedIndex());
        phone.key(-2);
        assertEquals(0, menu.getSelectedIndex());
        // Held for 2 repeats it moves three rows: 0 to 3.
        phone.hold(-2, 2);
        assertEquals(3, menu.getSelectedIndex());
        phone.key(-6); // popup: soft keys become -/OK/Cancel, UP/DOWN move the popup, not the list
        assertTrue(menu.menuActive);
        assertEquals(Arrays.asList("", "Select", "Back"), softKeys());
        phone.key(-1);
        assertEquals("Exit", bar.getSelectedCommand().getLabel());
        phone.key(-7); // cancel
        assertFalse(menu.menuActive);
        assertEquals(Arrays.asList("Menu", "Select", ""), softKeys());
        assertEquals(3, menu.getSelectedIndex());
        phone.key(-6);
        assertEquals("Minimise", bar.getSelectedCommand().getLabel());
        // From "Minimise", UP wraps to "Exit", then goes to "Help", then "Options".
        phone.key(-1);
        phone.key(-1);
        phone.key(-1); // Options
        phone.key(-5);
        assertFalse(menu.menuActive);
        assertEquals(101, phone.app.menu.state);
        phone.key(-3); // LEFT = back
        assertEquals(0, phone.app.menu.state);
        phone.key(-4); // RIGHT on row 0 (not marked " >"): nothing
        assertEquals(0, phone.app.menu.state);
        phone.key(-2);
        phone.key(-4);
        assertEquals(1, phone.app.menu.state);
        phone.key('0');
        assertSame(phone.app.playerCanvas, phone.shown());
    }

    /** Job 18: "Help" in the menu popup and the player popup shows text2 / text1, then text3-5 under their labels;
     *  "About" in the player popup shows the version; back returns where it came from. */
    @Test
    public void job18_helpAndAbout() throws Exception {
        phone.popup(20);
        assertEquals(125, phone.app.menu.state);
        assertEquals("Help", Emulator.text(menu.topLeftLabel));
        String shown = phone.panel();
        for (int k = 2; k <= 5; k++) {
            // k = 2..5 gives labels strings[162]..strings[165] with text2..text5.
            assertTrue(k + "", shown.contains(StringTable.strings[160 + k] + ": " + resource(k)));
        }
        phone.key(-7);
        assertEquals(0, phone.app.menu.state);
        phone.key('0');
        phone.popup(20);
        // From the player popup the panel begins with text1 under strings[161].
        assertTrue(phone.panel().startsWith(StringTable.strings[161] + ": " + resource(1)));
        phone.key(-7);
        assertSame(phone.app.playerCanvas, phone.shown());
        phone.popup(19);
        assertEquals(125, phone.app.menu.state);
        assertTrue(phone.panel().contains(StringTable.strings[62] + " 0.8.1"));
    }

    private List<String> softKeys() throws Exception {
        return Arrays.asList(Emulator.text(menu.bottomLeftLabel), Emulator.text(menu.bottomCenterLabel),
                Emulator.text(menu.bottomRightLabel));
    }

    /**
     * Drops the first 3 bytes (a UTF-8 byte order mark) and turns whitespace runs into one space,
     * so line breaks in the file match the panel text.
     */
    private String resource(int k) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(getClass().getResource("/lang/text" + k + ".lng").toURI()));
        return new String(b, 3, b.length - 3, "UTF-8").replaceAll("\\s+", " ").trim();
    }
}
