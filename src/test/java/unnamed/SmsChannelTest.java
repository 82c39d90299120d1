package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;

import javax.wireless.messaging.MessageConnection;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import stubs.sms.BinarySms;

/** SmsChannel's reply side: chunks [parts, part (1-based), correlation id] come to notifyIncomingMessage. */
public class SmsChannelTest {

    private final LinkedBlockingQueue<BinarySms> inbox = new LinkedBlockingQueue<BinarySms>();
    private SmsChannel channel;
    private MessageConnection con;

    @Before
    public void newChannel() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager(); // no corr_id: correlation id 0
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every call other than getRecordStoreManager returns null.
                        return method.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        con = (MessageConnection) Proxy.newProxyInstance(MessageConnection.class.getClassLoader(),
                new Class[] {MessageConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // receive blocks on the queue, so each notify's reader waits until a chunk
                        // is queued.
                        return method.getName().equals("receive") ? inbox.take() : null;
                    }
                });
        // The constructor is private, so it is opened through reflection.
        Constructor<SmsChannel> c = SmsChannel.class.getDeclaredConstructor();
        c.setAccessible(true);
        channel = c.newInstance();
        field("connection").set(channel, con);
    }

    /** The reply comes before the requester waits for it: it is taken at once. */
    @Test(timeout = 10000)
    public void replyBeforeTheWaitIsTaken() throws Throwable {
        arrive(1, 1, 'a');
        // Waits until the chunk has been read and the reply flagged, so that awaitResponse starts
        // after the reply.
        while (!inbox.isEmpty() || !field("responseReceived").getBoolean(channel))
            Thread.sleep(10);
        assertArrayEquals(new byte[] {'a'}, await());
    }

    /** Two chunks come together while the requester waits; a chunk sent twice counts once. */
    @Test(timeout = 10000)
    public void chunksComingTogetherOrTwiceMakeTheReply() throws Throwable {
        assertArrayEquals(new byte[] {'a', 'b'}, awaitBurst(chunk(2, 1, 'a'), chunk(2, 2, 'b')));
        assertArrayEquals(new byte[] {'a', 'b'}, awaitBurst(chunk(2, 1, 'a'), chunk(2, 1, 'a'), chunk(2, 2, 'b')));
    }

    /** Starts the requester, then lets the chunks in at once: their listener threads all queue on the lock. */
    private byte[] awaitBurst(BinarySms... chunks) throws Throwable {
        final Object[] result = new Object[1];
        Thread requester = new Thread() {
            public void run() {
                try {
                    result[0] = await();
                } catch (Throwable e) {
                    result[0] = e;
                }
            }
        };
        requester.setDaemon(true);
        requester.start();
        // Waits until the requester sleeps inside awaitResponse before any chunk is let in.
        while (requester.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        synchronized (field("lock").get(channel)) {
            for (BinarySms sms : chunks) {
                inbox.add(sms);
                channel.notifyIncomingMessage(con);
            }
            // The lock is held for 200 ms, so that every listener thread has read its chunk and is
            // blocked before any of them runs.
            Thread.sleep(200);
        }
        // If the requester is still waiting after 5 s, the result is null and the assertion fails.
        requester.join(5000);
        if (result[0] instanceof Throwable)
            throw (Throwable) result[0];
        return (byte[]) result[0];
    }

    private byte[] await() throws Throwable {
        Method m = SmsChannel.class.getDeclaredMethod("awaitResponse");
        m.setAccessible(true);
        try {
            m.invoke(channel);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return (byte[]) field("payload").get(channel);
    }

    private void arrive(int parts, int part, char body) {
        inbox.add(chunk(parts, part, body));
        channel.notifyIncomingMessage(con);
    }

    private static BinarySms chunk(int parts, int part, char body) {
        BinarySms sms = new BinarySms("55500000");
        // Correlation id 0 matches the channel's id, because the record store holds no corr_id.
        sms.setPayloadData(new byte[] {(byte) parts, (byte) part, 0, (byte) body});
        return sms;
    }

    private static Field field(String name) throws Exception {
        Field f = SmsChannel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
