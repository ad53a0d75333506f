import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class PlayerMain implements Runnable 
{
    public final KDPlayer player;	//мидлет
    public Display display;	//дисплей этого мидлета
    public static int screenWidth, screenHeight;	//размеры экрана телефона

    	private boolean starting;
	private Thread playThread;	//поток обновления экрана
	public CommandBar loader; //лоадрер
	public Library library;	//данные приложуни
	public MenuCanvas mainCanvas;
	public MenuScreen controller;
	public PlayerMenu menu;
	public PlayerCanvas secondaryCanvas;
	public PlaylistPlayer playbackListener;
	public VisualiserCanvas playlistScreen;
	public PlayerScreen stateHolder;

	public int frameCounter;
	public static byte themeIndex;
	public static byte listIndex;

	private boolean running;	
	public static boolean dirty;
	public static boolean soundEnabled;
	public static boolean subtitlesEnabled;
    public static boolean fullScreenSupported;
    	public static boolean showHints;
    	public static boolean aborted, skipIntro, splashDone;
    	public String currentPath;
    	public static boolean loggingEnabled;
	public static boolean repeatEnabled;
	public static boolean shuffleEnabled;

 
	public PlayerMain(KDPlayer player)	//конструктор
	{
        	this.player = player;
		//--- получаем дисплей этого мидлета ---// 	
		display = Display.getDisplay(this.player);
		
		screenWidth=screenHeight=1;
		aborted = false;
		fullScreenSupported = StringUtils.supportsFileProtocol();
		soundEnabled = true;
		subtitlesEnabled = false;
        	showHints = true;
		splashDone = false;
        	currentPath = null;
        	loggingEnabled = false;
    		themeIndex = 0;
        
	repeatEnabled = true;
	shuffleEnabled = false;

	listIndex=0;
    		skipIntro = false;
		dirty = false;
		starting = false;
    	}	
    	
	public final void start()	
	{
		if (starting) return;
		
		//--- если еще не инициализирован ---//
		if (mainCanvas == null)	
		{
			starting = true;
			new StringTable();
			StringTable.load();
			SaveManager r = new SaveManager();
			try	{r.loadMainState();} catch(Exception e){}
			//--- заполняем загрузчик пока грузим сам(получаем размеры экрана) ---//
			Canvas loadScreen = new SplashScreen();	
			screenWidth=loadScreen.getWidth();
			screenHeight=loadScreen.getHeight();	
			((SplashScreen)loadScreen).start();
			((SplashScreen)loadScreen).setMessage(StringTable.strings[1]);
			display.setCurrent(loadScreen);	
			 	
			//--- construct database ---//
			loader = new CommandBar();
			library = new Library();
			playbackListener = new PlaylistPlayer(this);
			try	
			{
				r.loadVector(library.entries);
				r.loadGame(this);
				r.loadProgress(playbackListener);
			} catch(Exception e){}
			//--- инициализируем холсты  ---//
			mainCanvas = new MenuCanvas(this);	//первый экран
			secondaryCanvas = new PlayerCanvas(this);
			//--- инициализируем меню и экраны  ---//
			menu = new PlayerMenu(this);
			stateHolder = new PlayerScreen(this);
			controller = new MenuScreen(this);
			//--- обновляем сообщение загрузчика  ---//
			((SplashScreen)loadScreen).setMessage(StringTable.strings[0]);
			//--- загружаем обои уира ---//
			loadFolder(null, true);
			
			//--- построили все объекты уира это и есть мидлет идем отображаем ---//
			Canvas toShow;
			if (skipIntro) toShow = secondaryCanvas;
			else
			{
				menu.startTransition();
				toShow = mainCanvas;	
			}
			display.setCurrent(toShow);
			
			((SplashScreen)loadScreen).stop();
			running = true;
			frameCounter = 11;
			playThread=new Thread(this);
			playThread.start();
			System.gc();
			starting = false;
		}
	}
		
	
	public final void stop()	
	{
		SaveManager r = new SaveManager();
		r.saveMainState();
		r.saveProgress(playbackListener, display.getCurrent() == secondaryCanvas);
		r.saveVector(library.entries);
		r.saveGame(this);
		running=false; 	
		try	{ playThread.join(); } 
		catch (Exception e){}
		playbackListener.reset(true);
		playThread=null;
	}


	public final void release()	
	{
		mainCanvas=null;
		secondaryCanvas=null;
		stateHolder=null;
		controller=null;
		playbackListener=null;
		library=null;
	}


	public final void run()
	{
		Canvas screen;
		while(running)	
		{
			if (display.getCurrent() == mainCanvas)
			{
				if (frameCounter>10)
				{
					controller.topRightLabel.setText(StringUtils.formatClock(themeIndex));
					screen = mainCanvas;
					screen.repaint();
					frameCounter=0;
				} else if (dirty)
				{	
					screen = mainCanvas;
					screen.repaint();
				}
			}
			else if (display.getCurrent() == secondaryCanvas)
			{
				screen = secondaryCanvas;
				screen.repaint();
			}
		
			frameCounter++;
			if (frameCounter>10) System.gc();
			try	{Thread.sleep(500);}
			catch (Exception e) {}
		}	
	}


	public final void quit()	//обработчик выхода из приложения
	{
        	player.quit();
	}


	public final void clearDisplay()
	{
		display.setCurrent(null);
	}


	//ПОКАЗАТЬ СЕКУНДАРИ КАНВАС
	public final void showSecondary()
	{
		secondaryCanvas.setFullScreenMode(true);
		display.setCurrent(secondaryCanvas);
		mainCanvas.releaseBuffer();
		playlistScreen = null;
	}

	//ПОКАЗАТЬ ПЕРВИЧНЫЙ КАНВАС
	public final void showMain()
	{
		controller.topRightLabel.setText(StringUtils.formatClock(themeIndex));
		mainCanvas.setFullScreenMode(true);
		menu.state = 0;
		menu.selection = 0;
		display.setCurrent(mainCanvas);
		menu.forward=true;
		menu.startTransition();
		secondaryCanvas.releaseBuffer();
		playlistScreen = null;
	}

	//ПОКАЗАТЬ ЛИСТ
	public final void showPlaylist()
	{
		playlistScreen = new VisualiserCanvas(this);
		display.setCurrent(playlistScreen);
		playlistScreen.start();
		secondaryCanvas.releaseBuffer();
		mainCanvas.releaseBuffer();
	}


	public final void showAlert(String title, String text, AlertType type)
	{
		Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}


	//ЗАГРУЗКА ФОНА ПО ПУТИ
	public final void loadFolder(String folderPath, boolean silent)
	{
		SkinLoader skinLoader = new SkinLoader(this);
		String error;
		if ((error = skinLoader.loadSkin(folderPath, silent)) != null)
		{
			showAlert(StringTable.strings[128], StringTable.strings[131] + '\n' + "Exception: " + error, AlertType.ERROR);
		}
	}
}
