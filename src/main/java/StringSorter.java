/**
 * Sorts the given string array in place and returns a permutation, where st[i] is the original
 * index of the string now at position i, because both arrays are always swapped together. A null
 * array gives null. Each outer pass first picks an entry by comparing only the first characters of
 * upper-cased copies, and an empty string is picked at once. It swaps that entry to the current
 * position. It then moves the new entry backward with insertion steps while isLessThan holds.
 * Before comparing, isLessThan's inputs are shifted from lower-case Cyrillic (chars 1072 to 1103)
 * down by 32 and then upper-cased. isLessThan compares char codes in order, and when one string is
 * a prefix of the other, the shorter one counts as smaller.
 */
public final class StringSorter
{
	private static String toUpperCaseCyrillic( String name ) {
		if ( name == null ) {
			return "";
		}
		if ( name == "" ) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for ( int i = 0, n = name.length(); i < n; i++ ) {
			char c = name.charAt( i );
			// lower-case Cyrillic letters are shifted to their upper-case forms
			buf.append((c >= 1072 & c <= 1103)? (char)(c - 32): c );
		}
		
		return buf.toString().toUpperCase();
	}
	private static String[] formatAll( String s[] ) {
		if ( s == null ) {
			return null;
		}
		String[] ret = new String[ s.length ];
		for ( int i = 0; i < ret.length; i++ ) {
			ret[i] = StringUtils.toUpperCyrillic( s[i] );
		}
		return ret;
	}

	public final int[] sortIndices( String[] s ) {
		if ( s == null ) {
			return null;
		}
		int[] st = identity( s.length );
		String[] formatted = formatAll( s );
		
		// sort items
		for ( int i1 = 0, n = s.length; i1 < n; i1++) {
			int j1;
			int m;
			j1 = m = i1;
			String c = formatted[i1];
			
			if ( c.length() != 0 ) {
				for( int p = i1 + 1; p < n; p++ ) {
					if ( ( c = formatted[p] ).length() == 0 ) {
						j1 = m = p;
						break;
					}
					if ( formatted[m].charAt( 0 ) > c.charAt( 0 ) ) {
						j1 = p;
						m = p;
					}
				}
			}
			swapStrings( s, i1, j1 );
			swapInts( st, i1, m );
			if ( i1 <= 0 ) {
				continue;
			}
			
			int rIndex = i1;
			String s1 = toUpperCaseCyrillic( s[rIndex] );
			String s2 = toUpperCaseCyrillic( s[rIndex - 1] );
			for( int i2 = rIndex - 1; isLessThan( s1, s2 ) & i2 >= 0; i2-- ) {
				swapStrings( s, i2, i2 + 1 );
				swapInts( st, i2, i2 + 1 );
				if ( i2 > 0 ) {
					s1 = toUpperCaseCyrillic( s[i2] );
					s2 = toUpperCaseCyrillic( s[i2 - 1] );
				}
			} // inner
		} // outter
		
		return st;
	}
	
	private boolean isLessThan( String s1, String s2 ) {
		int i;
		int l1 = s1.length();
		int l2 = s2.length();
		int n = min( l1, l2 );
		for( i = 0; i < n; i++) {
			if ( s1.charAt( i ) > s2.charAt( i ) ) {
				return false;
			}
			if ( s1.charAt( i ) < s2.charAt( i ) ) {
				return true;
			}
		}
		if (l1 < l2) {
			return true;
		}
		return false;
	}
	private static int min( int l1, int l2 ) {
		if (l1 > l2) {
			return l2;
		}
		return l1;
	}
	
	private static int[] identity( int ln ) {
		int[] new_perm = new int[ ln ];
		for( int i = 0; i < ln; i++ ) {
			new_perm[i] = i;
		}
		return new_perm;
	}
	
	private static void swapStrings( String a[], int j, int k ) {
		String tmp = a[k];
		a[k] = a[j];
		a[j] = tmp;
	}
	private static void swapInts( int[] a, int i, int j ) {
		int x = a[j];
		a[j] = a[i];
		a[i] = x;
	}
	
	
	
	
}
