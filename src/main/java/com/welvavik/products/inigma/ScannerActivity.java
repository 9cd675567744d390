/*
 * A full-screen camera scanner. onCreate builds an SDK with this activity as both context and
 * observer, then Scan starts scanning over the whole display. Scan overlays an AimView and an
 * inflated layout that holds cancel and flash buttons. The SDK reports back through OnDecode and
 * OnError, which stop scanning on the UI thread and pass a string to Scanner.sendCallback. Back,
 * cancel, decode and error all finish the activity. Layouts, views and drawables are looked up by
 * name at runtime through getIdentifier.
 */
package com.welvavik.products.inigma;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class ScannerActivity
    extends    Activity
    implements SDK.Observer
{
    /**
     * Assigned in the constructor, so GetApp returns the most recently constructed instance, or
     * null before any exists.
     */
    static  ScannerActivity self   = null;
    public  ScannerActivity      () { self = this; }
    public  static ScannerActivity GetApp() { return self; }

    SDK     sdk             = null                                          ;
    private Resources resources;
    private String packageName;

    /**
     * Set by AcquireLicense and cleared in OnError. An error code of 0 is reported as "License
     * acquired" only while this is true.
     */
    boolean AcquiringLicense= false                                         ;
    AimView aimview         = null                                          ;
    boolean flash           = false                                         ;


    public void    AutoFocus       (                                        ) { if(sdk!=null)sdk.AutoFocus(); }

    public void onBackPressed() {
        System.out.println("Back pressed...");
        Scanner.sendCallback("cancel", false);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sdk == null) {
            sdk = new SDK(this, this);
        }
        Scan();
    }

    public void  onDestroy          (                                               )   { if(sdk!=null) sdk.Close(); super.onDestroy();}

    /**
     * Converts density-independent pixels to pixels and truncates the result. For example, 10 dp
     * at density 2.0 gives 20 px.
     */
    int    getDips                  (double d) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)d, getResources().getDisplayMetrics());
    }

    /**
     * Caches the package name and Resources on first use. Resources.getIdentifier returns 0 when
     * no resource has that name and type.
     */
    private int getIdentifier(String name, String defType) {
        if (packageName == null || resources == null) {
            packageName = getApplication().getPackageName();
            resources = getApplication().getResources();
        }
        return resources.getIdentifier(name, defType, packageName);
    }

    @Override
    public void    OnError         ( int ec                                        )
    {
        // Stop calls setContentView, so this work is posted to the UI thread through
        // runOnUiThread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Stop();
                String ec_name = "";
                // A code without a case, such as -4, leaves ec_name empty. So does 0 outside
                // license acquisition. In both cases the callback receives an empty error string.
                switch (ec) {
                    case -6:ec_name = "Error_APIError";break;
                    case -1:ec_name = "Error_CameraCanNotBeOpened";break;
                    case -5:ec_name = "Error_GeneralError";break;
                    case -3:ec_name = "Error_LicenseNotAcquired";break;
                    case -2:ec_name = "Error_ScaningTimeouted";break;
                    case 0:
                        if (AcquiringLicense)
                            ec_name = "License acquired";
                        break;
                }
                AcquiringLicense = false;
                // Always sent as ERROR, including "License acquired".
                Scanner.sendCallback(ec_name, false);
            };
        };
        runOnUiThread(r);
        finish();
    }

    /**
     * Joins the signed decimal value of each byte with spaces. For example, {72, -1} becomes "72
     * -1", and an empty array gives "".
     */
    private String Raw2String(byte[] raw) {
        String res = new String();
        for (int i=0; i<raw.length; i++) {
            if (i > 0)
                res += " ";
            res += Integer.toString(raw[i]);
        }
        return res;
    }

    @Override
    public void    OnDecode        ( int type, int mode, byte[]content             )
    {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Stop();
                String tp = "";
                // Type numbers other than 4, 11 and 5 leave tp empty.
                switch (type) {
                    case 4:tp = "QR";break;
                    case 11:tp = "MICRO_QR";break;
                    case 5:tp = "DataMatrix";break;
                }
                String md = null;
                switch (mode) {
                    case 1:md = "Func1";break;
                    case 2:md = "Func2";break;
                }
                // Decodes the bytes with the platform default charset.
                String str = new String(content);
                String rawcontent = Raw2String(content);
                String advice = "";
                // The result has the form "ABC (QR:Func1) [65 66 67]". When mode matches no case,
                // the ":Func1" part is left out.
                if (md == null)
                    advice = str + " ("+tp+") [" + rawcontent + "]";
                else
                    advice = str + " ("+tp+":"+md+") [" + rawcontent + "]";
                // Only the decoded text is passed to the callback, as an OK result.
                Scanner.sendCallback(str, true);
            };
        };
        runOnUiThread(r);
        finish();
    }

    void    Scan           (                                                       )
    {
        // Overall view
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        Rect previewrect = new Rect(0, 0, width, height);
        // The preview rectangle spans the full display. If StartScanning returns null, no views
        // are set and no callback is sent from here.
        ViewGroup sdkviewgroup = sdk.StartScanning(previewrect,5144,0,45);
        if (sdkviewgroup != null)
        {
            int maxzoom = sdk.GetMaxZoom();
            // Integer division, so a maximum zoom of 5 gives 2.
            sdk.Zoom(maxzoom/2);

            aimview = new AimView(this);
            aimview.SetPreviewRect(previewrect);
            aimview.setVisibility(View.VISIBLE);
            // The aim view is added before the button layout, so the buttons draw on top of it.
            sdkviewgroup.addView(aimview);

            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(getIdentifier("activity_scanner", "layout"), null, false);
            View cancelBtn = layout.findViewById(getIdentifier("scannerBackButton", "id"));
            // Attach the flash button listener
            ImageView flashBtn = layout.findViewById(getIdentifier("flashButton", "id"));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("onclick...");
                    Scanner.sendCallback("cancel", false);
                    ScannerActivity.this.finish();
                }
            });

            flashBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("toggle flash...");
                    // toggleFlash returns the new state. The icon shows what the next tap will do:
                    // the "off" image while the flash is on.
                    boolean flashIsOn = sdk.toggleFlash();
                    ImageView flashBtn = (ImageView) view;
                    if (flashIsOn) {
                        flashBtn.setImageResource(getIdentifier("btn_flash_off","drawable"));
                    } else {
                        flashBtn.setImageResource(getIdentifier("btn_flash_on", "drawable"));
                    }
                }
            });

            sdkviewgroup.addView(layout);
            setContentView(sdkviewgroup);
        }
    }

    /**
     * Uses sdk without a null check. It then replaces the camera views with the "main" layout.
     */
    void    Stop           (                                                       )
    {
        sdk.Stop();
        if (aimview != null)
        {
            aimview.setVisibility(View.GONE );
        }
        setContentView(getIdentifier("main", "layout"));
    }

    void    AcquireLicense (                                                       )
    {
        // The flag is set before the SDK call, so a following OnError(0) is reported as a license
        // result.
        AcquiringLicense = true;
        sdk.AcquireLicense();
        setContentView(getIdentifier("main", "layout"));
    }

    void    RevokeLicense  (                                                       )
    {
        sdk.RevokeLicense();
        setContentView(getIdentifier("main", "layout"));
    }

}
