/*
 * Turns a table of screen attributes into screen data, stores it and opens the screen named by
 * "Screen Id". When "numberOfLeaf" is present, the screen data is built here from LeafHeader_i and
 * LeafContent_i entries. With "changeHeaderContent", the encoded header is rewritten. Placeholder
 * values such as "userInputs_amount" are resolved from user input, action parameters or instrument
 * data, the last through a session started lazily and kept across calls.
 */
package unnamed;

import java.util.Hashtable;

public final class ScreenDataHandler implements AttributesListener {

    /**
     * Created on the first instrument lookup and reused afterwards.
     */
    public ServiceSession sessionFlow;

    public void onAttributes(Hashtable keyVals, Hashtable userInput) {
        DataList screenInfo = null;
        String value = null;
        try {
            // Failures are swallowed, which leaves screenInfo null unless the leaf branch below
            // builds it.
            screenInfo = AppConfig.resolveContent(keyVals);

        } catch (Exception e) {
        }

        if (keyVals.containsKey("numberOfLeaf")) {
            screenInfo = new DataList();
            screenInfo.addElement(keyVals.get("Content Type"));
            screenInfo.addElement(keyVals.get("Content Id"));
            screenInfo.addInt(2);

            DataList menuList = new DataList();

            // Indexes run from 1 to numberOfLeaf inclusive. The count is parsed on every pass, and
            // a non-numeric value throws NumberFormatException. An index with neither key is
            // skipped.
            for (int i = 1; i <= Integer.parseInt((String) keyVals.get("numberOfLeaf")); i++) {
                DataList subMenuList = new DataList();

                if (keyVals.containsKey("LeafHeader_" + i)) {
                    value = resolveValue((String) keyVals.get("LeafHeader_" + i), keyVals, userInput, false);
                    subMenuList.addInt(2);
                } else if (keyVals.containsKey("LeafContent_" + i)) {
                    value = resolveValue((String) keyVals.get("LeafContent_" + i), keyVals, userInput, false);
                    subMenuList.addInt(1);
                } else {
                    continue;
                }

                // Each leaf row is [kind, null, value, null, null], with kind 2 for a header and 1
                // for content.
                subMenuList.addElement(null);

                subMenuList.addElement(value);

                subMenuList.addElement(null);

                subMenuList.addElement(null);

                menuList.addElement(subMenuList);
            }

            Hashtable labelHash = new Hashtable();
            // The row carries a copy of every attribute as its label table.
            AppConfig.copyMap(keyVals, labelHash);

            DataList row = new DataList();

            row.addElement(menuList);

            row.addElement(labelHash);

            DataList grid = new DataList();

            grid.addElement(row);

            screenInfo.addElement(grid);
        }

        if (keyVals.containsKey("changeHeaderContent")) {
            String headerText;
            // Element 0 of list 3 is decoded, header positions 0 and 1 are replaced, and the
            // re-encoded bytes go back at position 0. Header values are resolved with from set, so
            // instrument values are cut to their last 9 characters.
            DataList header = TlvCodec.decode(screenInfo.getList(3).getBytes(0));
            if (keyVals.containsKey("headerValue")) {
                headerText = resolveValue((String) keyVals.get("headerValue"), keyVals, userInput, true);
                header.removeElementAt(0);
                header.insertElementAt(headerText, 0);
            }

            if (keyVals.containsKey("subHeaderValue")) {
                headerText = resolveValue((String) keyVals.get("subHeaderValue"), keyVals, userInput, true);
                header.removeElementAt(1);
                header.insertElementAt(headerText, 1);
            }

            screenInfo.getList(3).removeElementAt(0);
            screenInfo.getList(3).insertElementAt(TlvCodec.encode(header), 0);
        }

        AppConfig.storeRecord(screenInfo);

        ScreenManager.instance.openScreen((String) keyVals.get("Screen Id"), screenInfo);
    }

    private String resolveValue(String type, Hashtable keyVals, Hashtable userInputs, boolean from) {
        // The key is everything after the first underscore, so "actionParams_ref" gives "ref";
        // with no underscore it is the whole string. Unrecognised prefixes return type unchanged.
        String actualKey = type.substring(type.indexOf("_") + 1);
        String result = type;

        if (type.startsWith("fromInstrument")) {
            if (sessionFlow == null) {
                sessionFlow = ServiceSession.begin(keyVals, userInputs);
                sessionFlow.sessionData = SessionData.getInstance();
            }
            result = lookupValue(actualKey, sessionFlow.sessionData.fromInstrument(), from);
        } else if (type.startsWith("toInstrument")) {
            if (sessionFlow == null) {
                sessionFlow = ServiceSession.begin(keyVals, userInputs);
                sessionFlow.sessionData = SessionData.getInstance();
            }
            result = lookupValue(actualKey, sessionFlow.sessionData.toInstrument(), from);
        } else if (type.startsWith("userInputs")) {
            result = (String) userInputs.get(actualKey);
        } else if (type.startsWith("actionParams")) {
            result = (String) keyVals.get(actualKey);
        }


        return result;
    }

    private static String lookupValue(String key, DataList list, boolean from) {
        // Instrument values live in the table at index 13. Example: "1234567890123" with from set
        // becomes "567890123".
        Hashtable data = list.getTable(13);

        String result = (String) data.get(key);
        // keep only the last 9 characters when requested
        if (from && result != null && result.length() > 9) {
            result = result.substring(result.length() - 9);
        }

        return result;
    }
}
