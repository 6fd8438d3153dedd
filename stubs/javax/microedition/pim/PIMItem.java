package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM API: see PIM. */
public interface PIMItem {

    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    void commit() throws PIMException;
}
