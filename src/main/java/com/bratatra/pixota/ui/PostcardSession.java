package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.AppState;
import com.bratatra.pixota.model.StreamUtil;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Print and post: the user chooses a product, then a photo in the image browser; the order goes
 * to the outbox, which sends it to the server.
 */
public class PostcardSession extends AlbumSession implements CommandListener {

    private final List productList;
    /**
     * Stays -1 until the user picks a product from the list.
     */
    private int product = -1;
    private String image;

    /**
     * @param title title of the product list
     */
    public PostcardSession(String title, PixotaMIDlet midlet, AppState appState) {
        super(midlet, appState);
        productList = new List(title, List.IMPLICIT);
        try {
            // One product a line.
            String products = StreamUtil.readResource("/products.txt");
            // A last line without a newline still counts, since end falls back to the length.
            for (int start = 0, end; start < products.length(); start = end + 1) {
                end = products.indexOf('\n', start);
                end = end == -1 ? products.length() : end;
                if (end > start) {
                    // trim also drops a carriage return before the newline.
                    productList.append(products.substring(start, end).trim(), null);
                }
            }
        } catch (IOException e) {
            // On a read failure the list stays empty and the session still opens.
            Logger.getLogger("PostcardSession").error("PostcardSession(), IOException: " + e);
        }
        // In full screen the list carries the MIDlet's exit command instead of back.
        productList.addCommand(midlet.isFullScreen() ? midlet.exitCommand : BrowserCommands.backCommand);
        productList.setCommandListener(this);
    }

    /**
     * Shows a screen of the session.
     * @param screen 20 the product list, 21 the image browser
     */
    public void show(int screen) {
        // Any other screen number goes to AlbumSession.
        if (screen == 20) {
            Display.getDisplay(midlet).setCurrent(productList);
        } else {
            super.show(screen);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // The product is kept before the browser opens, because choose() uses it for the
            // order.
            product = productList.getSelectedIndex();
            show(21);
        } else if (c == BrowserCommands.backCommand) {
            midlet.showNextScreen();
        } else {
            midlet.commandAction(c, d);
        }
    }

    protected void choose(String fileUrl) {
        image = fileUrl;
        // After a photo is chosen the product list shows again, ready for the next order.
        show(20);
        appState.getOutbox().add(fileUrl, productList.getString(product));
    }

    /**
     * Leaving the browser returns to the product list.
     */
    protected void back() {
        show(20);
    }

    /**
     * @return the index of the product of the last order, or -1
     */
    public int getProduct() {
        return product;
    }

    /**
     * @return the photo of the last order, or null
     */
    public String getImage() {
        return image;
    }
}
