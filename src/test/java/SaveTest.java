/*
 * Checks that SaveManager writes settings, playback progress and the library out and reads them
 * back unchanged. job19 compares the app's state before and after an emulated restart. The record
 * test saves each setting alone, checks the exact bytes of KD_MAIN record 1 and loads them over
 * opposite values. It then round-trips record 2 between two PlaylistPlayers and KD_LIB into a
 * fresh Library.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class SaveTest {
    @Rule
    public final Emulator phone = new Emulator();

    /** What the library, the lists and the queue hold. */
    private String state() {
        // Of the lists, only playlist 0 and smart playlist 0 have their tracks included, next to
        // the queue items and position.
        Library lib = phone.app.library;
        PlaylistPlayer q = phone.app.playlistPlayer;
        return Arrays.toString(lib.getFolders()) + Arrays.toString(lib.getAllTracks()) + Arrays.toString(lib.getArtists())
                + Arrays.toString(lib.getPlaylistNames()) + Arrays.toString(lib.getPlaylistTracks(0))
                + Arrays.toString(lib.getSmartPlaylistNames()) + Arrays.toString(lib.getSmartPlaylistTracks(0))
                + q.playlist.items + q.currentIndex;
    }

    @Test
    public void job19_saveAndRestore() throws Exception {
        // MIDI: the queue must not move by itself between the two looks
        Library lib = phone.library("Abba - Waterloo.mid", "Kino - Gruppa krovi.mid", "Kino - Zvezda.mid");
        lib.createPlaylist("Mix");
        lib.addToPlaylist(0, new int[] {2, 0});
        lib.createSmartPlaylist("Kino");
        // Group 0 starts a new group; field 0 with operator 1 is the artist-equals pair seen in
        // the smart playlist tests.
        lib.addCondition(0, 0, (byte) 1, (byte) 0, "kino");
        lib.setSmartPlaylistSort(0, (byte) 5);
        phone.open(3);
        phone.open(1); // plays the 2nd of all tracks: the queue, at 2
        String before = state();
        phone.restart();
        assertEquals(before, state());
    }

    private static final String[] FLAGS = {"animatedMenus", "showHints", "useExtinf", "tagsFromFileNames", "loggingEnabled",
            "resumeOnStart", "showCover"};

    private static void flags(int on, boolean value) throws Exception {
        for (int i = 0; i < FLAGS.length; i++) {
            // Flag number on gets value and every other flag the opposite: flags(2, true) sets
            // only useExtinf, flags(2, false) all but useExtinf.
            PlayerMain.class.getField(FLAGS[i]).setBoolean(null, (i == on) == value);
        }
        // flags(2, true) gives seekStep 2 and clockOffset 18; flags(-1, true) clears every flag
        // with seekStep 0 and clockOffset 15; value false gives 9 for both.
        PlayerMain.seekStep = (byte) (value ? Math.max(on, 0) : 9);
        PlayerMain.clockOffset = (byte) (value ? 16 + on : 9);
    }

    /** Every table of the library, the lists and the smart playlists' conditions. */
    private static String dump(Library lib, Playlist queue) {
        StringBuilder b = new StringBuilder("" + lib.titles + lib.artists + lib.albums + lib.genres + lib.durations
                + lib.artistIndexes + lib.paths + lib.albumIndexes + lib.genreIndexes + queue.items);
        // Each list adds its name and items; each smart playlist its result name, sort mode and,
        // per group, operators, fields and values.
        for (Object p : lib.playlists) b.append(((Playlist) p).name).append(((Playlist) p).items);
        for (Object n : lib.smartPlaylists) {
            SmartPlaylist s = (SmartPlaylist) n;
            b.append(s.result.name).append(s.sortMode);
            for (Object g : s.groups) b.append(((ConditionGroup) g).operators).append(((ConditionGroup) g).fields).append(((ConditionGroup) g).values);
        }
        return b.toString();
    }

    @Test
    public void saveManagerRecordsRoundTrip() throws Exception {
        phone.start();
        SaveManager r = new SaveManager();
        // KD_MAIN rec 1: one byte per setting, in the PlayerMain table's order
        for (int k = 0; k < FLAGS.length; k++) {
            flags(k, true);
            r.saveMainState();
            byte[] rec = new byte[9];
            // Byte 0 is animatedMenus, byte 1 seekStep, bytes 2 to 7 the other six flags, byte 8
            // clockOffset; for k = 3 the record is [0, 3, 0, 0, 1, 0, 0, 0, 19].
            rec[(k == 0 ? 0 : k + 1)] = 1;
            rec[1] = (byte) k;
            rec[8] = (byte) (16 + k);
            assertArrayEquals(rec, r.readRecord(1, "KD_MAIN"));
            // Opposite values go in before loading, so any field the load leaves untouched fails
            // the check below.
            flags(k, false);
            r.loadMainState();
            for (int i = 0; i < FLAGS.length; i++) assertEquals(FLAGS[i], i == k, PlayerMain.class.getField(FLAGS[i]).getBoolean(null));
            assertEquals(k + " " + (16 + k), PlayerMain.seekStep + " " + PlayerMain.clockOffset);
        }
        flags(-1, true);
        // KD_MAIN rec 2: player screen shown, queue position, shuffle, repeat, volume
        PlaylistPlayer p = new PlaylistPlayer(phone.app);
        p.setQueue(new int[] {7, 8, 9});
        p.currentIndex = 3;
        p.setShuffle(true);
        p.setPlayMode((byte) 2);
        p.volumeLevel = 6;
        r.saveProgress(p, true);
        PlaylistPlayer q = new PlaylistPlayer(phone.app);
        q.setQueue(new int[] {7, 8, 9});
        // Cleared first so the assert shows the load set it from the true passed to saveProgress.
        PlayerMain.startOnPlayer = false;
        r.loadProgress(q);
        // setPlayMode(2) reads back as repeatMode 2, and the 1-based position 3 survives.
        assertEquals("true 3 true 2 6", PlayerMain.startOnPlayer + " " + q.currentIndex + " " + q.shuffle + " " + q.repeatMode + " " + q.volumeLevel);
        // KD_LIB: tracks, the queue, playlists (one empty), smart playlists (one lost its first group, one has a group with no condition)
        Library lib = new Library();
        // The data mixes Cyrillic text, an empty title and one name shared by album and genre.
        lib.titles.addAll(Arrays.asList("Группа крови", "", "Pachka"));
        lib.artists.addAll(Arrays.asList("Кино", "ABBA"));
        lib.albums.add("Gold");
        lib.genres.add("Gold");
        lib.paths.addAll(Arrays.asList("/E:/a.mp3", "/E:/b.wav", "/E:/c.mid"));
        for (int i = 0; i < 3; i++) {
            lib.durations.add(100 * i + 5);
            lib.artistIndexes.add(i % 2);
            // albumIndexes run -1, 0, 1 and genreIndexes 1, 0, -1, so negative indexes must be
            // stored too.
            lib.albumIndexes.add(i - 1);
            lib.genreIndexes.add(1 - i);
        }
        Playlist queue = new Playlist();
        queue.items.addAll(Arrays.asList(2, 0));
        lib.createPlaylist("Один");
        lib.addToPlaylist(0, new int[] {1, 2});
        lib.createPlaylist("empty");
        lib.createSmartPlaylist("A");
        lib.setSmartPlaylistSort(0, (byte) 2);
        lib.addCondition(0, 0, (byte) 1, (byte) 0, "кино");
        lib.addCondition(0, 1, (byte) 0, (byte) 3, "100");
        // Group 0 again starts a new group: A ends with its artist and duration conditions in
        // group 1 and the file types in group 2.
        lib.addCondition(0, 0, (byte) 0, (byte) 4, ".mp3;.wav");
        lib.createSmartPlaylist("B");
        lib.addCondition(1, 0, (byte) 0, (byte) 2, "x");
        lib.addCondition(1, 0, (byte) 2, (byte) 1, "");
        // B's first group held one condition; removing it drops the group, leaving only the album
        // condition.
        lib.removeCondition(1, 0, 0);
        lib.createSmartPlaylist("C");
        lib.getSmartPlaylist(2).groups.addElement(new ConditionGroup()); // a group with no condition
        lib.addCondition(2, 0, (byte) 2, (byte) 2, "y");
        String before = dump(lib, queue);
        phone.app.library = lib;
        phone.app.playlistPlayer.playlist = queue;
        // saveLibrary reads both the library and the queue from phone.app, so both are put there
        // first; the fresh Library must then be rebuilt table by table.
        r.saveLibrary(phone.app);
        phone.app.library = new Library();
        r.loadLibrary(phone.app);
        assertEquals(before, dump(phone.app.library, phone.app.playlistPlayer.playlist));
    }
}
