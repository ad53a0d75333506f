// Matches playlist items to filter queries
// Makes descriptions for selected and listed conditions
// item codes: 0 = artist, 1 = album, 2 = title, 3 = duration, 4 = extension

final public class RuleEvaluator
{
	/* metadata */

	public String[] labels; // condition
	public String[] descriptions; // filter description

	/* match condition */

	final public void matchItems( Library items, // items to screen
									SmartPlaylist smart ) // search + result
	{
		if ( ( smart == null ) | ( items == null ) ){ return; }
		// The result is rebuilt from scratch on every call.
		clearMatches( smart );

		// prepare
		int i;
		int o = items.getTrackCount(); // item count

		// scan query
		int s = smart.groups.size();
		ConditionGroup filter;
		byte item = -1, op = -1;
		String c;
		for ( int u = 0; u < s; u++ )
		{	
			// remember/basket
			filter = ( ConditionGroup )smart.groups.elementAt( u );
			// operators, fields and values are parallel: index v of each forms one condition.
			int k = filter.operators.size();

			// screen items
			for ( i = 0; i < o; i++ )
			{
				// read item data
				String artist = items.getArtist( i );
				String album = items.getAlbum( i );
				String title = items.getTitle( i );
				int time = items.getDuration( i );
				String path = items.getPath( i );

				// trap nulls
				if ( artist == null ){ artist = ""; }
				// Title is not replaced by "". A null title therefore fails every title condition,
				// including "not equal".
				if ( album == null ){ album = ""; }

				// read filter for this item
				boolean ok = true;
				// Groups are ORed: a listed item met every condition of at least one group. A
				// group with no conditions matches every item.
				for ( int v = 0; v < k; v++ )
				{
					op = ( ( Byte )filter.operators.elementAt( v ) ).byteValue();
					item = ( ( Byte )filter.fields.elementAt( v ) ).byteValue();
					c = ( String )filter.values.elementAt( v );				

					if ( item == 0 ){ ok = matchText( op, c, artist ); }
					else if ( item == 1 ){ ok = matchText( op, c, album ); }
					else if ( item == 2 ){ ok = matchText( op, c, title ); }
					else if ( item == 3 ){ ok = matchNumber( op, c, time ); }
					else if ( item == 4 ){ ok = matchExtension( c, path ); }

					// conditions are ANDed together, no match on fail
					if ( !ok ){ break; }
				}
				// the first group adds each item once; later ones skip what is listed
				if ( ok && ( ( u == 0 ) || !smart.result.items.contains( new Integer( i ) ) ) )
				{
					// item complies to condition (listed once, whatever groups it meets)
					smart.result.items.addElement( new Integer( i ) );
				}
			}
		}

		// re-sort
		if ( smart.sortMode != -1 )
		{
			( new ListSorter() ).sortList( items, 

											smart.result,
											smart.sortMode,

											// sync criteria
											0 );
		}
	}

	private static void clearMatches( SmartPlaylist smart )
	{
		if ( smart == null ){ return; }

		smart.result.items.removeAllElements();
	}

	// op: 0 = contains, 1 = equal, 2 = not equal
	private static boolean matchText( byte op, String c, String s )
	{
		boolean b = false;
		if ( ( c == null ) | ( s == null ) ){ return false; }

		// convert to CAPS
		s = StringUtils.toUpperCyrillic( s );
		c = StringUtils.toUpperCyrillic( c );

		// Both sides are upper-cased first, so every comparison ignores case. An unknown op gives
		// false.
		if ( op == 0 ){ b = ( s.indexOf( c ) != -1 ); }
		else if ( op == 1 ){ b = ( s.compareTo( c ) == 0 ); }
		else if ( op == 2 ){ b = ( s.compareTo( c ) != 0 ); }
		return b;
	}

	private static boolean matchNumber( byte op, String c, int time )
	{
		boolean b = false;
		int i = 0;

		// grep number
		try { i = Integer.parseInt( c ); }
		catch ( Exception e ) { i = 0; }

		// op 0 matches items longer than the value and op 2 matches shorter ones: with "180", an
		// item of 200 passes op 0. A non-numeric value counts as 0, so op 0 then matches any
		// positive duration.
		if ( op == 0 ){ b = ( i < time ); }
		else if ( op == 1 ){ b = ( i == time ); }
		else if ( op == 2 ){ b = ( i > time ); }
		return b;
	}

	private static boolean matchExtension( String c, String file )
	{
		boolean b = false;
		if ( ( file != null ) & ( c != null ) )
		{
			// The last four characters of the path are looked up inside the value. "x/song.mp3"
			// gives ".mp3", which is found in ".mp3 .aac". Paths of three characters or fewer
			// never match.
			if ( file.length() > 3 )
			{
				// grep extension and compare to given find-string
				b = ( c.toLowerCase().indexOf( file.substring( file.length()	- 4, file.length() ).toLowerCase() ) != -1 );
			}
		}
		return b;
	}

	/* build filter labels + selected filter query string */

	final public void buildLabels( SmartPlaylist smart ) // filter set
	{
		labels = null;
		descriptions = null;
		if ( smart == null ){ return; }

		// build labels
		int s = smart.groups.size();

		// One slot is for the general filter, one per group, and one for a new filter. With 2
		// groups there are 4 slots, and the groups sit at 1 and 2.
		labels = new String[ 1 // general filter
								+ s

								+ 1 // new filter
								];

		descriptions = new String[ 1 // general filter

											+ s

											+ 1 // new filter
											];

		labels[ 0 ] = StringTable.strings[ 94 ];
		// With no groups, descriptions[0] gets the strings[99] text; otherwise it stays null.
		if ( labels.length > 2 ){ for ( int u = 1; u < labels.length - 1; u++ ){ labels[ u ] = StringTable.strings[ 96 ] 

																												// index
																												+ " " + u + ":";
		} }
		else { descriptions[ 0 ] = StringTable.strings[ 99 ]; }

		labels[ labels.length - 1 ] = StringTable.strings[ 95 ];

		// list conditions ...
		ConditionGroup fq = null; String c = null;
		int count = 0;
		for ( int g = 0; g < s; g++ )
		{
			// create filter string
			fq = ( ConditionGroup )smart.groups.elementAt( g );
			count = fq.operators.size();
			// A group without conditions gets the strings[99] text instead of an empty
			// description.
			if ( count > 0 ){ descriptions[ g + 1 ] = ""; }
			else { descriptions[ g + 1 ] = StringTable.strings[ 99 ]; }

			// compose filter description
			for ( int u = 0; u < count; u++ )
			{
				byte op = ( ( Byte )fq.operators.elementAt( u ) ).byteValue();
				byte item = ( ( Byte )fq.fields.elementAt( u ) ).byteValue();			

				c = ( String )fq.values.elementAt( u );
				if ( c == null ){ c = ""; }

				// identify item
				String label = null;
				if ( item == 0 ){ label = ( u + 1 ) + ". " + StringTable.strings[ 52 ] + " "; }
				else if ( item == 1 ){ label = ( u + 1 ) + ". " + StringTable.strings[ 54 ] + " "; }
				else if ( item == 2 ){ label = ( u + 1 ) + ". " + StringTable.strings[ 53 ] + " "; }		
				else if ( item == 3 ){ label = ( u + 1 ) + ". " + StringTable.strings[ 116 ] + " "; }		
				else if ( item == 4 ){	label = ( u + 1 ) + ". " + StringTable.strings[ 117 ] + ":"; }

				// use proper vocabulary
				if ( item == 3 ){ 
					if ( op == 0 ){ label += StringTable.strings[ 105 ]; }
					else if ( op == 1 ){ label += StringTable.strings[ 102 ]; }
					else if ( op == 2 ){ label += StringTable.strings[ 106 ]; }		
				}
				else {
					// The extension condition has no operator word. Its label ends in ":" and the
					// value follows.
					if ( item == 4 ){ }
					else {
						if ( op == 0 ){ label += StringTable.strings[ 101 ]; }
						else if ( op == 1 ){ label += StringTable.strings[ 102 ]; }
						else if ( op == 2 ){ label += StringTable.strings[ 103 ]; }
					}
				}
				// An empty artist or album value shows the strings[16] text in quotes. Other empty
				// values show as "".
				if ( c.length() > 0 ){ label += ( " \"" + c + '\"' ); }
				else if ( ( item == 0 ) | ( item == 1 ) )
				{
					// empty text condition
					label += ( " \"" + StringTable.strings[ 16 ] + '\"' );
				}
				else { label += ( " \"" + c + '\"' ); }

				// composition
				descriptions[ g + 1 ] += ( label + '\n' );		
			}
		}

		// selected filter?
		if ( smart.sortMode != -1 )
		{
			// sortMode indexes the string table from 68, so mode 2 reads strings[70]. Every sort
			// mode must map inside the table.
			descriptions[ descriptions.length - 1 ] = StringTable.strings[ smart.sortMode + 68 ];
		}
		else {
			descriptions[ descriptions.length - 1 ] = StringTable.strings[ 99 ];
		}
	}

	/* label with filter set description */

	public static String[] describeGroup( SmartPlaylist smart,
														int groupIndex )
	{
		// groupIndex must be a valid index into smart.groups. Unlike buildLabels, the labels here
		// are not numbered.
		if ( smart == null ){ return null; }

		// get filter
		ConditionGroup fq = ( ConditionGroup )smart.groups.elementAt( groupIndex );

		// describe conditions
		String[] condition = new String[ fq.operators.size() ];
		String c = null;
		byte op = -1;
		byte item = -1;

		// describe
		for ( int g = 0; g < condition.length; g++ )
		{
			// create filter string
			op = ( ( Byte )fq.operators.elementAt( g ) ).byteValue();
			item = ( ( Byte )fq.fields.elementAt( g ) ).byteValue();

			c = ( String )fq.values.elementAt( g );

			// identify item
			String label = null;
			if ( item == 0 ){ label = StringTable.strings[ 52 ] + " "; }
			else if ( item == 1 ){ label = StringTable.strings[ 54 ] + " "; }
			else if ( item == 2 ){ label = StringTable.strings[ 53 ] + " "; }				
			else if ( item == 3 ){ label = StringTable.strings[ 116 ] + " "; }				
			else if ( item == 4 ){	label = StringTable.strings[ 117 ] + ":"; }				

			// use proper vocabulary
			if ( item == 3 ){ 
				if ( op == 0 ){ label += StringTable.strings[ 105 ]; }
				else if ( op == 1 ){ label += StringTable.strings[ 102 ]; }
				else if ( op == 2 ){ label += StringTable.strings[ 106 ]; }		
			}
			else {
				if ( item == 4 ){ }
				else {
					if ( op == 0 ){ label += StringTable.strings[ 101 ]; }
					else if ( op == 1 ){ label += StringTable.strings[ 102 ]; }
					else if ( op == 2 ){ label += StringTable.strings[ 103 ]; }
				}
			}

			// add search string
			if ( c.length() > 0 ){ label += ( " \"" + c + '\"' ); }
			else if ( ( item == 0 ) | ( item == 1 ) )
			{ 
				// empty text condition
				label += ( " \"" + StringTable.strings[ 16 ] + '\"' ); 
			}
			else { label += ( " \"" + c + '\"' ); }

			// the label
			condition[ g ] = label;
		}
		return condition;
	}

}
