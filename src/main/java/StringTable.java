/**
 * Fills the 166-entry table from the text that AboutInfo.get(0) returns. Lines end at '\r', and
 * the character after it is skipped. An empty line is stored as "???". Text after the last '\r' is
 * dropped, and any slots left unread stay null. A null text sets every entry to "?". load must run
 * before any code reads strings.
 */
public final class StringTable
{
	private static final int STRING_COUNT = 166;
	public static String[] strings;
	
	public static void load()
	{
		int i0, i1, start;
		String str = null;
		StringTable.strings = new String[STRING_COUNT];
		if ( ( str = ( new AboutInfo() ).get( 0 ) ) != null ) {
			// lines are separated by "\r\n"
			for ( i0 = 0, i1 = 0, start = 0; i0 < str.length() & i1 < STRING_COUNT; i0++ ) {
				if ( str.charAt( i0 ) == '\r' ) {
					if ( start < i0 ) {
						String line = str.substring( start, i0 );
						i0++;
						start = i0 + 1;
						StringTable.strings[i1] = line;
					} else {
						StringTable.strings[i1] = "???";
						i0++;
						start = i0 + 1;
					}
					i1++;
				}
			}
			System.gc();
			return;
		} 
		for ( i1 = 0; i1 < STRING_COUNT; i1++ ) {
			StringTable.strings[i1] = "?";
		}
	}
	
	
	
	
}
