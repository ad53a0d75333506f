/*
 * Saves and loads M3U playlists through the FileConnection API and maps playlist entries to and
 * from the track indexes held in Library. save writes an #EXTM3U header, an optional #EXTINF line
 * for each track and a path relative to the playlist's drive. load checks the header, splits the
 * rest into lines, resolves each path against the playlist's location and adds it to the library,
 * leaving the result in the playlist field. save and load each close their connection on success
 * and on failure.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PlaylistFile
{

    public static final String EXTENSIONS[] =
    {
        ".m3u"
    };
    /**
     * CR LF. It is written after every line on save and gives the two line-end characters when
     * lines are split on load.
     */
    private final byte lineBreak[] =
    {
        13, 10
    };
    /**
     * Set by load; null before any load and after a load that fails.
     */
    public Playlist playlist;

    public PlaylistFile()
    {
        playlist = null;
    }

    /**
     * Returns null on success and a message otherwise, including "null..." when any argument is
     * null.
     */
    public final String save(PlayerMain main, String path, Playlist pl)
    {
        if ((pl == null)
                | (path == null)
                | (main == null))
        {
            return "null...";
        }

        FileConnection fc = null;
        String result = null;

        try
        {
            fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            // An existing file is deleted and created again, so nothing from the old contents
            // remains after a shorter playlist is written.
            if (fc.exists())
            {
                fc.delete();
            }
            fc.create();
            OutputStream stream = fc.openOutputStream();
            result = writePlaylist(main, stream, pl, path);
            fc.close();
            // Cleared after a successful close so the cleanup below does not close the connection
            // a second time.
            fc = null;
        }
        catch (Exception e)
        {
            result = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        if (fc != null)
        {
            try
            {
                fc.close();
            }
            catch (Exception _ex) {}
        }
        return result;
    }

    /**
     * Writes the header, then for each non-null track id an optional #EXTINF line and then its
     * path. Each line ends with lineBreak. The stream is closed on every path, and the method
     * returns null on success.
     */
    private String writePlaylist(PlayerMain main, OutputStream stream, Playlist pl, String path)
    {
        if ((pl == null)
                | (stream == null)
                | (main == null))
        {
            return "null";
        }

        String result = null;

        try
        {
            stream.flush();
            stream.write("#EXTM3U".getBytes());
            stream.write(lineBreak);
            int count = pl.items.size();
            for (int i = 0; i < count; i++)
            {
                Integer trackId = (Integer) pl.items.elementAt(i);
                if (trackId != null)
                {
                    int length = main.library.getDuration(trackId.intValue());
                    String title;
                    // The #EXTINF line is written only when the duration is positive and
                    // buildTitle returns non-empty text. For example, 215 seconds with artist A
                    // and title B writes "#EXTINF:215,A - B".
                    if (length > 0)
                    {
                        title = buildTitle(main.library.getArtist(trackId.intValue()), main.library.getTitle(trackId.intValue()));
                        if (title.length() > 0)
                        {
                            stream.write(toDeviceCharset("#EXTINF:" + length + "," + title).getBytes());
                            stream.write(lineBreak);
                        }
                    }
                    // The path line is written for every track, even one with no #EXTINF line
                    // before it.
                    String entryPath = main.library.getPath(trackId.intValue());
                    entryPath = toRelativePath(entryPath, path);
                    stream.write(entryPath.getBytes());
                    stream.write(lineBreak);
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
            result = (e.getMessage() != null) ? e.getMessage() : e.toString();
            try
            {
                stream.close();
            }
            catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Opens the file read-only and hands the stream to readPlaylist, which builds the playlist
     * field. The return value is readPlaylist's message, or the message of an exception raised
     * while the connection was open.
     */
    public final String load(Library library, String path)
    {
        if ((path == null)
                | (library == null))
        {
            return "null...";
        }

        FileConnection fc = null;
        String result = null;

        try
        {
            fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            result = readPlaylist(library, fc.openInputStream(), path);
            fc.close();
            fc = null;
        }
        catch (Exception _ex)
        {
            result = _ex.getMessage();
        }
        if (fc != null)
        {
            try
            {
                fc.close();
            }
            catch (Exception ex) {}
        }
        return result;
    }

    /**
     * The header must match exactly. After it, each #EXTINF line stores seconds, artist and title
     * for the next path line, and each path line is resolved and added to the library. The index
     * of every track the library accepts is appended to the playlist in file order.
     */
    private String readPlaylist(Library library, InputStream stream, String path)
    {
        if (stream == null)
        {
            return "InputStream is null...";
        }

        String result = null;
        playlist = null;
        // A new Playlist is made on every call; a bad header or any exception sets the field back
        // to null.
        playlist = new Playlist();
        String artist = null;
        String title = null;
        int extinfSeconds = 0;

        // progress marker reported in the error message
        int i = 0;
        try
        {
            i = 1;
            // Seven bytes is the length of "#EXTM3U". The header's own line break stays in the
            // stream and yields only empty lines, which splitLines drops.
            byte header[] = new byte[7];
            stream.read(header);
            i = 2;
            String aString = new String(header);
            i = 3;
            if (aString.compareTo("#EXTM3U") != 0)
            {
                playlist = null;
                result = "Invalid M3U file";
            }
            else
            {
                i = 4;
                StringBuffer stringBuffer = new StringBuffer();
                int e = 0;
                // Reads byte by byte until read returns -1. That -1 is appended too, as char
                // 0xFFFF, and splitLines never copies the buffer's last character into a line.
                for (; e != -1; )
                {
                    e = stream.read();
                    stringBuffer.append((char) e);
                }
                i = 5;

                String lines[] = splitLines(stringBuffer);
                int trackIndex = 0;
                int count = 0;
                boolean hasExtinf = false;
                if (lines != null)
                {
                    count = lines.length;
                }
                i = 6;
                for (int k = 0; k < count; k++)
                {
                    String line = lines[k];
                    // splitLines keeps only non-empty lines, so charAt(0) always exists.
                    if (line.charAt(0) != '#')
                    {
                        String fullPath = resolvePath(line, path);
                        // A path is used only when it resolved, is longer than one character and
                        // contains no '?'.
                        if ((fullPath != null)
                                && (fullPath.length() > 1)
                                && (fullPath.indexOf('\077') == -1))
                        {
                            trackIndex = -1;
                            // Tag data from the preceding #EXTINF goes to addTrack only when the
                            // global useExtinf flag is also set; otherwise only the path reaches
                            // addFile.
                            if (((hasExtinf) & (PlayerMain.useExtinf)))
                            {
                                trackIndex = library.addTrack(fullPath, true, artist, title, extinfSeconds);
                            }
                            else
                            {
                                trackIndex = library.addFile(fullPath);
                            }
                            if (trackIndex != -1)
                            {
                                playlist.items.addElement(new Integer(trackIndex));
                            }
                        }
                        // Any path line, even a rejected one, uses up the pending #EXTINF data.
                        hasExtinf = false;
                    }
                    else
                    {
                        // A length above 10 leaves at least three characters after the 8-character
                        // tag, which also satisfies the info length check below.
                        if (line.startsWith("#EXTINF:")
                                && line.length() > 10)
                        {
                            String info = line.substring(8, line.length());
                            if ((info != null)
                                    && (info.length() > 2))
                            {
                                int comma = info.indexOf(',');
                                if (comma != -1)
                                {
                                    hasExtinf = true;
                                    artist = null;
                                    title = null;
                                    try
                                    {
                                        // For example, "#EXTINF:215,A - B" gives 215 seconds,
                                        // artist "A" and title "B". Without " - " the whole name
                                        // becomes the title, and the artist stays null.
                                        extinfSeconds = Integer.parseInt(info.substring(0, comma));
                                        if (info.length() - comma - 1 > 0)
                                        {
                                            String name = info.substring(comma + 1, info.length());
                                            if (name != null)
                                            {
                                                int separator = name.indexOf(" - ");
                                                if (separator != -1)
                                                {
                                                    artist = name.substring(0, separator);
                                                    title = name.substring(separator + 3, name.length());
                                                }
                                                else
                                                {
                                                    title = name;
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        // A duration that does not parse drops the whole entry's
                                        // tag data, so the next path is added through addFile.
                                        hasExtinf = false;
                                        extinfSeconds = 0;
                                        artist = null;
                                        title = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            playlist = null;
            // The marker shows which step failed, for example "msg - readM3U (4)" for a failure
            // while reading the body.
            result = exception.getMessage() + " - readM3U (" + i + ")";
        }
        try
        {
            stream.close();
        }
        catch (Exception ex) {}
        return result;
    }

    /**
     * Splits at CR, at LF or just before the buffer's last character, and skips empty pieces. For
     * example, "ab\r\nc" followed by the end marker gives "ab" and "c". Each line then passes
     * through StringUtils.toCyrillic. The method returns null when no line is found.
     */
    private String[] splitLines(StringBuffer stringBuffer)
    {
        if (stringBuffer == null)
        {
            return null;
        }

        int count = 0;
        int k = 0;
        Vector vector = new Vector();
        boolean found = false;
        char c = '\0';

        k = 0;
        int lineStart = 0;
        int cLen = stringBuffer.length();

        found = false;
        while (!found) {
            while ((k < cLen)) {
                {

                    c = stringBuffer.charAt(k);
                    if (((c == lineBreak[0] ? 1 : 0) | (c == lineBreak[1] ? 1 : 0) | (k == cLen - 1 ? 1 : 0)) != 0) {
                        break;
                    }
                }
                k++;
            }

            count = k - lineStart;
            if (count > 0) {
                vector.addElement(stringBuffer.toString().substring(lineStart, k));
            }
            k++;
            if (k < cLen) {
                lineStart = k;

                // An LF right after a break is skipped so that CR LF counts as one break. A lone
                // LF gives a negative length that count > 0 drops.
                if (stringBuffer.charAt(k) == lineBreak[1]) {
                    lineStart++;
                }
            } else {
                found = true;
            }
        }

        count = vector.size();
        String[] lines = null;
        if (count > 0) {
            lines = new String[count];
            for (k = 0; k < count; k++) {
                lines[k] = StringUtils.toCyrillic((String) vector.elementAt(k));
            }
        }
        return lines;
    }

    /**
     * Turns backslashes into slashes. A line starting with '/' takes the playlist's drive in front
     * of it. A line whose own first segment is a drive ending in ':' becomes absolute. Any other
     * line is appended to the playlist's parent path. An exception, such as charAt on an empty
     * line, yields null, which readPlaylist skips.
     */
    private static String resolvePath(String s, String s1)
    {
        String targ = null;
        if (s != null)
        {
            try
            {
                String temp = s.replace('\\', '/');
                if (temp.charAt(0) == '/')
                {
                    targ = StringUtils.getDrive(s1) + temp;
                }
                else
                {
                    String root = StringUtils.getDrive("/" + temp);
                    if (root.endsWith(":"))
                    {
                        targ = "/" + temp;
                    }
                    else
                    {
                        targ = StringUtils.getParentPath(s1) + temp;
                    }
                }
            }
            catch (Exception _ex) {}
        }
        return targ;
    }

    /**
     * Gives "artist - title" when both are non-empty and the title alone when the artist is empty.
     * When only the artist is set it gives "", so save writes no #EXTINF line for that track.
     */
    private static String buildTitle(String s, String s1)
    {
        String s2 = "";
        if (s == null)
        {
            s = "";
        }
        if (s1 == null)
        {
            s1 = "";
        }
        if (((s.length() > 0 ? 1 : 0) & (s1.length() > 0 ? 1 : 0)) != 0)
        {
            s2 = s2 + s;
            s2 = s2 + " - ";
            s2 = s2 + s1;
        }
        else
            if (s.length() < 1)
            {
                s2 = s2 + s1;
            }
        return s2;
    }

    /**
     * Maps each character to a single byte value. Codes 1040 to 1103 drop by 848, so 1040 becomes
     * 192 and 1103 becomes 255; 1025 becomes 168 and 1105 becomes 184. Any other code above 255
     * becomes '!', and NUL characters are dropped.
     */
    private static String toDeviceCharset(String s)
    {
        if (s == null)
        {
            return s;
        }

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            int c = (int) s.charAt(i);

            if (((c >= 1040 ? 1 : 0) & (c <= 1103 ? 1 : 0)) != 0)
            {
                c -= 848;
            }
            if (c == 1025)
            {
                c = 168;
            }
            if (c == 1105)
            {
                c = 184;
            }

            if (c > 255)
            {
                c = '!';
            }

            if (c != 0)
            {
                stringBuffer.append((char) c);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Drops the first character, which is usually the leading '/', and turns the remaining slashes
     * into backslashes. When both paths report the same drive, everything before the first
     * backslash is removed too. For example, "E:\Music\a.mp3" becomes "\Music\a.mp3". The result
     * then passes through toDeviceCharset.
     */
    private String toRelativePath(String s, String s1)
    {
        if (s != null)
        {
            StringBuffer finalPath = new StringBuffer();
            String substring = null;
            int length = s.length();
            char currentChar;
            for (int i = 1; i < length; i++)
            {
                currentChar = s.charAt(i);
                if (currentChar == '/')
                {
                    finalPath.append('\\');
                }
                else
                {
                    finalPath.append(currentChar);
                }
            }
            substring = StringUtils.getDrive(s);
            if ((substring.compareTo(StringUtils.getDrive(s1)) == 0 ? 1 : 0) != 0)
            {
                int j;
                for (j = 0; j < length; j++)
                    if (finalPath.charAt(j) == '\\')
                    {
                        break;
                    }

                finalPath.delete(0, j);
            }
            substring = finalPath.toString();
            return toDeviceCharset(substring);
        }
        else
        {
            // A null library path is written as an empty line.
            return "";
        }
    }
}
