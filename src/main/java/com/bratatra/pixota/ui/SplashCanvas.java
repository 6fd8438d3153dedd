/*
 * Paints a white screen with one large bold black word in the middle while the application starts.
 */
package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen shown while the application starts.
 */
public class SplashCanvas extends Canvas {

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The BASELINE anchor puts the bottom of the letters, not their top, at half the height,
        // so the word sits just above the centre.
        g.drawString("Photography", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
