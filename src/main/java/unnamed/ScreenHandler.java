package unnamed;

import java.util.Hashtable;

/**
 * Action 200: runs a service request against the bank. SyncController builds
 * and reads the messages of each service step until the session ends, then
 * the "AfterServiceActionId" action or the result screen "Screen Id" follows.
 */
public final class ScreenHandler extends BackgroundTask {

    private ServiceSession session;

    // set when handleCode111 has already opened the next screen
    private boolean navigated;

    public final void onAttributes(Hashtable params, Hashtable inputs) {
        session = ServiceSession.begin(params, inputs);
        session.sessionData = SessionData.getInstance();

        // Services 1, 2, 3, 5 and 6 skip the login check. For the others, if the login screen is
        // shown, the request is not started now.
        switch (session.getServiceId()) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                // these steps carry their own PIN, ULC or OTAC
                break;
            default:
                if (SyncController.getInstance().showLoginIfNeeded()) {
                    return;
                }
        }
        super.onAttributes(params, inputs);
    }

    public final void execute(Hashtable params, Hashtable inputs) throws Exception {
        SyncController controller = SyncController.getInstance();
        SyncController.applyServiceParams();

        if (session.isValidService()) {
            SessionData data = session.sessionData;
            // Only the first attempt records the instruments, so a retry logs the same ones.
            if (data.loggedFromInstrument == null) {
                data.loggedFromInstrument = data.fromInstrument();
            }
            if (data.loggedToInstrument == null) {
                data.loggedToInstrument = data.toInstrument();
            }
            // Logged before sending, so a request that is cut off is still on record.
            session.logRequest();
        }

        // A valid service makes one round trip and then sets sequence 5. Otherwise the controller
        // drives the loop until it sets 5 or has nothing to send.
        while (ServiceSession.getSequenceNo() != 5) {
            DataList request = new DataList();
            if (session.isValidService()) {
                session.serviceParams.put("SequenceNo", String.valueOf(ServiceSession.getSequenceNo()));
                request.addElement(SessionData.toList());
            } else {
                controller.handle(request, null);
                if (request.size() == 0) {
                    // nothing to send: service 10 only sets up the sync that follows
                    break;
                }
            }

            DataList response = TaskRunner.runAndWait(session.serviceParams, request);

            if (session.isValidService()) {
                // If handleCode111 returns true it has already opened the next screen, and
                // showResult must not open another.
                navigated = controller.handleCode111(session.getServiceId(), response);
                if (!navigated) {
                    // the bank's status of the request (9: the bill is settled, see handleInstrumentRemoval)
                    session.sessionData.setStatus(response.getInt(1));
                    session.resultContent = response.getList(3);
                    // logged with its answer: if the app stops now, 103 can still accept it
                    session.sessionData.resultContent = session.resultContent;
                    session.sessionData.receipt = response.getList(2);
                    session.logRequest();
                    if (response.getList(2) != null) {
                        InstrumentStore.saveReceipt(session.resultContent, response.getList(2));
                    }
                }
                ServiceSession.setSequenceNo(5);
            } else {
                controller.handle(null, response);
            }
        }
        TaskRunner.markFailed();
        SyncController.handleInstrumentRemoval(session, session.getServiceId());
    }

    public final void showResult(Hashtable params, Hashtable inputs) throws Exception {
        Hashtable next = new Hashtable();
        AppConfig.copyMap(session.serviceParams, next);
        // Removed from the copy, so the next command does not receive this key.
        String afterAction = (String) next.remove("AfterServiceActionId");
        DataList content = session.resultContent;

        // The session ends before any navigation, including when handleCode111 has already
        // navigated.
        ServiceSession.end(true);

        if (navigated) {
            return;
        }
        // "-1" means that no action follows.
        if (afterAction != null && !afterAction.equals("-1")) {
            RequestSender.sendCommand(Integer.parseInt(afterAction), next);
        } else if (content != null) {
            ScreenManager.instance.openScreen((String) next.get("Screen Id"), content);
        } else {
            // the result screen with its own or its named content (e.g. terminated/terminated)
            RequestSender.sendCommand(3, next);
        }
    }

    public final boolean isErrorHandled(ServiceException pe) {
        session.lastError = pe;
        if (SyncController.getInstance().handleException(session, pe)) {
            return true;
        }
        // Severity 2 keeps the session and offers a retry; any other severity ends it and offers
        // dismiss only.
        if (pe.severity == 2) {
            new Dialog(pe, session.dismissCommand, session.retryCommand, 1).show();
        } else {
            ServiceSession.end(true);
            new Dialog(pe, session.dismissCommand, null, 1).show();
        }
        // Always true: errors from this task never reach the default handling.
        return true;
    }

    public final int getAction() {
        return 200;
    }
}
