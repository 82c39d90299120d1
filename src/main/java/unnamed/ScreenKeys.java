/*
 * Holds three static string keys assigned in the static initializer; only currentScreenKey is
 * final.
 */
package unnamed;

public final class ScreenKeys {
	public static String targetWidgetKey;
	public static String serviceIdKey;
	public static final Object currentScreenKey;

	static {
		targetWidgetKey = "autodsdtargetwidget";
		serviceIdKey = "autoServiceId";
		currentScreenKey = "Current Screen";
	}
}
