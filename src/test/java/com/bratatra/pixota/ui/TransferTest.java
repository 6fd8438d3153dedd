/*
 * Checks what reaches UploadServer: album uploads, a postcard order after the provider's answer,
 * and a failed transfer that is resumed at once or offered again at the next start. browse opens
 * an entry of the main list down to the phone memory folder, openEntry picks a picture there, and
 * upload waits for the numbered files that appear in UPLOADS and checks their bytes.
 */
package com.bratatra.pixota.ui;

import static com.bratatra.pixota.ui.BrowserTest.jpeg;
import static com.bratatra.pixota.ui.BrowserTest.openEntry;
import static com.bratatra.pixota.ui.BrowserTest.picture;
import static com.bratatra.pixota.ui.Emulator.UPLOADS;
import static com.bratatra.pixota.ui.Emulator.field;
import static com.bratatra.pixota.ui.Emulator.press;
import static com.bratatra.pixota.ui.Emulator.start;
import static com.bratatra.pixota.ui.Emulator.text;
import static com.bratatra.pixota.ui.Emulator.waitFor;
import static com.bratatra.pixota.ui.RegistrationTest.OWN_NUMBER;
import static com.bratatra.pixota.ui.RegistrationTest.register;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import phone.Phone;
import phone.UploadServer;

/**
 * Uploads, postcard orders, the connection failure and the images left unsent.
 */
public class TransferTest {

    private static final String[] NO_CONTACT = {"virtual_contact_required: false"};
    private HttpServer server;
    private PixotaMIDlet midlet;
    /**
     * Two sizes, so that the two pictures' bytes differ and each upload can be matched to its
     * file.
     */
    private final byte[] first = jpeg(8, 8);
    private final byte[] second = jpeg(16, 16);

    /**
     * Java makes every constructor declare the checked exceptions that field initializers such as
     * jpeg can throw.
     */
    public TransferTest() throws Exception {
    }

    @Before
    public void wipe() throws Exception {
        Emulator.wipe();
        picture("c/first.jpg", first);
        picture("c/second.jpg", second);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Chooses an entry of the main list and returns the browser that it opens. */
    private AbstractImageBrowser browse(int entry) throws Exception {
        List main = (List) field(midlet, "mainList");
        main.setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, main);
        // Entry 0 leads through the Postcards product list first, and its selection goes to the
        // postcard session, not to the midlet.
        if (entry == 0) {
            List products = (List) waitFor(midlet, "Postcards");
            products.setSelectedIndex(0, true);
            ((PostcardSession) field(midlet, "postcardSession")).commandAction(List.SELECT_COMMAND, products);
        }
        waitFor(midlet, null);
        AbstractImageBrowser browser = ((AlbumSession) field(midlet, entry == 0 ? "postcardSession" : "albumSession")).browser;
        openEntry(browser, "Phone memory/");
        return browser;
    }

    /** Waits for the upload with that number and returns its query fields. */
    private static String upload(int number, byte[] expected) throws Exception {
        File body = new File(UPLOADS, number + ".txt");
        // Polls up to 100 times, every 100 ms, about 10 seconds in all, for the query file; the
        // image file is read right after.
        for (int i = 0; i < 100 && !body.exists(); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(expected, Files.readAllBytes(new File(UPLOADS, number + ".bin").toPath()));
        return text(body);
    }

    @Test
    public void chosenPhotosAreUploadedWithNumberAndSource() throws Exception {
        server = UploadServer.start();
        midlet = start(NO_CONTACT);
        register(midlet);
        AbstractImageBrowser browser = browse(1);
        openEntry(browser, "first.jpg");
        // An album upload carries an empty product.
        assertEquals("number=" + OWN_NUMBER + "&source=emulator&product=", upload(1, first));
        openEntry(browser, "second.jpg");
        upload(2, second);
    }

    @Test
    public void postcardOrderIsSentWithItsProduct() throws Exception {
        server = UploadServer.start();
        midlet = start(NO_CONTACT);
        register(midlet);
        // The provider's answer comes first because, as RegistrationTest shows, the postcard entry
        // gives an Error until it arrives.
        Phone.deliver("4470000000", OWN_NUMBER + ":5000", "registered");
        waitFor(midlet, "Confirmation");
        openEntry(browse(0), "second.jpg");
        assertEquals("number=" + OWN_NUMBER + "&source=emulator&product=Postcard", upload(1, second));
        waitFor(midlet, "Postcards");
    }

    @Test
    public void failedTransferResumesAndLeftImagesAreAskedForAtTheNextStart() throws Exception {
        midlet = start(NO_CONTACT);
        register(midlet);
        AbstractImageBrowser browser = browse(1);
        openEntry(browser, "first.jpg");
        // No server runs yet, so the first upload fails.
        Displayable failure = waitFor(midlet, "Error");
        server = UploadServer.start();
        press(failure, "Resume");
        upload(1, first);
        server.stop(0);

        openEntry(browser, "second.jpg");
        press(waitFor(midlet, "Error"), "Exit");
        midlet = start(NO_CONTACT);
        // No keeps the image: after the exit, the next start asks again, and Yes sends it as
        // upload 2.
        press(waitFor(midlet, "Remaining images"), "No");
        press(waitFor(midlet, "Select Option"), "Exit");
        press(waitFor(midlet, "Application Menu"), "Yes");

        server = UploadServer.start();
        midlet = start(NO_CONTACT);
        press(waitFor(midlet, "Remaining images"), "Yes");
        waitFor(midlet, "Select Option");
        upload(2, second);
    }
}
