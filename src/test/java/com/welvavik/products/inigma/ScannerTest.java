/*
 * Drives the Scanner plugin end to end under Robolectric. A Scan call through Bridge starts
 * ScannerActivity, which the helper builds from the started intent. Each test then feeds it a
 * camera frame, a click or an error and reads the reply the plugin sends back. WatchDog is tested
 * on its own with real time.
 */
package com.welvavik.products.inigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrelix.operations.R;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final Bridge bridge = new Bridge();

    /**
     * Scan answers nothing at once, hence the null; the reply is read later, after the activity
     * built here from the started intent has acted.
     */
    private ScannerActivity scan() {
        assertNull(bridge.exec("Scanner", "Scan", "[]"));
        Intent started = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ScannerActivity.class, started).setup().get();
    }

    @Test
    public void aQrCodeInACameraFrameAnswersItsText() throws Exception {
        ScannerActivity scanner = scan();
        Camera.Size size = scanner.sdk.camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds a luminance plane of width times height bytes, then half as many
        // chroma bytes, so 640 by 480 gives 307200 plus 153600.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("PART-4711", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules go into the luminance plane shifted 200 columns right and 100
                    // rows down, so the preview must be at least 400 wide and 300 high.
                    frame[(y + 100) * size.width + x + 200] = 0;
                }
            }
        }
        shadowOf(scanner.sdk.camera).invokePreviewCallback(frame);
        // S01 means success, callback not kept, status OK; the s marks a string message.
        assertEquals("S01 cb1 sPART-4711", bridge.reply());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cancelButtonAndBackAnswerCancel() {
        ScannerActivity scanner = scan();
        scanner.findViewById(R.id.scannerBackButton).performClick();
        assertEquals("F09 cb1 scancel", bridge.reply());
        assertTrue(scanner.isFinishing());
        // The first scanner is already finishing, so a new Scan opens a second one to press back
        // on.
        scan().onBackPressed();
        assertEquals("F09 cb1 scancel", bridge.reply());
    }

    @Test
    public void flashButtonTogglesTheTorchAndSwapsItsImage() {
        ScannerActivity scanner = scan();
        ImageView flash = scanner.findViewById(R.id.flashButton);
        // The button shows btn_flash_on while the torch is off, and the image flips with each
        // click.
        assertEquals(R.drawable.btn_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.btn_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scanner.sdk.camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.btn_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scanner.sdk.camera.getParameters().getFlashMode());
    }

    @Test
    public void errorsAnswerByName() {
        scan().OnError(-2);
        assertEquals("F09 cb1 sError_ScaningTimeouted", bridge.reply());
        scan().AcquireLicense();
        assertEquals("F09 cb1 sError_LicenseNotAcquired", bridge.reply());
    }

    @Test
    public void watchDogTimesOutOnceUnlessStopped() throws Exception {
        AtomicInteger timeouts = new AtomicInteger();
        WatchDog stopped = new WatchDog();
        stopped.Start(1, timeouts::incrementAndGet);
        stopped.Stop();
        new WatchDog().Start(1, timeouts::incrementAndGet);
        Thread.sleep(2500);
        assertEquals(1, timeouts.get());
    }
}
