package unnamed;

import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

/** Transport, the transports' base: a request made through one transport runs on it, whichever is current. */
public class TransportTest {

    static final class FixedTransport extends Transport {
        final DataList reply = new DataList();

        public DataList doExecute(Hashtable request, DataList response) {
            return reply;
        }

        public int getType() {
            return 0;
        }
    }

    @Test
    public void taskRunsOnTheTransportThatMadeIt() throws Exception {
        FixedTransport http = new FixedTransport();
        Transport before = Transport.getCurrent();
        // Another transport is made current, yet the task made by http must still run on http.
        Transport.setCurrent(new FixedTransport());
        try {
            assertSame(http.reply, http.createTask(new Hashtable(), new DataList()).get());
        } finally {
            // The current transport is restored so that other tests see it as it was.
            Transport.setCurrent(before);
        }
    }
}
