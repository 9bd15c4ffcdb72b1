/*
 * Reads the bytes between two offsets of a random-access file into a new array.
 */
package io.rtc.util;

import java.io.RandomAccessFile;

public class FileSpiteUtils {

    public static byte[] getByte(RandomAccessFile file, long startPos, long endPos) {
        // The end offset is exclusive, so startPos 100 and endPos 164 give a 64-byte array.
        final byte[] bytes = new byte[(int) (endPos - startPos)];
        // When the file is null, the zero-filled array is returned unread.
        if (file != null) {
            try {
                file.seek(startPos);
                file.readFully(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return bytes;
    }
}
