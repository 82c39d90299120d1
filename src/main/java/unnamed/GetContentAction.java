/*
 * Background task that fetches content by type and id through TaskRunner and keeps the first list
 * of the reply in a shared static field. showResult then opens the screen named by Screen Id with
 * the first list inside that stored value, so execute must finish before showResult runs.
 */
package unnamed;

import java.util.Hashtable;

public final class GetContentAction extends BackgroundTask {
    /**
     * Shared by all instances; holds element 0 of the last reply.
     */
    public static DataList lastContentData;

    public final void execute(final Hashtable params, final Hashtable context) throws Exception {
        final DataList args = new DataList();
        if (!params.containsKey("Server Action Name")) {
            params.put("Server Action Name", "GetContentAction.1");
        }
        args.addElement(params.get("Content Type"));
        args.addElement(params.get("Content Id"));
        args.addElement( AppConfig.applicationId );
        args.addElement( AppConfig.midletVersion );
        args.addElement(params);
        args.addElement(context);

        final DataList result = TaskRunner.runAndWait(params, args);
        TaskRunner.markFailed();
        // Result is filled in only when the caller has already put that key, so callers opt in
        // with any placeholder value.
        if (params.containsKey("Result")) {
            params.put("Result", result);
        }
        GetContentAction.lastContentData = result.getList(0);
        AppConfig.storeAllInBackground(GetContentAction.lastContentData);
    }

    public final void showResult(final Hashtable params, final Hashtable context) {
        final String screenId = (String) params.get("Screen Id");
        ScreenManager.instance.openScreen(screenId, GetContentAction.lastContentData.getList(0));
    }

    public final int getAction() {
        return 21;
    }
}
