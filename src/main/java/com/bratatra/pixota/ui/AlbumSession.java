package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.AppState;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Upload photos: each photo chosen in the image browser goes to the outbox, which sends it to the
 * online album.
 */
public class AlbumSession implements MidletContext {

    protected final PixotaMIDlet midlet;
    protected final AppState appState;
    protected final AbstractImageBrowser browser;

    public AlbumSession(PixotaMIDlet midlet, AppState appState) {
        this.midlet = midlet;
        this.appState = appState;
        this.browser = new Browser();
    }

    public AppState getAppState() {
        return appState;
    }

    public PixotaMIDlet getMidlet() {
        return midlet;
    }

    /**
     * Shows a screen of the session.
     * @param screen 11, the image browser, the only screen of the album
     */
    public void show(int screen) {
        // screen is not looked at. Each call starts the browser on a new thread.
        new Thread(browser).start();
    }

    /**
     * Leaves the session: stops loading thumbnails.
     */
    public void hide() {
        browser.stopImageLoader();
    }

    /**
     * @return the index of the focused entry of the image browser
     */
    public int getCurrentImage() {
        // Returns 0 until the browser has built its list.
        return browser.currentWidget == null ? 0 : browser.currentWidget.getSelectedIndex();
    }

    /**
     * A photo was chosen in the image browser: it goes to the outbox. A screen shown after this
     * call would hide the form of a connection failure.
     */
    protected void choose(String fileUrl) {
        // "" as the product marks an album upload. add() also starts the transfer.
        appState.getOutbox().add(fileUrl, "");
    }

    /**
     * Back on the image browser: returns to the main flow.
     */
    protected void back() {
        midlet.showNextScreen();
    }

    private class Browser extends AbstractImageBrowser {

        Browser() {
            super(AlbumSession.this);
        }

        public Image iconFor(String fileName) {
            return this.defaultImageIcon;
        }

        public Image placeholderFor(String fileName) {
            return this.waitIcon;
        }

        public void refreshView() {
            this.currentWidget.addCommand(this.imageViewCommand);
        }

        public Image frameThumbnail(Image image, String fileName) {
            // The frame is 2 pixels wider and taller than the image, leaving a 1-pixel grey border
            // around it.
            Image frame = Image.createImage(image.getWidth() + 2, image.getHeight() + 2);
            Graphics g = frame.getGraphics();
            g.setColor(0x808080);
            g.drawRect(0, 0, image.getWidth() + 1, image.getHeight() + 1);
            g.drawImage(image, 1, 1, Graphics.TOP | Graphics.LEFT);
            return frame;
        }

        public void commandAction(Command command, Displayable displayable) {
            // The base class handles the command first.
            super.commandAction(command, displayable);
            if (command == BrowserCommands.backCommand) {
                // Loading stops before leaving, so no thumbnail work runs after back().
                this.stopImageLoader();
                back();
            } else if ((command == List.SELECT_COMMAND) && (displayable == this.currentWidget)) {
                choose("file:///" + this.currentPath + this.currentWidget.getItem(this.currentWidget.getSelectedIndex()).getName());
            }
        }
    }
}
