/*
 * Runs the player's menu as a state machine over the byte field state. commandAction matches each
 * command by identity, and for the shared commands also by the current state, and hands it to a
 * handler. The handler sets state, forward and selection and calls startTransition, whose thread
 * slides the old screen out, has buildScreen refill app.menuScreen, scrolls to selection and
 * slides the new rows in. Builders read fields that handlers stored beforehand, such as the chosen
 * artist, playlist index, pending sort order or browsed paths. The browser, sort menu, info panel
 * and add-to menu are shared sub-screens that return through a stored state or command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * No method here is synchronized. Command callbacks, the transition thread and the worker threads
 * for saving, importing, adding files and rescanning all read and write the same fields. Handlers
 * therefore store whatever a builder needs before they call startTransition.
 */
public final class PlayerMenu implements CommandListener, Runnable {
    /**
     * Gives access to the display, the menu canvas and its screen model (menuScreen), the library
     * and the playlist player; every handler works through it.
     */
    public PlayerMain app;

    // code of the screen currently shown by the menu
    public byte state;
    /**
     * Direction of the next slide. When true, the old screen leaves toward negative offsets and
     * the new one enters from positive offsets; false mirrors both. Handlers mostly set true when
     * opening a deeper screen and false when going back.
     */
    public boolean forward;
    /**
     * Row that run scrolls to once the builder has finished. Handlers set it before a transition,
     * and several builders overwrite it to bring back a remembered row, such as the artist that
     * was just open or the playing track.
     */
    public int selection;
    /**
     * Row remembered by the single-track read methods. The track-list builders restore it once and
     * reset it to -1, which puts the cursor back after an info or add-to screen. A value of -1
     * means there is nothing to restore.
     */
    public int pendingSelection;
    /**
     * Select, back and home are created once in the constructor and shared by many screens. For
     * select and back, commandAction works out which screen is meant from the current state.
     */
    public Command selectCommand;
    public Command backCommand;
    public Command homeCommand;
    /**
     * Add-to command offered on every track and list screen. commandAction collects the selected
     * track ids for the current state and opens the add-to menu with them.
     */
    public Command addToCommand;
    /**
     * Main-menu commands. buildMainMenu creates them and clearCommands nulls them when the main
     * menu is left. A nulled field can no longer equal the non-null command that commandAction
     * receives, so stale events from a screen that has been left fall through.
     */
    public Command minimiseCommand;
    public Command nowPlayingCommand;
    public Command settingsCommand;
    public Command updateLibraryCommand;
    public Command optionsCommand;
    public Command menuHelpCommand;
    public Command quitCommand;
    /**
     * Each screen's own commands follow the same pattern: its builder creates them and its clear
     * method nulls them when the screen is left.
     */
    private Command artistInfoCommand;
    private Command artistPlayCommand;
    /**
     * Artist whose albums are listed in state 10 and whose tracks feed states 11 and 12.
     * buildArtistList also uses it to put the cursor back on that artist, and then clears it.
     */
    private String selectedArtist;
    private Command albumInfoCommand;
    private Command albumPlayCommand;
    /**
     * Album shown in state 11, or null for the all-tracks row. buildAlbumList uses it to put the
     * cursor back and then clears it.
     */
    private String selectedAlbum;
    private Command albumTrackInfoCommand;
    private Command libraryAlbumInfoCommand;
    private Command libraryAlbumPlayCommand;
    /**
     * Name taken from the list built from library.getGenres. It picks the tracks shown in state 13
     * and puts the cursor back in state 2.
     */
    private String selectedLibraryAlbum;
    private Command libraryAlbumTrackInfoCommand;
    private Command allTrackInfoCommand;
    private Command recentInfoCommand;
    private Command favoriteInfoCommand;
    private Command favoriteRenameCommand;
    private Command favoriteRemoveCommand;
    /**
     * Track shown by the track info screen (state 126). An id outside 0 to getTrackCount()-1 shows
     * a single fallback row instead of details.
     */
    private int infoTrackId;
    /**
     * State that back from track info returns to; -1 returns to the player screen instead of a
     * menu screen.
     */
    private byte infoReturnState;
    /**
     * Title and rows of the label/value info panel (state 125). buildInfoPanel consumes the label
     * and value arrays, nulling them once the rows are filled.
     */
    private String panelTitle;
    private String[] panelLabels;
    private String[] panelValues;
    /**
     * State that back from the info panel returns to, or -1 to return to the player.
     */
    private byte panelReturnState;
    /**
     * Command placed on the sort menu's select key. It is either trackSortChoiceCommand or
     * smartSortChoiceCommand, which sends the chosen row to applySort or to applySmartSort.
     */
    private Command sortSelectCommand;
    /**
     * State that back from the sort menu returns to: 8 for the playlist view, 123 for the smart
     * playlist editor.
     */
    private byte sortReturnState;
    private Command playlistPlayCommand;
    private Command playlistInfoCommand;
    private Command playlistDeleteCommand;
    private Command playlistRenameCommand;
    /**
     * Text box shared by the playlist new, rename and import dialogs, by the smart playlist name
     * dialogs and by the add-to menu's new-playlist prompt. The pair of commands attached to it
     * decides what its OK does.
     */
    private TextBox nameTextBox;
    private Command nameOkCommand;
    private Command nameCancelCommand;
    private Command renameOkCommand;
    private Command renameCancelCommand;
    /**
     * File picked in the browser for import. It is kept until the name dialog is confirmed or
     * cancelled.
     */
    private String importFilePath;
    private Command importChosenCommand;
    private Command importOkCommand;
    private Command importCancelCommand;
    /**
     * Index of the smart playlist being edited or renamed, or -1 for none. The editor, group and
     * condition builders add no rows while it is -1.
     */
    private int smartIndex;
    private Command smartEditCommand;
    private Command smartPlayCommand;
    private Command smartInfoCommand;
    private Command smartDeleteCommand;
    private Command smartRenameCommand;
    private Command smartNameOkCommand;
    private Command smartNameCancelCommand;
    private Command smartRenameOkCommand;
    private Command smartRenameCancelCommand;
    private Command smartDoneCommand;
    private Command addConditionCommand;
    private Command editConditionCommand;
    private Command removeConditionCommand;
    private Command smartSortCommand;
    private Command smartSortChoiceCommand;
    /**
     * Form for adding or editing one condition. It exists from showConditionForm until
     * clearConditionForm.
     */
    private ConditionForm conditionForm;
    private Command formOkCommand;
    private Command formCancelCommand;
    private Command conditionsDoneCommand;
    /**
     * What selecting a row in the condition list does: 2 removes the condition, and any other
     * value (edit sets 1) opens it in the form.
     */
    private byte conditionMode;
    /**
     * Condition group chosen on the group list. buildConditions and the edit and remove paths read
     * it.
     */
    private int groupIndex;
    /**
     * Row of the condition being edited, or -1 while a new condition is being added. saveCondition
     * branches on it.
     */
    private int editIndex;
    /**
     * Kind of list opened in the playlist view: 0 for a stored playlist or the queue, 1 for a
     * smart playlist. Pending sorts and the editing commands apply only to kind 0.
     */
    public byte sourceKind;
    /**
     * Index of the list shown in state 8, or -1 for the play queue itself. For sourceKind 1 it
     * indexes smart playlists. The playlist and smart list builders use it to restore the cursor
     * and then reset it to -1.
     */
    public int playlistIndex;
    /**
     * Tracks produced by evaluating the open smart playlist's rules. They are kept so rows can be
     * mapped to track ids and so the list can be saved to a file.
     */
    private Playlist smartResult;
    /**
     * Sort order chosen in the sort menu, which is the chosen row's index. buildPlaylistView
     * applies it once and then resets it to -1.
     */
    private byte pendingSortOrder;
    /**
     * Row of the playlist view to come back to after a sub-screen. With -1 the builder chooses:
     * the playing track for the queue, row 0 for other lists.
     */
    public int trackIndex;
    private Command addTrackCommand;
    private Command playlistTrackInfoCommand;
    private Command trackRemoveCommand;
    private Command trackClearCommand;
    private Command trackSortCommand;
    private Command trackSaveCommand;
    private Command addFilesChosenCommand;
    private Command trackSortChoiceCommand;
    /**
     * Folder picked in the browser for saving. The typed name and '.m3u' are appended to it by
     * plain string concatenation.
     */
    private String saveFolder;
    private Command saveFolderChosenCommand;
    private Command saveOkCommand;
    private Command saveCancelCommand;
    /**
     * Dialog that asks for the file name when saving. It stays alive during the overwrite question
     * so that cancelling there can return to it.
     */
    private TextBox saveNameBox;
    private Alert overwriteAlert;
    private Command alertOkCommand;
    private Command alertCancelCommand;
    /**
     * True when the browser picks a folder rather than files. File filters are then dropped, and
     * the two choose commands replace done and add-all.
     */
    private boolean folderMode;
    /**
     * File type filter passed to FileScanner.listFiles; it is null in folder mode.
     */
    private String[] filterTypes;
    /**
     * Directory the browser lists. Going down appends an entry that ends with '/', and going up
     * keeps the text through the previous '/'. These paths therefore end with a slash, and file
     * paths are formed by concatenation.
     */
    public String currentPath;
    /**
     * Names in the current listing; names ending with '/' are folders.
     */
    private String[] browseEntries;
    /**
     * File limit of the current browse. 0 allows any number; a positive value reports back as soon
     * as that many files have been picked.
     */
    public int maxSelect;
    /**
     * Paths picked in the browser. It is null after a cancel, and every return handler here reads
     * null as nothing chosen.
     */
    public Vector selectedPaths;
    /**
     * Command, and the listener that receives it, that the browser reports with when it finishes.
     * The handler for that command reads selectedPaths.
     */
    private Command browseReturnCommand;
    private CommandListener browseListener;
    /**
     * Path of the directory just left. It lets buildBrowser preselect the entry the user came out
     * of.
     */
    private String pendingPath;
    private Command browseDoneCommand;
    private Command browseAddAllCommand;
    private Command browseTopCommand;
    private Command browseCancelCommand;
    private Command browseChooseSelectedCommand;
    private Command browseChooseFolderCommand;
    /**
     * Name box for renaming a favorite. It allows up to 255 characters, unlike the 40-character
     * playlist boxes.
     */
    private TextBox favoriteNameBox;
    private Command favoriteRenameOkCommand;
    private Command favoriteRenameCancelCommand;
    /**
     * Which row the add-to menu hides: 1 hides the queue row, 2 hides the favorites row, 0 hides
     * none.
     */
    private byte selectionKind;
    /**
     * Track ids that the add-to menu adds wherever the user chooses.
     */
    private int[] selectedTrackIds;
    /**
     * State the add-to menu returns to, or -1 to return to the player.
     */
    private byte returnState;
    private Command selectionOkCommand;
    private Command selectionCancelCommand;
    private Command skinChosenCommand;
    /**
     * Skin file picked in the browser. The next buildSkinMenu loads it and then clears it.
     */
    private String pendingSkinPath;
    private InterfaceForm interfaceForm;
    private Command interfaceOkCommand;
    private Command interfaceCancelCommand;
    private PlaybackForm playbackForm;
    private Command playbackOkCommand;
    private Command playbackCancelCommand;
    /**
     * Folder picked in the browser for the library folder list. The next buildFolderList applies
     * it.
     */
    private String pendingFolderPath = null;
    /**
     * Row whose folder is being replaced, or -1 to add the picked folder as a new entry.
     */
    private int pendingFolderIndex = -1;
    private Command folderEditCommand;
    private Command folderAddCommand;
    private Command folderRemoveCommand;
    /**
     * Return command of the folder browser. Unlike the other folder commands it survives
     * clearFolderCommands, because the browser reports with it after those have been cleared.
     */
    private Command folderChosenCommand;
    private Command rescanStartCommand;
    private Command rescanCancelCommand;

    /**
     * Creates the shared commands and starts on the main menu at the root path, with every index
     * marker at -1.
     */
    public PlayerMenu(PlayerMain app) {
        this.app = app;
        selectCommand = new Command(StringTable.strings[6], Command.OK, 0);
        backCommand = new Command(StringTable.strings[7], Command.BACK, 0);
        homeCommand = new Command(StringTable.strings[5], Command.SCREEN, 0);
        addToCommand = new Command(StringTable.strings[34], Command.SCREEN, 0);
        new Command("", Command.OK, 0);

        // -1 means none for each of these markers; close and the builders put them back to this
        // value.
        pendingSelection = -1;
        state = 0;
        forward = true;
        playlistIndex = -1;
        smartIndex = -1;
        editIndex = -1;
        trackIndex = -1;
        pendingSortOrder = -1;
        currentPath = "/";
    }

    /**
     * Commands are told apart by comparing c with each command field. The shared select, back and
     * add-to commands are then split by state; commands owned by a single screen need no state
     * check.
     */
    public final void commandAction(Command c, Displayable d) {
        // Many command fields are null while their screen is not shown, so a null c would match
        // them; returning here stops that.
        if (c == null) {
            return;
        }

        // Select is routed by the screen shown. States without a branch here bind their own
        // command to the select key (102, 123, 124) or none at all (104, 105, 125, 126).
        if (c == selectCommand) {
            if (state == 0) {
                onMainMenuSelect();
            } else if (state == 1) {
                onArtistSelect();
            } else if (state == 2) {
                onLibraryAlbumSelect();
            } else if (state == 3) {
                onAllTracksSelect();
            } else if (state == 4) {
                onRecentSelect();
            } else if (state == 5) {
                onFavoriteSelect();
            } else if (state == 6) {
                onPlaylistsSelect();
            } else if (state == 7) {
                onSmartPlaylistsSelect();
            } else if (state == 10) {
                onAlbumSelect();
            } else if (state == 11 || state == 12) {
                onAlbumTrackSelect();
            } else if (state == 13) {
                onLibraryAlbumTrackSelect();
            } else if (state == 120) {
                onSelectionChoice();
            } else if (state == 100) {
                onSettingsSelect();
            } else if (state == 101) {
                onOptionsSelect();
            } else if (state == 103) {
                onSkinSelect();
            } else if (state == 122) {
                onConditionGroupSelect();
            } else if (state == 121) {
                onConditionSelect();
            } else if (state == 8) {
                onPlaylistTrackSelect();
            } else if (state == 127) {
                onDirectoryItemSelect();
            }
        } else if (c == homeCommand) {
            // Home does not change state; it only calls menuScreen.showMenu.
            app.menuScreen.showMenu();
        } else if (c == backCommand) {
            if (state == 1) {
                backFromArtists();
            } else if (state == 2) {
                backFromLibraryAlbums();
            } else if (state == 3) {
                backFromAllTracks();
            } else if (state == 4) {
                backFromRecentList();
            } else if (state == 5) {
                backFromFavorites();
            } else if (state == 6) {
                backFromPlaylists();
            } else if (state == 7) {
                backFromSmartPlaylists();
            } else if (state == 10) {
                backFromAlbumList();
            } else if (state == 11 || state == 12) {
                backFromAlbumTracks();
            } else if (state == 13) {
                backFromLibraryAlbumTracks();
            } else if (state == 120) {
                // Back from the add-to menu returns to the state it was opened from, without
                // adding anything.
                finishSelection();
            } else if (state == 100) {
                backFromSettings();
            } else if (state == 101) {
                backFromOptions();
            } else if (state == 102) {
                backFromFolders();
            } else if (state == 104) {
                backFromRescanPrompt();
            } else if (state == 103) {
                backFromSkinMenu();
            } else if (state == 123) {
                backFromSmartEditor();
            } else if (state == 122) {
                backFromConditionGroups();
            } else if (state == 121) {
                backFromConditions();
            } else if (state == 8) {
                backFromPlaylistTracks();
            } else if (state == 124) {
                backFromSortMenu();
            } else if (state == 125) {
                onInfoPanelBack();
            } else if (state == 126) {
                backFromTrackInfo();
            } else if (state == 127) {
                onDirectoryUp();
            }
        } else if (c == addToCommand) {
            int[] args = null;
            // collect the track ids behind the current selection
            if (state == 8) {
                args = readPlaylistTrackSelection();
            } else if (state == 1) {
                args = readArtistSelection();
            } else if (state == 2) {
                args = readLibraryAlbumSelection();
            } else if (state == 4) {
                args = readRecentSelection();
            } else if (state == 5) {
                args = readFavoriteSelection();
            } else if (state == 3) {
                args = readAllTrackSelection();
            } else if (state == 6) {
                // For a playlist row the whole list's tracks are used; an empty list gives null.
                args = readPlaylistsSelection(false);
            } else if (state == 7) {
                args = readPlaylistsSelection(true);
            } else if (state == 10) {
                args = readAlbumSelection();
            } else if (state == 12) {
                args = readAlbumTrackSelection();
            } else if (state == 11) {
                args = readAlbumTrackSelection();
            } else if (state == 13) {
                args = readLibraryAlbumTrackSelection();
            }
            // A null result leaves the screen as it is. It comes from no highlighted row, a header
            // row or an empty playlist.
            if (args != null) {
                // The current state becomes the add-to menu's return state, so back and a finished
                // choice both land here again.
                showSelectionMenu(args, state);
            }
        } else if (c == minimiseCommand) {
            app.clearDisplay();
        } else if (c == nowPlayingCommand) {
            // Showing the player also empties the menu screen and nulls the main-menu commands.
            app.showPlayer();
            app.menuScreen.clearItems();
            clearCommands();
        } else if (c == settingsCommand) {
            openSettings();
        } else if (c == updateLibraryCommand) {
            openRescanPrompt();
        } else if (c == optionsCommand) {
            openOptions();
        } else if (c == menuHelpCommand) {
            // Help opens as an info panel whose back returns to the main menu (state 0).
            showHelp(2, (byte) 0);
        } else if (c == quitCommand) {
            app.quit();
        } else if (c == interfaceOkCommand) {
            applyInterfaceSettings();
        } else if (c == interfaceCancelCommand) {
            closeInterfaceSettings();
        } else if (c == playbackOkCommand) {
            applyPlaybackSettings();
        } else if (c == playbackCancelCommand) {
            closePlaybackSettings();
        } else if (c == folderEditCommand) {
            editFolder();
        } else if (c == folderAddCommand) {
            addFolder();
        } else if (c == folderRemoveCommand) {
            removeFolder();
        } else if (c == folderChosenCommand) {
            onFolderChosen();
        } else if (c == rescanStartCommand) {
            startRescan();
        } else if (c == rescanCancelCommand) {
            finishRescan();
        } else if (c == addTrackCommand) {
            // Adding tracks opens the file browser over the media types with no file limit. It
            // reports back through addFilesChosenCommand, which buildPlaylistView created.
            state = 127;
            forward = true;
            showBrowser(addFilesChosenCommand, this, MediaFile.extensions, false, null, 0);
        } else if (c == playlistTrackInfoCommand) {
            showPlaylistTrackInfo();
        } else if (c == trackRemoveCommand) {
            removeFromPlaylist();
        } else if (c == trackClearCommand) {
            clearPlaylist();
        } else if (c == trackSortCommand) {
            // The sort menu returns to the playlist view (8) and reports the chosen row through
            // trackSortChoiceCommand.
            showSortMenu((byte) 8, trackSortChoiceCommand);
        } else if (c == trackSaveCommand) {
            openSaveDialog();
        } else if (c == addFilesChosenCommand) {
            addSelectedTracks();
        } else if (c == saveFolderChosenCommand) {
            promptSaveName();
        } else if (c == saveCancelCommand) {
            saveNameBox = null;
            saveOkCommand = null;
            saveCancelCommand = null;
            state = 8;
            forward = false;
            app.display.setCurrent(app.menuCanvas);
            startTransition();
        } else if (c == saveOkCommand) {
            checkAndSavePlaylist();
        } else if (c == trackSortChoiceCommand) {
            applySort();
        } else if (c == alertOkCommand) {
            confirmOverwrite();
        } else if (c == alertCancelCommand) {
            cancelOverwrite();
        } else if (c == artistInfoCommand) {
            showArtistInfo();
        } else if (c == artistPlayCommand) {
            playArtist();
        } else if (c == albumInfoCommand) {
            showAlbumInfo();
        } else if (c == albumPlayCommand) {
            playAlbum();
        } else if (c == albumTrackInfoCommand) {
            showAlbumTrackInfo();
        } else if (c == libraryAlbumInfoCommand) {
            showLibraryAlbumInfo();
        } else if (c == libraryAlbumPlayCommand) {
            playLibraryAlbum();
        } else if (c == libraryAlbumTrackInfoCommand) {
            showLibraryAlbumTrackInfo();
        } else if (c == allTrackInfoCommand) {
            showAllTrackInfo();
        } else if (c == recentInfoCommand) {
            showRecentTrackInfo();
        } else if (c == favoriteInfoCommand) {
            showFavoriteInfo();
        } else if (c == favoriteRenameCommand) {
            promptFavoriteRename();
        } else if (c == favoriteRemoveCommand) {
            removeFavorite();
        } else if (c == favoriteRenameOkCommand) {
            applyFavoriteRename();
        } else if (c == favoriteRenameCancelCommand) {
            closeFavoriteRename();
        } else if (c == playlistPlayCommand) {
            playPlaylist();
        } else if (c == playlistInfoCommand) {
            showPlaylistInfo();
        } else if (c == playlistDeleteCommand) {
            deletePlaylist();
        } else if (c == playlistRenameCommand) {
            promptPlaylistRename();
        } else if (c == nameCancelCommand) {
            cancelNewPlaylist();
        } else if (c == nameOkCommand) {
            createPlaylist();
        } else if (c == renameCancelCommand) {
            closePlaylistRename();
        } else if (c == renameOkCommand) {
            applyPlaylistRename();
        } else if (c == importChosenCommand) {
            promptImportName();
        } else if (c == importCancelCommand) {
            closeImport();
        } else if (c == importOkCommand) {
            importPlaylist();
        } else if (c == skinChosenCommand) {
            onSkinFileChosen();
        } else if (c == smartNameCancelCommand) {
            cancelNewSmartPlaylist();
        } else if (c == smartNameOkCommand) {
            createSmartPlaylist();
        } else if (c == smartRenameCancelCommand) {
            closeSmartRename();
        } else if (c == smartRenameOkCommand) {
            applySmartRename();
        } else if (c == smartPlayCommand) {
            playSmartPlaylist();
        } else if (c == smartInfoCommand) {
            showSmartPlaylistInfo();
        } else if (c == smartEditCommand) {
            editSmartPlaylist();
        } else if (c == smartDeleteCommand) {
            deleteSmartPlaylist();
        } else if (c == smartRenameCommand) {
            promptSmartRename();
        } else if (c == smartDoneCommand) {
            openSmartResult();
        } else if (c == addConditionCommand) {
            // For a new condition, editIndex -1 tells saveCondition to add it. The form offers the
            // smart playlist's current groups and has no field, operator or value preset.
            editIndex = -1;
            showConditionForm(false, app.library.getGroupCount(smartIndex), (byte) -1, (byte) -1, null);
        } else if (c == editConditionCommand) {
            // Edit and remove share the group and condition list screens; conditionMode decides
            // what selecting a condition does.
            conditionMode = 1;
            showConditionGroups();
        } else if (c == removeConditionCommand) {
            conditionMode = 2;
            showConditionGroups();
        } else if (c == smartSortCommand) {
            // The sort menu returns to the editor (123) through smartSortChoiceCommand.
            showSortMenu((byte) 123, smartSortChoiceCommand);
        } else if (c == smartSortChoiceCommand) {
            applySmartSort();
        } else if (c == conditionsDoneCommand) {
            backToSmartEditor();
        } else if (c == formOkCommand) {
            saveCondition();
        } else if (c == formCancelCommand) {
            cancelCondition();
        } else if (c == browseCancelCommand) {
            selectedPaths = null;
            // Every browse here passes this object as listener, and commandAction never reads its
            // Displayable, so null is passed.
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseDoneCommand) {
            // Done reports with whatever has been picked so far, which may be nothing.
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseChooseSelectedCommand) {
            // Choose adds the highlighted entry, file or folder, before reporting.
            addSelectedEntry(false);
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseChooseFolderCommand) {
            // A path shorter than two characters, such as the root '/', cannot be chosen as a
            // folder.
            if (currentPath.length() < 2) {
                return;
            }
            addSelectedEntry(true);
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseTopCommand) {
            if (currentPath == "/") {
                return;
            }
            // Top jumps to the root of the current path; nothing happens when the path already is
            // its root.
            String root;
            if ((root = StringUtils.getUrlRoot(currentPath)).compareTo(currentPath) == 0) {
                return;
            }
            if (currentPath != root) {
                pendingPath = null;
                // The top-level entry is remembered so that the root listing preselects the branch
                // the user was in.
                pendingPath = StringUtils.topLevelEntry(currentPath);
                currentPath = null;
                currentPath = root;
                forward = false;
                startTransition();
            }
        } else if (c == browseAddAllCommand) {
            // Add-all needs a listing; without one the command does nothing.
            if (browseEntries != null) {
                addAllFiles();
            }
        } else if (c == selectionOkCommand) {
            createPlaylistForSelection();
        } else if (c == selectionCancelCommand) {
            cancelSelectionPlaylist();
        }
    }

    /**
     * Body of the transition thread. With animation on, it moves the screen in steps of a quarter
     * of the width (the height when rotated), pausing 10 ms per frame. It rebuilds the rows while
     * the loading flag shows, scrolls to selection, then moves the new rows back to offset 0. With
     * animation off, only the rebuild and the scroll happen.
     */
    public final void run() {
        // Input stays locked for the whole transition, including the rebuild. The unlock at the
        // end also runs after a caught exception.
        app.menuScreen.inputLocked = true;
        try {
            int step = 0;
            int distance = 0;
            if (PlayerMain.animatedMenus) {
                int offset = 0;
                distance = PlayerMain.rotated ? PlayerMain.screenHeight : PlayerMain.screenWidth;
                step = distance / 4;
                app.menuScreen.offsetX = 0;
                if (forward) {
                    // The loop stops only once the offset passes -distance, so the last frame lies
                    // one step beyond it. For a distance of 240 (step 60) the frames are -60,
                    // -120, -180, -240 and -300.
                    while (offset >= -distance) {
                        offset -= step;
                        app.menuScreen.offsetX = offset;
                        ((Canvas) app.menuCanvas).repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Backward, the frames for a distance of 240 are 60, 120, 180 and 240; the
                    // loop stops once the offset reaches the distance.
                    while (offset < distance) {
                        offset += step;
                        app.menuScreen.offsetX = offset;
                        ((Canvas) app.menuCanvas).repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // The loading flag is raised and painted before buildScreen, which may wait on library
            // or file access. It is lowered once the new rows are in place.
            app.menuScreen.loading = true;
            ((Canvas) app.menuCanvas).repaint();
            buildScreen();
            // The builder may have changed selection to bring back a remembered row, so the scroll
            // comes after it.
            app.menuScreen.scrollTo(selection);
            app.menuScreen.loading = false;
            if (PlayerMain.animatedMenus) {
                if (forward) {
                    // The new rows enter from the side opposite to where the old ones left. Each
                    // step is clamped so the final frame is exactly 0, for example 240, 180, 120,
                    // 60, 0.
                    int offset = distance;
                    while (offset > 0) {
                        if ((offset -= step) < 0) {
                            offset = 0;
                        }
                        app.menuScreen.offsetX = offset;
                        ((Canvas) app.menuCanvas).repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    int offset = -distance;
                    while (offset < 0) {
                        if ((offset += step) > 0) {
                            offset = 0;
                        }
                        app.menuScreen.offsetX = offset;
                        ((Canvas) app.menuCanvas).repaint();
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // After an exception the rows are put back at offset 0 so they are not left partly off
            // screen.
            app.menuScreen.offsetX = 0;
        }
        app.menuScreen.inputLocked = false;
    }

    /**
     * Each call starts a new thread running run(), so callers must set state, forward and
     * selection before calling it.
     */
    public final void startTransition() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Picks the builder for state. Any state without a branch, including 0, gets the main menu.
     * This object is set as the command listener first, so every screen reports here.
     */
    private void buildScreen() {
        app.menuScreen.setCommandListener(this);
        if (state == 1) {
            buildArtistList();
            return;
        }
        if (state == 2) {
            buildLibraryAlbums();
            return;
        }
        if (state == 3) {
            buildAllTracks();
            return;
        }
        if (state == 8) {
            buildPlaylistView();
            return;
        }
        if (state == 4) {
            buildRecentList();
            return;
        }
        if (state == 5) {
            buildFavorites();
            return;
        }
        if (state == 6) {
            buildPlaylists();
            return;
        }
        if (state == 7) {
            buildSmartPlaylists();
            return;
        }
        if (state == 10) {
            buildAlbumList();
            return;
        }
        if (state == 11) {
            buildAlbumTracks(false);
            return;
        }
        if (state == 12) {
            buildAlbumTracks(true);
            return;
        }
        if (state == 13) {
            buildLibraryAlbumTracks();
            return;
        }
        if (state == 120) {
            buildSelectionMenu();
            return;
        }
        if (state == 100) {
            buildSettingsMenu();
            return;
        }
        if (state == 101) {
            buildOptionsMenu();
            return;
        }
        if (state == 102) {
            buildFolderList();
            return;
        }
        if (state == 104) {
            buildRescanPrompt();
            return;
        }
        if (state == 105) {
            buildRescanProgress();
            return;
        }
        if (state == 103) {
            buildSkinMenu();
            return;
        }
        if (state == 123) {
            buildSmartEditor();
            return;
        }
        if (state == 122) {
            buildConditionGroups();
            return;
        }
        if (state == 121) {
            buildConditions();
            return;
        }
        if (state == 124) {
            buildSortMenu();
            return;
        }
        if (state == 125) {
            buildInfoPanel();
            return;
        }
        if (state == 126) {
            buildTrackInfo();
            return;
        }
        if (state == 127) {
            buildBrowser();
            return;
        }
        buildMainMenu();
    }

    /**
     * Releases what the current screen holds and resets the shared navigation fields, so the next
     * visit starts from a fresh menu. In the rescan progress state it also asks the scan to stop.
     */
    public final void close() {
        if (state == 0) {
            clearCommands();
        } else if (state == 1) {
            clearArtistCommands();
        } else if (state == 10) {
            clearAlbumCommands();
        } else if (state == 11) {
            clearAlbumTrackCommands();
        } else if (state == 12) {
            clearAlbumTrackCommands();
        } else if (state == 2) {
            clearLibraryAlbumCommands();
        } else if (state == 13) {
            clearLibraryAlbumTrackCommands();
        } else if (state == 3) {
            clearAllTrackCommands();
        } else if (state == 4) {
            clearRecentCommands();
        } else if (state == 5) {
            clearFavoriteCommands();
        } else if (state == 6) {
            clearPlaylistsCommands();
        } else if (state == 7) {
            clearSmartCommands();
        } else if (state == 8) {
            clearPlaylistTrackCommands();
        } else if (state == 127) {
            clearBrowser();
        } else if (state == 123) {
            clearSmartEditorCommands();
        } else if (state == 121) {
            clearConditionCommands();
        } else if (state == 120) {
            clearFavoriteCommands();
        } else if (state == 102) {
            clearFolderCommands();
        } else if (state == 104) {
            clearRescanPromptCommands();
        } else if (state == 105) {
            // Leaving during a rescan sets cancelScan. The rescan thread checks it before
            // returning to the menu itself.
            app.library.cancelScan = true;
            clearRescanCommands();
        }
        selectedArtist = null;
        selectedAlbum = null;
        selectedLibraryAlbum = null;
        sourceKind = 0;
        smartResult = null;
        playlistIndex = -1;
        smartIndex = -1;
        pendingSelection = -1;
        selection = 0;
        // library.results holds the ids behind the last track list; clearing it drops that list.
        app.library.results = null;
        panelTitle = null;
        panelLabels = null;
        panelValues = null;
    }

    /**
     * Row 0 is the now-playing entry, and rows 1 to 7 come from strings 9 to 15. Rows 1 to 7
     * double as the state codes of those screens, which onMainMenuSelect relies on. The top level
     * has no back command.
     */
    private void buildMainMenu() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle("KD Player v0.8.1");
        app.menuScreen.addItem(StringTable.strings[8], null);
        for (int i = 9; i < 16; i++) {
            app.menuScreen.addItem(StringTable.strings[i], " >");
        }
        // These menu commands are made on each build and nulled by clearCommands when the main
        // menu is left.
        minimiseCommand = new Command(StringTable.strings[17], Command.OK, 0);
        nowPlayingCommand = new Command(StringTable.strings[8], Command.OK, 0);
        settingsCommand = new Command(StringTable.strings[22], Command.OK, 0);
        updateLibraryCommand = new Command(StringTable.strings[27], Command.OK, 0);
        optionsCommand = new Command(StringTable.strings[23], Command.OK, 0);
        menuHelpCommand = new Command(StringTable.strings[20], Command.OK, 0);
        quitCommand = new Command(StringTable.strings[18], Command.OK, 0);
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand((Command) null);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(minimiseCommand);
        app.menuScreen.addMenuCommand(nowPlayingCommand);
        app.menuScreen.addMenuCommand(settingsCommand);
        app.menuScreen.addMenuCommand(updateLibraryCommand);
        app.menuScreen.addMenuCommand(optionsCommand);
        app.menuScreen.addMenuCommand(menuHelpCommand);
        app.menuScreen.addMenuCommand(quitCommand);
    }

    private void onMainMenuSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        // Row 0 returns to the player instead of opening a list.
        if (index == 0) {
            app.showPlayer();
            app.menuScreen.clearItems();
            clearCommands();
            return;
        }
        // Rows 1 to 7 map directly to states 1 to 7. Each back handler of those screens sets
        // selection to the same number, which puts the cursor back on its row.
        state = (byte) index;
        selection = 0;
        forward = true;
        startTransition();
        clearCommands();
    }

    private void clearCommands() {
        minimiseCommand = null;
        nowPlayingCommand = null;
        settingsCommand = null;
        updateLibraryCommand = null;
        optionsCommand = null;
        menuHelpCommand = null;
        quitCommand = null;
    }

    /**
     * Lists the library's artists. When coming back from an artist's albums, the cursor goes to
     * selectedArtist, otherwise to row 0. selectedArtist is then cleared, so a later visit from
     * the main menu starts at the top.
     */
    private void buildArtistList() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[9]);
        String[] names;
        if ((names = app.library.getArtists()) != null) {
            selection = -1;
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
                // compareTo returning 0 serves as string equality, and only the first matching row
                // counts.
                if (selection < 0 && selectedArtist != null && names[i].compareTo(selectedArtist) == 0) {
                    selection = i;
                }
            }
            if (selection < 0) {
                selection = 0;
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        artistInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        artistPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(artistInfoCommand);
        app.menuScreen.addMenuCommand(artistPlayCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        selectedArtist = null;
    }

    /**
     * Stores the artist by its row text and opens that artist's album list (state 10).
     */
    private void onArtistSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedArtist = app.menuScreen.getItemText(index);
        state = 10;
        forward = true;
        selection = 0;
        startTransition();
        clearArtistCommands();
    }

    /**
     * selection 1 puts the main-menu cursor back on the artists row.
     */
    private void backFromArtists() {
        state = 0;
        forward = false;
        selection = 1;
        startTransition();
        clearArtistCommands();
    }

    private void clearArtistCommands() {
        artistInfoCommand = null;
        artistPlayCommand = null;
    }

    /**
     * Loads every track of the highlighted artist into library.results and returns that array. It
     * returns null when no row is highlighted.
     */
    private int[] readArtistSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        selectedArtist = app.menuScreen.getItemText(index);
        app.library.artistTracks(selectedArtist);
        return app.library.results;
    }

    /**
     * Replaces the play queue with the artist's tracks and starts at position 1; queue positions
     * count from 1. When there are no tracks, only selectedArtist is cleared and the list stays on
     * screen.
     */
    private void playArtist() {
        int[] tracks;
        if ((tracks = readArtistSelection()) != null && tracks.length > 0) {
            app.playlistPlayer.setQueue(tracks);
            app.playlistPlayer.play(1, true);
            app.showPlayer();
            app.menuScreen.clearItems();
            clearArtistCommands();
        }
        selectedArtist = null;
    }

    /**
     * Builds a four-row info panel that returns to the artist list (state 1). The rows hold the
     * artist, the albums one per line, the track count and the total duration.
     */
    private void showArtistInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedArtist = app.menuScreen.getItemText(index);
        String[] albums = app.library.getAlbums(selectedArtist);
        int[] tracks;
        int count = (tracks = readArtistSelection()).length;
        int duration = app.library.totalDuration(tracks);
        String[] labels = new String[4];
        String[] values = new String[4];
        labels[0] = StringTable.strings[52] + ":";
        values[0] = selectedArtist;
        labels[1] = StringTable.strings[126] + ":";
        values[1] = "";
        // Album names are joined with newlines, so {"A", "B"} gives "A\nB".
        for (int i = 0; i < albums.length; i++) {
            values[1] = values[1] + (i > 0 ? "\n" : "") + albums[i];
        }
        labels[2] = StringTable.strings[90] + ":";
        values[2] = count + "";
        labels[3] = StringTable.strings[55] + ":";
        values[3] = StringUtils.formatDuration(duration);
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 1);
        clearArtistCommands();
        System.gc();
    }

    /**
     * Row 0 is an all-tracks entry, present only when the artist has albums, so album i sits on
     * row i + 1. The cursor goes back to selectedAlbum, so the second album lands on row 2, and
     * selectedAlbum is then cleared.
     */
    private void buildAlbumList() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(selectedArtist);
        String[] albums;
        if ((albums = app.library.getAlbums(selectedArtist)) != null) {
            if (albums.length > 0) {
                app.menuScreen.addItem(StringTable.strings[123], " >");
            }
            selection = -1;
            for (int i = 0; i < albums.length; i++) {
                app.menuScreen.addItem(albums[i], " >");
                if (selection < 0 && selectedAlbum != null && albums[i].compareTo(selectedAlbum) == 0) {
                    selection = i + 1;
                }
            }
            if (selection < 0) {
                selection = 0;
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        albumInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        albumPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(albumInfoCommand);
        app.menuScreen.addMenuCommand(albumPlayCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        selectedAlbum = null;
    }

    /**
     * Opens the tracks of the highlighted album (state 11). For row 0 it opens every track of the
     * artist instead (state 12), with selectedAlbum null.
     */
    private void onAlbumSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        // the first row lists every track of the artist
        if (index == 0) {
            selectedAlbum = null;
            state = 12;
        } else {
            selectedAlbum = app.menuScreen.getItemText(index);
            state = 11;
        }
        forward = true;
        selection = 0;
        startTransition();
        clearAlbumCommands();
    }

    /**
     * Clears the album and returns to the artist list. selectedArtist is kept, so buildArtistList
     * can put the cursor back on it.
     */
    private void backFromAlbumList() {
        selectedAlbum = null;
        state = 1;
        forward = false;
        startTransition();
        clearAlbumCommands();
    }

    private void clearAlbumCommands() {
        albumInfoCommand = null;
        albumPlayCommand = null;
    }

    /**
     * Fills library.results with the tracks behind the highlighted row and returns them. Row 0
     * gives every track of the artist, as in onAlbumSelect.
     */
    private int[] readAlbumSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        if (index == 0) {
            selectedAlbum = null;
            app.library.artistTracks(selectedArtist);
        } else {
            selectedAlbum = app.menuScreen.getItemText(index);
            app.library.albumTracks(selectedArtist, selectedAlbum);
        }
        return app.library.results;
    }

    /**
     * Builds a three-row panel with the album, its track count and total duration, whose back
     * returns to the album list (state 10).
     */
    private void showAlbumInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedAlbum = app.menuScreen.getItemText(index);
        int[] tracks;
        int count = (tracks = readAlbumSelection()).length;
        int duration = app.library.totalDuration(tracks);
        String[] labels = new String[3];
        String[] values = new String[3];
        labels[0] = StringTable.strings[54] + ":";
        values[0] = selectedAlbum;
        labels[1] = StringTable.strings[90] + ":";
        values[1] = count + "";
        labels[2] = StringTable.strings[55] + ":";
        values[2] = StringUtils.formatDuration(duration);
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 10);
        clearAlbumCommands();
        System.gc();
    }

    /**
     * Queues the highlighted album's tracks, or the artist's for row 0, and plays from position 1.
     * It then clears both the artist and album selections.
     */
    private void playAlbum() {
        int[] tracks;
        if ((tracks = readAlbumSelection()) != null && tracks.length > 0) {
            app.playlistPlayer.setQueue(tracks);
            app.playlistPlayer.play(1, true);
            app.showPlayer();
            app.menuScreen.clearItems();
            clearAlbumCommands();
        }
        selectedArtist = null;
        selectedAlbum = null;
    }

    /**
     * Lists track titles, either for the whole artist (allTracks) or for selectedArtist's
     * selectedAlbum. The library call also leaves the matching ids in library.results, row for
     * row, which the select, info and add-to handlers index into.
     */
    private void buildAlbumTracks(boolean allTracks) {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        String[] titles;
        if (allTracks) {
            app.menuScreen.setTitle(StringTable.strings[123]);
            titles = app.library.artistTracks(selectedArtist);
        } else {
            app.menuScreen.setTitle(selectedAlbum);
            titles = app.library.albumTracks(selectedArtist, selectedAlbum);
        }
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        albumTrackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(albumTrackInfoCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        // A row remembered by readAlbumTrackSelection is restored once, overriding the selection
        // set by the caller.
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    /**
     * Queues the whole listed set and starts at the chosen row. Rows count from 0 and queue
     * positions from 1, so row 2 plays position 3.
     */
    private void onAlbumTrackSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearAlbumTrackCommands();
        app.library.results = null;
        selectedAlbum = null;
        selectedArtist = null;
    }

    /**
     * Drops the track ids and returns to the album list. selectedAlbum is still set, so
     * buildAlbumList reselects the album that was open.
     */
    private void backFromAlbumTracks() {
        app.library.results = null;
        state = 10;
        forward = false;
        startTransition();
        clearAlbumTrackCommands();
    }

    private void clearAlbumTrackCommands() {
        albumTrackInfoCommand = null;
    }

    /**
     * Returns the one id behind the highlighted row and keeps the row in pendingSelection, so the
     * list comes back on it after the add-to menu.
     */
    private int[] readAlbumTrackSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    /**
     * Opens track info for the highlighted track, with the current state (11 or 12) as the return
     * state.
     */
    private void showAlbumTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readAlbumTrackSelection()) != null && ids.length > 0) {
            selection = index;
            showTrackInfo(ids[0], state);
            clearAlbumTrackCommands();
        }
    }

    /**
     * Lists the names from library.getGenres and restores the cursor on selectedLibraryAlbum, the
     * same way buildArtistList does for artists.
     */
    private void buildLibraryAlbums() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[10]);
        String[] names;
        if ((names = app.library.getGenres()) != null) {
            selection = -1;
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
                if (selection < 0 && selectedLibraryAlbum != null && names[i].compareTo(selectedLibraryAlbum) == 0) {
                    selection = i;
                }
            }
            if (selection < 0) {
                selection = 0;
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        libraryAlbumInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        libraryAlbumPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(libraryAlbumInfoCommand);
        app.menuScreen.addMenuCommand(libraryAlbumPlayCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        selectedLibraryAlbum = null;
    }

    /**
     * Opens the track list for the highlighted name (state 13).
     */
    private void onLibraryAlbumSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedLibraryAlbum = app.menuScreen.getItemText(index);
        state = 13;
        forward = true;
        selection = 0;
        startTransition();
        clearLibraryAlbumCommands();
    }

    /**
     * selection 2 puts the main-menu cursor back on this list's row.
     */
    private void backFromLibraryAlbums() {
        state = 0;
        forward = false;
        selection = 2;
        startTransition();
        clearLibraryAlbumCommands();
    }

    private void clearLibraryAlbumCommands() {
        libraryAlbumInfoCommand = null;
        libraryAlbumPlayCommand = null;
    }

    /**
     * Loads the tracks for the highlighted name into library.results through genreTracks and
     * returns them. It returns null when no row is highlighted.
     */
    private int[] readLibraryAlbumSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        selectedLibraryAlbum = app.menuScreen.getItemText(index);
        app.library.genreTracks(selectedLibraryAlbum);
        return app.library.results;
    }

    /**
     * Builds a three-row panel with the name, track count and total duration, whose back returns
     * to state 2.
     */
    private void showLibraryAlbumInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedLibraryAlbum = app.menuScreen.getItemText(index);
        int[] tracks;
        int count = (tracks = readLibraryAlbumSelection()).length;
        int duration = app.library.totalDuration(tracks);
        String[] labels = new String[3];
        String[] values = new String[3];
        labels[0] = StringTable.strings[54] + ":";
        values[0] = selectedLibraryAlbum;
        labels[1] = StringTable.strings[90] + ":";
        values[1] = count + "";
        labels[2] = StringTable.strings[55] + ":";
        values[2] = StringUtils.formatDuration(duration);
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 2);
        clearLibraryAlbumCommands();
        System.gc();
    }

    /**
     * Queues every track of the highlighted name and plays from position 1.
     */
    private void playLibraryAlbum() {
        int[] tracks;
        if ((tracks = readLibraryAlbumSelection()) != null && tracks.length > 0) {
            app.playlistPlayer.setQueue(tracks);
            app.playlistPlayer.play(1, true);
            app.showPlayer();
            app.menuScreen.clearItems();
            clearLibraryAlbumCommands();
        }
        selectedLibraryAlbum = null;
    }

    /**
     * Lists the titles returned by genreTracks, which also leaves their ids in library.results.
     * The cursor comes back to pendingSelection once.
     */
    private void buildLibraryAlbumTracks() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(selectedLibraryAlbum);
        String[] titles;
        if ((titles = app.library.genreTracks(selectedLibraryAlbum)) != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        libraryAlbumTrackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(libraryAlbumTrackInfoCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    /**
     * Queues the listed tracks and plays the chosen one at position row + 1.
     */
    private void onLibraryAlbumTrackSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearLibraryAlbumTrackCommands();
        selectedLibraryAlbum = null;
    }

    /**
     * Drops the ids and returns to state 2, where selectedLibraryAlbum brings the cursor back.
     */
    private void backFromLibraryAlbumTracks() {
        app.library.results = null;
        state = 2;
        forward = false;
        startTransition();
        clearLibraryAlbumTrackCommands();
    }

    private void clearLibraryAlbumTrackCommands() {
        libraryAlbumTrackInfoCommand = null;
    }

    /**
     * Returns one id from library.results for the highlighted row and keeps the row in
     * pendingSelection.
     */
    private int[] readLibraryAlbumTrackSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    /**
     * Opens track info whose back returns to state 13 with the same row selected.
     */
    private void showLibraryAlbumTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readLibraryAlbumTrackSelection()) != null && ids.length > 0) {
            selection = index;
            showTrackInfo(ids[0], state);
            clearLibraryAlbumTrackCommands();
        }
    }

    /**
     * Lists every library track. getAllTracks also leaves their ids in library.results, which
     * select, info and add-to index by row.
     */
    private void buildAllTracks() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[11]);
        String[] titles;
        if ((titles = app.library.getAllTracks()) != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        allTrackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(allTrackInfoCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    /**
     * Plays the whole library list, starting from the chosen row.
     */
    private void onAllTracksSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearAllTrackCommands();
    }

    /**
     * selection 3 is this list's row in the main menu.
     */
    private void backFromAllTracks() {
        state = 0;
        forward = false;
        selection = 3;
        startTransition();
        clearAllTrackCommands();
    }

    private void clearAllTrackCommands() {
        allTrackInfoCommand = null;
    }

    /**
     * Returns one id for the highlighted row and keeps the row for the return trip.
     */
    private int[] readAllTrackSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    /**
     * Opens track info whose back returns to state 3.
     */
    private void showAllTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readAllTrackSelection()) != null && ids.length > 0) {
            selection = index;
            showTrackInfo(ids[0], (byte) 3);
            clearAllTrackCommands();
        }
    }

    /**
     * Shows the play queue (playlistIndex -1), a stored playlist or a smart playlist as title rows
     * with a duration suffix, after applying any pending sort. A smart playlist is re-evaluated on
     * each build and its result is kept in smartResult. For smart playlists the editing commands
     * are left out of the menu.
     */
    private void buildPlaylistView() {
        String title = null;
        String suffix = null;
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        // apply a sort order chosen in the sort menu
        if (pendingSortOrder != -1 && sourceKind == 0) {
            if (playlistIndex == -1) {
                ListSorter sorter = new ListSorter();
                // sortList gets the playing track's zero-based row and returns where that track
                // ends up. Adding 1 turns it back into the 1-based currentIndex, so the same track
                // stays current after sorting.
                int position = sorter.sortList(app.library, app.playlistPlayer.playlist, pendingSortOrder,
                        app.playlistPlayer.currentIndex - 1);
                app.playlistPlayer.currentIndex = position + 1;
            } else {
                app.library.sortPlaylist(app, playlistIndex, pendingSortOrder);
            }
            pendingSortOrder = -1;
        }
        if (playlistIndex == -1) {
            app.menuScreen.setTitle(StringTable.strings[8]);
            // For the queue the cursor goes to trackIndex when one was remembered, otherwise to
            // the playing track.
            if (trackIndex == -1) {
                selection = app.playlistPlayer.currentIndex - 1;
            } else {
                selection = trackIndex;
            }
            // trackIndex is used once and then reset.
            trackIndex = -1;
            int size = app.playlistPlayer.playlist.items.size();
            for (int i = 0; i < size; i++) {
                // A row whose lookup throws is still added, with whatever title and suffix were
                // set before the throw, or null.
                try {
                    Integer id = (Integer) app.playlistPlayer.playlist.items.elementAt(i);
                    title = app.library.getTitle(id.intValue());
                    int duration;
                    if ((duration = app.library.getDuration(id.intValue())) > 0) {
                        suffix = "  " + StringUtils.formatDuration(duration);
                    } else {
                        // Tracks without a positive duration get a blank suffix of six spaces.
                        suffix = "      ";
                    }
                } catch (Exception e) {
                }
                app.menuScreen.addItem(title, suffix);
                title = null;
                suffix = null;
            }
        } else {
            Playlist playlist = null;
            if (sourceKind == 0) {
                playlist = app.library.getPlaylist(playlistIndex);
            } else if (sourceKind == 1) {
                // The smart playlist is rebuilt from its rules here, so the rows reflect the
                // library as it is at build time.
                SmartPlaylist smart = app.library.getSmartPlaylist(playlistIndex);
                RuleEvaluator builder = new RuleEvaluator();
                builder.matchItems(app.library, smart);
                smartResult = null;
                smartResult = smart.result;
                playlist = smart.result;
            }
            if (playlist != null) {
                app.menuScreen.setTitle(playlist.name);
            }
            if (trackIndex == -1) {
                selection = 0;
            } else {
                selection = trackIndex;
            }
            trackIndex = -1;
            // A null playlist gives an empty list.
            int count = playlist == null ? 0 : playlist.items.size();
            for (int i = 0; i < count; i++) {
                try {
                    Integer id = (Integer) playlist.items.elementAt(i);
                    title = app.library.getTitle(id.intValue());
                    int duration;
                    if ((duration = app.library.getDuration(id.intValue())) > 0) {
                        suffix = "  " + StringUtils.formatDuration(duration);
                    } else {
                        suffix = "      ";
                    }
                } catch (Exception e) {
                }
                app.menuScreen.addItem(title, suffix);
                title = null;
                suffix = null;
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        playlistTrackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        addTrackCommand = new Command(StringTable.strings[37], Command.OK, 0);
        trackRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        trackClearCommand = new Command(StringTable.strings[38], Command.OK, 0);
        trackSortCommand = new Command(StringTable.strings[39], Command.OK, 0);
        trackSaveCommand = new Command(StringTable.strings[40], Command.OK, 0);
        // These two commands have no label; they serve only as return commands for the add-files
        // and save-folder browses.
        addFilesChosenCommand = new Command("", Command.OK, 0);
        saveFolderChosenCommand = new Command("", Command.OK, 0);
        trackSortChoiceCommand = new Command(StringTable.strings[6], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(playlistTrackInfoCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        // Adding, removing, clearing and sorting are offered only for the queue and stored
        // playlists (sourceKind 0).
        if (sourceKind == 0) {
            app.menuScreen.addMenuCommand(addTrackCommand);
            app.menuScreen.addMenuCommand(trackRemoveCommand);
            app.menuScreen.addMenuCommand(trackClearCommand);
            app.menuScreen.addMenuCommand(trackSortCommand);
        }
        app.menuScreen.addMenuCommand(trackSaveCommand);
    }

    /**
     * For a stored or smart playlist, the queue is first replaced by its tracks; for the queue
     * itself only the position changes. Either way the chosen row plays at position row + 1.
     */
    private void onPlaylistTrackSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        if (playlistIndex != -1) {
            smartResult = null;
            int[] tracks = null;
            if (sourceKind == 0) {
                tracks = app.library.getPlaylistTracks(playlistIndex);
            } else if (sourceKind == 1) {
                tracks = app.library.getSmartPlaylistTracks(playlistIndex);
            }
            // A missing or empty list leaves the screen unchanged.
            if (tracks == null) {
                return;
            }
            if (tracks.length < 1) {
                return;
            }
            app.playlistPlayer.setQueue(tracks);
        }
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearPlaylistTrackCommands();
        playlistIndex = -1;
    }

    /**
     * From the queue view, back returns to the player. A stored playlist returns to state 6 on its
     * row, two rows below the new and import entries, so index 0 lands on row 2. A smart playlist
     * returns to state 7, one row below its new entry.
     */
    private void backFromPlaylistTracks() {
        if (playlistIndex == -1) {
            app.showPlayer();
            app.menuScreen.clearItems();
            trackIndex = -1;
        } else {
            if (sourceKind == 0) {
                state = 6;
                selection = playlistIndex + 2;
            } else {
                state = 7;
                selection = playlistIndex + 1;
            }
            forward = false;
            startTransition();
        }
        smartResult = null;
        clearPlaylistTrackCommands();
        trackIndex = -1;
    }

    private void clearPlaylistTrackCommands() {
        addTrackCommand = null;
        playlistTrackInfoCommand = null;
        trackRemoveCommand = null;
        trackSortCommand = null;
        trackSaveCommand = null;
        trackClearCommand = null;
        trackSortChoiceCommand = null;
        addFilesChosenCommand = null;
    }

    /**
     * Maps the highlighted row to one track id according to the source: the queue's 1-based
     * position, the stored playlist's row, or smartResult's row. For a smart source whose result
     * has not been built, it returns null.
     */
    private int[] readPlaylistTrackSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        // The row is remembered so the view reopens on it.
        trackIndex = index;
        if (sourceKind == 0) {
            if (playlistIndex == -1) {
                ids[0] = app.playlistPlayer.getTrackId(index + 1);
            } else {
                ids[0] = app.library.getPlaylistTrack(playlistIndex, index);
            }
        } else if (sourceKind == 1) {
            if (smartResult != null) {
                ids[0] = ((Integer) smartResult.items.elementAt(index)).intValue();
            } else {
                ids = null;
            }
        }
        return ids;
    }

    /**
     * Finds the highlighted track the same way as readPlaylistTrackSelection and opens track info,
     * whose back returns to state 8. For a playlist source, a negative id opens nothing.
     */
    private void showPlaylistTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int id;
        if (playlistIndex == -1) {
            trackIndex = index;
            id = app.playlistPlayer.getTrackId(index + 1);
        } else {
            trackIndex = index;
            id = -1;
            if (sourceKind == 0) {
                id = app.library.getPlaylistTrack(playlistIndex, index);
            } else if (sourceKind == 1 && smartResult != null) {
                id = ((Integer) smartResult.items.elementAt(index)).intValue();
            }
            if (id < 0) {
                return;
            }
        }
        clearPlaylistTrackCommands();
        showTrackInfo(id, (byte) 8);
    }

    /**
     * Runs on its own thread. The picked paths are copied out of selectedPaths and added to the
     * library with addFiles, and the returned ids are appended to the queue or to the open
     * playlist. The view is then rebuilt.
     */
    private void addSelectedTracks() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                clearPlaylistTrackCommands();
                app.menuScreen.loading = true;
                app.menuScreen.clearItems();
                ((Canvas) app.menuCanvas).repaint();
                if (selectedPaths != null) {
                    int size;
                    // The Vector is copied into an array for library.addFiles and then released.
                    String[] paths = new String[size = selectedPaths.size()];
                    for (int i = 0; i < size; i++) {
                        paths[i] = (String) selectedPaths.elementAt(i);
                    }
                    selectedPaths = null;
                    int[] ids = null;
                    if (paths.length > 0) {
                        ids = app.library.addFiles(paths);
                    }
                    if (ids != null) {
                        if (playlistIndex == -1) {
                            app.playlistPlayer.appendToQueue(ids);
                            // For the queue, trackIndex points at the last row, so the rebuilt
                            // view shows the newly appended end.
                            trackIndex = app.playlistPlayer.playlist.items.size() - 1;
                        } else {
                            app.library.addToPlaylist(playlistIndex, ids);
                        }
                    }
                }
                // The browser state is cleared whether or not anything was picked, and the view
                // slides back to state 8.
                clearBrowser();
                state = 8;
                forward = false;
                app.menuScreen.loading = false;
                startTransition();
            }
        });
        thread.start();
    }

    /**
     * Removes the highlighted track from the queue (1-based position) or the open playlist (row).
     * The row is deleted in place, without rebuilding the list.
     */
    private void removeFromPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        if (playlistIndex == -1) {
            app.playlistPlayer.removeTrack(index + 1);
        } else {
            app.library.removeFromPlaylist(playlistIndex, index);
        }
        app.menuScreen.removeItem(index);
    }

    /**
     * Empties the queue or the open stored playlist, along with the rows shown.
     */
    private void clearPlaylist() {
        if (playlistIndex == -1) {
            app.playlistPlayer.clearPlaylist();
        } else {
            app.library.clearPlaylist(playlistIndex);
        }
        app.menuScreen.clearItems();
    }

    /**
     * Stores the chosen sort row as pendingSortOrder and rebuilds the playlist view, which applies
     * it once. The cursor starts at row 0.
     */
    private void applySort() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        state = 8;
        pendingSortOrder = (byte) index;
        selection = 0;
        forward = true;
        startTransition();
    }

    /**
     * Saving only starts when the list has tracks. It then opens the browser in folder mode at the
     * root, reporting through saveFolderChosenCommand. For a smart source the rules are evaluated
     * here, and the result is kept in smartResult for savePlaylist.
     */
    private void openSaveDialog() {
        boolean hasTracks;
        if (playlistIndex == -1) {
            // The highlighted row is remembered so the view reopens on it after saving.
            trackIndex = app.menuScreen.getSelectedIndex();
            hasTracks = app.playlistPlayer.playlist.items.size() > 0;
        } else {
            trackIndex = app.menuScreen.getSelectedIndex();
            if (sourceKind == 0) {
                smartResult = null;
                hasTracks = app.library.getPlaylist(playlistIndex).items.size() > 0;
            } else {
                smartResult = null;
                SmartPlaylist smart = app.library.getSmartPlaylist(playlistIndex);
                RuleEvaluator builder = new RuleEvaluator();
                builder.matchItems(app.library, smart);
                smartResult = smart.result;
                if (!(hasTracks = smartResult.items.size() > 0)) {
                    smartResult = null;
                }
            }
        }
        if (!hasTracks) {
            return;
        }
        state = 127;
        forward = true;
        showBrowser(saveFolderChosenCommand, this, null, true, "/", 0);
        clearPlaylistTrackCommands();
    }

    /**
     * When a folder was picked, its path becomes saveFolder and a name box of at most 40
     * characters appears. After a cancel, or with nothing picked, the view returns to state 8
     * instead.
     */
    private void promptSaveName() {
        if (selectedPaths != null && selectedPaths.size() > 0) {
            saveFolder = (String) selectedPaths.elementAt(0);
            saveNameBox = null;
            saveOkCommand = null;
            saveCancelCommand = null;
            saveOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
            saveCancelCommand = new Command(StringTable.strings[75], Command.BACK, 0);
            saveNameBox = new TextBox(StringTable.strings[76], "", 40, 0);
            saveNameBox.addCommand(saveOkCommand);
            saveNameBox.addCommand(saveCancelCommand);
            saveNameBox.setCommandListener(this);
            app.display.setCurrent(saveNameBox);
            clearBrowser();
            return;
        }
        smartResult = null;
        clearBrowser();
        state = 8;
        forward = false;
        startTransition();
    }

    /**
     * Asks whether to replace an existing file. Its OK saves over the file, and its cancel goes
     * back to the name box.
     */
    private void showOverwriteAlert() {
        clearAlert();
        overwriteAlert = new Alert(StringTable.strings[78], StringTable.strings[79], null, AlertType.WARNING);
        alertOkCommand = new Command(StringTable.strings[80], Command.OK, 0);
        alertCancelCommand = new Command(StringTable.strings[81], Command.BACK, 1);
        overwriteAlert.addCommand(alertOkCommand);
        overwriteAlert.addCommand(alertCancelCommand);
        overwriteAlert.setCommandListener(this);
        app.display.setCurrent(overwriteAlert);
    }

    /**
     * Saving runs on a new thread, outside the command callback.
     */
    private void confirmOverwrite() {
        clearAlert();
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                savePlaylist();
            }
        });
        thread.start();
    }

    /**
     * Goes back to the name box so another name can be typed.
     */
    private void cancelOverwrite() {
        app.display.setCurrent(saveNameBox);
        clearAlert();
    }

    private void clearAlert() {
        overwriteAlert = null;
        alertOkCommand = null;
        alertCancelCommand = null;
    }

    /**
     * Runs on a worker thread and checks saveFolder + name + '.m3u'; for example '/music/' and
     * 'mix' give '/music/mix.m3u'. A null or empty name, or a status of 2, shows the same alert.
     * Any status other than 1 or 2 saves at once.
     */
    private void checkAndSavePlaylist() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                String name;
                if ((name = saveNameBox.getString()) == null) {
                    app.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                if (name.length() < 1) {
                    app.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                byte status;
                if ((status = FileScanner.checkExists(saveFolder + name + ".m3u")) == 2) {
                    app.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                // the file already exists
                if (status == 1) {
                    showOverwriteAlert();
                    return;
                }
                savePlaylist();
            }
        });
        thread.start();
    }

    /**
     * Writes the queue, the open stored playlist or the evaluated smart result to saveFolder +
     * name + '.m3u' while the loading flag shows. On success the dialog is dropped and the view
     * slides back. On failure the name box returns, with an alert carrying the error text.
     */
    private void savePlaylist() {
        String fileName = saveNameBox.getString() + ".m3u";
        PlaylistFile file = new PlaylistFile();
        app.display.setCurrent(app.menuCanvas);
        app.menuScreen.loading = true;
        ((Canvas) app.menuCanvas).repaint();
        String error = null;
        if (playlistIndex == -1) {
            error = file.save(app, saveFolder + fileName, app.playlistPlayer.playlist);
        } else if (sourceKind == 0) {
            error = file.save(app, saveFolder + fileName, app.library.getPlaylist(playlistIndex));
        } else if (smartResult != null) {
            error = file.save(app, saveFolder + fileName, smartResult);
            smartResult = null;
        }
        if (error == null) {
            saveNameBox = null;
            saveOkCommand = null;
            saveCancelCommand = null;
            state = 8;
            forward = false;
            startTransition();
            return;
        }
        app.display.setCurrent(saveNameBox);
        app.menuScreen.loading = false;
        ((Canvas) app.menuCanvas).repaint();
        app.showAlert(StringTable.strings[78], StringTable.strings[82] + "\nException: " + error, null);
    }

    /**
     * Lists recently played titles. getRecent leaves their ids in library.results for the row
     * handlers.
     */
    private void buildRecentList() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[12]);
        String[] titles;
        if ((titles = app.library.getRecent()) != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        recentInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(recentInfoCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    /**
     * Plays the recent list, starting from the chosen row.
     */
    private void onRecentSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearRecentCommands();
    }

    /**
     * selection 4 is the recent row of the main menu.
     */
    private void backFromRecentList() {
        state = 0;
        forward = false;
        selection = 4;
        startTransition();
        clearRecentCommands();
    }

    private void clearRecentCommands() {
        recentInfoCommand = null;
    }

    /**
     * Returns one id for the highlighted row and keeps the row in pendingSelection.
     */
    private int[] readRecentSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    /**
     * Opens track info whose back returns to state 4.
     */
    private void showRecentTrackInfo() {
        int[] ids;
        if ((ids = readRecentSelection()) != null && ids.length > 0) {
            showTrackInfo(ids[0], (byte) 4);
        }
    }

    /**
     * Public entry to the track info screen. A return state of -1 makes back go to the player, so
     * the screen can also be opened from there.
     */
    public final void showTrackInfo(int infoTrackId, byte infoReturnState) {
        state = 126;
        this.infoTrackId = infoTrackId;
        this.infoReturnState = infoReturnState;
        forward = true;
        startTransition();
    }

    /**
     * Uses the two-column layout. For a valid id the path row is always shown, while the title,
     * artist, album, duration and format rows appear only when non-empty or positive. The format
     * comes from MediaFile.mimeTypeOf applied to the path.
     */
    private void buildTrackInfo() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 1);
        app.menuScreen.setTitle(StringTable.strings[24]);
        if (infoTrackId >= 0 && infoTrackId < app.library.getTrackCount()) {
            String path = app.library.getPath(infoTrackId);
            app.menuScreen.addItem(StringTable.strings[51] + ":", path);
            String title;
            if ((title = app.library.getTitle(infoTrackId)) != null && title.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[53] + ":", title);
            }
            String artist;
            if ((artist = app.library.getArtist(infoTrackId)) != null && artist.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[52] + ":", artist);
            }
            String album;
            if ((album = app.library.getAlbum(infoTrackId)) != null && album.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[54] + ":", album);
            }
            int duration;
            if ((duration = app.library.getDuration(infoTrackId)) > 0) {
                app.menuScreen.addItem(StringTable.strings[55] + ":", StringUtils.formatDuration(duration));
            }
            String format;
            if ((format = MediaFile.mimeTypeOf(app.library.getPath(infoTrackId))) != null && format.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[56] + ":", format);
            }
        } else {
            app.menuScreen.addItem(StringTable.strings[50], "");
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand((Command) null);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    /**
     * Returns to the stored state, or to the player for -1.
     */
    private void backFromTrackInfo() {
        if (infoReturnState == -1) {
            app.menuScreen.clearItems();
            app.showPlayer();
            return;
        }
        state = infoReturnState;
        forward = false;
        startTransition();
    }

    /**
     * Prepares a browse: it stores the return command and listener, the filters, folder mode and
     * file limit, and starts an empty selection. A null path keeps the last directory. It also
     * sets the title and commands; the transition then lists the directory. File browses offer
     * done and add-all unless the limit is 1, and folder browses offer choose-selected and
     * choose-current.
     */
    private void showBrowser(Command returnCommand, CommandListener listener, String[] filters, boolean single,
            String path, int limit) {
        // Earlier browse fields are dropped first, so a previous selection or return command does
        // not carry over.
        clearBrowser();
        browseReturnCommand = returnCommand;
        browseListener = listener;
        filterTypes = filters;
        folderMode = single;
        maxSelect = limit;
        if (folderMode) {
            filterTypes = null;
        }
        if (path != null) {
            currentPath = path;
        }
        selectedPaths = new Vector();
        if (!folderMode) {
            browseDoneCommand = new Command(StringTable.strings[41], Command.OK, 0);
            browseAddAllCommand = new Command(StringTable.strings[42], Command.OK, 0);
        } else {
            browseChooseSelectedCommand = new Command(StringTable.strings[43], Command.OK, 0);
            browseChooseFolderCommand = new Command(StringTable.strings[44], Command.OK, 0);
        }
        browseTopCommand = new Command(StringTable.strings[45], Command.OK, 0);
        browseCancelCommand = new Command(StringTable.strings[46], Command.OK, 0);
        if (!folderMode) {
            app.menuScreen.setTitle(StringTable.strings[47]);
        } else {
            app.menuScreen.setTitle(StringTable.strings[48]);
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
        if (!folderMode) {
            if (limit != 1) {
                app.menuScreen.addMenuCommand(browseDoneCommand);
                app.menuScreen.addMenuCommand(browseAddAllCommand);
            }
        } else {
            app.menuScreen.addMenuCommand(browseChooseSelectedCommand);
            app.menuScreen.addMenuCommand(browseChooseFolderCommand);
        }
        app.menuScreen.addMenuCommand(browseTopCommand);
        app.menuScreen.addMenuCommand(browseCancelCommand);
        startTransition();
    }

    /**
     * Lists currentPath through FileScanner with the current filters, marks folders (names ending
     * in '/') with ' >' and preselects the entry matching pendingPath. Title and commands were set
     * by showBrowser; this builder only replaces the rows.
     */
    private void buildBrowser() {
        selection = 0;
        browseEntries = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        browseEntries = FileScanner.listFiles(currentPath, true, filterTypes, false, true);
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        if (browseEntries != null) {
            for (int i = 0; i < browseEntries.length; i++) {
                if (browseEntries[i].endsWith("/")) {
                    app.menuScreen.addItem(browseEntries[i], " >");
                } else {
                    app.menuScreen.addItem(browseEntries[i], null);
                }
            }
            // preselect the folder we just came from
            if (pendingPath != null) {
                selection = 0;
                for (int i = 0; i < browseEntries.length; i++) {
                    // Entries are matched by suffix. Going up from '/music/rock/' to '/music/'
                    // keeps pendingPath '/music/rock/', which ends with the entry 'rock/'. On a
                    // match pendingPath is cleared; with no match it stays set and row 0 stays
                    // selected.
                    if (pendingPath.endsWith(browseEntries[i])) {
                        selection = i;
                        pendingPath = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * A folder row descends into that folder. A file row is added to selectedPaths. With a file
     * limit, the browse reports as soon as the limit is reached, so limit 1 returns on the first
     * file. Without a limit a confirmation message is shown.
     */
    private void onDirectoryItemSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        String entry;
        if ((entry = app.menuScreen.getItemText(index)) != null) {
            if (entry.endsWith("/")) {
                currentPath = currentPath + entry;
                forward = true;
                pendingPath = null;
                startTransition();
                return;
            }
            if (selectedPaths != null) {
                selectedPaths.addElement(currentPath + entry);
                if (maxSelect > 0) {
                    if (selectedPaths.size() >= maxSelect) {
                        browseListener.commandAction(browseReturnCommand, null);
                        return;
                    }
                } else {
                    app.menuScreen.showMessage(StringTable.strings[49]);
                }
            }
        }
    }

    /**
     * Adds either the current directory itself or the highlighted entry under it to selectedPaths.
     */
    private void addSelectedEntry(boolean currentDirectory) {
        Vector paths;
        String path;
        if (currentDirectory) {
            paths = selectedPaths;
            path = currentPath;
        } else {
            int index;
            if ((index = app.menuScreen.getSelectedIndex()) == -1) {
                return;
            }
            paths = selectedPaths;
            path = currentPath + app.menuScreen.getItemText(index);
        }
        paths.addElement(path);
    }

    /**
     * Adds every file (non-folder) entry in the listing. It shows one message when any were added
     * and another when the directory holds none.
     */
    private void addAllFiles() {
        if (selectedPaths != null) {
            boolean added = false;
            if (browseEntries != null) {
                for (int i = 0; i < browseEntries.length; i++) {
                    if (!browseEntries[i].endsWith("/")) {
                        selectedPaths.addElement(currentPath + browseEntries[i]);
                        added = true;
                    }
                }
            }
            if (added) {
                app.menuScreen.showMessage(StringTable.strings[49]);
            } else {
                app.menuScreen.showMessage(StringTable.strings[140]);
            }
        }
    }

    /**
     * Finds the parent by searching backwards for '/', starting at the second-last character so
     * the trailing slash is skipped. '/music/rock/' (length 12) is scanned from index 10, '/' is
     * found at 6, and the result is '/music/'. At '/' the start index is -1 and nothing happens.
     */
    private void onDirectoryUp() {
        int slash = 0;
        int i;
        if ((i = currentPath.length() - 2) < 0) {
            return;
        }
        for (; i >= 0; i--) {
            if (currentPath.charAt(i) == '/') {
                slash = i;
                break;
            }
        }
        String parent = currentPath.substring(0, slash + 1);
        pendingPath = null;
        // The path being left is kept so the parent listing can preselect it.
        pendingPath = currentPath;
        currentPath = null;
        currentPath = parent;
        forward = false;
        startTransition();
    }

    /**
     * Drops every browse field and command. currentPath and pendingPath are kept, so a browse that
     * passes no path starts where the last one ended.
     */
    private void clearBrowser() {
        browseReturnCommand = null;
        browseListener = null;
        selectedPaths = null;
        filterTypes = null;
        browseEntries = null;
        browseDoneCommand = null;
        browseAddAllCommand = null;
        browseTopCommand = null;
        browseCancelCommand = null;
        browseChooseSelectedCommand = null;
        browseChooseFolderCommand = null;
    }

    /**
     * Public entry to the label/value panel. Labels and values must have the same length or the
     * panel shows no rows. A return state of -1 sends back to the player.
     */
    public final void showInfoPanel(String panelTitle, String[] panelLabels, String[] panelValues, byte panelReturnState) {
        state = 125;
        this.panelReturnState = panelReturnState;
        this.panelTitle = null;
        this.panelTitle = panelTitle;
        this.panelLabels = null;
        this.panelLabels = panelLabels;
        this.panelValues = null;
        this.panelValues = panelValues;
        forward = true;
        startTransition();
    }

    /**
     * Adds one two-column row per label/value pair and then drops both arrays. The panel has only
     * a back command.
     */
    private void buildInfoPanel() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 1);
        if (panelTitle != null) {
            app.menuScreen.setTitle(panelTitle);
        } else {
            app.menuScreen.setTitle("");
        }
        if (panelLabels != null && panelValues != null && panelLabels.length == panelValues.length) {
            for (int i = 0; i < panelLabels.length; i++) {
                app.menuScreen.addItem(panelLabels[i], panelValues[i]);
            }
        }
        panelLabels = null;
        panelValues = null;
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand((Command) null);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    /**
     * Returns to the stored state, or to the player for -1, and drops the title.
     */
    private void onInfoPanelBack() {
        if (panelReturnState == -1) {
            app.menuScreen.clearItems();
            app.showPlayer();
        } else {
            state = panelReturnState;
            forward = false;
            startTransition();
        }
        panelTitle = null;
    }

    /**
     * Opens the sort choices with the given select command and return state.
     */
    private void showSortMenu(byte sortReturnState, Command sortSelectCommand) {
        this.sortSelectCommand = sortSelectCommand;
        this.sortReturnState = sortReturnState;
        state = 124;
        forward = true;
        startTransition();
    }

    /**
     * Shows six choices from strings 68 to 73. The chosen row index itself, 0 to 5, is passed on
     * as the sort order.
     */
    private void buildSortMenu() {
        selection = 0;
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[39]);
        for (int i = 68; i < 74; i++) {
            app.menuScreen.addItem(StringTable.strings[i], null);
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(sortSelectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    /**
     * Returns to the editor or playlist view that opened the sort menu, without sorting.
     */
    private void backFromSortMenu() {
        state = sortReturnState;
        forward = false;
        startTransition();
    }

    /**
     * Rows 0 and 1 are the new and import entries, so stored playlist i appears on row i + 2. A
     * playlistIndex left over from the playlist view puts the cursor on its row; playlistIndex is
     * then reset to -1.
     */
    private void buildPlaylists() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[14]);
        app.menuScreen.addItem(StringTable.strings[83], null);
        app.menuScreen.addItem(StringTable.strings[84], null);
        String[] names;
        if ((names = app.library.getPlaylistNames()) != null) {
            if (playlistIndex != -1) {
                selection = playlistIndex + 2;
            }
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        playlistPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        playlistInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        playlistDeleteCommand = new Command(StringTable.strings[67], Command.OK, 0);
        playlistRenameCommand = new Command(StringTable.strings[85], Command.OK, 0);
        // Return command, without a label, for the import browse.
        importChosenCommand = new Command("", Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(playlistPlayCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        app.menuScreen.addMenuCommand(playlistInfoCommand);
        app.menuScreen.addMenuCommand(playlistDeleteCommand);
        app.menuScreen.addMenuCommand(playlistRenameCommand);
        playlistIndex = -1;
    }

    private void onPlaylistsSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        sourceKind = 0;
        // rows 0 and 1 are "new" and "import", playlists follow
        if (index == 0) {
            promptNewPlaylist();
        } else if (index == 1) {
            forward = true;
            state = 127;
            forward = true;
            // Import browses the playlist file types with a limit of 1, so picking a file reports
            // through importChosenCommand at once.
            showBrowser(importChosenCommand, this, PlaylistFile.EXTENSIONS, false, null, 1);
        } else {
            state = 8;
            // Row 2 opens playlist 0.
            playlistIndex = index - 2;
            forward = true;
            startTransition();
        }
        clearPlaylistsCommands();
    }

    /**
     * selection 6 is the playlists row of the main menu.
     */
    private void backFromPlaylists() {
        state = 0;
        forward = false;
        selection = 6;
        startTransition();
        clearPlaylistsCommands();
    }

    private void clearPlaylistsCommands() {
        playlistPlayCommand = null;
        playlistInfoCommand = null;
        playlistDeleteCommand = null;
        playlistRenameCommand = null;
    }

    /**
     * Turns the highlighted row into a list index (row - 1 for smart playlists, row - 2 for stored
     * ones), stores it in playlistIndex and returns that list's tracks. Header rows and empty
     * lists give null.
     */
    private int[] readPlaylistsSelection(boolean smart) {
        int index = app.menuScreen.getSelectedIndex();
        int position;
        if (smart) {
            position = index - 1;
        } else {
            position = index - 2;
        }
        if (position < 0) {
            return null;
        }
        int[] ids = null;
        playlistIndex = position;
        if (!smart) {
            ids = app.library.getPlaylistTracks(position);
        } else {
            ids = app.library.getSmartPlaylistTracks(position);
        }
        if (ids != null && ids.length < 1) {
            ids = null;
        }
        return ids;
    }

    /**
     * Shows a name box of up to 40 characters, prefilled from strings[88], whose OK creates a
     * playlist.
     */
    private void promptNewPlaylist() {
        nameTextBox = new TextBox(StringTable.strings[76], StringTable.strings[88], 40, 0);
        nameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        nameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        nameTextBox.addCommand(nameOkCommand);
        nameTextBox.addCommand(nameCancelCommand);
        nameTextBox.setCommandListener(this);
        app.display.setCurrent(nameTextBox);
        app.menuScreen.clearItems();
    }

    /**
     * Drops the shared name box and each command pair that can be attached to it: new, rename and
     * import.
     */
    private void clearNameDialog() {
        nameTextBox = null;
        nameOkCommand = null;
        nameCancelCommand = null;
        renameOkCommand = null;
        renameCancelCommand = null;
        importOkCommand = null;
        importCancelCommand = null;
    }

    /**
     * Returns to the playlists list with the cursor on the new row.
     */
    private void cancelNewPlaylist() {
        clearNameDialog();
        state = 6;
        selection = 0;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    /**
     * Creates the playlist, opens it as the last index and goes straight to the file browser to
     * fill it. A false result shows an alert and keeps the name box; an empty name does nothing.
     */
    private void createPlaylist() {
        String name;
        if ((name = nameTextBox.getString()) != null && name.length() > 0) {
            if (app.library.createPlaylist(name)) {
                playlistIndex = app.library.getPlaylistCount() - 1;
                // Building the view here creates addFilesChosenCommand, the browse's return
                // command. Without it the browse would report a null command, which commandAction
                // ignores.
                buildPlaylistView();
                app.display.setCurrent(app.menuCanvas);
                state = 127;
                forward = true;
                showBrowser(addFilesChosenCommand, this, MediaFile.extensions, false, null, 0);
                return;
            }
            app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    /**
     * Only rows past the two headers can be renamed. The box is prefilled with the playlist's
     * current name.
     */
    private void promptPlaylistRename() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 1) {
            playlistIndex = index - 2;
            nameTextBox = new TextBox(StringTable.strings[76], app.library.getPlaylist(playlistIndex).name, 40, 0);
            renameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            renameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
            nameTextBox.addCommand(renameOkCommand);
            nameTextBox.addCommand(renameCancelCommand);
            nameTextBox.setCommandListener(this);
            app.display.setCurrent(nameTextBox);
            app.menuScreen.clearItems();
        }
    }

    /**
     * Result 1 keeps the box open and shows the same alert as a failed create. Result 0 closes it,
     * and any other value leaves the box as it is. An empty name is ignored.
     */
    private void applyPlaylistRename() {
        String name;
        if (playlistIndex >= 0 && (name = nameTextBox.getString()) != null) {
            if (name.length() < 1) {
                return;
            }
            byte result;
            if ((result = app.library.renamePlaylist(playlistIndex, name)) == 1) {
                app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                return;
            }
            if (result == 0) {
                closePlaylistRename();
            }
        }
    }

    /**
     * Returns to the list with the cursor on the renamed playlist's row (index + 2).
     */
    private void closePlaylistRename() {
        clearNameDialog();
        state = 6;
        selection = playlistIndex + 2;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    /**
     * Deletes the stored playlist on the highlighted row (row - 2) and removes that row in place.
     * Header rows are ignored.
     */
    private void deletePlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 1) {
            app.library.deletePlaylist(index - 2);
            app.menuScreen.removeItem(index);
        }
    }

    /**
     * Queues the highlighted playlist and plays from position 1. Headers and missing or empty
     * playlists are ignored.
     */
    private void playPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 2) {
            return;
        }
        int[] tracks;
        if ((tracks = app.library.getPlaylistTracks(index - 2)) == null) {
            return;
        }
        if (tracks.length < 1) {
            return;
        }
        app.playlistPlayer.setQueue(tracks);
        app.playlistPlayer.play(1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearPlaylistsCommands();
    }

    /**
     * Builds a three-row panel with the file path, track count and total duration, whose back
     * returns to state 6.
     */
    private void showPlaylistInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 2) {
            return;
        }
        playlistIndex = index - 2;
        String[] labels = new String[3];
        String[] values = new String[3];
        labels[0] = StringTable.strings[89] + ":";
        labels[1] = StringTable.strings[90] + ":";
        labels[2] = StringTable.strings[55] + ":";
        values[0] = app.library.getPlaylistPath(playlistIndex);
        values[1] = "" + app.library.getPlaylistSize(playlistIndex);
        values[2] = StringUtils.formatDuration(app.library.getPlaylistDuration(playlistIndex));
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 6);
        clearPlaylistsCommands();
    }

    /**
     * When a file was picked, shows the name box prefilled with the file's base name. After a
     * cancel (null selection) it returns to the list. An empty but non-null selection changes
     * nothing.
     */
    private void promptImportName() {
        if (selectedPaths != null) {
            if (selectedPaths.size() > 0) {
                importFilePath = (String) selectedPaths.elementAt(0);
                nameTextBox = new TextBox(StringTable.strings[76], StringUtils.getFileBaseName(importFilePath), 40, 0);
                importOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
                importCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
                nameTextBox.addCommand(importOkCommand);
                nameTextBox.addCommand(importCancelCommand);
                nameTextBox.setCommandListener(this);
                app.display.setCurrent(nameTextBox);
                app.menuScreen.clearItems();
                clearBrowser();
                // The import return command is dropped once it has been used.
                importChosenCommand = null;
                return;
            }
        } else {
            clearBrowser();
            closeImport();
        }
    }

    /**
     * Runs on a worker thread. An empty name is ignored, and a name already in use shows an alert.
     * Otherwise the file is loaded while the loading flag shows. On success the playlist is added
     * under the typed name and opened in state 8 as the last index. On failure the screen returns
     * to the list with an alert carrying the error text.
     */
    private void importPlaylist() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                String name;
                if ((name = nameTextBox.getString()) != null) {
                    if (name.length() < 1) {
                        return;
                    }
                    if (app.library.playlistExists(name)) {
                        app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                        return;
                    }
                    PlaylistFile file = new PlaylistFile();
                    app.display.setCurrent(app.menuCanvas);
                    app.menuScreen.loading = true;
                    String error;
                    if (((error = file.load(app.library, importFilePath)) == null) & (file.playlist != null)) {
                        clearNameDialog();
                        importFilePath = null;
                        file.playlist.name = name;
                        app.library.addPlaylist(file.playlist);
                        state = 8;
                        playlistIndex = app.library.getPlaylistCount() - 1;
                        forward = true;
                        startTransition();
                        return;
                    }
                    closeImport();
                    app.showAlert(StringTable.strings[78], StringTable.strings[91] + "\nException: " + error, null);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns to the list with the cursor on the import row (1).
     */
    private void closeImport() {
        clearNameDialog();
        importFilePath = null;
        state = 6;
        selection = 1;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    /**
     * Row 0 is the new entry, so smart playlist i sits on row i + 1. Restoring the cursor and
     * resetting playlistIndex work as in buildPlaylists.
     */
    private void buildSmartPlaylists() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[15]);
        app.menuScreen.addItem(StringTable.strings[92], null);
        String[] names;
        if ((names = app.library.getSmartPlaylistNames()) != null) {
            if (playlistIndex != -1) {
                selection = playlistIndex + 1;
            }
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        smartPlayCommand = new Command(StringTable.strings[25], Command.OK, 0);
        smartInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        smartEditCommand = new Command(StringTable.strings[93], Command.OK, 0);
        smartDeleteCommand = new Command(StringTable.strings[67], Command.OK, 0);
        smartRenameCommand = new Command(StringTable.strings[85], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(smartPlayCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        app.menuScreen.addMenuCommand(smartInfoCommand);
        app.menuScreen.addMenuCommand(smartEditCommand);
        app.menuScreen.addMenuCommand(smartDeleteCommand);
        app.menuScreen.addMenuCommand(smartRenameCommand);
        playlistIndex = -1;
    }

    /**
     * sourceKind 1 makes the playlist view and the later handlers treat playlistIndex as a smart
     * playlist index.
     */
    private void onSmartPlaylistsSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        sourceKind = 1;
        if (index == 0) {
            promptNewSmartPlaylist();
        } else {
            state = 8;
            playlistIndex = index - 1;
            forward = true;
            startTransition();
        }
        clearSmartCommands();
    }

    /**
     * selection 7 is the smart playlists row of the main menu.
     */
    private void backFromSmartPlaylists() {
        state = 0;
        forward = false;
        selection = 7;
        startTransition();
        clearSmartCommands();
    }

    /**
     * Opens the rule editor for the highlighted smart playlist. playlistIndex gets the same index,
     * because editing conditions and viewing the result read that field.
     */
    private void editSmartPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 0) {
            smartIndex = index - 1;
            playlistIndex = smartIndex;
            state = 123;
            forward = true;
            startTransition();
            clearSmartCommands();
        }
    }

    /**
     * Evaluates the highlighted smart playlist while the loading flag is set, then queues the
     * result and plays it from position 1. A missing or empty result does nothing.
     */
    private void playSmartPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 1) {
            return;
        }
        app.menuScreen.loading = true;
        int[] tracks = app.library.getSmartPlaylistTracks(index - 1);
        app.menuScreen.loading = false;
        if (tracks == null) {
            return;
        }
        if (tracks.length < 1) {
            return;
        }
        app.showPlayer();
        app.playlistPlayer.setQueue(tracks);
        app.playlistPlayer.play(1, true);
        app.menuScreen.clearItems();
        clearSmartCommands();
    }

    /**
     * Builds a four-row panel with the name, rule count, track count and total duration. The track
     * count comes from a fresh evaluation. The cursor returns to the same row.
     */
    private void showSmartPlaylistInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 1) {
            return;
        }
        String[] labels = new String[4];
        String[] values = new String[4];
        labels[0] = StringTable.strings[111] + ":";
        labels[1] = StringTable.strings[121] + ":";
        labels[2] = StringTable.strings[90] + ":";
        labels[3] = StringTable.strings[55] + ":";
        values[0] = app.library.getSmartPlaylistName(index - 1);
        values[1] = "" + app.library.getRuleCount(index - 1);
        values[2] = "" + app.library.getSmartPlaylistTracks(index - 1).length;
        values[3] = StringUtils.formatDuration(app.library.getSmartPlaylistDuration(index - 1));
        selection = index;
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 7);
        clearSmartCommands();
        System.gc();
    }

    /**
     * Deletes the smart playlist on row - 1 and removes that row in place; row 0 is ignored.
     */
    private void deleteSmartPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 1) {
            return;
        }
        app.library.deleteSmartPlaylist(index - 1);
        app.menuScreen.removeItem(index);
    }

    /**
     * Opens a rename box for rows past the new entry, prefilled with the current name; smartIndex
     * keeps the target.
     */
    private void promptSmartRename() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 0) {
            smartIndex = index - 1;
            nameTextBox = new TextBox(StringTable.strings[76], app.library.getSmartPlaylistName(smartIndex), 40, 0);
            smartRenameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            smartRenameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
            nameTextBox.addCommand(smartRenameOkCommand);
            nameTextBox.addCommand(smartRenameCancelCommand);
            nameTextBox.setCommandListener(this);
            app.display.setCurrent(nameTextBox);
            app.menuScreen.clearItems();
        }
    }

    /**
     * Handles the result the same way as applyPlaylistRename: 1 shows the alert, 0 closes the box,
     * and an empty name is ignored.
     */
    private void applySmartRename() {
        String name;
        if (smartIndex >= 0 && (name = nameTextBox.getString()) != null) {
            if (name.length() < 1) {
                return;
            }
            byte result;
            if ((result = app.library.renameSmartPlaylist(smartIndex, name)) == 1) {
                app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                return;
            }
            if (result == 0) {
                closeSmartRename();
            }
        }
    }

    /**
     * Returns with the cursor on the renamed row (smartIndex + 1).
     */
    private void closeSmartRename() {
        clearSmartNameDialog();
        state = 7;
        selection = smartIndex + 1;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    private void clearSmartCommands() {
        smartPlayCommand = null;
        smartInfoCommand = null;
        smartEditCommand = null;
        smartDeleteCommand = null;
        smartRenameCommand = null;
    }

    /**
     * Shows one two-column row per label/description pair from RuleEvaluator.buildLabels, but only
     * when both arrays have the same length. The select key is Done, which opens the evaluated
     * result. The menu offers add, edit, remove and sort.
     */
    private void buildSmartEditor() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 1);
        app.menuScreen.setTitle(StringTable.strings[107]);
        if (smartIndex != -1) {
            RuleEvaluator builder = new RuleEvaluator();
            builder.buildLabels(app.library.getSmartPlaylist(smartIndex));
            if (builder.labels != null && builder.labels.length == builder.descriptions.length) {
                for (int i = 0; i < builder.labels.length; i++) {
                    app.menuScreen.addItem(builder.labels[i], builder.descriptions[i]);
                }
            }
        }
        smartDoneCommand = new Command(StringTable.strings[41], Command.OK, 0);
        addConditionCommand = new Command(StringTable.strings[108], Command.OK, 0);
        editConditionCommand = new Command(StringTable.strings[109], Command.OK, 0);
        removeConditionCommand = new Command(StringTable.strings[110], Command.OK, 0);
        smartSortCommand = new Command(StringTable.strings[118], Command.OK, 0);
        smartSortChoiceCommand = null;
        smartSortChoiceCommand = new Command(StringTable.strings[6], Command.OK, 0);
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(smartDoneCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(addConditionCommand);
        app.menuScreen.addMenuCommand(editConditionCommand);
        app.menuScreen.addMenuCommand(removeConditionCommand);
        app.menuScreen.addMenuCommand(smartSortCommand);
    }

    /**
     * Returns to the smart list on the edited row; with smartIndex -1 the cursor goes to row 0.
     */
    private void backFromSmartEditor() {
        state = 7;
        selection = smartIndex + 1;
        if (selection < 0) {
            selection = 0;
        }
        forward = false;
        startTransition();
        clearSmartEditorCommands();
    }

    /**
     * Shows the edited smart playlist's result in the playlist view, using the playlistIndex set
     * when the editor was opened.
     */
    private void openSmartResult() {
        sourceKind = 1;
        state = 8;
        forward = false;
        startTransition();
    }

    /**
     * Stores the chosen sort row in the smart playlist and rebuilds the editor.
     */
    private void applySmartSort() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.library.setSmartPlaylistSort(smartIndex, (byte) index);
        state = 123;
        forward = true;
        startTransition();
    }

    private void clearSmartEditorCommands() {
        smartDoneCommand = null;
        addConditionCommand = null;
        editConditionCommand = null;
        removeConditionCommand = null;
        smartSortCommand = null;
        smartSortChoiceCommand = null;
    }

    /**
     * Shows the name box for a new smart playlist, prefilled from strings[112].
     */
    private void promptNewSmartPlaylist() {
        nameTextBox = new TextBox(StringTable.strings[111], StringTable.strings[112], 40, 0);
        smartNameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        smartNameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        nameTextBox.addCommand(smartNameOkCommand);
        nameTextBox.addCommand(smartNameCancelCommand);
        nameTextBox.setCommandListener(this);
        app.display.setCurrent(nameTextBox);
        app.menuScreen.clearItems();
    }

    private void clearSmartNameDialog() {
        nameTextBox = null;
        smartNameOkCommand = null;
        smartNameCancelCommand = null;
        smartRenameOkCommand = null;
        smartRenameCancelCommand = null;
    }

    /**
     * Returns to state 7 with the cursor on the new row.
     */
    private void cancelNewSmartPlaylist() {
        clearSmartNameDialog();
        state = 7;
        selection = 0;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    /**
     * Creates the smart playlist as the last one and opens its rule editor, with playlistIndex set
     * to match. A false result shows an alert and keeps the box; an empty name does nothing.
     */
    private void createSmartPlaylist() {
        String name;
        if ((name = nameTextBox.getString()) != null && name.length() > 0) {
            if (app.library.createSmartPlaylist(name)) {
                smartIndex = app.library.getSmartPlaylistCount() - 1;
                playlistIndex = smartIndex;
                app.display.setCurrent(app.menuCanvas);
                state = 123;
                forward = true;
                startTransition();
                clearSmartNameDialog();
                return;
            }
            app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    /**
     * Opens the condition form, presetting the field and operator when they are not -1 and the
     * value when it is not null. groupCount is passed to the form: the group count when adding, 0
     * when editing.
     */
    private void showConditionForm(boolean editing, int groupCount, byte operator, byte field, String value) {
        conditionForm = null;
        conditionForm = new ConditionForm(editing, groupCount);
        if (field != -1) {
            conditionForm.fieldChoice.setSelectedIndex(field, true);
            // setSelectedIndex does not notify an item state listener, so the form's handler is
            // called directly to update the items that depend on the field.
            conditionForm.itemStateChanged(conditionForm.fieldChoice);
        }
        if (operator != -1) {
            conditionForm.operatorChoice.setSelectedIndex(operator, true);
        }
        // field 4 is matched against a list of file types instead of free text
        if (value != null && field != 4) {
            conditionForm.valueField.setString(value);
        } else if (value != null && field == 4) {
            // Each entry of MediaFile.extensions found in the stored value ticks the type item at
            // the same index. A value 'a;c' ticks the items for 'a' and 'c'.
            for (int i = 0; i < MediaFile.extensions.length; i++) {
                if (value.indexOf(MediaFile.extensions[i]) != -1) {
                    conditionForm.typeChoice.setSelectedIndex(i, true);
                }
            }
        }
        formOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        formCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        conditionForm.addCommand(formOkCommand);
        conditionForm.addCommand(formCancelCommand);
        conditionForm.setCommandListener(this);
        app.display.setCurrent(conditionForm);
        app.menuScreen.clearItems();
    }

    /**
     * Leaves the form without saving. If the form's first item is its group choice, cancel returns
     * to the editor (123); otherwise it returns to the condition list (121).
     */
    private void cancelCondition() {
        editIndex = -1;
        app.display.setCurrent(app.menuCanvas);
        if (conditionForm.get(0) == conditionForm.groupChoice) {
            state = 123;
        } else {
            state = 121;
        }
        forward = false;
        startTransition();
        clearConditionForm();
    }

    /**
     * Field 4 needs at least one type ticked, otherwise an alert keeps the form open. The stored
     * value is the text field, or for field 4 the ticked type names joined with ';'. With
     * editIndex -1 the condition is added to the group picked in the form and the editor reopens.
     * Otherwise condition editIndex of groupIndex is replaced and the list reopens on it.
     */
    private void saveCondition() {
        if (conditionForm.fieldChoice.getSelectedIndex() == 4) {
            boolean[] flags = new boolean[MediaFile.extensions.length];
            conditionForm.typeChoice.getSelectedFlags(flags);
            boolean any = false;
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                app.showAlert(StringTable.strings[113], StringTable.strings[115], null);
                return;
            }
        }
        if (editIndex == -1) {
            if (smartIndex != -1) {
                String value;
                if (conditionForm.fieldChoice.getSelectedIndex() != 4) {
                    value = conditionForm.valueField.getString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int length = MediaFile.extensions.length;
                    for (int i = 0; i < length; i++) {
                        if (conditionForm.typeChoice.isSelected(i)) {
                            buffer.append(conditionForm.typeChoice.getString(i) + ";");
                        }
                    }
                    // The trailing ';' is removed, so 'a;c;' becomes 'a;c'. The check above
                    // guarantees at least one ticked type, so the buffer is not empty here.
                    buffer.deleteCharAt(buffer.length() - 1);
                    value = buffer.toString();
                }
                app.library.addCondition(smartIndex, conditionForm.groupChoice.getSelectedIndex(),
                        (byte) conditionForm.operatorChoice.getSelectedIndex(),
                        (byte) conditionForm.fieldChoice.getSelectedIndex(), value);
                app.display.setCurrent(app.menuCanvas);
                state = 123;
                forward = false;
                startTransition();
            }
        } else if (smartIndex != -1) {
            String value;
            if (conditionForm.fieldChoice.getSelectedIndex() != 4) {
                value = conditionForm.valueField.getString();
            } else {
                StringBuffer buffer = new StringBuffer();
                int length = MediaFile.extensions.length;
                for (int i = 0; i < length; i++) {
                    if (conditionForm.typeChoice.isSelected(i)) {
                        buffer.append(conditionForm.typeChoice.getString(i) + ";");
                    }
                }
                buffer.deleteCharAt(buffer.length() - 1);
                value = buffer.toString();
            }
            app.library.setCondition(smartIndex, groupIndex, editIndex,
                    (byte) conditionForm.operatorChoice.getSelectedIndex(),
                    (byte) conditionForm.fieldChoice.getSelectedIndex(), value);
            app.display.setCurrent(app.menuCanvas);
            state = 121;
            selection = editIndex;
            forward = false;
            startTransition();
        }
        editIndex = -1;
        clearConditionForm();
        System.gc();
    }

    private void clearConditionForm() {
        conditionForm = null;
        formOkCommand = null;
        formCancelCommand = null;
    }

    /**
     * Opens the group list, which leads to editing or removing according to conditionMode.
     */
    private void showConditionGroups() {
        state = 122;
        selection = 0;
        forward = true;
        startTransition();
    }

    /**
     * Adds one row per rule group of the smart playlist, labelled strings[96] followed by the
     * group's number counted from 1.
     */
    private void buildConditionGroups() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[119]);
        if (smartIndex != -1) {
            int size = app.library.getSmartPlaylist(smartIndex).groups.size();
            for (int i = 0; i < size; i++) {
                app.menuScreen.addItem(StringTable.strings[96] + (i + 1), " >");
            }
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onConditionGroupSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        openConditionGroup(index);
    }

    private void backFromConditionGroups() {
        state = 123;
        forward = false;
        startTransition();
    }

    /**
     * Opens the condition list of the chosen group with the cursor on row 0.
     */
    private void openConditionGroup(int groupIndex) {
        this.groupIndex = groupIndex;
        state = 121;
        selection = 0;
        forward = true;
        startTransition();
    }

    /**
     * Lists the conditions of groupIndex as described by RuleEvaluator.describeGroup; the title
     * shows whether the mode is edit or remove. Done on the left key returns to the editor.
     */
    private void buildConditions() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        if (conditionMode == 2) {
            app.menuScreen.setTitle(StringTable.strings[110]);
        } else {
            app.menuScreen.setTitle(StringTable.strings[109]);
        }
        if (smartIndex != -1) {
            SmartPlaylist smart = app.library.getSmartPlaylist(smartIndex);
            new RuleEvaluator();
            String[] lines;
            if ((lines = RuleEvaluator.describeGroup(smart, groupIndex)) != null) {
                for (int i = 0; i < lines.length; i++) {
                    app.menuScreen.addItem(lines[i], null);
                }
            }
        }
        conditionsDoneCommand = new Command(StringTable.strings[41], Command.OK, 1);
        app.menuScreen.setLeftCommand(conditionsDoneCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onConditionSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        // mode 2 removes conditions, otherwise the condition is edited
        if (conditionMode == 2) {
            app.library.removeCondition(smartIndex, groupIndex, index);
            app.menuScreen.removeItem(index);
            // When the last condition of the group is removed, the screen goes back to the group
            // list.
            if (app.menuScreen.getMenuSize() < 1) {
                backFromConditions();
            }
            app.menuScreen.showMessage(StringTable.strings[120]);
            return;
        }
        selection = index;
        SmartPlaylist smart;
        // The condition's operator, field and value are read from the group's three vectors at the
        // same index.
        if ((smart = app.library.getSmartPlaylist(playlistIndex)) != null) {
            ConditionGroup group = (ConditionGroup) smart.groups.elementAt(groupIndex);
            showConditionForm(true, 0, ((Byte) group.operators.elementAt(index)).byteValue(),
                    ((Byte) group.fields.elementAt(index)).byteValue(), (String) group.values.elementAt(index));
            // editIndex is set after the form is shown; saveCondition only reads it once OK is
            // chosen.
            editIndex = index;
        }
    }

    private void backToSmartEditor() {
        state = 123;
        forward = false;
        startTransition();
    }

    /**
     * Returns to the group list with the cursor on the group that was open.
     */
    private void backFromConditions() {
        state = 122;
        selection = groupIndex;
        forward = false;
        startTransition();
        clearConditionCommands();
    }

    private void clearConditionCommands() {
        conditionsDoneCommand = null;
    }

    /**
     * Lists favorite titles. getFavorites leaves their ids in library.results for the row
     * handlers, and pendingSelection brings the cursor back after info, rename or add-to.
     */
    private void buildFavorites() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[13]);
        String[] titles;
        if ((titles = app.library.getFavorites()) != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        favoriteInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        favoriteRenameCommand = new Command(StringTable.strings[122], Command.OK, 0);
        favoriteRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(favoriteInfoCommand);
        app.menuScreen.addMenuCommand(addToCommand);
        app.menuScreen.addMenuCommand(favoriteRenameCommand);
        app.menuScreen.addMenuCommand(favoriteRemoveCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    /**
     * Plays the favorites list, starting from the chosen row.
     */
    private void onFavoriteSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.clearItems();
        clearFavoriteCommands();
    }

    /**
     * selection 5 is the favorites row of the main menu.
     */
    private void backFromFavorites() {
        state = 0;
        forward = false;
        selection = 5;
        startTransition();
        clearFavoriteCommands();
    }

    private void clearFavoriteCommands() {
        favoriteInfoCommand = null;
        favoriteRenameCommand = null;
        favoriteRemoveCommand = null;
    }

    /**
     * Returns one id for the highlighted row and keeps the row in pendingSelection.
     */
    private int[] readFavoriteSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    /**
     * Opens track info whose back returns to the favorites list on the same row.
     */
    private void showFavoriteInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readFavoriteSelection()) != null && ids.length > 0) {
            pendingSelection = index;
            showTrackInfo(ids[0], state);
            clearAlbumTrackCommands();
        }
    }

    /**
     * Removes the favorite on the highlighted row, and the row itself. getFavorites is called
     * again so library.results follows the shortened list that later row lookups index into.
     */
    private void removeFavorite() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.library.removeFavorite(index);
        app.menuScreen.removeItem(index);
        app.library.getFavorites();
    }

    /**
     * Shows a name box of up to 255 characters prefilled with the row text. The row is kept in
     * pendingSelection, both for the rename and for the cursor afterwards.
     */
    private void promptFavoriteRename() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        pendingSelection = index;
        favoriteNameBox = new TextBox(StringTable.strings[127], app.menuScreen.getItemText(index), 255, 0);
        favoriteRenameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        favoriteRenameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        favoriteNameBox.addCommand(favoriteRenameOkCommand);
        favoriteNameBox.addCommand(favoriteRenameCancelCommand);
        favoriteNameBox.setCommandListener(this);
        app.display.setCurrent(favoriteNameBox);
        app.menuScreen.clearItems();
        clearFavoriteCommands();
    }

    /**
     * An empty name leaves the box open.
     */
    private void applyFavoriteRename() {
        String name;
        if ((name = favoriteNameBox.getString()) != null && name.length() > 0) {
            app.library.renameFavorite(pendingSelection, name);
            closeFavoriteRename();
        }
    }

    /**
     * Drops the rename box and rebuilds the favorites list, which puts the cursor back on
     * pendingSelection.
     */
    private void closeFavoriteRename() {
        favoriteNameBox = null;
        favoriteRenameOkCommand = null;
        favoriteRenameCancelCommand = null;
        app.display.setCurrent(app.menuCanvas);
        state = 5;
        forward = false;
        startTransition();
    }

    /**
     * Opens the add-to menu for the given ids; null ids do nothing. The return state decides which
     * row is hidden: the queue row when opened from the queue view or with -1, and the favorites
     * row when opened from states 1, 2, 5, 6, 7 or 10.
     */
    public final void showSelectionMenu(int[] selectedTrackIds, byte returnState) {
        if (selectedTrackIds != null) {
            this.selectedTrackIds = null;
            this.selectedTrackIds = selectedTrackIds;
            this.returnState = returnState;
            selectionKind = 0;
            // kind 1 hides the queue entry, kind 2 hides the favorites entry
            if (returnState == 8 && playlistIndex == -1) {
                selectionKind = 1;
            } else if (returnState == -1) {
                selectionKind = 1;
            } else if (returnState == 1 || returnState == 5 || returnState == 2 || returnState == 10
                    || returnState == 6 || returnState == 7) {
                selectionKind = 2;
            }
            state = 120;
            selection = 0;
            forward = true;
            startTransition();
        }
    }

    /**
     * Full layout: row 0 is the queue, row 1 favorites, row 2 a new playlist. If any playlists
     * exist, row 3 is a '-' separator and playlist i is on row i + 4. Hidden rows shift the rest
     * up, which onSelectionChoice undoes.
     */
    private void buildSelectionMenu() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[34]);
        if (selectionKind != 1) {
            app.menuScreen.addItem(StringTable.strings[124], null);
        }
        if (selectionKind != 2) {
            app.menuScreen.addItem(StringTable.strings[13], null);
        }
        app.menuScreen.addItem(StringTable.strings[125], null);
        String[] names;
        if ((names = app.library.getPlaylistNames()) != null && names.length > 0) {
            app.menuScreen.addItem("-", "-");
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], null);
            }
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onSelectionChoice() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        // map the visible row back to the full menu layout
        if (selectionKind == 1 || selectionKind == 2 && index > 0) {
            index++;
        }
        if (index == 0) {
            app.playlistPlayer.appendToQueue(selectedTrackIds);
        } else if (index == 1) {
            app.library.addToFavorites(selectedTrackIds);
        } else {
            if (index == 2) {
                promptSelectionPlaylist();
                return;
            }
            // Row 3 is the separator: it falls through to finishSelection without adding anything.
            // Row 4 is playlist 0.
            if (index > 3) {
                app.library.addToPlaylist(index - 4, selectedTrackIds);
            }
        }
        finishSelection();
    }

    /**
     * Returns to the stored state, or to the player for -1, and drops the ids.
     */
    private void finishSelection() {
        if (returnState == -1) {
            app.showPlayer();
            app.menuScreen.clearItems();
        } else {
            state = returnState;
            forward = false;
            startTransition();
        }
        clearSelectedTrackIds();
    }

    /**
     * Shows a name box for a new playlist that will receive the selected tracks. The add-to menu's
     * rows stay on the canvas underneath.
     */
    private void promptSelectionPlaylist() {
        nameTextBox = new TextBox(StringTable.strings[76], StringTable.strings[88], 40, 0);
        selectionOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        selectionCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        nameTextBox.addCommand(selectionOkCommand);
        nameTextBox.addCommand(selectionCancelCommand);
        nameTextBox.setCommandListener(this);
        app.display.setCurrent(nameTextBox);
    }

    /**
     * Creates the playlist, adds the ids to it as the last index and leaves the add-to menu. A
     * false result shows an alert and keeps the box; an empty name does nothing.
     */
    private void createPlaylistForSelection() {
        String name;
        if ((name = nameTextBox.getString()) != null && name.length() > 0) {
            if (app.library.createPlaylist(name)) {
                app.library.addToPlaylist(app.library.getPlaylistCount() - 1, selectedTrackIds);
                clearSelectionDialog();
                app.display.setCurrent(app.menuCanvas);
                finishSelection();
                return;
            }
            app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    /**
     * promptSelectionPlaylist did not clear the add-to rows, so showing the canvas again is enough
     * to return to them.
     */
    private void cancelSelectionPlaylist() {
        clearSelectionDialog();
        app.display.setCurrent(app.menuCanvas);
    }

    private void clearSelectionDialog() {
        nameTextBox = null;
        selectionOkCommand = null;
        selectionCancelCommand = null;
    }

    private void clearSelectedTrackIds() {
        selectedTrackIds = null;
    }

    private void openSettings() {
        state = 100;
        selection = 0;
        forward = true;
        startTransition();
    }

    /**
     * Shows a single row, which leads to the skin menu.
     */
    private void buildSettingsMenu() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[22]);
        app.menuScreen.addItem(StringTable.strings[21], " >");
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onSettingsSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1 && index == 0) {
            state = 103;
            selection = 0;
            forward = true;
            startTransition();
        }
    }

    private void backFromSettings() {
        state = 0;
        selection = 0;
        forward = false;
        startTransition();
    }

    /**
     * First loads a skin picked in the browser, alerting with the error text on failure. Rows: 0
     * picks a file, 1 is a separator, then comes the default entry. When a custom skin is active
     * (app.currentPath set), its path follows, and the active choice is marked with '* '.
     */
    private void buildSkinMenu() {
        app.menuScreen.clearItems();
        if (pendingSkinPath != null) {
            SkinLoader loader = new SkinLoader(app);
            String error = loader.loadSkin(pendingSkinPath, false);
            pendingSkinPath = null;
            if (error != null) {
                app.showAlert(StringTable.strings[57], StringTable.strings[130] + "\nException: " + error,
                        AlertType.ERROR);
            }
        }
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[57]);
        app.menuScreen.addItem(StringTable.strings[129], " >");
        app.menuScreen.addItem("-", "-");
        if (app.currentPath != null) {
            app.menuScreen.addItem(StringTable.strings[128], null);
            app.menuScreen.addItem("* " + app.currentPath, null);
        } else {
            app.menuScreen.addItem("* " + StringTable.strings[128], null);
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    /**
     * Row 0 browses the skin file types with a limit of 1. Row 2 is the default entry: when a
     * custom skin is active it reloads the default skin on a worker thread and rebuilds the rows
     * in place, otherwise it does nothing.
     */
    private void onSkinSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            if (index == 0) {
                skinChosenCommand = null;
                skinChosenCommand = new Command("", Command.OK, 0);
                forward = true;
                state = 127;
                forward = true;
                showBrowser(skinChosenCommand, this, SkinLoader.extensions, false, null, 1);
                return;
            }
            if (index == 2 && app.currentPath != null) {
                Thread thread = new Thread(new Runnable() {
                    public final void run() {
                        app.menuScreen.loading = true;
                        ((Canvas) app.menuCanvas).repaint();
                        try {
                            app.loadSkin(null, false);
                        } catch (Exception e) {
                        }
                        app.currentPath = null;
                        buildSkinMenu();
                        app.menuScreen.loading = false;
                        ((Canvas) app.menuCanvas).repaint();
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Returns to the settings list on row 0.
     */
    private void backFromSkinMenu() {
        state = 100;
        selection = 0;
        forward = false;
        startTransition();
    }

    /**
     * Takes the first picked file as pendingSkinPath (none after a cancel) and returns to the skin
     * menu, whose builder loads it.
     */
    private void onSkinFileChosen() {
        skinChosenCommand = null;
        pendingSkinPath = null;
        if (selectedPaths != null && selectedPaths.size() > 0) {
            pendingSkinPath = (String) selectedPaths.elementAt(0);
        }
        state = 103;
        selection = 0;
        forward = false;
        startTransition();
        clearBrowser();
    }

    private void openOptions() {
        state = 101;
        selection = 0;
        forward = true;
        startTransition();
    }

    /**
     * Three rows: interface settings, playback settings and the library folder list (state 102).
     */
    private void buildOptionsMenu() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[23]);
        app.menuScreen.addItem(StringTable.strings[132], null);
        app.menuScreen.addItem(StringTable.strings[133], null);
        app.menuScreen.addItem(StringTable.strings[134], null);
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onOptionsSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            if (index == 0) {
                showInterfaceSettings();
                return;
            }
            if (index == 1) {
                showPlaybackSettings();
                return;
            }
            if (index == 2) {
                state = 102;
                selection = 0;
                forward = true;
                startTransition();
            }
        }
    }

    private void backFromOptions() {
        state = 0;
        selection = 0;
        forward = false;
        startTransition();
    }

    /**
     * Shows the interface settings form directly on the display; its OK and cancel both come back
     * through commandAction.
     */
    private void showInterfaceSettings() {
        interfaceForm = new InterfaceForm();
        interfaceOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        interfaceCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        interfaceForm.addCommand(interfaceOkCommand);
        interfaceForm.addCommand(interfaceCancelCommand);
        interfaceForm.setCommandListener(this);
        app.display.setCurrent(interfaceForm);
        app.menuScreen.clearItems();
    }

    /**
     * Returns to options on row 0 and releases the form.
     */
    private void closeInterfaceSettings() {
        app.display.setCurrent(app.menuCanvas);
        state = 101;
        selection = 0;
        forward = false;
        startTransition();
        interfaceForm = null;
        interfaceOkCommand = null;
        interfaceCancelCommand = null;
    }

    /**
     * Copies the form's choices into PlayerMain's static fields: the effects choice switches the
     * menu animation that run checks, then come the four general choices and the index of the time
     * choice.
     */
    private void applyInterfaceSettings() {
        PlayerMain.animatedMenus = interfaceForm.effectsChoice.isSelected(0);
        PlayerMain.showHints = interfaceForm.generalChoice.isSelected(0);
        PlayerMain.useExtinf = interfaceForm.generalChoice.isSelected(1);
        PlayerMain.tagsFromFileNames = interfaceForm.generalChoice.isSelected(2);
        PlayerMain.loggingEnabled = interfaceForm.generalChoice.isSelected(3);
        PlayerMain.clockOffset = (byte) interfaceForm.timeChoice.getSelectedIndex();
        closeInterfaceSettings();
    }

    /**
     * Shows the playback settings form directly on the display.
     */
    private void showPlaybackSettings() {
        playbackForm = new PlaybackForm();
        playbackOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        playbackCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        playbackForm.addCommand(playbackOkCommand);
        playbackForm.addCommand(playbackCancelCommand);
        playbackForm.setCommandListener(this);
        app.display.setCurrent(playbackForm);
        app.menuScreen.clearItems();
    }

    /**
     * Returns to options on row 1 and releases the form.
     */
    private void closePlaybackSettings() {
        app.display.setCurrent(app.menuCanvas);
        state = 101;
        selection = 1;
        forward = false;
        startTransition();
        playbackForm = null;
        playbackOkCommand = null;
        playbackCancelCommand = null;
    }

    /**
     * Copies the resume and cover flags and the index of the seek step choice into PlayerMain.
     */
    private void applyPlaybackSettings() {
        PlayerMain.resumeOnStart = playbackForm.optionsChoice.isSelected(0);
        PlayerMain.showCover = playbackForm.optionsChoice.isSelected(1);
        PlayerMain.seekStep = (byte) playbackForm.seekStepChoice.getSelectedIndex();
        closePlaybackSettings();
    }

    /**
     * Applies a folder returned from the browser, then lists the library's folders. Edit is on the
     * select key; add and remove are in the menu.
     */
    private void buildFolderList() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[134]);
        // store the folder picked in the browser, as a new entry or as a replacement
        if (pendingFolderPath != null && pendingFolderIndex == -1) {
            app.library.addFolder(pendingFolderPath);
            pendingFolderPath = null;
        } else if (pendingFolderIndex != -1 && pendingFolderPath != null) {
            app.library.setFolder(pendingFolderIndex, pendingFolderPath);
        }
        // Both markers are reset even when the browse was cancelled and no path came back.
        pendingFolderPath = null;
        pendingFolderIndex = -1;
        String[] folders;
        if ((folders = app.library.getFolders()) != null) {
            for (int i = 0; i < folders.length; i++) {
                app.menuScreen.addItem(folders[i], null);
            }
        }
        folderEditCommand = new Command(StringTable.strings[93], Command.OK, 0);
        folderAddCommand = new Command(StringTable.strings[153], Command.OK, 0);
        folderRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        // The return command is made once and kept until the folder list is left.
        if (folderChosenCommand == null) {
            folderChosenCommand = new Command(StringTable.strings[67], Command.OK, 0);
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(folderEditCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(folderAddCommand);
        app.menuScreen.addMenuCommand(folderRemoveCommand);
    }

    /**
     * Browses from the root for a folder that replaces the highlighted one.
     */
    private void editFolder() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            pendingFolderIndex = index;
            state = 127;
            forward = true;
            showBrowser(folderChosenCommand, this, null, true, "/", 0);
            clearFolderCommands();
        }
    }

    /**
     * Returns to options on row 2 and drops the folder return command as well.
     */
    private void backFromFolders() {
        state = 101;
        selection = 2;
        forward = false;
        startTransition();
        clearFolderCommands();
        folderChosenCommand = null;
    }

    /**
     * Browses for a new folder; pendingFolderIndex stays -1, so the result is added.
     */
    private void addFolder() {
        state = 127;
        forward = true;
        showBrowser(folderChosenCommand, this, null, true, "/", 0);
        clearFolderCommands();
    }

    /**
     * Keeps the first picked path, or null after a cancel, and returns to the folder list, whose
     * builder applies it.
     */
    private void onFolderChosen() {
        if (selectedPaths != null && selectedPaths.size() > 0) {
            pendingFolderPath = (String) selectedPaths.elementAt(0);
        } else {
            pendingFolderPath = null;
        }
        clearBrowser();
        state = 102;
        selection = 0;
        forward = false;
        startTransition();
    }

    /**
     * Removes the highlighted folder from the library and its row in place.
     */
    private void removeFolder() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            app.library.removeFolder(index);
            app.menuScreen.removeItem(index);
        }
    }

    private void clearFolderCommands() {
        folderEditCommand = null;
        folderAddCommand = null;
        folderRemoveCommand = null;
    }

    private void openRescanPrompt() {
        state = 104;
        forward = true;
        selection = 0;
        startTransition();
    }

    /**
     * Shows one info row, with the start command on the left key.
     */
    private void buildRescanPrompt() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 1);
        app.menuScreen.setTitle(StringTable.strings[154]);
        app.menuScreen.addItem(StringTable.strings[155] + ":", StringTable.strings[156]);
        rescanStartCommand = new Command(StringTable.strings[157], Command.OK, 0);
        app.menuScreen.setLeftCommand(rescanStartCommand);
        app.menuScreen.setSelectCommand((Command) null);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    /**
     * Returns to the main menu. Finishing or cancelling a rescan also comes this way.
     */
    private void backFromRescanPrompt() {
        state = 0;
        forward = false;
        selection = 0;
        startTransition();
        clearRescanPromptCommands();
    }

    private void clearRescanPromptCommands() {
        rescanStartCommand = null;
    }

    private void startRescan() {
        state = 105;
        forward = true;
        selection = 0;
        startTransition();
    }

    /**
     * Uses layout 2 with an empty value text. The scan starts as soon as the screen is built, and
     * the only command cancels it.
     */
    private void buildRescanProgress() {
        app.menuScreen.clearItems();
        app.menuScreen.setLayout((byte) 2);
        app.menuScreen.setTitle(StringTable.strings[155]);
        app.menuScreen.setValueText("");
        rescanCancelCommand = new Command(StringTable.strings[75], Command.OK, 0);
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand((Command) null);
        app.menuScreen.setRightCommand(rescanCancelCommand);
        app.menuScreen.resetMenu();
        runRescan();
    }

    /**
     * The worker thread records whether the player was playing and at which position, stops and
     * resets the player, and rescans the library. It then hands both recorded values to playAt.
     */
    private void runRescan() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                // stop playback while the library is rebuilt, then resume where it was
                boolean wasPlaying = app.playlistPlayer.isPlaying();
                app.playlistPlayer.stop();
                int position = app.playlistPlayer.position;
                app.playlistPlayer.reset(true);
                app.library.rescan(app);
                // cancelled (its key, or the screen left): the menu has moved on already
                if (!app.library.cancelScan) {
                    finishRescan();
                }
                app.playlistPlayer.playAt(wasPlaying, position);
            }
        });
        thread.start();
    }

    /**
     * Sets cancelScan and returns to the main menu; the cancel command uses it to stop a scan that
     * is still running.
     */
    private void finishRescan() {
        app.library.cancelScan = true;
        backFromRescanPrompt();
        clearRescanCommands();
    }

    private void clearRescanCommands() {
        rescanCancelCommand = null;
    }

    /**
     * Builds a four-row panel from AboutInfo. Kind 1 or 2 chooses the first row's label and text,
     * and other kinds leave that pair null. nextState is where back goes, -1 for the player.
     */
    public final void showHelp(int kind, byte nextState) {
        String[] labels = new String[4];
        String[] values = new String[4];
        AboutInfo about = new AboutInfo();
        if (kind == 1) {
            labels[0] = StringTable.strings[161] + ":";
            values[0] = about.get(1);
        } else if (kind == 2) {
            labels[0] = StringTable.strings[162] + ":";
            values[0] = about.get(2);
        }
        labels[1] = StringTable.strings[163] + ":";
        StringBuffer buffer = new StringBuffer().append(about.get(3)).append("\n");
        values[1] = buffer.append("R000000000000\nZ000000000000\nE000000000000").append("\n\n").toString();
        labels[2] = StringTable.strings[164] + ":";
        values[2] = about.get(4);
        labels[3] = StringTable.strings[165] + ":";
        values[3] = about.get(5);
        showInfoPanel(StringTable.strings[20], labels, values, nextState);
    }
}
