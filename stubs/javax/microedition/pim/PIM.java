package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 PIM API, which no package registry serves: only the members that the
 * application calls. The phone's contact list behind it is PhoneContacts.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    public static PIM getInstance() {
        return new PhoneContacts();
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
