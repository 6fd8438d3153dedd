/*
 * Draws one page of a folder as a list or as a three-column grid, tracks which item has the focus
 * and which is drawn first, and turns key presses into focus moves, page changes or opening an
 * entry. Every focus change goes through setSelection, which clamps both indices and calls
 * scrollToFocus to bring the focused row into view and repaint. Stepping past either end of the
 * page asks the browser for the previous or next page. FIRE hands a picture to the browser's
 * command listener and changes directory for anything else. setItem replaces entries in place in
 * the Vector given to the constructor.
 */
package com.bratatra.pixota.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The page of folders and pictures that the image browser shows: a list of icons and names
 * (display mode 0) or a grid of thumbnails (display mode 1), under a title with the small icon of
 * the memory and the page number.
 */
public class ThumbnailList extends Canvas {

    /**
     * Columns of the grid; list mode shows one item per row.
     */
    private static final int COLUMNS = 3;

    private final String title;
    private final Vector items;
    private final int thumbHeight;
    private final AbstractImageBrowser browser;
    private final int displayMode;
    private final int pageCount;
    private final int pageIndex;
    private final Image smallIcon;
    private final Font font = Font.getDefaultFont();
    private int focus;
    /**
     * Index of the first item drawn; scrollToFocus keeps it at the start of a row.
     */
    private int top;

    public ThumbnailList(String title, Vector items, int thumbHeight, Display display,
            AbstractImageBrowser browser, int displayMode, int pageCount, int pageIndex, Image smallIcon) {
        this.title = title;
        this.items = items;
        this.thumbHeight = thumbHeight;
        this.browser = browser;
        this.displayMode = displayMode;
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        this.smallIcon = smallIcon;
    }

    /**
     * @param selectedIndex the first item shown
     * @param focusIndex the item that has the focus
     */
    public void setSelection(int selectedIndex, int focusIndex) {
        // Both indices are clamped to 0..size-1; on an empty list min gives -1 and max lifts it to
        // 0, so both become 0.
        this.top = Math.max(0, Math.min(selectedIndex, size() - 1));
        this.focus = Math.max(0, Math.min(focusIndex, size() - 1));
        scrollToFocus();
    }

    public int getSelectedIndex() {
        return focus;
    }

    public void selectLast() {
        setSelection(top, size() - 1);
    }

    /**
     * @return how many items fit on the screen at once
     */
    public int getVisibleCount() {
        return Math.min(size(), rows() * perRow());
    }

    /**
     * Rows that fit under the title, never fewer than one. Example: height 320 and font height 16
     * give a title of 20, and thumbnails of 40 give rows of 44, so the grid gets (320 - 40) / 44 =
     * 6 rows, that is 18 items.
     */
    private int rows() {
        // The grid keeps a line at the bottom for the name of the focused item.
        return Math.max(1, (getHeight() - titleHeight() * (1 + displayMode)) / rowHeight());
    }

    private int perRow() {
        return displayMode == 1 ? COLUMNS : 1;
    }

    public int size() {
        return items.size();
    }

    public ListItem getItem(int index) {
        return (ListItem) items.elementAt(index);
    }

    public void setItem(int index, ListItem item) {
        items.setElementAt(item, index);
        repaint();
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Up and down move a whole row: three items in the grid, one in the list. Left and right
        // move one item and only work in the grid.
        int step = action == UP || action == DOWN ? perRow() : 1;
        if (action == FIRE) {
            open();
        } else if (action == UP || (action == LEFT && displayMode == 1)) {
            move(-step);
        } else if (action == DOWN || (action == RIGHT && displayMode == 1)) {
            move(step);
        }
    }

    /**
     * A step that leaves the page turns the page instead, and only when there are several pages.
     * For example, in the grid with 8 items, DOWN from item 6 gives 9, which turns to the next
     * page although that row has no item below.
     */
    private void move(int step) {
        int next = focus + step;
        if (next >= 0 && next < size()) {
            setSelection(top, next);
        } else if (pageCount > 1 && next < 0) {
            browser.previousPage();
        } else if (pageCount > 1) {
            browser.nextPage();
        }
    }

    private void open() {
        if (size() == 0) {
            return;
        }
        String name = getItem(focus).getName();
        // Pictures are the browsable names that are no folders; the rest are folders, "UP" and aliases.
        if (browser.isBrowsable(name) && !name.endsWith("/")) {
            browser.commandAction(List.SELECT_COMMAND, this);
        } else {
            // Stops loading the thumbnails of the current page, and resets to the first page
            // before the directory changes and the new page is shown.
            browser.stopImageLoader();
            browser.pageIndex = 0;
            browser.changeDirectory(name);
            browser.showCurrentDir();
        }
    }

    /**
     * If the focus is above the first row shown, its row becomes the first one; if it is below the
     * last, its row becomes the last one. Example with 3 columns and 18 visible: focus 20 gives
     * top 20 - 2 - 18 + 3 = 3, showing items 3 to 20. The final rounding aligns a top that
     * setSelection passed in unaligned.
     */
    private void scrollToFocus() {
        int perRow = perRow();
        int visible = rows() * perRow;
        if (focus < top) {
            top = focus - focus % perRow;
        } else if (focus >= top + visible) {
            top = focus - focus % perRow - visible + perRow;
        }
        top -= top % perRow;
        repaint();
    }

    private int titleHeight() {
        return font.getHeight() + 4;
    }

    private int rowHeight() {
        // Rows are as tall as the thumbnail or the text, whichever is taller, plus a margin of 4
        // pixels.
        return Math.max(thumbHeight, font.getHeight()) + 4;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int rowHeight = rowHeight();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0x003366);
        g.fillRect(0, 0, width, titleHeight());
        g.setColor(0xFFFFFF);
        int x = 2;
        if (smallIcon != null) {
            g.drawImage(smallIcon, x, titleHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
            x += smallIcon.getWidth() + 2;
        }
        g.drawString(title, x, 2, Graphics.LEFT | Graphics.TOP);
        if (pageCount > 1) {
            // The page number counts from 1 and is shown only when the folder spans several pages.
            g.drawString((pageIndex + 1) + "/" + pageCount, width - 2, 2, Graphics.RIGHT | Graphics.TOP);
        }
        int cellWidth = width / perRow();
        for (int i = top; i < size(); i++) {
            int cell = i - top;
            int cellX = cell % perRow() * cellWidth;
            int cellY = titleHeight() + cell / perRow() * rowHeight;
            // Stops at the first row that would cross the bottom edge, which in grid mode means
            // the name line just above that edge.
            if (cellY + rowHeight > getHeight() - titleHeight() * displayMode) {
                break;
            }
            ListItem item = getItem(i);
            if (i == focus) {
                g.setColor(0x99CCFF);
                g.fillRect(cellX, cellY, cellWidth, rowHeight);
            }
            g.setColor(0x000000);
            Image icon = item.getIcon();
            int iconX = cellX + 2;
            // In the grid the icon is centred in its cell. The name is drawn in the cell only in
            // list mode or when there is no icon.
            if (icon != null && displayMode == 1) {
                g.drawImage(icon, cellX + cellWidth / 2, cellY + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (icon != null) {
                g.drawImage(icon, iconX, cellY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                iconX += icon.getWidth() + 4;
            }
            if (displayMode == 0 || icon == null) {
                g.drawString(item.getName(), iconX, cellY + (rowHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The grid's footer shows the name of the focused item, since cells with an icon show no
        // text.
        if (displayMode == 1 && size() > 0) {
            g.setColor(0x003366);
            g.fillRect(0, getHeight() - titleHeight(), width, titleHeight());
            g.setColor(0xFFFFFF);
            g.drawString(getItem(focus).getName(), 2, getHeight() - titleHeight() + 2, Graphics.LEFT | Graphics.TOP);
        }
    }
}
