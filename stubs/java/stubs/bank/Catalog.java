// Stand-in for the content only the bank's server holds: today's interest rates (action 21, 22) and the
// mShop service catalog (41-46, 502-508: list, add, remove, upgrade and describe services).
package stubs.bank;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DataList;
import unnamed.TlvCodec;

/**
 * Content generated from the stand-in's state, by the request's Content Type. The app's home
 * content (main/main, slot dsdcontentindex = 0) and the service list (cat-allservicelist) change
 * through diffs [Short listType, table, key, Short slot, item, Short mode 0 add / 1 remove] that
 * AppConfig.updateScreenItem applies; service screens go to the app's "screen" store and service
 * contents to the "svc" store (ServiceTask / ServiceActionHandler, notes 3.5). One device's services.
 */
public final class Catalog {

    static final String HOME = "main", LIST = "cat-allservicelist";

    /** Today's interest rates: product -> rate (content rates/today). */
    public final Map<String, String> rates = new LinkedHashMap<String, String>();
    public final Map<String, Service> services = new LinkedHashMap<String, Service>();

    public static final class Service {
        final String id, name, description;
        final String[][] lines;
        public int version = 1;
        /** The version the device added, 0 when not added. */
        public int added;

        Service(String id, String name, String description, String[][] lines) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.lines = lines;
        }
    }

    Catalog() {
        rates.put("Savings account", "3.50%");
        rates.put("Fixed deposit, 1 year", "6.75%");
        rates.put("Home loan", "8.40%");
        add(new Service("fxrates", "Forex rates", "Buy and sell rates of foreign currencies at our branches.",
                new String[][] {{"USD", "83.10 / 83.90"}, {"EUR", "89.20 / 90.35"}}));
        add(new Service("recharge", "Mobile recharge", "Top up any prepaid mobile from your account.",
                new String[][] {{"Operators", "All national"}, {"Limit", "5,000 a day"}}));
        add(new Service("atm", "ATM locator", "Find the ATMs and branches near you.",
                new String[][] {{"MG Road", "24 h"}, {"Station Road", "6 am - 11 pm"}}));
    }

    private void add(Service s) {
        services.put(s.id, s);
    }

    /** A new version of the service is published; devices that have it may upgrade. */
    public void publish(String id) {
        services.get(id).version++;
    }

    /** The records for a content request, or null when the type is not generated here. */
    DataList content(DataList params) {
        String type = params.getString(0), id = params.getString(1);
        if ("rates".equals(type))
            return records(rates());
        if (LIST.equals(type))
            return records(list());
        if ("cat-servicedesc".equals(type))
            return records(describe(service(id)));
        if ("svc".equals(type))
            return records(serviceContent(service(id)));
        if ("cat-addservice".equals(type))
            return addService(service((String) params.getTable(5).get("detachedItemPk")));
        if ("cat-removeservice".equals(type))
            return removeService(service((String) params.getTable(5).get("detachedItemPk")));
        if ("cat-upgradeservice".equals(type))
            return upgradeService(service((String) params.getTable(5).get("detachedItemPk")));
        return null;
    }

    private DataList rates() {
        DataList items = new DataList();
        for (Map.Entry<String, String> r : rates.entrySet())
            items.addElement(list(r.getKey(), r.getValue(), null, new Hashtable()));
        return Bank.record("rates", "today", 1, list(tlv("No rates are published today.", "Rates as of today", items, null), tlv("Interest rates")));
    }

    /** 502/507: every service with its state on the device. */
    private DataList list() {
        DataList items = new DataList();
        for (Service s : services.values())
            items.addElement(listItem(s));
        return Bank.record(LIST, LIST, 1, list(tlv("No services are available now.", "More services", items, null)));
    }

    /** 503/508/43: details [screens, records, diffs home + list]. */
    private DataList addService(Service s) {
        if (s.added != 0)
            throw new Bank.BankError(30001, s.name + " is already in your service list.");
        s.added = s.version;
        return details("cat-addservice", s, list(list(list(s.id + " screen", TlvCodec.encode(screen(s)))),
                list(list("svc", s.id, TlvCodec.encode(serviceContent(s)))),
                list(diff(HOME, homeItem(s), 0), diff(LIST, listItem(s), 0))), null);
    }

    /** 504/45: details [screens to delete, records to delete, diffs home + list]. */
    private DataList removeService(Service s) {
        if (s.added == 0)
            throw new Bank.BankError(30001, s.name + " is not in your service list.");
        s.added = 0;
        return details("cat-removeservice", s, list(list(list(s.id + " screen")), list(list("svc", s.id)),
                list(diff(HOME, homeItem(s), 1), diff(LIST, listItem(s), 0))), null);
    }

    /** 506/44: details [[home diff remove, re-added in place], screens, records, 4 empty lists]; the list diff is the second record. */
    private DataList upgradeService(Service s) {
        if (s.added == 0)
            throw new Bank.BankError(30001, s.name + " is not in your service list.");
        if (s.added == s.version)
            throw new Bank.BankError(30001, "You have the latest version of " + s.name + ".");
        s.added = s.version;
        return details("cat-upgradeservice", s, list(list(diff(HOME, homeItem(s), 1)),
                list(list(s.id + " screen", TlvCodec.encode(screen(s)))),
                list(list("svc", s.id, TlvCodec.encode(serviceContent(s)))),
                new DataList(), new DataList(), new DataList(), new DataList()), Bank.record(null, null, 1, list(TlvCodec.encode(diff(LIST, listItem(s), 0)))));
    }

    /** [[record with the details in grid slot 0, second record]]: ServiceTask.responseData. */
    private static DataList details(String type, Service s, DataList details, DataList second) {
        DataList recA = Bank.record(type, s.id, 2, list(TlvCodec.encode(details)));
        return records(recA, second != null ? second : Bank.record(type, s.id, 2, new DataList()));
    }

    /** 46: the description, kept until exit. */
    private static DataList describe(Service s) {
        return Bank.record("cat-servicedesc", s.id, 0, list(tlv(s.description + " Version " + s.version + ".", null, null, null), tlv(s.name)));
    }

    private static DataList serviceContent(Service s) {
        DataList items = new DataList();
        for (String[] l : s.lines)
            items.addElement(list(l[0], l[1], null, new Hashtable()));
        return Bank.record("svc", s.id, 1, list(tlv(s.description, "Version " + s.version, items, null), tlv(s.name)));
    }

    /** The service's screen: its name in the header, its content in an item list; Upgrade, Remove, Back. */
    private static DataList screen(Service s) {
        DataList keys = list(
                list("Upgrade", list(0, 506, table("Screen Id", "main screen", "service_list", HOME, "Content Type", "cat-upgradeservice", "Content Id", "cat-upgradeservice"), (short) 0)),
                list("Remove", list(0, 504, table("Current Screen", "main screen", "service_list", HOME, "Content Type", "cat-removeservice", "Content Id", "cat-removeservice"), (short) 0)),
                list("Back", list(2, 2, null, (short) 0)));
        DataList header = list(list(6, tlv("title", (short) 0, 1, 1, "")));
        DataList body = list(list(4, tlv("body", (short) 0, 0, (short) 3, 0x1F3A6B, (short) 2, 0x1A1A1A, (short) 2, 0x555555, 0x3B6FB6, null, null, (short) 0, null)));
        return list(s.id + " screen", (short) 1, keys, header, body, null);
    }

    private static DataList listItem(Service s) {
        String state = s.added == 0 ? "Not added" : s.added < s.version ? "Added, version " + s.version + " available" : "Added";
        return list(s.name, state, null, table("detachedItemPk", s.id, "serviceName", s.name, "dsdAppVersion", String.valueOf(s.version),
                "service_status", s.added == 0 ? "NEW" : "ACTIVE"));
    }

    private static DataList homeItem(Service s) {
        return list(s.name, "Version " + s.added, null, table("Screen Id", s.id + " screen", "Content Type", "svc", "Content Id", s.id,
                "detachedItemPk", s.id, "serviceName", s.name, "service_status", "ACTIVE", "dsdAppVersion", String.valueOf(s.added),
                "serviceHomeScreenId", "main screen", "dsdExistingServicesType", HOME, "dsdExistingServicesId", HOME));
    }

    private static DataList diff(String table, DataList item, int mode) {
        return list((short) 1, table, table, (short) 0, item, (short) mode);
    }

    private Service service(String id) {
        Service s = id == null ? null : services.get(id);
        if (s == null)
            throw new Bank.BankError(30001, "This service is not available.");
        return s;
    }

    private static DataList records(DataList... records) {
        DataList result = new DataList();
        result.addElement(list((Object[]) records));
        return result;
    }

    static DataList list(Object... items) {
        DataList l = new DataList();
        for (Object o : items)
            l.addElement(o);
        return l;
    }

    private static byte[] tlv(Object... items) {
        return TlvCodec.encode(list(items));
    }

    private static Hashtable table(String... pairs) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2)
            t.put(pairs[i], pairs[i + 1]);
        return t;
    }
}
