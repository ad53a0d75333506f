/*
 * Holds a result Playlist, a groups Vector and a sortMode that starts at -1, outside ListSorter's
 * modes 0 to 5.
 */
import java.util.Vector;

public final class SmartPlaylist {
    public Playlist result;
    public Vector groups;
    public byte sortMode;

    public SmartPlaylist() {
        this.result = new Playlist();
        this.groups = new Vector();
        this.sortMode = -1;
    }
}
