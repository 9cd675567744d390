/*
 * Starts the app through Bridge and checks two things: that it loads the web app's start page from
 * the bundled assets, and that it registers each of three native plugins under the name JS uses to
 * call it.
 */
package com.obrelix.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.Bridge;
import org.apache.cordova.pdfview.NativeUtils;
import org.apache.cordova.pdfview.PdfView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welvavik.products.inigma.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheWebAppWithItsPlugins() {
        Bridge bridge = new Bridge();
        // The shadow web view records the last URL it was asked to load.
        assertEquals("file:///android_asset/www/index.html", shadowOf(bridge.webView()).getLastLoadedUrl());
        assertTrue(bridge.webView().pluginManager.getPlugin("NativeUtils") instanceof NativeUtils);
        assertTrue(bridge.webView().pluginManager.getPlugin("PdfView") instanceof PdfView);
        assertTrue(bridge.webView().pluginManager.getPlugin("Scanner") instanceof Scanner);
    }
}
