package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Type-length-value codec for data lists. Every value is one tag byte
 * followed by its big-endian body; a document is a list value, so it can
 * be read from the current position of a stream.
 */
public final class TlvCodec {

    /**
     * Tags are written as single bytes. Changing a value makes data already encoded unreadable.
     */
    private static final int NULL = 0;
    private static final int SHORT = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int STRING = 4;
    private static final int BYTES = 5;
    private static final int LIST = 6;
    private static final int TABLE = 7;
    private static final int DATE = 8;
    private static final int BOOLEAN = 9;

    private TlvCodec() {
    }

    public static byte[] encode(DataList list) {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try {
            // A null list is written as the lone NULL tag, which decode reads back as null.
            writeValue(new DataOutputStream(sink), list);
        } catch (IOException error) {
            // Writing to a byte array does not fail on I/O. The checked exception is wrapped so
            // callers see one unchecked type.
            throw new ServiceException("Invalid data");
        }
        return sink.toByteArray();
    }

    public static DataList decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return decodeStream(toDataStream(data));
    }

    public static DataList decodeDataList(byte[] data) {
        return decode(data);
    }

    public static DataInputStream toDataStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Reads one list (or null) from the current position of the stream.
     */
    public static DataList decodeStream(DataInputStream in) {
        try {
            // Empty input ends here with an EOFException, which is reported as invalid data.
            int tag = in.readUnsignedByte();
            if (tag == NULL) {
                return null;
            }
            // Only a list or null may open a document. Any other top-level tag is refused.
            if (tag != LIST) {
                throw new ServiceException("Invalid data");
            }
            return readList(in);
        } catch (IOException error) {
            throw new ServiceException("Invalid data");
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof String) {
            out.writeByte(STRING);
            // A string's length is its UTF-8 byte count, not its char count; "é" is written with
            // length 2.
            writeBytes(out, ((String) value).getBytes("UTF-8"));
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof Vector) {
            Vector list = (Vector) value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                writeValue(out, list.elementAt(i));
            }
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            out.writeByte(TABLE);
            out.writeInt(table.size());
            // Hashtable enumeration order is unspecified, so equal tables can encode to different
            // bytes.
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                writeValue(out, key);
                writeValue(out, table.get(key));
            }
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) value).getTime());
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else {
            // Any other type, such as Float or Character, aborts the whole encode, and no partial
            // bytes are returned.
            throw new ServiceException("Unsupported data type " + value.getClass().getName());
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case NULL:
                return null;
            case SHORT:
                return new Short(in.readShort());
            case INT:
                return new Integer(in.readInt());
            case LONG:
                return new Long(in.readLong());
            case STRING:
                return new String(readBytes(in), "UTF-8");
            case BYTES:
                return readBytes(in);
            case LIST:
                return readList(in);
            case TABLE:
                Hashtable table = new Hashtable();
                // The entry count is bounded by the bytes left, so a forged count cannot loop for
                // long.
                for (int count = readLength(in); count > 0; count--) {
                    Object key = readValue(in);
                    Object value = readValue(in);
                    // Hashtable holds no nulls, so a null here can only come from malformed input.
                    // It is reported as invalid data instead of surfacing as a
                    // NullPointerException.
                    if (key == null || value == null) {
                        throw new ServiceException("Invalid data");
                    }
                    table.put(key, value);
                }
                return table;
            case DATE:
                return new Date(in.readLong());
            case BOOLEAN:
                // Any nonzero byte reads as true.
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            default:
                throw new ServiceException("Invalid data");
        }
    }

    private static DataList readList(DataInputStream in) throws IOException {
        int count = readLength(in);
        // The count was already checked against the bytes left, so this preallocation is bounded.
        DataList list = new DataList(count);
        for (int i = 0; i < count; i++) {
            list.addElement(readValue(in));
        }
        return list;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[readLength(in)];
        in.readFully(data);
        return data;
    }

    /**
     * Reads a length or count; it can never exceed the bytes left.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Every element takes at least one byte, so a count above the bytes left is malformed. A
        // length of 0x7FFFFFFF is refused before allocation. This relies on available() giving the
        // exact remainder, as it does over a byte array.
        if (length < 0 || length > in.available()) {
            throw new ServiceException("Invalid data");
        }
        return length;
    }
}
