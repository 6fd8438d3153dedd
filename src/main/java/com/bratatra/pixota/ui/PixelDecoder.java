package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Image;

/**
 * Turns the pixels of an image into bytes for the thumbnail cache, and back.
 */
public final class PixelDecoder {

    private PixelDecoder() {
    }

    /**
     * @return the ARGB pixels of the image, four bytes each, high byte first
     */
    public static byte[] toBytes(Image image) {
        // The scan length equals the width, so the rows lie back to back in the array.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            // Example: 0x80FF0010 gives the bytes 0x80, 0xFF, 0x00, 0x10; each cast keeps only the
            // low eight bits.
            bytes[i * 4] = (byte) (pixels[i] >> 24);
            bytes[i * 4 + 1] = (byte) (pixels[i] >> 16);
            bytes[i * 4 + 2] = (byte) (pixels[i] >> 8);
            bytes[i * 4 + 3] = (byte) pixels[i];
        }
        return bytes;
    }

    public static int[] toPixels(byte[] bytes) {
        // A length that is not a multiple of four loses its last one to three bytes.
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            // The mask keeps a byte such as 0x80 from spreading its sign into the higher bits.
            pixels[i] = ((bytes[i * 4] & 0xFF) << 24) | ((bytes[i * 4 + 1] & 0xFF) << 16)
                    | ((bytes[i * 4 + 2] & 0xFF) << 8) | (bytes[i * 4 + 3] & 0xFF);
        }
        return pixels;
    }
}
