/*
 * Tests smart playlists, which pick library tracks by conditions: within a group every condition
 * must hold, and a track passes if any group holds. job11 builds, edits, sorts, renames, plays and
 * deletes one through the menus and ConditionForm. The last test calls the library directly
 * through match to cover each field and operator. Fields are 0 artist, 1 album, 2 title, 3
 * duration, 4 file type; for text, operators 0, 1 and 2 mean contains, equals and does not equal.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

public class SmartPlaylistTest {
    @Rule
    public final Emulator phone = new Emulator();
    /**
     * Used only by match and the last test; job11 works on phone.app.library.
     */
    private final Library lib = new Library();

    /** Fills the condition form shown (group -1: the edit form has none) and chooses OK. */
    private void condition(int group, int field, int op, String value) throws Exception {
        ConditionForm form = (ConditionForm) phone.shown();
        // Index 0 starts a new group and k adds to group k, so the three calls below fill Group 1
        // twice and then start Group 2.
        if (group >= 0) form.groupChoice.setSelectedIndex(group, true);
        form.fieldChoice.setSelectedIndex(field, true);
        // Under MIDP, setting a choice from code does not notify the form's listener, so the
        // change is passed on by hand before the operator is picked.
        form.itemStateChanged(form.fieldChoice);
        form.operatorChoice.setSelectedIndex(op, true);
        form.valueField.setString(value);
        // The type choice is set to the value's place in MediaFile.extensions, so the value must
        // be one of its entries.
        if (field == 4) form.typeChoice.setSelectedIndex(Arrays.asList(MediaFile.extensions).indexOf(value), true);
        phone.fire(null, 74);
    }

    @Test
    public void job11_smartPlaylists() throws Exception {
        phone.library("Abba - Waterloo.wav", "Kino - Gruppa krovi.wav", "Kino - Pachka.wav", "Kino - Zvezda.wav");
        phone.open(7);
        phone.open(0);
        phone.fire("Kino", 86);
        phone.popup(108);
        condition(0, 0, 1, "KINO");
        phone.popup(108);
        condition(1, 2, 2, "Zvezda");
        phone.popup(108);
        condition(0, 4, 0, ".wav");
        // Artist equals "KINO" still matches mixed-case artists later, so text comparison ignores
        // case.
        assertEquals("Conditions Group 1: 1. Artist equals \"KINO\" 2. Title does not equal \"Zvezda\" "
                + "Group 2: 1. File type: \".wav\" Sort order (none)", phone.panel());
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
        // Removing the only condition of group 2 removes the group itself.
        phone.open(0); // removes the only condition of group 2
        assertEquals(Arrays.asList("Group 1"), phone.rows());
        phone.key(-7);
        phone.popup(118);
        phone.open(5); // reverse
        phone.key(-5); // the result
        assertEquals(8, phone.app.menu.state);
        assertEquals("Kino", Emulator.text(phone.app.menuScreen.topLeftLabel));
        List<String> rows = phone.rows();
        // Group 1 now keeps artist KINO and title not Pachka, which leaves Gruppa krovi and
        // Zvezda.
        assertEquals("[Gruppa krovi, Zvezda]", new TreeSet<>(rows).toString());
        assertTrue("reversed", id(rows.get(0)) > id(rows.get(1)));
        phone.key(-7);
        assertEquals("Smart playlist: Kino Conditions: 2 Tracks: 2 Duration: 00:00", phone.info(1));
        phone.select(1);
        phone.popup(85);
        phone.fire("Best", 86);
        assertEquals(Arrays.asList("New smart playlist", "Best"), phone.rows());
        phone.open(0);
        phone.fire("Best", 86);
        assertEquals(StringTable.strings[87], phone.dismiss());
        // Command 75 leaves the clashing name unused and the count stays 1.
        phone.fire(null, 75);
        assertEquals(1, phone.app.library.getSmartPlaylistCount());
        phone.select(1);
        phone.popup(25);
        assertSame(phone.app.playerCanvas, phone.shown());
        // Playing the smart playlist queues its tracks in the reversed order shown earlier.
        assertEquals("[" + id(rows.get(0)) + ", " + id(rows.get(1)) + "]", phone.app.playlistPlayer.playlist.items.toString());
        phone.popup(36);
        phone.open(7);
        phone.select(1);
        phone.popup(67);
        assertEquals(Arrays.asList("New smart playlist"), phone.rows());
        assertEquals(0, phone.app.library.getSmartPlaylistCount());
    }

    /** The ids a smart playlist yields: conditions as (field, op, value, group: 0 new, k = group k). */
    private String match(Object... c) {
        // Starting from no smart playlists makes the new one index 0.
        lib.smartPlaylists.removeAllElements();
        lib.createSmartPlaylist("s");
        for (int i = 0; i < c.length; i += 4) {
            // c holds field, op, value, group, while addCondition takes group, op, field, value.
            lib.addCondition(0, (Integer) c[i + 3], ((Integer) c[i + 1]).byteValue(), ((Integer) c[i]).byteValue(), (String) c[i + 2]);
        }
        return Arrays.toString(lib.getSmartPlaylistTracks(0));
    }

    /** What job 11 does not reach: Cyrillic case, the album field, "equals" is no "contains", the duration
     *  operators, file types (a list, any case), and groups ORed (a track in two groups listed once). */
    @Test
    public void ruleEvaluatorFieldsOperatorsAndGroups() {
        Emulator.track(lib, "/E:/M/a.mp3", "Кино", "Звезда по имени Солнце", "Группа крови", 285);
        Emulator.track(lib, "/E:/M/b.wav", "Kino", "Gold", "Pachka", 200);
        Emulator.track(lib, "/E:/M/C.AMR", "ABBA", "Pachka", "Waterloo", 165);
        // text: field 0 artist, 1 album, 2 title
        assertEquals("[0]", match(0, 1, "кино", 0));
        // Only track 2 has album Pachka; track 1 has it as title.
        assertEquals("[2]", match(1, 0, "PACH", 0));
        // Waterloo contains water but does not equal it.
        assertEquals("[]", match(2, 1, "water", 0));
        // duration: value < duration, equal, value > duration
        assertEquals("[0]", match(3, 0, "200", 0));
        assertEquals("[1]", match(3, 1, "200", 0));
        assertEquals("[2]", match(3, 2, "200", 0));
        // file type
        assertEquals("[0, 1]", match(4, 0, ".mp3;.wav", 0));
        assertEquals("[2]", match(4, 0, ".amr", 0));
        // a group ANDs its conditions, groups are ORed
        assertEquals("[1, 2]", match(3, 0, "180", 0, 2, 0, "a", 1, 4, 0, ".wav;.amr", 0));
    }

    private int id(String title) {
        // Returns -1 for a title not in the library.
        return phone.app.library.titles.indexOf(title);
    }
}
