import java.util.Vector;

public final class PlaylistState {
    public Playlist playlist;
    public Vector history;
    public byte selectedIndex;

    public PlaylistState() {
        this.playlist = new Playlist();
        this.history = new Vector();
        this.selectedIndex = (byte) -1;
    }
}
