package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API: see PIM. */
public interface Contact extends PIMItem {

    int FORMATTED_NAME = 105;
    int TEL = 115;
}
