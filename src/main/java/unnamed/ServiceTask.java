/*
 * Carries out service list actions selected by the code passed to the constructor. onAttributes
 * checks and prepares the request and label for each action, then BackgroundTask runs execute and
 * showResult on a worker thread. execute sends the request through TaskRunner and keeps the first
 * result list in responseData. It decodes that list's payload and writes screens and service
 * records to record stores, undoing earlier writes when a later one fails. showResult swaps the
 * label template for a result message and shows a dialog or sends the next command.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceTask extends BackgroundTask {
    /**
     * When a request carries this key, consumeRetryAction removes it. onAttributes then skips all
     * per-action checks and path building and goes straight to the base class.
     */
    public static String retryActionKey = "retryAction";

    /**
     * If present in the attributes, action 503 stops with an upgrade dialog.
     */
    private String incompatibleServiceKey = "incompatibleService";
    /**
     * Decoded from the response payload. Each entry holds a key and an encoded screen state.
     */
    public DataList availableServices;
    /**
     * Decoded from the response payload. Each entry holds a store name, a key and an encoded
     * state.
     */
    public DataList pendingServices;
    /**
     * Set by sendRequest. Element 0 is a list whose element 3 holds the encoded payload, and
     * element 1 is the record later passed to storeRecord.
     */
    public DataList responseData;
    /**
     * Hashed keys of the screen records written by the latest cacheServices call, or appended in
     * applyServiceResponse. rollbackPending deletes exactly these from the "screen" store.
     */
    public DataList addedServices = new DataList();
    /**
     * Action 507 rewrites this to 502, so getAction, execute and showResult then follow the 502
     * branches.
     */
    private int actionCode;
    private boolean upgradeFlag = false;

    /**
     * Captured in onAttributes and written back as "Screen Id" in showResult, so the follow-up
     * command targets the screen the action started from.
     */
    private String screenId;

    /**
     * Label source for expandKeywords. Element 0 is a message template, followed by a table
     * mapping "#SERVICENAME" to a name. showResult overwrites element 0 with the result message.
     */
    private DataList labelParts = new DataList();

    public ServiceTask(int code) {
        this.actionCode = code;
    }

    public final void onAttributes(Hashtable attr, Hashtable content) {
        DataList root = CommsConfig.decodeCommsSettings(CommsConfig.loadCommsPreference());
        DataList directory = root.getList(0);
        DataList content0 = directory.getList(2);
        DataList contentIndex = content0.getList(1);
        // The short at index 1 of root[0][2][1] decides the path. Value 1 sends command 3 and
        // returns before the base class starts any thread.
        int version = contentIndex.getShort(1);
        if (version == 1) {
            Hashtable info = new Hashtable();
            info.put("Screen Id", "message screen-back");
            info.put("Content Type", "na for sms");
            info.put("Content Id", "dsd-na for sms");
            RequestSender.sendCommand(3, info);
            return;
        } else {
            this.screenId = (String) attr.get(ScreenKeys.currentScreenKey);
            attr.put("SequenceNo", "1");
            // This appends the name table first, so each later insertElementAt at 0 yields
            // [template, table].
            buildLabel((String) content.get("serviceName"));
            if (!consumeRetryAction(attr)) {
                switch (actionCode) {
                    case 502:
                        // If the progress screen is on top, the screen below it is used, so the
                        // result reopens on the screen the user came from.
                        Screen selectedScreen = ScreenManager.currentScreen();
                        if (selectedScreen.name.equals(CommsConfig.progressScreenName)) {
                            selectedScreen = ScreenManager.instance.previousScreen;
                        }
                        attr.put("Screen Id", selectedScreen.name);
                        this.screenId = selectedScreen.name;
                        break;

                    case 503:
                        // On failure the check has already set a dialog, and returning here means
                        // no request is sent.
                        if (!checkServiceAvailable(attr, content)) {
                            return;
                        }

                        labelParts.insertElementAt("Adding #SERVICENAME", 0);
                        attr.put("Label", AppConfig.expandKeywords(labelParts));
                        // The label is shown immediately here, and the base class shows the
                        // progress bar again with the same attributes.
                        AppConfig.showProgressBar(attr);
                        break;

                    case 506:
                        if (!this.checkServiceActive(content, attr)) {
                            return;
                        }

                        labelParts.insertElementAt("Upgrading #SERVICENAME", 0);
                        attr.put("Label", AppConfig.expandKeywords(labelParts));
                        break;

                    case 508:
                        attr.put("Server Action Name", "dsd/DSDGetContentTxAction");
                        content.put("detachedItemPk", attr.get(ScreenKeys.serviceIdKey));
                        // The label is rebuilt from scratch with the service id as the name.
                        // buildLabel returns labelParts itself, so inserting into partsList fills
                        // labelParts.
                        this.labelParts = new DataList();
                        DataList partsList = this.buildLabel((String) attr.get(ScreenKeys.serviceIdKey));
                        partsList.insertElementAt("Adding #SERVICENAME", 0);
                        attr.put("Label", AppConfig.expandKeywords(labelParts));
                        attr.put("targetWidget", AppMidlet.instance.getAppProperty(ScreenKeys.targetWidgetKey));
                        attr.put("service_list", "main");
                        attr.put("Content Id", "cat-addservice");
                        attr.put("Content Type", "cat-addservice");
                        String currentScreen = ScreenManager.currentScreen().name;
                        // The current screen's name is blank only for this showProgressBar call
                        // and is restored right after.
                        ScreenManager.currentScreen().name = "";
                        AppConfig.showProgressBar(attr);
                        ScreenManager.currentScreen().name = currentScreen;
                        break;

                    case 504:
                        if (!checkServiceActive(content, attr)) {
                            return;
                        }

                        labelParts.insertElementAt("Removing #SERVICENAME", 0);
                        attr.put("Label", AppConfig.expandKeywords(labelParts));
                        break;

                    case 507:
                        this.actionCode = 502;

                        String contentType = "cat-allservicelist";
                        String contentId = "cat-allservicelist";
                        // If the all-services section is already stored locally, it is opened with
                        // command 3 and no request is made. Otherwise the task continues as 502
                        // with screenId taken from "Screen Id".
                        DataList serviceListData = AppConfig.getContentSection(contentType, contentId, Integer.parseInt(ServiceActionHandler.serviceVersion));
                        if (serviceListData != null) {
                            attr.put("Content Type", contentType);
                            attr.put("Content Id", contentId);
                            RequestSender.sendCommand(3, attr);
                            return;
                        }

                        this.screenId = (String) attr.get("Screen Id");
                }

                // The paths are joined with backslashes. With id A, version 1.0, pk 42 and app
                // version 3 this gives "A\1.0\42\3". Missing entries appear as the text null.
                content.put("contentAccessPath", AppConfig.applicationId + "\\" + AppConfig.midletVersion + "\\" + content.get("detachedItemPk") + "\\" + content.get("dsdAppVersion"));
                content.put("dsdAppDownloadPath", AppConfig.applicationId + "\\" + AppConfig.midletVersion + "\\" + content.get("detachedItemPk"));
            }
            // Shows the progress bar and starts the worker thread that calls execute and then
            // showResult.
            super.onAttributes(attr, content);
        }
    }

    /**
     * Returns false after setting a dialog in three cases: when no local list exists for
     * "service_list", when the record lacks a pk or status, or when the status is INACTIVE in any
     * letter case.
     */
    private static boolean checkServiceActive(Hashtable jServerRecord, Hashtable requestParams) {
        Dialog ms;
        String service_status_param = "service_status";
        String status_p = (String) jServerRecord.get(service_status_param);
        String serviceName = (String) requestParams.get("service_list");
        DataList serviceList = AppConfig.getContentSection(serviceName, serviceName, Integer.parseInt(ServiceActionHandler.serviceVersion));
        if (serviceList == null) {
            String message = "Currently no service is available. Please select More Services from options/menu to add new services available under mShop.";
            ms = new Dialog("Response", 1, message, 1);
            ScreenManager.instance.setScreen(ms);
            return false;
        }

        if (jServerRecord == null || ((String) jServerRecord.get("detachedItemPk")) == null || status_p == null) {
            String message = "Currently no service is available. Please select More Services from options/menu to add new services available under mShop.";
            ms = new Dialog("Response", 1, message, 1);
            ScreenManager.instance.setScreen(ms);
            return false;
        } else {
            if ("INACTIVE".equals(status_p.toUpperCase())) {
                String message = "This service is not currently active. Option you have selected is valid only for active services. For activating the service please go to options and select >select from the menu.";
                ms = new Dialog("Info", 1, message, 1);
                ScreenManager.instance.setScreen(ms);
                return false;
            }
            return true;
        }
    }

    private static boolean consumeRetryAction(Hashtable clientTable) {
        // Hashtable holds no null values, so a non-null result means the key was present. Removing
        // it makes the retry flag one-shot.
        if (clientTable.remove(retryActionKey) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The incompatibility flag is checked before the empty-content check. Null or empty content
     * means no service was selected.
     */
    private boolean checkServiceAvailable(Hashtable attributes, Hashtable content) {
        Dialog ms;
        String message;
        if (attributes.containsKey(this.incompatibleServiceKey)) {
            message = "Requested Service cannot be access from your current application.Please Upgrade your application.";
            ms = new Dialog("Response", 1, message, 1);
            ScreenManager.instance.setScreen(ms);
            return false;
        }
        if (content == null || content.size() == 0) {
            message = "You have not added any services, please select 'more services' from menu to add services.";
            ms = new Dialog("Response", 1, message, 1);
            ScreenManager.instance.setScreen(ms);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs after execute succeeds. Each branch replaces labelParts element 0, the template
     * inserted in onAttributes, with a result message before expanding it. Actions outside these
     * five show nothing.
     */
    public final void showResult(Hashtable attributes, Hashtable contentExts) throws Exception {
        Dialog ms;
        String message;
        DataList commandData;
        String text;
        switch (actionCode) {
            case 502:
                attributes.put("Screen Id", this.screenId);
                // "available_services" was set by setAvailableServices during execute, so both
                // content keys name the all-services list.
                attributes.put("Content Id", attributes.get("available_services"));
                attributes.put("Content Type", attributes.get("available_services"));
                RequestSender.sendCommand(3, attributes);
                break;

            case 503:
                commandData = null;
                labelParts.setElementAt("Selected Service(s) is successfully added in your service list of mShop.", 0);
                text = AppConfig.expandKeywords(labelParts);
                int command = 3;
                if (upgradeFlag) {
                    command = 505;
                } else {
                    attributes.put("Screen Id", this.screenId);
                    attributes.put("Content Id", attributes.get("available_services"));
                    attributes.put("Content Type", attributes.get("available_services"));
                }
                commandData = RequestSender.buildCommand(command, attributes);
                showResponse(text, commandData);

                break;

            case 506:
                labelParts.setElementAt("Selected #SERVICENAME service(s) is updated with latest version.", 0);
                text = AppConfig.expandKeywords(labelParts);
                commandData = null;
                // A follow-up command is attached only when a screen id exists. Content Type is
                // removed from the attributes before that command is built.
                if (attributes.containsKey("Screen Id")) {
                    attributes.remove("Content Type");
                    commandData = RequestSender.buildCommand(5, attributes);
                }
                showResponse(text, commandData);
                break;

            case 508:
                labelParts.setElementAt("Selected Service(s) is successfully added in your service list of mShop.", 0);
                text = AppConfig.expandKeywords(labelParts);
                // Action 508 shows its dialog with command 509 attached.
                commandData = RequestSender.buildCommand(509, attributes);
                ms = new Dialog("Response", 1, text, commandData, null, 1);
                ms.show();
                break;

            case 504:
                labelParts.setElementAt("#SERVICENAME has been removed successfully.", 0);
                text = AppConfig.expandKeywords(labelParts);
                commandData = null;
                attributes.put("Screen Id", this.screenId);
                attributes.put("Content Id", attributes.get("service_list"));
                attributes.put("Content Type", attributes.get("service_list"));
                commandData = RequestSender.buildCommand(3, attributes);
                showResponse(text, commandData);
                break;
        }

    }

    /**
     * Each action tags the attributes, sends the request, then applies the decoded response. Only
     * 502 also trims duplicate keys before sending and reloads the list afterwards.
     */
    public final void execute(Hashtable attributes, Hashtable contentExts) throws Exception {
        switch (actionCode) {
            case 502:
                this.setAvailableServices(attributes);
                updateExistingServices(attributes, contentExts);
                sendRequest(attributes, contentExts);
                reloadServiceList();
                break;

            case 503:
                this.setAvailableServices(attributes);
                sendRequest(attributes, contentExts);
                applyInstallResponse();
                break;

            case 506:
                this.setAvailableServices(attributes);
                sendRequest(attributes, contentExts);
                applyUpgrade();
                break;

            case 504:
                setAvailableServices(attributes);
                sendRequest(attributes, contentExts);
                applyServiceResponse(attributes);
                break;

            case 508:
                this.setAvailableServices(attributes);
                sendRequest(attributes, contentExts);
                applyInstallResponse();
                break;
        }

    }

    private static void showResponse(String text, DataList commandData) {
        Dialog ms = new Dialog("Response", 1, text, commandData, null, 1);
        ms.show();
    }

    public final int getAction() {
        return actionCode;
    }

    private void reloadServiceList() {
        // Failures loading the list are only printed, and responseData is stored whether or not
        // the load worked.
        String contentType = "cat-allservicelist";
        String contentId = "cat-allservicelist";
        Hashtable table = new Hashtable();
        table.put("Content Type", contentType);
        table.put("Content Id", contentId);
        try {
            ContentLoader.loadContent(table);
        } catch (ServiceException pe) {
            pe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppConfig.storeAll(this.responseData);
    }

    /**
     * Records the local services as comma-terminated lists. Pks a and b with statuses ACTIVE and
     * INACTIVE give "a,b," and "ACTIVE,INACTIVE,". With no local list both are empty strings.
     */
    private static void updateExistingServices(Hashtable clientTable, Hashtable jServerRecord) {
        String serviceName = (String) clientTable.get("service_list");
        DataList serviceList = AppConfig.getContentSection(serviceName, serviceName, Integer.parseInt(ServiceActionHandler.serviceVersion));
        String groupId = "";
        String status = "";
        if (serviceList != null) {
            for (int i = 0; i < serviceList.size(); i++) {
                // Each local service entry keeps its attributes as the table at index 3.
                String detachItemKey = (String) ((Hashtable) serviceList.getList(i).getTable(3)).get("detachedItemPk");
                String appStatus = (String) ((Hashtable) serviceList.getList(i).getTable(3)).get("service_status");
                groupId = groupId + detachItemKey + ",";
                status = status + appStatus + ",";
            }

        }

        clientTable.put("dsdExistingServices", groupId);
        clientTable.put("dsdExistingServicesStatus", status);
        // Any key also in the attributes is dropped from the content table, so the request carries
        // it only once, with the attribute value.
        Enumeration names = jServerRecord.keys();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (clientTable.containsKey(name)) {
                jServerRecord.remove(name);
            }
        }

    }

    /**
     * Used for removal. The payload's available list names screens and its pending list names
     * store records. Both are deleted after the two state items are applied.
     */
    private void applyServiceResponse(Hashtable attributes) {
        ScreenManager.instance.collectState();
        DataList cmdList = this.responseData.getList(0);
        DataList content = cmdList.getList(3);
        byte[] data = content.getBytes(0);
        DataList root = TlvCodec.decode(data);
        this.availableServices = root.getList(0);
        this.pendingServices = root.getList(1);
        DataList states = root.getList(2);
        this.processItem(states, 0, true);
        this.processItem(states, 1, true);
        Enumeration temp = this.availableServices.elements();
        while (temp.hasMoreElements()) {
            DataList service = (DataList) temp.nextElement();
            String key = service.getString(0);
            long hkey = AppConfig.hashKey(key);
            this.addedServices.addLong(hkey);
        }
        this.rollbackPending();
        if (this.pendingServices != null) {
            this.rollbackAdded(this.pendingServices, this.pendingServices.size() - 1);
        }
    }

    /**
     * Every action points "available_services" at the all-services content, which showResult
     * reads.
     */
    private static void setAvailableServices(Hashtable attributes) {
        attributes.put("available_services", "cat-allservicelist");
    }

    private void sendRequest(Hashtable attributes, Hashtable contentExts) throws Exception {
        DataList extra = new DataList();

        if (attributes.containsKey("Server Action Name")) {
            attributes.put("Server Action Name", attributes.get("Server Action Name"));
        } else {
            // The default server action applies unless onAttributes set one, as action 508 does.
            attributes.put("Server Action Name", "GetContentAction.1");
        }

        // This overwrites any path in the attributes with the shorter application and version
        // path.
        attributes.put("contentAccessPath", AppConfig.applicationId + "\\" + AppConfig.midletVersion);
        extra.addElement(attributes.get("Content Type"));
        extra.addElement(attributes.get("Content Id"));
        extra.addElement(AppConfig.applicationId);
        extra.addElement(AppConfig.midletVersion);
        extra.addElement(attributes);
        extra.addElement(contentExts);
        // The order of extra is type, id, application id, version, attributes, content. The first
        // element of the results becomes responseData.
        DataList results = TaskRunner.runAndWait(attributes, extra);
        TaskRunner.markFailed();
        attributes.remove("Comms Scheme");
        if (attributes.containsKey("Result")) {
            // Result is replaced with the full results only when the caller asked for it by
            // including the key.
            attributes.put("Result", results);
        }

        this.responseData = results.getList(0);
    }

    /**
     * Screens are saved first and recorded in addedServices, so failures in the later store or
     * state steps can delete them. The response record is stored only after every step succeeds.
     */
    private void applyInstallResponse() {
        DataList content = this.responseData.getList(0);
        DataList result = content.getList(3);
        byte[] data = result.getBytes(0);
        DataList root = TlvCodec.decode(data);
        this.availableServices = root.getList(0);
        this.pendingServices = root.getList(1);
        DataList states = root.getList(2);
        this.cacheServices(this.availableServices);
        if (this.pendingServices != null) {
            this.addServicesToStore(this.pendingServices);
        }
        this.processItem(states, 0, true);
        this.processItem(states, 1, true);
        AppConfig.storeRecord(this.responseData.getList(1));
    }

    /**
     * Each entry is [store name, key, encoded state], and records are keyed by the key's hash. A
     * failure at index i deletes the saved screens and pending entries 0 through i, then throws.
     */
    private void addServicesToStore(DataList pendingServices) {
        for (int i = 0; i < pendingServices.size(); i++) {
            DataList service = pendingServices.getList(i);
            byte[] data = service.getBytes(2);
            DataList state = TlvCodec.decode(data);
            String storeName = service.getString(0);
            String key = service.getString(1);
            long longKey = AppConfig.hashKey(key);

            try {
                RecordStoreManager.replaceRecords(storeName, longKey, state);
            } catch (ServiceException ex) {
                // Code 180 is rethrown with an added message. Other failures are wrapped by
                // handleError as code 181.
                if (ex.code == 180L) {
                    ex.addMessage("Requested Service could not be added due to Insufficent Memory on device.");
                    this.rollbackPending();
                    this.rollbackAdded(pendingServices, i);
                    throw ex;
                }
                this.rollbackPending();
                this.rollbackAdded(pendingServices, i);
                this.handleError(ex);
            } catch (Exception ex) {
                this.rollbackPending();
                this.rollbackAdded(pendingServices, i);
                this.handleError(ex);
            }
        }

    }

    private void rollbackPending() {
        deleteScreens(this.addedServices);
    }

    /**
     * A failed delete is ignored, so rollback goes on with the remaining steps.
     */
    private static void deleteScreens(DataList addedServices) {
        try {
            RecordStoreManager.deleteRecords("screen", addedServices);
        } catch (Exception ex) {
        }

    }

    /**
     * Never returns normally, because throwError always throws. The code after calls to it runs
     * only when nothing failed.
     */
    private void handleError(Exception ex) {
        String UNKNOWN_ERROR_MESSAGE = "Some problem has occured while processing the requested service. Please try again later.";
        throwError(ex, UNKNOWN_ERROR_MESSAGE);
    }

    private static void throwError(Exception ex, String message) {
        throw new ServiceException(181L, message + " " + ServiceException.describe(ex));
    }

    private void cacheServices(DataList availableServices) {
        // A fresh list means a later rollbackPending deletes only this batch of screens.
        this.addedServices = new DataList();
        DataList temp = new DataList();
        Enumeration elements = availableServices.elements();

        while (elements.hasMoreElements()) {
            DataList service = (DataList) elements.nextElement();
            byte[] data = service.getBytes(1);
            DataList state = TlvCodec.decode(data);
            temp.addElement(state);
            long longKey = AppConfig.hashKey(service.getString(0));
            this.addedServices.addLong(longKey);
        }

        try {
            // All screens of the batch are written in one call. On failure the whole batch's keys
            // are deleted.
            RecordStoreManager.saveRecords("screen", this.addedServices, temp);
        } catch (ServiceException ex) {
            if (ex.code == 180L) {
                ex.addMessage("Requested Service could not be added due to Insufficent Memory on device.");
                this.rollbackPending();
                throw ex;
            }
            this.rollbackPending();
            this.handleError(ex);
        } catch (Exception ex) {
            this.rollbackPending();
            this.handleError(ex);
        }

    }

    /**
     * Deletes entries from count down to 0. A count of 2 deletes indexes 2, 1 and 0, and size()-1
     * on an empty list gives -1, which deletes nothing. Each failed delete is ignored so the rest
     * are still tried.
     */
    private static void rollbackAdded(DataList pendingServices, int count) {
        for (int j = count; j >= 0; --j) {
            DataList currentService = pendingServices.getList(j);
            String storeName = currentService.getString(0);
            String key = currentService.getString(1);

            try {
                long longKey = AppConfig.hashKey(key);
                RecordStoreManager.deleteRecord(storeName, longKey);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Flips the short at index 5 of states[upgradeIndex][3][0] between 0 and 1 and saves the item.
     * Any other value is left unchanged.
     */
    private static void toggleStatus(DataList pendingStates, int upgradeIndex) {
        DataList pendingUpgrade = pendingStates.getList(upgradeIndex).getList(3).getList(0);
        if (pendingUpgrade.getShort(5) == 0) {
            pendingUpgrade.setElementAt(new Short((short) 1), 5);
            AppConfig.updateScreenItem(pendingUpgrade);
        } else if (pendingUpgrade.getShort(5) == 1) {
            pendingUpgrade.setElementAt(new Short((short) 0), 5);
            AppConfig.updateScreenItem(pendingUpgrade);
        }

    }

    /**
     * Returns updateScreenItem's result. With newStat false a failure only returns -1. With
     * newStat true it deletes the saved screens and pending records, reverts the earlier items,
     * and throws. A failure at j=1 toggles index 0, and at j=0 it toggles nothing.
     */
    private int processItem(DataList pendingStates, int j, boolean newStat) {
        try {
            return AppConfig.updateScreenItem(pendingStates.getList(j));
        } catch (Exception ex) {
            if (newStat) {
                this.rollbackPending();
                if (this.pendingServices != null) {
                    this.rollbackAdded(this.pendingServices, this.pendingServices.size() - 1);
                }

                // revert the items updated before the failing one
                for (int count = j - 1; count >= 0; --count) {
                    try {
                        toggleStatus(pendingStates, count);
                    } catch (Exception ie) {
                    }
                }

                this.handleError(ex);
            }

            return -1;
        }
    }

    /**
     * The payload holds seven lists: states, available, pending, screen keys to delete, store
     * entries to delete, upgrade screens and upgrade records. Missing lists become empty. The
     * first state item's result is applied without rollback, and -1 is kept on failure.
     */
    private void applyUpgrade() {
        DataList respList = this.responseData.getList(0);
        DataList result = respList.getList(3);
        byte[] bytes = result.getBytes(0);
        DataList root = TlvCodec.decode(bytes);
        DataList pendingStates = root.getList(0);
        int statIndex = -1;

        try {
            statIndex = this.processItem(pendingStates, 0, false);
        } catch (Exception ex) {
            this.handleError(ex);
        }

        this.availableServices = root.getList(1) != null ? root.getList(1) : new DataList();
        this.pendingServices = root.getList(2) != null ? root.getList(2) : new DataList();
        this.cacheServices(this.availableServices);
        this.addServicesToStore(this.pendingServices);
        DataList addedServices = root.getList(3) != null ? root.getList(3) : new DataList();
        DataList deletedScreen = root.getList(4) != null ? root.getList(4) : new DataList();
        DataList temp = new DataList();

        DataList upgradePending;
        // Hashes each key to delete into temp.
        for (Enumeration keys = addedServices.elements(); keys.hasMoreElements(); temp.addLong(AppConfig.hashKey((String) keys.nextElement()))) {
        }

        try {
            RecordStoreManager.deleteRecords("screen", temp);
        } catch (Exception ex) {
        }

        this.rollbackAdded(deletedScreen, deletedScreen.size() - 1);
        DataList upgradeAvailable = root.getList(5) != null ? root.getList(5) : new DataList();
        upgradePending = root.getList(6) != null ? root.getList(6) : new DataList();
        // cacheServices replaces addedServices, so the first batch's keys are kept here for
        // rollback if the upgrade batch fails.
        DataList preUpgradeAdded = this.addedServices;

        try {
            this.cacheServices(upgradeAvailable);
            this.addServicesToStore(upgradePending);
        } catch (Exception ex) {
            deleteScreens(preUpgradeAdded);
            this.rollbackAdded(this.pendingServices, this.pendingServices.size() - 1);
            this.handleError(ex);
        }

        try {
            DataList pendingUpgrade = pendingStates.getList(0);
            // When flag 5 is 1 it is reset to 0, and the earlier result index is appended before
            // saving. A failure here undoes both batches of screens and records.
            if (pendingUpgrade.getShort(5) == 1) {
                pendingUpgrade.setElementAt(new Short((short) 0), 5);
                pendingUpgrade.addElement(new Integer(statIndex));
                AppConfig.updateScreenItem(pendingUpgrade);
            }
        } catch (Exception ex) {
            deleteScreens(preUpgradeAdded);
            this.rollbackAdded(this.pendingServices, this.pendingServices.size() - 1);
            this.rollbackPending();
            this.rollbackAdded(upgradePending, upgradePending.size() - 1);
            String message = "Some problem has occured while upgrading the requested service.Please Refresh your Service List and Download it.";
            throwError(ex, message);
        }

        AppConfig.storeRecord(this.responseData.getList(1));
    }

    /**
     * Appends a name table even when the name is null, in which case the table is empty. It
     * returns the shared labelParts list, not a copy.
     */
    private DataList buildLabel(String serviceName) {
        Hashtable labelCommand = new Hashtable();
        if (serviceName != null) {
            labelCommand.put("#SERVICENAME", serviceName);
        }
        labelParts.addElement(labelCommand);
        return labelParts;
    }
}
