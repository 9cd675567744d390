package org.apache.cordova;

import com.obrelix.operations.MainActivity;

import org.robolectric.Robolectric;

/**
 * Starts the app and calls its plugins as the JS bridge does; a reply is read as the bridge
 * encodes it for JS, less its length, e.g. "S01 cb1 s15" for OK with the string "15".
 */
public class Bridge {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public Bridge() {
        activity.appView.bridge.getMessageQueue().setBridgeMode(0);
    }

    public CordovaWebView webView() {
        return activity.appView;
    }

    public String exec(String service, String action, String args) {
        activity.appView.pluginManager.exec(service, action, "cb1", args);
        return reply();
    }

    public String reply() {
        String encoded = activity.appView.bridge.getMessageQueue().popAndEncode(false);
        return encoded == null ? null : encoded.substring(encoded.indexOf(' ') + 1);
    }
}
