import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmartPlaylistTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Emulator phone;
    private final Form2 lib = new Form2();

    @After
    public void stop() {
        if (phone != null) phone.stop();
    }

    /** The lines of the text panel (layout 1), labels marked '<'. */
    static String panel(Emulator phone) throws Exception {
        Field f = TextPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        return ((Vector<?>) f.get(phone.app.controller.valueList)).toString();
    }

    /** Fills the condition form shown (group -1: the edit form has none) and chooses OK. */
    private void condition(int group, int field, int op, String value) throws Exception {
        ConfigForm form = (ConfigForm) phone.app.display.getCurrent();
        if (group >= 0) form.countGroup.setSelectedIndex(group, true);
        form.fieldChoice.setSelectedIndex(field, true);
        form.itemStateChanged(form.fieldChoice);
        form.actionGroup.setSelectedIndex(op, true);
        form.inputField.setString(value);
        if (field == 4) form.typeChoice.setSelectedIndex(Arrays.asList(MediaFile.extensions).indexOf(value), true);
        phone.fire(74);
    }

    private void name(String s) throws Exception {
        ((TextBox) phone.app.display.getCurrent()).setString(s);
        phone.fire(86);
    }

    @Test
    public void job11_smartPlaylists() throws Exception {
        phone = new Emulator(tmp.getRoot());
        for (String t : new String[] {"Abba - Waterloo", "Kino - Gruppa krovi", "Kino - Pachka", "Kino - Zvezda"}) {
            phone.mid("/E:/Music/" + t + ".mid");
        }
        phone.start();
        phone.library("Music");
        phone.open(7);
        phone.open(0);
        name("Kino");
        phone.popup(108);
        condition(0, 0, 1, "KINO");
        phone.popup(108);
        condition(1, 2, 2, "Zvezda");
        phone.popup(108);
        condition(0, 4, 0, ".mid");
        assertEquals("[<Conditions, , <Group  1:, 1. Artist equals \"KINO\", 2. Title does not equal \"Zvezda\", "
                + "<Group  2:, 1. File type: \".mid\", <Sort order, (none)]", panel(phone));
        phone.key(-7);
        assertEquals(Arrays.asList("New smart playlist", "Kino"), phone.rows());
        phone.select(1);
        phone.popup(93);
        phone.popup(109);
        assertEquals(Arrays.asList("Group 1", "Group 2"), phone.rows());
        phone.open(0);
        phone.open(1);
        condition(-1, 2, 2, "Pachka");
        assertEquals(Arrays.asList("Artist equals \"KINO\"", "Title does not equal \"Pachka\""), phone.rows());
        phone.key(-6); // Done: back to the editor
        phone.popup(110);
        phone.open(1);
        phone.open(0); // removes the only condition of group 2
        assertEquals(Arrays.asList("Group 1"), phone.rows());
        phone.key(-7);
        phone.popup(118);
        phone.open(5); // reverse
        phone.key(-5); // the result
        assertEquals(8, phone.app.menu.state);
        assertEquals("Kino", Emulator.text(phone.app.controller.topLeftLabel));
        List<String> rows = phone.rows();
        assertEquals("[Gruppa krovi, Zvezda]", new TreeSet<>(rows).toString());
        assertTrue("reversed", id(rows.get(0)) > id(rows.get(1)));
        phone.key(-7);
        phone.select(1);
        phone.popup(24);
        assertEquals("[<Smart playlist:, Kino, <Conditions:, 2, <Tracks:, 2, <Duration:, 00:00]", panel(phone));
        phone.key(-7);
        phone.select(1);
        phone.popup(85);
        name("Best");
        assertEquals(Arrays.asList("New smart playlist", "Best"), phone.rows());
        phone.open(0);
        TextBox box = (TextBox) phone.app.display.getCurrent();
        name("Best");
        assertEquals(StringTable.strings[87], ((javax.microedition.lcdui.Alert) phone.app.display.getCurrent()).getString());
        phone.app.display.setCurrent(box);
        phone.idle();
        phone.fire(75);
        assertEquals(1, phone.app.library.getSmartPlaylistCount());
        phone.select(1);
        phone.popup(25);
        assertSame(phone.app.secondaryCanvas, phone.app.display.getCurrent());
        assertEquals("[" + id(rows.get(0)) + ", " + id(rows.get(1)) + "]", phone.app.playbackListener.playlist.items.toString());
        phone.popup(36);
        phone.open(7);
        phone.select(1);
        phone.popup(67);
        assertEquals(Arrays.asList("New smart playlist"), phone.rows());
        assertEquals(0, phone.app.library.getSmartPlaylistCount());
    }

    /** A track as the player saw it: path, then its tags. */
    private void track(String path, String artist, String album, String title, int sec) {
        lib.paths.addElement(path);
        lib.titles.addElement("");
        lib.trackIds.addElement(0);
        lib.artistIndexes.addElement(-1);
        lib.albumIndexes.addElement(-1);
        lib.genreIndexes.addElement(-1);
        lib.recordPlayed(lib.paths.size() - 1, title, artist, album, sec);
    }

    /** The ids a smart playlist yields: conditions as (field, op, value, group: 0 new, k = group k). */
    private String match(int sort, Object... c) {
        lib.nodes.removeAllElements();
        lib.createSmartPlaylist("s");
        lib.setSmartPlaylistSort(0, (byte) sort);
        for (int i = 0; i < c.length; i += 4) {
            lib.addCondition(0, (Integer) c[i + 3], ((Integer) c[i + 1]).byteValue(), ((Integer) c[i]).byteValue(), (String) c[i + 2]);
        }
        return Arrays.toString(lib.getSmartPlaylistTracks(0));
    }

    @Test
    public void ruleEvaluatorFieldsOperatorsGroupsAndSort() {
        track("/E:/M/a.mp3", "Кино", "Звезда по имени Солнце", "Группа крови", 285);
        track("/E:/M/b.wav", "Kino", "Gold", "Pachka", 200);
        track("/E:/M/C.AMR", "ABBA", "Pachka", "Waterloo", 165);
        // text: field 0 artist, 1 album, 2 title; case-insensitive, Cyrillic too
        assertEquals("[0]", match(-1, 0, 1, "кино", 0));
        assertEquals("[0, 2]", match(-1, 0, 2, "kino", 0));
        assertEquals("[2]", match(-1, 1, 0, "PACH", 0));
        assertEquals("[1]", match(-1, 2, 0, "pach", 0));
        assertEquals("[0]", match(-1, 1, 0, "ЗВЕЗДА", 0));
        assertEquals("[]", match(-1, 2, 1, "water", 0));
        assertEquals("[2]", match(-1, 2, 1, "WATERLOO", 0));
        // duration: value < duration, equal, value > duration
        assertEquals("[0]", match(-1, 3, 0, "200", 0));
        assertEquals("[1]", match(-1, 3, 1, "200", 0));
        assertEquals("[2]", match(-1, 3, 2, "200", 0));
        // file type
        assertEquals("[0, 1]", match(-1, 4, 0, ".mp3;.wav", 0));
        assertEquals("[2]", match(-1, 4, 0, ".amr", 0));
        // a group ANDs its conditions, groups are ORed
        assertEquals("[1]", match(-1, 3, 0, "180", 0, 2, 0, "a", 1));
        assertEquals("[1, 2]", match(-1, 3, 0, "180", 0, 2, 0, "a", 1, 4, 0, ".amr", 0));
        // the sort order is applied: 2 = by artist, 5 = reverse
        assertEquals("[2, 1]", match(2, 3, 0, "180", 0, 2, 0, "a", 1, 4, 0, ".amr", 0));
        assertEquals("[2, 1, 0]", match(5, 3, 2, "1000", 0));
    }

    private int id(String title) {
        return phone.app.library.titles.indexOf(title);
    }
}
