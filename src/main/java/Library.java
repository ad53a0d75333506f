import java.util.Vector;

// The media library: tracks, name tables, playlists, smart playlists, folders.
// A track id is the 0-based index into the per-track vectors.
public final class Library
{
	public Vector folders; // library folders
	public Vector titles; // per track: title ("" = none)
	public Vector artists; // distinct artist names
	public Vector albums; // distinct album names
	public Vector genres; // distinct album names (third browse list)
	public Vector durations; // per track: duration in seconds
	public Vector artistIndexes; // per track -> artists (-1 = none)
	public Vector paths; // per track: path without "file://"
	public Vector albumIndexes; // per track -> albums (-1)
	public Vector genreIndexes; // per track -> genres (-1)
	public Vector playlists; // Playlist
	public Vector smartPlaylists; // SmartPlaylist (smart playlists)
	public int[] results; // ids behind the rows of the last track list
	public boolean cancelScan;

	// memory only
	private Vector favorites; // Integer ids
	private Vector favoriteNames; // display names
	private Vector recent; // Integer ids, newest first

	public Library() {
		folders = new Vector();
		titles = new Vector();
		artists = new Vector();
		albums = new Vector();
		genres = new Vector();
		durations = new Vector();
		artistIndexes = new Vector();
		paths = new Vector();
		albumIndexes = new Vector();
		genreIndexes = new Vector();
		playlists = new Vector();
		smartPlaylists = new Vector();
		favorites = new Vector();
		favoriteNames = new Vector();
		recent = new Vector();
	}

	/* tracks */

	public int getTrackCount() {
		// The count of paths is the track count. addTrack appends to every per-track vector
		// together, so all of them share the same length.
		return paths.size();
	}

	public String getPath(int id) {
		return text(paths, id);
	}

	// the title, else the file base name (list rows show it)
	public String getTitle(int id) {
		// The path is checked first, so an id out of range yields null even if a title exists at
		// that index.
		String path = getPath(id);
		if (path == null) {
			return null;
		}
		String title = text(titles, id);
		return title != null ? title : StringUtils.getFileBaseName(path);
	}

	public String getArtist(int id) {
		return text(artists, number(artistIndexes, id));
	}

	public String getAlbum(int id) {
		return text(albums, number(albumIndexes, id));
	}

	public int getDuration(int id) {
		// A missing id reads as -1 here and is counted as 0 seconds.
		return Math.max(number(durations, id), 0);
	}

	public int totalDuration(int[] ids) {
		int sum = 0;
		for (int i = 0; ids != null && i < ids.length; i++) {
			sum += getDuration(ids[i]);
		}
		return sum;
	}

	// tags the player read: keep the non-empty ones, put the track first in the recent list
	public void recordPlayed(int id, String title, String artist, String album, int sec) {
		if (getPath(id) == null) {
			return;
		}
		if (title != null && title.length() > 0) {
			// Only non-empty tags overwrite, so a play that reads no tag keeps what the scan
			// stored.
			titles.setElementAt(clean(title), id);
		}
		if (artist != null && artist.length() > 0) {
			artistIndexes.setElementAt(new Integer(nameIndex(artists, clean(artist))), id);
		}
		if (album != null && album.length() > 0) {
			albumIndexes.setElementAt(new Integer(nameIndex(albums, clean(album))), id);
			// The genre table is keyed by the album name, exactly as addTrack does it.
			genreIndexes.setElementAt(new Integer(nameIndex(genres, clean(album))), id);
		}
		if (sec > 0) {
			durations.setElementAt(new Integer(sec), id);
		}
		Integer key = new Integer(id);
		// Removing before inserting keeps each id in the recent list once, with the newest at
		// index 0.
		recent.removeElement(key);
		recent.insertElementAt(key, 0);
	}

	public int addFile(String path) {
		return addTrack(path, false, null, null, 0);
	}

	// id of a known path, else a new track (tags from #EXTINF when useInfo, else read from the file); -1 on failure
	public int addTrack(String path, boolean useInfo, String artist, String title, int sec) {
		// Paths containing '*' are refused because stored strings are joined on '*'. .m3u files
		// are never added as tracks.
		if (path == null || path.indexOf('*') != -1 || path.toLowerCase().endsWith(".m3u")) {
			return -1;
		}
		// A known path returns its existing id, so a duplicate never makes a second track.
		int id = paths.indexOf(path);
		if (id != -1) {
			return id;
		}
		// Anything other than 1 from checkExists counts as failure.
		if (FileScanner.checkExists(path) != 1) {
			return -1;
		}
		String album = null;
		if (!useInfo) {
			// tags through a player where MMAPI opens file:// itself, else from the file name
			MediaFile file = new MediaFile();
			file.load(path, PlayerMain.fileProtocolSupported);
			title = file.title;
			artist = file.artist;
			album = clean(file.album);
			sec = file.durationSeconds;
		}
		// All six per-track vectors are appended together, which keeps index = id true across
		// them.
		paths.addElement(path);
		titles.addElement(clean(title));
		artistIndexes.addElement(new Integer(nameIndex(artists, clean(artist))));
		albumIndexes.addElement(new Integer(nameIndex(albums, album)));
		genreIndexes.addElement(new Integer(nameIndex(genres, album)));
		durations.addElement(new Integer(Math.max(sec, 0)));
		return paths.size() - 1;
	}

	public int[] addFiles(String[] files) {
		Vector ids = new Vector();
		for (int i = 0; i < files.length; i++) {
			int id = addFile(files[i]);
			if (id != -1) {
				ids.addElement(new Integer(id));
			}
		}
		// Returns null rather than an empty array when no file was added.
		return ids.size() > 0 ? ids(ids) : null;
	}

	/* browse lists */

	public String[] getArtists() {
		String[] s = names(artists, artistIndexes, null);
		return s.length > 0 ? s : null;
	}

	public String[] getAlbums(String artist) {
		return names(albums, albumIndexes, artist);
	}

	public String[] getGenres() {
		String[] s = names(genres, genreIndexes, null);
		return s.length > 0 ? s : null;
	}

	public String[] artistTracks(String artist) {
		return select(artist, null, null);
	}

	public String[] albumTracks(String artist, String album) {
		return select(artist, album, null);
	}

	public String[] genreTracks(String album) {
		return select(null, null, album);
	}

	public String[] getAllTracks() {
		return select(null, null, null);
	}

	public String[] getRecent() {
		return rows(recent, false);
	}

	/* favourites */

	public String[] getFavorites() {
		// results lines up with the rows. Favourites keep insertion order and are not sorted.
		results = ids(favorites);
		String[] s = new String[favoriteNames.size()];
		favoriteNames.copyInto(s);
		return s;
	}

	public void addToFavorites(int[] ids) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			Integer key = new Integer(ids[i]);
			if (getPath(ids[i]) != null && !favorites.contains(key)) {
				favorites.addElement(key);
				// The display name is captured once. Later tag changes do not update it; only
				// renameFavorite does.
				favoriteNames.addElement(getTitle(ids[i]));
			}
		}
	}

	public void removeFavorite(int row) {
		// favorites and favoriteNames are parallel, so both lose the row, and only when the row is
		// valid.
		if (removeAt(favorites, row)) {
			favoriteNames.removeElementAt(row);
		}
	}

	public void renameFavorite(int row, String name) {
		if (row >= 0 && row < favoriteNames.size()) {
			favoriteNames.setElementAt(name, row);
		}
	}

	/* playlists */

	public int getPlaylistCount() {
		return playlists.size();
	}

	public Playlist getPlaylist(int pl) {
		return (Playlist) item(playlists, pl);
	}

	public String[] getPlaylistNames() {
		return names(false);
	}

	public boolean playlistExists(String name) {
		return find(false, name) != -1;
	}

	public boolean createPlaylist(String name) {
		// find never matches a null name, so null is never reported as taken.
		if (find(false, name) != -1) {
			return false;
		}
		Playlist p = new Playlist();
		p.name = name;
		playlists.addElement(p);
		return true;
	}

	public void addPlaylist(Playlist p) {
		if (p != null) {
			playlists.addElement(p);
		}
	}

	public byte renamePlaylist(int pl, String name) {
		return rename(false, pl, name);
	}

	public void deletePlaylist(int pl) {
		removeAt(playlists, pl);
	}

	public int[] getPlaylistTracks(int pl) {
		Playlist p = getPlaylist(pl);
		return p == null ? null : ids(p.items);
	}

	public int getPlaylistTrack(int pl, int row) {
		Playlist p = getPlaylist(pl);
		return p == null ? -1 : number(p.items, row);
	}

	public int getPlaylistSize(int pl) {
		Playlist p = getPlaylist(pl);
		return p == null ? 0 : p.items.size();
	}

	public int getPlaylistDuration(int pl) {
		return totalDuration(getPlaylistTracks(pl));
	}

	// no file path is kept for a playlist: its name
	public String getPlaylistPath(int pl) {
		Playlist p = getPlaylist(pl);
		return p == null ? null : p.name;
	}

	public void addToPlaylist(int pl, int[] ids) {
		Playlist p = getPlaylist(pl);
		for (int i = 0; p != null && ids != null && i < ids.length; i++) {
			// Ids are appended unchecked, so duplicates and unknown ids are kept.
			p.items.addElement(new Integer(ids[i]));
		}
	}

	public void removeFromPlaylist(int pl, int row) {
		Playlist p = getPlaylist(pl);
		if (p != null) {
			removeAt(p.items, row);
		}
	}

	public void clearPlaylist(int pl) {
		Playlist p = getPlaylist(pl);
		if (p != null) {
			p.items.removeAllElements();
		}
	}

	public void sortPlaylist(PlayerMain app, int pl, byte mode) {
		new ListSorter().sortList(this, getPlaylist(pl), mode, 0);
	}

	/* smart playlists */

	public int getSmartPlaylistCount() {
		return smartPlaylists.size();
	}

	public SmartPlaylist getSmartPlaylist(int sp) {
		return (SmartPlaylist) item(smartPlaylists, sp);
	}

	public String[] getSmartPlaylistNames() {
		return names(true);
	}

	public String getSmartPlaylistName(int sp) {
		SmartPlaylist s = getSmartPlaylist(sp);
		return s == null ? null : s.result.name;
	}

	public boolean createSmartPlaylist(String name) {
		if (find(true, name) != -1) {
			return false;
		}
		SmartPlaylist s = new SmartPlaylist();
		s.result.name = name;
		smartPlaylists.addElement(s);
		return true;
	}

	public byte renameSmartPlaylist(int sp, String name) {
		return rename(true, sp, name);
	}

	public void deleteSmartPlaylist(int sp) {
		removeAt(smartPlaylists, sp);
	}

	// evaluates the rules; never null
	public int[] getSmartPlaylistTracks(int sp) {
		SmartPlaylist s = getSmartPlaylist(sp);
		if (s == null) {
			return new int[0];
		}
		// The rules are evaluated again on every call, and the result list is overwritten.
		new RuleEvaluator().matchItems(this, s);
		return ids(s.result.items);
	}

	public int getSmartPlaylistDuration(int sp) {
		return totalDuration(getSmartPlaylistTracks(sp));
	}

	public int getGroupCount(int sp) {
		SmartPlaylist s = getSmartPlaylist(sp);
		return s == null ? 0 : s.groups.size();
	}

	public int getRuleCount(int sp) {
		int count = 0;
		for (int g = getGroupCount(sp) - 1; g >= 0; g--) {
			count += group(sp, g).operators.size();
		}
		return count;
	}

	public void setSmartPlaylistSort(int sp, byte mode) {
		SmartPlaylist s = getSmartPlaylist(sp);
		if (s != null) {
			s.sortMode = mode;
		}
	}

	// join 0 = a new group, k = group k-1
	public void addCondition(int sp, int join, byte op, byte field, String value) {
		SmartPlaylist s = getSmartPlaylist(sp);
		if (s == null) {
			return;
		}
		// join 0 looks up group -1 and gets null, so a new group is created. A join past the last
		// group also creates a new one.
		ConditionGroup g = group(sp, join - 1);
		if (g == null) {
			g = new ConditionGroup();
			s.groups.addElement(g);
		}
		g.operators.addElement(new Byte(op));
		g.fields.addElement(new Byte(field));
		g.values.addElement(clean(value));
	}

	public void setCondition(int sp, int group, int row, byte op, byte field, String value) {
		ConditionGroup g = group(sp, group);
		if (g != null && row >= 0 && row < g.operators.size()) {
			g.operators.setElementAt(new Byte(op), row);
			g.fields.setElementAt(new Byte(field), row);
			g.values.setElementAt(clean(value), row);
		}
	}

	// an empty group is dropped (it would match every track)
	public void removeCondition(int sp, int group, int row) {
		ConditionGroup g = group(sp, group);
		if (g != null && removeAt(g.operators, row)) {
			g.fields.removeElementAt(row);
			g.values.removeElementAt(row);
			if (g.operators.size() == 0) {
				getSmartPlaylist(sp).groups.removeElement(g);
			}
		}
	}

	/* folders */

	public String[] getFolders() {
		return strings(folders);
	}

	public void addFolder(String path) {
		if (path != null) {
			folders.addElement(path);
		}
	}

	public void setFolder(int i, String path) {
		if (path != null && i >= 0 && i < folders.size()) {
			folders.setElementAt(path, i);
		}
	}

	public void removeFolder(int i) {
		removeAt(folders, i);
	}

	// rebuilds the tracks from the folders; ids in playlists, favourites, recent and the queue follow by path
	public void rescan(PlayerMain app) {
		// cancelScan is checked between folders and between files. A cancel returns before the
		// swap, so the library is left unchanged.
		cancelScan = false;
		Vector found = new Vector();
		for (int i = 0; i < folders.size() && !cancelScan; i++) {
			String folder = (String) folders.elementAt(i);
			progress(app, 0, 1, folder);
			String[] files = new FileScanner().scanFiles(folder, MediaFile.extensions);
			for (int k = 0; files != null && k < files.length; k++) {
				found.addElement(files[k]);
			}
		}
		// Files are added to a separate Library so the current one stays intact until the swap
		// below.
		Library scan = new Library();
		int n = found.size();
		for (int i = 0; i < n && !cancelScan; i++) {
			scan.addFile((String) found.elementAt(i));
			progress(app, i + 1, n, (i + 1) + "/" + n);
		}
		if (cancelScan) {
			return;
		}

		// old id -> new id (-1 = gone)
		int[] map = new int[paths.size()];
		for (int i = 0; i < map.length; i++) {
			map[i] = scan.paths.indexOf(paths.elementAt(i));
		}
		titles = scan.titles;
		artists = scan.artists;
		albums = scan.albums;
		genres = scan.genres;
		durations = scan.durations;
		artistIndexes = scan.artistIndexes;
		paths = scan.paths;
		albumIndexes = scan.albumIndexes;
		genreIndexes = scan.genreIndexes;
		results = null;
		for (int i = 0; i < playlists.size(); i++) {
			remap(getPlaylist(i).items, map, null, 0);
		}
		remap(favorites, map, favoriteNames, 0);
		remap(recent, map, null, 0);

		// the queue: the current entry, or the next one left, stays current
		PlaylistPlayer player = app.playlistPlayer;
		// remap counts survivors among the entries before the current one. For example,
		// currentIndex 3 with the first entry gone gives kept 1, so the new currentIndex is 2.
		int current = remap(player.playlist.items, map, null, player.currentIndex - 1) + 1;
		int[] queue = ids(player.playlist.items);
		player.setQueue(queue);
		// Clamped so a removed tail cannot leave currentIndex past the queue.
		player.currentIndex = Math.min(current, queue.length);
	}

	/* helpers */

	// progress on the slider screen (state 105); a display failure must not stop the scan
	private static void progress(PlayerMain app, int done, int total, String text) {
		try {
			// The slider is scaled to 0..20, so done 5 of total 10 draws 10. Callers always pass a
			// total of at least 1.
			app.menuScreen.setSlider(done * 20 / total, 20);
			app.menuScreen.setValueText(text);
			app.menuCanvas.repaint();
		} catch (Exception e) {
		}
	}

	// rewrites the ids in v, dropping gone ones (and the matching names); returns how many of the first pos survive
	private static int remap(Vector v, int[] map, Vector names, int pos) {
		int kept = 0;
		// Walking backwards means a removal does not shift entries that are not yet visited.
		for (int i = v.size() - 1; i >= 0; i--) {
			int id = ((Integer) v.elementAt(i)).intValue();
			// Ids outside the old range are treated as gone.
			id = (id >= 0 && id < map.length) ? map[id] : -1;
			if (id == -1) {
				v.removeElementAt(i);
				if (names != null) {
					names.removeElementAt(i);
				}
			} else {
				v.setElementAt(new Integer(id), i);
				if (i < pos) {
					kept++;
				}
			}
		}
		return kept;
	}

	// rows = titles of the tracks matching every non-null filter, sorted; sets results
	private String[] select(String artist, String album, String genre) {
		Vector ids = new Vector();
		for (int i = 0, n = paths.size(); i < n; i++) {
			if ((artist == null || artist.equals(getArtist(i)))
					&& (album == null || album.equals(getAlbum(i)))
					&& (genre == null || genre.equals(text(genres, number(genreIndexes, i))))) {
				ids.addElement(new Integer(i));
			}
		}
		return rows(ids, true);
	}

	// titles of the ids as list rows; results = the ids in row order
	private String[] rows(Vector ids, boolean sort) {
		int[] id = ids(ids);
		String[] s = new String[id.length];
		for (int i = 0; i < id.length; i++) {
			s[i] = getTitle(id[i]);
		}
		results = id;
		if (sort) {
			// sortIndices sorts s in place and returns, for each row, the original index. That
			// lets results follow the sorted rows.
			int[] order = new StringSorter().sortIndices(s);
			results = new int[id.length];
			for (int i = 0; i < id.length; i++) {
				results[i] = id[order[i]];
			}
		}
		return s;
	}

	// sorted distinct names that the tracks (of artist, null = all) point to in table
	private String[] names(Vector table, Vector indexes, String artist) {
		Vector v = new Vector();
		for (int i = 0, n = paths.size(); i < n; i++) {
			String s = text(table, number(indexes, i));
			// Each name is kept once, at its first occurrence. Tracks with no name (-1) are
			// skipped.
			if (s != null && !v.contains(s) && (artist == null || artist.equals(getArtist(i)))) {
				v.addElement(s);
			}
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		// Sorts s in place; the returned permutation is not needed here.
		new StringSorter().sortIndices(s);
		return s;
	}

	private Playlist list(boolean smart, int i) {
		if (!smart) {
			return getPlaylist(i);
		}
		SmartPlaylist s = getSmartPlaylist(i);
		return s == null ? null : s.result;
	}

	private String[] names(boolean smart) {
		Vector v = new Vector();
		for (int i = 0, n = (smart ? smartPlaylists : playlists).size(); i < n; i++) {
			v.addElement(list(smart, i).name);
		}
		return strings(v);
	}

	private int find(boolean smart, String name) {
		for (int i = (smart ? smartPlaylists : playlists).size() - 1; i >= 0; i--) {
			if (name != null && name.equals(list(smart, i).name)) {
				return i;
			}
		}
		return -1;
	}

	// 0 = done, 1 = the name is taken by another list
	private byte rename(boolean smart, int i, String name) {
		int k = find(smart, name);
		// Renaming a list to its own current name is allowed.
		if (k != -1 && k != i) {
			return 1;
		}
		Playlist p = list(smart, i);
		if (p != null) {
			p.name = name;
		}
		return 0;
	}

	private ConditionGroup group(int sp, int g) {
		SmartPlaylist s = getSmartPlaylist(sp);
		return s == null ? null : (ConditionGroup) item(s.groups, g);
	}

	// index of name in table, added when new; -1 for no name
	private static int nameIndex(Vector table, String name) {
		// Empty or null names map to -1 and never enter the table.
		if (name == null || name.length() == 0) {
			return -1;
		}
		int i = table.indexOf(name);
		if (i == -1) {
			i = table.size();
			table.addElement(name);
		}
		return i;
	}

	// stored strings are joined on '*'
	private static String clean(String s) {
		// null becomes "", which text() later reads back as no value.
		return s == null ? "" : s.replace('*', '_');
	}

	private static Object item(Vector v, int i) {
		// An out-of-range index gives null instead of throwing, and the getters above rely on
		// that.
		return (i >= 0 && i < v.size()) ? v.elementAt(i) : null;
	}

	// the string at i, null when missing or empty
	private static String text(Vector v, int i) {
		String s = (String) item(v, i);
		return (s == null || s.length() == 0) ? null : s;
	}

	// the Integer at i, -1 when missing
	private static int number(Vector v, int i) {
		Object o = item(v, i);
		return o == null ? -1 : ((Integer) o).intValue();
	}

	private static boolean removeAt(Vector v, int i) {
		if (item(v, i) == null) {
			return false;
		}
		v.removeElementAt(i);
		return true;
	}

	private static int[] ids(Vector v) {
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++) {
			// Every element must be an Integer, or the cast throws.
			a[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return a;
	}

	// null when empty
	private static String[] strings(Vector v) {
		if (v.size() == 0) {
			return null;
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}
}
