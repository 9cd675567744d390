/*
 * Stand-in for the outside barcode SDK (camera device plus decoder), which no registry serves.
 * The device is android.hardware.Camera, frames are decoded with ZXing (QR Code and Data Matrix),
 * and the scan times out through the project's own WatchDog. Its licence server can't be had
 * here, so a licence request is always refused.
 */
package com.welvavik.products.inigma;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumSet;
import java.util.Map;

public class SDK implements Camera.PreviewCallback, WatchDog.Observer {
    public interface Observer {
        void OnError(int ec);
        void OnDecode(int type, int mode, byte[] content);
    }

    private final Context context;
    private final Observer observer;
    private final WatchDog watchDog = new WatchDog();
    private final MultiFormatReader reader = new MultiFormatReader();
    Camera camera;
    private Camera.Size previewSize;
    private boolean flash;

    public SDK(Context context, Observer observer) {
        this.context = context;
        this.observer = observer;
        reader.setHints(Map.of(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX)));
    }

    /** The preview fills the returned view; null, after OnError(-1), when the camera can't be opened. */
    public ViewGroup StartScanning(Rect rect, int symbologies, int flags, int timeoutSeconds) {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            observer.OnError(-1);
            return null;
        }
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Set once, after the preview has started, as Camera allows.
                    camera.setPreviewDisplay(holder);
                } catch (Exception e) {
                    observer.OnError(-5);
                }
            }
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        FrameLayout group = new FrameLayout(context);
        group.addView(preview, rect.width(), rect.height());
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
        watchDog.Start(timeoutSeconds, this);
        return group;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = previewSize.width, height = previewSize.height;
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        watchDog.Stop();
        camera.setPreviewCallback(null);
        observer.OnDecode(result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? 4 : 5, 0, result.getText().getBytes());
    }

    @Override
    public void OnTimeout() {
        observer.OnError(-2);
    }

    public int GetMaxZoom() {
        return camera.getParameters().getMaxZoom();
    }

    public void Zoom(int zoom) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    /** Turns the torch on or off; true when it is now on. */
    public boolean toggleFlash() {
        flash = !flash;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return flash;
    }

    public void AutoFocus() {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    public void Stop() {
        watchDog.Stop();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void Close() {
        Stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** The licence server can't be had here: every request is refused. */
    public void AcquireLicense() {
        observer.OnError(-3);
    }

    /** No licence is ever held, so there is nothing to revoke. */
    public void RevokeLicense() {
    }
}
