package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Vector with typed accessors for its elements.
 */
public final class DataList extends Vector {

    public DataList() {
        super();
    }

    /**
     * This is a deep copy. Nested Vectors become DataLists, Hashtables are copied through
     * AppConfig.copyMap, and other elements are shared by reference.
     */
    public DataList(DataList copy) {
        super(copy.size());

        // recursively copy all nested elements
        copyFrom(copy);
        // addElement already counted the elements; this keeps the count equal to the source size.
        elementCount = copy.elementCount;
    }

    public DataList(int size) {
        super(size);
    }

    /**
     * Typed getters cast without checks. A wrong type throws ClassCastException, and a null
     * element throws NullPointerException in the primitive getters.
     */
    public final short getShort(int index) {
        return ((Short) super.elementAt(index)).shortValue();
    }

    public final void addShort(short value) {
        addElement(new Short(value));
    }

    public final int getInt(int index) {
        return ((Integer) super.elementAt(index)).intValue();
    }

    public final void addInt(int value) {
        addElement(new Integer(value));
    }

    public final long getLong(int index) {
        return ((Long) super.elementAt(index)).longValue();
    }

    public final void addLong(long value) {
        addElement(new Long(value));
    }

    public final Date getDate(int index) {
        return (Date) super.elementAt(index);
    }

    public final String getString(int index) {
        return (String) super.elementAt(index);
    }

    public final byte[] getBytes(int index) {
        return (byte[]) super.elementAt(index);
    }

    public final DataList getList(int index) {
        return (DataList) super.elementAt(index);
    }

    public final Hashtable getTable(int index) {
        return (Hashtable) super.elementAt(index);
    }

    /**
     * Allows retrieval of any object type where a wrapper class 
     * has not been defined.
     */
    public final Object getObject(int index) {
        return super.elementAt(index);
    }

    /**
     * Returns true if the element at specified position is null.
     */
    public final boolean isNull(int index) {
        // This reads the backing array directly. An index between size and capacity reports true;
        // one at or past capacity throws.
        if (elementData[index] != null) {
            return false;
        }
        return true;
    }

    /**
     * Copies the elements of the given list, recursing into nested
     * lists and tables.
     */
    private void copyFrom(Vector copy) {
        DataList child;

        for (int index = 0; index < copy.size(); index++) {

            // recurse into nested lists

            if (copy.elementAt(index) instanceof Vector) {

                // Any nested Vector, not only a DataList, comes back as a DataList.
                child = new DataList();
                child.copyFrom((Vector) copy.elementAt(index));
                addElement(child);

                // recurse into nested tables

            } else if (copy.elementAt(index) instanceof Hashtable) {

                Hashtable table = new Hashtable();
                AppConfig.copyMap((Hashtable) copy.elementAt(index), table);
                addElement(table);

                // copy reference for other contents

            } else {
                addElement(copy.elementAt(index));
            }
        }
        elementCount = copy.size();
    }
}
