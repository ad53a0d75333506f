/*
 * Saves and restores a music player's settings, playback progress and library in MIDP record
 * stores: "KD_MAIN" holds settings, progress and one string list, and "KD_LIB" holds the library.
 * Each public save method packs its data into a byte array with the encoding helpers and hands it
 * to writeRecord, which first pads the store with one-byte records so the target record ID exists,
 * then overwrites that record. Each load reads the record back through readRecord and unpacks it
 * into the PlayerMain statics or the given objects. Integers are stored as four big-endian bytes,
 * and string lists as UTF-8 text with each item ended by '*'. Library saves are bracketed by a
 * marker in record 1, so loadLibrary reads nothing unless the last save finished. Encoding a
 * vector empties it.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{

	public SaveManager()
	{
	}

	/**
	 * Removes the whole store; any failure, such as the store not existing, is swallowed, so
	 * callers get no signal.
	 */
	public static void deleteStore(String storeName)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Overwrites record indexRecord of storeName and returns null on success or an error text on
	 * failure. Record IDs in a RecordStore start at 1 and setRecord needs an existing ID, so the
	 * store is first grown to minNbRecords records; for example, KD_LIB with a minimum of 12 makes
	 * IDs 1 to 12 writable on a fresh store. A null payload is stored as the "null..." text, which
	 * readRecord maps back to null.
	 */
	public final String writeRecord(byte src_data[], int indexRecord, String storeName, byte minNbRecords)
	{
		byte the_data[] = null;
		RecordStore rs = null;
		String retour = null;
		// Sentinel shared with readRecord; it must match the text compared there.
		String str_null = "null...";
		if(src_data == null)
		{
			try
			{
				the_data = str_null.getBytes("UTF-8");
			}
			catch(Exception _ex) { }
		} else
		{
			the_data = src_data;
		}

		try
		{
			// Opening with create set to true lets the first write to a new store succeed.
			rs = RecordStore.openRecordStore(storeName, true);
			if(rs != null)
			{
				int nbRecord = rs.getNumRecords();
				if(nbRecord < minNbRecords)
				{
					// On a padding failure retour holds its message, so the record is left
					// unwritten and that error is returned.
					retour = padRecords(rs, minNbRecords);
				}
				if(retour == null)
					rs.setRecord(indexRecord, the_data, 0, the_data.length);
				closeStore(rs);
			}
		}
		catch(Exception e)
		{
			// Any failure from opening, counting, padding or setting lands here, and the store is
			// still closed.
			retour = e.getMessage();
			closeStore(rs);
		}
		return retour;
	}

	/**
	 * Encodes a vector either as '*'-ended strings or as packed four-byte integers and writes it
	 * as one record. Returns null without writing when the store name or vector is null. The
	 * encoders remove all elements from src_vect, so the in-memory list is empty after a save.
	 */
	private String writeVector(Vector src_vect, boolean shouldConvertToStrings, byte indexRecord, String storeName, byte minNbRecords)
	{
		String res = null;
		boolean isLegitCall = (storeName != null) & (src_vect != null);
		byte the_data[] = null;
		if(isLegitCall)
		{
			if(shouldConvertToStrings)
				the_data = joinStrings(src_vect);
			else
				the_data = integersToBytes(src_vect);
			res = writeRecord(the_data, indexRecord, storeName, minNbRecords);
		}
		return res;
	}

	/**
	 * Reverse of writeVector: elements are appended to target rather than replacing what it holds.
	 * Nothing is added when the record is missing or holds the null sentinel.
	 */
	private void readVector(Vector target, boolean shouldConvertToStrings, byte indexRecord, String storeName)
	{
		byte the_data[] = null;
		boolean isLegitCall = (storeName != null) & (target != null);
		if(isLegitCall)
		{
			the_data = readRecord(indexRecord, storeName);
			if(the_data != null)
				if(shouldConvertToStrings)
					splitStrings(target, the_data);
				else
					bytesToIntegers(target, the_data);
		}
	}

	/**
	 * Appends one-byte filler records until the store holds min_nb_records; a store with 1 record
	 * and a minimum of 12 gets 11 added, and one already at or above the minimum is left
	 * unchanged.
	 */
	private static String padRecords(RecordStore target, int min_nb_records)
	{
		String ret = null;
		try
		{
			byte filler[] = new byte[1];
			filler[0] = 120;
			int nbRecords = target.getNumRecords();
			for(int i = nbRecords; i < min_nb_records; i++)
				target.addRecord(filler, 0, filler.length);

		}
		catch(Exception e)
		{
			// The prefix lets the caller tell padding errors apart from errors in the final write.
			ret = "rms1: " + e.getMessage();
		}
		return ret;
	}

	private static void closeStore(RecordStore target)
	{
		try
		{
			if(target != null)
				target.closeRecordStore();
		}
		catch(Exception _ex)
		{
			;
		}
	}

	/**
	 * Returns the bytes of one record, or null when opening or reading fails or the record holds
	 * the "null..." sentinel. A real payload whose UTF-8 text is exactly "null..." also reads back
	 * as null.
	 */
	public final byte[] readRecord(int indexRecord, String storeName)
	{
		byte the_data[] = null;
		RecordStore rs = null;
		try
		{
			// Because create is true, reading a store that did not exist leaves an empty store
			// behind, and getRecord then fails into the catch.
			rs = RecordStore.openRecordStore(storeName, true);
			if(rs != null)
			{
				the_data = rs.getRecord(indexRecord);
				if(the_data != null)
				{
					try
					{
						String str_data = new String(the_data, "UTF-8");
						if(str_data.compareTo("null...") == 0)
						{
							the_data = null;
						}
					}
					catch(Exception _ex) { }
				}
				closeStore(rs);
			}
		}
		catch(Exception e)
		{
			the_data = null;
			closeStore(rs);
		}
		return the_data;
	}

	/**
	 * Packs nine settings into record 1 of KD_MAIN, one byte each, in a fixed order that
	 * loadMainState reads back by position; booleans become 1 or 0. Adding a setting means
	 * changing this length and the length check in loadMainState together.
	 */
	public final void saveMainState()
	{
		byte the_data[] = new byte[9];
		the_data[0] = boolToByte(PlayerMain.animatedMenus);
		the_data[1] = PlayerMain.seekStep;
		the_data[2] = boolToByte(PlayerMain.showHints);
		the_data[3] = boolToByte(PlayerMain.useExtinf);
		the_data[4] = boolToByte(PlayerMain.tagsFromFileNames);
		the_data[5] = boolToByte(PlayerMain.loggingEnabled);
		the_data[6] = boolToByte(PlayerMain.resumeOnStart);
		the_data[7] = boolToByte(PlayerMain.showCover);
		the_data[8] = PlayerMain.clockOffset;
		// A minimum of 3 records makes IDs 1 to 3 of KD_MAIN exist, covering the settings,
		// progress and string-list records.
		writeRecord(the_data, 1, "KD_MAIN", (byte)3);
	}

	public final void loadMainState()
	{
		byte the_data[] = readRecord(1, "KD_MAIN");
		// A record of any other length is ignored, and the current settings stay as they are.
		if(the_data != null && the_data.length == 9)
		{
			PlayerMain.animatedMenus = byteToBool(the_data[0]);
			PlayerMain.seekStep = the_data[1];
			PlayerMain.showHints = byteToBool(the_data[2]);
			PlayerMain.useExtinf = byteToBool(the_data[3]);
			PlayerMain.tagsFromFileNames = byteToBool(the_data[4]);
			PlayerMain.loggingEnabled = byteToBool(the_data[5]);
			PlayerMain.resumeOnStart = byteToBool(the_data[6]);
			PlayerMain.showCover = byteToBool(the_data[7]);
			PlayerMain.clockOffset = the_data[8];
		}
	}

	/**
	 * Writes 12 bytes to record 2 of KD_MAIN: the on-player-screen flag, the current index as 4
	 * bytes, shuffle, repeat mode, volume, and the playback position as 4 bytes.
	 */
	public final void saveProgress(PlaylistPlayer src_player, boolean onPlayerScreen)
	{
		if(src_player != null)
		{
			src_player.stopSeek();
			byte the_data[] = new byte[12];
			byte temp_data[] = null;
			the_data[0] = boolToByte(onPlayerScreen);
			temp_data = intToBytes(src_player.currentIndex);
			the_data[1] = temp_data[0];
			the_data[2] = temp_data[1];
			the_data[3] = temp_data[2];
			the_data[4] = temp_data[3];
			the_data[5] = boolToByte(src_player.shuffle);
			the_data[6] = src_player.repeatMode;
			the_data[7] = src_player.volumeLevel;
			// The position is read only after updatePosition has been called on the player.
			src_player.updatePosition();
			temp_data = intToBytes(src_player.position);
			the_data[8] = temp_data[0];
			the_data[9] = temp_data[1];
			the_data[10] = temp_data[2];
			the_data[11] = temp_data[3];
			writeRecord(the_data, 2, "KD_MAIN", (byte)3);
		}
	}

	/**
	 * Restores what saveProgress wrote, reading the same byte positions; a record that is not
	 * exactly 12 bytes long is ignored.
	 */
	public final void loadProgress(PlaylistPlayer src_target)
	{
		byte the_data[] = readRecord(2, "KD_MAIN");
		if(the_data != null && the_data.length == 12)
		{
			// Sets a PlayerMain static rather than a field of src_target.
			PlayerMain.startOnPlayer = byteToBool(the_data[0]);
			byte temp_data[] = new byte[4];
			temp_data[0] = the_data[1];
			temp_data[1] = the_data[2];
			temp_data[2] = the_data[3];
			temp_data[3] = the_data[4];
			src_target.currentIndex = bytesToInt(temp_data);
			src_target.setShuffle(byteToBool(the_data[5]));
			src_target.setPlayMode(the_data[6]);
			src_target.volumeLevel = the_data[7];
			temp_data[0] = the_data[8];
			temp_data[1] = the_data[9];
			temp_data[2] = the_data[10];
			temp_data[3] = the_data[11];
			// Runs after index, shuffle, mode and volume are set, so playAt sees them. It reads
			// PlayerMain.resumeOnStart, which loadMainState fills, so that load must run first for
			// the stored choice to apply.
			src_target.playAt(PlayerMain.resumeOnStart, bytesToInt(temp_data));
		}
	}

	/**
	 * Stores a string list in record 3 of KD_MAIN and empties the vector. An empty vector makes
	 * joinStrings return null, so it is stored as the null sentinel.
	 */
	public final String saveVector(Vector src_vect)
	{
		return writeVector(src_vect, true, (byte)3, "KD_MAIN", (byte)3);
	}

	/**
	 * Appends the strings of record 3 to target; call it on an empty vector to avoid duplicates.
	 */
	public final void loadVector(Vector target)
	{
		readVector(target, true, (byte)3, "KD_MAIN");
	}

	/**
	 * Concatenates the player's current playlist, then every library playlist, each in the
	 * encodePlaylist layout, into record 11 of KD_LIB. loadPlaylists relies on this order and
	 * takes the first entry as the current playlist. Returns null on success or an error text.
	 */
	private String savePlaylists(PlayerMain src_container)
	{
		String ret = "null..";
		if(src_container != null)
		{
			byte result_data[] = null;
			Vector chunks = new Vector();
			byte temp_data[] = null;
			int total_length = 0;
			int nb_chunks = 0;
			int nb_temp_data = 0;
			temp_data = encodePlaylist(src_container.playlistPlayer.playlist);
			total_length += temp_data.length;
			chunks.addElement(temp_data);
			int nbOfPlaylists = src_container.library.playlists.size();
			for(int playlistItr = 0; playlistItr < nbOfPlaylists; playlistItr++)
			{
				temp_data = encodePlaylist(src_container.library.getPlaylist(playlistItr));
				total_length += temp_data.length;
				chunks.addElement(temp_data);
			}

			// A second pass copies the chunks into one array, sized by the total summed in the
			// first pass.
			result_data = new byte[total_length];
			nb_chunks = chunks.size();
			total_length = 0;
			for(int chunkItr = 0; chunkItr < nb_chunks; chunkItr++)
			{
				temp_data = (byte[])chunks.elementAt(chunkItr);
				if(temp_data != null)
				{
					nb_temp_data = temp_data.length;
					for(int byteItr = 0; byteItr < nb_temp_data; byteItr++)
					{
						result_data[total_length] = temp_data[byteItr];
						total_length++;
					}

				}
			}

			ret = writeRecord(result_data, 11, "KD_LIB", (byte)12);
			System.gc();
		}
		return ret;
	}

	/**
	 * Decodes record 11: the first entry replaces the player's playlist, and each later one is
	 * appended to library.playlists. decodePlaylist returns the index where the next entry starts,
	 * and decoding continues until the end of the data.
	 */
	private void loadPlaylists(PlayerMain src_container)
	{
		byte data[] = readRecord(11, "KD_LIB");
		if(data != null && data.length > 0)
		{
			int total_length = data.length;
			int itr = 0;
			Playlist temp_item = new Playlist();
			itr = decodePlaylist(data, 0, temp_item);
			src_container.playlistPlayer.playlist = null;
			src_container.playlistPlayer.playlist = temp_item;
			while(itr < total_length) 
			{
				temp_item = new Playlist();
				itr = decodePlaylist(data, itr, temp_item);
				src_container.library.playlists.addElement(temp_item);
			}
		}
	}

	/**
	 * Uses the same two-pass concatenation as savePlaylists to write smart playlists into record
	 * 12. With no smart playlists the record is written with zero length, which loadSmartPlaylists
	 * skips.
	 */
	private String saveSmartPlaylists(Library src_container)
	{
		String ret = "null...";
		if(src_container != null)
		{
			byte result_data[] = null;
			Vector chunks = new Vector();
			byte temp_data[] = null;
			int total_length = 0;
			int nb_chunks = 0;
			int nb_temp_data = 0;
			int nbNodes = src_container.smartPlaylists.size();
			for(int nodeItr = 0; nodeItr < nbNodes; nodeItr++)
			{
				temp_data = encodeSmartPlaylist(src_container.getSmartPlaylist(nodeItr));
				total_length += temp_data.length;
				chunks.addElement(temp_data);
			}

			result_data = new byte[total_length];
			nb_chunks = chunks.size();
			total_length = 0;
			for(int chunkItr = 0; chunkItr < nb_chunks; chunkItr++)
			{
				temp_data = (byte[])chunks.elementAt(chunkItr);
				if(temp_data != null)
				{
					nb_temp_data = temp_data.length;
					for(int byteItr = 0; byteItr < nb_temp_data; byteItr++)
					{
						result_data[total_length] = temp_data[byteItr];
						total_length++;
					}

				}
			}

			ret = writeRecord(result_data, 12, "KD_LIB", (byte)12);
			System.gc();
		}
		return ret;
	}

	/**
	 * Appends one SmartPlaylist per encoded entry in record 12, with each decode returning the
	 * start of the next entry. The loop's update clause adds each node after it has been filled.
	 */
	private void loadSmartPlaylists(Library src_container)
	{
		if(src_container != null)
		{
			byte data[] = readRecord(12, "KD_LIB");
			if(data != null)
			{
				if(data.length > 0)
				{
					int total_length = data.length;
					int itr = 0;
					SmartPlaylist temp_node;
					for(; itr < total_length; src_container.smartPlaylists.addElement(temp_node))
					{
						temp_node = new SmartPlaylist();
						itr = decodeSmartPlaylist(data, itr, temp_node);
					}

				}
				System.gc();
			}
		}
	}

	/**
	 * Writes the library to KD_LIB records 1 to 12 in order, stopping at the first error. Record 1
	 * is the marker; 2 to 5 hold titles, artists, albums and genres as strings; 6 and 7 hold
	 * durations and artist indexes as integers; 8 holds paths as strings; 9 and 10 hold album and
	 * genre indexes as integers; 11 holds playlists and 12 smart playlists. Errors are printed,
	 * and the marker is left at 122.
	 */
	public final void saveLibrary(PlayerMain src_container)
	{
		String err = null;
		// 122 marks a save in progress, 121 a completed one
		byte the_marker[] = new byte[1];
		the_marker[0] = 122;
		// A minimum of 12 records makes every library record ID exist before the first write.
		err = writeRecord(the_marker, 1, "KD_LIB", (byte)12);
		if(err == null)
		{
			err = writeVector(src_container.library.titles, true, (byte)2, "KD_LIB", (byte)12);
			if(err == null)
			{
				err = writeVector(src_container.library.artists, true, (byte)3, "KD_LIB", (byte)12);
				if(err == null)
				{
					err = writeVector(src_container.library.albums, true, (byte)4, "KD_LIB", (byte)12);
					if(err == null)
					{
						err = writeVector(src_container.library.genres, true, (byte)5, "KD_LIB", (byte)12);
						if(err == null)
						{
							err = writeVector(src_container.library.durations, false, (byte)6, "KD_LIB", (byte)12);
							if(err == null)
							{
								err = writeVector(src_container.library.artistIndexes, false, (byte)7, "KD_LIB", (byte)12);
								if(err == null)
								{
									err = writeVector(src_container.library.paths, true, (byte)8, "KD_LIB", (byte)12);
									if(err == null)
									{
										err = writeVector(src_container.library.albumIndexes, false, (byte)9, "KD_LIB", (byte)12);
										if(err == null)
										{
											err = writeVector(src_container.library.genreIndexes, false, (byte)10, "KD_LIB", (byte)12);
											if(err == null)
											{
												err = savePlaylists(src_container);
												if(err == null)
													err = saveSmartPlaylists(src_container.library);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if(err == null)
		{
			// Reached only when every write after the marker returned null, so 121 is written
			// last.
			the_marker[0] = 121;
			writeRecord(the_marker, 1, "KD_LIB", (byte)12);
		} else
		{
			System.out.println(err);
		}
	}

	/**
	 * Reads records 2 to 12 back into the library, using the same record numbers and
	 * string-or-integer choices as saveLibrary; the vectors are appended to, not cleared. Any
	 * marker other than a completed one skips the load and leaves the library as it was.
	 */
	public final void loadLibrary(PlayerMain src_container)
	{
		byte the_marker[] = null;
		the_marker = readRecord(1, "KD_LIB");
		if(the_marker != null && the_marker[0] == 121)
		{
			readVector(src_container.library.titles, true, (byte)2, "KD_LIB");
			readVector(src_container.library.artists, true, (byte)3, "KD_LIB");
			readVector(src_container.library.albums, true, (byte)4, "KD_LIB");
			readVector(src_container.library.genres, true, (byte)5, "KD_LIB");
			readVector(src_container.library.durations, false, (byte)6, "KD_LIB");
			readVector(src_container.library.artistIndexes, false, (byte)7, "KD_LIB");
			readVector(src_container.library.paths, true, (byte)8, "KD_LIB");
			readVector(src_container.library.albumIndexes, false, (byte)9, "KD_LIB");
			readVector(src_container.library.genreIndexes, false, (byte)10, "KD_LIB");
			loadPlaylists(src_container);
			loadSmartPlaylists(src_container.library);
		}
	}

	/**
	 * Reads a stream into a new array sized by available(), falling back to length when
	 * available() reports 0, and closes the stream in every case. Returns null when both are 0 or
	 * on a read error. If the stream ends early, the rest of the array stays zero.
	 */
	public static byte[] readStream(InputStream src_stream, long length)
	{
		byte ret[] = null;
		int nb_octets = 0;
		try
		{
			nb_octets = src_stream.available();
			if(nb_octets != 0)
				ret = new byte[nb_octets];
			else
			if(length != 0L)
				ret = new byte[(int)length];
			int done = 0;
			int count = 0;
			// read may return fewer bytes than asked for, so the loop continues until the array is
			// full or read returns 0 or -1 at the end of the stream.
			while(ret != null && done < ret.length && (count = src_stream.read(ret, done, ret.length - done)) > 0)
				done += count;
		}
		catch(Exception _ex)
		{
			ret = null;
		}
		try
		{
			src_stream.close();
		}
		catch(Exception _ex) { }
		return ret;
	}

	/**
	 * Gives 1 for true and 0 for false; byteToBool treats only 1 as true.
	 */
	private static byte boolToByte(boolean b)
	{
		byte ret = 0;
		if(b)
			ret = 1;
		return ret;
	}

	/**
	 * Builds one UTF-8 array in which every element is followed by '*', with a null element giving
	 * an empty item; ["a", null, "bc"] becomes "a**bc*". Returns null for a null or empty vector.
	 */
	private static byte[] joinStrings(Vector src)
	{
		byte[] the_data = null;
		int nbElements;
		if(src != null && (nbElements = src.size()) > 0)
		{
			StringBuffer sb = new StringBuffer();
			String temp_str = null;
			for(int i = 0; i < nbElements; i++)
			{
				temp_str = (String)src.elementAt(i);
				if(temp_str != null)
				{
					sb.append(temp_str);
					sb.append('*');
				}
				else
				{
					sb.append('*');
				}
			}

			// The vector is cleared here, so after a save the caller's vector no longer holds its
			// items.
			src.removeAllElements();
			try
			{
				the_data = sb.toString().getBytes("UTF-8");
			}
			catch(Exception _ex) { }
		}
		return the_data;
	}

	/**
	 * Packs each Integer as four big-endian bytes, so n elements give 4n bytes. Returns null for a
	 * null or empty vector, and otherwise empties the vector.
	 */
	private byte[] integersToBytes(Vector src)
	{
		byte[] ret = null;
		int nb_integers = 0;
		if(src != null && (nb_integers = src.size()) > 0)
		{
			int index = 0;
			ret = new byte[nb_integers * 4];
			for(int i = 0; i < nb_integers; i++)
			{
				byte temp_data[] = intToBytes(((Integer)src.elementAt(i)).intValue());
				ret[index] = temp_data[0];
				index++;
				ret[index] = temp_data[1];
				index++;
				ret[index] = temp_data[2];
				index++;
				ret[index] = temp_data[3];
				index++;
			}

			src.removeAllElements();
		}
		return ret;
	}

	/**
	 * Splits the value big-endian: 300 gives {0, 0, 1, 44}, and -1 gives four bytes of -1. Masking
	 * before the shift keeps each byte's bits, and the cast drops the rest.
	 */
	private static byte[] intToBytes(int value)
	{
		byte the_data[] = new byte[4];
		the_data[0] = (byte)((value & 0xff000000) >> 24);
		the_data[1] = (byte)((value & 0xff0000) >> 16);
		the_data[2] = (byte)((value & 0xff00) >> 8);
		the_data[3] = (byte)(value & 0xff);
		return the_data;
	}

	/**
	 * Layout: one flag byte (always 0 here), a four-byte name length, the UTF-8 name, a four-byte
	 * length of the item data, then the items as four-byte integers. A playlist named "Rock" with
	 * 2 items gives 9 + 4 + 8 = 21 bytes. The playlist's items vector is emptied by the encoding.
	 * Returns null for a null playlist.
	 */
	private byte[] encodePlaylist(Playlist src_item)
	{
		byte[] ret = null;
		if(src_item != null)
		{
			byte name_data[] = null;
			if(src_item.name != null)
				try
				{
					name_data = src_item.name.getBytes("UTF-8");
				}
				catch(Exception _ex) { }
			byte ints_data[] = integersToBytes(src_item.items);
			boolean is_a_playlist = false;
			int name_size = 0;
			int ints_size = 0;
			int total_length = 0;
			byte temp_data[] = null;
			if(name_data != null)
			{
				total_length += name_data.length;
				name_size = name_data.length;
			}
			if(ints_data != null)
			{
				total_length += ints_data.length;
				ints_size = ints_data.length;
			}
			// The 9 covers the flag byte and the two four-byte lengths.
			total_length += 9;
			ret = new byte[total_length];
			int itr = 0;
			ret[itr] = boolToByte(is_a_playlist);
			itr++;
			temp_data = intToBytes(name_size);
			ret[itr] = temp_data[0];
			itr++;
			ret[itr] = temp_data[1];
			itr++;
			ret[itr] = temp_data[2];
			itr++;
			ret[itr] = temp_data[3];
			itr++;
			for(int i = 0; i < name_size; i++)
			{
				ret[itr] = name_data[i];
				itr++;
			}

			temp_data = intToBytes(ints_size);
			ret[itr] = temp_data[0];
			itr++;
			ret[itr] = temp_data[1];
			itr++;
			ret[itr] = temp_data[2];
			itr++;
			ret[itr] = temp_data[3];
			itr++;
			for(int i = 0; i < ints_size; i++)
			{
				ret[itr] = ints_data[i];
				itr++;
			}

		}
		return ret;
	}

	/**
	 * Layout: the sortMode byte, a four-byte name length, the UTF-8 name of the result playlist, a
	 * four-byte group count, then each group in the encodeGroup layout, back to back. Each group's
	 * values vector is emptied through joinStrings.
	 */
	private byte[] encodeSmartPlaylist(SmartPlaylist src_node)
	{
		byte[] ret = null;
		if(src_node != null)
		{
			int subnodes_size = 0;
			int name_size = 0;
			byte name_data[] = null;
			byte subnodes_data[] = null;
			byte temp_data[] = null;
			if(src_node.result.name != null)
			{
				try
				{
					name_data = src_node.result.name.getBytes("UTF-8");
				}
				catch(Exception _ex) { }
				if(name_data != null)
				{
					name_size = name_data.length;
				}
			}
			subnodes_size = src_node.groups.size();
			if(subnodes_size > 0)
			{
				Vector temp_vector = new Vector();
				int total_length = 0;
				for(int i = 0; i < subnodes_size; i++)
				{
					temp_data = encodeGroup((ConditionGroup)src_node.groups.elementAt(i));
					total_length += temp_data.length;
					temp_vector.addElement(temp_data);
				}

				int itr = 0;
				subnodes_data = new byte[total_length];
				for(int i = 0; i < subnodes_size; i++)
				{
					temp_data = (byte[])temp_vector.elementAt(i);
					for(int j = 0; j < temp_data.length; j++)
					{
						subnodes_data[itr] = temp_data[j];
						itr++;
					}

				}

			}
			temp_data = intToBytes(name_size);
			// The 1 is the sortMode byte, and temp_data.length is the four-byte name length.
			int total_length = 1 + temp_data.length;
			if(name_data != null)
				total_length += name_data.length;
			temp_data = intToBytes(subnodes_size);
			total_length += temp_data.length;
			if(subnodes_data != null)
				total_length += subnodes_data.length;
			ret = new byte[total_length];
			int itr = 0;
			ret[itr] = src_node.sortMode;
			itr++;
			temp_data = intToBytes(name_size);
			ret[itr] = temp_data[0];
			itr++;
			ret[itr] = temp_data[1];
			itr++;
			ret[itr] = temp_data[2];
			itr++;
			ret[itr] = temp_data[3];
			itr++;
			for(int i = 0; i < name_size; i++)
			{
				ret[itr] = name_data[i];
				itr++;
			}

			temp_data = intToBytes(subnodes_size);
			ret[itr] = temp_data[0];
			itr++;
			ret[itr] = temp_data[1];
			itr++;
			ret[itr] = temp_data[2];
			itr++;
			ret[itr] = temp_data[3];
			itr++;
			if(subnodes_data != null)
			{
				for(int i = 0; i < subnodes_data.length; i++)
				{
					ret[itr] = subnodes_data[i];
					itr++;
				}

			}
		}
		return ret;
	}

	/**
	 * Layout: a four-byte condition count n, n operator bytes, n field bytes, a four-byte length
	 * of the values text, then the values joined with '*'. Two conditions with values "a" and "b"
	 * give the values text "a*b*" and 4 + 2 + 2 + 4 + 4 = 16 bytes. fields must hold at least as
	 * many entries as operators.
	 */
	private byte[] encodeGroup(ConditionGroup src_group)
	{
		byte[] ret = null;
		if(src_group != null)
		{
			int the_size;
			if((the_size = src_group.operators.size()) > 0)
			{
				byte operators_data[] = new byte[the_size];
				byte fields_data[] = new byte[the_size];
				byte values_data[] = joinStrings(src_group.values);
				byte temp_data[] = null;
				for(int i = 0; i < the_size; i++)
					operators_data[i] = ((Byte)src_group.operators.elementAt(i)).byteValue();

				for(int i = 0; i < the_size; i++)
					fields_data[i] = ((Byte)src_group.fields.elementAt(i)).byteValue();

				int values_size = (values_data != null) ? values_data.length : 0;
				// values_size is 0 when the group has no values, because joinStrings returns null
				// for an empty vector.
				int total_length = 4 + the_size + the_size + 4 + values_size;
				ret = new byte[total_length];
				int itr = 0;
				temp_data = intToBytes(the_size);
				ret[itr] = temp_data[0];
				itr++;
				ret[itr] = temp_data[1];
				itr++;
				ret[itr] = temp_data[2];
				itr++;
				ret[itr] = temp_data[3];
				itr++;
				for(int i = 0; i < the_size; i++)
				{
					ret[itr] = operators_data[i];
					itr++;
				}

				for(int i = 0; i < the_size; i++)
				{
					ret[itr] = fields_data[i];
					itr++;
				}

				temp_data = intToBytes(values_size);
				ret[itr] = temp_data[0];
				itr++;
				ret[itr] = temp_data[1];
				itr++;
				ret[itr] = temp_data[2];
				itr++;
				ret[itr] = temp_data[3];
				itr++;
				for(int i = 0; i < values_size; i++)
				{
					ret[itr] = values_data[i];
					itr++;
				}

			} else
			{
				// size 0 and a strings size 0, as decodeGroup reads them
				ret = new byte[8];
			}
		}
		return ret;
	}

	/**
	 * Only 1 maps to true; every other byte value reads as false.
	 */
	private static boolean byteToBool(byte b)
	{
		boolean ret = false;
		if(b == 1)
			ret = true;
		return ret;
	}

	/**
	 * Each byte is masked with 0xff so negative bytes do not sign-extend; {0, 0, 1, 44} gives 300.
	 */
	private static int bytesToInt(byte the_bytes[])
	{
		return (the_bytes[0] & 0xff) << 24 | (the_bytes[1] & 0xff) << 16 | (the_bytes[2] & 0xff) << 8 | the_bytes[3] & 0xff;
	}

	/**
	 * Splits UTF-8 text at each '*' and appends the pieces to target_vector, adding "" for an
	 * empty piece; "a**bc*" gives "a", "", "bc". Text after the last '*' is dropped.
	 */
	private static void splitStrings(Vector target_vector, byte src_data[])
	{
		boolean isLegitCall = (target_vector != null) & (src_data != null);
		if(isLegitCall && src_data.length > 0)
		{
			String temp_str = null;
			int the_start = 0;
			int the_item_start = 0;
			int the_end = 0;
			try
			{
				temp_str = new String(src_data, "UTF-8");
			}
			catch(Exception _ex)
			{ }
			if(temp_str != null)
			{
				the_end = temp_str.length();
				for(int i = 0; i < the_end; i++)
					if(temp_str.charAt(i) == '*')
					{
						// the_start tracks where the next item begins, just past the previous '*'.
						the_item_start = the_start;
						the_start = i + 1;
						if(the_item_start != i)
							target_vector.addElement(temp_str.substring(the_item_start, i));
						else
							target_vector.addElement("");
					}

			}
		}
	}

	/**
	 * Appends one Integer per four bytes. Leftover bytes, when the length is not a multiple of 4,
	 * are ignored; for example, 10 bytes give 2 values.
	 */
	private void bytesToIntegers(Vector target, byte src[])
	{
		boolean is_legit = (target != null) & (src != null);
		if(is_legit && src.length > 0)
		{
			int itr = 0;
			int nb_ints = 0;
			byte temp_data[] = new byte[4];
			nb_ints = src.length / 4;
			for(int i = 0; i < nb_ints; i++)
			{
				temp_data[0] = src[itr];
				itr++;
				temp_data[1] = src[itr];
				itr++;
				temp_data[2] = src[itr];
				itr++;
				temp_data[3] = src[itr];
				itr++;
				target.addElement(new Integer(bytesToInt(temp_data)));
			}

		}
	}

	/**
	 * Reads one entry in the encodePlaylist layout, starting at start_index, into target_item and
	 * returns the index just past it, so calls can be chained across concatenated entries. Returns
	 * start_index unchanged when the array is 8 bytes or shorter. Items are appended only when the
	 * flag byte is 0.
	 */
	private int decodePlaylist(byte src_data[], int start_index, Playlist target_item)
	{
		int ret = start_index;
		int itr = start_index;
		byte temp_data[] = null;
		// Checks the whole array's length, not the bytes left after start_index.
		if(src_data != null && src_data.length > 8)
		{
			boolean is_a_playlist = byteToBool(src_data[itr]);
			itr++;
			temp_data = new byte[4];
			temp_data[0] = src_data[itr];
			itr++;
			temp_data[1] = src_data[itr];
			itr++;
			temp_data[2] = src_data[itr];
			itr++;
			temp_data[3] = src_data[itr];
			itr++;
			int name_size = bytesToInt(temp_data);
			if(name_size > 0)
			{
				byte name_data[] = new byte[name_size];
				for(int i = 0; i < name_size; i++)
				{
					name_data[i] = src_data[itr];
					itr++;
				}

				try
				{
					target_item.name = new String(name_data, "UTF-8");
				}
				catch(Exception _ex) { }
			} else
			{
				// A zero name length clears any name target_item had.
				target_item.name = null;
			}
			temp_data[0] = src_data[itr];
			itr++;
			temp_data[1] = src_data[itr];
			itr++;
			temp_data[2] = src_data[itr];
			itr++;
			temp_data[3] = src_data[itr];
			itr++;
			int ints_size = bytesToInt(temp_data);
			if(!is_a_playlist)
			{
				// The item data length is in bytes, so 8 bytes give 2 items.
				int nb_items = ints_size / 4;
				for(int i = 0; i < nb_items; i++)
				{
					temp_data[0] = src_data[itr];
					itr++;
					temp_data[1] = src_data[itr];
					itr++;
					temp_data[2] = src_data[itr];
					itr++;
					temp_data[3] = src_data[itr];
					itr++;
					target_item.items.addElement(new Integer(bytesToInt(temp_data)));
				}

			}
			ret = itr;
		}
		return ret;
	}

	/**
	 * Reads one group in the encodeGroup layout into target_group, appending to its operators,
	 * fields and values, and returns the index just past it. An 8-byte empty group adds no entries
	 * and advances the index by 8.
	 */
	private int decodeGroup(byte src_data[], int src_index, ConditionGroup target_group)
	{
		int ret = src_index;
		if(target_group != null & src_data != null)
		{
			int itr = src_index;
			byte temp_data[] = new byte[4];
			temp_data[0] = src_data[itr];
			itr++;
			temp_data[1] = src_data[itr];
			itr++;
			temp_data[2] = src_data[itr];
			itr++;
			temp_data[3] = src_data[itr];
			itr++;
			int the_size = bytesToInt(temp_data);
			for(int i = 0; i < the_size; i++)
			{
				target_group.operators.addElement(new Byte(src_data[itr]));
				itr++;
			}

			for(int i = 0; i < the_size; i++)
			{
				target_group.fields.addElement(new Byte(src_data[itr]));
				itr++;
			}

			temp_data[0] = src_data[itr];
			itr++;
			temp_data[1] = src_data[itr];
			itr++;
			temp_data[2] = src_data[itr];
			itr++;
			temp_data[3] = src_data[itr];
			itr++;
			int values_size = bytesToInt(temp_data);
			byte values_data[] = new byte[values_size];
			for(int i = 0; i < values_size; i++)
			{
				values_data[i] = src_data[itr];
				itr++;
			}

			splitStrings(target_group.values, values_data);
			ret = itr;
		}
		return ret;
	}

	/**
	 * Reads one entry in the encodeSmartPlaylist layout and returns the index just past it,
	 * decoding each group in turn from where the previous one ended. A zero name length leaves
	 * result.name unchanged.
	 */
	private int decodeSmartPlaylist(byte src_data[], int start_index, SmartPlaylist target_node)
	{
		int ret = start_index;
		if(src_data != null & target_node != null)
		{
			int itr = start_index;
			byte temp_data[] = null;
			target_node.sortMode = src_data[itr];
			itr++;
			temp_data = new byte[4];
			temp_data[0] = src_data[itr];
			itr++;
			temp_data[1] = src_data[itr];
			itr++;
			temp_data[2] = src_data[itr];
			itr++;
			temp_data[3] = src_data[itr];
			itr++;
			int name_size = bytesToInt(temp_data);
			if(name_size > 0)
			{
				byte name_data[] = new byte[name_size];
				for(int i = 0; i < name_size; i++)
				{
					name_data[i] = src_data[itr];
					itr++;
				}

				try
				{
					target_node.result.name = new String(name_data, "UTF-8");
				}
				catch(Exception _ex) { }
			}
			temp_data[0] = src_data[itr];
			itr++;
			temp_data[1] = src_data[itr];
			itr++;
			temp_data[2] = src_data[itr];
			itr++;
			temp_data[3] = src_data[itr];
			itr++;
			int subnodes_size = bytesToInt(temp_data);
			ConditionGroup temp_group = null;
			for(int i = 0; i < subnodes_size; i++)
			{
				temp_group = new ConditionGroup();
				itr = decodeGroup(src_data, itr, temp_group);
				target_node.groups.addElement(temp_group);
			}

			ret = itr;
		}
		return ret;
	}
}
