/*
 * Full-screen canvas that draws a mock level display. While the owner's player is playing, each
 * paint draws bars of random height around the centre line; otherwise it draws a flat strip.
 * start() launches a thread that requests a repaint every 150 ms until stop() clears running and
 * joins it. Each paint also counts frames that limit how long a centred message stays visible.
 * Holding keys switches tracks or toggles a key lock.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class VisualiserCanvas extends Canvas implements Runnable
{
	public PlayerMain owner;
	
	private Random random;
	private boolean running;
	private boolean keysLocked;
	/**
	 * Counts paints since showMessage set it to 0. The message shows while the count is below 15,
	 * and counting stops at 20, so starting at 20 shows nothing.
	 */
	private byte messageTimer;
	/**
	 * Counts repeat events since the last press or release, capped at 10, so each hold action
	 * fires once, on exactly the third repeat.
	 */
	private byte keyHoldCount;
	private Thread thread;
	
	private Font font;
	private String message;
	private int messageX;
	private int messageY;
	private int messageWidth;
	private int messageHeight;
	
	private int centerY;
	private int barCount;
	private int barOffset;
	private int barHeight;

	public VisualiserCanvas(PlayerMain owner) {
		super();
		setFullScreenMode( true );
		running = false;
		keysLocked = false;
		messageTimer = 20;
		this.random = new Random();
		font = StringUtils.createFont( (byte) 1);
		// A Thread can be started only once, so a second call to start() throws
		// IllegalThreadStateException.
		thread = new Thread( this );
		layout();
		this.owner = owner;
	}
	
	public final void paint(Graphics g) {
		if (!isShown())
			return;
		
		drawScreen( g );
		
		// The count rises before the check, so a new message appears on paints 1 to 14, about 2.1
		// s at one paint per 150 ms.
		if ( messageTimer < 20 )
			messageTimer++;
		
		if ( messageTimer < 15 & message != null ) {
			g.setColor( 0x000000 );
			g.fillRect( messageX - 3, messageY - 3, messageWidth + 3, messageHeight + 3 );
			g.setColor( 0xFB842D );
			g.drawRect( messageX - 3, messageY - 3, messageWidth + 3, messageHeight + 3 );
			g.setFont( font );
			g.drawString( message, messageX, messageY, 0 );
		}
	}
	
	public final void run()
	{
		for ( ; running; ) {
			repaint();
			try {
				Thread.sleep( 150 );
			} catch (Exception e) {}
		}
		
	}
	
	public final void keyPressed(int keyCode) {
		keyHoldCount = 0;
		if ( keysLocked )
			return;
		if ( keyCode == KEY_NUM0
				|| keyCode == KEY_NUM3
				|| keyCode == -11 )
		{
			// stop() blocks until the repaint loop sees running cleared, which can take up to one
			// 150 ms sleep, before the owner switches screens.
			stop();
			owner.showPlayer();
			return;
		}
		if ( keyCode == KEY_STAR )
			owner.clearDisplay();
	}
	
	public final void keyRepeated(int keyCode)
	{
		if ( keyHoldCount < 10 )
			keyHoldCount++;
		
		// These branches do not check keysLocked, so a held pound always toggles the lock, and
		// track skipping works even while locked.
		if ( keyCode == -37 ) {
			if (keyHoldCount == 3)
				owner.playlistPlayer.playNext( false );
		} else if ( keyCode == -36 ) {
			if ( keyHoldCount == 3 )
				owner.playlistPlayer.playPrevious();
		} else if ( keyCode == KEY_POUND ) {
			if ( (keyHoldCount == 3) & keysLocked ) {
				showMessage( StringTable.strings[160] );
				keysLocked = false;
			} else if ((keyHoldCount == 3) & (!keysLocked)) {
				showMessage( StringTable.strings[159] );
				keysLocked = true;
			}
		}
	}
	
	public final void keyReleased(int keyCode)
	{
		keyHoldCount = 0;
		if ( keysLocked )
			return;
		
	}
	
	public final void start()
	{
		running = true;
		thread.start();
	}
	
	private void stop() {
		running = false;
		try {
			thread.join();
		} catch (Exception e)
		{
		}
	}
	
	private int randomBelow( int rv ) {
		int rnd;
		// nextInt may be negative and % keeps the sign, so -17 % 10 gives -7, which becomes 7. The
		// result lies in 0 to rv-1, and rv must be above 0 or the division throws
		// ArithmeticException.
		rnd = this.random.nextInt() % rv;
		if ( rnd < 0 )
			rnd *= -1;
		return rnd;
	}
	
	private void showMessage(String text) {
		if ( text != null ) {
			message = null;
			message = text;
			messageWidth = font.stringWidth( text );
			messageHeight = font.getHeight();
			// Centres the box on the screen size stored in PlayerMain, not on this canvas's own
			// size.
			messageX = (PlayerMain.screenWidth - messageWidth) / 2;
			messageY = (PlayerMain.screenHeight - messageHeight) / 2;
			messageTimer = 0;
		}
	}
	
	private void layout() {
		// Bars repeat every 5 pixels, a 4-pixel bar plus a 1-pixel gap, so a width of 240 gives 48
		// bars.
		barCount = getWidth() / 5;
		centerY = PlayerMain.screenHeight / 2;
	}
	
	private void drawScreen( Graphics g )
	{
		if ( owner.playlistPlayer.isPlaying() ) {
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, PlayerMain.screenWidth, PlayerMain.screenHeight );
			g.setColor( 0xFB842D );
			
			for ( int i = 0; i < barCount; ++i ) {
				// Each bar rises barOffset above centre and reaches another random amount below
				// it. With centerY 160, an offset of 40 and a second draw of 70 give a bar from y
				// 120 to y 230.
				barOffset = randomBelow( centerY );
				barHeight = randomBelow( centerY ) + barOffset;
				g.fillRect( i * 5, centerY - barOffset, 4, barHeight );
			}
	
			g.setColor(0x000000);
			// Black lines every third row split the bars into stripes.
			for ( int i = 0; i <= PlayerMain.screenHeight; i += 3 )
				g.drawLine( 0, i, PlayerMain.screenWidth, i );
			return;
		}
		
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, PlayerMain.screenWidth, PlayerMain.screenHeight );
		g.setColor( 0xFB842D );
		
		for ( int i = 0; i < barCount; ++i ) {
			// With nothing playing, each bar is 11 pixels tall, centred on centerY, and the lines
			// below cut it at centerY-3, centerY and centerY+3.
			g.fillRect( i * 5, centerY - 5, 4, 11 );
		}

		g.setColor(0x000000);
		for ( int i = centerY - 3; i <= centerY + 3; i += 3 )
			g.drawLine( 0, i, PlayerMain.screenWidth, i );
		
	}
}
