import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class is responsible for playing the tracks from the playlist.
 * It interfaces with the JSR-135 APIs.
 */
public final class PlaylistPlayer implements Runnable, PlayerListener {

    public PlayerMain owner;

    /**
     * The current playlist.
     */
    public Playlist playlist;

    /**
     * Index of current track in playlist.
     */
    public int currentIndex;

    /**
     * Current track's playback position in seconds.
     */
    public int position;

    /**
     * Current track's duration in seconds.
     */
    public int duration;

    /**
     * Encoded duration time in MM:SS format.
     */
    public String durationText;

    /**
     * The JSR-135 player.
     */
    public Player player;

    /**
     * Volume control
     */
    public VolumeControl volumeControl;

    /**
     * Repeat mode.
     */
    public byte repeatMode;

    /**
     * Shuffle mode.
     */
    public boolean shuffle;
    /**
     * Position within shuffleOrder, 0-based. shuffleOrder holds 1-based playlist indices as
     * Integer and is null before the first reshuffle and after shuffle is turned off.
     */
    public int shuffleIndex;
    public Vector shuffleOrder;

    /**
     * Seconds offset at which to play.
     */
    private int seekSeconds;

    /**
     * Base name of the current track's file.
     */
    public String trackName;

    /**
     * Artist and other metadata.
     */
    public String artist;
    public String title;
    public String album;

    /**
     * Loading state flags.
     */
    private boolean busy;
    /**
     * When set, run() starts playback once the track has loaded; it is cleared after use and on
     * any failure.
     */
    private boolean playOnLoad;

    /**
     * Volume level (0 to 10).
     */
    public byte volumeLevel;

    // Initial scrub step for each speed setting, in microseconds
    public final int[] seekSteps =
            {
                    1000000, 3 * 1000000, 5 * 1000000, 10 * 1000000, 20 * 1000000};

    // Maximum scrub step for each speed setting, in microseconds
    public final int[] seekLimits = {
            20 * 1000000, 60 * 1000000, 5 * 1000000, 10 * 1000000, 20 * 1000000};

    // True while scrubbing
    public boolean scrubbing = false;

    // Are we scrubbing forward?
    private boolean scrubForward = false;

    // Was playback running at the begin of scrubbing?
    private boolean wasPlaying = false;

    // Playback position used when scrubbing
    private long scrubPosition;

    // Maximum playback position for current file
    private long scrubMax;

    /**
     * Defaults match speed setting 0 until startSeek reads the configured speed.
     */
    private int scrubLimit = this.seekLimits[0];

    private long scrubStep = this.seekSteps[0];

    /**
     * Creates a new playlist player.
     *
     * @param pw The PlayerMain wrapper class.
     */
    public PlaylistPlayer(PlayerMain pw) {

        owner = pw;

        busy = false;
        playOnLoad = false;
        seekSeconds = -1;

        volumeLevel = 10;

        playlist = new Playlist();

        reset(true);

        shuffleIndex = 0;
        shuffleOrder = null;
    }

    /**
     * Loads the requested track in the playlist.
     */
    public void run() {
        String path, error;
        int id;

        // play() has already set this flag; run() keeps it set until loading ends, so further
        // requests are refused meanwhile.
        busy = true;

        // Get the path of the track to play
        try {
            // currentIndex is 1-based; an index of 0 or past the end throws here and is reported
            // through the alert below.
            id = ((Integer) playlist.items.elementAt(currentIndex - 1)).intValue();
            path = owner.library.getPath(id);
            // Move the shuffle position to this track
            moveToShuffleIndex(currentIndex);
        } catch (Exception ex) {
            owner.showAlert(StringTable.strings[28], StringTable.strings[29] +
                    "\nException: " + ex.getMessage(), AlertType.ERROR);
            busy = false;
            // Don't try to play one that fails ...
            playOnLoad = false;
            return;
        }
        // Load the file
        error = loadTrack(path);
        if (PlayerMain.showCover) {
            owner.playerScreen.albumArt.setFolder(StringUtils.getParentPath(path));
        } else
            owner.playerScreen.albumArt.clearCover();

        // Apply current master volume
        applyVolume();

        if (error == null) {

            // Add the track to the recent files list
            owner.library.recordPlayed(id, title, artist, album, duration);

            /*
             * If we need to set the file to a certain playback position, do it
             * now. In order to do so, we set the position while muted, wait
             * briefly and stop the player.
             */
            if (seekSeconds != -1 && (volumeControl != null)) {
                // The position is set while muted and the player is stopped again, so the seek
                // makes no sound. The player is left prefetched at the offset. The mute is lifted
                // even when the seek throws.
                volumeControl.setMute(true);
                try {
                    // The seconds are widened to long before scaling to the microseconds
                    // setMediaTime expects; in int, anything from 2148 s up would overflow, since
                    // 2148 * 1000000 exceeds 2147483647.
                    player.setMediaTime(((long) seekSeconds) * 1000000);
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                    player.stop();
                } catch (Exception ex) {
                }
                volumeControl.setMute(false);
            }
            // This is time to play ...
            if (playOnLoad) {
                // player is non-null after a successful load, so this starts playback rather than
                // starting another load.
                togglePause();
                playOnLoad = false;
            }
        } else {
            // Don't try to play one that fails ...
            playOnLoad = false;
            // Something went wrong during loading ...
            owner.showAlert(StringTable.strings[28], StringTable.strings[29] +
                    "\n" + error, AlertType.ERROR);
        }

        busy = false;
        // Cleared on every path that reaches here, so a later play() without playAt starts from
        // the beginning.
        seekSeconds = -1;
    }

    /**
     * Loads a track into the player.
     *
     * @param path Absolute path of track
     * @return Null If track was loaded properly, description of error otherwise
     */
    private String loadTrack(String path) {
        String result = null;

        // Do a complete reset first
        reset(false);

        // Indicate that we're trying to load a track
        busy = true;

        // A null path is not reported as an error, and player stays null after the reset above.
        if (path == null)
            return result;

        try {
            /*
             * Create the player for the requested file, either directly from
             * the file URI or from an InputStream of the file.
             */
            if (PlayerMain.fileProtocolSupported) {
                // Otherwise the file is opened through FileConnection and the player is fed an
                // InputStream with a MIME type derived from the path.
                player = Manager.createPlayer("file://" + path);
            } else {
                FileConnection fc = null;

                fc = (FileConnection) Connector.open("file://" + path, Connector.READ);

                try {
                    if (fc != null) {
                        player = Manager.createPlayer(fc.openInputStream(), MediaFile.mimeTypeOf(path));
                    }
                } finally {
                    // The connection is closed as soon as the player has been created from its
                    // stream.
                    fc.close();
                }
            }

            // Add player listener
            player.addPlayerListener(this);

            // Realize and prefetch the player
            player.realize();
            // Prefetching first makes the metadata and duration readable below.
            player.prefetch();

            // Small pause
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }

            // Get the file metadata
            MediaFile mf = new MediaFile();
            mf.readPlayerMetadata(player, false, path);

            // Copy the metadata to our copy ...
            this.trackName = null;
            this.artist = null;
            this.title = null;
            this.album = null;

            this.artist = mf.artist;
            this.title = mf.title;
            this.album = mf.album;

            // Save the base name of the file as the tracks name
            this.trackName = StringUtils.getFileBaseName(path);

            // Reset play position
            position = 0;
            // Get the media's duration in seconds
            duration = (int) (player.getDuration() / 1000000);

            // Get the encoded duration in MM:SS time
            durationText = null;
            // getDuration() reports microseconds, so duration above holds whole seconds. An
            // unknown duration of -1 divides to 0 and shows as the 0:00 text.
            durationText = StringUtils.formatDuration(duration);

            // Load the volume control
            updateVolumeControl();

        } catch (Exception exp) {
            this.trackName = null;
            this.artist = null;
            this.title = null;
            this.album = null;
            result = "Exception: " + exp.getMessage();
        }

        return result;
    }

    /**
     * Resets the playback device and its variables. Stops playback, closes the
     * file, etc.
     *
     * @param stateVars Reset player variables
     */
    public void reset(boolean stateVars) {
        // Reset duration & position
        duration = 1;
        position = 1;
        durationText = null;
        durationText = StringUtils.formatDuration(0);

        // Reset "vanilla" state vars only if requested
        if (stateVars) {
            trackName = null;
            artist = null;
            title = null;
            album = null;
        }

        // Any failure while stopping or closing is ignored; player is dropped below in every case.
        try {
            // First try to stop, in case we're currently playing
            if (isPlaying())
                player.stop();

            if (player != null) {
                // Try to close the current track
                player.close();
            }
            volumeControl = null;
        } catch (Exception ex) {
        }

        // Cleared even if stop or close threw, so the next load always creates a new player.
        player = null;
        // Garbage collect the mess ...
        System.gc();
    }

    /**
     * Updates the volume control when the file has been closed and re-opened or
     * a new file has been loaded.
     */
    private void updateVolumeControl() {
        volumeControl = null;
        try {
            if (player != null)
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
        } catch (Exception ex) {
            // No volume control support, too bad :\
        }
    }

    /**
     * Applies the current volume level to a newly opened file.
     */
    private void applyVolume() {
        // Check volume "gauge" limits
        if (volumeLevel > 10)
            volumeLevel = 10;
        if (volumeLevel < 0)
            volumeLevel = 0;
        if (volumeControl != null) {
            try {
                // VolumeControl takes 0 to 100, so the 0 to 10 level is scaled by 10; level 7
                // becomes 70.
                volumeControl.setLevel(volumeLevel * 10);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns true if the player is started.
     *
     * @return True if playback is in progress
     */
    public boolean isPlaying() {
        boolean res = false;
        try {
            if (player != null)
                res = (player.getState() == Player.STARTED);
        } catch (Exception ex) {
            res = false;
        }
        return res;
    }

    /**
     * Returns true if the player is prefetched.
     *
     * @return True player is ready
     */
    private boolean isReady() {
        boolean res = false;
        try {
            if (player != null)
                res = (player.getState() == Player.PREFETCHED);
        } catch (Exception ex) {
            res = false;
        }
        return res;
    }

    /**
     * Loads the specified track in the playlist on a new thread and starts
     * playback afterwards if playNow is true.
     *
     * @param trackIndex Index of track in playlist (1-based)
     * @param playNow    If true, then play the track once it is loaded
     */
    public void play(int trackIndex, boolean playNow) {
        int total;

        // Ignore requests while the dirty flag is set
        if (PlayerMain.dirty)
            return;

        // Only one load thread may run at a time. A request made while loading is refused with an
        // alert and is not queued.
        if (busy) {
            owner.showAlert(StringTable.strings[30], StringTable.strings[31] +
                    "\n Exception: " + StringTable.strings[32], AlertType.ERROR);
            return;
        }

        // Get the total number of tracks
        total = playlist.items.size();
        // Fix the current track index if we've deleted any
        if (currentIndex > total)
            currentIndex = total;
        // Check that the requested index is valid
        if ((trackIndex > 0) & (trackIndex <= total)) {
            // A rejected index leaves currentIndex, playOnLoad and busy untouched, and no thread
            // is started.
            currentIndex = trackIndex;
            playOnLoad = playNow;
            // Busy from now on: another request is refused until this track is loaded
            busy = true;
            // Create the thread for loading the track
            new Thread(this).start();
        }
    }

    /**
     * Plays from the specified position. Offset is in seconds.
     *
     * @param playOnLoad True if the selected track should be played
     * @param sec        Offset in seconds
     */
    public void playAt(boolean playOnLoad, int sec) {
        // The offset stays set if play() refuses the request, and then applies to the next track
        // loaded.
        seekSeconds = sec;
        play(currentIndex, playOnLoad);
    }

    /**
     * Toggles playback pause/restart.
     */
    public void togglePause() {
        try {
            if (player != null) {
                if (isPlaying()) {
                    player.stop();
                } else {
                    player.start();
                }
            } else {
                play(currentIndex, true);
            }
        } catch (Exception ex) {
            owner.showAlert(StringTable.strings[30], StringTable.strings[31] +
                    "\n Exception: " + ex.getMessage(), AlertType.ERROR);
        }
    }

    /**
     * Stops playback when the stop button is pressed.
     */
    public void stop() {
        try {
            if (player != null)
                player.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops playback and rewinds the file to its beginning, so that the next
     * start plays from the start.
     */
    public void rewind() {
        try {
            if (player != null) {
                // One microsecond, which is effectively the start of the track.
                player.setMediaTime(1);
                player.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Jumps to next song in playlist. The forcePlayNext flag controls whether
     * playback continues past the playlist's end.
     *
     * @param forcePlayNext Controls whether playback is forced
     */
    public void playNext(boolean forcePlayNext) {
        int nextIndex;

        if (busy)
            return;

        // Check if we're in shuffle mode or not ...
        if (shuffle) {
            // Calc the new shuffle index ...
            nextIndex = shuffleIndex + 1;
            // Wrap around if we've reached the top in repeat mode 2
            if (nextIndex >= shuffleOrder.size()) {
                // shuffleOrder is built by reshuffle whenever shuffle is switched on, so it is
                // non-null here.
                if (repeatMode == 2)
                    nextIndex = 0;
            }
            // Check again and do nothing if we're still off limits
            if (nextIndex >= shuffleOrder.size())
                if (!forcePlayNext)
                    nextIndex = 0;
            // Only reached when forcePlayNext is set and repeatMode is not 2. An end-of-media
            // advance past the last shuffled track therefore stops here. A manual skip that is not
            // forced wraps to slot 0.
            if (nextIndex >= shuffleOrder.size())
                return;
            // Save the new shuffle index position
            shuffleIndex = nextIndex;
            // Play the song from the shuffle list
            nextIndex = ((Integer) shuffleOrder.elementAt(shuffleIndex)).intValue();
        } else {
            // Calculate the new playlist index ...
            nextIndex = currentIndex + 1;
            // Wrap around if we've reached the top in repeat mode 2
            if (nextIndex > playlist.items.size()) {
                if (repeatMode == 2)
                    nextIndex = 1;
            }
            // Check again and do nothing if we're still off limits
            if (nextIndex > playlist.items.size())
                if (!forcePlayNext)
                    nextIndex = 1;
            // Same rule as the shuffle branch: past the end, repeat mode 2 or a non-forced skip go
            // back to track 1. A forced advance without repeat stops here. The track that follows
            // is played only if one is already playing or the advance is forced.
            if (nextIndex > playlist.items.size())
                return;
        }
        // Play only if we we're playing or if we were forced to
        play(nextIndex, isPlaying() | forcePlayNext);
    }

    /**
     * Jumps to previous song in playlist.
     */
    public void playPrevious() {
        int prevIndex;

        if (busy) {
            return;
        }

        // Going back from the first slot wraps to the last. With an empty order prevIndex stays at
        // -1 and nothing is played.
        if (shuffle) {
            // Calc the previous shuffle index ...
            prevIndex = shuffleIndex - 1;
            // Cap it if we've reached the bottom
            if (prevIndex < 0)
                prevIndex = shuffleOrder.size() - 1;
            // Check again and do nothing if we're still off limits
            if ((prevIndex < 0) | (prevIndex >= shuffleOrder.size()))
                return;
            // Save the new shuffle index position
            shuffleIndex = prevIndex;
            // Play the song from the shuffle list
            prevIndex = ((Integer) shuffleOrder.elementAt(shuffleIndex)).intValue();
        } else {
            // Calculate the new playlist index ...
            prevIndex = currentIndex - 1;
            // Cap it at the length of the playlist if we've reached the bottom
            if (prevIndex < 1)
                prevIndex = playlist.items.size();
            // Check again and do nothing if we're still off limits
            if (prevIndex > playlist.items.size())
                return;
        }
        // Previous never forces playback; it keeps the current playing state. With an empty list
        // the index is 0 and play() rejects it.
        play(prevIndex, isPlaying());
    }

    /**
     * Volume up command.
     */
    public void volumeUp() {
        if (volumeLevel < 10)
            volumeLevel++;
        applyVolume();
    }

    /**
     * Volume down command.
     */
    public void volumeDown() {
        if (volumeLevel > 0)
            volumeLevel--;
        applyVolume();
    }

    /**
     * Loads a new list of tracks into the playlist. Whatever was in the list
     * previously gets cleared and replaced with the new set of tracks.
     *
     * @param selectedSongs Array containing the track IDs to load
     */
    public void setQueue(int[] selectedSongs) {
        currentIndex = 0;
        playlist.items.removeAllElements();
        if (selectedSongs != null) {
            for (int j = 0; j < selectedSongs.length; j++) {
                playlist.items.addElement(new Integer(selectedSongs[j]));
            }
            // The first track becomes current, and reshuffle puts it in shuffle slot 0. Nothing is
            // loaded until play is called.
            currentIndex = 1;
            reshuffle();
        }
    }

    /**
     * Adds tracks to the existing playlist. The track IDs are simply added to
     * the end of the current list.
     *
     * @param trackIds Array containing the track IDs to add
     */
    public void appendToQueue(int[] trackIds) {
        if (trackIds != null) {
            for (int j = 0; j < trackIds.length; j++) {
                playlist.items.addElement(new Integer(trackIds[j]));
            }
            // The first track is loaded without playing only when nothing was current. The
            // reshuffle that follows discards the previous shuffle order.
            if (currentIndex < 1 && playlist.items.size() > 0)
                play(1, false);
            reshuffle();
        }
    }

    /**
     * Removes a single track from the playlist. If the track is the current
     * one, just jump to the next one.
     *
     * @param trackIndex Index of track to remove (1-based)
     */
    public void removeTrack(int trackIndex) {
        if ((trackIndex > 0) & (trackIndex <= playlist.items.size())) {
            playlist.items.removeElementAt(trackIndex - 1);
            if (shuffle) {
                removeFromShuffle(trackIndex);
            }
            // Removing a track before the current one shifts the current one down by one place.
            if (trackIndex < this.currentIndex)
                currentIndex--;
            else if (trackIndex == this.currentIndex) {
                // Stepping back one lets playNext land on the track that slid into the removed
                // slot. For example, removing current track 3 sets currentIndex to 2, and the
                // former track 4 becomes track 3. In shuffle mode playNext follows shuffleIndex
                // instead.
                currentIndex--;
                // Move on to the next track
                playNext(false);
            }
            // Check if we have an empty list
            if (playlist.items.size() < 1) {
                // An emptied list leaves no current track and clears the player and its metadata.
                currentIndex = 0;
                reset(true);
            }
        }
    }

    /**
     * Clears the current playlist of all tracks. This resets the player and
     * empties the playlist. Basically same as hitting "eject".
     */
    public void clearPlaylist() {
        // On an already empty list nothing is reset.
        if (playlist.items.size() > 0) {
            playlist.items.removeAllElements();
            if (shuffleOrder != null) {
                shuffleIndex = 0;
                shuffleOrder.removeAllElements();
            }
            owner.playerScreen.albumArt.clearCover();
            reset(true);
            currentIndex = 0;
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param newRepeatMode New repeat mode (1 to 3)
     */
    public void setPlayMode(byte newRepeatMode) {
        // Values outside 1 to 3 fall back to 1. Mode 2 wraps the whole list at its end, and mode 3
        // repeats the current track.
        if ((newRepeatMode < 1) | (newRepeatMode > 3))
            newRepeatMode = 1;
        repeatMode = newRepeatMode;
    }

    /**
     * Sets the shuffle mode.
     *
     * @param onOff Shuffle on or off
     */
    public void setShuffle(boolean onOff) {
        // Check if we're changing state
        if (onOff != shuffle) {
            shuffle = onOff;
            if (shuffle) {
                reshuffle();
            } else {
                // Turn off shuffle mode ('cause it's disabled)
                shuffleOrder = null;
                shuffleIndex = 0;
            }
        }
    }

    /**
     * Reshuffles the playlist.
     */
    private void reshuffle() {
        int pos, len, i;
        Random rnd;
        int cur, curPlay;

        // The order is rebuilt even when shuffle is off, so setQueue and appendToQueue always
        // leave a fresh shuffleOrder.
        len = playlist.items.size();
        shuffleOrder = null;
        shuffleIndex = 0;
        shuffleOrder = new Vector();

        if (len > 0) {
            rnd = new Random();
            i = 0;
            // Populate the array with all possible indices
            for (i = 0; i < len; i++)
                shuffleOrder.addElement(new Integer(i + 1));
            // Randomize the indices
            curPlay = -1;
            // Each slot is swapped with a random slot in turn, which keeps every index 1 to len
            // exactly once.
            for (i = 0; i < len; i++) {
                // nextInt() can be negative, so the remainder lies in -(len-1)..len-1 and is
                // folded into 0..len-1; for example -7 % 5 = -2, which becomes 2.
                pos = rnd.nextInt() % len;
                if (pos < 0)
                    pos = pos * (-1);
                // Swap the element at i with the element at pos
                cur = ((Integer) shuffleOrder.elementAt(i)).intValue();
                curPlay = ((Integer) shuffleOrder.elementAt(pos)).intValue();
                shuffleOrder.setElementAt(new Integer(curPlay), i);
                shuffleOrder.setElementAt(new Integer(cur), pos);
            }
            // Now we have to check if we've landed on the current track
            // and if we have, then we have to make sure
            // it is on the top of the list (the first one)
            for (i = 0; i < len; i++) {
                cur = ((Integer) shuffleOrder.elementAt(i)).intValue();
                // The current track is swapped into slot 0 so that shuffleIndex 0 names the track
                // already loaded. When currentIndex is 0 nothing matches and the order stays as
                // drawn.
                if (cur == currentIndex) {
                    // Swap this one with the element at zero
                    cur = ((Integer) shuffleOrder.elementAt(0)).intValue();
                    curPlay = currentIndex;
                    shuffleOrder.setElementAt(new Integer(curPlay), 0);
                    shuffleOrder.setElementAt(new Integer(cur), i);
                    // We've already switched, lets end the loop here ...
                    break;
                }
            }
            shuffleIndex = 0;
        }
    }

    /**
     * Moves the track with the specified index to the current shuffle position.
     *
     * @param index Index to move to (1-based)
     */
    private void moveToShuffleIndex(int index) {
        int len, i, cur;

        // Move only if shuffling ...
        if (shuffle) {
            // Find the length of the playlist
            len = shuffleOrder.size();
            // Get the current position track in the shuffle
            cur = ((Integer) shuffleOrder.elementAt(shuffleIndex)).intValue();
            // If we're already at that index then return
            if (cur == index)
                return;
            // If not find the index in the shuffle and swap it with the
            // current shuffle position
            for (i = 0; i < len; i++) {
                // Extract the current track's index
                cur = ((Integer) shuffleOrder.elementAt(i)).intValue();
                // See if it is equal to what we want
                if (cur == index) {
                    // If yes then swap it with the current shuffle position
                    // and return, we're done here
                    cur = ((Integer) shuffleOrder.elementAt(shuffleIndex)).intValue();
                    // Swapping rather than inserting keeps each playlist index in the order
                    // exactly once.
                    shuffleOrder.setElementAt(new Integer(index), shuffleIndex);
                    shuffleOrder.setElementAt(new Integer(cur), i);
                    return;
                }
            }
        }
    }

    /**
     * Remove the specified position from the shuffle list.
     *
     * @param index Index to be removed from the shuffle list (1-based)
     */
    private void removeFromShuffle(int index) {
        // The removal can leave shuffleIndex at -1 when the first slot goes. The next playNext
        // then computes slot 0.
        int len, i, cur;

        // Check if we have a shuffled list ?
        if (shuffleOrder != null) {
            // Find the length of the playlist
            len = shuffleOrder.size();
            // See if we can find the index in our shuffled list and remove it
            for (i = 0; i < len; i++) {
                // Extract the current track's index
                cur = ((Integer) shuffleOrder.elementAt(i)).intValue();
                // See if it is equal to what we want
                if (cur == index) {
                    // If yes then remove it and adjust the shuffleIndex
                    shuffleOrder.removeElementAt(i);
                    // We can do an if, because there can only be one occurence
                    if (i <= shuffleIndex)
                        shuffleIndex--;
                    // End the loop here ...
                    break;
                }
            }
            // Fix the shuffled numbers
            len = shuffleOrder.size();
            // Playlist entries after the removed one have moved down one place, so every stored
            // index above it is renumbered. For example, removing 1 from [3, 1, 4, 2] gives [2, 3,
            // 1].
            for (i = 0; i < len; i++) {
                // Extract the current track's index
                cur = ((Integer) shuffleOrder.elementAt(i)).intValue();
                // If it's bigger than the index, subtract 1
                if (cur > index) {
                    shuffleOrder.setElementAt(new Integer(cur - 1), i);
                }
            }
        }
    }

    /* From here on, scrubbing handling methods */

    /**
     * Initializes a scrubbing (visual fast forwarding and rewinding) operation.
     *
     * @param forwardScrub If true, then scrubbing is for fast forwarding
     */
    public void startSeek(boolean forwardScrub) {
        if (busy)
            return;
        // Already scrubbing?
        if (scrubbing)
            return;
        scrubbing = false;
        // initialize scrubber variables
        scrubForward = forwardScrub;
        wasPlaying = false;
        // Initial scrub step and limit for the current speed setting
        scrubStep = seekSteps[PlayerMain.seekStep];
        // PlayerMain.seekStep selects the speed and must be 0 to 4 to index both tables.
        scrubLimit = seekLimits[PlayerMain.seekStep];
        // scrubMax comes from duration, which is in whole seconds, widened to long before scaling
        // to microseconds. With no player nothing is scrubbed.
        if (player != null) {
            // If playing, remember the position and stop the playback
            if (isPlaying()) {
                // Start scrubbing
                scrubbing = true;
                // Last state was playing
                wasPlaying = true;
                // The position is read before stopping, and scrubbing is cancelled if either call
                // throws.
                try {
                    // Get current position
                    scrubPosition = player.getMediaTime();
                    // Stop playback
                    player.stop();
                } catch (Exception ex) {
                    scrubbing = false;
                }

            } else if (isReady()) {
                // Start scrubbing
                scrubbing = true;
                // Last state was ready (MMAPI)
                wasPlaying = false;
                // A prefetched player is not running, so its position is read without stopping it.
                scrubPosition = player.getMediaTime();
            }
            // Set the maximum position for the current audio file
            scrubMax = (long) duration * 1000000;
        }
    }

    /**
     * Moves the scrubbing cursor forward or backward (when scrubbing).
     */
    public void seekStep() {
        if (busy)
            return;
        // This method only acts when scrubbing
        if (scrubbing) {
            // At speeds 0 and 1 the step grows each call: from 1 s by 0.1 s up to 20 s, or from 3
            // s by 0.3 s up to 60 s, reaching the cap after 190 steps. At speeds 2 to 4 the limit
            // equals the initial step, so the step stays fixed.
            if (scrubForward)
                scrubPosition += scrubStep;
            else
                scrubPosition -= scrubStep;

            /*
             * Accelerate the scrubbing. Raise each step to obtain an acceleration.
             */
            if (PlayerMain.seekStep == 0)
                scrubStep += 100000;
            else if (PlayerMain.seekStep == 1)
                scrubStep += 300000;

            // Assure that the seeking step has not reached its limit
            if (scrubStep > scrubLimit)
                scrubStep = scrubLimit;
            // Make sure the new scrub position remains within valid limits
            if (scrubPosition < 1)
                scrubPosition = 1;
            // Positions are kept between 1 microsecond and 200000 microseconds (0.2 s) before the
            // end of the track.
            if (scrubPosition > scrubMax)
                scrubPosition = scrubMax - 200000;
        }
    }

    /**
     * Ends the scrubbing and restores the previous playback state at the new
     * position.
     */
    public void stopSeek() {
        if (busy)
            return;
        if (scrubbing) {
            // The player was stopped in startSeek, so it is restarted only if it was playing
            // before scrubbing began.
            try {
                // Set player's current time to the scrubbed position
                player.setMediaTime(scrubPosition);
                boolean isplay = isPlaying();
                // If the last state was playback, start playing ...
                if (wasPlaying & !isplay) {
                    try {
                        player.start();
                    } catch (Exception ex) {
                    }
                } else {
                    // if we went from 'ready' to 'playing' state then
                    // we have to stop ...
                    if (!wasPlaying & isplay) {
                        try {
                            player.stop();
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Reset all scrubbing vars.
        scrubStep = seekSteps[PlayerMain.seekStep];
        // The scrub state is cleared even when scrubbing was not active or the seek threw.
        scrubPosition = 1;
        scrubMax = 1;
        scrubbing = false;
        wasPlaying = false;
    }

    /**
     * Samples the player for it's current time position. Updates the 'position'
     * variable.
     */
    public void updatePosition() {
        // While scrubbing, the cursor position is shown instead of the player's own time.
        if (scrubbing) {
            position = (int) (scrubPosition / 1000000);
        } else {
            if (isPlaying() | isReady()) {
                try {
                    position = (int) (player.getMediaTime() / 1000000);
                    if (position == -1)
                        position = 0;
                } catch (Exception ex) {
                }
            } else
                position = 0;
        }
    }

    /**
     * Updates the playback position and returns it as text.
     *
     * @return Playback position in MM:SS format
     */
    public String getPositionText() {
        // Get the current time position
        updatePosition();
        // Update the playback position text
        return StringUtils.formatDuration(position);
    }

    /**
     * Returns a formated string representation of the current and total tracks
     * in this playlist.
     *
     * @return Curr/total tracks counter in playlist
     */
    public String getCounterText() {
        // For example "3/12"; an empty list gives "0/0".
        return currentIndex + "/" + playlist.items.size();
    }

    /**
     * Gets the ID of the track at the specified index.
     *
     * @param trackIndex Index of the track ID to get (1-based)
     * @return ID of track or -1 if none found
     */
    public int getTrackId(int trackIndex) {
        // Indices are 1-based; anything outside 1..size yields -1.
        if ((trackIndex > 0) & (trackIndex <= playlist.items.size())) {
            return ((Integer) playlist.items.elementAt(trackIndex - 1)).intValue();
        }
        return -1;
    }

    /**
     * PlayerListener's method. Called by players, notifications here.
     *
     * @param p        The notifying player.
     * @param e        Notification event type.
     * @param eventData Depends on notification type.
     */
    public void playerUpdate(Player p, String e, Object eventData) {
        // Listener events are compared by identity with the PlayerListener constants.
        if (e == PlayerListener.END_OF_MEDIA) {
            // Repeat mode 3 replays the current track
            if (repeatMode != 3)
                playNext(true);
            else {
                // Repeat mode 3 replays the same track: rewind leaves the player stopped and
                // togglePause starts it again.
                rewind();
                togglePause();
            }
        }
    }
}
