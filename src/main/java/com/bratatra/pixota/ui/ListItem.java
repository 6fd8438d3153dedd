package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Image;

/**
 * An entry of a ThumbnailList: a file or folder name and its icon.
 */
public class ListItem {

    private final String name;
    private Image icon;

    /**
     * @param data extra data of the entry; the browser passes none.
     */
    public ListItem(String name, Image icon, Object data) {
        // data is not stored; only the name and the icon are kept.
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Image getIcon() {
        return icon;
    }

    /**
     * The icon is replaced while thumbnails load, so unlike the name it is not final.
     */
    public void setIcon(Image icon) {
        this.icon = icon;
    }
}
