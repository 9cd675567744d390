/*
 * A Cordova plugin whose "Scan" action opens ScannerActivity and returns true. Any other action
 * returns false. The callback context is kept in a static field, so the activity can later report
 * a scan result through sendCallback without holding a reference to the plugin.
 */
package com.welvavik.products.inigma;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Scanner extends CordovaPlugin {
    /**
     * Each execute call overwrites this field, so only the most recent caller receives results.
     */
    static CallbackContext callbackContext = null;

    /**
     * Sends an OK result when isSuccessful is true and an ERROR result otherwise, with code as the
     * message. Nothing is sent if execute has never run.
     */
    public static void sendCallback(String code, boolean isSuccessful) {
        PluginResult result;
        if (isSuccessful) {
            result = new PluginResult(PluginResult.Status.OK, code);
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, code);
        }
        if (callbackContext != null) {
            callbackContext.sendPluginResult(result);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        // The context is stored before the action is checked, so even an unrecognised action
        // replaces it.
        Scanner.callbackContext = callbackContext;
        Log.d("Scanner Plugin", "Hello, this is a native function called from PhoneGap/Cordova!");
        if ("Scan".equals(action)) {
            try {
                Intent intent = new Intent(cordova.getActivity(), ScannerActivity.class);
                cordova.startActivityForResult(this, intent, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when starting the activity threw, because the exception is only printed.
            result = true;
        }
        return result;
    }

}
