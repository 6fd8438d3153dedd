/*
 * Drives the application through the emulator from its start: the terms, the permission notice,
 * the platform requests of the main list, the exit question, settings kept over a restart, and a
 * preselected album browser. Most tests start with UNREGISTERED so that accepting the terms leads
 * straight to the main list.
 */
package com.bratatra.pixota.ui;

import static com.bratatra.pixota.ui.Emulator.accept;
import static com.bratatra.pixota.ui.Emulator.assertShows;
import static com.bratatra.pixota.ui.Emulator.commands;
import static com.bratatra.pixota.ui.Emulator.field;
import static com.bratatra.pixota.ui.Emulator.press;
import static com.bratatra.pixota.ui.Emulator.start;
import static com.bratatra.pixota.ui.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratatra.pixota.model.AppState;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The start, the terms, the main list and the application menu.
 */
public class StartTest {

    /**
     * Config lines that drop the registration and the contact requirement; without them,
     * RegistrationTest shows the registration form after the terms.
     */
    private static final String[] UNREGISTERED = {"registration_required: false", "virtual_contact_required: false"};

    @Before
    public void wipe() throws Exception {
        Emulator.wipe();
    }

    @Test
    public void startShowsTermsAndAcceptLeadsToMainList() throws Exception {
        PixotaMIDlet midlet = start(UNREGISTERED);
        accept(midlet);
        waitFor(midlet, "Select Option");
    }

    @Test
    public void missingPermissionShowsTheManufacturersSteps() throws Exception {
        // An empty phone.grant leaves Phone granting nothing, and the contact-list write
        // permission is then set to 0 before the start.
        System.setProperty("phone.grant", "");
        MIDletSystemProperties.setPermission("javax.microedition.pim.ContactList.write", 0);
        Form form = (Form) waitFor(start(UNREGISTERED), "Permission required");
        // The notice is expected to name the phone's 'Never ask' setting.
        assertTrue(((StringItem) form.get(0)).getText().indexOf("'Never ask'") != -1);
    }

    @Test
    public void exitOnTermsLeavesThemUnconfirmed() throws Exception {
        PixotaMIDlet midlet = start(UNREGISTERED);
        press(waitFor(midlet, "Terms & Conditions"), "Exit");
        // A new start showing the terms again shows that Exit did not confirm them.
        waitFor(start(UNREGISTERED), "Terms & Conditions");
    }

    @Test
    public void viewAlbumAndHelpGoToThePlatform() throws Exception {
        // A copy-on-write list, so the listener can add to it from any thread while the test reads
        // it.
        final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> requests.add(text));
        PixotaMIDlet midlet = start(UNREGISTERED);
        accept(midlet);
        javax.microedition.lcdui.List main = (javax.microedition.lcdui.List) waitFor(midlet, "Select Option");
        // Entries 2 and 3 of the main list are selected in turn, and each is expected to ask the
        // platform for a page on the local server.
        for (int i = 2; i <= 3; i++) {
            main.setSelectedIndex(i, true);
            midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, main);
        }
        // Polls up to 100 times, every 50 ms, about 5 seconds in all, until both requests are in.
        for (int i = 0; i < 100 && requests.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertTrue(requests.toString(), requests.toString().indexOf("http://localhost:8765/album") != -1);
        assertTrue(requests.toString(), requests.toString().indexOf("http://localhost:8765/help") != -1);
        waitFor(midlet, "Select Option");
    }

    @Test
    public void menuAndExitThenRestartKeepsTermsAndSettings() throws Exception {
        PixotaMIDlet midlet = start(UNREGISTERED);
        accept(midlet);
        Displayable main = waitFor(midlet, "Select Option");
        press(main, "About");
        press(waitFor(midlet, "Application Menu"), "Back");
        press(waitFor(midlet, "Select Option"), "Exit");
        Form question = (Form) waitFor(midlet, "Application Menu");
        assertEquals("Do you really want to exit?", ((StringItem) question.get(0)).getText());
        press(question, "Cancel");
        waitFor(midlet, "Select Option");
        ((AppState) field(midlet, "appState")).getSettings().setElementAt(new Integer(0), 0);
        // Pausing and resuming is expected to keep the main list on screen rather than show the
        // terms again.
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(200);
        assertShows(midlet, "Select Option");
        // main is the same list object that was fetched before the menu round trip.
        press(main, "Exit");
        press(waitFor(midlet, "Application Menu"), "Yes");

        midlet = start(UNREGISTERED);
        waitFor(midlet, "Select Option");
        assertEquals(new Integer(0), ((AppState) field(midlet, "appState")).getSettings().elementAt(0));
    }

    @Test
    public void preselectedAlbumOpensTheBrowserWithTheMainMenu() throws Exception {
        PixotaMIDlet midlet = start("registration_required: false", "virtual_contact_required: false",
                "preselected_app_state: photoalbum");
        accept(midlet);
        Displayable browser = waitFor(midlet, null);
        List<String> labels = new ArrayList<>();
        for (Object command : commands(browser)) {
            labels.add(((Command) command).getLabel());
        }
        // The browser that opens as the first screen stands in for the main menu, so it carries
        // Help and Exit but no Back.
        assertTrue(labels.toString(), labels.contains("Help") && labels.contains("Exit"));
        assertFalse(labels.toString(), labels.contains("Back"));
    }
}
