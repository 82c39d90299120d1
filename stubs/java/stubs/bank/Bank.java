// Stand-in for the bank's back end behind the mobile server (see BankServer): customers, devices, sessions, accounts, content.
package stubs.bank;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import unnamed.DataList;
import unnamed.TlvCodec;

/**
 * The stand-in's state and rules. One method per service; handle() opens the request
 * (finds the customer and the key) and dispatches. Errors are BankError with the app's status codes
 * (severity in the last digit of codes above 9999).
 */
public final class Bank {

    public static final int MAX_PIN_TRIES = 3;

    public final List<Customer> customers = new ArrayList<Customer>();
    /** One line per request: "action service/seq key=mode -> status". */
    public final List<String> log = new ArrayList<String>();
    /** Display profiles (piggyback 1100) received, decoded. */
    public final List<DataList> displayProfiles = new ArrayList<DataList>();
    /** Ad statistics (piggyback 501) received, raw. */
    public final List<byte[]> adStats = new ArrayList<byte[]>();
    /** Requests made through generic server actions (services above 1000), with their reference numbers. */
    public final List<Hashtable> serviceRequests = new ArrayList<Hashtable>();
    /** Piggyback pushes waiting for the next request that names no customer (a device not yet activated). */
    public final List<DataList> pushes = new ArrayList<DataList>();
    /** Content only the server has: interest rates and the service catalog. */
    public final Catalog catalog = new Catalog();
    public long sessionTimeoutMs = 10 * 60 * 1000;
    public int gprsTests;
    /** The next n requests get no answer: the connection drops before the bank handles them. */
    public int dropRequests;
    private int busyReplies;
    private long nextUserId = 1001;
    private long nextInstrumentId = 5001;
    private long piggybackAck;
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();

    static final class BankError extends RuntimeException {
        final long code;

        BankError(long code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as the envelope carries it, plus what handling it decided. */
    static final class Request {
        String action;
        int serviceId;
        int seq;
        long userId;
        int keyMode;
        DataList piggyback;
        Customer user;
        byte[] key;
        byte[] newSessionKey;
        DataList piggyReply;

        public String toString() {
            return action + " " + serviceId + "/" + seq + " key=" + keyMode;
        }
    }

    Bank(PrivateKey privateKey) {
        this.privateKey = privateKey;
        Customer c = addCustomer("asha", "9800000001", "Asha", "Rao", "12345678", "87654321");
        c.debitCard = "1253547890123456";
        addInstrument(c, "bank", "Savings Account", "XXXX1234", 2534075);
        addInstrument(c, "credit", "Platinum Card", "XXXX9876", -1250000);
        addInstrument(c, "intrapayee", "Ravi Kumar", "XXXX4455", 0);
        addInstrument(c, "bill", "City Power", "CP-778812", 184000);
    }

    public Customer addCustomer(String alias, String mobile, String first, String last, String otac, String ulc) {
        Customer c = new Customer(alias, mobile, first, last, otac, ulc);
        customers.add(c);
        return c;
    }

    /** Adds an account, payee or bill (amount in paise) and queues it for the customer's next sync. */
    public DataList addInstrument(Customer c, String accType, String name, String number, long amount) {
        long id = nextInstrumentId++;
        Hashtable details = new Hashtable();
        details.put("Number", number);
        details.put("Amount", String.valueOf(amount));
        typeDetails(c, accType, name, number, amount, details);
        Hashtable listAttrs = new Hashtable();
        listAttrs.put("Content Id", String.valueOf(id));
        listAttrs.put("Content Type", accType.equals("interpayee") ? "localinterpayee" : accType); // as 522 reads it
        listAttrs.put("instrumentID", String.valueOf(id));
        listAttrs.put("Status", "1");
        listAttrs.put("Screen Id", accType + " screen");
        DataList nameDoc = new DataList();
        nameDoc.addElement(name);
        DataList numberDoc = new DataList();
        numberDoc.addElement(number);
        numberDoc.addElement(String.valueOf(amount));
        DataList grid = new DataList();
        grid.addElement(TlvCodec.encode(nameDoc));
        grid.addElement(TlvCodec.encode(numberDoc));
        DataList content = record(accType, String.valueOf(id), 1, grid);
        DataList listRecord = new DataList();
        listRecord.addElement(name);
        listRecord.addElement(number);
        listRecord.addElement(new byte[0]);
        listRecord.addElement(listAttrs);

        DataList inst = new DataList();
        inst.addLong(id);                      // [0] id
        inst.addElement(null);
        inst.addElement(accType);              // [2] store / account type
        inst.addElement(name);                 // [3]
        inst.addInt(1);                        // [4] status
        inst.addElement(null);
        inst.addInt(1);                        // [6] status
        inst.addElement(null);
        inst.addElement(null);                 // [8], [9] dates
        inst.addElement(null);
        inst.addElement(new Hashtable());      // [10] transaction attributes
        inst.addElement(accType + " screen");  // [11] Screen Id
        inst.addElement(number);               // [12] subtitle
        inst.addElement(content);              // [13] content record
        inst.addElement(listRecord);           // [14] list record
        inst.addElement(details);              // [15] details
        c.instruments.add(inst);
        change(c, 1, 70, accType, inst);
        return inst;
    }

    /** The details the app's screens read for bills (205, 515) and payees (522). */
    private static void typeDetails(Customer c, String accType, String name, String number, long amount, Hashtable details) {
        if (accType.equals("bill")) {
            details.put("Biller_Nick_Name", name);
            details.put("Holder_Name", c.firstName + " " + c.lastName);
            details.put("Bill_Amount", rupees(amount));
            details.put("Currency", "INR");
            details.put("BILL_DUEDATE", "28/12/2026");
            details.put("Permisson_Bit", "100");
        } else if (accType.endsWith("payee")) {
            details.put("Payee_Name", name);
            details.put("DISPLAY_ACCOUNT_NO", number);
        }
    }

    private static String rupees(long paise) {
        return (paise / 100) + "." + (paise % 100 < 10 ? "0" : "") + (paise % 100);
    }

    /** Queues an alert (600) or ad event (500) for the customer's next request (c null: the next request without a customer). */
    public void push(Customer c, int code, DataList payload) {
        DataList p = new DataList();
        p.addInt(code);
        p.addElement(payload);
        (c == null ? pushes : c.pushes).add(p);
    }

    /** Pushes one alert (600): screen type "1" retain, "2" save/discard, "3" ok; kept a day. */
    public void pushAlert(Customer c, String type, String title, String message, String screenType) {
        DataList text = new DataList();
        text.addElement(title);
        text.addElement(null);
        text.addElement(message);
        text.addElement(null);
        text.addElement(null);
        Hashtable details = new Hashtable();
        details.put("ALERT_TYPE", type);
        details.put("ALLOW_MULTIPLE_ALERTS", "true");
        details.put("ALERT_EXPIRY_DATE", String.valueOf(System.currentTimeMillis() + 24 * 3600 * 1000L));
        details.put("Alert Screen Type", screenType);
        details.put("Header Alignment", "1");
        DataList data = new DataList();
        data.addElement(null);
        data.addElement(details);
        DataList grid = new DataList();
        grid.addElement(TlvCodec.encode(text));
        grid.addElement(TlvCodec.encode(data));
        DataList alerts = new DataList();
        alerts.addElement(record("alert", String.valueOf(System.currentTimeMillis() + log.size()), 1, grid));
        DataList inner = new DataList();
        inner.addElement(alerts);
        DataList payload = new DataList();
        payload.addElement(inner);
        push(c, 600, payload);
    }

    /** Pushes one ad (500) with a plain image: type 2 banner / 3 interstitial, places 1 start, 2 home, 8 exit, 128 banner. */
    public void pushAd(Customer c, long id, int type, int places, DataList command) {
        BufferedImage img = new BufferedImage(160, type == 2 ? 32 : 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8A317));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.drawString("OW Bank offer " + id, 8, img.getHeight() / 2 + 5);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DataList ad = new DataList();
        ad.addLong(id);
        ad.addShort((short) type);
        ad.addInt(places);
        ad.addElement(png.toByteArray());
        ad.addElement(command);
        DataList payload = new DataList();
        payload.addElement(ad);
        push(c, 500, payload);
    }

    /** The next n requests are answered "busy" (severity 3: the app retries by itself). */
    public void busyFor(int n) {
        busyReplies = n;
    }

    /** Ends every open session, as the server's session time-out does. */
    public void expireSessions() {
        for (Customer c : customers)
            c.sessionKey = null;
    }

    public Customer customer(String alias) {
        for (Customer c : customers)
            if (c.alias.equals(alias))
                return c;
        return null;
    }

    DataList handle(Request req, byte[] body) {
        if (busyReplies > 0) {
            busyReplies--;
            throw new BankError(11013, "The server is busy.");
        }
        DataList params = open(req, body);
        takePiggyback(req);
        DataList result;
        if (req.keyMode == 3)
            result = register(req, params);
        else if (req.serviceId == 0 || req.action.startsWith("GetContentAction"))
            result = content(params);
        else
            result = service(req, params);
        log.add(req + " -> 0");
        return result;
    }

    /** Service dispatch: one small method per service id. */
    private DataList service(Request req, DataList params) {
        Customer c = req.user;
        if (c == null)
            throw new BankError(11012, "Your session has expired. Please login again.");
        // without a session key (or a clubbed login) only content and the steps under their own PIN, OTAC or ULC go
        if (req.keyMode != 2 && req.newSessionKey == null && req.serviceId != 1023 && (req.keyMode == 0 || req.serviceId > 6))
            throw new BankError(99, "Your session has timed out. Please log in.");
        switch (req.serviceId) {
            case 1:
                return req.seq == 1 ? activate(c, params) : login(req);
            case 2:
                return login(req);
            case 3:
                return req.seq == 1 ? changePin(c, params) : login(req);
            case 4:
            case 10:
                return sync(req, params);
            case 5:
                return req.seq == 1 ? changePin(c, params) : login(req);
            case 6:
                return req.seq == 1 ? terminate(c) : deregister(c);
            case 1023:
                return content(params.getList(0));
            default:
                if (req.serviceId > 1000)
                    return serverAction(req, params);
                if (req.serviceId >= 100 && req.serviceId <= 999)
                    return transaction(req, params);
                throw new BankError(30001, "This service is not available.");
        }
    }

    /** Finds the customer and the key of the request and decrypts its body. */
    private DataList open(Request req, byte[] body) {
        switch (req.keyMode) {
            case 0:
                req.user = byId(req.userId);
                return TlvCodec.decode(body);
            case 3: {
                DataList params = TlvCodec.decode(rsaDecrypt(body));
                req.key = (byte[]) params.lastElement();
                params.removeElementAt(params.size() - 1);
                return params;
            }
            case 2: {
                Customer c = device(req.userId);
                if (c.sessionKey == null || System.currentTimeMillis() > c.sessionExpiry)
                    throw new BankError(11012, "Your session has expired. Please login again.");
                req.user = c;
                req.key = c.sessionKey;
                c.sessionExpiry = System.currentTimeMillis() + sessionTimeoutMs;
                DataList params = decrypt(body, c.sessionKey);
                if (params == null)
                    throw new BankError(11012, "Your session has expired. Please login again.");
                return params;
            }
            default:
                return openWithToken(req, body);
        }
    }

    private DataList openWithToken(Request req, byte[] body) {
        if (req.serviceId == 1 && req.seq == 1) {
            for (Customer c : customers) {
                if (c.registered && c.otac != null) {
                    DataList params = decrypt(body, sha1(c.otac.getBytes()));
                    if (params != null) {
                        req.user = c;
                        req.key = sha1(c.otac.getBytes());
                        return params;
                    }
                }
            }
            throw new BankError(11021, "Activation failed. Please check your identification code.");
        }
        Customer c = device(req.userId);
        req.user = c;
        if (req.serviceId == 5 && req.seq == 1) {
            DataList params = decrypt(body, sha1(c.ulc.getBytes()));
            if (params == null)
                throw new BankError(11031, "The unlock code is not valid.");
            req.key = sha1(c.ulc.getBytes());
            return params;
        }
        if (c.locked)
            throw new BankError(110071, "Your application is locked. Please unlock it with your unlock code.");
        DataList params = decrypt(body, c.verifier);
        if (params == null) {
            if (++c.pinFailures >= MAX_PIN_TRIES) {
                c.locked = true;
                c.sessionKey = null;
                throw new BankError(110071, "Your application is locked. Please unlock it with your unlock code.");
            }
            throw new BankError(11011, "The PIN you entered is not correct.");
        }
        c.pinFailures = 0;
        req.key = Arrays.copyOf(c.verifier, 16);
        return params;
    }

    /** 524: mobile number and/or identification code, checked against the codes the bank issued. */
    private DataList register(Request req, DataList params) {
        String mobile = "".equals(params.getString(1)) ? null : params.getString(0);
        String otac = mobile == null ? params.getString(0) : params.getString(1);
        for (Customer c : customers) {
            if (otac.equals(c.otac) && (mobile == null || mobile.equals(c.mobile))) {
                c.registered = true;
                req.user = c;
                DataList result = new DataList();
                result.addElement(c.alias);
                return result;
            }
        }
        throw new BankError(52401, "The identification code is not valid.");
    }

    /** 1/1: activation under SHA1(OTAC): keeps the PIN verifier, issues the user id. */
    private DataList activate(Customer c, DataList params) {
        DataList device = params.getList(0);
        if (!c.alias.equals(device.getString(0)))
            throw new BankError(11021, "Activation failed. Please check your identification code.");
        c.verifier = device.getBytes(1);
        c.userId = nextUserId++;
        c.otac = null;
        c.registered = false;
        c.pinFailures = 0;
        c.locked = false;
        fullSync(c);
        DataList result = new DataList();
        result.addLong(c.userId);
        return result;
    }

    /** 2/1 and the second step of 1, 3 and 5: the PIN was proved by the key; a new session starts. */
    private DataList login(Request req) {
        startSession(req);
        DataList result = new DataList();
        result.addElement(new byte[0]);
        return result;
    }

    private void startSession(Request req) {
        req.newSessionKey = randomBytes(16);
        req.user.sessionKey = req.newSessionKey;
        req.user.sessionExpiry = System.currentTimeMillis() + sessionTimeoutMs;
    }

    /** 3/1 (old PIN) and 5/1 (unlock code): replaces the PIN verifier. */
    private DataList changePin(Customer c, DataList params) {
        c.verifier = params.getList(0).getBytes(0);
        c.locked = false;
        c.pinFailures = 0;
        c.sessionKey = null;
        return new DataList();
    }

    /** 6/1: terminate requested under the PIN; 6/2 completes it. */
    private DataList terminate(Customer c) {
        c.terminating = true;
        c.sessionKey = null;
        return new DataList();
    }

    private DataList deregister(Customer c) {
        if (!c.terminating)
            throw new BankError(30001, "This service is not available.");
        c.terminating = false;
        c.verifier = null;
        c.sessionKey = null;
        c.userId = 0;
        DataList result = new DataList();
        result.addElement(new byte[0]);
        return result;
    }

    /** 4: one change per request; the request acknowledges the last one received. */
    private DataList sync(Request req, DataList params) {
        Customer c = req.user;
        long lastAck = params.getList(0).getLong(0);
        DataList result = new DataList();
        result.addInt(0);
        if (lastAck >= c.changes.size()) {
            result.addLong(0);
            return result;
        }
        DataList change = c.changes.get((int) lastAck);
        result.addLong(lastAck + 1);
        result.addInt(change.getInt(0));
        result.addInt(change.getInt(1));
        result.addElement(change.getString(2));
        result.addElement(TlvCodec.encode(change.getList(3)));
        return result;
    }

    /** A newly activated device gets the profile and every instrument. */
    private static void fullSync(Customer c) {
        Hashtable profile = new Hashtable();
        profile.put("Name_First", c.firstName);
        profile.put("Name_Last", c.lastName);
        profile.put("LoginId", c.alias);
        DataList item = new DataList();
        item.addElement(profile);
        c.changes.clear();
        change(c, 1, 20, "profile", item);
        for (DataList inst : c.instruments)
            change(c, 1, 70, inst.getString(2), inst);
    }

    private static void change(Customer c, int op, int itemType, String accType, DataList item) {
        DataList change = new DataList();
        change.addInt(op);
        change.addInt(itemType);
        change.addElement(accType);
        change.addElement(item);
        c.changes.add(change);
    }

    /** Above 1000: a generic server action; the inputs are kept as a service request with a reference number. */
    private DataList serverAction(Request req, DataList params) {
        Hashtable inputs = params.size() > 0 && params.getList(0).size() > 0 ? params.getList(0).getTable(0) : new Hashtable();
        String reference = keepRequest(req, inputs);
        DataList records = new DataList();
        records.addElement(message("server action", reference, "Your request has been received. Reference number " + reference + "."));
        DataList result = new DataList();
        result.addElement(records);
        return result;
    }

    /**
     * 100-999: a financial transaction; the request is [SessionData.toList()] = [service name, from instrument,
     * to instrument, amount, end time, status, [attributes], result content, receipt]. The reply is
     * [Integer 0, Integer result (3 = SFA registration done, 9 = bill settled), receipt, [[result record]]].
     */
    private DataList transaction(Request req, DataList params) {
        DataList tx = params.getList(0);
        Hashtable attrs = tx.getList(6) == null ? new Hashtable() : tx.getList(6).getTable(0);
        int status = 1;
        String text;
        switch (req.serviceId) {
            case 111:
                checkCard(req.user, attrs);
                status = 3;
                text = "You are registered for the service.";
                break;
            case 120:
                text = topUp(req.user, tx.getList(1), tx.getLong(3));
                break;
            case 152:
                text = deletePayee(req.user, tx.getList(2));
                break;
            case 119:
                text = payBill(req.user, tx.getList(1), tx.getList(2));
                status = 9;
                break;
            case 137:
                text = trackRequest(attrs);
                break;
            case 130:
                text = "A cheque book for account " + number(req.user, tx.getList(1)) + " will be sent to your registered address.";
                break;
            case 131:
                text = "The statement of account " + number(req.user, tx.getList(1)) + " will be sent to your registered address.";
                break;
            default:
                text = "Your request has been received.";
                break;
        }
        String reference = keepRequest(req, attrs);
        DataList resultRecord = message("receipts", reference, text + " Reference number " + reference + ".");
        resultRecord.setElementAt(1, 2);
        DataList records = new DataList();
        records.addElement(resultRecord);
        DataList wrapped = new DataList();
        wrapped.addElement(records);
        DataList result = new DataList();
        result.addInt(0);
        result.addInt(status);
        result.addElement(receipt(req.serviceId, reference, text));
        result.addElement(wrapped);
        return result;
    }

    /** The number of the account a request names (SessionData's from instrument). */
    private static String number(Customer c, DataList from) {
        DataList account = instrument(c, from == null ? -1 : from.getLong(0));
        if (account == null)
            throw new BankError(30001, "Please choose the account.");
        return account.getString(12);
    }

    /** A receipt as the app lists it: [title, reference, image, {where its record is, the ids 550 deletes}]. */
    private static DataList receipt(int serviceId, String reference, String text) {
        Hashtable attrs = new Hashtable();
        attrs.put("Content Type", "receipts");
        attrs.put("Content Id", reference);
        attrs.put("Screen Id", "receipt screen");
        attrs.put("receipts", reference);
        attrs.put("receipt list", reference);
        DataList r = new DataList();
        r.addElement(text.length() > 24 ? text.substring(0, 24) + "..." : text);
        r.addElement("Ref " + reference + " (" + serviceId + ")");
        r.addElement(new byte[0]);
        r.addElement(attrs);
        return r;
    }

    /** 119: pays the bill (to) from the account (from): the balance goes down; the app removes the settled bill itself (status 9). */
    private String payBill(Customer c, DataList from, DataList bill) {
        DataList billInst = instrument(c, bill == null ? -1 : bill.getLong(0));
        DataList account = instrument(c, from == null ? -1 : from.getLong(0));
        if (billInst == null)
            throw new BankError(51011, "Bill has been paid.");
        if (account == null)
            throw new BankError(30001, "Please choose the account to pay from.");
        long amount = amount(billInst);
        if (amount(account) < amount)
            throw new BankError(11191, "Insufficient balance in the account.");
        setAmount(account, amount(account) - amount);
        c.instruments.remove(billInst);
        change(c, 2, 70, account.getString(2), account);
        return "Bill " + billInst.getString(3) + " paid: " + rupees(amount) + ".";
    }

    /** 111: the 1st, 4th and 6th digit the customer typed must be those of the debit card. */
    private static void checkCard(Customer c, Hashtable attrs) {
        String card = c.debitCard;
        if (card == null || !(card.charAt(0) + "" + card.charAt(3) + card.charAt(5)).equals("" + attrs.get("digit1") + attrs.get("digit4") + attrs.get("digit6")))
            throw new BankError(11111, "The digits do not match your debit card.");
    }

    /** 120: tops up the registered mobile from the account named (else the first bank account) by the amount (paise). */
    private String topUp(Customer c, DataList from, long amount) {
        DataList account = from == null ? null : instrument(c, from.getLong(0));
        for (int i = 0; account == null && i < c.instruments.size(); i++)
            if (c.instruments.get(i).getString(2).equals("bank"))
                account = c.instruments.get(i);
        if (account == null || amount(account) < amount)
            throw new BankError(11191, "Insufficient balance in the account.");
        setAmount(account, amount(account) - amount);
        change(c, 2, 70, account.getString(2), account);
        return "Mobile " + c.mobile + " topped up by " + rupees(amount) + " from account " + account.getString(12) + ".";
    }

    /** 152: removes the payee (to); the app drops it at the next sync. */
    private String deletePayee(Customer c, DataList to) {
        DataList payee = instrument(c, to == null ? -1 : to.getLong(0));
        if (payee == null || !payee.getString(2).endsWith("payee"))
            throw new BankError(30001, "Please choose the payee.");
        c.instruments.remove(payee);
        change(c, 3, 70, payee.getString(2), payee);
        return "Payee " + payee.getString(3) + " deleted.";
    }

    /** 137: the state of a service request by its reference number ("request no"). */
    private String trackRequest(Hashtable attrs) {
        Object number = attrs.get("request no");
        for (Hashtable r : serviceRequests)
            if (r.get("ReferenceNo").equals(number))
                return "Request " + number + " (" + r.get("Service") + ") is in process.";
        throw new BankError(13701, "No service request was found with this number.");
    }

    private String keepRequest(Request req, Hashtable inputs) {
        String reference = String.valueOf(100001 + serviceRequests.size());
        Hashtable entry = new Hashtable(inputs);
        entry.put("ReferenceNo", reference);
        entry.put("Service", req.serviceId + " " + req.action);
        serviceRequests.add(entry);
        return reference;
    }

    /** A result record whose slot 0 is text as the app's result screens show it: [[[2, null, text, null, null]], {}]. */
    private static DataList message(String store, String key, String text) {
        DataList item = new DataList();
        item.addInt(2);
        item.addElement(null);
        item.addElement(text);
        item.addElement(null);
        item.addElement(null);
        DataList items = new DataList();
        items.addElement(item);
        DataList doc = new DataList();
        doc.addElement(items);
        doc.addElement(new Hashtable());
        DataList grid = new DataList();
        grid.addElement(TlvCodec.encode(doc));
        return record(store, key, 2, grid);
    }

    private static DataList instrument(Customer c, long id) {
        for (DataList inst : c.instruments)
            if (inst.getLong(0) == id)
                return inst;
        return null;
    }

    private static long amount(DataList inst) {
        return Long.parseLong((String) ((Hashtable) inst.getObject(15)).get("Amount"));
    }

    private static void setAmount(DataList inst, long amount) {
        ((Hashtable) inst.getObject(15)).put("Amount", String.valueOf(amount));
        DataList doc = TlvCodec.decode(inst.getList(13).getList(3).getBytes(1));
        doc.setElementAt(String.valueOf(amount), 1);
        inst.getList(13).getList(3).setElementAt(TlvCodec.encode(doc), 1);
    }

    /** 21: content the catalog generates, else a content record from the resources the jar ships (/<type>_<id>.cnt). */
    private DataList content(DataList params) {
        DataList generated = catalog.content(params);
        if (generated != null)
            return generated;
        String name = "/" + (params.getString(0) + "_" + params.getString(1) + ".cnt").toLowerCase();
        byte[] data = resource(name);
        if (data == null)
            throw new BankError(40001, "The requested content is not available.");
        DataList records = new DataList();
        records.addElement(TlvCodec.decode(data));
        DataList result = new DataList();
        result.addElement(records);
        return result;
    }

    static byte[] resource(String name) {
        InputStream in = Bank.class.getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            try {
                return BankServer.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Piggyback items of the request (1100 profile, 501 ad stats, 1200 clubbed login) and the one item of the reply. */
    private void takePiggyback(Request req) {
        DataList items = req.piggyback == null || req.piggyback.getList(0) == null ? null : req.piggyback.getList(0).getList(2);
        boolean any = false;
        boolean login = false;
        for (int i = 1; items != null && i < items.size(); i++) {
            DataList item = items.getList(i);
            any = true;
            switch (item.getInt(2)) {
                case 1100:
                    displayProfiles.add(TlvCodec.decode(item.getBytes(4)));
                    break;
                case 501:
                    adStats.add(item.getBytes(4));
                    break;
                case 1200:
                    login = true;
                    break;
                default:
                    break;
            }
        }
        DataList reply = null;
        if (login && req.keyMode == 1 && req.user != null && req.user.active()) {
            startSession(req);
            DataList ack = new DataList();
            ack.addElement(new byte[0]);
            reply = piggyItem(1200, TlvCodec.encode(ack));
        } else if (!(req.user != null ? req.user.pushes : pushes).isEmpty()) {
            DataList push = (req.user != null ? req.user.pushes : pushes).remove(0);
            reply = piggyItem(push.getInt(0), TlvCodec.encode(push.getList(1)));
        } else if (any) {
            reply = piggyItem(0, null);
        }
        if (reply != null) {
            req.piggyReply = new DataList();
            req.piggyReply.addElement(null);
            req.piggyReply.addElement(reply);
        }
    }

    private DataList piggyItem(int code, byte[] payload) {
        DataList item = new DataList();
        item.addInt(0);
        item.addLong(++piggybackAck);
        item.addInt(0);
        item.addInt(code);
        item.addElement("");
        item.addElement(payload);
        return item;
    }

    private Customer byId(long userId) {
        for (Customer c : customers)
            if (userId != 0 && c.userId == userId)
                return c;
        return null;
    }

    private Customer device(long userId) {
        Customer c = byId(userId);
        if (c == null || !c.active())
            throw new BankError(11041, "This device is not registered with the bank.");
        return c;
    }

    static DataList record(String store, String key, int op, DataList grid) {
        DataList r = new DataList();
        r.addElement(store);
        r.addElement(key);
        r.addInt(op);
        r.addElement(grid);
        return r;
    }

    /** Decrypts and decodes under the key, or null when the key is not the one the body was made with. */
    private static DataList decrypt(byte[] body, byte[] key) {
        try {
            return TlvCodec.decode(BankServer.aes(false, body, key));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] rsaDecrypt(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, privateKey);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new BankError(52401, "The identification code is not valid.");
        }
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
