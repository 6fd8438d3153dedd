/*
 * Reads the application properties into static settings when constructed, then handles MIDlet
 * lifecycle, screen flow and user commands for a photo upload and printed-postcard client. On the
 * first startApp it checks five protected APIs, creates AppState and registers itself as its
 * listener. When launched by an SMS push it runs an update check, then hands control to
 * showNextScreen. showNextScreen routes to terms, registration, waiting, remaining-images, a
 * preselected service or the main list, based on AppState's confirmed and registered flags and
 * stored number. It is called again after most user actions. commandAction dispatches on which
 * Displayable raised the command, and handleEvent reacts to string events reported by AppState.
 * Most static forms are built once and cached in fields so commandAction can match them by
 * identity.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.AppState;
import com.bratatra.pixota.model.StateListener;
import com.bratatra.pixota.model.VirtualContact;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Main entry point of application.
 */
public class PixotaMIDlet extends MIDlet implements CommandListener, StateListener {

    // URL of upload server.
    public static String uploadUrl;
    // URL to fetch JAR update.
    public static String updateUrl;
    // URL to check if update is available.
    public static String updateCheckUrl;
    // URL to online help of application.
    public static String helpUrl;
    // URL to wap photoalbum.
    public static String photoalbumUrl;
    // Source identifier read from the application properties.
    public static String source;
    /**
     * Set to true only when the UI_priority property equals "true"; any other value leaves it
     * false.
     */
    public static boolean uiPriority = false;
    /**
     *  In pixels.
     */
    public static int maxJpegWidth;
    /**
     *  In pixels.
     */
    public static int maxJpegHeight;
    // Vertical image offset, in pixels.
    public static int imageOffsetY;
    /**
     *  In pixels.
     */
    public static int thumbWidth;
    /**
     *  In pixels.
     */
    public static int thumbHeight;
    /**
     *  Number of list items shown in a page-based list.
     */
    public static int listItems;
    /**
     *  If the phone supports thumbnails.
     */
    public static boolean supportsThumbnail = false;
    /**
     * Local registration port, always prefixed with ':'.
     */
    public static String localRegPort = ":5000";
    /**
     * Billing registration number, empty if not set.
     */
    public static String billingRegNumber = "";
    /**
     * Manufacturer of current phone.
     */
    public static String phoneManufacturer = "";
    // Manufacturer with its own permission instructions.
    public static String defaultManufacturer = "sony";
    /**
     * Mobile number used when registration is not required.
     */
    public static String defaultMobileNumber = "";

    /**
     * Logger tagged with this class name, used for the debug and error traces below.
     */
    private Logger log;

    /**
     * Field initializers run before the constructor body, so the MIDlet-Version property is read
     * here during construction. The text is shown by the About menu (menu 11 in buildMenuForm).
     */
    private final String copyrightText = "\n" +
            "Lumen Labs Ltd. Copyright 2004, Alex Brenner, Kim Ostrow. " +
            "Photography powered by PixOTA (TM), version " +
            getAppProperty("MIDlet-Version") + ".";

    /**
     * Copies the application properties into the static fields used by the sessions and forms. The
     * size and list properties go through Integer.parseInt, so each must be present and numeric or
     * construction throws NumberFormatException. UI_priority, supports_thumbnail and
     * local_reg_port are used without a null check, so they must also be present.
     */
    public PixotaMIDlet() {
        System.out.println("**********************************************");
        log = Logger.getLogger("PixotaMIDlet");

        uploadUrl = getAppProperty("upload_url");
        updateUrl = getAppProperty("update_url");
        updateCheckUrl = getAppProperty("update_url_check");
        helpUrl = getAppProperty("help_url");
        photoalbumUrl = getAppProperty("photoalbum_url");

        getAppProperty("image_phone_path");
        getAppProperty("image_mc_standard_path");
        getAppProperty("image_mc_custom_path");

        source = getAppProperty("source");
        if (getAppProperty("UI_priority").equals("true")) {
            uiPriority = true;
        }
        maxJpegWidth = Integer.parseInt(getAppProperty("maximum_jpeg_width"));
        maxJpegHeight = Integer.parseInt(getAppProperty("maximum_jpeg_height"));
        imageOffsetY = Integer.parseInt(getAppProperty("image_offsetY"));
        thumbWidth = Integer.parseInt(getAppProperty("thumb_width"));
        thumbHeight = Integer.parseInt(getAppProperty("thumb_height"));
        listItems = Integer.parseInt(getAppProperty("list_items"));
        if (getAppProperty("supports_thumbnail").equals("true")) {
            supportsThumbnail = true;
        }
        localRegPort = getAppProperty("local_reg_port");

        // Normalises the port so it can be appended straight to a phone number, for example "5000"
        // becomes ":5000" while ":5000" is kept, giving "447712345:5000" in showNextScreen.
        if (!localRegPort.substring(0, 1).equals(":")) {
            localRegPort = ":" + localRegPort;
        }

        billingRegNumber = getAppProperty("billing_reg_number");

        // An empty billing number means no billing registration SMS is sent after self
        // registration. It also means main list item 0 opens without waiting for provider
        // registration.
        if (billingRegNumber == null) {
            billingRegNumber = "";
        }
        phoneManufacturer = getAppProperty("phone_manufacturer");

        if (phoneManufacturer == null) {
            phoneManufacturer = "";
        }

        // Default is not to skip MainList.
        preselectedState = 0;

        // Maps the property to a switchMode state: "postcard" gives 1 (postcard session),
        // "photoalbum" gives 2 (album session), and anything else or a missing property keeps 0
        // (main list).
        String preselectedPreference = getAppProperty("preselected_app_state");

        if (preselectedPreference != null) {
            if (preselectedPreference.equals("postcard")) {
                preselectedState = 1;
            } else if (preselectedPreference.equals("photoalbum")) {
                preselectedState = 2;
            }
        }
    }

    /**
     * Lets anonymous Thread subclasses reach the MIDlet, since inside them this refers to the
     * thread.
     */
    public final PixotaMIDlet getMidlet() {
        return this;
    }

    /**
     * The "Permission denied" title matches neither special title in commandAction, so Exit here
     * goes through exitApp and saves state.
     */
    public final void showCameraDenied() {
        messageForm = new Form("Permission denied");
        messageForm.append("Permission denied to access camera. Please exit and change your settings to allow accessing the camera.");
        messageForm.addCommand(BrowserCommands.exitCommand);
        messageForm.setCommandListener(PixotaMIDlet.this);
        display.setCurrent(messageForm);
    }

    /**
     * Indicates which UI to be displayed directly.
     * @return false if main page must be displayed first
     */
    protected final boolean hasPreselectedState() {
        // Non-zero only when preselected_app_state named a known service in the constructor.
        if (preselectedState == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return true if a service is shown without the main list, so that its screens carry the
     *         main-menu commands instead of Back
     */
    public final boolean isFullScreen() {
        // Same test as hasPreselectedState: with a preselected service the main list is never
        // shown, so there is nothing to go back to.
        return hasPreselectedState();
    }

    /**
     * Runs on every start and every resume after pauseApp. The permission check and splash happen
     * before the firstStart guard, so a refused permission is re-checked on each call.
     * Initialisation, push handling and the first screen happen only once.
     */
    protected final void startApp() throws MIDletStateChangeException {
        boolean start = true;
        display = Display.getDisplay(this);

        // Each entry is passed to MIDlet.checkPermission, which returns 1 for allowed, 0 for
        // denied and -1 when the user would be asked.
        String[] protectedAPIs  = {
            "javax.microedition.io.Connector.file.read",
            "javax.microedition.io.Connector.file.write",
            "javax.microedition.io.Connector.http",
            "javax.microedition.pim.ContactList.read",
            "javax.microedition.pim.ContactList.write"
        };

        // Every permission must be granted (1) to start.
        for (int i=0;i<protectedAPIs.length;i++) {
            // A result of -1 (would prompt) also stops startup, so the user must set every listed
            // permission to allowed.
            if (checkPermission(protectedAPIs[i]) != 1) {
                start = false;
                break;
            }
        }

        if (start) {
            // Show the simple splash screen, at the first start only: a resumed application
            // keeps the screen it showed when it was paused.
            if (firstStart) {
                // The splash stays until a later step replaces it, such as showStatus or
                // showNextScreen.
                display.setCurrent(new SplashCanvas());
            }
        } else {
            // firstStart is still true here, so after the user changes settings and restarts,
            // initialisation runs normally.
            showPermissionRequired();
            return;
        }
        
        /*
         * startApp() may be called more than once; only initialize the first time.
         */
        try {
            // startApp() runs again after every pauseApp(); this guard keeps AppState from being
            // rebuilt, so resuming returns to the screen shown before the pause.
            if (firstStart == false) {
                return;
            }
            // Cleared before initialisation so an exception thrown during setup does not cause a
            // second AppState to be built on the next resume.
            firstStart = false;

            appState = new AppState();
            appState.setListener(this);
            // The listener is set before initialize so that events raised during initialisation
            // already reach handleEvent.
            appState.initialize();

            // permissionDenied is set only by handleEvent's denied_data_alert case. Returning here
            // leaves its "Permission required" form on screen until the user exits.
            if (permissionDenied) {
                // In order to display alert and exit on user input.
                return;
            }

            // Push must be registered.
            if (getAppProperty("push_required").equals("true")) {
                // listConnections(true) returns only connections with input waiting, so a match
                // means this launch came from an incoming SMS on that port.
                String[] connections = PushRegistry.listConnections(true);
                if ((connections != null) && (connections.length > 0)) {
                    log.debug("startApp(), connections=" + connections[0]);
                    for (int i = 0; i < connections.length; i++) {
                        // Push should match port 6000.
                        if (connections[i].equals("sms://:6000")) {
                            // pushTriggered makes startUpdate close the application silently on
                            // connection or permission failure, instead of showing an alert nobody
                            // asked for.
                            pushTriggered = true;
                            showStatus();
                            // startUpdate works on its own thread and writes into statusForm, so
                            // showStatus must have created that form first.
                            startUpdate();
                            // Wait until finished.
                            while (!updateFinished) {
                                // Polls every 500 ms until the update thread sets the volatile
                                // updateFinished. This blocks startApp, while the status gauge
                                // keeps showing.
                                synchronized (this) {
                                    try {
                                        this.wait(500);
                                    } catch (InterruptedException e) {
                                        // Awake from interrupt.
                                    }
                                }
                            }
                            // When no update was installed, confirmation is cleared, so the
                            // following showNextScreen opens the terms form before anything else.
                            if (!updateDone) {
                                // Only when no update was installed.
                                try {
                                    appState.setConfirmed(false);
                                } catch (IOException e) {
                                    log.debug("startApp(), IOException: " + e);
                                } catch (RecordStoreException e) {
                                    log.debug("startApp(), RecordStoreException: " + e);
                                }
                            }
                            // Only the first matching push connection is handled.
                            break;
                        }
                    }
                }
            }

            // findContact may return null when the contact list cannot be read; the null check
            // below keeps the registration unchanged in that case.
            if (getAppProperty("virtual_contact_required").equals("true")) {
                // Is DO_NOT_DELETE contact existing?
                VirtualContact contact = appState.findContact("DO_NOT_DELETE");

                // Empty contact field resets the mobile number. A contact list that cannot be
                // read (null) leaves the registration as it is.
                if ((contact != null) && contact.getNumber().equals("")) {
                    // Clearing the number makes showNextScreen fall through to the registration
                    // form, because an empty stored number is treated like a missing one.
                    appState.setRegistration("", false, false);
                }
            }

            // Repeats the check because push and contact handling may run handleEvent in between.
            if (permissionDenied == false) {
                showNextScreen();
            }
        } catch (Exception e) {
            // Any failure is only logged. startApp then returns normally and leaves the splash or
            // whatever screen was last set.
            log.debug("startApp(), Exception: " + e);
            e.printStackTrace();
        }
    }

    protected final void pauseApp() {
        log.debug("pauseApp() called.");

        int currImg = 0;
        // currentState is set by switchMode to 1 or 2 only after the matching session was created,
        // so the session used here is not null. For any other state the image index saved is 0,
        // and without a postcard session the product is -1 and the image null.
        if (currentState == 2) {
            currImg = albumSession.getCurrentImage();
        } else if (currentState == 1) {
            currImg = postcardSession.getCurrentImage();
        }

        // Save current state.
        appState.saveState(currentState,
                   currImg,
                   postcardSession == null ? -1 : postcardSession.getProduct(),
                   postcardSession == null ? null : postcardSession.getImage());
    }

    protected final void destroyApp(boolean unconditional) {
        log.debug("destroyApp(), unconditional=" + unconditional);

        try {
            // Only an unconditional destroy saves here. exitApp has already saved before calling
            // destroyApp(false), so its exit path does not save twice.
            if ((appState != null) && (unconditional == true)) {
                log.debug("destroyApp(), save current state.");
                appState.cleanUp();
                appState.saveSettings();
                appState.saveImages();
                appState.closeStores();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDestroyed();
    }

    /**
     * Obtained in startApp; every screen change in this class goes through it.
     */
    private Display display;
    // Main menu commands.
    public final Command aboutCommand = new Command("About", Command.SCREEN, 0);
    public final Command termsCommand = new Command("Terms & Conditions", Command.SCREEN, 1);
    public final Command helpCommand = new Command("Help", Command.SCREEN, 2);
    /**
     * This Exit sits only on the main list and opens the exit confirmation menu (13). Forms use
     * BrowserCommands.exitCommand instead, which commandAction handles per form.
     */
    public final Command exitCommand = new Command("Exit", Command.BACK, 0);
    private final Command acceptCommand = new Command("Accept", Command.OK, 1);
    private final Command retryCommand = new Command("Retry", Command.OK, 1);
    private final Command resumeCommand = new Command("Resume", Command.OK, 1);
    /**
     * Used on the remaining-images form to postpone sending.
     */
    private final Command noCommand = new Command("No", Command.EXIT, 1);
    private List mainList;
    private Form menuForm;
    private Form statusForm;
    private Alert updateAlert;
    private Form messageForm;
    /**
     * The screen to return to when the user picks Resume after a connection failure.
     */
    private Displayable previousDisplayable;
    private AppState appState;
    /**
     * Sessions are created lazily by switchMode and reused, so switching back keeps their state.
     */
    private PostcardSession postcardSession;
    private AlbumSession albumSession;
    // State management.
    private int currentState = 0;
    /**
     * Menu currently shown in the application menu form.
     */
    private int currentMenu;
    /**
     * Check if app has started up for the first time.
     */
    private boolean firstStart = true;
    /**
     * Required for not showing the RemainingForm more than once.
     */
    private boolean remainingSkipped;
    /**
     * True if required permissions were denied.
     */
    private boolean permissionDenied;
    /**
     * True if the application was started by a push connection.
     */
    private volatile boolean pushTriggered;
    /**
     * True if an update was completed.
     */
    private volatile boolean updateDone;
    /**
     * To know if startUpdate is finished.
     */
    private volatile boolean updateFinished;
    /**
     * Indicates which initial UI state has been preselected or 0 if MainList is desired.
     */
    private int preselectedState;
    // Static forms.
    private Form termsForm;
    /**
     * Built on first use by the build methods and kept, so commandAction can identify them with ==
     * against the current Displayable.
     */
    private Form notificationForm;
    private Form registrationForm;
    private Form waitingForm;
    private Form remainingForm;

    /**
     * Checks if number needs to be entered and registration has immediately to happen.
     * Checks if UI state is locked for images remaining and correctly displays UI state.
     */
    public final void showNextScreen() {
        // When registration is not required, a missing or empty number is replaced by
        // defaultMobileNumber and marked registered, so the registration screens are skipped.
        if (getAppProperty("registration_required").equals("true") == false) {
            String registeredNumber = appState.getMobileNumber();
            if (registeredNumber == null) {
                appState.setRegistration(defaultMobileNumber, true, false);
            } else if (registeredNumber.equals("")) {
                appState.setRegistration(defaultMobileNumber, true, false);
            }
        }

        final String lastSuppliedNumber = appState.getMobileNumber();
        boolean isRegistered = appState.isRegistered();
        boolean isConfirmed = appState.isConfirmed();

        log.debug("showNextScreen(), mobileNumber=" + lastSuppliedNumber);
        log.debug("showNextScreen(), isRegistered=" + isRegistered);
        log.debug("showNextScreen(), confirmed=" + isConfirmed);

        // The checks run in priority order: terms, number entry, waiting for registration,
        // remaining images, preselected service, main list. For example, confirmed and
        // unregistered with number "447712345" shows the waiting form and sends "447712345:5000".
        if (isConfirmed == false) {
            display.setCurrent(buildTermsForm());
        } else if ((isRegistered == false) && (lastSuppliedNumber == null)) {
            display.setCurrent(buildRegistrationForm());
        } else if ((isRegistered == false) && (lastSuppliedNumber != null)) {
            // Case waiting for registration of lastSuppliedNumber.
            if (lastSuppliedNumber.equals("")) {
                display.setCurrent(buildRegistrationForm());
            } else {
                display.setCurrent(buildWaitingForm());
                appState.setRegistration(lastSuppliedNumber, false, false);
                // Sending runs off the event thread so the waiting gauge keeps animating. The
                // number is stored first as unregistered, so a restart returns to this waiting
                // case.
                new Thread() {
                    // Copies the final local into the thread, so later changes to the stored
                    // number do not affect this send.
                    private final String phoneNumber = lastSuppliedNumber;
                    public void run() {
                        appState.sendRegistration(phoneNumber + localRegPort);
                    }
                }.start();
            }
        } else if ((appState.getRemainingCount() > 0) && (remainingSkipped == false)) {
            // Case shown every time restart if images remaining.
            display.setCurrent(buildRemainingForm());
        } else if (preselectedState != 0) {
            // Go directly into state.
            switchMode(preselectedState);
        } else {
            display.setCurrent(buildMainList()); // Default mode.
        }
    }

    /**
     * The first block handles main-menu commands from any screen. The second block dispatches on
     * the source screen; a main-menu command also reaches the mainList branch but matches none of
     * its commands there.
     */
    public final void commandAction(Command c, Displayable d) {
        // Main menu commands.
        if (c == aboutCommand) {
            display.setCurrent(buildMenuForm(11));
        } else if (c == termsCommand) {
            display.setCurrent(buildMenuForm(12));
        } else if (c == helpCommand) {
            display.setCurrent(buildMenuForm(14));
        } else if (c == exitCommand) {
            display.setCurrent(buildMenuForm(13));
        }

        // Closes without the save that exitApp performs.
        if (d == statusForm) {
            if (c == BrowserCommands.stopCommand) {
                    notifyDestroyed();
            }
        } else if (d == termsForm) {
            // Accepting stores confirmation and shows the one-time notification. Any command on
            // that notification then continues through showNextScreen.
            if (c == acceptCommand) {
                try {
                    appState.setConfirmed(true);
                } catch (Exception e) {
                    log.debug("commandAction(), Exception: " + e);
                }
                display.setCurrent(buildNotificationForm());
            } else if (c == BrowserCommands.exitCommand) {
                try {
                    appState.setConfirmed(false);
                } catch (Exception e) {
                    log.debug("commandAction(), Exception: " + e);
                }
                exitApp();
            }
        } else if (d == notificationForm) {
            showNextScreen();
        } else if (d == registrationForm) {
            if (c == BrowserCommands.okCommand) {
                // Item 0 is the TextField appended first in buildRegistrationForm, so the order of
                // appends there must stay.
                String number = ((TextField) registrationForm.get(0)).getString();
                // Rejects numbers shorter than five characters or containing + * p w or #, which
                // PHONENUMBER fields allow. For example "+4477123" is rejected and "447712345" is
                // accepted.
                if ((number.length() < 5) ||
                        (number.indexOf("+") != -1) ||
                        (number.indexOf("*") != -1) ||
                        (number.indexOf("p") != -1) ||
                        (number.indexOf("w") != -1) ||
                        (number.indexOf("#") != -1)) {
                    Alert alert = new Alert("", "Check your number format, for example 447712345)! Number must contain only digits.", null, AlertType.ERROR);
                    // Passing registrationForm as the next screen returns the user to the entry
                    // field after the alert closes.
                    display.setCurrent(alert, registrationForm);
                } else {
                    appState.setRegistration(number, false, false);
                    showNextScreen();
                }
            } else if (c == BrowserCommands.exitCommand) {
                exitApp();
            }
        } else if (d == waitingForm) {
            // Every command clears the stored number first. Retry therefore lands on the
            // registration form, since showNextScreen sees an empty number, unless registration is
            // not required.
            appState.setRegistration("", false, false);
            if (c == retryCommand) {
                showNextScreen();
            } else if (c == BrowserCommands.exitCommand) {
                exitApp();
            }
        } else if (d == remainingForm) {
            // Yes queues the remaining images for sending now. No keeps them for later and sets
            // remainingSkipped, which is never reset here, so the question is not repeated in this
            // run.
            if (c == BrowserCommands.yesCommand) {
                appState.prepareRemaining();
                appState.setSendRemaining(true); // Send now.
            } else if (c == noCommand) {
                // Do not ask again until restart.
                remainingSkipped = true;
                appState.keepRemaining();
                appState.setSendRemaining(false); // Send later.
            }
            showNextScreen();
        } else if (d == mainList) {
            // An IMPLICIT list reports selection as List.SELECT_COMMAND. The indices below follow
            // the append order in buildMainList.
            if ((c == BrowserCommands.openCommand) || (c == BrowserCommands.selectCommand) || (c == List.SELECT_COMMAND)) {
                int selected = mainList.getSelectedIndex();
                if (selected == 0) {
                    // The postcard service needs provider registration, unless no billing number
                    // is configured.
                    if ((appState.isProviderRegistered() == true) || (billingRegNumber.equals(""))) {
                        switchMode(1);
                    } else {
                        Alert alert = new Alert("Error", "Please wait until you are registered by the service provider to access this service. Please try this service again later.", null, AlertType.CONFIRMATION);
                        display.setCurrent(alert);
                    }
                } else if (selected == 1) {
                    switchMode(2);
                } else if (selected == 2) {
                    try {
                        // platformRequest returns true when the MIDlet must exit before the
                        // platform can open the URL, so the application saves and exits in that
                        // case.
                        boolean exiting = platformRequest(photoalbumUrl);
                        if (exiting == true) {
                            exitApp();
                        }
                    } catch (ConnectionNotFoundException cnfe) {
                        log.error("commandAction(), ConnectionNotFoundException: " + cnfe);
                        showConfigRequired();
                    }
                } else if (selected == 3) {
                    try {
                        boolean exiting = platformRequest(helpUrl);
                        if (exiting == true) {
                            exitApp();
                        }
                    } catch (ConnectionNotFoundException cnfe) {
                        log.error("commandAction(), ConnectionNotFoundException: " + cnfe);
                        showConfigRequired();
                    }
                }
            }
        } else if (d == menuForm) {
            // The Back command is only added for menus 11, 12 and 14. Cancel and Yes belong to the
            // exit confirmation menu 13.
            if (c == BrowserCommands.backCommand) { // Back.
                if ((currentMenu == 11) || (currentMenu == 12) || (currentMenu == 14)) {
                    showNextScreen();
                }
            } else if (c == BrowserCommands.cancelCommand) { // Cancel.
                showNextScreen();
            } else if (c == BrowserCommands.yesCommand) { // Exit.
                exitApp();
            }
        } else if (d == updateAlert) {
            if (c == BrowserCommands.exitCommand) {
                exitApp();
            } else if (c == resumeCommand) {
                display.setCurrent(previousDisplayable);
                appState.resumeTransfer();
            } else if (c == retryCommand) {
                // Shows the status screen, then polls every 200 ms until it is really current
                // before routing onward, so showNextScreen replaces a visible status screen.
                new Thread() {
                public void run() {
                    showStatus();
                    while (display.getCurrent() != statusForm) {
                        synchronized (this) {
                            try {
                                wait(200);
                            } catch (InterruptedException e) {
                                // Just finish.
                            }
                        }
                    }
                        getMidlet().showNextScreen();
                }
                }.start();
            }
        } else if (d == messageForm) {
            // The action depends on the form title, so these strings must match the titles set
            // where the forms are built. "Permission required" closes without saving. "Sending
            // problem" also clears the stored number. Any other title saves through exitApp.
            if (c == BrowserCommands.exitCommand) {
                     if (messageForm.getTitle().equals("Permission required")) {
                         notifyDestroyed(); // Just close, no saving!
                     } else if (messageForm.getTitle().equals("Sending problem")) { // Reset phone number.
                         appState.setRegistration("", false, false);
                         notifyDestroyed(); // Just close, no saving!
                     } else { // Regular exit.
                     exitApp();
                 }
            } else if (c == resumeCommand) {
                display.setCurrent(previousDisplayable);
                appState.resumeTransfer();
            }
        }
    }

    /**
     * Handles events reported by the application state.
     */
    public final void handleEvent(String event, Object data) {
        // Events may come from AppState's worker threads. Each branch only stores settings and
        // sets the current screen.
        if (event.equals("self_registered")) {
            String mobileNumber = (String) data;
            // The number in data becomes the registered number.
            appState.setRegistration(mobileNumber, true, false); // Settings updated since success.

            VirtualContact user = new VirtualContact();
            // startApp looks up this contact when virtual_contact_required is set, and clears the
            // registration if its number is empty.
            user.setName("DO_NOT_DELETE");
            appState.storeContact(user, true);

            // A second registration goes to the billing number only when one is configured. Its
            // success comes back as provider_registered.
            if (billingRegNumber.equals("") == false) {
                new Thread() {
                    public void run() {
                        appState.sendRegistration(billingRegNumber);
                    }
                }.start();
            }

            showNextScreen();
        } else if (event.equals("provider_registered")) {
            // Keeps the number and registered flag and sets the provider flag, which unlocks main
            // list item 0.
            appState.setRegistration(appState.getMobileNumber(), appState.isRegistered(), true); // Settings updated since success.
            display.setCurrent(new Alert("Confirmation", "You are now registered by your service provider and can access all services.", null, AlertType.CONFIRMATION));
        } else if (event.equals("alert")) {
            String msg = (String) data;
            display.setCurrent(new Alert("Error", msg, null, AlertType.ERROR));
        } else if (event.equals("connection_failure")) {
            log.debug("handleEvent(), show connection failure alert.");
            messageForm = new Form("Error");
            messageForm.append("Connection problems. Please check general connection settings or resume establishing a connection if signal is low." +
                               " If you exit all remaining images will be saved and can be resumed when restarting the application.");
            messageForm.addCommand(resumeCommand);
            messageForm.addCommand(BrowserCommands.exitCommand);
            messageForm.setCommandListener(PixotaMIDlet.this);
            // Saved before the form replaces it, so Resume can go back to the interrupted screen.
            previousDisplayable = display.getCurrent();
            display.setCurrent(messageForm);
        } else if (event.equals("denied_data_alert")) {
            messageForm = new Form("Permission required");
            messageForm.append((String) data);
            messageForm.addCommand(BrowserCommands.exitCommand);
            messageForm.setCommandListener(PixotaMIDlet.this);
            display.setCurrent(messageForm);

            // Only this case sets permissionDenied, which makes startApp stop before showing the
            // next screen. denied_mm_alert below shows the same kind of form without stopping
            // startup.
            permissionDenied = true;
        } else if (event.equals("denied_mm_alert")) {
            messageForm = new Form("Permission required");
            messageForm.append((String) data);
            messageForm.addCommand(BrowserCommands.exitCommand);
            messageForm.setCommandListener(this);
            display.setCurrent(messageForm);
        } else if (event.equals("denied_sms")) {
            messageForm = new Form("Sending problem");
            messageForm.append("Application was not able to send a SMS. Please exit and change your settings to allow sending a SMS or try again later if connection signal is low.");
            messageForm.addCommand(BrowserCommands.exitCommand);
            messageForm.setCommandListener(this);
            display.setCurrent(messageForm);
        }
    }

    /**
     * State 0 re-enters showNextScreen, 1 opens the postcard session and 2 opens the album
     * session. The other session is hidden first so only one is active. currentState is recorded
     * at the end for pauseApp.
     */
    private void switchMode(int state) {
        switch (state) {
            case 0 :
                showNextScreen();

                break;

            case 2 :
                if (postcardSession != null) {
                    postcardSession.hide();
                }

                if (albumSession == null) {
                    albumSession = new AlbumSession(this, appState);
                }

                albumSession.show(11);

                break;

            case 1 :
                if (albumSession != null) {
                    albumSession.hide();
                }

                if (postcardSession == null) {
                    postcardSession = new PostcardSession("Postcards", this, appState);
                }

                postcardSession.show(20);

                break;

            default :
                break;
        }

        currentState = state;
    }

    /**
     * Saves settings and images before destroying. destroyApp(false) then skips its own save and
     * calls notifyDestroyed.
     */
    private void exitApp() {
        try {
            if (appState != null) {
                appState.cleanUp();
                appState.saveSettings();
                appState.saveImages();
                appState.closeStores();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        destroyApp(false);
    }

    /**
     * The caller must have called showStatus, because the thread relabels statusForm item 1, the
     * gauge after the spacer.
     */
    private void startUpdate() {
        // These volatile flags are shared with startApp's polling loop. Resetting them before the
        // thread starts keeps the loop waiting for this run rather than an earlier one.
        updateDone = false;
        updateFinished = false;

        new Thread() {
            public void run() {
                try {
                    statusForm.get(1).setLabel("  Searching updates...");
                    updateDone = appState.checkForUpdate();

                    if (updateDone == true) {
                        statusForm.get(1).setLabel("   Update completed");
                    } else {
                        statusForm.get(1).setLabel("      No updates");
                    }
                } catch (SecurityException se) {
                    // Without a push launch, the alert offers only Exit, since retrying cannot
                    // succeed without the permission.
                    log.error("startUpdate(), SecurityException: " + se);
                    if (pushTriggered == true) {
                        notifyDestroyed(); // If push auto activated application.
                    } else {
                        updateAlert = new Alert("Error", "Update not possible due to missing internet connection permission. Please check the permission settings for the application.", null, AlertType.ERROR);
                        updateAlert.removeCommand(Alert.DISMISS_COMMAND);
                        updateAlert.addCommand(BrowserCommands.exitCommand);
                        updateAlert.setCommandListener(getMidlet());
                        display.setCurrent(updateAlert);
                    }
                } catch (IOException e) {
                    // Connection failures offer Retry, which commandAction handles for
                    // updateAlert.
                    log.error("startUpdate(), IOException: " + e);
                    if (pushTriggered == true) { // If push auto triggered application instance.
                        notifyDestroyed();
                    } else {
                        updateAlert = new Alert("Error", "Update not possible due to connection problems. Please confirm to retry update.",
                                null, AlertType.ERROR);
                        updateAlert.removeCommand(Alert.DISMISS_COMMAND);
                        updateAlert.addCommand(retryCommand);
                        updateAlert.addCommand(BrowserCommands.exitCommand);
                        updateAlert.setCommandListener(getMidlet());
                        display.setCurrent(updateAlert);
                    }
                } catch (RecordStoreException e) {
                    // Logged only. updateDone keeps false when checkForUpdate throws, so startApp
                    // then clears confirmation.
                    log.error("startUpdate(), RecordStoreException: " + e);
                } catch (XmlPullParserException e) {
                    log.error(
                            "startUpdate(), XmlPullParserException: " + e);
                }
                // Reached after success and after each caught exception, which releases startApp's
                // wait loop.
                updateFinished = true;
            }
        }.start();
    }

    /**
     * The terms text is read from AppState only once, when the form is first built.
     */
    private Form buildTermsForm() {
        if (termsForm == null) {
            termsForm = new Form("Terms & Conditions");
            termsForm.addCommand(acceptCommand);
            termsForm.addCommand(BrowserCommands.exitCommand);
            termsForm.setCommandListener(this);
            termsForm.append(new StringItem("", appState.getTermsText()));
        }
        return termsForm;
    }

    private Form buildNotificationForm() {
        if (notificationForm == null) {
            notificationForm = new Form("Notification");
            notificationForm.addCommand(BrowserCommands.okCommand);
            notificationForm.setCommandListener(this);
            notificationForm.append(new StringItem("", "In both options 'Print and Post' and 'Upload to album' preview images are loaded for image selection. Loading may take several minutes and is indicated by a small sandclock icon.\n"));
        }
        return notificationForm;
    }

    private Form buildRegistrationForm() {
        if (registrationForm == null) {
            registrationForm = new Form("Registration");
            registrationForm.addCommand(BrowserCommands.okCommand);
            registrationForm.addCommand(BrowserCommands.exitCommand);
            registrationForm.setCommandListener(this);
            // Twenty characters maximum, with the phone-number input constraint.
            registrationForm.append(new TextField("Your number: +...", "", 20, TextField.PHONENUMBER));

            registrationForm.append("Please type in your internationalized mobile phone number, for example: 4477123456." +
                                    " The application needs to send registration SMS for activation.");
        }
        return registrationForm;
    }

    private Form buildWaitingForm() {
        if (waitingForm == null) {
            waitingForm = new Form("Registration");

            // An indefinite, continuously running gauge shows activity without a known duration.
            Gauge gauge = new Gauge("Waiting for registration. Please retry with the correct number if process takes more than a few seconds", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            waitingForm.addCommand(retryCommand);
            waitingForm.addCommand(BrowserCommands.exitCommand);
            waitingForm.setCommandListener(this);
            waitingForm.append(gauge);
        }
        return waitingForm;
    }

    private Form buildRemainingForm() {
        if (remainingForm == null) {
            remainingForm = new Form("Remaining images");
            remainingForm.addCommand(BrowserCommands.yesCommand);
            remainingForm.addCommand(noCommand);
            remainingForm.setCommandListener(this);
            remainingForm.append(new StringItem("", "There are images remaining. Would you like to send now?"));
        }
        return remainingForm;
    }

    /**
     * Item order sets the indices used in commandAction: 0 postcards, 1 upload, 2 web album, 3
     * online help.
     */
    private List buildMainList() {
        Image postcardListImage = null;
        Image photoalbumListImage = null;
        Image photoalbumWapImage = null;
        Image helpListImage = null;

        if (mainList == null) {
            mainList = new List("Select Option", List.IMPLICIT);

            mainList.addCommand(aboutCommand);
            mainList.addCommand(termsCommand);
            mainList.addCommand(helpCommand);
            mainList.addCommand(exitCommand);
            mainList.setCommandListener(this);

            // If an image fails to load, it and any later ones stay null, and those entries are
            // appended as text only.
            try {
                postcardListImage = Image.createImage("/printandpost_unfocused.png");
                photoalbumListImage = Image.createImage("/upload_unfocused.png");
                helpListImage = Image.createImage("/onlinehelp_unfocused.png");
                photoalbumWapImage = Image.createImage("/viewalbum_unfocused.png");
            } catch (IOException e) {
                log.error("buildMainList(), IOException: " + e);
            }

            mainList.append("Print and post", postcardListImage);
            mainList.append("Upload photos", photoalbumListImage);
            mainList.append("View album", photoalbumWapImage);
            mainList.append("Online help", helpListImage);
        }

        return mainList;
    }

    /**
     * Builds a new form on each call and records the menu in currentMenu, which the Back handling
     * in commandAction checks. 11 is About, 12 terms, 14 help and 13 the exit confirmation.
     */
    private Form buildMenuForm(int menu) {
        menuForm = new Form("Application Menu");
        currentMenu = menu;

        if (menu == 11) {
            menuForm.addCommand(BrowserCommands.backCommand);
            menuForm.append(new StringItem("About", copyrightText));
        } else if (menu == 12) {
            menuForm.addCommand(BrowserCommands.backCommand);
            menuForm.append(new StringItem("Terms and conditions", appState.getTermsText()));
        } else if (menu == 14) {
            menuForm.addCommand(BrowserCommands.backCommand);
            menuForm.append(new StringItem("Help", "\n" +
                "Lumen Labs' Photography application powered by PixOTA (TM) provides several user " +
                "features: You can seamlessly transfer your photos to an online photoalbum, view all" +
                " your online photos via the wap browser, and directly order printed products such " +
                "as postcards.\nPrint and Post service:\nFrom the 'Print and Post' option you can pick a product, add a" +
                " photo and send that as a printed product eg postcards or stickers. You will be " +
                "charged for these items by Premium SMS  and it will appear on your phone bill.\n" +
                "Upload to album service:\nFrom the 'Upload to album' option you can pick a photo and upload it to an " +
                "online photoalbum.\nIn both options 'Print and Post' and 'Upload to album' preview images are loaded for" +
                "image selection. Please give photos time to load. " +
                "Loading may take several minutes and is indicated by a small sandclock icon.\n" +
                "From the 'View album' option you can view your online photos on the wap browser " +
                "and also share or print your photos. The Photography application may exit to open " +
                "the wap browser depending on whether your phone supports multitasking.\n" +
                "Online help service:\nFrom the 'Online help' option you can view more " +
                "help information on the wap browser. The Photography application may exit to " +
                "open the wap browser depending on whether your phone supports multitasking.\n" +
                "Find more information about the use of the service in the main option menu under " +
                "'Terms & Conditions'.\n"));

        } else if (menu == 13) { // Exit application.
            // The outbox count warns about unsent images before exit; for example 3 gives "There
            // is/are 3 image/s to send!".
            int itemsCounter = appState.getOutbox().getCount();

            menuForm.addCommand(BrowserCommands.yesCommand);
            menuForm.addCommand(BrowserCommands.cancelCommand);

            if (itemsCounter == 0) {
                menuForm.append(new StringItem("", "Do you really want to exit?"));
            } else {
                menuForm.append(new StringItem("", "Do you really want to exit? There is/are " + itemsCounter + " image/s to send!"));
            }
        }

        menuForm.setCommandListener(this);

        return menuForm;
    }

    private void showStatus() {
        String text = "Loading Photography\npowered by PixOTA (TM)";

        if (statusForm == null) {
            Gauge gauge = new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            statusForm = new Form("Status");
            // The spacer at index 0 pushes the gauge toward the middle of the form. The gauge must
            // stay at index 1, where startUpdate writes its label.
            statusForm.append(new Spacer(10, statusForm.getHeight() / 2 - 20));
            statusForm.append(gauge);
            statusForm.setCommandListener(this);
        } else {
           // Replacing the gauge resets a label that startUpdate changed during an earlier update.
           statusForm.set(1, new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        }

        display.setCurrent(statusForm);
    }

    /**
     * Shown when startApp finds a protected API not granted. The instructions depend on whether
     * the phone_manufacturer property equals defaultManufacturer. Its title makes Exit close
     * without saving.
     */
    private void showPermissionRequired() {
        messageForm = new Form("Permission required");

        String message = "Not all required permissions are granted. Please follow the instructions to change the permission settings of your phone:\n";
        if (phoneManufacturer.equals(defaultManufacturer)) {
            message = message+
                     "1. Exit application.\n" +
                     "2. Cursor on 'Photography'." +
                     "Press right softbutton 'More' for 'Permissions'\n" +
                     "3. Set the following permissions to 'Never ask':\n" +
                     "\t- Internet access\n" +
                     "\t- Multimedia\n" +
                     "\t- Read user data\n" +
                     "\t- Write user data\n";
        } else {
            message = message+
                     "1. Exit application.\n" +
                     "2. Cursor on 'Photography' > Press left softbutton for 'Options' > " +
                     "Select 'Application Access'\n" +
                     "3. Set the following permissions to 'Always allowed':\n" +
                     "   - Communication > Network access\n" +
                     "   - Phone access > Read user data\n" +
                     "   - Phone access > Add and edit data\n" +
                     "   - Phone access > Multimedia recording (optional)";
        }

        messageForm.append(message);

        messageForm.addCommand(BrowserCommands.exitCommand);
        messageForm.setCommandListener(this);
        display.setCurrent(messageForm);
    }

    /**
     * Shown when platformRequest finds no connection for the album or help URL. Its title is not
     * special-cased, so Exit saves through exitApp.
     */
    private void showConfigRequired() {
        messageForm = new Form("Configuration required");
        messageForm.append("Data connection configuration was not found. Please request your phone manufacturer for data connection configuration details.");
        messageForm.addCommand(BrowserCommands.exitCommand);
        messageForm.setCommandListener(this);
        display.setCurrent(messageForm);
    }
    
}
