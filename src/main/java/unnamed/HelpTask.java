/*
 * Opens a help screen built from request attributes. onAttributes merges the content and attribute
 * tables. If the cascade key is in the attributes, it opens a list screen resolved from a content
 * type and id. Otherwise it builds a detail screen from numbered header and detail entries. Both
 * paths end by handing a DataList to ScreenManager.
 */
package unnamed;

import java.util.Hashtable;

public final class HelpTask implements AttributesListener {
    private String detailScreenName = "help detail screen";
    private String listScreenName = "help list screen";
    private String contentIdKey = "help_Content Id";
    private String contentTypeKey = "help_Content Type";
    private String cascadeHelpKey = "Item_cascade_help";

    /**
     * The code argument is ignored.
     */
    public HelpTask(int code) {
    }

    public final void onAttributes(Hashtable attr, Hashtable content) {
        Hashtable extsAttributes = new Hashtable();
        AppConfig.copyMap(content, extsAttributes);
        AppConfig.copyMap(attr, extsAttributes);
        // Only the attribute table is checked for the cascade key, not the merged table.
        if (attr != null && attr.containsKey(this.cascadeHelpKey)) {
            this.showHelpList(extsAttributes);
        } else {
            this.buildHelpDetails(extsAttributes);
        }
    }

    private void buildHelpDetails(Hashtable extsAttributes) {
        DataList screenContent = new DataList();

        screenContent.addElement(null);
        screenContent.addElement(null);
        screenContent.addInt(2);

        DataList textLabelContent = new DataList();
        int count = 1;
        DataList textLabel = null;

        // Numbering starts at 1 and stops at the first number with neither key, so keys 1, 2 and 4
        // give two rows. A header wins over a detail with the same number.
        while (extsAttributes.containsKey("helpDetail_" + count) || extsAttributes.containsKey("helpHeader_" + count)) {
            textLabel = new DataList();
            String labelContent;
            if (extsAttributes.containsKey("helpHeader_" + count)) {
                labelContent = (String) extsAttributes.get("helpHeader_" + count);
                textLabel.addInt(2);
            } else {
                labelContent = (String) extsAttributes.get("helpDetail_" + count);
                textLabel.addInt(1);
            }

            // Each row is [kind, null, text, null, null], with kind 2 for a header and 1 for a
            // detail.
            textLabel.addElement(null);
            textLabel.addElement(labelContent);
            textLabel.addElement(null);
            textLabel.addElement(null);
            textLabelContent.addElement(textLabel);
            ++count;
        }

        // textLabel is still null only if the loop never ran, so a placeholder row is shown
        // instead of an empty screen.
        if (textLabel == null) {
            String labelContent = "No Details Available";
            textLabel = new DataList();
            textLabel.addInt(1);
            textLabel.addElement(null);
            textLabel.addElement(labelContent);
            textLabel.addElement(null);
            textLabel.addElement(null);
            textLabelContent.addElement(textLabel);
        }

        DataList data = new DataList();
        data.addElement(textLabelContent);
        data.addElement(extsAttributes);
        DataList grid = new DataList();
        grid.addElement(data);
        // The grid [[rows, merged attributes]] becomes the fourth element, after the two nulls and
        // the 2.
        screenContent.addElement(grid);
        ScreenManager.instance.openScreen(this.detailScreenName, screenContent);
    }

    private void showHelpList(Hashtable attrs) {
        DataList data = new DataList();
        Hashtable table = new Hashtable();
        // Both prefixed keys must be present, since toString is called on their values. The values
        // are lowercased before the lookup.
        table.put("Content Type", attrs.get(this.contentTypeKey).toString().toLowerCase());
        table.put("Content Id", attrs.get(this.contentIdKey).toString().toLowerCase());

        try {
            data = AppConfig.resolveContent(table);
        } catch (Exception pe) {
            // On failure the list screen still opens, with the empty DataList created above.
            AppConfig.handleError(pe, true);
        }

        ScreenManager.instance.openScreen(this.listScreenName, data);
    }
}
