/*
 * Draws one of two images at a stored position, choosing by the public useAlt flag; if the chosen
 * image is null, nothing is drawn. The anchor 0 places the image's top-left corner at the
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SwitchableImage
{
	public SwitchableImage() {
		setPosition( 0, 0 );
	}

	private Image normalImage;
	private Image altImage;
	public boolean useAlt = false;
	private short posX;
	private short posY;
	
	public final void setImages(Image normal, Image alt) {
		normalImage = normal;
		altImage = alt;
	}
	
	public final void setPosition(int x, int y) {
		// The coordinates are kept as shorts, so values outside the short range wrap around.
		posX = (short) x;
		posY = (short) y;
	}
	
	public final void paint( Graphics g ) {
		if ( !useAlt ) {
			if ( normalImage == null ) {
				return;
			}
			g.drawImage( normalImage, posX, posY, 0 );
		}
		else {
			if ( altImage == null ) {
				return;
			}
			g.drawImage( altImage, posX, posY, 0 );
		}
		
	}

}
