/*
 * Calls each NativeUtils action through Bridge and checks the encoded reply. Between calls it
 * changes the features Robolectric's package manager reports, so both answers are reached. For
 * openInSafari it also checks the activity it starts.
 */
package org.apache.cordova.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    private final Bridge bridge = new Bridge();

    @Test
    public void getOSVersionAnswersTheRelease() {
        // The expected 15 is the release string of the Android level Robolectric emulates.
        assertEquals("S01 cb1 s15", bridge.exec("NativeUtils", "getOSVersion", "[]"));
    }

    @Test
    public void detectCameraAnswersYesForAFrontOrRearCamera() {
        // Robolectric's package manager reports no camera feature by default.
        assertEquals("S01 cb1 sNO", bridge.exec("NativeUtils", "detectCamera", "[]"));
        ShadowPackageManager packageManager = shadowOf(bridge.activity.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        assertEquals("S01 cb1 sYES", bridge.exec("NativeUtils", "detectCamera", "[]"));
        // The front feature is cleared before the rear one is set, so this call shows the rear
        // camera alone is enough.
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals("S01 cb1 sYES", bridge.exec("NativeUtils", "detectCamera", "[]"));
    }

    @Test
    public void isNfcEnabledAnswersNoWithoutNfc() {
        // Without FEATURE_NFC, NfcAdapter.getDefaultAdapter returns null, and the plugin answers
        // NO.
        assertEquals("S01 cb1 sNO", bridge.exec("NativeUtils", "isNfcEnabled", "[]"));
    }

    @Test
    public void isNfcEnabledAnswersYesOnlyWhenNfcIsOn() {
        // Set before the first call: the NFC service is made once per process.
        shadowOf(bridge.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(bridge.activity)).setEnabled(false);
        assertEquals("S01 cb1 sNO", bridge.exec("NativeUtils", "isNfcEnabled", "[]"));
        shadowOf(NfcAdapter.getDefaultAdapter(bridge.activity)).setEnabled(true);
        assertEquals("S01 cb1 sYES", bridge.exec("NativeUtils", "isNfcEnabled", "[]"));
    }

    @Test
    public void openInSafariViewsTheUrlOrAnswersTheError() {
        assertEquals("S01 cb1 sOK", bridge.exec("NativeUtils", "openInSafari", "[\"https://example.org/a\"]"));
        Intent opened = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/a"), opened.getData());

        // F09 is a failure with status ERROR; the message is the exception's text, since "not a
        // url" has no scheme.
        assertEquals("F09 cb1 sjava.net.MalformedURLException: no protocol: not a url",
                bridge.exec("NativeUtils", "openInSafari", "[\"not a url\"]"));
        // The first intent was taken at the earlier check, so null here means the failing call
        // started nothing.
        assertNull(shadowOf(bridge.activity).getNextStartedActivity());
    }
}
