import java.util.Vector;

public final class SmartPlaylist {
    public Playlist playlist;
    public Vector history;
    public byte selectedIndex;

    public SmartPlaylist() {
        this.playlist = new Playlist();
        this.history = new Vector();
        this.selectedIndex = (byte) -1;
    }
}
