package com.bratatra.pixota.model;

import com.bratatra.pixota.ui.PixotaMIDlet;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * State of the application that outlives a restart, and its access to the phone: record stores,
 * files, contacts, SMS and HTTP. Events go to the StateListener.
 */
public class AppState implements MessageListener {

    // Records of the state store.
    private static final int CONFIRMED = 1;
    /**
     * The constants are record IDs in the state store. write() pads the store with empty records
     * up to the ID it needs, so each ID keeps naming the same record.
     */
    private static final int REGISTRATION = 2;
    private static final int SETTINGS = 3;
    private static final int SAVED_STATE = 4;
    private static final int IMAGES = 5;

    private final Logger log = Logger.getLogger("AppState");
    private StateListener listener;
    private RecordStore stateStore;
    private RecordStore thumbnailStore;
    // File URL to the record ID of its thumbnail.
    private final Hashtable thumbnails = new Hashtable();
    private boolean confirmed;
    private String mobileNumber;
    private boolean registered;
    private boolean providerRegistered;
    private Vector settings = new Vector();
    private MessageConnection registrationConnection;
    private final Outbox outbox = new Outbox(this);
    // Images left unsent by the last run: {file URL, product} pairs.
    private final Vector remaining = new Vector();

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    void raise(String event, Object data) {
        log.debug("raise(), event=" + event);
        listener.handleEvent(event, data);
    }

    /**
     * Opens the record stores and reads the state, then listens for registration messages.
     */
    public void initialize() {
        // Default for element 0 before the store is read. The SETTINGS record only replaces it, so
        // the element has to exist first.
        settings.addElement(new Integer(1));
        try {
            stateStore = RecordStore.openRecordStore("state", true);
            thumbnailStore = RecordStore.openRecordStore("thumbnails", true);
            // Each record is applied only if it was written before. read() gives null otherwise,
            // and the default stays.
            DataInputStream in = read(CONFIRMED);
            if (in != null) {
                confirmed = in.readBoolean();
            }
            in = read(REGISTRATION);
            if (in != null) {
                // Layout written by setRegistration(): a flag, the number ("" when none),
                // registered, then providerRegistered. Both places must change together.
                boolean hasNumber = in.readBoolean();
                String number = in.readUTF();
                mobileNumber = hasNumber ? number : null;
                registered = in.readBoolean();
                providerRegistered = in.readBoolean();
            }
            in = read(SETTINGS);
            if (in != null) {
                settings.setElementAt(new Integer(in.readInt()), 0);
            }
            in = read(IMAGES);
            // IMAGES layout from saveImages(): a count, then that many URL and product strings.
            for (int count = in == null ? 0 : in.readInt(); count > 0; count--) {
                remaining.addElement(new String[] {in.readUTF(), in.readUTF()});
            }
            // Rebuilds the URL-to-ID map. Every thumbnail record starts with its file URL, as
            // putThumbnail() writes it.
            RecordEnumeration records = thumbnailStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                thumbnails.put(readThumbnail(id).readUTF(), new Integer(id));
            }
        } catch (SecurityException e) {
            raise("denied_data_alert", "Access to the data of the application was denied: " + e.getMessage());
            return;
        } catch (Exception e) {
            log.error("initialize(), Exception: " + e);
        }
        try {
            // Messages on this port arrive through notifyIncomingMessage(). If opening fails,
            // registration replies go unnoticed in this run.
            registrationConnection = (MessageConnection) Connector.open("sms://" + PixotaMIDlet.localRegPort);
            registrationConnection.setMessageListener(this);
        } catch (Exception e) {
            log.error("initialize(), cannot listen for registration messages: " + e);
        }
    }

    /**
     * Null when the record was never written or holds no data. A padded record is empty, and
     * RecordStore.getRecord() returns null for it. The count check assumes no record of this store
     * is deleted.
     */
    private DataInputStream read(int record) throws RecordStoreException {
        if (stateStore.getNumRecords() < record) {
            return null;
        }
        byte[] data = stateStore.getRecord(record);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private void write(int record, ByteArrayOutputStream bytes) throws RecordStoreException {
        // Example: on a fresh store, writing SETTINGS (3) adds empty records 1, 2 and 3, then sets
        // 3. Records 1 and 2 read as null until they are written.
        while (stateStore.getNextRecordID() <= record) {
            stateStore.addRecord(null, 0, 0);
        }
        stateStore.setRecord(record, bytes.toByteArray(), 0, bytes.size());
    }

    public void cleanUp() throws IOException {
        if (registrationConnection != null) {
            registrationConnection.close();
            registrationConnection = null;
        }
    }

    public void saveSettings() throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(((Integer) settings.elementAt(0)).intValue());
        write(SETTINGS, bytes);
    }

    /**
     * Stores the images that are not sent yet, those of the outbox and those kept from the last
     * run, for the next start.
     */
    public void saveImages() throws IOException, RecordStoreException {
        Vector images = new Vector();
        // The transfer thread removes entries under the outbox's lock, so the copy is taken under
        // it too.
        synchronized (outbox) {
            for (int i = 0; i < outbox.entries.size(); i++) {
                images.addElement(outbox.entries.elementAt(i));
            }
        }
        // Remaining entries follow those of the outbox. prepareRemaining() empties remaining, so
        // nothing is written twice.
        for (int i = 0; i < remaining.size(); i++) {
            images.addElement(remaining.elementAt(i));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(images.size());
        for (int i = 0; i < images.size(); i++) {
            String[] image = (String[]) images.elementAt(i);
            out.writeUTF(image[0]);
            out.writeUTF(image[1]);
        }
        write(IMAGES, bytes);
    }

    public void closeStores() throws RecordStoreException {
        stateStore.closeRecordStore();
        thumbnailStore.closeRecordStore();
    }

    /**
     * Saves the screen that is shown: the mode, the index of its current image, and the product
     * and image of the last postcard order.
     */
    public void saveState(int state, int image, int product, String productImage) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(state);
            out.writeInt(image);
            out.writeInt(product);
            // writeUTF() cannot take null, so a missing image is stored as "".
            out.writeUTF(productImage == null ? "" : productImage);
            write(SAVED_STATE, bytes);
        } catch (Exception e) {
            log.error("saveState(), Exception: " + e);
        }
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Stores whether the user accepted the terms.
     */
    public void setConfirmed(boolean confirmed) throws IOException, RecordStoreException {
        this.confirmed = confirmed;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeBoolean(confirmed);
        write(CONFIRMED, bytes);
    }

    /**
     * @return the number given for the registration, or null if none was given
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isProviderRegistered() {
        return providerRegistered;
    }

    public void setRegistration(String mobileNumber, boolean registered, boolean providerRegistered) {
        // The fields change even if writing the record fails. The failure is only logged.
        this.mobileNumber = mobileNumber;
        this.registered = registered;
        this.providerRegistered = providerRegistered;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The flag tells a null number from an empty one, since writeUTF() needs a non-null
            // string.
            out.writeBoolean(mobileNumber != null);
            out.writeUTF(mobileNumber == null ? "" : mobileNumber);
            out.writeBoolean(registered);
            out.writeBoolean(providerRegistered);
            write(REGISTRATION, bytes);
        } catch (Exception e) {
            log.error("setRegistration(), Exception: " + e);
        }
    }

    /**
     * @return the settings; element 0 is the display mode of the image browser as an Integer
     */
    public Vector getSettings() {
        return settings;
    }

    public void setSettings(Vector settings) {
        this.settings = settings;
    }

    public String getTermsText() {
        try {
            return StreamUtil.readResource("/terms.txt");
        } catch (IOException e) {
            log.error("getTermsText(), IOException: " + e);
            return "";
        }
    }

    /**
     * Sends the registration SMS, which holds the number given for the registration.
     * @param address the phone number, with a port where the message goes to an application
     */
    public void sendRegistration(String address) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            // The payload is mobileNumber, as read from the store or last set by
            // setRegistration().
            message.setPayloadText(mobileNumber);
            connection.send(message);
        } catch (SecurityException e) {
            // Only a denied SMS reaches the listener. Send errors are just logged.
            raise("denied_sms", e.getMessage());
        } catch (IOException e) {
            log.error("sendRegistration(), IOException: " + e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                log.error("sendRegistration(), IOException: " + e);
            }
        }
    }

    /**
     * A message on the registration port: the registration SMS that came back from this phone's
     * own number, or the answer of the billing provider.
     */
    public void notifyIncomingMessage(final MessageConnection connection) {
        // receive() blocks until the message is read, so it runs on its own thread and the
        // callback returns at once.
        new Thread() {
            public void run() {
                try {
                    String sender = connection.receive().getAddress();
                    sender = sender.substring(sender.indexOf("//") + 2);
                    if (sender.indexOf(':') != -1) {
                        sender = sender.substring(0, sender.indexOf(':'));
                    }
                    log.debug("notifyIncomingMessage(), sender=" + sender);
                    // This is an exact string match, so a null number never matches. Senders other
                    // than these two are ignored.
                    if (sender.equals(mobileNumber)) {
                        raise("self_registered", sender);
                    } else if (sender.equals(PixotaMIDlet.billingRegNumber)) {
                        raise("provider_registered", null);
                    }
                } catch (IOException e) {
                    log.error("notifyIncomingMessage(), IOException: " + e);
                }
            }
        }.start();
    }

    /**
     * @return the contact of that name, with an empty number if the phone has none, or null if
     *         the contact list cannot be read
     */
    public VirtualContact findContact(String name) {
        // PIMException and SecurityException give null. The list is closed on every path.
        ContactList list = null;
        try {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            VirtualContact contact = new VirtualContact();
            contact.setName(name);
            Contact item = find(list, name);
            // Only the first TEL value is used. With no match or no number, the contact keeps its
            // empty number.
            if ((item != null) && (item.countValues(Contact.TEL) > 0)) {
                contact.setNumber(item.getString(Contact.TEL, 0));
            }
            return contact;
        } catch (SecurityException e) {
            raise("denied_data_alert", "Access to the contacts was denied: " + e.getMessage());
        } catch (PIMException e) {
            log.error("findContact(), PIMException: " + e);
        } finally {
            close(list);
        }
        return null;
    }

    /**
     * Stores the contact in the phone's contact list, replacing one of the same name.
     * @param withNumber true to give it the registered number instead of its own
     */
    public void storeContact(VirtualContact contact, boolean withNumber) {
        ContactList list = null;
        try {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            // Uses the same name lookup as findContact(). A new contact gets only the name and the
            // number.
            Contact item = find(list, contact.getName());
            if (item == null) {
                item = list.createContact();
                item.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, contact.getName());
            }
            String number = withNumber ? mobileNumber : contact.getNumber();
            // Replaces the first number if there is one, otherwise adds it.
            if (item.countValues(Contact.TEL) > 0) {
                item.setString(Contact.TEL, 0, PIMItem.ATTR_NONE, number);
            } else {
                item.addString(Contact.TEL, PIMItem.ATTR_NONE, number);
            }
            item.commit();
        } catch (SecurityException e) {
            raise("denied_data_alert", "Access to the contacts was denied: " + e.getMessage());
        } catch (PIMException e) {
            log.error("storeContact(), PIMException: " + e);
        } finally {
            close(list);
        }
    }

    /**
     * Linear scan. The first contact whose first formatted name equals the name exactly, case
     * included, wins.
     */
    private Contact find(ContactList list, String name) throws PIMException {
        Enumeration items = list.items();
        while (items.hasMoreElements()) {
            Contact item = (Contact) items.nextElement();
            if ((item.countValues(Contact.FORMATTED_NAME) > 0) && name.equals(item.getString(Contact.FORMATTED_NAME, 0))) {
                return item;
            }
        }
        return null;
    }

    private void close(ContactList list) {
        try {
            if (list != null) {
                list.close();
            }
        } catch (PIMException e) {
            log.error("close(), PIMException: " + e);
        }
    }

    /**
     * @return the images that wait in the outbox
     */
    public Outbox getOutbox() {
        return outbox;
    }

    /**
     * @return how many images the last run left unsent
     */
    public int getRemainingCount() {
        return remaining.size();
    }

    /**
     * Puts the images that the last run left unsent into the outbox.
     */
    public void prepareRemaining() {
        // Taken under the outbox's lock, as the transfer thread reads entries. This does not start
        // the transfer; setSendRemaining() or resumeTransfer() does.
        synchronized (outbox) {
            for (int i = 0; i < remaining.size(); i++) {
                outbox.entries.addElement(remaining.elementAt(i));
            }
        }
        // Cleared so that saveImages() does not store these again next to their outbox copies.
        remaining.removeAllElements();
    }

    /**
     * Leaves the images that the last run left unsent stored for the next start: saveImages()
     * writes them back.
     */
    public void keepRemaining() {
        // Nothing to do beyond logging, because remaining is left as it is.
        log.debug("keepRemaining(), count=" + remaining.size());
    }

    /**
     * @param send true to send the outbox now
     */
    public void setSendRemaining(boolean send) {
        // false leaves the outbox idle until resumeTransfer() or Outbox.add() starts it.
        if (send) {
            outbox.start();
        }
    }

    public void resumeTransfer() {
        outbox.start();
    }

    /**
     * Compares the version named at the update check URL with this MIDlet's and fetches the JAR
     * of a newer one into the record store "update", from where the phone installs it.
     * @return true if an update was fetched
     */
    public boolean checkForUpdate() throws IOException, RecordStoreException, XmlPullParserException {
        String version;
        // Only the first element's version attribute is read. The check connection is closed
        // before the JAR is fetched.
        HttpConnection connection = (HttpConnection) Connector.open(PixotaMIDlet.updateCheckUrl);
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(connection.openInputStream(), "UTF-8");
            parser.nextTag();
            version = parser.getAttributeValue(null, "version");
        } finally {
            connection.close();
        }
        // listener has to be the MIDlet itself, or this cast fails.
        String current = ((MIDlet) listener).getAppProperty("MIDlet-Version");
        log.debug("checkForUpdate(), version=" + version + ", current=" + current);
        // A missing version attribute counts as no update.
        if ((version == null) || !isNewer(version, current)) {
            return false;
        }
        connection = (HttpConnection) Connector.open(PixotaMIDlet.updateUrl);
        byte[] jar;
        try {
            jar = StreamUtil.readAll(connection.openInputStream());
        } finally {
            connection.close();
        }
        // Each fetched JAR is added as a new record. The store is closed even if adding fails.
        RecordStore store = RecordStore.openRecordStore("update", true);
        try {
            store.addRecord(jar, 0, jar.length);
        } finally {
            store.closeRecordStore();
        }
        return true;
    }

    private static boolean isNewer(String version, String current) throws XmlPullParserException {
        try {
            // Compares the first three dot-separated parts as numbers, with missing parts counting
            // as 0. Example: "1.2.10" is newer than "1.2.9". "1.2" against "1.2.0" is equal, so
            // the result is false.
            for (int i = 0; i < 3; i++) {
                int offered = versionPart(version, i);
                int own = versionPart(current, i);
                if (offered != own) {
                    return offered > own;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            // A part that is not a number is reported as a bad update document.
            throw new XmlPullParserException("Bad version: " + version);
        }
    }

    /**
     * @return the part of a version such as "1.2.3" at that index, 0 where it has none
     */
    private static int versionPart(String version, int index) {
        // Example: for "1.2.3" at index 2, start moves from 0 to 2 to 4, and no '.' follows, so
        // the part is "3". For "1.2" at index 2, the second search finds no '.', giving 0.
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = version.indexOf('.', start) + 1;
            if (start == 0) {
                return 0;
            }
        }
        int end = version.indexOf('.', start);
        // trim() lets spaces around a part through. An empty part, as in "1..2", throws
        // NumberFormatException.
        return Integer.parseInt(version.substring(start, end == -1 ? version.length() : end).trim());
    }

    public Vector getFileSystemRoots() {
        try {
            Vector roots = new Vector();
            Enumeration list = FileSystemRegistry.listRoots();
            while (list.hasMoreElements()) {
                roots.addElement(list.nextElement());
            }
            return roots;
        } catch (SecurityException e) {
            // null tells the caller the roots could not be listed, unlike an empty Vector.
            log.error("getFileSystemRoots(), SecurityException: " + e);
            return null;
        }
    }

    /**
     * @return the names in the folder, a folder's ending with '/', or null if it can't be listed
     */
    public Enumeration listFiles(String url) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);
            // The names are listed before the connection is closed in finally.
            return connection.list();
        } catch (Exception e) {
            log.debug("listFiles(), " + url + ": " + e);
            return null;
        } finally {
            close(connection);
        }
    }

    /**
     * @return the size of the file in bytes, or -1
     */
    public int getFileSize(String url) {
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(url, Connector.READ);
            return (int) connection.fileSize();
        } catch (Exception e) {
            log.error("getFileSize(), " + url + ": " + e);
            return -1;
        } finally {
            close(connection);
        }
    }

    /**
     * @return the whole file, or null
     */
    public byte[] readFile(String url) {
        int size = getFileSize(url);
        // -1 from getFileSize() means failure, so null is returned without opening the file.
        return size == -1 ? null : readFile(url, 0, size);
    }

    /**
     * @return length bytes of the file from offset, or null
     */
    public byte[] readFile(String url, int offset, int length) {
        InputConnection connection = openFile(url);
        if (connection == null) {
            return null;
        }
        try {
            DataInputStream in = connection.openDataInputStream();
            try {
                // readFully() throws EOFException when the file is shorter than offset plus
                // length, and that becomes null.
                in.skipBytes(offset);
                byte[] data = new byte[length];
                in.readFully(data);
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.error("readFile(), " + url + ": " + e);
            return null;
        } finally {
            close(connection);
        }
    }

    /**
     * @return the file opened for reading, or null
     */
    public InputConnection openFile(String url) {
        try {
            return (InputConnection) Connector.open(url, Connector.READ);
        } catch (Exception e) {
            log.error("openFile(), " + url + ": " + e);
            return null;
        }
    }

    private void close(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            log.error("close(), IOException: " + e);
        }
    }

    public boolean hasThumbnail(String url) {
        return thumbnails.containsKey(url);
    }

    /**
     * @return the pixels of the cached thumbnail, as PixelDecoder.toBytes() gave them
     */
    public byte[] getThumbnail(String url) throws IOException, RecordStoreException {
        // Layout from putThumbnail(): the UTF URL, width and height as two ints (8 bytes), then
        // the pixels. The URL must be in the map, so call hasThumbnail() first; otherwise the
        // unboxing throws NullPointerException.
        DataInputStream in = readThumbnail(((Integer) thumbnails.get(url)).intValue());
        in.readUTF();
        in.skipBytes(8);
        return StreamUtil.readAll(in);
    }

    /**
     * @return width and height of the cached thumbnail
     */
    public int[] getThumbnailSize(String url) throws IOException, RecordStoreException {
        DataInputStream in = readThumbnail(((Integer) thumbnails.get(url)).intValue());
        in.readUTF();
        return new int[] {in.readInt(), in.readInt()};
    }

    public void putThumbnail(String url, byte[] pixels, int width, int height) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(url);
        out.writeInt(width);
        out.writeInt(height);
        out.write(pixels);
        // Each call adds a record. A second call for the same URL points the map at the new
        // record, while the old one stays in the store.
        thumbnails.put(url, new Integer(thumbnailStore.addRecord(bytes.toByteArray(), 0, bytes.size())));
    }

    private DataInputStream readThumbnail(int id) throws RecordStoreException {
        return new DataInputStream(new ByteArrayInputStream(thumbnailStore.getRecord(id)));
    }
}
