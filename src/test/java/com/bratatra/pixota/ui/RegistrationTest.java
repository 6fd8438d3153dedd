/*
 * Drives the application through the emulator to check registration: refused numbers, the SMS
 * carrying the own number, the wait for a number that is not this phone's, the reset when
 * DO_NOT_DELETE loses its number, and the provider's answer that opens the postcard entry.
 * TransferTest reuses enter and register to register before its transfers.
 */
package com.bratatra.pixota.ui;

import static com.bratatra.pixota.ui.Emulator.accept;
import static com.bratatra.pixota.ui.Emulator.press;
import static com.bratatra.pixota.ui.Emulator.start;
import static com.bratatra.pixota.ui.Emulator.waitFor;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import phone.Phone;

/**
 * Registration by SMS, the DO_NOT_DELETE contact, and the provider's answer.
 */
public class RegistrationTest {

    /** This phone's own number, the Phone stand-in's default. */
    static final String OWN_NUMBER = "4477123456";

    @Before
    public void wipe() throws Exception {
        Emulator.wipe();
    }

    /** Enters the number on the registration form. */
    static Form enter(PixotaMIDlet midlet, String number) throws Exception {
        Form form = (Form) waitFor(midlet, "Registration");
        ((TextField) form.get(0)).setString(number);
        press(form, "OK");
        return form;
    }

    /** Registers with this phone's own number and waits for the main list. */
    static void register(PixotaMIDlet midlet) throws Exception {
        accept(midlet);
        enter(midlet, OWN_NUMBER);
        waitFor(midlet, "Select Option");
    }

    @Test
    public void badNumbersAreRefused() throws Exception {
        PixotaMIDlet midlet = start("virtual_contact_required: false");
        accept(midlet);
        // A leading plus, too few digits and a '#' among the digits are each expected to be
        // refused.
        for (String number : new String[] {"+4477123456", "4477", "44#77123456"}) {
            Form form = enter(midlet, number);
            Thread.sleep(200);
            assertTrue(number, Display.getDisplay(midlet).getCurrent() instanceof Alert);
            // The Alert replaces the form, so the form is put back before the next number is
            // tried.
            Display.getDisplay(midlet).setCurrent(form);
        }
    }

    @Test
    public void ownNumberRegistersAndTellsTheProvider() throws Exception {
        // Phone.sent is static and outlives each test, so it is emptied first.
        Phone.sent.clear();
        register(start("virtual_contact_required: false"));
        // Phone records a message to any number but its own as "number: text", so this expects an
        // SMS to 4470000000 whose text is the own number.
        assertTrue(Phone.sent.toString(), Phone.sent.contains("4470000000: " + OWN_NUMBER));
        // A second start reaching the main list shows that the registration was kept.
        waitFor(start("virtual_contact_required: false"), "Select Option");
    }

    @Test
    public void wrongNumberWaitsAndRetryAsksAgain() throws Exception {
        PixotaMIDlet midlet = start("virtual_contact_required: false");
        accept(midlet);
        enter(midlet, "4477000000");
        Thread.sleep(500);
        Form waiting = (Form) waitFor(midlet, "Registration");
        // With a number other than the phone's own, the form is expected to show a Gauge and wait
        // rather than reach the main list.
        assertTrue(waiting.get(0) instanceof Gauge);
        press(waiting, "Retry");
        Thread.sleep(200);
        assertTrue(((Form) waitFor(midlet, "Registration")).get(0) instanceof TextField);
    }

    @Test
    public void contactWithoutNumberResetsTheRegistration() throws Exception {
        register(start());
        waitFor(start(), "Select Option");
        File contacts = new File(Emulator.HOME, ".microemulator/contacts.txt");
        assertTrue(Emulator.text(contacts).contains("DO_NOT_DELETE\t" + OWN_NUMBER));
        // PhoneContacts splits lines on tabs and keeps empty fields, so this line gives the
        // contact one empty number rather than none.
        Files.write(contacts.toPath(), "DO_NOT_DELETE\t\n".getBytes("UTF-8"));
        assertTrue(((Form) waitFor(start(), "Registration")).get(0) instanceof TextField);
    }

    @Test
    public void providersAnswerUnlocksPrintAndPost() throws Exception {
        PixotaMIDlet midlet = start("virtual_contact_required: false");
        register(midlet);
        List main = (List) waitFor(midlet, "Select Option");
        main.setSelectedIndex(0, true);
        midlet.commandAction(List.SELECT_COMMAND, main);
        waitFor(midlet, "Error");
        // OWN_NUMBER:5000 names this phone and port 5000, so Phone hands the text to the
        // connection listening there, or keeps it until one opens.
        Phone.deliver("4470000000", OWN_NUMBER + ":5000", "registered");
        waitFor(midlet, "Confirmation");
        midlet.commandAction(List.SELECT_COMMAND, main);
        waitFor(midlet, "Postcards");
    }
}
