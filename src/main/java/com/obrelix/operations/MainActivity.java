/*
 * Starts the Cordova app: this activity runs Cordova's setup, then opens its configured launch
 * page.
 */
package com.obrelix.operations;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity 
{	   
            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                // Must run before loadUrl, since Cordova's setup fills launchUrl.
                super.onCreate(savedInstanceState);
                // Set by <content src="index.html" /> in config.xml
                loadUrl(launchUrl);
            }
        
}
