package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * TlvCodec encoding and decoding, DataList copies, and records kept through RecordStoreManager.
 */
public class TlvCodecTest {

    private static DataList sample() {
        Vector nested = new Vector();
        nested.addElement("inner");
        nested.addElement(new Short((short) 7));
        Hashtable table = new Hashtable();
        table.put("ALERT_INDEX", new Integer(3));
        // A Long key and a plain Vector value, so table keys are not only strings.
        table.put(new Long(9L), nested);
        DataList doc = new DataList();
        doc.addShort((short) -2);
        doc.addInt(100000);
        doc.addLong(1234567890123L);
        // A non-ASCII character checks the string encoding.
        doc.addElement("h\u00e9llo");
        doc.addElement(new byte[] {1, 2, 3});
        doc.addElement(new Date(1700000000000L));
        doc.addElement(Boolean.TRUE);
        // The null element must come back as null, not be dropped; the sample has 10 elements.
        doc.addElement(null);
        doc.addElement(nested);
        doc.addElement(table);
        return doc;
    }

    private static void assertSample(DataList doc) {
        assertEquals(10, doc.size());
        assertEquals(new Short((short) -2), doc.getObject(0));
        assertEquals(new Integer(100000), doc.getObject(1));
        assertEquals(new Long(1234567890123L), doc.getObject(2));
        assertEquals("h\u00e9llo", doc.getString(3));
        assertArrayEquals(new byte[] {1, 2, 3}, doc.getBytes(4));
        assertEquals(new Date(1700000000000L), doc.getDate(5));
        assertEquals(Boolean.TRUE, doc.getObject(6));
        assertTrue(doc.isNull(7));
        DataList nested = doc.getList(8);
        // Vector equality compares elements, so a DataList equals the plain list.
        assertEquals(Arrays.asList("inner", new Short((short) 7)), nested);
        Hashtable table = doc.getTable(9);
        assertEquals(2, table.size());
        assertEquals(new Integer(3), table.get("ALERT_INDEX"));
        // The plain Vector inside the table comes back as a DataList.
        assertTrue(table.get(new Long(9L)) instanceof DataList);
    }

    @Test
    public void nestedDocumentWithEveryTypeRoundTrips() {
        byte[] encoded = TlvCodec.encode(sample());
        assertSample(TlvCodec.decode(encoded));
        // self-delimiting: a document can be followed by more data in one stream
        byte[] twice = new byte[encoded.length * 2];
        System.arraycopy(encoded, 0, twice, 0, encoded.length);
        System.arraycopy(encoded, 0, twice, encoded.length, encoded.length);
        DataInputStream in = TlvCodec.toDataStream(twice);
        // Two decodes from one stream must each stop at the end of their own document.
        assertSample(TlvCodec.decodeStream(in));
        assertSample(TlvCodec.decodeStream(in));
    }

    @Test
    public void truncatedBufferGivesServiceException() {
        byte[] encoded = TlvCodec.encode(sample());
        try {
            // One byte short must fail as a ServiceException, not as an index or stream error.
            TlvCodec.decode(Arrays.copyOf(encoded, encoded.length - 1));
            fail("truncated document decoded");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void copyOfAListHoldingAPlainVectorIsDeep() {
        DataList original = sample();
        DataList copy = new DataList(original);
        assertEquals(10, copy.size());
        assertEquals(Arrays.asList("inner", new Short((short) 7)), copy.getList(8));
        // Growing the copy's nested list must leave the original's plain Vector at its 2 elements.
        copy.getList(8).addElement("more");
        assertEquals(2, ((Vector) original.elementAt(8)).size());
    }

    /** An empty record store per test, as MicroEmulator gives the MIDlet. */
    private static void memoryRecordStores() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
    }

    @Test
    public void recordWrittenAndReadBackThroughRecordStoreManager() {
        memoryRecordStores();
        RecordStoreManager.saveRecord("codec", 42L, 5L, sample());
        DataList other = new DataList();
        other.addElement("other");
        RecordStoreManager.saveRecord("codec", 43L, 6L, other);
        assertSample(RecordStoreManager.loadRecord("codec", 42L));
        assertEquals(other, RecordStoreManager.loadRecord("codec", 43L));
        // A key never saved gives null.
        assertNull(RecordStoreManager.loadRecord("codec", 44L));
    }

    /** A server update (mode 2) of a service the home content lacks leaves the home list as it is. */
    @Test
    public void updateOfAServiceNotOnHomeChangesNothing() {
        memoryRecordStores();
        DataList section = new DataList();
        section.addElement(null);
        section.addElement("Services");
        section.addElement(new DataList());
        section.getList(2).addElement(item("Widgets", "widgets"));
        DataList grid = new DataList();
        grid.addElement(TlvCodec.encode(section));
        DataList home = new DataList();
        home.addElement("main");
        home.addElement("main");
        home.addInt(1);
        home.addElement(grid);
        // The home record is [name, name, 1, grid], and the grid's bytes 0 hold the encoded
        // section.
        RecordStoreManager.saveRecord("main", AppConfig.hashKey("main"), 0L, home);
        DataList diff = new DataList();
        diff.addShort((short) 1);
        diff.addElement("main");
        diff.addElement("main");
        diff.addShort((short) 0);
        diff.addElement(item("Loans", "loans"));
        // The trailing 2 is the mode: a server update.
        diff.addShort((short) 2);
        // -1 is returned when no home entry has the updated service's detachedItemPk.
        assertEquals(-1, AppConfig.updateScreenItem(diff));
        home = RecordStoreManager.loadRecord("main", AppConfig.hashKey("main"));
        // Home slot 3 is the grid, and its first bytes decode to the section whose slot 2 holds
        // the entries.
        DataList entries = TlvCodec.decode(home.getList(3).getBytes(0)).getList(2);
        assertEquals(1, entries.size());
        assertEquals("Widgets", entries.getList(0).getString(0));
    }

    /** A home entry [text, subtext, image, {detachedItemPk}]. */
    private static DataList item(String name, String pk) {
        Hashtable attrs = new Hashtable();
        attrs.put("detachedItemPk", pk);
        DataList item = new DataList();
        item.addElement(name);
        item.addElement(null);
        item.addElement(null);
        item.addElement(attrs);
        return item;
    }
}
