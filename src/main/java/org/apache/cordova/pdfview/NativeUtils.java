/*
 * A Cordova plugin that answers four device actions synchronously: opening a URL in an external
 * viewer, detecting a camera, reporting the OS release and checking whether NFC is enabled. Each
 * answer is sent on the callback at once, and execute returns true. Camera and NFC answers are
 * "YES" or "NO" with OK status.
 */
package org.apache.cordova.pdfview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeUtils extends CordovaPlugin {
	static CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		NativeUtils.callbackContext = callbackContext;
		// An action that matches none of the four names leaves this null, and null is what is
		// sent.
		PluginResult result = null;
		// A failure while opening is answered with ERROR and the exception's text.
		if ("openInSafari".equals(action)) {
			String message = "OK";
			Status status = Status.OK;
			try {
				// A missing first argument makes getString throw JSONException. That is caught
				// here and reported as ERROR.
				openInSafari(args.getString(0));
			} catch (Exception e) {
				status = Status.ERROR;
				message = e.toString();
			}
			result = new PluginResult(status, message);
	    } else if ("detectCamera".equals(action)) {
	    	boolean cameraDetected = detectCamera();
	    	if (cameraDetected) {
	    		result = new PluginResult(Status.OK, "YES");
	    	} else {
	    		result = new PluginResult(Status.OK, "NO");
	    	}
	    } else if ("getOSVersion".equals(action)) {
	    	String osVersion = getOSVersion();
	    	result = new PluginResult(Status.OK, osVersion);
	    } else if ("isNfcEnabled".equals(action)) {
	    	boolean nfcEnabled = detectNfc();
	    	if (nfcEnabled) {
	    		result = new PluginResult(Status.OK, "YES");
	    	} else {
	    		result = new PluginResult(Status.OK, "NO");
	    	}
	    }
		callbackContext.sendPluginResult(result);
		return true;
	}
	
	public boolean openInSafari(String url) throws MalformedURLException {
		// Built only to validate the string. A value without a known protocol, such as "example",
		// throws MalformedURLException before any intent is created.
		new URL(url);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Starts whatever app handles ACTION_VIEW for the URI. If none exists, the thrown
		// exception reaches the catch block in execute.
		cordova.getActivity().startActivity(intent);
		return true;
	}
	
	public boolean detectCamera() {
		PackageManager pm = cordova.getActivity().getPackageManager();
		// Returns true if either a front or a rear camera feature is declared.
		boolean frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		boolean rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		return frontCam || rearCam;
	}
	
	public boolean detectNfc() {
		NfcManager nfcManager = (NfcManager) cordova.getActivity().getSystemService(Context.NFC_SERVICE);
		// Devices without NFC return a null adapter, which is answered as "NO".
		NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
		if ((nfcAdapter != null) && (nfcAdapter.isEnabled())) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getOSVersion() {
		// The user-visible release string of the running system.
		return Build.VERSION.RELEASE;
	}
}
