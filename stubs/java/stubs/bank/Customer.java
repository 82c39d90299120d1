// Stand-in for one customer record of the bank server (see BankServer): identity, device credentials, session, accounts.
package stubs.bank;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataList;

public final class Customer {
    public final String alias;
    public final String mobile;
    public final String firstName, lastName;
    /** One-time activation code the bank issued to the customer (null once used). */
    public String otac;
    /** Unlock code the bank issued to the customer. */
    public String ulc;
    /** Debit card number; service 111 checks three of its digits. */
    public String debitCard;
    public boolean registered;
    public long userId;
    /** PIN verifier SHA1(iv || PIN); its first 16 bytes are the customer's key. */
    public byte[] verifier;
    public int pinFailures;
    public boolean locked;
    public byte[] sessionKey;
    public long sessionExpiry;
    public boolean terminating;
    /** Accounts, payees and bills, each an instrument in the app's layout (Bank.instrument). */
    public final List<DataList> instruments = new ArrayList<DataList>();
    /** Changes the device still has to fetch with sync (service 4): [Integer op, Integer itemType, String accType, DataList item]. */
    public final List<DataList> changes = new ArrayList<DataList>();
    /** Piggyback pushes waiting for this customer's next request: [Integer code, DataList payload]. */
    public final List<DataList> pushes = new ArrayList<DataList>();

    public Customer(String alias, String mobile, String firstName, String lastName, String otac, String ulc) {
        this.alias = alias;
        this.mobile = mobile;
        this.firstName = firstName;
        this.lastName = lastName;
        this.otac = otac;
        this.ulc = ulc;
    }

    public boolean active() {
        return verifier != null;
    }
}
