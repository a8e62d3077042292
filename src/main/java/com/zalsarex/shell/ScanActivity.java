/*
 * Opens the back camera and passes each preview frame to one ZXing reader until a frame decodes,
 * then returns the text and finishes. The camera opens from onResume or from the permission
 * result, and closes in onPause. The preview surface and the camera can arrive in either order, so
 * whichever comes second attaches the surface. The preview size read when the camera opens tells
 * the decoder how to read each frame's bytes.
 */
package com.zalsarex.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Reads a QR code (mode "qr") or a product barcode (any other mode) from the camera preview.
 * The first hit goes back as the result Intent's extra "text"; "Vazgeç" finishes without one.
 */
public class ScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Hints are set once in onCreate and apply to every frame, and its state is reset after each
     * attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private TextView prompt;
    Camera camera;
    /**
     * Preview dimensions read at open time and used to wrap every frame.
     */
    private Camera.Size size;
    /**
     * Kept so open can attach a surface that was created before the camera.
     */
    private SurfaceHolder surface;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Any mode other than exactly "qr", null included, selects the product barcode formats.
        boolean qr = "qr".equals(getIntent().getStringExtra("mode"));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the formats keeps the reader from trying every symbology on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, qr ? EnumSet.of(BarcodeFormat.QR_CODE)
            : EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF));
        reader.setHints(hints);

        prompt = new TextView(this);
        prompt.setText(L.t(this, qr ? "Kasadaki kurulum QR kodunu çerçeveye getirin"
            : "Ürün barkodunu çerçeveye getirin"));
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        Button torch = new Button(this);
        torch.setText(L.t(this, "Işık"));
        torch.setOnClickListener(v -> toggleLight());
        Button cancel = new Button(this);
        cancel.setText(L.t(this, "Vazgeç"));
        cancel.setOnClickListener(v -> finish());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(torch);
        buttons.addView(cancel);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(prompt);
        // Height 0 with weight 1 lets the preview fill the space left between the prompt and the
        // buttons.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons);
        setContentView(root);
        // When permission is already held, onResume opens the camera. Otherwise the permission
        // result opens it.
        if (!permitted()) requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
    }

    private boolean permitted() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // The only request made here is the camera one, so the request code is not checked. A
        // second open after onResume does nothing because of the camera guard.
        if (permitted()) open();
        else prompt.setText(L.t(this, "Kamera izni verilmedi. Ayarlardan kamera iznini açın."));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permitted()) open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps. onResume reopens it.
        if (camera == null) return;
        // The callback is cleared first so no frame arrives for a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void open() {
        if (camera != null) return;
        try {
            // Camera.open returns null on a phone without a back camera; that fails here too.
            camera = Camera.open();
            size = camera.getParameters().getPreviewSize();
            // Rotates only what is shown for portrait use. Frame bytes keep the sensor
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            // The preview surface may come later; surfaceCreated hands it on then.
            if (surface != null) camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (Exception e) {
            // Clearing the field lets a later onResume try to open again.
            camera = null;
            prompt.setText(L.t(this, "Kamera açılamadı."));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        // Covers the case where the camera opened before the surface existed.
        try { if (camera != null) camera.setPreviewDisplay(holder); } catch (Exception ignored) {}
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Prevents a later open from attaching a destroyed surface.
        surface = null;
    }

    /** Frames come in NV21, whose first width x height bytes are the luminance that ZXing reads. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames still queued after a successful decode has called finish are ignored.
        if (isFinishing()) return;
        try {
            // The crop spans the whole frame. For example, a 640x480 preview reads the first
            // 307200 bytes as luminance, unmirrored.
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("text", text));
            finish();
        } catch (Exception none) {
            // No code in this frame; the next one is tried.
        } finally {
            // Runs after both a hit and a miss, so each frame starts from a fresh reader state.
            reader.reset();
        }
    }

    private void toggleLight() {
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            // A camera without torch mode goes to the catch and shows the unsupported message.
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) throw new Exception();
            boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode());
            // Flips the mode: torch becomes off, and any other mode becomes torch.
            p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
        } catch (Exception e) {
            MainActivity.toast(this, L.t(this, "Bu telefonda ışık desteklenmiyor."));
        }
    }
}
