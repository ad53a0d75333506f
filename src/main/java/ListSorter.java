/*
 * Reorders a playlist's items, which hold Integer library indices, and returns the new position of
 * the previously selected item. Modes 0 to 3 sort by a text key taken from the library (title,
 * album, artist, file base name), mode 4 shuffles and mode 5 reverses; shuffle and reverse work in
 * place, while sorting swaps in a new Vector.
 */
import java.util.Random;
import java.util.Vector;

public final class ListSorter {
    /**
     * Null playlists and lists of fewer than two items come back with the selection untouched; a
     * negative selection is treated as 0.
     */
    public final int sortList(Library library, Playlist playlist, byte sortMode, int selection) {
        int i = selection;
        if (playlist == null) {
            return i;
        }
        if (playlist.items.size() < 2) {
            return i;
        }
        if (i < 0) {
            i = 0;
        }
        String[] keys;
        int i2;
        Vector vector;
        if (sortMode == 5) {
            i = reverseList(playlist.items, i);
        } else if (sortMode == 4) {
            i = shuffleList(playlist.items, i);
        } else {
            int size = playlist.items.size();
            keys = new String[size];
            if (sortMode == 3) {
                for (i2 = 0; i2 < size; i2++) {
                    keys[i2] = StringUtils.getFileBaseName(library.getPath(((Integer) playlist.items.elementAt(i2)).intValue()));
                }
            } else if (sortMode == 2) {
                for (i2 = 0; i2 < size; i2++) {
                    keys[i2] = library.getArtist(((Integer) playlist.items.elementAt(i2)).intValue());
                }
            } else if (sortMode == 1) {
                for (i2 = 0; i2 < size; i2++) {
                    keys[i2] = library.getAlbum(((Integer) playlist.items.elementAt(i2)).intValue());
                }
            } else if (sortMode == 0) {
                for (i2 = 0; i2 < size; i2++) {
                    keys[i2] = library.getTitle(((Integer) playlist.items.elementAt(i2)).intValue());
                }
            }
            // sortedIndices[k] is the old position of the item that ends at k, so the loop copies
            // items in that order and records the k whose old position was the selection; with {2,
            // 0, 1} and selection 0 the result is 1.
            int[] sortedIndices = new StringSorter().sortIndices(keys);
            vector = new Vector();
            i2 = i;
            for (int i3 = 0; i3 < size; i3++) {
                vector.addElement(playlist.items.elementAt(sortedIndices[i3]));
                if (sortedIndices[i3] == i) {
                    i2 = i3;
                }
            }
            i = i2;
            // Only playlist.items is repointed; the old Vector keeps its order.
            playlist.items = null;
            playlist.items = vector;
        }
        if (i < 0) {
            return 0;
        }
        return i;
    }

    /**
     * Swaps ends inward, so position s moves to n - 1 - s: with 5 items, 1 becomes 3.
     */
    private static int reverseList(Vector items, int selection) {
        int newFocusId = selection;
        if (items == null) {
            return newFocusId;
        }
        int itemCount = items.size();
        int rightPos = itemCount - 1;
        int leftPos = 0;
        while (leftPos < rightPos) {
            Object leftItem = items.elementAt(leftPos);
            items.setElementAt(items.elementAt(rightPos), leftPos);
            items.setElementAt(leftItem, rightPos);
            leftPos++;
            rightPos--;
        }
        return itemCount - selection - 1;
    }

    private static int shuffleList(Vector items, int selection) {
        int newSelection = selection;
        int n = items.size();
        int id = 0;
        Random sysRandom = new Random();
        for (int i2 = 0; i2 < n; i2++) {
            // The remainder of a negative nextInt is negative, so flipping the sign keeps id in 0
            // to n - 1.
            id = sysRandom.nextInt() % n;
            if (id < 0) {
                id *= -1;
            }
            Object tmp = items.elementAt(i2);
            items.setElementAt(items.elementAt(id), i2);
            items.setElementAt(tmp, id);
            // keep track of where the selected item moved to
            if (i2 == newSelection) {
                newSelection = id;
            } else if (id == newSelection) {
                newSelection = i2;
            }
        }
        return newSelection;
    }
}
