import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class PlayerMenu implements CommandListener, Runnable {
    public PlayerMain app;

    // code of the screen currently shown by the menu
    public byte state;
    public boolean forward;
    public int selection;
    public int pendingSelection;
    public Command selectCommand;
    public Command backCommand;
    public Command homeCommand;
    public Command detailsCommand;
    public Command stopCommand;
    public Command resetCommand;
    public Command settingsCommand;
    public Command helpCommand;
    public Command optionsCommand;
    public Command infoCommand;
    public Command quitCommand;
    private Command propertiesCommand;
    private Command addPlaylistCommand;
    private String selectedPlaylist;
    private Command trackOpenCommand;
    private Command trackCloseCommand;
    private String selectedTrack;
    private Command playCommand;
    private Command renameCommand;
    private Command deleteCommand;
    private String selectedItem;
    private Command libraryCommand;
    private Command playbackCommand;
    private Command loadCommand;
    private Command mediaCommand;
    private Command mediaPlayCommand;
    private Command mediaRemoveCommand;
    private int infoIndex;
    private byte infoAction;
    private String panelTitle;
    private String[] panelLabels;
    private String[] panelValues;
    private byte panelNext;
    private Command pendingCommand;
    private byte pendingState;
    private Command queueBackCommand;
    private Command confirmCommand;
    private Command queueRemoveCommand;
    private Command queueClearCommand;
    private TextBox nameTextBox;
    private Command nameOkCommand;
    private Command nameCancelCommand;
    private Command renameOkCommand;
    private Command renameCancelCommand;
    private String selectedFilePath;
    private Command emptyCommand;
    private Command renameItemCommand;
    private Command renameItemCancelCommand;
    private int selectedIndex;
    private Command playlistEditCommand;
    private Command playlistBackCommand;
    private Command playlistOkCommand;
    private Command playlistRemoveCommand;
    private Command playlistDetailsCommand;
    private Command equalizerOkCommand;
    private Command equalizerCancelCommand;
    private Command equalizerRenameOkCommand;
    private Command equalizerRenameCancelCommand;
    private Command eqOkCommand;
    private Command eqDeleteCommand;
    private Command eqPresetCommand;
    private Command eqResetCommand;
    private Command eqSelectCommand;
    private Command eqBackCommand;
    private ConditionForm displayForm;
    private Command formOkCommand;
    private Command formCancelCommand;
    private Command detailCommand;
    private byte refreshMode;
    private int detailIndex;
    private int editIndex;
    public byte sourceKind;
    public int contextIndex;
    private Playlist currentPlaylist;
    private byte pendingTrackAction;
    public int trackIndex;
    private Command addTrackCommand;
    private Command trackQueueCommand;
    private Command trackRemoveCommand;
    private Command trackMoveCommand;
    private Command trackDeleteCommand;
    private Command trackInfoCommand;
    private Command trackEmptyCommand;
    private Command trackBackCommand;
    private String playlistTitle;
    private Command newPlaylistCommand;
    private Command saveOkCommand;
    private Command saveCancelCommand;
    private TextBox playlistNameBox;
    private Alert alertScreen;
    private Command alertOkCommand;
    private Command alertCancelCommand;
    private boolean singleSelect;
    private String[] filterTypes;
    public String currentPath;
    private String[] browseEntries;
    public int maxSelect;
    public Vector selectedPaths;
    private Command browseReturnCommand;
    private CommandListener browseListener;
    private String pendingPath;
    private Command browseAddCommand;
    private Command browseAddAllCommand;
    private Command browseUpCommand;
    private Command browseClearCommand;
    private Command browseAddSingleCommand;
    private Command browseAddSingleAltCommand;
    private TextBox renameBox;
    private Command renameOkCommand2;
    private Command renameCancelCommand2;
    private byte selectionKind;
    private int[] selectedIndices;
    private byte returnState;
    private Command selectionOkCommand;
    private Command selectionCancelCommand;
    private Command importNameCommand;
    private String pendingImportPath;
    private InterfaceForm settingsPanel;
    private Command settingsOkCommand;
    private Command settingsCancelCommand;
    private PlaybackForm playbackPanel;
    private Command playbackOkCommand;
    private Command playbackCancelCommand;
    private String pendingSelectionPath = null;
    private int pendingSelectionIndex = -1;
    private Command saveCommand;
    private Command saveAsCommand;
    private Command saveDeleteCommand;
    private Command saveNewCommand;
    private Command helpBackCommand;
    private Command disclaimerCommand;

    public PlayerMenu(PlayerMain app) {
        this.app = app;
        selectCommand = new Command(StringTable.strings[6], Command.OK, 0);
        backCommand = new Command(StringTable.strings[7], Command.BACK, 0);
        homeCommand = new Command(StringTable.strings[5], Command.SCREEN, 0);
        detailsCommand = new Command(StringTable.strings[34], Command.SCREEN, 0);
        new Command("", Command.OK, 0);

        pendingSelection = -1;
        state = 0;
        forward = true;
        contextIndex = -1;
        selectedIndex = -1;
        editIndex = -1;
        trackIndex = -1;
        pendingTrackAction = -1;
        currentPath = "/";
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == null) {
            return;
        }

        if (c == selectCommand) {
            if (state == 0) {
                onMainMenuSelect();
            } else if (state == 1) {
                openPlaylist();
            } else if (state == 2) {
                showSelectionNameEntryOrRead();
            } else if (state == 3) {
                onAllTracksSelect();
            } else if (state == 4) {
                onTrackOptionSelect();
            } else if (state == 5) {
                onMediaSelect();
            } else if (state == 6) {
                onPlaylistEditSelect();
            } else if (state == 7) {
                onEqualizerRowSelect();
            } else if (state == 10) {
                onTrackSelect();
            } else if (state == 11 || state == 12) {
                onQueueSelect();
            } else if (state == 13) {
                onLibrarySelect();
            } else if (state == 120) {
                onSelectionChoice();
            } else if (state == 100) {
                onSettingsSelect();
            } else if (state == 101) {
                onOptionsSelect();
            } else if (state == 103) {
                onAboutSelect();
            } else if (state == 122) {
                onRefreshSelect();
            } else if (state == 121) {
                onDetailSelect();
            } else if (state == 8) {
                onLoadSelect();
            } else if (state == 127) {
                onDirectoryItemSelect();
            }
        } else if (c == homeCommand) {
            app.menuScreen.beginConfirm();
        } else if (c == backCommand) {
            if (state == 1) {
                backToMainMenu();
            } else if (state == 2) {
                backFromLibrary();
            } else if (state == 3) {
                backFromPlayback();
            } else if (state == 4) {
                backFromTrackOptions();
            } else if (state == 5) {
                backFromMedia();
            } else if (state == 6) {
                backFromPlaylistEditor();
            } else if (state == 7) {
                backFromEqualizerList();
            } else if (state == 10) {
                backFromTrackList();
            } else if (state == 11 || state == 12) {
                backFromQueue();
            } else if (state == 13) {
                backFromLibraryItem();
            } else if (state == 120) {
                finishSelection();
            } else if (state == 100) {
                backFromSettings();
            } else if (state == 101) {
                backFromOptions();
            } else if (state == 102) {
                backFromFolders();
            } else if (state == 104) {
                backFromHelp();
            } else if (state == 103) {
                backFromAbout();
            } else if (state == 123) {
                backToEqualizer();
            } else if (state == 122) {
                backFromRefresh();
            } else if (state == 121) {
                closeDetail();
            } else if (state == 8) {
                backFromLoad();
            } else if (state == 124) {
                onInfoBack();
            } else if (state == 125) {
                onInfoPanelBack();
            } else if (state == 126) {
                onConfirmBack();
            } else if (state == 127) {
                onDirectoryUp();
            }
        } else if (c == detailsCommand) {
            int[] args = null;
            // collect the track ids behind the current selection
            if (state == 8) {
                args = readLoadSelection();
            } else if (state == 1) {
                args = loadPlaylistSelection();
            } else if (state == 2) {
                args = readLibrarySelection();
            } else if (state == 4) {
                args = readTrackOptionTarget();
            } else if (state == 5) {
                args = readMediaSelection();
            } else if (state == 3) {
                args = readPlaybackSelection();
            } else if (state == 6) {
                args = readTrackIndices(false);
            } else if (state == 7) {
                args = readTrackIndices(true);
            } else if (state == 10) {
                args = readTrackSelection();
            } else if (state == 12) {
                args = readQueueSelection();
            } else if (state == 11) {
                args = readQueueSelection();
            } else if (state == 13) {
                args = readItemSelection();
            }
            if (args != null) {
                showSelectionMenu(args, state);
            }
        } else if (c == stopCommand) {
            app.clearDisplay();
        } else if (c == resetCommand) {
            app.showPlayer();
            app.menuScreen.goBack();
            clearCommands();
        } else if (c == settingsCommand) {
            openSettings();
        } else if (c == helpCommand) {
            openHelp();
        } else if (c == optionsCommand) {
            openOptions();
        } else if (c == infoCommand) {
            showVersionInfo(2, (byte) 0);
        } else if (c == quitCommand) {
            app.quit();
        } else if (c == settingsOkCommand) {
            applyInterfaceSettings();
        } else if (c == settingsCancelCommand) {
            closeInterfaceSettings();
        } else if (c == playbackOkCommand) {
            applyPlaybackSettings();
        } else if (c == playbackCancelCommand) {
            closePlaybackSettings();
        } else if (c == saveCommand) {
            editFolder();
        } else if (c == saveAsCommand) {
            addFolder();
        } else if (c == saveDeleteCommand) {
            removeFolder();
        } else if (c == saveNewCommand) {
            onFolderChosen();
        } else if (c == helpBackCommand) {
            startRescan();
        } else if (c == disclaimerCommand) {
            finishRescan();
        } else if (c == addTrackCommand) {
            state = 127;
            forward = true;
            showBrowser(trackEmptyCommand, this, MediaFile.extensions, false, null, 0);
        } else if (c == trackQueueCommand) {
            showTrackDetails();
        } else if (c == trackRemoveCommand) {
            removeFromPlaylist();
        } else if (c == trackMoveCommand) {
            clearPlaylist();
        } else if (c == trackDeleteCommand) {
            setPendingAction((byte) 8, trackBackCommand);
        } else if (c == trackInfoCommand) {
            openSaveDialog();
        } else if (c == trackEmptyCommand) {
            addSelectedTracks();
        } else if (c == newPlaylistCommand) {
            promptPlaylistName();
        } else if (c == saveCancelCommand) {
            playlistNameBox = null;
            saveOkCommand = null;
            saveCancelCommand = null;
            state = 8;
            forward = false;
            app.display.setCurrent(app.menuCanvas);
            startTransition();
        } else if (c == saveOkCommand) {
            checkAndSavePlaylist();
        } else if (c == trackBackCommand) {
            applySort();
        } else if (c == alertOkCommand) {
            confirmOverwrite();
        } else if (c == alertCancelCommand) {
            cancelDialog();
        } else if (c == propertiesCommand) {
            showArtistInfo();
        } else if (c == addPlaylistCommand) {
            playArtist();
        } else if (c == trackOpenCommand) {
            showAlbumInfo();
        } else if (c == trackCloseCommand) {
            playAlbum();
        } else if (c == playCommand) {
            showAlbumTrackInfo();
        } else if (c == renameCommand) {
            showGenreInfo();
        } else if (c == deleteCommand) {
            playGenre();
        } else if (c == libraryCommand) {
            showGenreTrackInfo();
        } else if (c == playbackCommand) {
            showAllTrackInfo();
        } else if (c == loadCommand) {
            showRecentTrackInfo();
        } else if (c == mediaCommand) {
            showFavoriteInfo();
        } else if (c == mediaPlayCommand) {
            promptFavoriteRename();
        } else if (c == mediaRemoveCommand) {
            removeFavorite();
        } else if (c == renameOkCommand2) {
            applyFavoriteRename();
        } else if (c == renameCancelCommand2) {
            closeFavoriteRename();
        } else if (c == queueBackCommand) {
            playPlaylist();
        } else if (c == confirmCommand) {
            showPlaylistInfo();
        } else if (c == queueRemoveCommand) {
            deletePlaylist();
        } else if (c == queueClearCommand) {
            promptPlaylistRename();
        } else if (c == nameCancelCommand) {
            cancelNewPlaylist();
        } else if (c == nameOkCommand) {
            createPlaylist();
        } else if (c == renameCancelCommand) {
            closePlaylistRename();
        } else if (c == renameOkCommand) {
            applyPlaylistRename();
        } else if (c == emptyCommand) {
            promptImportName();
        } else if (c == renameItemCancelCommand) {
            closeImport();
        } else if (c == renameItemCommand) {
            importPlaylist();
        } else if (c == importNameCommand) {
            onThemeChosen();
        } else if (c == equalizerCancelCommand) {
            cancelNewSmartPlaylist();
        } else if (c == equalizerOkCommand) {
            createSmartPlaylist();
        } else if (c == equalizerRenameCancelCommand) {
            closeSmartRename();
        } else if (c == equalizerRenameOkCommand) {
            applySmartRename();
        } else if (c == playlistBackCommand) {
            playSmartPlaylist();
        } else if (c == playlistOkCommand) {
            showSmartPlaylistInfo();
        } else if (c == playlistEditCommand) {
            editSmartPlaylist();
        } else if (c == playlistRemoveCommand) {
            deleteSmartPlaylist();
        } else if (c == playlistDetailsCommand) {
            promptSmartRename();
        } else if (c == eqOkCommand) {
            openSmartResult();
        } else if (c == eqDeleteCommand) {
            editIndex = -1;
            showConditionForm(false, app.library.getGroupCount(selectedIndex), (byte) -1, (byte) -1, null);
        } else if (c == eqPresetCommand) {
            refreshMode = 1;
            showConditionGroups();
        } else if (c == eqResetCommand) {
            refreshMode = 2;
            showConditionGroups();
        } else if (c == eqSelectCommand) {
            setPendingAction((byte) 123, eqBackCommand);
        } else if (c == eqBackCommand) {
            applySmartSort();
        } else if (c == detailCommand) {
            backToSmartEditor();
        } else if (c == formOkCommand) {
            saveCondition();
        } else if (c == formCancelCommand) {
            cancelCondition();
        } else if (c == browseClearCommand) {
            selectedPaths = null;
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseAddCommand) {
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseAddSingleCommand) {
            addSelectedEntry(false);
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseAddSingleAltCommand) {
            if (currentPath.length() < 2) {
                return;
            }
            addSelectedEntry(true);
            browseListener.commandAction(browseReturnCommand, null);
        } else if (c == browseUpCommand) {
            if (currentPath == "/") {
                return;
            }
            String root;
            if ((root = StringUtils.getUrlRoot(currentPath)).compareTo(currentPath) == 0) {
                return;
            }
            if (currentPath != root) {
                pendingPath = null;
                pendingPath = StringUtils.topLevelEntry(currentPath);
                currentPath = null;
                currentPath = root;
                forward = false;
                startTransition();
            }
        } else if (c == browseAddAllCommand) {
            if (browseEntries != null) {
                addAllFiles();
            }
        } else if (c == selectionOkCommand) {
            createPlaylistForSelection();
        } else if (c == selectionCancelCommand) {
            cancelSelectionPlaylist();
        }
    }

    public final void run() {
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
            app.menuScreen.loading = true;
            ((Canvas) app.menuCanvas).repaint();
            buildScreen();
            app.menuScreen.scrollTo(selection);
            app.menuScreen.loading = false;
            if (PlayerMain.animatedMenus) {
                if (forward) {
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
            app.menuScreen.offsetX = 0;
        }
        app.menuScreen.inputLocked = false;
    }

    public final void startTransition() {
        Thread thread = new Thread(this);
        thread.start();
    }

    private void buildScreen() {
        app.menuScreen.setCommandListener(this);
        if (state == 1) {
            buildArtistList();
            return;
        }
        if (state == 2) {
            buildGenreList();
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
            buildTrackList(false);
            return;
        }
        if (state == 12) {
            buildTrackList(true);
            return;
        }
        if (state == 13) {
            buildGenreTracks();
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
            buildThemeMenu();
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

    public final void close() {
        if (state == 0) {
            clearCommands();
        } else if (state == 1) {
            clearArtistCommands();
        } else if (state == 10) {
            clearAlbumCommands();
        } else if (state == 11) {
            clearTrackCommands();
        } else if (state == 12) {
            clearTrackCommands();
        } else if (state == 2) {
            clearGenreCommands();
        } else if (state == 13) {
            clearGenreTrackCommands();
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
            clearPlaylistCommands();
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
            clearHelpCommands();
        } else if (state == 105) {
            app.library.cancelScan = true;
            clearRescanCommands();
        }
        selectedPlaylist = null;
        selectedTrack = null;
        selectedItem = null;
        sourceKind = 0;
        currentPlaylist = null;
        contextIndex = -1;
        selectedIndex = -1;
        pendingSelection = -1;
        selection = 0;
        app.library.results = null;
        panelTitle = null;
        panelLabels = null;
        panelValues = null;
    }

    private void buildMainMenu() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle("KD Player v0.8.1");
        app.menuScreen.addItem(StringTable.strings[8], null);
        for (int i = 9; i < 16; i++) {
            app.menuScreen.addItem(StringTable.strings[i], " >");
        }
        stopCommand = new Command(StringTable.strings[17], Command.OK, 0);
        resetCommand = new Command(StringTable.strings[8], Command.OK, 0);
        settingsCommand = new Command(StringTable.strings[22], Command.OK, 0);
        helpCommand = new Command(StringTable.strings[27], Command.OK, 0);
        optionsCommand = new Command(StringTable.strings[23], Command.OK, 0);
        infoCommand = new Command(StringTable.strings[20], Command.OK, 0);
        quitCommand = new Command(StringTable.strings[18], Command.OK, 0);
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand((Command) null);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(stopCommand);
        app.menuScreen.addMenuCommand(resetCommand);
        app.menuScreen.addMenuCommand(settingsCommand);
        app.menuScreen.addMenuCommand(helpCommand);
        app.menuScreen.addMenuCommand(optionsCommand);
        app.menuScreen.addMenuCommand(infoCommand);
        app.menuScreen.addMenuCommand(quitCommand);
    }

    private void onMainMenuSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        if (index == 0) {
            app.showPlayer();
            app.menuScreen.goBack();
            clearCommands();
            return;
        }
        state = (byte) index;
        selection = 0;
        forward = true;
        startTransition();
        clearCommands();
    }

    private void clearCommands() {
        stopCommand = null;
        resetCommand = null;
        settingsCommand = null;
        helpCommand = null;
        optionsCommand = null;
        infoCommand = null;
        quitCommand = null;
    }

    private void buildArtistList() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[9]);
        String[] names;
        if ((names = app.library.getArtists()) != null) {
            selection = -1;
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
                if (selection < 0 && selectedPlaylist != null && names[i].compareTo(selectedPlaylist) == 0) {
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
        propertiesCommand = new Command(StringTable.strings[24], Command.OK, 0);
        addPlaylistCommand = new Command(StringTable.strings[25], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(propertiesCommand);
        app.menuScreen.addMenuCommand(addPlaylistCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        selectedPlaylist = null;
    }

    private void openPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedPlaylist = app.menuScreen.getItemText(index);
        state = 10;
        forward = true;
        selection = 0;
        startTransition();
        clearArtistCommands();
    }

    private void backToMainMenu() {
        state = 0;
        forward = false;
        selection = 1;
        startTransition();
        clearArtistCommands();
    }

    private void clearArtistCommands() {
        propertiesCommand = null;
        addPlaylistCommand = null;
    }

    private int[] loadPlaylistSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        selectedPlaylist = app.menuScreen.getItemText(index);
        app.library.artistTracks(selectedPlaylist);
        return app.library.results;
    }

    private void playArtist() {
        int[] tracks;
        if ((tracks = loadPlaylistSelection()) != null && tracks.length > 0) {
            app.playlistPlayer.setQueue(tracks);
            app.playlistPlayer.play(1, true);
            app.showPlayer();
            app.menuScreen.goBack();
            clearArtistCommands();
        }
        selectedPlaylist = null;
    }

    private void showArtistInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedPlaylist = app.menuScreen.getItemText(index);
        String[] albums = app.library.getAlbums(selectedPlaylist);
        int[] tracks;
        int count = (tracks = loadPlaylistSelection()).length;
        int duration = app.library.totalDuration(tracks);
        String[] labels = new String[4];
        String[] values = new String[4];
        labels[0] = StringTable.strings[52] + ":";
        values[0] = selectedPlaylist;
        labels[1] = StringTable.strings[126] + ":";
        values[1] = "";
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

    private void buildAlbumList() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(selectedPlaylist);
        String[] albums;
        if ((albums = app.library.getAlbums(selectedPlaylist)) != null) {
            if (albums.length > 0) {
                app.menuScreen.addItem(StringTable.strings[123], " >");
            }
            selection = -1;
            for (int i = 0; i < albums.length; i++) {
                app.menuScreen.addItem(albums[i], " >");
                if (selection < 0 && selectedTrack != null && albums[i].compareTo(selectedTrack) == 0) {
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
        trackOpenCommand = new Command(StringTable.strings[24], Command.OK, 0);
        trackCloseCommand = new Command(StringTable.strings[25], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(trackOpenCommand);
        app.menuScreen.addMenuCommand(trackCloseCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        selectedTrack = null;
    }

    private void onTrackSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        // the first row lists every track of the artist
        if (index == 0) {
            selectedTrack = null;
            state = 12;
        } else {
            selectedTrack = app.menuScreen.getItemText(index);
            state = 11;
        }
        forward = true;
        selection = 0;
        startTransition();
        clearAlbumCommands();
    }

    private void backFromTrackList() {
        selectedTrack = null;
        state = 1;
        forward = false;
        startTransition();
        clearAlbumCommands();
    }

    private void clearAlbumCommands() {
        trackOpenCommand = null;
        trackCloseCommand = null;
    }

    private int[] readTrackSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        if (index == 0) {
            selectedTrack = null;
            app.library.artistTracks(selectedPlaylist);
        } else {
            selectedTrack = app.menuScreen.getItemText(index);
            app.library.albumTracks(selectedPlaylist, selectedTrack);
        }
        return app.library.results;
    }

    private void showAlbumInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedTrack = app.menuScreen.getItemText(index);
        int[] tracks;
        int count = (tracks = readTrackSelection()).length;
        int duration = app.library.totalDuration(tracks);
        String[] labels = new String[3];
        String[] values = new String[3];
        labels[0] = StringTable.strings[54] + ":";
        values[0] = selectedTrack;
        labels[1] = StringTable.strings[90] + ":";
        values[1] = count + "";
        labels[2] = StringTable.strings[55] + ":";
        values[2] = StringUtils.formatDuration(duration);
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 10);
        clearAlbumCommands();
        System.gc();
    }

    private void playAlbum() {
        int[] tracks;
        if ((tracks = readTrackSelection()) != null && tracks.length > 0) {
            app.playlistPlayer.setQueue(tracks);
            app.playlistPlayer.play(1, true);
            app.showPlayer();
            app.menuScreen.goBack();
            clearAlbumCommands();
        }
        selectedPlaylist = null;
        selectedTrack = null;
    }

    private void buildTrackList(boolean allTracks) {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        String[] titles;
        if (allTracks) {
            app.menuScreen.setTitle(StringTable.strings[123]);
            titles = app.library.artistTracks(selectedPlaylist);
        } else {
            app.menuScreen.setTitle(selectedTrack);
            titles = app.library.albumTracks(selectedPlaylist, selectedTrack);
        }
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        playCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(playCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    private void onQueueSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.goBack();
        clearTrackCommands();
        app.library.results = null;
        selectedTrack = null;
        selectedPlaylist = null;
    }

    private void backFromQueue() {
        app.library.results = null;
        state = 10;
        forward = false;
        startTransition();
        clearTrackCommands();
    }

    private void clearTrackCommands() {
        playCommand = null;
    }

    private int[] readQueueSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    private void showAlbumTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readQueueSelection()) != null && ids.length > 0) {
            selection = index;
            showTrackInfo(ids[0], state);
            clearTrackCommands();
        }
    }

    private void buildGenreList() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[10]);
        String[] names;
        if ((names = app.library.getGenres()) != null) {
            selection = -1;
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
                if (selection < 0 && selectedItem != null && names[i].compareTo(selectedItem) == 0) {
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
        renameCommand = new Command(StringTable.strings[24], Command.OK, 0);
        deleteCommand = new Command(StringTable.strings[25], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(renameCommand);
        app.menuScreen.addMenuCommand(deleteCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        selectedItem = null;
    }

    private void showSelectionNameEntryOrRead() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedItem = app.menuScreen.getItemText(index);
        state = 13;
        forward = true;
        selection = 0;
        startTransition();
        clearGenreCommands();
    }

    private void backFromLibrary() {
        state = 0;
        forward = false;
        selection = 2;
        startTransition();
        clearGenreCommands();
    }

    private void clearGenreCommands() {
        renameCommand = null;
        deleteCommand = null;
    }

    private int[] readLibrarySelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        selectedItem = app.menuScreen.getItemText(index);
        app.library.genreTracks(selectedItem);
        return app.library.results;
    }

    private void showGenreInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        selectedItem = app.menuScreen.getItemText(index);
        int[] tracks;
        int count = (tracks = readLibrarySelection()).length;
        int duration = app.library.totalDuration(tracks);
        String[] labels = new String[3];
        String[] values = new String[3];
        labels[0] = StringTable.strings[54] + ":";
        values[0] = selectedItem;
        labels[1] = StringTable.strings[90] + ":";
        values[1] = count + "";
        labels[2] = StringTable.strings[55] + ":";
        values[2] = StringUtils.formatDuration(duration);
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 2);
        clearGenreCommands();
        System.gc();
    }

    private void playGenre() {
        int[] tracks;
        if ((tracks = readLibrarySelection()) != null && tracks.length > 0) {
            app.playlistPlayer.setQueue(tracks);
            app.playlistPlayer.play(1, true);
            app.showPlayer();
            app.menuScreen.goBack();
            clearGenreCommands();
        }
        selectedItem = null;
    }

    private void buildGenreTracks() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(selectedItem);
        String[] titles;
        if ((titles = app.library.genreTracks(selectedItem)) != null) {
            for (int i = 0; i < titles.length; i++) {
                app.menuScreen.addItem(titles[i], null);
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        libraryCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(libraryCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    private void onLibrarySelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.goBack();
        clearGenreTrackCommands();
        selectedItem = null;
    }

    private void backFromLibraryItem() {
        app.library.results = null;
        state = 2;
        forward = false;
        startTransition();
        clearGenreTrackCommands();
    }

    private void clearGenreTrackCommands() {
        libraryCommand = null;
    }

    private int[] readItemSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    private void showGenreTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readItemSelection()) != null && ids.length > 0) {
            selection = index;
            showTrackInfo(ids[0], state);
            clearGenreTrackCommands();
        }
    }

    private void buildAllTracks() {
        app.menuScreen.goBack();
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
        playbackCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(playbackCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    private void onAllTracksSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.goBack();
        clearAllTrackCommands();
    }

    private void backFromPlayback() {
        state = 0;
        forward = false;
        selection = 3;
        startTransition();
        clearAllTrackCommands();
    }

    private void clearAllTrackCommands() {
        playbackCommand = null;
    }

    private int[] readPlaybackSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    private void showAllTrackInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readPlaybackSelection()) != null && ids.length > 0) {
            selection = index;
            showTrackInfo(ids[0], (byte) 3);
            clearAllTrackCommands();
        }
    }

    private void buildPlaylistView() {
        String title = null;
        String suffix = null;
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        // apply a sort order chosen in the sort menu
        if (pendingTrackAction != -1 && sourceKind == 0) {
            if (contextIndex == -1) {
                ListSorter sorter = new ListSorter();
                int position = sorter.sortList(app.library, app.playlistPlayer.playlist, pendingTrackAction,
                        app.playlistPlayer.currentIndex - 1);
                app.playlistPlayer.currentIndex = position + 1;
            } else {
                app.library.sortPlaylist(app, contextIndex, pendingTrackAction);
            }
            pendingTrackAction = -1;
        }
        if (contextIndex == -1) {
            app.menuScreen.setTitle(StringTable.strings[8]);
            if (trackIndex == -1) {
                selection = app.playlistPlayer.currentIndex - 1;
            } else {
                selection = trackIndex;
            }
            trackIndex = -1;
            int size = app.playlistPlayer.playlist.items.size();
            for (int i = 0; i < size; i++) {
                try {
                    Integer id = (Integer) app.playlistPlayer.playlist.items.elementAt(i);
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
        } else {
            Playlist playlist = null;
            if (sourceKind == 0) {
                playlist = app.library.getPlaylist(contextIndex);
            } else if (sourceKind == 1) {
                SmartPlaylist smart = app.library.getSmartPlaylist(contextIndex);
                RuleEvaluator builder = new RuleEvaluator();
                builder.matchItems(app.library, smart);
                currentPlaylist = null;
                currentPlaylist = smart.result;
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
        trackQueueCommand = new Command(StringTable.strings[24], Command.OK, 0);
        addTrackCommand = new Command(StringTable.strings[37], Command.OK, 0);
        trackRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        trackMoveCommand = new Command(StringTable.strings[38], Command.OK, 0);
        trackDeleteCommand = new Command(StringTable.strings[39], Command.OK, 0);
        trackInfoCommand = new Command(StringTable.strings[40], Command.OK, 0);
        trackEmptyCommand = new Command("", Command.OK, 0);
        newPlaylistCommand = new Command("", Command.OK, 0);
        trackBackCommand = new Command(StringTable.strings[6], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(trackQueueCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        if (sourceKind == 0) {
            app.menuScreen.addMenuCommand(addTrackCommand);
            app.menuScreen.addMenuCommand(trackRemoveCommand);
            app.menuScreen.addMenuCommand(trackMoveCommand);
            app.menuScreen.addMenuCommand(trackDeleteCommand);
        }
        app.menuScreen.addMenuCommand(trackInfoCommand);
    }

    private void onLoadSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        if (contextIndex != -1) {
            currentPlaylist = null;
            int[] tracks = null;
            if (sourceKind == 0) {
                tracks = app.library.getPlaylistTracks(contextIndex);
            } else if (sourceKind == 1) {
                tracks = app.library.getSmartPlaylistTracks(contextIndex);
            }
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
        app.menuScreen.goBack();
        clearPlaylistCommands();
        contextIndex = -1;
    }

    private void backFromLoad() {
        if (contextIndex == -1) {
            app.showPlayer();
            app.menuScreen.goBack();
            trackIndex = -1;
        } else {
            if (sourceKind == 0) {
                state = 6;
                selection = contextIndex + 2;
            } else {
                state = 7;
                selection = contextIndex + 1;
            }
            forward = false;
            startTransition();
        }
        currentPlaylist = null;
        clearPlaylistCommands();
        trackIndex = -1;
    }

    private void clearPlaylistCommands() {
        addTrackCommand = null;
        trackQueueCommand = null;
        trackRemoveCommand = null;
        trackDeleteCommand = null;
        trackInfoCommand = null;
        trackMoveCommand = null;
        trackBackCommand = null;
        trackEmptyCommand = null;
    }

    private int[] readLoadSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        trackIndex = index;
        if (sourceKind == 0) {
            if (contextIndex == -1) {
                ids[0] = app.playlistPlayer.getTrackId(index + 1);
            } else {
                ids[0] = app.library.getPlaylistTrack(contextIndex, index);
            }
        } else if (sourceKind == 1) {
            if (currentPlaylist != null) {
                ids[0] = ((Integer) currentPlaylist.items.elementAt(index)).intValue();
            } else {
                ids = null;
            }
        }
        return ids;
    }

    private void showTrackDetails() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int id;
        if (contextIndex == -1) {
            trackIndex = index;
            id = app.playlistPlayer.getTrackId(index + 1);
        } else {
            trackIndex = index;
            id = -1;
            if (sourceKind == 0) {
                id = app.library.getPlaylistTrack(contextIndex, index);
            } else if (sourceKind == 1 && currentPlaylist != null) {
                id = ((Integer) currentPlaylist.items.elementAt(index)).intValue();
            }
            if (id < 0) {
                return;
            }
        }
        clearPlaylistCommands();
        showTrackInfo(id, (byte) 8);
    }

    private void addSelectedTracks() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                clearPlaylistCommands();
                app.menuScreen.loading = true;
                app.menuScreen.goBack();
                ((Canvas) app.menuCanvas).repaint();
                if (selectedPaths != null) {
                    int size;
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
                        if (contextIndex == -1) {
                            app.playlistPlayer.appendToQueue(ids);
                            trackIndex = app.playlistPlayer.playlist.items.size() - 1;
                        } else {
                            app.library.addToPlaylist(contextIndex, ids);
                        }
                    }
                }
                clearBrowser();
                state = 8;
                forward = false;
                app.menuScreen.loading = false;
                startTransition();
            }
        });
        thread.start();
    }

    private void removeFromPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        if (contextIndex == -1) {
            app.playlistPlayer.removeTrack(index + 1);
        } else {
            app.library.removeFromPlaylist(contextIndex, index);
        }
        app.menuScreen.removeItem(index);
    }

    private void clearPlaylist() {
        if (contextIndex == -1) {
            app.playlistPlayer.clearPlaylist();
        } else {
            app.library.clearPlaylist(contextIndex);
        }
        app.menuScreen.goBack();
    }

    private void applySort() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        state = 8;
        pendingTrackAction = (byte) index;
        selection = 0;
        forward = true;
        startTransition();
    }

    private void openSaveDialog() {
        boolean hasTracks;
        if (contextIndex == -1) {
            trackIndex = app.menuScreen.getSelectedIndex();
            hasTracks = app.playlistPlayer.playlist.items.size() > 0;
        } else {
            trackIndex = app.menuScreen.getSelectedIndex();
            if (sourceKind == 0) {
                currentPlaylist = null;
                hasTracks = app.library.getPlaylist(contextIndex).items.size() > 0;
            } else {
                currentPlaylist = null;
                SmartPlaylist smart = app.library.getSmartPlaylist(contextIndex);
                RuleEvaluator builder = new RuleEvaluator();
                builder.matchItems(app.library, smart);
                currentPlaylist = smart.result;
                if (!(hasTracks = currentPlaylist.items.size() > 0)) {
                    currentPlaylist = null;
                }
            }
        }
        if (!hasTracks) {
            return;
        }
        state = 127;
        forward = true;
        showBrowser(newPlaylistCommand, this, null, true, "/", 0);
        clearPlaylistCommands();
    }

    private void promptPlaylistName() {
        if (selectedPaths != null && selectedPaths.size() > 0) {
            playlistTitle = (String) selectedPaths.elementAt(0);
            playlistNameBox = null;
            saveOkCommand = null;
            saveCancelCommand = null;
            saveOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
            saveCancelCommand = new Command(StringTable.strings[75], Command.BACK, 0);
            playlistNameBox = new TextBox(StringTable.strings[76], "", 40, 0);
            playlistNameBox.addCommand(saveOkCommand);
            playlistNameBox.addCommand(saveCancelCommand);
            playlistNameBox.setCommandListener(this);
            app.display.setCurrent(playlistNameBox);
            clearBrowser();
            return;
        }
        currentPlaylist = null;
        clearBrowser();
        state = 8;
        forward = false;
        startTransition();
    }

    private void showOverwriteAlert() {
        clearAlert();
        alertScreen = new Alert(StringTable.strings[78], StringTable.strings[79], null, AlertType.WARNING);
        alertOkCommand = new Command(StringTable.strings[80], Command.OK, 0);
        alertCancelCommand = new Command(StringTable.strings[81], Command.BACK, 1);
        alertScreen.addCommand(alertOkCommand);
        alertScreen.addCommand(alertCancelCommand);
        alertScreen.setCommandListener(this);
        app.display.setCurrent(alertScreen);
    }

    private void confirmOverwrite() {
        clearAlert();
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                savePlaylist();
            }
        });
        thread.start();
    }

    private void cancelDialog() {
        app.display.setCurrent(playlistNameBox);
        clearAlert();
    }

    private void clearAlert() {
        alertScreen = null;
        alertOkCommand = null;
        alertCancelCommand = null;
    }

    private void checkAndSavePlaylist() {
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                String name;
                if ((name = playlistNameBox.getString()) == null) {
                    app.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                if (name.length() < 1) {
                    app.showAlert(StringTable.strings[76], StringTable.strings[77], null);
                    return;
                }
                byte status;
                if ((status = FileScanner.checkExists(playlistTitle + name + ".m3u")) == 2) {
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

    private void savePlaylist() {
        String fileName = playlistNameBox.getString() + ".m3u";
        PlaylistFile file = new PlaylistFile();
        app.display.setCurrent(app.menuCanvas);
        app.menuScreen.loading = true;
        ((Canvas) app.menuCanvas).repaint();
        String error = null;
        if (contextIndex == -1) {
            error = file.save(app, playlistTitle + fileName, app.playlistPlayer.playlist);
        } else if (sourceKind == 0) {
            error = file.save(app, playlistTitle + fileName, app.library.getPlaylist(contextIndex));
        } else if (currentPlaylist != null) {
            error = file.save(app, playlistTitle + fileName, currentPlaylist);
            currentPlaylist = null;
        }
        if (error == null) {
            playlistNameBox = null;
            saveOkCommand = null;
            saveCancelCommand = null;
            state = 8;
            forward = false;
            startTransition();
            return;
        }
        app.display.setCurrent(playlistNameBox);
        app.menuScreen.loading = false;
        ((Canvas) app.menuCanvas).repaint();
        app.showAlert(StringTable.strings[78], StringTable.strings[82] + "\nException: " + error, null);
    }

    private void buildRecentList() {
        app.menuScreen.goBack();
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
        loadCommand = new Command(StringTable.strings[24], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(loadCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    private void onTrackOptionSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.goBack();
        clearRecentCommands();
    }

    private void backFromTrackOptions() {
        state = 0;
        forward = false;
        selection = 4;
        startTransition();
        clearRecentCommands();
    }

    private void clearRecentCommands() {
        loadCommand = null;
    }

    private int[] readTrackOptionTarget() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    private void showRecentTrackInfo() {
        int[] ids;
        if ((ids = readTrackOptionTarget()) != null && ids.length > 0) {
            showTrackInfo(ids[0], (byte) 4);
        }
    }

    public final void showTrackInfo(int infoIndex, byte infoAction) {
        state = 126;
        this.infoIndex = infoIndex;
        this.infoAction = infoAction;
        forward = true;
        startTransition();
    }

    private void buildTrackInfo() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 1);
        app.menuScreen.setTitle(StringTable.strings[24]);
        if (infoIndex >= 0 && infoIndex < app.library.getTrackCount()) {
            String path = app.library.getPath(infoIndex);
            app.menuScreen.addItem(StringTable.strings[51] + ":", path);
            String title;
            if ((title = app.library.getTitle(infoIndex)) != null && title.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[53] + ":", title);
            }
            String artist;
            if ((artist = app.library.getArtist(infoIndex)) != null && artist.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[52] + ":", artist);
            }
            String album;
            if ((album = app.library.getAlbum(infoIndex)) != null && album.length() > 0) {
                app.menuScreen.addItem(StringTable.strings[54] + ":", album);
            }
            int duration;
            if ((duration = app.library.getDuration(infoIndex)) > 0) {
                app.menuScreen.addItem(StringTable.strings[55] + ":", StringUtils.formatDuration(duration));
            }
            String format;
            if ((format = MediaFile.mimeTypeOf(app.library.getPath(infoIndex))) != null && format.length() > 0) {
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

    private void onConfirmBack() {
        if (infoAction == -1) {
            app.menuScreen.goBack();
            app.showPlayer();
            return;
        }
        state = infoAction;
        forward = false;
        startTransition();
    }

    private void showBrowser(Command returnCommand, CommandListener listener, String[] filters, boolean single,
            String path, int limit) {
        clearBrowser();
        browseReturnCommand = returnCommand;
        browseListener = listener;
        filterTypes = filters;
        singleSelect = single;
        maxSelect = limit;
        if (singleSelect) {
            filterTypes = null;
        }
        if (path != null) {
            currentPath = path;
        }
        selectedPaths = new Vector();
        if (!singleSelect) {
            browseAddCommand = new Command(StringTable.strings[41], Command.OK, 0);
            browseAddAllCommand = new Command(StringTable.strings[42], Command.OK, 0);
        } else {
            browseAddSingleCommand = new Command(StringTable.strings[43], Command.OK, 0);
            browseAddSingleAltCommand = new Command(StringTable.strings[44], Command.OK, 0);
        }
        browseUpCommand = new Command(StringTable.strings[45], Command.OK, 0);
        browseClearCommand = new Command(StringTable.strings[46], Command.OK, 0);
        if (!singleSelect) {
            app.menuScreen.setTitle(StringTable.strings[47]);
        } else {
            app.menuScreen.setTitle(StringTable.strings[48]);
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
        if (!singleSelect) {
            if (limit != 1) {
                app.menuScreen.addMenuCommand(browseAddCommand);
                app.menuScreen.addMenuCommand(browseAddAllCommand);
            }
        } else {
            app.menuScreen.addMenuCommand(browseAddSingleCommand);
            app.menuScreen.addMenuCommand(browseAddSingleAltCommand);
        }
        app.menuScreen.addMenuCommand(browseUpCommand);
        app.menuScreen.addMenuCommand(browseClearCommand);
        startTransition();
    }

    private void buildBrowser() {
        selection = 0;
        browseEntries = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        browseEntries = FileScanner.listFiles(currentPath, true, filterTypes, false, true);
        app.menuScreen.goBack();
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
                    if (pendingPath.endsWith(browseEntries[i])) {
                        selection = i;
                        pendingPath = null;
                        return;
                    }
                }
            }
        }
    }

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
        pendingPath = currentPath;
        currentPath = null;
        currentPath = parent;
        forward = false;
        startTransition();
    }

    private void clearBrowser() {
        browseReturnCommand = null;
        browseListener = null;
        selectedPaths = null;
        filterTypes = null;
        browseEntries = null;
        browseAddCommand = null;
        browseAddAllCommand = null;
        browseUpCommand = null;
        browseClearCommand = null;
        browseAddSingleCommand = null;
        browseAddSingleAltCommand = null;
    }

    public final void showInfoPanel(String panelTitle, String[] panelLabels, String[] panelValues, byte panelNext) {
        state = 125;
        this.panelNext = panelNext;
        this.panelTitle = null;
        this.panelTitle = panelTitle;
        this.panelLabels = null;
        this.panelLabels = panelLabels;
        this.panelValues = null;
        this.panelValues = panelValues;
        forward = true;
        startTransition();
    }

    private void buildInfoPanel() {
        app.menuScreen.goBack();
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

    private void onInfoPanelBack() {
        if (panelNext == -1) {
            app.menuScreen.goBack();
            app.showPlayer();
        } else {
            state = panelNext;
            forward = false;
            startTransition();
        }
        panelTitle = null;
    }

    private void setPendingAction(byte pendingState, Command pendingCommand) {
        this.pendingCommand = pendingCommand;
        this.pendingState = pendingState;
        state = 124;
        forward = true;
        startTransition();
    }

    private void buildSortMenu() {
        selection = 0;
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[39]);
        for (int i = 68; i < 74; i++) {
            app.menuScreen.addItem(StringTable.strings[i], null);
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(pendingCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onInfoBack() {
        state = pendingState;
        forward = false;
        startTransition();
    }

    private void buildPlaylists() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[14]);
        app.menuScreen.addItem(StringTable.strings[83], null);
        app.menuScreen.addItem(StringTable.strings[84], null);
        String[] names;
        if ((names = app.library.getPlaylistNames()) != null) {
            if (contextIndex != -1) {
                selection = contextIndex + 2;
            }
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        queueBackCommand = new Command(StringTable.strings[25], Command.OK, 0);
        confirmCommand = new Command(StringTable.strings[24], Command.OK, 0);
        queueRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        queueClearCommand = new Command(StringTable.strings[85], Command.OK, 0);
        emptyCommand = new Command("", Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(queueBackCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        app.menuScreen.addMenuCommand(confirmCommand);
        app.menuScreen.addMenuCommand(queueRemoveCommand);
        app.menuScreen.addMenuCommand(queueClearCommand);
        contextIndex = -1;
    }

    private void onPlaylistEditSelect() {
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
            showBrowser(emptyCommand, this, PlaylistFile.EXTENSIONS, false, null, 1);
        } else {
            state = 8;
            contextIndex = index - 2;
            forward = true;
            startTransition();
        }
        clearPlaylistsCommands();
    }

    private void backFromPlaylistEditor() {
        state = 0;
        forward = false;
        selection = 6;
        startTransition();
        clearPlaylistsCommands();
    }

    private void clearPlaylistsCommands() {
        queueBackCommand = null;
        confirmCommand = null;
        queueRemoveCommand = null;
        queueClearCommand = null;
    }

    private int[] readTrackIndices(boolean smart) {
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
        contextIndex = position;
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

    private void promptNewPlaylist() {
        nameTextBox = new TextBox(StringTable.strings[76], StringTable.strings[88], 40, 0);
        nameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        nameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        nameTextBox.addCommand(nameOkCommand);
        nameTextBox.addCommand(nameCancelCommand);
        nameTextBox.setCommandListener(this);
        app.display.setCurrent(nameTextBox);
        app.menuScreen.goBack();
    }

    private void clearNameDialog() {
        nameTextBox = null;
        nameOkCommand = null;
        nameCancelCommand = null;
        renameOkCommand = null;
        renameCancelCommand = null;
        renameItemCommand = null;
        renameItemCancelCommand = null;
    }

    private void cancelNewPlaylist() {
        clearNameDialog();
        state = 6;
        selection = 0;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    private void createPlaylist() {
        String name;
        if ((name = nameTextBox.getString()) != null && name.length() > 0) {
            if (app.library.createPlaylist(name)) {
                contextIndex = app.library.getPlaylistCount() - 1;
                buildPlaylistView();
                app.display.setCurrent(app.menuCanvas);
                state = 127;
                forward = true;
                showBrowser(trackEmptyCommand, this, MediaFile.extensions, false, null, 0);
                return;
            }
            app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    private void promptPlaylistRename() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 1) {
            contextIndex = index - 2;
            nameTextBox = new TextBox(StringTable.strings[76], app.library.getPlaylist(contextIndex).name, 40, 0);
            renameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            renameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
            nameTextBox.addCommand(renameOkCommand);
            nameTextBox.addCommand(renameCancelCommand);
            nameTextBox.setCommandListener(this);
            app.display.setCurrent(nameTextBox);
            app.menuScreen.goBack();
        }
    }

    private void applyPlaylistRename() {
        String name;
        if (contextIndex >= 0 && (name = nameTextBox.getString()) != null) {
            if (name.length() < 1) {
                return;
            }
            byte result;
            if ((result = app.library.renamePlaylist(contextIndex, name)) == 1) {
                app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                return;
            }
            if (result == 0) {
                closePlaylistRename();
            }
        }
    }

    private void closePlaylistRename() {
        clearNameDialog();
        state = 6;
        selection = contextIndex + 2;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    private void deletePlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 1) {
            app.library.deletePlaylist(index - 2);
            app.menuScreen.removeItem(index);
        }
    }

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
        app.menuScreen.goBack();
        clearPlaylistsCommands();
    }

    private void showPlaylistInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 2) {
            return;
        }
        contextIndex = index - 2;
        String[] labels = new String[3];
        String[] values = new String[3];
        labels[0] = StringTable.strings[89] + ":";
        labels[1] = StringTable.strings[90] + ":";
        labels[2] = StringTable.strings[55] + ":";
        values[0] = app.library.getPlaylistPath(contextIndex);
        values[1] = "" + app.library.getPlaylistSize(contextIndex);
        values[2] = StringUtils.formatDuration(app.library.getPlaylistDuration(contextIndex));
        showInfoPanel(StringTable.strings[24], labels, values, (byte) 6);
        clearPlaylistsCommands();
    }

    private void promptImportName() {
        if (selectedPaths != null) {
            if (selectedPaths.size() > 0) {
                selectedFilePath = (String) selectedPaths.elementAt(0);
                nameTextBox = new TextBox(StringTable.strings[76], StringUtils.getFileBaseName(selectedFilePath), 40, 0);
                renameItemCommand = new Command(StringTable.strings[86], Command.OK, 0);
                renameItemCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
                nameTextBox.addCommand(renameItemCommand);
                nameTextBox.addCommand(renameItemCancelCommand);
                nameTextBox.setCommandListener(this);
                app.display.setCurrent(nameTextBox);
                app.menuScreen.goBack();
                clearBrowser();
                emptyCommand = null;
                return;
            }
        } else {
            clearBrowser();
            closeImport();
        }
    }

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
                    if (((error = file.load(app.library, selectedFilePath)) == null) & (file.playlist != null)) {
                        clearNameDialog();
                        selectedFilePath = null;
                        file.playlist.name = name;
                        app.library.addPlaylist(file.playlist);
                        state = 8;
                        contextIndex = app.library.getPlaylistCount() - 1;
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

    private void closeImport() {
        clearNameDialog();
        selectedFilePath = null;
        state = 6;
        selection = 1;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    private void buildSmartPlaylists() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[15]);
        app.menuScreen.addItem(StringTable.strings[92], null);
        String[] names;
        if ((names = app.library.getSmartPlaylistNames()) != null) {
            if (contextIndex != -1) {
                selection = contextIndex + 1;
            }
            for (int i = 0; i < names.length; i++) {
                app.menuScreen.addItem(names[i], " >");
            }
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        playlistBackCommand = new Command(StringTable.strings[25], Command.OK, 0);
        playlistOkCommand = new Command(StringTable.strings[24], Command.OK, 0);
        playlistEditCommand = new Command(StringTable.strings[93], Command.OK, 0);
        playlistRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        playlistDetailsCommand = new Command(StringTable.strings[85], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(playlistBackCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        app.menuScreen.addMenuCommand(playlistOkCommand);
        app.menuScreen.addMenuCommand(playlistEditCommand);
        app.menuScreen.addMenuCommand(playlistRemoveCommand);
        app.menuScreen.addMenuCommand(playlistDetailsCommand);
        contextIndex = -1;
    }

    private void onEqualizerRowSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        sourceKind = 1;
        if (index == 0) {
            promptNewSmartPlaylist();
        } else {
            state = 8;
            contextIndex = index - 1;
            forward = true;
            startTransition();
        }
        clearSmartCommands();
    }

    private void backFromEqualizerList() {
        state = 0;
        forward = false;
        selection = 7;
        startTransition();
        clearSmartCommands();
    }

    private void editSmartPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 0) {
            selectedIndex = index - 1;
            contextIndex = selectedIndex;
            state = 123;
            forward = true;
            startTransition();
            clearSmartCommands();
        }
    }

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
        app.menuScreen.goBack();
        clearSmartCommands();
    }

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

    private void deleteSmartPlaylist() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) < 1) {
            return;
        }
        app.library.deleteSmartPlaylist(index - 1);
        app.menuScreen.removeItem(index);
    }

    private void promptSmartRename() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) > 0) {
            selectedIndex = index - 1;
            nameTextBox = new TextBox(StringTable.strings[76], app.library.getSmartPlaylistName(selectedIndex), 40, 0);
            equalizerRenameOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
            equalizerRenameCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
            nameTextBox.addCommand(equalizerRenameOkCommand);
            nameTextBox.addCommand(equalizerRenameCancelCommand);
            nameTextBox.setCommandListener(this);
            app.display.setCurrent(nameTextBox);
            app.menuScreen.goBack();
        }
    }

    private void applySmartRename() {
        String name;
        if (selectedIndex >= 0 && (name = nameTextBox.getString()) != null) {
            if (name.length() < 1) {
                return;
            }
            byte result;
            if ((result = app.library.renameSmartPlaylist(selectedIndex, name)) == 1) {
                app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
                return;
            }
            if (result == 0) {
                closeSmartRename();
            }
        }
    }

    private void closeSmartRename() {
        clearSmartNameDialog();
        state = 7;
        selection = selectedIndex + 1;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    private void clearSmartCommands() {
        playlistBackCommand = null;
        playlistOkCommand = null;
        playlistEditCommand = null;
        playlistRemoveCommand = null;
        playlistDetailsCommand = null;
    }

    private void buildSmartEditor() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 1);
        app.menuScreen.setTitle(StringTable.strings[107]);
        if (selectedIndex != -1) {
            RuleEvaluator builder = new RuleEvaluator();
            builder.buildLabels(app.library.getSmartPlaylist(selectedIndex));
            if (builder.labels != null && builder.labels.length == builder.descriptions.length) {
                for (int i = 0; i < builder.labels.length; i++) {
                    app.menuScreen.addItem(builder.labels[i], builder.descriptions[i]);
                }
            }
        }
        eqOkCommand = new Command(StringTable.strings[41], Command.OK, 0);
        eqDeleteCommand = new Command(StringTable.strings[108], Command.OK, 0);
        eqPresetCommand = new Command(StringTable.strings[109], Command.OK, 0);
        eqResetCommand = new Command(StringTable.strings[110], Command.OK, 0);
        eqSelectCommand = new Command(StringTable.strings[118], Command.OK, 0);
        eqBackCommand = null;
        eqBackCommand = new Command(StringTable.strings[6], Command.OK, 0);
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(eqOkCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(eqDeleteCommand);
        app.menuScreen.addMenuCommand(eqPresetCommand);
        app.menuScreen.addMenuCommand(eqResetCommand);
        app.menuScreen.addMenuCommand(eqSelectCommand);
    }

    private void backToEqualizer() {
        state = 7;
        selection = selectedIndex + 1;
        if (selection < 0) {
            selection = 0;
        }
        forward = false;
        startTransition();
        clearSmartEditorCommands();
    }

    private void openSmartResult() {
        sourceKind = 1;
        state = 8;
        forward = false;
        startTransition();
    }

    private void applySmartSort() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.library.setSmartPlaylistSort(selectedIndex, (byte) index);
        state = 123;
        forward = true;
        startTransition();
    }

    private void clearSmartEditorCommands() {
        eqOkCommand = null;
        eqDeleteCommand = null;
        eqPresetCommand = null;
        eqResetCommand = null;
        eqSelectCommand = null;
        eqBackCommand = null;
    }

    private void promptNewSmartPlaylist() {
        nameTextBox = new TextBox(StringTable.strings[111], StringTable.strings[112], 40, 0);
        equalizerOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        equalizerCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        nameTextBox.addCommand(equalizerOkCommand);
        nameTextBox.addCommand(equalizerCancelCommand);
        nameTextBox.setCommandListener(this);
        app.display.setCurrent(nameTextBox);
        app.menuScreen.goBack();
    }

    private void clearSmartNameDialog() {
        nameTextBox = null;
        equalizerOkCommand = null;
        equalizerCancelCommand = null;
        equalizerRenameOkCommand = null;
        equalizerRenameCancelCommand = null;
    }

    private void cancelNewSmartPlaylist() {
        clearSmartNameDialog();
        state = 7;
        selection = 0;
        forward = false;
        app.display.setCurrent(app.menuCanvas);
        startTransition();
    }

    private void createSmartPlaylist() {
        String name;
        if ((name = nameTextBox.getString()) != null && name.length() > 0) {
            if (app.library.createSmartPlaylist(name)) {
                selectedIndex = app.library.getSmartPlaylistCount() - 1;
                contextIndex = selectedIndex;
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

    private void showConditionForm(boolean editing, int groupCount, byte operator, byte field, String value) {
        displayForm = null;
        displayForm = new ConditionForm(editing, groupCount);
        if (field != -1) {
            displayForm.fieldChoice.setSelectedIndex(field, true);
            displayForm.itemStateChanged(displayForm.fieldChoice);
        }
        if (operator != -1) {
            displayForm.operatorChoice.setSelectedIndex(operator, true);
        }
        // field 4 is matched against a list of file types instead of free text
        if (value != null && field != 4) {
            displayForm.valueField.setString(value);
        } else if (value != null && field == 4) {
            for (int i = 0; i < MediaFile.extensions.length; i++) {
                if (value.indexOf(MediaFile.extensions[i]) != -1) {
                    displayForm.typeChoice.setSelectedIndex(i, true);
                }
            }
        }
        formOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        formCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        displayForm.addCommand(formOkCommand);
        displayForm.addCommand(formCancelCommand);
        displayForm.setCommandListener(this);
        app.display.setCurrent(displayForm);
        app.menuScreen.goBack();
    }

    private void cancelCondition() {
        editIndex = -1;
        app.display.setCurrent(app.menuCanvas);
        if (displayForm.get(0) == displayForm.groupChoice) {
            state = 123;
        } else {
            state = 121;
        }
        forward = false;
        startTransition();
        clearConditionForm();
    }

    private void saveCondition() {
        if (displayForm.fieldChoice.getSelectedIndex() == 4) {
            boolean[] flags = new boolean[MediaFile.extensions.length];
            displayForm.typeChoice.getSelectedFlags(flags);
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
            if (selectedIndex != -1) {
                String value;
                if (displayForm.fieldChoice.getSelectedIndex() != 4) {
                    value = displayForm.valueField.getString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int length = MediaFile.extensions.length;
                    for (int i = 0; i < length; i++) {
                        if (displayForm.typeChoice.isSelected(i)) {
                            buffer.append(displayForm.typeChoice.getString(i) + ";");
                        }
                    }
                    buffer.deleteCharAt(buffer.length() - 1);
                    value = buffer.toString();
                }
                app.library.addCondition(selectedIndex, displayForm.groupChoice.getSelectedIndex(),
                        (byte) displayForm.operatorChoice.getSelectedIndex(),
                        (byte) displayForm.fieldChoice.getSelectedIndex(), value);
                app.display.setCurrent(app.menuCanvas);
                state = 123;
                forward = false;
                startTransition();
            }
        } else if (selectedIndex != -1) {
            String value;
            if (displayForm.fieldChoice.getSelectedIndex() != 4) {
                value = displayForm.valueField.getString();
            } else {
                StringBuffer buffer = new StringBuffer();
                int length = MediaFile.extensions.length;
                for (int i = 0; i < length; i++) {
                    if (displayForm.typeChoice.isSelected(i)) {
                        buffer.append(displayForm.typeChoice.getString(i) + ";");
                    }
                }
                buffer.deleteCharAt(buffer.length() - 1);
                value = buffer.toString();
            }
            app.library.setCondition(selectedIndex, detailIndex, editIndex,
                    (byte) displayForm.operatorChoice.getSelectedIndex(),
                    (byte) displayForm.fieldChoice.getSelectedIndex(), value);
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
        displayForm = null;
        formOkCommand = null;
        formCancelCommand = null;
    }

    private void showConditionGroups() {
        state = 122;
        selection = 0;
        forward = true;
        startTransition();
    }

    private void buildConditionGroups() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[119]);
        if (selectedIndex != -1) {
            int size = app.library.getSmartPlaylist(selectedIndex).groups.size();
            for (int i = 0; i < size; i++) {
                app.menuScreen.addItem(StringTable.strings[96] + (i + 1), " >");
            }
        }
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onRefreshSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        openConditionGroup(index);
    }

    private void backFromRefresh() {
        state = 123;
        forward = false;
        startTransition();
    }

    private void openConditionGroup(int detailIndex) {
        this.detailIndex = detailIndex;
        state = 121;
        selection = 0;
        forward = true;
        startTransition();
    }

    private void buildConditions() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        if (refreshMode == 2) {
            app.menuScreen.setTitle(StringTable.strings[110]);
        } else {
            app.menuScreen.setTitle(StringTable.strings[109]);
        }
        if (selectedIndex != -1) {
            SmartPlaylist smart = app.library.getSmartPlaylist(selectedIndex);
            new RuleEvaluator();
            String[] lines;
            if ((lines = RuleEvaluator.describeRule(smart, detailIndex)) != null) {
                for (int i = 0; i < lines.length; i++) {
                    app.menuScreen.addItem(lines[i], null);
                }
            }
        }
        detailCommand = new Command(StringTable.strings[41], Command.OK, 1);
        app.menuScreen.setLeftCommand(detailCommand);
        app.menuScreen.setSelectCommand(selectCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void onDetailSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        // mode 2 removes conditions, otherwise the condition is edited
        if (refreshMode == 2) {
            app.library.removeCondition(selectedIndex, detailIndex, index);
            app.menuScreen.removeItem(index);
            if (app.menuScreen.getMenuSize() < 1) {
                closeDetail();
            }
            app.menuScreen.showMessage(StringTable.strings[120]);
            return;
        }
        selection = index;
        SmartPlaylist smart;
        if ((smart = app.library.getSmartPlaylist(contextIndex)) != null) {
            ConditionGroup group = (ConditionGroup) smart.groups.elementAt(detailIndex);
            showConditionForm(true, 0, ((Byte) group.operators.elementAt(index)).byteValue(),
                    ((Byte) group.fields.elementAt(index)).byteValue(), (String) group.values.elementAt(index));
            editIndex = index;
        }
    }

    private void backToSmartEditor() {
        state = 123;
        forward = false;
        startTransition();
    }

    private void closeDetail() {
        state = 122;
        selection = detailIndex;
        forward = false;
        startTransition();
        clearConditionCommands();
    }

    private void clearConditionCommands() {
        detailCommand = null;
    }

    private void buildFavorites() {
        app.menuScreen.goBack();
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
        mediaCommand = new Command(StringTable.strings[24], Command.OK, 0);
        mediaPlayCommand = new Command(StringTable.strings[122], Command.OK, 0);
        mediaRemoveCommand = new Command(StringTable.strings[67], Command.OK, 0);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(mediaCommand);
        app.menuScreen.addMenuCommand(detailsCommand);
        app.menuScreen.addMenuCommand(mediaPlayCommand);
        app.menuScreen.addMenuCommand(mediaRemoveCommand);
        if (pendingSelection != -1) {
            selection = pendingSelection;
            pendingSelection = -1;
        }
    }

    private void onMediaSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.playlistPlayer.setQueue(app.library.results);
        app.playlistPlayer.play(index + 1, true);
        app.showPlayer();
        app.menuScreen.goBack();
        clearFavoriteCommands();
    }

    private void backFromMedia() {
        state = 0;
        forward = false;
        selection = 5;
        startTransition();
        clearFavoriteCommands();
    }

    private void clearFavoriteCommands() {
        mediaCommand = null;
        mediaPlayCommand = null;
        mediaRemoveCommand = null;
    }

    private int[] readMediaSelection() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return null;
        }
        int[] ids = new int[1];
        ids[0] = app.library.results[index];
        pendingSelection = index;
        return ids;
    }

    private void showFavoriteInfo() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        int[] ids;
        if ((ids = readMediaSelection()) != null && ids.length > 0) {
            pendingSelection = index;
            showTrackInfo(ids[0], state);
            clearTrackCommands();
        }
    }

    private void removeFavorite() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        app.library.removeFavorite(index);
        app.menuScreen.removeItem(index);
        app.library.getFavorites();
    }

    private void promptFavoriteRename() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) == -1) {
            return;
        }
        pendingSelection = index;
        renameBox = new TextBox(StringTable.strings[127], app.menuScreen.getItemText(index), 255, 0);
        renameOkCommand2 = new Command(StringTable.strings[86], Command.OK, 0);
        renameCancelCommand2 = new Command(StringTable.strings[75], Command.BACK, 1);
        renameBox.addCommand(renameOkCommand2);
        renameBox.addCommand(renameCancelCommand2);
        renameBox.setCommandListener(this);
        app.display.setCurrent(renameBox);
        app.menuScreen.goBack();
        clearFavoriteCommands();
    }

    private void applyFavoriteRename() {
        String name;
        if ((name = renameBox.getString()) != null && name.length() > 0) {
            app.library.renameFavorite(pendingSelection, name);
            closeFavoriteRename();
        }
    }

    private void closeFavoriteRename() {
        renameBox = null;
        renameOkCommand2 = null;
        renameCancelCommand2 = null;
        app.display.setCurrent(app.menuCanvas);
        state = 5;
        forward = false;
        startTransition();
    }

    public final void showSelectionMenu(int[] selectedIndices, byte returnState) {
        if (selectedIndices != null) {
            this.selectedIndices = null;
            this.selectedIndices = selectedIndices;
            this.returnState = returnState;
            selectionKind = 0;
            // kind 1 hides the queue entry, kind 2 hides the favorites entry
            if (returnState == 8 && contextIndex == -1) {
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

    private void buildSelectionMenu() {
        app.menuScreen.goBack();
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
            app.playlistPlayer.appendToQueue(selectedIndices);
        } else if (index == 1) {
            app.library.addToFavorites(selectedIndices);
        } else {
            if (index == 2) {
                promptSelectionPlaylist();
                return;
            }
            if (index > 3) {
                app.library.addToPlaylist(index - 4, selectedIndices);
            }
        }
        finishSelection();
    }

    private void finishSelection() {
        if (returnState == -1) {
            app.showPlayer();
            app.menuScreen.goBack();
        } else {
            state = returnState;
            forward = false;
            startTransition();
        }
        clearSelectedIndices();
    }

    private void promptSelectionPlaylist() {
        nameTextBox = new TextBox(StringTable.strings[76], StringTable.strings[88], 40, 0);
        selectionOkCommand = new Command(StringTable.strings[86], Command.OK, 0);
        selectionCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        nameTextBox.addCommand(selectionOkCommand);
        nameTextBox.addCommand(selectionCancelCommand);
        nameTextBox.setCommandListener(this);
        app.display.setCurrent(nameTextBox);
    }

    private void createPlaylistForSelection() {
        String name;
        if ((name = nameTextBox.getString()) != null && name.length() > 0) {
            if (app.library.createPlaylist(name)) {
                app.library.addToPlaylist(app.library.getPlaylistCount() - 1, selectedIndices);
                clearSelectionDialog();
                app.display.setCurrent(app.menuCanvas);
                finishSelection();
                return;
            }
            app.showAlert(StringTable.strings[76], StringTable.strings[87], null);
        }
    }

    private void cancelSelectionPlaylist() {
        clearSelectionDialog();
        app.display.setCurrent(app.menuCanvas);
    }

    private void clearSelectionDialog() {
        nameTextBox = null;
        selectionOkCommand = null;
        selectionCancelCommand = null;
    }

    private void clearSelectedIndices() {
        selectedIndices = null;
    }

    private void openSettings() {
        state = 100;
        selection = 0;
        forward = true;
        startTransition();
    }

    private void buildSettingsMenu() {
        app.menuScreen.goBack();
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

    private void buildThemeMenu() {
        app.menuScreen.goBack();
        if (pendingImportPath != null) {
            SkinLoader loader = new SkinLoader(app);
            String error = loader.loadSkin(pendingImportPath, false);
            pendingImportPath = null;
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

    private void onAboutSelect() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            if (index == 0) {
                importNameCommand = null;
                importNameCommand = new Command("", Command.OK, 0);
                forward = true;
                state = 127;
                forward = true;
                showBrowser(importNameCommand, this, SkinLoader.extensions, false, null, 1);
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
                        buildThemeMenu();
                        app.menuScreen.loading = false;
                        ((Canvas) app.menuCanvas).repaint();
                    }
                });
                thread.start();
            }
        }
    }

    private void backFromAbout() {
        state = 100;
        selection = 0;
        forward = false;
        startTransition();
    }

    private void onThemeChosen() {
        importNameCommand = null;
        pendingImportPath = null;
        if (selectedPaths != null && selectedPaths.size() > 0) {
            pendingImportPath = (String) selectedPaths.elementAt(0);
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

    private void buildOptionsMenu() {
        app.menuScreen.goBack();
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

    private void showInterfaceSettings() {
        settingsPanel = new InterfaceForm();
        settingsOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        settingsCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        settingsPanel.addCommand(settingsOkCommand);
        settingsPanel.addCommand(settingsCancelCommand);
        settingsPanel.setCommandListener(this);
        app.display.setCurrent(settingsPanel);
        app.menuScreen.goBack();
    }

    private void closeInterfaceSettings() {
        app.display.setCurrent(app.menuCanvas);
        state = 101;
        selection = 0;
        forward = false;
        startTransition();
        settingsPanel = null;
        settingsOkCommand = null;
        settingsCancelCommand = null;
    }

    private void applyInterfaceSettings() {
        PlayerMain.animatedMenus = settingsPanel.effectsChoice.isSelected(0);
        PlayerMain.showHints = settingsPanel.generalChoice.isSelected(0);
        PlayerMain.useExtinf = settingsPanel.generalChoice.isSelected(1);
        PlayerMain.tagsFromFileNames = settingsPanel.generalChoice.isSelected(2);
        PlayerMain.loggingEnabled = settingsPanel.generalChoice.isSelected(3);
        PlayerMain.clockOffset = (byte) settingsPanel.timeChoice.getSelectedIndex();
        closeInterfaceSettings();
    }

    private void showPlaybackSettings() {
        playbackPanel = new PlaybackForm();
        playbackOkCommand = new Command(StringTable.strings[74], Command.OK, 0);
        playbackCancelCommand = new Command(StringTable.strings[75], Command.BACK, 1);
        playbackPanel.addCommand(playbackOkCommand);
        playbackPanel.addCommand(playbackCancelCommand);
        playbackPanel.setCommandListener(this);
        app.display.setCurrent(playbackPanel);
        app.menuScreen.goBack();
    }

    private void closePlaybackSettings() {
        app.display.setCurrent(app.menuCanvas);
        state = 101;
        selection = 1;
        forward = false;
        startTransition();
        playbackPanel = null;
        playbackOkCommand = null;
        playbackCancelCommand = null;
    }

    private void applyPlaybackSettings() {
        PlayerMain.resumeOnStart = playbackPanel.optionsChoice.isSelected(0);
        PlayerMain.showCover = playbackPanel.optionsChoice.isSelected(1);
        PlayerMain.seekStep = (byte) playbackPanel.seekStepChoice.getSelectedIndex();
        closePlaybackSettings();
    }

    private void buildFolderList() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 0);
        app.menuScreen.setTitle(StringTable.strings[134]);
        // store the folder picked in the browser, as a new entry or as a replacement
        if (pendingSelectionPath != null && pendingSelectionIndex == -1) {
            app.library.addFolder(pendingSelectionPath);
            pendingSelectionPath = null;
        } else if (pendingSelectionIndex != -1 && pendingSelectionPath != null) {
            app.library.setFolder(pendingSelectionIndex, pendingSelectionPath);
        }
        pendingSelectionPath = null;
        pendingSelectionIndex = -1;
        String[] folders;
        if ((folders = app.library.getFolders()) != null) {
            for (int i = 0; i < folders.length; i++) {
                app.menuScreen.addItem(folders[i], null);
            }
        }
        saveCommand = new Command(StringTable.strings[93], Command.OK, 0);
        saveAsCommand = new Command(StringTable.strings[153], Command.OK, 0);
        saveDeleteCommand = new Command(StringTable.strings[67], Command.OK, 0);
        if (saveNewCommand == null) {
            saveNewCommand = new Command(StringTable.strings[67], Command.OK, 0);
        }
        app.menuScreen.setLeftCommand(homeCommand);
        app.menuScreen.setSelectCommand(saveCommand);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
        app.menuScreen.addMenuCommand(saveAsCommand);
        app.menuScreen.addMenuCommand(saveDeleteCommand);
    }

    private void editFolder() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            pendingSelectionIndex = index;
            state = 127;
            forward = true;
            showBrowser(saveNewCommand, this, null, true, "/", 0);
            clearFolderCommands();
        }
    }

    private void backFromFolders() {
        state = 101;
        selection = 2;
        forward = false;
        startTransition();
        clearFolderCommands();
        saveNewCommand = null;
    }

    private void addFolder() {
        state = 127;
        forward = true;
        showBrowser(saveNewCommand, this, null, true, "/", 0);
        clearFolderCommands();
    }

    private void onFolderChosen() {
        if (selectedPaths != null && selectedPaths.size() > 0) {
            pendingSelectionPath = (String) selectedPaths.elementAt(0);
        } else {
            pendingSelectionPath = null;
        }
        clearBrowser();
        state = 102;
        selection = 0;
        forward = false;
        startTransition();
    }

    private void removeFolder() {
        int index;
        if ((index = app.menuScreen.getSelectedIndex()) != -1) {
            app.library.removeFolder(index);
            app.menuScreen.removeItem(index);
        }
    }

    private void clearFolderCommands() {
        saveCommand = null;
        saveAsCommand = null;
        saveDeleteCommand = null;
    }

    private void openHelp() {
        state = 104;
        forward = true;
        selection = 0;
        startTransition();
    }

    private void buildRescanPrompt() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 1);
        app.menuScreen.setTitle(StringTable.strings[154]);
        app.menuScreen.addItem(StringTable.strings[155] + ":", StringTable.strings[156]);
        helpBackCommand = new Command(StringTable.strings[157], Command.OK, 0);
        app.menuScreen.setLeftCommand(helpBackCommand);
        app.menuScreen.setSelectCommand((Command) null);
        app.menuScreen.setRightCommand(backCommand);
        app.menuScreen.resetMenu();
    }

    private void backFromHelp() {
        state = 0;
        forward = false;
        selection = 0;
        startTransition();
        clearHelpCommands();
    }

    private void clearHelpCommands() {
        helpBackCommand = null;
    }

    private void startRescan() {
        state = 105;
        forward = true;
        selection = 0;
        startTransition();
    }

    private void buildRescanProgress() {
        app.menuScreen.goBack();
        app.menuScreen.setLayout((byte) 2);
        app.menuScreen.setTitle(StringTable.strings[155]);
        app.menuScreen.setValueText("");
        disclaimerCommand = new Command(StringTable.strings[75], Command.OK, 0);
        app.menuScreen.setLeftCommand((Command) null);
        app.menuScreen.setSelectCommand((Command) null);
        app.menuScreen.setRightCommand(disclaimerCommand);
        app.menuScreen.resetMenu();
        runRescan();
    }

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

    private void finishRescan() {
        app.library.cancelScan = true;
        backFromHelp();
        clearRescanCommands();
    }

    private void clearRescanCommands() {
        disclaimerCommand = null;
    }

    public final void showVersionInfo(int kind, byte nextState) {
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
