import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// Lists folders and scans file subtrees for files.
final public class FileScanner
{

	/* info */

	public Vector files; // scan result
	public String[] extensions; // screen files by extension
	private boolean aborted; // stop scan

	/* check for the presence of a file: 0 = missing, 1 = exists, 2 = no path or error */

	public static byte checkExists( String filePath )
	{
		// The codes are 0 for missing, 1 for exists, and 2 for a null path or any failure while
		// opening or querying. This lets callers tell "not there" apart from "could not check".
		if ( filePath == null ){ return 2; }
		byte state;
		try
		{
			FileConnection fc = ( FileConnection )Connector.open( "file://" + filePath, Connector.READ );

			// query
			state = fc.exists() ? (byte)1 : (byte)0;
			fc.close();
		}
		catch ( Exception e ) { state = 2; }
		return state;
	}

	/* list files in a folder */

	public static String[] listFiles( String basePath,
										// scan
										boolean scanDirs,
										String[] filter,
										boolean fullPath,
										// sort
										boolean sort )
	{

		// sorted two baskets
		Vector dirs = new Vector();
		Vector files = new Vector();

		// access
		if ( basePath != null )
		{
			// Any failure while opening or listing ends the listing silently. Entries gathered up
			// to that point are still returned.
			try
			{
				String s;
				Enumeration e;
				// A path shorter than two characters, such as "" or "/", lists the file system
				// roots instead of opening a folder.
				if ( basePath.length() < 2 )
				{

					// list drives
					e = FileSystemRegistry.listRoots();
				}
				else { // list main folder

					FileConnection fc = ( FileConnection )Connector.open( "file://" + basePath, Connector.READ );

					// read
					try { e = fc.list(); }
					finally { fc.close(); }
				}
				if ( e != null )
				{
					while ( e.hasMoreElements() )
					{

						// read the next one
						if ( ( s = ( String )e.nextElement() ) != null )
						{
							// Matching uses the lowercased name, so filter entries must be
							// lowercase to match at all. Stored names keep their original case.
							String lower = s.toLowerCase();

							// folder or file?
							boolean tryFolder = lower.endsWith( "/" );

							// folder exists (and its expansion allowed)
							if ( tryFolder )
							{
								// With scanDirs off, a folder is tested against the filter like a
								// file. It is kept only if a filter entry matches its name.
								tryFolder &= scanDirs;
							}

							// check filter
							boolean pass = false;

							// check?
							if ( ( !tryFolder ) && ( filter != null ) )
							{

								// *
								for ( int u = 0; u < filter.length; u++ )
								{
									if ( lower.endsWith( filter[ u ] ) ){ pass = true; break; }
								}
							}

							// pass
							if ( pass )
							{
								// basePath is joined without a separator, so it must end with "/"
								// for full paths to be valid. A null filter lets no file through.
								if ( fullPath ){ files.addElement( basePath + s ); }
								else { files.addElement( s ); }
							}
							// tryDir
							else {
								if ( tryFolder )
								{
									if ( fullPath ) { dirs.addElement( basePath + s ); }
									else { dirs.addElement( s ); }
								}
							}
						}
					}
				}
			}
			catch ( Exception ex ) {}
		}

		// collect results
		String[] dirNames = null, fileNames = null;
		// dirNames is created whenever scanDirs is set, even with no folders. fileNames is created
		// only when files were found.
		if ( scanDirs )
		{
			dirNames = new String[ dirs.size() ];

			// collect
			Enumeration e = dirs.elements();
			int i = 0;
			while ( e.hasMoreElements() )
			{
				dirNames[ i++ ] = ( String )e.nextElement();
			}

			// sort
			if ( sort ){ ( new StringSorter() ) .sortIndices( dirNames ); }
		}
		if ( files.size() > 0 )
		{
			fileNames = new String[ files.size() ];

			// collect
			Enumeration e = files.elements();
			int i = 0;

			// read out
			while ( e.hasMoreElements() )
			{
				fileNames[ i++ ] = ( String )e.nextElement();
			}

			// sort
			if ( sort ){ ( new StringSorter() ).sortIndices( fileNames ); }
		}

		// total count
		int l = 0;
		if ( dirNames != null ){ l = dirNames.length; }
		if ( fileNames != null ){ l += fileNames.length; }

		// merge folders first, then files
		if ( l > 0 )
		{
			String[] result = new String[ l ];
			if ( dirNames != null )
			{
				for ( int u = 0; u < dirNames.length; u++ ){ result[ u ] = dirNames[ u ]; }
			}
			if ( fileNames != null )
			{
				// Files go after the folders. With 2 folders and 3 files, result slots 2 to 4 take
				// fileNames[0] to fileNames[2].
				l = 0;
				if ( dirNames != null ){ l = dirNames.length; }

				// copy the rest
				for ( int u = l; u < result.length; u++ ){ result[ u ] = fileNames[ u - l ]; }
			}
			return result;
		}
		// Returns null, not an empty array, when neither folders nor files were found.
		return null;
	}

	/* scan disk: list all [filtered] files in current folder,
	   search subfolders, pooled in an array of paths. */

	final public String[] scanFiles( String rootDir, // path to subtree
										String[] ext ) // screen files to extensions
	{
		// The scan state lives in instance fields, so one FileScanner must not run two scans at
		// once.
		if ( rootDir == null ){ return null; }

		// reset tree walker
		files = null;
		files = new Vector(); // scan result

		// screen files by extension
		extensions = ext;

		// reset abort flag
		aborted = false;

		// start scan
		scanDirectory( rootDir );

		// remove extension filter (link for gc)
		extensions = null;

		// pool files
		String[] s = new String[ files.size() ];
		// An empty scan returns null rather than an empty array.
		if ( s.length < 1 ){ s = null; }
		else { for ( int i = 0; i < s.length; i++ ){ s[ i ] = ( String )files.elementAt( i ); } }

		// clean up
		files = null;
		return s;
	}

	/**
	 * Walks one folder depth-first, recursing into subfolders. An exception other than
	 * SecurityException skips only the rest of that folder.
	 */
	private void scanDirectory( String rootDir )
	{
		try
		{
			Enumeration e;
			if ( rootDir.length() < 2 )
			{
				// list drives
				e = FileSystemRegistry.listRoots();
			}
			else
			{
				// list main folder
				FileConnection fc = ( FileConnection )Connector.open( "file://" + rootDir, Connector.READ );

				// read
				try { e = fc.list(); }
				finally { fc.close(); }
			}
			int i = 0;
			if ( e != null )
			{
				while ( e.hasMoreElements() )
				{

					// check for abort
					if ( aborted )
					{
						// The flag is set by a SecurityException at any depth. Each enclosing
						// level then stops at its next entry, ending the whole scan.
						return;
					}

					// read the next one
					String s = ( String )e.nextElement();
					if ( s != null )
					{

						// folder?
						if ( s.endsWith( "/" ) )
						{

							// short pause before descending
							try { Thread.sleep( 30 ); } catch ( Exception se ) {}

							// recursion
							scanDirectory( rootDir + s );
						}
						else {

							// check extension (no extension filter exists = pass all)
							boolean pass = true;
							if ( extensions != null )
							{

								// scan extensions list
								pass = false;
								for ( i = 0; i < extensions.length; i++ )
								{
									if ( s.toLowerCase().endsWith( extensions[ i ] ) ){ pass = true; break; }
								}
							}
							// Extensions are compared with the lowercased name, so the list must
							// be lowercase.
							if ( pass ){ files.addElement( rootDir + s ); }
						}
					}
				}
			}
		}
		catch ( SecurityException se )
		{

			// security exception on file: abort the whole scan
			aborted = true;
		}
		catch ( Exception e ) {}
	}

}
