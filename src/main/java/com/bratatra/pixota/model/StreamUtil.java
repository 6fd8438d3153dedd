package com.bratatra.pixota.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading helpers for streams and JPEG headers.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Reads the stream to its end; does not close it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * @return the text of a resource of the application, read as UTF-8
     */
    public static String readResource(String name) throws IOException {
        InputStream in = StreamUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Looks for the thumbnail that a camera embeds in the EXIF header (APP1) of a JPEG file.
     * @param in the start of the file
     * @return the thumbnail, itself a JPEG image, or null if the header holds none
     */
    public static byte[] extractThumbnail(InputStream in) throws IOException {
        byte[] data = readAll(in);
        // A JPEG starts with the SOI marker FF D8.
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
            return null;
        }
        int pos = 2;
        try {
            // Walks the segments up to the start of the image data (SOS).
            while ((data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xFF) != 0xDA) {
                // The two-byte big-endian segment length counts itself but not the marker, hence
                // pos += 2 + length.
                int length = read(data, pos + 2, 2, false);
                // APP1 holds "Exif" plus two zero bytes, so the TIFF header starts 10 bytes after
                // the marker.
                if ((data[pos + 1] & 0xFF) == 0xE1 && new String(data, pos + 4, 4).equals("Exif")) {
                    return fromExif(data, pos + 10, pos + 2 + length);
                }
                pos += 2 + length;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // The header was cut off before a thumbnail was found.
        }
        return null;
    }

    /**
     * @param tiff where the TIFF header of the EXIF data starts; offsets count from there
     * @param end where the EXIF segment ends
     */
    private static byte[] fromExif(byte[] data, int tiff, int end) {
        // "II" marks little-endian TIFF data. Anything else is read as big-endian.
        boolean little = data[tiff] == 'I';
        int ifd0 = tiff + read(data, tiff + 4, 4, little);
        // IFD1, the one that follows IFD0, describes the thumbnail.
        int ifd1 = read(data, ifd0 + 2 + read(data, ifd0, 2, little) * 12, 4, little);
        if (ifd1 == 0) {
            return null;
        }
        int offset = -1;
        int length = -1;
        int entries = read(data, tiff + ifd1, 2, little);
        for (int i = 0; i < entries; i++) {
            int entry = tiff + ifd1 + 2 + i * 12;
            int tag = read(data, entry, 2, little);
            // 0x0201 and 0x0202 are the EXIF tags for the thumbnail's offset and length. The value
            // sits 8 bytes into the entry.
            if (tag == 0x0201) {
                offset = read(data, entry + 8, 4, little);
            } else if (tag == 0x0202) {
                length = read(data, entry + 8, 4, little);
            }
        }
        // The thumbnail has to lie inside the EXIF segment. A negative offset comes from a 4-byte
        // value with its top bit set.
        if (offset < 0 || length <= 0 || tiff + offset + length > end) {
            return null;
        }
        byte[] thumbnail = new byte[length];
        System.arraycopy(data, tiff + offset, thumbnail, 0, length);
        return thumbnail;
    }

    private static int read(byte[] data, int pos, int size, boolean little) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Reads unsigned bytes. Example: bytes 12 34 give 0x1234 big-endian and 0x3412
            // little-endian.
            int b = data[little ? pos + size - 1 - i : pos + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
