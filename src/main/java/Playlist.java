/*
 * Name plus an items Vector, created empty; ListSorter reads each item as an Integer.
 */
import java.util.Vector;

public final class Playlist {
    public String name;
    public Vector items;

    public Playlist() {
        this.items = new Vector();
    }
}
