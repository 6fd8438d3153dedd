package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's contact list: a name and its numbers a line, separated by tabs, in the
 * file that the system property phone.contacts names (by default contacts.txt in
 * ~/.microemulator), so that it outlives a restart.
 */
class PhoneContacts extends PIM implements ContactList {

    private final List<PhoneContact> contacts = new ArrayList<>();

    private static File file() {
        return new File(System.getProperty("phone.contacts",
                System.getProperty("user.home") + "/.microemulator/contacts.txt"));
    }

    /**
     * Only the contact list opens in this stub, unlike JSR-75, where event and to-do lists can
     * also open; the mode is ignored, so a READ_ONLY list still writes on commit.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("This phone has only a contact list");
        }
        try {
            if (file().exists()) {
                for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
                    String[] values = line.split("\t", -1);
                    PhoneContact contact = new PhoneContact();
                    contact.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, values[0]);
                    for (int i = 1; i < values.length; i++) {
                        contact.addString(Contact.TEL, PIMItem.ATTR_NONE, values[i]);
                    }
                    contacts.add(contact);
                }
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return this;
    }

    public Enumeration items() {
        return Collections.enumeration(new ArrayList<>(contacts));
    }

    public Contact createContact() {
        return new PhoneContact();
    }

    /**
     * Closing does nothing in this stub; in JSR-75, a closed list refuses further use with a
     * PIMException.
     */
    public void close() {
    }

    private class PhoneContact implements Contact {

        private final Map<Integer, List<String>> fields = new HashMap<>();

        private List<String> values(int field) {
            return fields.computeIfAbsent(field, f -> new ArrayList<>());
        }

        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return values(field).get(index);
        }

        public void addString(int field, int attributes, String value) {
            values(field).add(value);
        }

        public void setString(int field, int index, int attributes, String value) {
            values(field).set(index, value);
        }

        public void commit() throws PIMException {
            if (!contacts.contains(this)) {
                contacts.add(this);
            }
            StringBuilder text = new StringBuilder();
            for (PhoneContact contact : contacts) {
                text.append(contact.values(FORMATTED_NAME).isEmpty() ? "" : contact.getString(FORMATTED_NAME, 0));
                for (String number : contact.values(TEL)) {
                    text.append('\t').append(number);
                }
                text.append('\n');
            }
            try {
                file().getParentFile().mkdirs();
                Files.write(file().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
    }
}
