package com.bratatra.pixota.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the JPEG decoder of the phone, which would outgrow all its callers: the JDK's
 * javax.imageio decodes, and the pixels go to the JpegDecoder one by one.
 */
public class ImageDecoder {

    private int[] resolution;
    private volatile boolean stopped;

    /**
     * Reads the size of the image, for getResolution().
     */
    public void readHeader(InputStream in) throws IOException {
        ImageInputStream stream = ImageIO.createImageInputStream(in);
        Iterator readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) {
            throw new IOException("Unknown image format");
        }
        ImageReader reader = (ImageReader) readers.next();
        try {
            reader.setInput(stream);
            resolution = new int[] {reader.getWidth(0), reader.getHeight(0)};
        } finally {
            reader.dispose();
        }
    }

    /**
     * @return width and height read by readHeader()
     */
    public int[] getResolution() {
        return resolution;
    }

    public void decode(InputStream in, JpegDecoder target) throws Exception {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Unknown image format");
        }
        target.setSize(image.getWidth(), image.getHeight());
        for (int y = 0; y < image.getHeight() && !stopped; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                target.setPixel(x, y, image.getRGB(x, y));
            }
        }
    }

    public void stop() {
        stopped = true;
    }
}
