/*
 * Paints either a plain background image or a folder cover scaled to the background's width and
 * centred over it, at a stored offset. setImage must supply the background first, because
 * setFolder returns early without one and the scaler needs its width. setFolder loads Folder.jpg
 * from a directory only when the path differs from the last one, ignoring case. clearCover drops
 * the scaled copy so paint falls back to the plain background.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundImage 	//загрузчик фона
{
	private Image background, scaledCover;
	private short offsetX=0, offsetY=0;
    	private String folderPath = "";


    	public final void setFolder(String folder)
    	{
        	if (folder == null) return;
        	if (background == null) return;
        	if (folderPath.toLowerCase().compareTo(folder.toLowerCase()) != 0)	//не тот путь
        	{
            	try 
            	{
                	// The old cover is dropped before opening, so a failed load leaves none. The
                	// path is recorded even on failure, so the same folder is not tried again.
                	scaledCover = null;	
                	// The folder string is joined straight to the file name, so it must end with a
                	// separator.
                	FileConnection fcon = (FileConnection)Connector.open("file://" + folder + "Folder.jpg", Connector.READ);

                	if (fcon != null)	
                		try	
                		{
			        	InputStream iStrm = fcon.openInputStream();
			        	try
			        	{
			        		Image img = Image.createImage(iStrm);
			        		if (img != null) scaledCover = scaleImage(img, background.getWidth());
			        	} finally { iStrm.close(); }
                    		} catch (Exception e) {}
	                	fcon.close();
	           	} catch (Exception e) {}
            	folderPath = null;
            	folderPath = folder;
        	}
    	}


    	public final void setPosition(int dx, int dy)
    	{
        	offsetX=(short)dx;
        	offsetY=(short)dy;
    	}
    	
    	
	public final void setImage(Image background)	
	{
		this.background = null;
		this.background = background;
	}

	
	//очищаем скалированную
	public final void clearCover()	
	{
		scaledCover = null;
	}	

	public final void paint(Graphics g)	
	{
		// Centring example: a 176x220 background with a 176x176 cover draws the cover 22 pixels
		// below offsetY.
		if (scaledCover == null)
		{
			if (background == null) return;
			g.drawImage(background, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
		} else g.drawImage(scaledCover, offsetX + (background.getWidth() - scaledCover.getWidth()) / 2, offsetY + (background.getHeight() - scaledCover.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}


       /**
        * Nearest-neighbour scaling to width w in 9-bit fixed point, keeping the aspect ratio. mvw
        * is the source step per output pixel. For a 352x288 source and w=176:
        * mvw=(352<<9)/176=1024 (a step of 2.0), height=(288<<9)/1024=144, width=(352<<9)/1024=176.
        */
       private static Image scaleImage(Image src, int w)
       {
           if (src == null) return null;
           int sw = src.getWidth();
           int sh = src.getHeight();
           int scrLine[] = new int[sw];
           int mvw = (sw << 9) / w;

           int mvh = (sh << 9) / mvw;
           int mdw = (sw << 9) / mvw;
           int lastmy = 0;
           int[] dstlin = new int[mdw];
           Image scaledImage = Image.createImage(mdw, mvh);
           if (scaledImage == null) return null;
           Graphics g = scaledImage.getGraphics();
           if (g == null) return null;

           for (int my=0; my < mvh; my++)
           {
               // Reads one full source row, the one at fixed-point position lastmy, clamped to the
               // last row.
               src.getRGB(scrLine, 0, sw, Math.max(0, Math.min(sw-1, 0)), Math.max(0, Math.min(sh-1, lastmy>>9)), sw, 1);

               int lastmx = 0;
               for (int mx=0; mx<mdw; mx++)
               {
                   dstlin[mx] = scrLine[Math.max(0, Math.min(sw, lastmx>>9))];
                   lastmx += mvw;
               }

               // Each output row is drawn as soon as it is built, so only one source row and one
               // output row are buffered.
               g.drawRGB(dstlin, 0, mdw, 0, my, mdw, 1, false);
               lastmy+=mvw;
           }
           return scaledImage;
       }
}
