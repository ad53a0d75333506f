import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PlayerScreen
implements CommandListener
{

    private boolean menuActive = false;

    public PlayerMain midlet;

    public Image background;

    public ProgressBar toolbar;

    public ProgressBar statusBar;

    private Command stopCommand;

    private Command selectCommand;

    private Command openCommand;

    private Command backCommand;

    private Command helpCommand;

    private Command pickCommand;

    private Command shuffleCommand;

    private Command infoCommand;

    private Command closeCommand;

    public Sprite leftArrow;

    public Sprite rightArrow;

    public SwitchableImage leftIndicator;

    public SwitchableImage upIndicator;

    public SwitchableImage downIndicator;

    public BackgroundImage progressOverlay;

    public TextItem titleLabel;

    public TextItem messageLabel;

    public TextItem hintLabel;

    public TextItem positionLabel;

    public TextItem durationLabel;

    private boolean simpleLayout = true;

    public TextItem leftLabel;

    public TextItem rightLabel;

    public TextItem compactLabel;

    public TextItem fullLabel;

    public TextItem counterLabel;

    private byte keyRepeatCount = 0;

    private boolean paused;

    public SwitchableImage pauseIndicator;

    public short bottomOffset;

    public PlayerScreen(PlayerMain main)
    {
        toolbar = new ProgressBar();
        statusBar = new ProgressBar();
        stopCommand = new Command(StringTable.strings[17], 4, 0);
        selectCommand = new Command(StringTable.strings[24], 4, 0);
        openCommand = new Command(StringTable.strings[33], 4, 0);
        backCommand = new Command(StringTable.strings[36], 4, 0);
        new Command(StringTable.strings[35], 4, 0);
        helpCommand = new Command(StringTable.strings[60], 4, 0);
        pickCommand = new Command(StringTable.strings[34], 4, 0);
        shuffleCommand = new Command(StringTable.strings[20], 4, 0);
        infoCommand = new Command(StringTable.strings[19], 4, 0);
        closeCommand = new Command(StringTable.strings[18], 4, 0);
        leftIndicator = new SwitchableImage();
        upIndicator = new SwitchableImage();
        downIndicator = new SwitchableImage();
        progressOverlay = new BackgroundImage();
        titleLabel = new TextItem();
        messageLabel = new TextItem();
        hintLabel = new TextItem();
        positionLabel = new TextItem();
        durationLabel = new TextItem();
        leftLabel = new TextItem();
        rightLabel = new TextItem();
        compactLabel = new TextItem();
        fullLabel = new TextItem();
        counterLabel = new TextItem();

        messageLabel.setText(StringTable.strings[2]);
        titleLabel.setText(StringTable.strings[3]);

        hintLabel.setText(StringTable.strings[5]);
        positionLabel.setText("00:00");
        durationLabel.setText("00:00");

        paused = false;

        pauseIndicator = new SwitchableImage();
        pauseIndicator.useAlt = paused;

        midlet = main;
    }

    public final void drawScreen(Graphics graphics)
    {
        if (graphics == null)
        {
            return;
        }

        try
        {

            updateDuration();

            updateTime();

            if (!menuActive)
            {
                updateTitle();
            }

            updateCounter();

            updateTracks();

            paintProgress();

            if (background != null)
            {
                graphics.drawImage(background, 0, 0, 0);
            }

            if (leftArrow != null)
            {
                leftArrow.paint(graphics);
            }

            if (rightArrow != null)
            {
                rightArrow.paint(graphics);
            }

            messageLabel.paint(graphics);

            titleLabel.paint(graphics);

            hintLabel.paint(graphics);

            statusBar.paint(graphics);

            toolbar.paint(graphics);

            positionLabel.paint(graphics);

            durationLabel.paint(graphics);

            counterLabel.paint(graphics);

            upIndicator.paint(graphics);

            downIndicator.paint(graphics);

            leftIndicator.paint(graphics);

            TextItem activeLabel = null;

            if (simpleLayout)
            {
                activeLabel = fullLabel;
            }
            else
            {
                leftLabel.paint(graphics);

                rightLabel.paint(graphics);

                activeLabel = compactLabel;
            }

            activeLabel.paint(graphics);

            progressOverlay.paint(graphics);

            pauseIndicator.useAlt = paused;

            if (paused)
            {
                pauseIndicator.paint(graphics);
            }

            if (menuActive)
            {
                try
                {
                    midlet.commandBar.paint(
                        graphics
                        , 0,
                        midlet.menuScreen.background.getHeight() - bottomOffset - midlet.commandBar.height + 1);
                }
                catch (Exception _ex) {}
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final void handleKeyPressed(int keyCode, int gameAction)
    {
        keyRepeatCount = 0;

        if (paused)
        {
            return;
        }

        if (midlet.playlistPlayer.scrubbing)
        {
            midlet.playlistPlayer.stopSeek();
        }
        else
            if (gameAction == 8)
            {
                titleLabel.highlighted = true;
                if (!menuActive)
                {
                    leftIndicator.useAlt = true;
                }
            }
            else if (gameAction == 1)
            {
                if (!menuActive)
                {
                    if (!PlayerMain.rotated)
                    {
                        stepBackward();
                    }
                    else
                    {
                        upIndicator.useAlt = true;
                    }
                }
                else if (!PlayerMain.rotated)
                {
                    midlet.commandBar.selectPrevious();
                }
            }
            else if (gameAction == 6)
            {
                if (!menuActive)
                {
                    if (!PlayerMain.rotated)
                    {
                        stepForward();
                    }
                    else
                    {
                        downIndicator.useAlt = true;
                    }
                }
                else if (!PlayerMain.rotated)
                {
                    midlet.commandBar.selectNext();
                }
            }
            else if (gameAction == 5)
            {
                if (!menuActive)
                {
                    if (PlayerMain.rotated)
                    {
                        stepBackward();
                    }
                    else
                    {
                        downIndicator.useAlt = true;
                    }
                }
                else if (PlayerMain.rotated)
                {
                    midlet.commandBar.selectPrevious();
                }
            }
            else if (gameAction == 2)
            {
                if (!menuActive)
                {
                    if (PlayerMain.rotated)
                    {
                        stepForward();
                    }
                    else
                    {
                        upIndicator.useAlt = true;
                    }
                }
                else if (PlayerMain.rotated)
                {
                    midlet.commandBar.selectNext();
                }
            }
        if (keyCode == -11)
        {
            if (menuActive)
            {
                exitMenu();
            }
            else
            {
                commandAction(backCommand, (Displayable) null);
            }
        }
        else if (keyCode == -7)
        {
            messageLabel.highlighted = true;
        }
        else if (keyCode == -6)
        {
            hintLabel.highlighted = true;
        }
        else if (keyCode == 48)
        {
            commandAction(backCommand, (Displayable) null);
        }
        else if (keyCode == 49)
        {
            openBrowser();
        }
        else if (keyCode == 51)
        {
            showHome();
        }
        else
        {
            Sprite sprite;
            if (keyCode == 55)
            {
                sprite = leftArrow;
            }
            else if (keyCode == 57)
            {
                sprite = rightArrow;
            }
            else
            {
                return;
            }

            sprite.nextFrame();
        }
    }

    public final void handleKeyRepeated(int keyCode, int gameAction)
    {

        if (keyRepeatCount < 10)
        {
            keyRepeatCount += 1;
        }

        if (keyCode == -36)
        {
            if (keyRepeatCount == 3)
            {
                nextTrack();
            }
        }
        else if (keyCode == -37)
        {
            if (keyRepeatCount == 3)
            {
                previousTrack();
            }
        }

        if (((paused) & (keyCode != 35)))
        {
            return;
        }
        else if ((paused) & (keyCode == 35))
        {
            if (keyRepeatCount == 3)
            {
                paused = false;
            }
        }
        else if ((((!paused) ? 1 : 0) & (keyCode == 35 ? 1 : 0)) != 0)
        {
            if (keyRepeatCount == 3)
            {
                paused = true;
                if (menuActive)
                {
                    exitMenu();
                }
            }
        }
        if (gameAction == 1)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        stepBackward();
                    }
                }
                else
                {
                    upIndicator.useAlt = true;
                    if (keyRepeatCount == 3)
                    {
                        midlet.playlistPlayer.startSeek(false);
                    }
                    if (keyRepeatCount > 3)
                    {
                        midlet.playlistPlayer.seekStep();
                    }
                }
            }
            else if (!PlayerMain.rotated)
            {
                midlet.commandBar.selectPrevious();
            }
        }
        else if (gameAction == 6)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        stepForward();
                    }
                }
                else
                {
                    downIndicator.useAlt = true;
                    if (keyRepeatCount == 3)
                    {
                        midlet.playlistPlayer.startSeek(true);
                    }
                    if (keyRepeatCount > 3)
                    {
                        midlet.playlistPlayer.seekStep();
                    }
                }
            }
            else if (!PlayerMain.rotated)
            {
                midlet.commandBar.selectNext();
            }
        }
        else if (gameAction == 5)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        stepBackward();
                    }
                }
                else
                {
                    downIndicator.useAlt = true;
                    if (keyRepeatCount == 3)
                    {
                        midlet.playlistPlayer.startSeek(true);
                    }
                    if (keyRepeatCount > 3)
                    {
                        midlet.playlistPlayer.seekStep();
                    }
                }
            }
            else if (PlayerMain.rotated)
            {
                midlet.commandBar.selectPrevious();
            }
        }
        else if (gameAction == 2)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    if (keyRepeatCount > 1)
                    {
                        stepForward();
                    }
                }
                else
                {
                    upIndicator.useAlt = true;
                    if (keyRepeatCount == 3)
                    {
                        midlet.playlistPlayer.startSeek(false);
                    }
                    if (keyRepeatCount > 3)
                    {
                        midlet.playlistPlayer.seekStep();
                    }
                }
            }
            else if (PlayerMain.rotated)
            {
                midlet.commandBar.selectNext();
            }
        }
    }

    public final void handleKeyReleased(int keyCode, int gameAction)
    {
        if (paused)
        {
            return;
        }

        if (gameAction == 8)
        {
            titleLabel.highlighted = false;
            if (!menuActive)
            {
                leftIndicator.useAlt = false;
                pausePlayback();
            }
            else
            {
                selectMenuItem();
            }
        }
        else if (gameAction == 1)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    upIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        nextTrack();
                    }
                    else
                    {
                        midlet.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        else if (gameAction == 6)
        {
            if (!menuActive)
            {
                if (PlayerMain.rotated)
                {
                    downIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        previousTrack();
                    }
                    else
                    {
                        midlet.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        else if (gameAction == 5)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    downIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        previousTrack();
                    }
                    else
                    {
                        midlet.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        else if (gameAction == 2)
        {
            if (!menuActive)
            {
                if (!PlayerMain.rotated)
                {
                    upIndicator.useAlt = false;
                    if (keyRepeatCount < 3)
                    {
                        nextTrack();
                    }
                    else
                    {
                        midlet.playlistPlayer.stopSeek();
                    }
                }
            }
        }
        if (keyCode == -7)
        {
            messageLabel.highlighted = false;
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
            hintLabel.highlighted = false;
            if (!menuActive)
            {
                showMenu();
            }
        }
        else if (keyCode == 42)
        {
            commandAction(stopCommand, (Displayable) null);
        }
        else if (keyCode == 55)
        {
            leftArrow.nextFrame();
            updateLeftSprite();
        }
        else if (keyCode == 57)
        {
            rightArrow.nextFrame();
            updateRightSprite();
        }
        keyRepeatCount = 0;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == closeCommand)
        {
            midlet.quit();
            return;
        }
        if (command == stopCommand)
        {
            midlet.clearDisplay();
            return;
        }
        if (command == selectCommand)
        {
            int[] selected = new int[1];
            selected[0] = midlet.playlistPlayer.getTrackId(midlet.playlistPlayer.currentIndex);
            midlet.display.setCurrent(midlet.menuCanvas);

            midlet.playerCanvas.releaseBuffer();

            midlet.menu.showTrackInfo(selected[0], (byte) -1);
            return;
        }
        if (command == pickCommand)
        {
            int[] selected = new int[1];
            selected[0] = midlet.playlistPlayer.getTrackId(midlet.playlistPlayer.currentIndex);
            if (selected[0] != -1)
            {
                midlet.display.setCurrent(midlet.menuCanvas);

                midlet.playerCanvas.releaseBuffer();

                midlet.menu.showSelectionMenu(selected, (byte) -1);
            }
            return;
        }
        if (command == openCommand)
        {
            openBrowser();
            return;
        }
        if (command == helpCommand)
        {
            showHome();
            return;
        }
        if (command == backCommand)
        {
            if (menuActive)
            {
                exitMenu();
            }
            midlet.showMain();
            return;
        }
        if (command == shuffleCommand)
        {
            midlet.display.setCurrent(midlet.menuCanvas);

            midlet.menu.showHelp(1, (byte) -1);
            return;
        }
        if (command == infoCommand)
        {
            AboutInfo about = new AboutInfo();
            about.load();
            midlet.display.setCurrent(midlet.menuCanvas);

            midlet.playerCanvas.releaseBuffer();

            midlet.menu.showInfoPanel(StringTable.strings[19], about.titles, about.values, (byte) -1);
        }
    }

    private void showMenu()
    {
        if (!menuActive)
        {
            midlet.menuScreen.resetMenu();
            midlet.menuScreen.addMenuCommand(stopCommand);
            midlet.menuScreen.addMenuCommand(selectCommand);
            midlet.menuScreen.addMenuCommand(pickCommand);
            midlet.menuScreen.addMenuCommand(openCommand);
            midlet.menuScreen.addMenuCommand(backCommand);
            midlet.menuScreen.addMenuCommand(helpCommand);
            midlet.menuScreen.addMenuCommand(shuffleCommand);
            midlet.menuScreen.addMenuCommand(infoCommand);
            midlet.menuScreen.addMenuCommand(closeCommand);

            midlet.commandBar.show();

            messageLabel.setText(StringTable.strings[7]);

            titleLabel.setText(StringTable.strings[6]);

            hintLabel.setText("");

            menuActive = true;
        }
    }

    private void selectMenuItem()
    {
        if (menuActive)
        {
            commandAction(midlet.commandBar.getSelectedCommand(), (Displayable) null);
            exitMenu();
        }
    }

    private void exitMenu()
    {
        if ((menuActive) & (midlet.menuScreen != null))
        {
            menuActive = false;

            midlet.menuScreen.resetMenu();

            midlet.commandBar.hide();

            updateTitle();

            messageLabel.setText(StringTable.strings[2]);

            hintLabel.setText(StringTable.strings[5]);
        }
    }

    private void stopTrack()
    {
        midlet.playlistPlayer.stop();
    }

    private void pausePlayback()
    {
        midlet.playlistPlayer.togglePause();
    }

    private void showHome()
    {
        midlet.showVisualiser();
    }

    public final void previousTrack()
    {
        midlet.playlistPlayer.playNext(false);
    }

    public final void nextTrack()
    {
        midlet.playlistPlayer.playPrevious();
    }

    private void stepBackward()
    {
        midlet.playlistPlayer.volumeUp();
    }

    private void stepForward()
    {
        midlet.playlistPlayer.volumeDown();
    }

    private void openBrowser()
    {
        if (menuActive)
        {
            exitMenu();
        }
        midlet.menu.sourceKind = 0;
        midlet.menu.selection = -1;
        midlet.menu.state = 8;
        midlet.display.setCurrent(midlet.menuCanvas);

        midlet.playerCanvas.releaseBuffer();

        midlet.menu.forward = true;
        midlet.menu.startTransition();
    }

    private void updateRightSprite()
    {
        int frame = rightArrow.getFrame();
        if (((frame >= 0 ? 1 : 0) & (frame < 2 ? 1 : 0)) != 0)
        {
            frame = 0;
            midlet.playlistPlayer.setPlayMode((byte) 1);
        }
        else if (((frame > 1 ? 1 : 0) & (frame < 4 ? 1 : 0)) != 0)
        {
            frame = 2;
            midlet.playlistPlayer.setPlayMode((byte) 2);
        }
        else if (((frame > 3 ? 1 : 0) & (frame <= 5 ? 1 : 0)) != 0)
        {
            frame = 4;
            midlet.playlistPlayer.setPlayMode((byte) 3);
        }
        try
        {
            rightArrow.setFrame(frame);
        }
        catch (Exception _ex) {}
    }

    private void updateLeftSprite()
    {
        int frame = leftArrow.getFrame();
        if (((frame >= 0 ? 1 : 0) & (frame < 2 ? 1 : 0)) != 0)
        {
            frame = 0;
            midlet.playlistPlayer.setShuffle(false);
        }
        else if (((frame > 1 ? 1 : 0) & (frame < 4 ? 1 : 0)) != 0)
        {
            frame = 2;
            midlet.playlistPlayer.setShuffle(true);
        }
        try
        {
            leftArrow.setFrame(frame);
        }
        catch (Exception _ex) {}
    }

    private void updateDuration()
    {
        durationLabel.setText(midlet.playlistPlayer.durationText);
    }

    private void updateTime()
    {
        positionLabel.setText(midlet.playlistPlayer.getPositionText());
        toolbar.setProgress(midlet.playlistPlayer.duration, midlet.playlistPlayer.position);
    }

    private void updateTracks()
    {
        leftLabel.setText(midlet.playlistPlayer.artist);
        rightLabel.setText(midlet.playlistPlayer.title);
        compactLabel.setText(midlet.playlistPlayer.album);
        fullLabel.setText(midlet.playlistPlayer.trackName);
        simpleLayout = true;
        if (((midlet.playlistPlayer.artist != null ? 1 : 0) |
                ((midlet.playlistPlayer.title != null ? 1 : 0)) |
                ((midlet.playlistPlayer.album != null ? 1 : 0))) != 0)
        {
            simpleLayout = false;
        }
    }

    private void updateCounter()
    {
        counterLabel.setText(midlet.playlistPlayer.getCounterText());
    }

    private void updateTitle()
    {
        if (midlet.playlistPlayer == null)
        {
            return;
        }
        if (midlet.playlistPlayer.isPlaying())
        {
            titleLabel.setText(StringTable.strings[4]);
        }
        else
        {
            titleLabel.setText(StringTable.strings[3]);
        }
    }

    private void paintProgress()
    {
        statusBar.setProgress(10, midlet.playlistPlayer.volumeLevel);
    }
}
