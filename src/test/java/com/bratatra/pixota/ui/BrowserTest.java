/*
 * Drives the application inside the emulator to the image browser and checks its folder listing,
 * its paging, that it keeps the display mode, and where thumbnails come from. Each test starts
 * from a wiped phone. open starts the MIDlet with JAD overrides, gets past the terms, picks the
 * second entry of the main list and returns the browser once a ThumbnailList is shown. The other
 * helpers write JPEG files into the emulator's file system and act on the current ThumbnailList
 * through key presses. icon polls because thumbnails come from a background loader.
 */
package com.bratatra.pixota.ui;

import static com.bratatra.pixota.ui.Emulator.FILES;
import static com.bratatra.pixota.ui.Emulator.accept;
import static com.bratatra.pixota.ui.Emulator.field;
import static com.bratatra.pixota.ui.Emulator.press;
import static com.bratatra.pixota.ui.Emulator.start;
import static com.bratatra.pixota.ui.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bratatra.pixota.model.AppState;
import com.bratatra.pixota.model.StreamUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Browsing the phone's folders, and the thumbnails.
 */
public class BrowserTest {

    private PixotaMIDlet midlet;

    /**
     * Runs before every test, so no pictures, stores or settings carry over from an earlier test.
     */
    @Before
    public void wipe() throws Exception {
        Emulator.wipe();
    }

    /**
     * A black image with one red pixel at the top left, encoded by ImageIO.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A JPEG image with a thumbnail in its EXIF header, written big-endian. */
    static byte[] withExif(byte[] image, byte[] thumbnail) throws Exception {
        // The TIFF block: "MM" marks big-endian byte order, then the magic number 42, then IFD0 at
        // offset 8. IFD0 has no entries, and its next-IFD offset of 14 points to IFD1 right after
        // it (8 + 2 + 4).
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tiff);
        out.writeBytes("MM");
        out.writeShort(42);
        out.writeInt(8);
        out.writeShort(0);
        out.writeInt(14);
        // IFD1 holds two LONG entries. Tag 0x0201 gives the thumbnail's offset, 44 = 14 + 2 + 2 ×
        // 12 + 4, which places it right after the next-IFD field. Tag 0x0202 gives its length.
        out.writeShort(2);
        out.writeShort(0x0201);
        out.writeShort(4);
        out.writeInt(1);
        out.writeInt(44);
        out.writeShort(0x0202);
        out.writeShort(4);
        out.writeInt(1);
        out.writeInt(thumbnail.length);
        // There is no IFD after IFD1; the thumbnail bytes follow at offset 44.
        out.writeInt(0);
        out.write(thumbnail);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out = new DataOutputStream(file);
        out.writeShort(0xFFD8);
        out.writeShort(0xFFE1);
        // The APP1 length counts its own 2 bytes and the 6 bytes of the Exif identifier, besides
        // the TIFF block.
        out.writeShort(8 + tiff.size());
        out.writeBytes("Exif\0\0");
        out.write(tiff.toByteArray());
        // Skips the image's own SOI marker, since one was already written at the start.
        out.write(image, 2, image.length - 2);
        return file.toByteArray();
    }

    static void picture(String path, byte[] data) throws Exception {
        File file = new File(FILES, path);
        // Creates the folders of the path under the emulator's file roots.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Opens Upload photos from the main list and returns its browser. */
    private AbstractImageBrowser open(String... properties) throws Exception {
        midlet = start(properties);
        accept(midlet);
        List main = (List) waitFor(midlet, "Select Option");
        // The second option of the main list opens the browser. waitFor with null waits until a
        // ThumbnailList is shown.
        main.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, main);
        waitFor(midlet, null);
        return ((AlbumSession) field(midlet, "albumSession")).browser;
    }

    static void key(AbstractImageBrowser browser, int gameAction) {
        // getKeyCode turns the game action into a key code, which keyPressed maps back with
        // getGameAction.
        ThumbnailList list = browser.currentWidget;
        list.keyPressed(list.getKeyCode(gameAction));
    }

    static void openEntry(AbstractImageBrowser browser, String name) {
        for (int i = 0; i < browser.currentWidget.size(); i++) {
            if (browser.currentWidget.getItem(i).getName().equals(name)) {
                // Gives the entry the focus and presses FIRE, which opens a folder or selects a
                // picture.
                browser.currentWidget.setSelection(0, i);
                key(browser, Canvas.FIRE);
                return;
            }
        }
        throw new AssertionError("No entry " + name);
    }

    private static String[] names(AbstractImageBrowser browser) {
        String[] names = new String[browser.currentWidget.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = browser.currentWidget.getItem(i).getName();
        }
        return names;
    }

    private static Image icon(AbstractImageBrowser browser, String name) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, for an icon that is neither the
        // default icon nor the wait icon. That means either a loaded thumbnail or the error icon.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < browser.currentWidget.size(); j++) {
                ListItem item = browser.currentWidget.getItem(j);
                if (item.getName().equals(name) && item.getIcon() != browser.defaultImageIcon
                        && item.getIcon() != browser.waitIcon) {
                    return item.getIcon();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No thumbnail for " + name);
    }

    @Test
    public void browsesAliasesFoldersAndPagesAndKeepsTheDisplayMode() throws Exception {
        byte[] image = jpeg(8, 8);
        // Twelve pictures, p10 to p21, make the Photos folder span two pages.
        for (int i = 10; i < 22; i++) {
            picture("c/Photos/p" + i + ".jpg", image);
        }
        new File(FILES, "c/Other").mkdirs();
        String[] unregistered = {"registration_required: false", "virtual_contact_required: false",
            "phone_memory_folders: Photos=c/Photos/,Other=c/Other/,"};
        AbstractImageBrowser browser = open(unregistered);
        assertArrayEquals(new String[] {"Phone memory/", "Memory Card/"}, names(browser));
        openEntry(browser, "Phone memory/");
        String[] aliases = names(browser);
        // Sorted before comparing, so the order in which the browser lists the aliases does not
        // matter.
        Arrays.sort(aliases);
        assertArrayEquals(new String[] {"Other", "Photos", "UP"}, aliases);
        openEntry(browser, "Photos");
        // The first page holds UP and eight pictures, and the second page the other four: 13
        // entries in all.
        assertEquals(9, browser.currentWidget.size());
        assertEquals("UP", names(browser)[0]);
        browser.currentWidget.selectLast();
        // RIGHT moves the focus only in grid mode, so the browser starts in display mode 1. From
        // the last item, RIGHT turns to the next page.
        key(browser, Canvas.RIGHT);
        assertEquals(4, browser.currentWidget.size());
        browser.currentWidget.selectLast();
        // Going past the end of the last page wraps round to the first page.
        key(browser, Canvas.RIGHT);
        assertEquals("UP", names(browser)[0]);
        // Going before the first item wraps back to the last page.
        key(browser, Canvas.LEFT);
        assertEquals(4, browser.currentWidget.size());
        key(browser, Canvas.RIGHT);
        // The RIGHT just before this returned to the first page, where UP is; UP leads back to the
        // alias list.
        openEntry(browser, "UP");
        assertEquals(3, browser.currentWidget.size());

        press(browser.currentWidget, "Image view");
        List selector = (List) waitFor(midlet, "Select photo display");
        selector.setSelectedIndex(0, true);
        browser.commandAction(List.SELECT_COMMAND, selector);
        // Choosing the first display option sets five entries per page.
        assertEquals(5, browser.itemsPerPage);
        press(browser.currentWidget, "Back");
        press(waitFor(midlet, "Select Option"), "Exit");
        press(waitFor(midlet, "Application Menu"), "Yes");
        // After exiting through the confirmation and starting again, the browser opens in display
        // mode 0, the mode chosen above.
        assertEquals(0, open(unregistered).displayMode);
    }

    @Test
    public void singleAliasOpensItsFolderAndAMissingOneFallsBackToItsParent() throws Exception {
        picture("c/p.jpg", jpeg(8, 8));
        // An empty memory card list leaves only the phone memory at the root. Its one alias points
        // to a folder that does not exist.
        AbstractImageBrowser browser = open("registration_required: false", "virtual_contact_required: false",
                "phone_memory_folders: Photos=c/Missing/,", "memory_card_folders: ,");
        assertArrayEquals(new String[] {"Phone memory/"}, names(browser));
        openEntry(browser, "Phone memory/");
        // The single alias is opened at once, and since its folder is missing the browser shows
        // the parent c/.
        assertEquals("c/", browser.currentPath);
        assertEquals(Arrays.asList("UP", "p.jpg"), Arrays.asList(names(browser)));
        openEntry(browser, "UP");
        assertEquals("/", browser.currentPath);
    }

    @Test
    public void thumbnailsComeFromExifTheCachedDecodeOrShowTheError() throws Exception {
        // A 64x64 image carrying a 40x20 thumbnail in its EXIF header.
        byte[] exif = withExif(jpeg(64, 64), jpeg(40, 20));
        picture("c/exif.jpg", exif);
        // A file that starts with the JPEG SOI marker but holds nothing decodable.
        picture("c/broken.jpg", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        AbstractImageBrowser browser = open("registration_required: false", "virtual_contact_required: false",
                "supports_thumbnail: true");
        openEntry(browser, "Phone memory/");
        assertEquals(22, icon(browser, "exif.jpg").getHeight());
        assertSame(browser.errorIcon, icon(browser, "broken.jpg"));

        picture("c/big.jpg", jpeg(800, 600));
        // The phone starts each run in a new VM, where this static is false until the JAD sets it.
        PixotaMIDlet.supportsThumbnail = false;
        browser = open("registration_required: false", "virtual_contact_required: false", "supports_thumbnail: false");
        openEntry(browser, "Phone memory/");
        // Without EXIF support the 800x600 picture is decoded into an icon 32 pixels high, and the
        // thumbnail is stored in AppState under the file URL.
        assertEquals(32, icon(browser, "big.jpg").getHeight());
        assertTrue(((AppState) field(midlet, "appState")).hasThumbnail("file:///c/big.jpg"));
        assertSame(browser.errorIcon, icon(browser, "broken.jpg"));
        // The file whose header could not be read is closed again.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("broken.jpg"));
        }
        // With big.jpg replaced by bytes that cannot be decoded, the icon is still 32 high, so
        // this run takes it from the cache and not from the file.
        picture("c/big.jpg", new byte[] {1, 2, 3});
        browser = open("registration_required: false", "virtual_contact_required: false", "supports_thumbnail: false");
        openEntry(browser, "Phone memory/");
        assertEquals(32, icon(browser, "big.jpg").getHeight());
    }

    @Test
    public void exifThumbnailIsFoundOnlyWhenTheHeaderHoldsIt() throws Exception {
        byte[] thumbnail = jpeg(4, 4);
        byte[] image = withExif(jpeg(8, 8), thumbnail);
        // The thumbnail comes back byte for byte.
        assertArrayEquals(thumbnail, StreamUtil.extractThumbnail(new ByteArrayInputStream(image)));
        // Cut to 60 bytes, the header still points to TIFF offset 44, which is file offset 56 (2 +
        // 2 + 2 + 6 + 44), but the thumbnail ends early, so null comes back. A JPEG without an
        // EXIF block also gives null.
        assertNull(StreamUtil.extractThumbnail(new ByteArrayInputStream(Arrays.copyOf(image, 60))));
        assertNull(StreamUtil.extractThumbnail(new ByteArrayInputStream(jpeg(8, 8))));
    }
}
