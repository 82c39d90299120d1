/*
 * Saves the config's screen id, content type and content id as the startup configuration, then
 * sends command 3 with the full screen config.
 */
package unnamed;

import java.util.Hashtable;

public final class ContentLauncher implements AttributesListener {

    public final void onAttributes(Hashtable screenConfig, Hashtable formData) {

        String screenType = (String) screenConfig.get("Screen Id");
        String contentClass = (String) screenConfig.get("Content Type");
        String contentName = (String) screenConfig.get("Content Id");

        AppConfig.storeStartupConfig(screenType, contentClass, contentName);

        RequestSender.sendCommand(3, screenConfig);

    }
}
