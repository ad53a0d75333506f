/*
 * Runs the application's lifecycle and screen switching. The constructor sets static defaults.
 * start builds the string table, saved state, library, player, canvases and menus behind a splash
 * screen, then launches a repaint thread. stop saves state, ends that thread and resets the
 * player. The settings are static fields shared with other screens. The show methods change the
 * current displayable and call releaseBuffer on canvases that are hidden.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class PlayerMain implements Runnable 
{
    public final KDPlayer midlet;	//мидлет
    public Display display;	//дисплей этого мидлета
    public static int screenWidth, screenHeight;	//размеры экрана телефона

    	/**
    	 * Stops start from running again while initialisation is under way.
    	 */
    	private boolean starting;
	private Thread repaintThread;	//поток обновления экрана
	public CommandBar commandBar; //лоадрер
	public Library library;	//данные приложуни
	public MenuCanvas menuCanvas;
	public MenuScreen menuScreen;
	public PlayerMenu menu;
	public PlayerCanvas playerCanvas;
	public PlaylistPlayer playlistPlayer;
	public VisualiserCanvas visualiser;
	public PlayerScreen playerScreen;

	/**
	 * Counts half-second ticks of the repaint loop; going above 10 triggers a clock refresh on the
	 * menu and a collection request.
	 */
	public int frameCounter;
	public static byte clockOffset;
	public static byte seekStep;

	private boolean running;	
	/**
	 * When true, the menu canvas is repainted on every tick, not only on clock refreshes.
	 */
	public static boolean dirty;
	public static boolean animatedMenus;
	public static boolean showCover;
    public static boolean fileProtocolSupported;
    	public static boolean showHints;
    	public static boolean rotated, startOnPlayer, useExtinf;
    	public String currentPath;
    	public static boolean loggingEnabled;
	public static boolean tagsFromFileNames;
	public static boolean resumeOnStart;

 
	public PlayerMain(KDPlayer midlet)	//конструктор
	{
        	this.midlet = midlet;
		//--- получаем дисплей этого мидлета ---// 	
		display = Display.getDisplay(this.midlet);
		
		// Set to 1 until start reads the real size from the splash screen.
		screenWidth=screenHeight=1;
		rotated = false;
		fileProtocolSupported = StringUtils.supportsFileProtocol();
		animatedMenus = true;
		showCover = false;
        	showHints = true;
		useExtinf = false;
        	currentPath = null;
        	loggingEnabled = false;
    		clockOffset = 0;
        
	tagsFromFileNames = true;
	resumeOnStart = false;

	seekStep=0;
    		startOnPlayer = false;
		dirty = false;
		starting = false;
    	}	
    	
	public final void start()	
	{
		if (starting) return;
		
		//--- если еще не инициализирован ---//
		if (menuCanvas == null)	
		{
			// Everything is built once; later calls find menuCanvas set and return.
			starting = true;
			new StringTable();
			StringTable.load();
			SaveManager r = new SaveManager();
			// Failures reading saved state are swallowed so startup continues.
			try	{r.loadMainState();} catch(Exception e){}
			//--- заполняем загрузчик пока грузим сам(получаем размеры экрана) ---//
			SplashScreen loadScreen = new SplashScreen();	
			// The splash screen is created before the other screens, so its size gives the screen
			// dimensions.
			screenWidth=loadScreen.getWidth();
			screenHeight=loadScreen.getHeight();	
			loadScreen.start();
			loadScreen.setMessage(StringTable.strings[1]);
			display.setCurrent(loadScreen);	
			 	
			//--- construct database ---//
			commandBar = new CommandBar();
			library = new Library();
			playlistPlayer = new PlaylistPlayer(this);
			try	
			{
				// Folders, library and progress are loaded after Library and PlaylistPlayer exist,
				// because they are filled in place; failures are ignored.
				r.loadVector(library.folders);
				r.loadLibrary(this);
				r.loadProgress(playlistPlayer);
			} catch(Exception e){}
			//--- инициализируем холсты  ---//
			menuCanvas = new MenuCanvas(this);	//первый экран
			playerCanvas = new PlayerCanvas(this);
			//--- инициализируем меню и экраны  ---//
			menu = new PlayerMenu(this);
			playerScreen = new PlayerScreen(this);
			menuScreen = new MenuScreen(this);
			//--- обновляем сообщение загрузчика  ---//
			loadScreen.setMessage(StringTable.strings[0]);
			//--- загружаем обои уира ---//
			loadSkin(null, true);
			
			//--- построили все объекты уира это и есть мидлет идем отображаем ---//
			Canvas toShow;
			if (startOnPlayer) toShow = playerCanvas;
			else
			{
				menu.startTransition();
				toShow = menuCanvas;	
			}
			display.setCurrent(toShow);
			
			loadScreen.stop();
			running = true;
			// Starting above 10 makes the first loop pass refresh the clock and repaint the menu
			// at once.
			frameCounter = 11;
			repaintThread=new Thread(this);
			repaintThread.start();
			System.gc();
			starting = false;
		}
	}
		
	
	public final void stop()	
	{
		SaveManager r = new SaveManager();
		r.saveMainState();
		// The progress save is told whether the player canvas was showing at exit.
		r.saveProgress(playlistPlayer, display.getCurrent() == playerCanvas);
		r.saveVector(library.folders);
		r.saveLibrary(this);
		running=false; 	
		// State is saved first; join then waits until run wakes from its sleep and sees running
		// false.
		try	{ repaintThread.join(); } 
		catch (Exception e){}
		playlistPlayer.reset(true);
		repaintThread=null;
	}


	public final void release()	
	{
		// Drops references to the main objects; commandBar, menu and display are kept.
		menuCanvas=null;
		playerCanvas=null;
		playerScreen=null;
		menuScreen=null;
		playlistPlayer=null;
		library=null;
	}


	public final void run()
	{
		while(running)	
		{
			if (display.getCurrent() == menuCanvas)
			{
				// Every eleventh tick the menu's clock label is refreshed and the canvas
				// repainted.
				if (frameCounter>10)
				{
					menuScreen.topRightLabel.setText(StringUtils.formatClock(clockOffset));
					menuCanvas.repaint();
					frameCounter=0;
				} else if (dirty)
				{	
					menuCanvas.repaint();
				}
			}
			else if (display.getCurrent() == playerCanvas)
			{
				playerCanvas.repaint();
			}
		
			frameCounter++;
			// On the menu this fires once per clock cycle, on the tick before the counter is
			// reset. On other screens the counter stays above 10, so it fires on every tick.
			if (frameCounter>10) System.gc();
			try	{Thread.sleep(500);}
			catch (Exception e) {}
		}	
	}


	public final void quit()	//обработчик выхода из приложения
	{
        	midlet.quit();
	}


	public final void clearDisplay()
	{
		display.setCurrent(null);
	}


	//ПОКАЗАТЬ СЕКУНДАРИ КАНВАС
	public final void showPlayer()
	{
		// Changing screens releases the hidden canvas's buffer and drops any visualiser.
		playerCanvas.setFullScreenMode(true);
		display.setCurrent(playerCanvas);
		menuCanvas.releaseBuffer();
		visualiser = null;
	}

	//ПОКАЗАТЬ ПЕРВИЧНЫЙ КАНВАС
	public final void showMain()
	{
		menuScreen.topRightLabel.setText(StringUtils.formatClock(clockOffset));
		menuCanvas.setFullScreenMode(true);
		// The menu goes back to state 0 and the first item before replaying the forward
		// transition.
		menu.state = 0;
		menu.selection = 0;
		display.setCurrent(menuCanvas);
		menu.forward=true;
		menu.startTransition();
		playerCanvas.releaseBuffer();
		visualiser = null;
	}

	//ПОКАЗАТЬ ЛИСТ
	public final void showVisualiser()
	{
		// A new visualiser is built on each call, and both other canvases release their buffers.
		visualiser = new VisualiserCanvas(this);
		display.setCurrent(visualiser);
		visualiser.start();
		playerCanvas.releaseBuffer();
		menuCanvas.releaseBuffer();
	}


	public final void showAlert(String title, String text, AlertType type)
	{
		Alert alert = new Alert(title, text, null, type);
		// The alert stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}


	//ЗАГРУЗКА ФОНА ПО ПУТИ
	public final void loadSkin(String folderPath, boolean silent)
	{
		String error;
		// SkinLoader returns null on success or an error text; any error is shown in an alert.
		if ((error = new SkinLoader(this).loadSkin(folderPath, silent)) != null)
		{
			showAlert(StringTable.strings[128], StringTable.strings[131] + '\n' + "Exception: " + error, AlertType.ERROR);
		}
	}
}
