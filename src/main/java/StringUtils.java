/*
 * Static helpers for path strings, fonts, clock and duration text, character remapping and a media
 * protocol check. The path helpers cut a location at its nth '/' and expect a non-null argument,
 * except getParentPath and getFileBaseName, which return null for null.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;

public final class StringUtils {
    /**
     * Copies characters up to, but not including, the second '/': "/E:/Music/a.mp3" gives "/E:".
     */
    public static String getDrive(String location) {
        String uri = "";
        byte slashCount = 0;
        for (int i = 0; i < location.length(); i++) {
            if (location.charAt(i) == '/') {
                slashCount++;
            }
            if (slashCount > 1) {
                break;
            }
            uri = uri + location.charAt(i);
        }
        return uri;
    }

    public static String getUrlRoot(String location) {
        String uri = "";
        byte slashCount = 0;
        for (int i = 0; i < location.length(); i++) {
            uri = uri + location.charAt(i);
            if (location.charAt(i) == '/') {
                slashCount++;
            }
            if (slashCount > 2) {
                break;
            }
        }
        return uri;
    }

    public static String topLevelEntry(String path) {
        byte slashCount = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                slashCount++;
                if (slashCount > 3) {
                    return path.substring(0, i + 1);
                }
            }
        }
        return path;
    }

    public static String getParentPath(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        // Scans back to the last '/' and keeps it; with no slash the scan stops at index 0 and one
        // character is returned. "a/b/c.mp3" gives "a/b/".
        int lastSlash = fullPath.length() - 1;
        while ((fullPath.charAt(lastSlash) != '/') & (lastSlash > 0)) {
            lastSlash--;
        }
        return fullPath.substring(0, lastSlash + 1);
    }

    /**
     * Drops the directory, then cuts at the last '.', so "E:/Music/a.live.mp3" gives "a.live"; a
     * name with no dot is kept whole and an empty string gives null.
     */
    public static String getFileBaseName(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        if (fullPath.length() < 1) {
            return null;
        }
        int pathLength = fullPath.length();
        int slashPos = fullPath.length() - 1;
        while ((slashPos >= 0) && (fullPath.charAt(slashPos) != '/')) {
            slashPos--;
        }
        String fileName = fullPath.substring(slashPos + 1, pathLength);
        int dotPos = fileName.length() - 1;
        while ((dotPos >= 0) && (fileName.charAt(dotPos) != '.')) {
            dotPos--;
        }
        return fileName.substring(0, dotPos < 0 ? fileName.length() : dotPos);
    }

    /**
     * Types 1 to 5 pick system fonts of varying size and weight; any other value, 0 and
     * Byte.MIN_VALUE included, falls through to bold small.
     */
    public static Font createFont(byte type) {
        int fontSize;
        int fontStyle;
        int fontFace;
        if (type == 1) {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_SMALL;
        } else if (type == 2) {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_BOLD;
            fontSize = Font.SIZE_MEDIUM;
        } else if (type == 3) {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_MEDIUM;
        } else if (type == 4) {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_BOLD;
            fontSize = Font.SIZE_LARGE;
        } else if (type == 5) {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_PLAIN;
            fontSize = Font.SIZE_LARGE;
        } else {
            fontFace = Font.FACE_SYSTEM;
            fontStyle = Font.STYLE_BOLD;
            fontSize = Font.SIZE_SMALL;
        }
        return Font.getFont(fontFace, fontStyle, fontSize);
    }

    public static String formatClock(byte hourOffset) {
        Calendar cal = Calendar.getInstance();
        StringBuffer stringBuffer = new StringBuffer();
        // Any exception leaves whatever text was built so far.
        try {
            cal.setTime(new Date(System.currentTimeMillis()));
            // The offset is wrapped once past 23, so hour 22 plus 3 gives 1, shown as "01".
            int hour = cal.get(Calendar.HOUR_OF_DAY) + hourOffset;
            if (hour > 23) {
                hour -= 24;
            }
            if (hour < 10) {
                stringBuffer.append("0");
            }
            stringBuffer.append(hour);
            stringBuffer.append(':');
            int minute = cal.get(Calendar.MINUTE);
            if (minute < 10) {
                stringBuffer.append("0");
            }
            stringBuffer.append(minute);
        } catch (Exception e) {
        }
        return stringBuffer.toString();
    }

    public static boolean supportsFileProtocol() {
        String[] protocols;
        boolean result = false;
        // Passing null asks Manager for every supported protocol; only an exact "file" entry
        // counts.
        if ((protocols = Manager.getSupportedProtocols(null)) != null) {
            for (int i = 0; i < protocols.length; i++) {
                if (protocols[i].compareTo("file") == 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Zero or negative input gives "00:00"; the hours field appears only from 3600 seconds.
     * Example: 3725 is 62 minutes 5 seconds, so hours 1, minutes 2, "01:02:05".
     */
    public static String formatDuration(int totalSeconds) {
        String duration = "00:00";
        if (totalSeconds > 0) {
            String str = "";
            int hours = 0;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            if (minutes > 59) {
                hours = minutes / 60;
                minutes %= 60;
                str = hours < 10 ? str + "0" + hours : str + hours;
                str = str + ":";
            }
            str = minutes < 10 ? str + "0" + minutes : str + minutes;
            str = str + ":";
            duration = seconds < 10 ? str + "0" + seconds : str + seconds;
        }
        return duration;
    }

    /**
     * Null is returned as is. Raises characters 192 to 255 by 848 (192 becomes 1040, 255 becomes
     * 1103) and maps 168 to 1025 and 184 to 1105; other characters pass through. Output stops at
     * the first character 0, dropping anything after it.
     */
    public static String toCyrillic(String str) {
        int ch2;
        if (str == null) {
            return str;
        }
        StringBuffer result = new StringBuffer();
        for (int j = 0; j < str.length(); j++) {
            if ((ch2 = str.charAt(j)) >= 192 && ch2 <= 255) {
                ch2 += 848;
            }
            if (ch2 == 168) {
                ch2 = 1025;
            }
            if (ch2 == 184) {
                ch2 = 1105;
            }
            if (ch2 != 0) {
                result.append((char) ch2);
            } else if (ch2 == 0) {
                break;
            }
        }
        return result.toString();
    }

    /**
     * Null gives "". Characters 1072 to 1103 drop by 32 into 1040 to 1071 and 1105 becomes 1025;
     * toUpperCase then handles the rest.
     */
    public static String toUpperCyrillic(String str) {
        if (str == null) {
            return "";
        }
        if (str == "") {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            int ch2 = str.charAt(i);
            if (ch2 >= 1072 && ch2 <= 1103) {
                ch2 -= 32;
            } else if (ch2 == 1105) {
                ch2 = 1025;
            }
            result.append((char) ch2);
        }
        return result.toString().toUpperCase();
    }
}
