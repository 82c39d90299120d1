package unnamed;

/**
 * Pairs a start and end time with a data list.
 */
public final class TimedMessage {
    public long startTime;
    public long endTime;
    public DataList payload;

    public TimedMessage(long start, long end, DataList data) {
        startTime = start;
        endTime = end;
        payload = data;
    }
}
