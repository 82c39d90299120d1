package unnamed;

/**
 * A record of RecordStoreManager: its tag and key with its data list.
 */
public final class TimedMessage {
    public long tag;
    public long key;
    public DataList payload;

    /**
     * Stores the given payload reference as is; nothing here copies it.
     */
    public TimedMessage(long tag, long key, DataList payload) {
        this.tag = tag;
        this.key = key;
        this.payload = payload;
    }
}
