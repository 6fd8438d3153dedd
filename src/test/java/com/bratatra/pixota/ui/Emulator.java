package com.bratatra.pixota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PixotaMIDlet in a headless MicroEmulator inside the test's JVM, with the stand-ins that the
 * README's start command gives it, and acts as its user.
 */
final class Emulator {

    /** The phone's home: record stores, file system (roots c/ and e/) and contacts. */
    static final File HOME = new File(System.getProperty("user.home"));
    /**
     * Roots c/ and e/ of the emulated file system.
     */
    static final File FILES = new File(HOME, ".microemulator/filesystem");
    static final File UPLOADS = new File(HOME, "uploads");
    /**
     * Granted through phone.grant, so no permission prompt stops a test.
     */
    static final String PERMISSIONS = "javax.microedition.io.Connector.file.read,javax.microedition.io.Connector.file.write,"
            + "javax.microedition.io.Connector.http,javax.microedition.pim.ContactList.read,javax.microedition.pim.ContactList.write";

    /**
     * The MIDlet that stop() ends before the next start.
     */
    private static PixotaMIDlet running;

    private Emulator() {
    }

    /** A phone with no data of the application, no pictures and all permissions granted. */
    static void wipe() throws Exception {
        // A running MIDlet is ended before its files are deleted.
        stop();
        delete(HOME);
        // Both roots must exist, even when empty.
        new File(FILES, "c").mkdirs();
        new File(FILES, "e").mkdirs();
        System.setProperty("phone.grant", PERMISSIONS);
        System.setProperty("server.dir", UPLOADS.getPath());
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for plain files and missing paths, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Starts the MIDlet with the shipped JAD.
     * @return the MIDlet, or null if it ended while it started
     * @param properties "name: value" lines that replace or add JAD properties
     */
    static PixotaMIDlet start(String... properties) throws Exception {
        stop();
        String jad = new String(Files.readAllBytes(new File("src/main/resources/pixota.jad").toPath()), StandardCharsets.UTF_8);
        for (String property : properties) {
            // The name keeps its colon, so it matches only a property with exactly that name.
            String name = property.substring(0, property.indexOf(':') + 1);
            // Every line of that property is removed and the new one appended at the end.
            jad = jad.replaceAll("(?m)^" + name + ".*\n", "") + property + "\n";
        }
        File file = new File(HOME, "test.jad");
        HOME.mkdirs();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "phone.Phone",
            "--propertiesjad", file.getPath(), PixotaMIDlet.class.getName()});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Anything other than a PixotaMIDlet as current MIDlet means it ended during startup.
        running = midlet instanceof PixotaMIDlet ? (PixotaMIDlet) midlet : null;
        return running;
    }

    /** Ends the MIDlet, unless it ended itself, as the phone does: it saves and closes its stores. */
    static void stop() {
        // A MIDlet that ended itself, or was replaced, is left alone.
        if (running != null && MIDletBridge.getCurrentMIDlet() == running) {
            running.destroyApp(true);
            running = null;
        }
    }

    /** Waits until the screen with that title is shown; null for the browser, which has none. */
    static Displayable waitFor(PixotaMIDlet midlet, String title) throws InterruptedException {
        Displayable current = null;
        // Waits up to ten seconds, 200 × 50 ms.
        for (int i = 0; i < 200; i++) {
            current = Display.getDisplay(midlet).getCurrent();
            if (current != null && (title == null ? current instanceof ThumbnailList : title.equals(current.getTitle()))) {
                return current;
            }
            Thread.sleep(50);
        }
        fail("Expected the screen " + title + ", shown: " + (current == null ? null : current.getTitle()));
        return null;
    }

    /** The commands that the screen carries. */
    static Vector commands(Displayable screen) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        // setAccessible allows the call even when the method is not public.
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    /** Presses the command of that label on the screen. */
    static void press(Displayable screen, String label) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object command : commands(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
                return;
            }
        }
        fail("No command " + label + " on " + screen.getTitle());
    }

    /** Accepts the terms, unless a former run did, and passes the notification. */
    static void accept(PixotaMIDlet midlet) throws Exception {
        // Waits up to ten seconds while nothing or only the splash is shown.
        for (int i = 0; i < 200 && (Display.getDisplay(midlet).getCurrent() == null
                || Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas); i++) {
            Thread.sleep(50);
        }
        // The terms show only until a run has accepted them.
        if ("Terms & Conditions".equals(Display.getDisplay(midlet).getCurrent().getTitle())) {
            press(waitFor(midlet, "Terms & Conditions"), "Accept");
            press(waitFor(midlet, "Notification"), "OK");
        }
    }

    /** A private field of the application, such as the AppState that PixotaMIDlet keeps. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by the owner's own class, not inherited
        // ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void assertShows(PixotaMIDlet midlet, String title) {
        assertEquals(title, Display.getDisplay(midlet).getCurrent().getTitle());
    }
}
