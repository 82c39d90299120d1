/*
 * Collects the values named in a comma-separated list from the temporary attributes and hands them
 * to AppConfig.copyMap together with the attributes. It then sends a follow-up command.
 */
package unnamed;

import java.util.Hashtable;

public final class IncludeAction implements AttributesListener {
    public static String INCLUDE_PARAMS_KEY;
    public static String ACTION_AFTER_INCLUDE_KEY;

    public final void onAttributes(final Hashtable attributes, final Hashtable tempAttributes) {
        if (attributes.containsKey(IncludeAction.INCLUDE_PARAMS_KEY)) {
            final String[] split = AppConfig.split((String) attributes.get(IncludeAction.INCLUDE_PARAMS_KEY), ",");
            final Hashtable map = new Hashtable();
            // Example: a list "a,b" with only a set in tempAttributes puts just a into the map.
            // Null values are skipped, since a Hashtable cannot hold them.
            for (int i = 0; i < split.length; ++i) {
                final String s = split[i];
                if (tempAttributes.get(s) != null) {
                    map.put(s, tempAttributes.get(s));
                }
            }
            AppConfig.copyMap(map, attributes);
        }
        if (attributes.containsKey(IncludeAction.ACTION_AFTER_INCLUDE_KEY)) {
            // The follow-up id must be numeric, or parseInt throws. With no key, command 3 is
            // sent.
            RequestSender.sendCommand(Integer.parseInt((String) attributes.get(IncludeAction.ACTION_AFTER_INCLUDE_KEY)), attributes);
        } else {
            RequestSender.sendCommand(3, attributes);
        }
    }

    static {
        IncludeAction.INCLUDE_PARAMS_KEY = "IncludeInActionParams";
        IncludeAction.ACTION_AFTER_INCLUDE_KEY = "ActionAfterInclude";
    }
}
