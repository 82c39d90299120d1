/*
 * Maps a numeric action id to the listener object that carries out that action. Several ids share
 * one handler class, which is given the id so it can tell them apart. Ids with no case here go to
 * a fallback factory installed through setFallbackFactory, which must be called before any
 * unmapped id is requested.
 */
package unnamed;

public final class ActionFactory {
    /**
     * Null until setFallbackFactory runs. create reaches it only in its default branch, so a null
     * field there fails with a NullPointerException.
     */
    private static FallbackActionFactory fallbackFactory;

    /**
     * Builds a new listener on every call and caches nothing.
     */
    public static AttributesListener create(final int actionId) {
        switch (actionId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 12:
            case 22:
            case 49: {
                return new ScreenActionHandler(actionId);
            }
            case 9:
            case 11: {
                return new ActionDispatcher(actionId);
            }
            case 10: {
                return new SmsSender();
            }
            case 21: {
                return new GetContentAction();
            }
            case 23: {
                return new ReceiptDeleteHandler();
            }
            case 24: {
                return new GprsTester();
            }
            case 25: {
                return new TaskRunner();
            }
            case 27: {
                return new GprsTestAction();
            }
            case 31:
            case 32:
            case 33:
            case 34: {
                return new AlertHandler(actionId);
            }
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                return new ServiceActionHandler(actionId);
            }
            case 48: {
                return new MobileUrlAction();
            }
            default: {
                return ActionFactory.fallbackFactory.createAction(actionId);
            }
        }
    }

    public static void setFallbackFactory(final FallbackActionFactory fallbackFactory) {
        ActionFactory.fallbackFactory = fallbackFactory;
    }
}
