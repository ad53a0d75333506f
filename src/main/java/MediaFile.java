import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

/* Media file info. */
	
public final class MediaFile
{
	
	// supported filetypes and file association
	
	public static final String[] extensions = { ".mp3", ".aac", ".wma", ".wav", ".amr", ".m4a", ".mid", ".midi", ".awb", ".au", ".mp4", ".m3u" };
	/**
	 * This array is parallel to extensions: mimeTypes[i] belongs to extensions[i], so both must
	 * keep the same order and length.
	 */
	public static final String[] mimeTypes = { "audio/mpeg", "audio/aac", "audio/wma", "audio/x-wav", "audio/amr", "audio/x-m4a", "audio/midi", "audio/midi",
										  "audio/amr-wb", "audio/basic", "audio/mpeg4", "playlist/m3u" };
	public static String mimeTypeOf( String filePath )
	{
		if ( filePath != null )
		{									  
			// match extension
			filePath = filePath.toLowerCase();	
			for ( int u = 0; u < extensions.length; u++ )
			{
				// Matching is by lowercased suffix, so ".MP3" maps to "audio/mpeg". An unlisted
				// suffix or a null path gives null.
				if ( filePath.endsWith( extensions[ u ] ) ){ return mimeTypes[ u ]; }
			}
		}
		return null;
	}
	
	/* info */
	
	public String path;
	
	/**
	 * Set by amrType. Only type 0 gets tag and file-name metadata in readPlayerMetadata.
	 */
	public byte fileType; // 0 = other, 1 = AMR, 2 = no path
		
	public int durationSeconds;
	
	public String title;
	public String artist;
	public String album;
	
	public String contentType;
	
	/* reset metadata */
	
	private void clearMetadata()
	{
		durationSeconds = 0;
		
		title = null;
		artist = null;
		album = null;
		
		contentType = null;
	}
	
	private void reset()
	{
		path = null;
		
		fileType = 0;
		
		clearMetadata();
		
		securityDenied = false;
		loadFailed = false;
	}
	
	public static byte amrType( String filePath ) {
		
		byte typeId = 2;
		if ( filePath != null ){
			
			// check whether this is an AMR file
			filePath = filePath.toLowerCase();
			typeId = 0;
			if ( filePath.endsWith( ".amr" ) ){ typeId = 1; }
		}
		return typeId;
	}
	
	private static boolean isNumeric( String digit )
	{
		boolean b = true;
		try
		{
			Integer.parseInt( digit );
		}
		catch ( Exception e ) { b = false; }
		
		return b;
	}
	
	private String stripTrackNumber( String artist )
	{
		String n = artist;
		
		// search for a track code "%number. "
		int i = -1;
		if ( artist != null )
		{
			if ( artist.length() > 1 )
			{
				i = artist.indexOf( ". " );	
				
				// For "03. Artist": ". " is at 2 and "03" is numeric. i moves to the space at 3,
				// and the cut at 4 leaves "Artist".
				if ( i != -1 ){ if ( !isNumeric( artist.substring( 0, i ) ) ){ i = -1; } else ++i; }
				if ( i == -1 )
				{
					// try " " separation
					i = artist.indexOf( " " );	
					// A name that starts with a number but is not a track code is excluded from
					// the space and underscore rules.
					if ( artist.toLowerCase().startsWith( "50 cent" ) ){ i = -1; }
					// "03 Artist" is cut at the space at 2, giving "Artist". A leading separator
					// makes an empty prefix, which is not numeric, so nothing is cut.
					if ( i != -1 ){ if ( !isNumeric( artist.substring( 0, i ) ) ) { i = -1; } }			
				}
				if ( i == -1 )
				{
					// try also "_" separation
					i = artist.indexOf( "_" );	
					if ( artist.toLowerCase().startsWith( "50_cent" ) ){ i = -1; }
					if ( i != -1 ){ if ( !isNumeric( artist.substring( 0, i ) ) ) { i = -1; } }			
				}				
				if ( i != -1 )
				{
					// cut it
					try { n = artist.substring( i + 1, artist.length() ); } catch ( Exception e ) {}
				}
			}
		}
		return n;
	}		
	
	private void readMetadataFromName( String filePath )
	{
		if ( !PlayerMain.tagsFromFileNames ){ return; }
		
		// get filename
		String s = StringUtils.getFileBaseName( filePath );
		
		// trap dummies
		if ( title != null ){ if ( title.length() < 1 ){ title = null; } }
		if ( artist != null ){ if ( artist.length() < 1 ){ artist = null; } }
		
		// parse filename (only if no metadata exists)
		if ( ( title == null ) & ( artist == null ) )
		{
			// Both separators are three characters long, hence i + 3. "Eminem - Lose yourself"
			// gives artist "Eminem" and title "Lose yourself".
			int i = s.indexOf( "_-_" ); // "Eminem_-_Lose_yourself.mp3"
			if ( i == -1 ) i = s.indexOf( " - " ); // "Eminem - Lose yourself.mp3"
			if ( i != -1 )
			{
				artist = s.substring( 0, i );
				title = s.substring( i + 3, s.length() );
			}
		}
		
		// set filename as title
		if ( ( title == null ) & ( artist != null ) ){ title = s; }
		
		// set filename as title if no title was found so far
		if ( ( title == null ) & ( album != null ) ){ title = s; }

		// cut track numbering
		artist = stripTrackNumber( artist );
		
		// format artist, title and album
		if ( artist != null ){ artist = artist.replace( '_', ' ' ); }
		if ( title != null ){ title = title.replace( '_', ' ' ); }
		if ( album != null ){ album = album.replace( '_', ' ' ); }
		
	}
			
	/* read file data */
	
	public boolean securityDenied; // access denied
	/**
	 * A security denial keeps any metadata already read, while a load failure also clears it.
	 */
	public boolean loadFailed; // opening error
	
	public final void load( String filePath, boolean extended )
	{
		// All fields, including both error flags, are cleared first so nothing from an earlier
		// file survives.
		reset();
		
		// set values
		path = filePath;		
		fileType = amrType( filePath );
		
		// extended inquiry includes metadata
		if ( extended )
		{
			Player p = null;
			try
			{
				// Without file protocol support, the player is fed a stream. Its MIME type is
				// guessed from the extension and may be null.
				if ( PlayerMain.fileProtocolSupported )
				{
					
					// get player
					p = Manager.createPlayer( "file://" + path );
				}
				else {
					
					// use streaming otherwise
					
					FileConnection c = ( FileConnection )Connector.open( "file://" + path, Connector.READ );
					// The stream is closed only on failure; on success it stays with the player.
					// The connection is closed either way.
					InputStream inp = null;
					try
					{
						if ( c != null )
						{
							
							// stream
							inp = c.openInputStream();
		
							// get player (can be null)
							p = Manager.createPlayer( inp, mimeTypeOf( path ) );					
						}
					}
					catch ( Exception e ) { if ( inp != null ){ inp.close(); } throw e; }
					
					// close connection
					finally { c.close(); }
				}
				
				if ( p != null )
				{
	
					// update and query player
					p.realize();
					// readPlayerMetadata reads nothing unless the player is PREFETCHED, so both
					// steps must come first.
					p.prefetch();
					
					// short pause
					try { Thread.sleep( 30 ); } catch ( Exception e ) {}
	
					// read metadata
					readPlayerMetadata( p, true, filePath );
				}
			}
			catch ( SecurityException se ) { securityDenied = true; if ( p != null ){ p.close(); } }
			catch ( Exception e ) { if ( p != null ){ p.close(); } loadFailed = true; clearMetadata(); return; }
		}
		else {
			
			// guess metadata
			readMetadataFromName( filePath ); 	
		}
	}

	public final void readPlayerMetadata( Player p, boolean closePlayer, String filePath )
	{
		if ( p == null ){ return; }

		// In any other state nothing is read, and the player is not closed even when closePlayer
		// is set.
		if ( p.getState() == Player.PREFETCHED ) {
		
			// reset obsolete values before reading
			clearMetadata(); 
			
			try
			{
				// read duration
				durationSeconds = ( int )( p.getDuration() / 1000000L );
				
				// read content type
				contentType = p.getContentType();
			
				// read metadata
				if ( fileType == 0 ){
					
					// read metadata
					MetaDataControl mdc = ( MetaDataControl )p.getControl( "MetaDataControl" );
					if ( mdc != null ){ 
						
						// query details
						String s = null;
						// Each key has its own try, so one missing or failing key does not lose
						// the others.
						try { if ( ( s = mdc.getKeyValue( "title" ) ) != null )
						{
							// correct
							title = StringUtils.toCyrillic( s.trim() );
						} } catch ( Exception e ) { s = null; }
						try { if ( ( s = mdc.getKeyValue( "author" ) ) != null )
						{
							// correct
							artist = StringUtils.toCyrillic( s.trim() );
						} } catch ( Exception e ) { s = null; }
						try { if ( ( s = mdc.getKeyValue( "album" ) ) != null )
						{
							// correct
							album = StringUtils.toCyrillic( s.trim() );
						} } catch ( Exception e ) { s = null; }
						
						// cut dummies
						if ( title != null ){ if ( title.length() < 1 ){ title = null; } }
						if ( artist != null ){ if ( artist.length() < 1 ){ artist = null; } }
						if ( album != null ){ if ( album.length() < 1 ){ album = null; } }
					}

					// complete metadata from file name 
					readMetadataFromName( filePath ); 
				}
			}
			catch ( SecurityException se )
			{
				securityDenied = true;
			}
			catch ( Exception e ) {}
			
			// close
			if ( closePlayer )
			{
				try { p.close(); } catch ( Exception e ) {}
			}	
		}
	}
				
}
