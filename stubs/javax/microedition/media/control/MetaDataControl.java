/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.MetaDataControl,
 * which no registry serves and the MicroEmulator 2.0.4 jars lack. Only the member MediaFile calls.
 * MicroEmulator hands back null for getControl("MetaDataControl"); MediaFile then names tracks from their files.
 */
package javax.microedition.media.control;

public interface MetaDataControl extends javax.microedition.media.Control {
    /** The value of a metadata key ("title", "author", "album"), or null. */
    String getKeyValue(String key);
}
