package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API: see PIM. */
public interface ContactList extends PIMList {

    Contact createContact();
}
