/*
 * Maps a numeric action id to a new handler instance on each call, so handlers share no
 * per-instance state. Several ids share one handler class, which then receives the id to tell them
 * apart; for example, 102 and 103 both build a ResponseAction. An id without a case throws a
 * ServiceException whose message is "INVALIDACTIONID " followed by the id, such as
 * "INVALIDACTIONID 999".
 */
package unnamed;

public final class FallbackActionFactory {

    public final AttributesListener createAction(int actionId) {

        switch (actionId) {
        case 101:
            return new HomeScreenHandler();

        case 104:
            return new HomeScreenTxHandler();

        case 102:
        case 103:
            return new ResponseAction(actionId);

        case 107:
            return new ContentScreenAction();

        // HomeScreenAction treats 26 as the session-timeout path and 151 as the normal return
        // home.
        case 26:
        case 151:
            return new HomeScreenAction(actionId);

        case 200:
            return new ScreenHandler();

        case 204:
            return new ItemListHandler();

        case 505:
            return new NextActionHandler();

        case 511:
            return new ContentLauncher();

        case 203:
            return new InputValidationAction();

        case 514:
            return new CardScreenAction();

        case 517:
        	return new ScreenDataHandler();

        case 550:
            return new ReceiptActionHandler();

        case 600:
            return new IncludeAction();

        case 520:
        case 521:
            return new HelpTask(actionId);

        case 206:
            return new CardDigitValidator(actionId);

        case 106:
            return new PinChangeAction(actionId);

        case 502:
        case 503:
        case 504:
        case 506:
        case 507:
        case 508:
            return new ServiceTask(actionId);

        case 522:
            return new PayeeScreenAction(actionId);

        case 205:
            return new BillParamHandler();

        case 515:
            return new BillPayAccountListHandler();

        case 513:
            return new SfaCheckAction();

        case 524:
            return new RegistrationAction();

        case 525:
        	return new AccountRequestTracker();

        case 208:
            return new PhysStatConfirmHandler(actionId);

        case 207:
            return new ChequeBookConfirmHandler();

        case 523:
            return new PostIntimationHandler();

        case 518:
            return new SrTrackerAction();

        case 108:
        	return new CommsPreferenceHandler();
        }

        throw new ServiceException("INVALIDACTIONID " + actionId);
    }
}
