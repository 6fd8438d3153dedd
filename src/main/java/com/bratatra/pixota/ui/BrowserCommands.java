/*
 * Holds one shared instance of each common LCDUI command, so screens can add the same objects and
 * listeners can tell them apart by identity, as PostcardSession does with backCommand.
 */
package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Command;

/**
 * Commands shared by the screens of the application.
 */
public final class BrowserCommands {

    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * Priority 2 ranks Exit below the other commands, since in MIDP a lower number means a more
     * important command.
     */
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command openCommand = new Command("Open", Command.ITEM, 1);
    public static final Command selectCommand = new Command("Select", Command.ITEM, 1);
    public static final Command stopCommand = new Command("Stop", Command.STOP, 1);
    /**
     * Has the same type and priority as okCommand but is a separate object, so a listener
     * comparing with == can tell Yes from OK.
     */
    public static final Command yesCommand = new Command("Yes", Command.OK, 1);

    private BrowserCommands() {
    }
}
