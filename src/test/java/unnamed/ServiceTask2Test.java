package unnamed;

import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

/** ServiceTask2, the transports' base: a request made through one transport runs on it, whichever is current. */
public class ServiceTask2Test {

    static final class Transport extends ServiceTask2 {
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
        Transport http = new Transport();
        ServiceTask2 before = ServiceTask2.getCurrent();
        ServiceTask2.setCurrent(new Transport());
        try {
            assertSame(http.reply, http.createTask(new Hashtable(), new DataList()).get());
        } finally {
            ServiceTask2.setCurrent(before);
        }
    }
}
