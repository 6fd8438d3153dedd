/*
 * Checks the update check of a launch that a waiting SMS on port 6000 started, against an
 * UploadServer set to a given server.version, or against no server at all.
 */
package com.bratatra.pixota.ui;

import static com.bratatra.pixota.ui.Emulator.UPLOADS;
import static com.bratatra.pixota.ui.Emulator.accept;
import static com.bratatra.pixota.ui.Emulator.field;
import static com.bratatra.pixota.ui.Emulator.start;
import static com.bratatra.pixota.ui.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import phone.UploadServer;

/**
 * The update check of an instance that an SMS on port 6000 started.
 */
public class UpdateTest {

    private static final String[] NO_REGISTRATION = {"registration_required: false", "virtual_contact_required: false"};
    private HttpServer server;

    @Before
    public void wipe() throws Exception {
        Emulator.wipe();
        // Phone reads phone.push when it registers and queues one message for port 6000, which the
        // push registry lists, as if it came while the application was closed.
        System.setProperty("phone.push", "6000");
    }

    @After
    public void stopServer() {
        // Cleared so that later starts in this JVM are not push starts.
        System.clearProperty("phone.push");
        if (server != null) {
            server.stop(0);
        }
    }

    private static String status(PixotaMIDlet midlet) throws Exception {
        // The label of the second item holds the outcome of the check, trimmed of padding.
        return ((Form) field(midlet, "statusForm")).get(1).getLabel().trim();
    }

    @Test
    public void newerVersionIsFetched() throws Exception {
        System.setProperty("server.version", "1.1.0");
        server = UploadServer.start();
        PixotaMIDlet midlet = start(NO_REGISTRATION);
        assertEquals("Update completed", status(midlet));
        assertTrue(new File(UPLOADS, "update-fetched.txt").exists());
    }

    @Test
    public void sameVersionAsksForTheTermsAgain() throws Exception {
        System.setProperty("server.version", "1.0.0");
        server = UploadServer.start();
        accept(start(NO_REGISTRATION));
        PixotaMIDlet midlet = start(NO_REGISTRATION);
        assertEquals("No updates", status(midlet));
        waitFor(midlet, "Terms & Conditions");
    }

    @Test
    public void failedCheckEndsThePushStartedInstanceQuietly() throws Exception {
        // With no server the check fails, and start is expected to give null for this push-started
        // instance.
        assertNull(start(NO_REGISTRATION));
    }
}
