/*
 * Runs the now-playing screen: it paints the player controls from the current state of
 * app.playlistPlayer and turns keys into playback, volume, seek and menu actions. drawScreen first
 * copies time, counter, track text and volume from the player into the labels and bars, then
 * paints them from back to front. The three key handlers share keyRepeatCount, so a press, its
 * repeats and its release together tell a tap from a hold. menuActive switches the same keys
 * between the player and the pop-up command bar that showMenu fills and exitMenu clears.
 * keysLocked blocks most input until # is held again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds no Canvas of its own: drawing arrives through drawScreen and input through the three
 * handleKey methods. commandAction serves both the menu's commands and direct calls that pass a
 * null Displayable.
 */
public final class PlayerScreen
implements CommandListener
{

    /**
     * True while the pop-up command bar is open; arrows, fire and the right soft label then act on
     * the bar instead of on playback.
     */
    private boolean menuActive = false;

    public PlayerMain app;

    public Image background;

    public ProgressBar positionBar;

    public ProgressBar volumeBar;

    private Command minimiseCommand;

    private Command trackInfoCommand;

    private Command nowPlayingCommand;

    private Command mainMenuCommand;

    private Command visualiserCommand;

    private Command addToCommand;

    private Command helpCommand;

    private Command aboutCommand;

    private Command exitCommand;

    /**
     * drawScreen skips this sprite while it is null. Frames 0–1 mean shuffle off and frames 2–3
     * mean shuffle on; updateShuffle snaps the frame to the first of each pair.
     */
    public Sprite shuffleSprite;

    /**
     * Frames 0–1, 2–3 and 4–5 select play modes 1, 2 and 3 through updateRepeat; drawScreen skips
     * the sprite while it is null.
     */
    public Sprite repeatSprite;

    /**
     * The indicators switch to their alternate image while their key is held, and switch back on
     * release.
     */
    public SwitchableImage playIndicator;

    public SwitchableImage backIndicator;

    public SwitchableImage nextIndicator;

    public BackgroundImage albumArt;

    public TextItem centerSoftLabel;

    public TextItem rightSoftLabel;

    public TextItem leftSoftLabel;

    public TextItem positionLabel;

    public TextItem durationLabel;

    /**
     * True unless the player reports an artist, title or album; drawScreen then shows only the
     * file name instead of the three tag labels.
     */
    private boolean simpleLayout = true;

    public TextItem artistLabel;

    public TextItem titleLabel;

    public TextItem albumLabel;

    public TextItem fileNameLabel;

    public TextItem counterLabel;

    /**
     * Counts key repeats since the last press or release and is capped at 10. The value 3 marks
     * the point where a hold starts seeking or toggles the lock, and release uses it to tell a tap
     * from a hold.
     */
    private byte keyRepeatCount = 0;

    /**
     * While true, presses and releases are ignored and only the # hold and the two track-skip key
     * codes in handleKeyRepeated still act.
     */
    private boolean keysLocked;

    public SwitchableImage keyLockIndicator;

    /**
     * Subtracted from the menu background height when drawScreen places the command bar, which
     * lifts the bar by that many pixels.
     */
    public short bottomOffset;

    /**
     * Builds every label, bar and command up front. The soft-label texts set here (entries 2, 3
     * and 5) are the same ones that exitMenu and updatePlayLabel restore later.
     */
    public PlayerScreen(PlayerMain main)
    {
        positionBar = new ProgressBar();
        volumeBar = new ProgressBar();
        minimiseCommand = new Command(StringTable.strings[17], Command.OK, 0);
        trackInfoCommand = new Command(StringTable.strings[24], Command.OK, 0);
        nowPlayingCommand = new Command(StringTable.strings[33], Command.OK, 0);
        mainMenuCommand = new Command(StringTable.strings[36], Command.OK, 0);
        new Command(StringTable.strings[35], Command.OK, 0);
        visualiserCommand = new Command(StringTable.strings[60], Command.OK, 0);
        addToCommand = new Command(StringTable.strings[34], Command.OK, 0);
        helpCommand = new Command(StringTable.strings[20], Command.OK, 0);
        aboutCommand = new Command(StringTable.strings[19], Command.OK, 0);
        exitCommand = new Command(StringTable.strings[18], Command.OK, 0);
        playIndicator = new SwitchableImage();
        backIndicator = new SwitchableImage();
        nextIndicator = new SwitchableImage();
        albumArt = new BackgroundImage();
        centerSoftLabel = new TextItem();
        rightSoftLabel = new TextItem();
        leftSoftLabel = new TextItem();
        positionLabel = new TextItem();
        durationLabel = new TextItem();
        artistLabel = new TextItem();
        titleLabel = new TextItem();
        albumLabel = new TextItem();
        fileNameLabel = new TextItem();
        counterLabel = new TextItem();

        rightSoftLabel.setText(StringTable.strings[2]);
        centerSoftLabel.setText(StringTable.strings[3]);

        leftSoftLabel.setText(StringTable.strings[5]);
        positionLabel.setText("00:00");
        durationLabel.setText("00:00");

        keysLocked = false;

        keyLockIndicator = new SwitchableImage();
        // Kept equal to keysLocked; drawScreen copies the flag again on every frame.
        keyLockIndicator.useAlt = keysLocked;

        app = main;
    }

    /**
     * Refreshes every label and bar from the player, then paints the background, the sprites, the
     * labels, the bars, the indicators, the track text, the album art, the lock icon and finally
     * the command bar. Each item drawn later lands on top of those drawn before it.
     */
    public final void drawScreen(Graphics graphics)
    {
        if (graphics == null)
        {
            return;
        }

        try
        {

            // The update calls run before any painting so that this frame shows the player's
            // current state.
            updateDuration();

            updateTime();

            // While the menu is open, the center label holds the menu text set by showMenu, so it
            // must not be overwritten with play or pause.
            if (!menuActive)
            {
                updatePlayLabel();
            }

            updateCounter();

            updateTracks();

            updateVolume();

            // The background is painted first so that every later item covers it.
            if (background != null)
            {
                graphics.drawImage(background, 0, 0, 0);
            }

            if (shuffleSprite != null)
            {
                shuffleSprite.paint(graphics);
            }

            if (repeatSprite != null)
            {
                repeatSprite.paint(graphics);
            }

            rightSoftLabel.paint(graphics);

            centerSoftLabel.paint(graphics);

            leftSoftLabel.paint(graphics);

            volumeBar.paint(graphics);

            positionBar.paint(graphics);

            positionLabel.paint(graphics);

            durationLabel.paint(graphics);

            counterLabel.paint(graphics);

            backIndicator.paint(graphics);

            nextIndicator.paint(graphics);

            playIndicator.paint(graphics);

            // With tags present, artist and title are painted and the album label takes the last
            // text slot; otherwise only the file name label is painted.
            TextItem activeLabel = null;

            if (simpleLayout)
            {
                activeLabel = fileNameLabel;
            }
            else
            {
                artistLabel.paint(graphics);

                titleLabel.paint(graphics);

                activeLabel = albumLabel;
            }

            activeLabel.paint(graphics);

            albumArt.paint(graphics);

            keyLockIndicator.useAlt = keysLocked;

            if (keysLocked)
            {
                keyLockIndicator.paint(graphics);
            }

            // The bar sits on the bottom edge of the menu background. For example, a height of 320
            // with bottomOffset 0 and a bar height of 40 gives y = 320 - 0 - 40 + 1 = 281.
            if (menuActive)
            {
                try
                {
                    app.commandBar.paint(
                        graphics
                        , 0,
                        app.menuScreen.background.getHeight() - bottomOffset - app.commandBar.height + 1);
                }
                catch (Exception _ex) {}
            }
        }
        catch (Exception e)
        {
            // Any exception ends this frame without a message; the items already painted stay on
            // screen.
            return;
        }
    }

    public final void handleKeyPressed(int keyCode, int gameAction)
    {
        // A fresh press restarts the tap-or-hold count that handleKeyRepeated increments.
        keyRepeatCount = 0;

        if (keysLocked)
        {
            return;
        }

        // A running seek is ended by any press, and the arrow and fire actions are then skipped
        // for this press. The key-code checks below still run.
        if (app.playlistPlayer.scrubbing)
        {
            app.playlistPlayer.stopSeek();
        }
        else
            if (gameAction == Canvas.FIRE)
            {
                // Fire only highlights the labels here; the play or pause action, or the menu
                // selection, happens on release.
                centerSoftLabel.highlighted = true;
                if (!menuActive)
                {
                    playIndicator.useAlt = true;
                }
            }
            else if (gameAction == Canvas.UP)
            {
                // When not rotated, up and down change volume and left and right skip tracks. When
                // rotated, right and left change volume and up and down skip tracks. In the menu,
                // the matching pair of keys moves the bar selection.
                if (!menuActive)
                {
                    if (!PlayerMain.rotated)
                    {
                        volumeUp();
                    }
                    else
                    {
                        backIndicator.useAlt = true;
                    }
                }
                else if (!PlayerMain.rotated)
                {
                    app.commandBar.selectPrevious();
                }
            }
            else if (gameAction == Canvas.DOWN)
            {
                if (!menuActive)
                {
                    if (!PlayerMain.rotated)
                    {
                        volumeDown();
                    }
                    else
                    {
                        nextIndicator.useAlt = true;
                    }
                }
                else if (!PlayerMain.rotated)
                {
                    app.commandBar.selectNext();
                }
            }
            else if (gameAction == Canvas.RIGHT)
            {
                if (!menuActive)
                {
                    if (PlayerMain.rotated)
                    {
                        volumeUp();
                    }
                    else
                    {
                        nextIndicator.useAlt = true;
                    }
                }
                else if (PlayerMain.rotated)
                {
                    app.commandBar.selectPrevious();
                }
            }
            else if (gameAction == Canvas.LEFT)
            {
                if (!menuActive)
                {
                    if (PlayerMain.rotated)
                    {
                        volumeDown();
                    }
                    else
                    {
                        backIndicator.useAlt = true;
                    }
                }
                else if (PlayerMain.rotated)
                {
                    app.commandBar.selectNext();
                }
            }
        // These key-code checks run apart from the game-action chain above, so one key can trigger
        // both.
        if (keyCode == -11)
        {
            if (menuActive)
            {
                exitMenu();
            }
            else
            {
                commandAction(mainMenuCommand, null);
            }
        }
        else if (keyCode == -7)
        {
            // The soft keys only highlight here; their actions run in handleKeyReleased.
            rightSoftLabel.highlighted = true;
        }
        else if (keyCode == -6)
        {
            leftSoftLabel.highlighted = true;
        }
        else if (keyCode == Canvas.KEY_NUM0)
        {
            commandAction(mainMenuCommand, null);
        }
        else if (keyCode == Canvas.KEY_NUM1)
        {
            showNowPlaying();
        }
        else if (keyCode == Canvas.KEY_NUM3)
        {
            showVisualiser();
        }
        else
        {
            // Keys 7 and 9 advance their sprite here and once more on release, where updateShuffle
            // or updateRepeat snaps the frame and applies it. For example, shuffle frame 0 becomes
            // 1 on press and 2 on release, which snaps to 2 and turns shuffle on.
            Sprite sprite;
            if (keyCode == Canvas.KEY_NUM7)
            {
                sprite = shuffleSprite;
            }
            else if (keyCode == Canvas.KEY_NUM9)
            {
                sprite = repeatSprite;
            }
            else
            {
                return;
            }

            sprite.nextFrame();
        }
    }

    /**
     * Handles held keys. The shared count decides when track skip, lock toggling and seek start,
     * and volume changes repeat on every repeat from the second one on.
     */
    public final void handleKeyRepeated(int keyCode, int gameAction)
    {

        // The cap keeps the byte small while comparisons such as > 3 stay true for the rest of a
        // long hold.
        if (keyRepeatCount < 10)
        {
            keyRepeatCount += 1;
        }

        // These two codes are checked before the lock test, so they skip tracks even while keys
        // are locked. Each one fires once, on the third repeat.
        if (keyCode == -36)
        {
            if (keyRepeatCount == 3)
            {
                previousTrack();
            }
        }
        else if (keyCode == -37)
        {
            if (keyRepeatCount == 3)
            {
                nextTrack();
            }
        }

        // The # key toggles the lock once its third repeat arrives; every other held key does
        // nothing while locked.
        if (((keysLocked) & (keyCode != Canvas.KEY_POUND)))
        {
            return;
        }
        else if ((keysLocked) & (keyCode == Canvas.KEY_POUND))
        {
            if (keyRepeatCount == 3)
            {
                keysLocked = false;
            }
        }
        else if ((((!keysLocked) ? 1 : 0) & (keyCode == Canvas.KEY_POUND ? 1 : 0)) != 0)
        {
            if (keyRepeatCount == 3)
            {
                keysLocked = true;
                // Locking also closes an open menu, so the screen cannot stay in menu mode with
                // its keys blocked.
                if (menuActive)
                {
                    exitMenu();
                }
            }
        }
        if (gameAction == Canvas.UP)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    // The first repeat is ignored; from the second one on, each repeat moves the
                    // volume by one step.
                    if (keyRepeatCount > 1)
                    {
                        volumeUp();
                    }
                }
                else
                {
                    backIndicator.useAlt = true;
                    // The third repeat starts a backward seek and each later repeat advances it.
                    // Because the count is now at least 3, the release ends the seek instead of
                    // changing track.
                    if (keyRepeatCount == 3)
                    {
                        app.playlistPlayer.startSeek(false);
                    }
                    if (keyRepeatCount > 3)
                    {
                        app.playlistPlayer.seekStep();
                    }
                }
            }
            else if (!PlayerMain.rotated)
            {
                app.commandBar.selectPrevious();
            }
        }
        else if (gameAction == Canvas.DOWN)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        volumeDown();
                    }
                }
                else
                {
                    nextIndicator.useAlt = true;
                    // Same pattern as the backward case, but startSeek(true) seeks forward.
                    if (keyRepeatCount == 3)
                    {
                        app.playlistPlayer.startSeek(true);
                    }
                    if (keyRepeatCount > 3)
                    {
                        app.playlistPlayer.seekStep();
                    }
                }
            }
            else if (!PlayerMain.rotated)
            {
                app.commandBar.selectNext();
            }
        }
        else if (gameAction == Canvas.RIGHT)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        volumeUp();
                    }
                }
                else
                {
                    nextIndicator.useAlt = true;
                    if (keyRepeatCount == 3)
                    {
                        app.playlistPlayer.startSeek(true);
                    }
                    if (keyRepeatCount > 3)
                    {
                        app.playlistPlayer.seekStep();
                    }
                }
            }
            else if (PlayerMain.rotated)
            {
                app.commandBar.selectPrevious();
            }
        }
        else if (gameAction == Canvas.LEFT)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        volumeDown();
                    }
                }
                else
                {
                    backIndicator.useAlt = true;
                    if (keyRepeatCount == 3)
                    {
                        app.playlistPlayer.startSeek(false);
                    }
                    if (keyRepeatCount > 3)
                    {
                        app.playlistPlayer.seekStep();
                    }
                }
            }
            else if (PlayerMain.rotated)
            {
                app.commandBar.selectNext();
            }
        }
    }

    /**
     * Completes the actions that the presses only highlighted. Fire plays or pauses, or runs the
     * selected menu item. Track keys skip a track when the key was tapped and end the seek when it
     * was held. The soft keys, *, 7 and 9 act here as well.
     */
    public final void handleKeyReleased(int keyCode, int gameAction)
    {
        if (keysLocked)
        {
            return;
        }

        if (gameAction == Canvas.FIRE)
        {
            centerSoftLabel.highlighted = false;
            if (!menuActive)
            {
                playIndicator.useAlt = false;
                togglePause();
            }
            else
            {
                selectMenuItem();
            }
        }
        else if (gameAction == Canvas.UP)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    backIndicator.useAlt = false;
                    // A count below 3 means the hold never reached the point where a seek starts,
                    // so the key counts as a tap and changes track.
                    if (keyRepeatCount < 3)
                    {
                        previousTrack();
                    }
                    else
                    {
                        app.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        else if (gameAction == Canvas.DOWN)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    nextIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        nextTrack();
                    }
                    else
                    {
                        app.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        else if (gameAction == Canvas.RIGHT)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    nextIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        nextTrack();
                    }
                    else
                    {
                        app.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        else if (gameAction == Canvas.LEFT)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    backIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        previousTrack();
                    }
                    else
                    {
                        app.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        if (keyCode == -7)
        {
            rightSoftLabel.highlighted = false;
            // Outside the menu the right soft key stops playback; inside the menu it closes the
            // menu.
            if (!menuActive)
            {
                stopTrack();
            }
            else
            {
                exitMenu();
            }
        }
        else if (keyCode == -6)
        {
            leftSoftLabel.highlighted = false;
            if (!menuActive)
            {
                showMenu();
            }
        }
        else if (keyCode == Canvas.KEY_STAR)
        {
            // The * key minimises, handled through the same path as the menu command.
            commandAction(minimiseCommand, null);
        }
        else if (keyCode == Canvas.KEY_NUM7)
        {
            shuffleSprite.nextFrame();
            updateShuffle();
        }
        else if (keyCode == Canvas.KEY_NUM9)
        {
            repeatSprite.nextFrame();
            updateRepeat();
        }
        // The count is reset so that a new hold starts from zero. A locked screen returns early
        // above, but handleKeyPressed resets the count as well.
        keyRepeatCount = 0;
    }

    /**
     * Compares by reference against this screen's own commands. Any other command, including null,
     * matches no branch and does nothing. Most branches switch the display to the menu canvas and
     * then release the player canvas buffer.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == exitCommand)
        {
            app.quit();
            return;
        }
        if (command == minimiseCommand)
        {
            app.clearDisplay();
            return;
        }
        if (command == trackInfoCommand)
        {
            // The one-element array is the form that the menu's selection calls take; here it
            // holds the id of the current track.
            int[] selected = new int[1];
            selected[0] = app.playlistPlayer.getTrackId(app.playlistPlayer.currentIndex);
            app.display.setCurrent(app.menuCanvas);

            app.playerCanvas.releaseBuffer();

            app.menu.showTrackInfo(selected[0], (byte) -1);
            return;
        }
        if (command == addToCommand)
        {
            int[] selected = new int[1];
            selected[0] = app.playlistPlayer.getTrackId(app.playlistPlayer.currentIndex);
            // -1 means no current track, so the add-to menu is not opened and the display stays on
            // the player.
            if (selected[0] != -1)
            {
                app.display.setCurrent(app.menuCanvas);

                app.playerCanvas.releaseBuffer();

                app.menu.showSelectionMenu(selected, (byte) -1);
            }
            return;
        }
        if (command == nowPlayingCommand)
        {
            showNowPlaying();
            return;
        }
        if (command == visualiserCommand)
        {
            showVisualiser();
            return;
        }
        if (command == mainMenuCommand)
        {
            // The menu is closed first so that menuActive and the soft labels are reset before the
            // main screen takes over.
            if (menuActive)
            {
                exitMenu();
            }
            app.showMain();
            return;
        }
        if (command == helpCommand)
        {
            app.display.setCurrent(app.menuCanvas);

            app.menu.showHelp(1, (byte) -1);
            return;
        }
        if (command == aboutCommand)
        {
            // Fresh about data is loaded on each use, and its parallel titles and values arrays
            // feed the info panel.
            AboutInfo about = new AboutInfo();
            about.load();
            app.display.setCurrent(app.menuCanvas);

            app.playerCanvas.releaseBuffer();

            app.menu.showInfoPanel(StringTable.strings[19], about.titles, about.values, (byte) -1);
        }
    }

    /**
     * The order of the addMenuCommand calls sets the order of the entries in the command bar. The
     * soft labels change so that center selects, right closes and left is blank.
     */
    private void showMenu()
    {
        if (!menuActive)
        {
            app.menuScreen.resetMenu();
            app.menuScreen.addMenuCommand(minimiseCommand);
            app.menuScreen.addMenuCommand(trackInfoCommand);
            app.menuScreen.addMenuCommand(addToCommand);
            app.menuScreen.addMenuCommand(nowPlayingCommand);
            app.menuScreen.addMenuCommand(mainMenuCommand);
            app.menuScreen.addMenuCommand(visualiserCommand);
            app.menuScreen.addMenuCommand(helpCommand);
            app.menuScreen.addMenuCommand(aboutCommand);
            app.menuScreen.addMenuCommand(exitCommand);

            app.commandBar.show();

            rightSoftLabel.setText(StringTable.strings[7]);

            centerSoftLabel.setText(StringTable.strings[6]);

            leftSoftLabel.setText("");

            menuActive = true;
        }
    }

    /**
     * Runs the chosen command, then closes the menu. Commands that already closed it, such as the
     * main menu command, leave exitMenu nothing to do, because exitMenu checks menuActive.
     */
    private void selectMenuItem()
    {
        if (menuActive)
        {
            commandAction(app.commandBar.getSelectedCommand(), null);
            exitMenu();
        }
    }

    private void exitMenu()
    {
        // The menuActive test makes repeat calls harmless; both sides of the & are always
        // evaluated.
        if ((menuActive) & (app.menuScreen != null))
        {
            menuActive = false;

            app.menuScreen.resetMenu();

            app.commandBar.hide();

            // This restores play or pause text to the center label, which drawScreen stops
            // updating while the menu is open.
            updatePlayLabel();

            rightSoftLabel.setText(StringTable.strings[2]);

            leftSoftLabel.setText(StringTable.strings[5]);
        }
    }

    private void stopTrack()
    {
        app.playlistPlayer.stop();
    }

    private void togglePause()
    {
        app.playlistPlayer.togglePause();
    }

    private void showVisualiser()
    {
        app.showVisualiser();
    }

    public final void nextTrack()
    {
        app.playlistPlayer.playNext(false);
    }

    public final void previousTrack()
    {
        app.playlistPlayer.playPrevious();
    }

    private void volumeUp()
    {
        app.playlistPlayer.volumeUp();
    }

    private void volumeDown()
    {
        app.playlistPlayer.volumeDown();
    }

    /**
     * Closes any open menu, then sets the menu's source, selection and state before showing its
     * canvas. The transition starts only after forward has been set.
     */
    private void showNowPlaying()
    {
        if (menuActive)
        {
            exitMenu();
        }
        app.menu.sourceKind = 0;
        app.menu.selection = -1;
        app.menu.state = 8;
        app.display.setCurrent(app.menuCanvas);

        app.playerCanvas.releaseBuffer();

        app.menu.forward = true;
        app.menu.startTransition();
    }

    /**
     * Snaps the sprite frame to the first frame of its pair and sets the play mode to match. For
     * example, frame 3 falls in 2–3, becomes frame 2 and sets mode 2. A frame outside 0–5 is left
     * as it is and no mode is set.
     */
    private void updateRepeat()
    {
        int frame = repeatSprite.getFrame();
        if (((frame >= 0 ? 1 : 0) & (frame < 2 ? 1 : 0)) != 0)
        {
            frame = 0;
            app.playlistPlayer.setPlayMode((byte) 1);
        }
        else if (((frame > 1 ? 1 : 0) & (frame < 4 ? 1 : 0)) != 0)
        {
            frame = 2;
            app.playlistPlayer.setPlayMode((byte) 2);
        }
        else if (((frame > 3 ? 1 : 0) & (frame <= 5 ? 1 : 0)) != 0)
        {
            frame = 4;
            app.playlistPlayer.setPlayMode((byte) 3);
        }
        try
        {
            // setFrame throws for a frame outside the sprite's sequence, and that exception is
            // ignored here.
            repeatSprite.setFrame(frame);
        }
        catch (Exception _ex) {}
    }

    /**
     * Frame 0 or 1 turns shuffle off and frame 2 or 3 turns it on, and the sprite is snapped to
     * frame 0 or 2.
     */
    private void updateShuffle()
    {
        int frame = shuffleSprite.getFrame();
        if (((frame >= 0 ? 1 : 0) & (frame < 2 ? 1 : 0)) != 0)
        {
            frame = 0;
            app.playlistPlayer.setShuffle(false);
        }
        else if (((frame > 1 ? 1 : 0) & (frame < 4 ? 1 : 0)) != 0)
        {
            frame = 2;
            app.playlistPlayer.setShuffle(true);
        }
        try
        {
            shuffleSprite.setFrame(frame);
        }
        catch (Exception _ex) {}
    }

    private void updateDuration()
    {
        durationLabel.setText(app.playlistPlayer.durationText);
    }

    private void updateTime()
    {
        positionLabel.setText(app.playlistPlayer.getPositionText());
        // The total duration goes first and the position second, the same order as the volume
        // bar's call.
        positionBar.setProgress(app.playlistPlayer.duration, app.playlistPlayer.position);
    }

    /**
     * Copies all four text fields, then picks the layout. If any one of artist, title or album is
     * non-null, simpleLayout is false. For example, a title alone still shows the three-label
     * layout, with the other two labels empty or null.
     */
    private void updateTracks()
    {
        artistLabel.setText(app.playlistPlayer.artist);
        titleLabel.setText(app.playlistPlayer.title);
        albumLabel.setText(app.playlistPlayer.album);
        fileNameLabel.setText(app.playlistPlayer.trackName);
        simpleLayout = true;
        if (((app.playlistPlayer.artist != null ? 1 : 0) |
                ((app.playlistPlayer.title != null ? 1 : 0)) |
                ((app.playlistPlayer.album != null ? 1 : 0))) != 0)
        {
            simpleLayout = false;
        }
    }

    private void updateCounter()
    {
        counterLabel.setText(app.playlistPlayer.getCounterText());
    }

    private void updatePlayLabel()
    {
        // Nothing changes while the player is absent; updateVolume and the other updates do not
        // check for this.
        if (app.playlistPlayer == null)
        {
            return;
        }
        if (app.playlistPlayer.isPlaying())
        {
            centerSoftLabel.setText(StringTable.strings[4]);
        }
        else
        {
            centerSoftLabel.setText(StringTable.strings[3]);
        }
    }

    private void updateVolume()
    {
        // The volume bar uses a fixed scale of 10, so a volumeLevel of 5 fills half of it.
        volumeBar.setProgress(10, app.playlistPlayer.volumeLevel);
    }
}
