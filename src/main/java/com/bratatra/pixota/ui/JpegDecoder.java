package com.bratatra.pixota.ui;

import java.io.InputStream;

/**
 * Receives the pixels of a decoded JPEG image and keeps them at reduced size.
 */
public interface JpegDecoder {

    /**
     * Called once before the pixels, with the full size of the image.
     */
    void setSize(int width, int height) throws Exception;

    /**
     * x and y are in the full size given to setSize; the implementation keeps them at reduced
     * size.
     */
    void setPixel(int x, int y, int rgb);

    /**
     * Decodes the whole image; blocks until it is done.
     */
    void createImage(byte[] data);

    /**
     * Reads the header only.
     * @return width and height of the image
     */
    int[] extractResolution(InputStream in);

    /**
     * Size of the kept, reduced image, not the size given to setSize.
     */
    int getWidth();

    int getHeight();

    int[] getPixels();

    void stop();
}
