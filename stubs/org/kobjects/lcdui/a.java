package org.kobjects.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the image scaler of an outside library that no package registry serves. It scales
 * by nearest neighbour to fit the given box, keeping the proportions.
 */
public class a {

    public static Image a(Image image, int width, int height) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        if (sourceWidth * height > sourceHeight * width) {
            height = Math.max(1, sourceHeight * width / sourceWidth);
        } else {
            width = Math.max(1, sourceWidth * height / sourceHeight);
        }
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = source[(y * sourceHeight / height) * sourceWidth + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, true);
    }
}
