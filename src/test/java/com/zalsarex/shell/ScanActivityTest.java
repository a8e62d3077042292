/*
 * Drives ScanActivity as the system would. scan on the bridge records a start intent carrying the
 * mode, and the test builds the activity from that intent. It then feeds the Robolectric camera
 * made-up NV21 preview frames holding a code. Finally it carries the activity's result back to
 * MainActivity, which hands it to the page as a shellScan call. view finds the prompt and buttons
 * by their place in the activity's layout.
 */
package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private final Page page = new Page();

    /** The page asks for a scan; the phone opens ScanActivity as the system would. */
    private ScanActivity open(String mode, boolean permitted) {
        // Robolectric has no cameras unless one is added, so one is registered before the activity
        // tries to open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Without this grant the activity asks for CAMERA instead of starting the preview.
        if (permitted) shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.shell.scan(mode);
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(mode, started.getStringExtra("mode"));
        return Robolectric.buildActivity(ScanActivity.class, started).setup().get();
    }

    /** An NV21 preview frame of the camera's size showing the code. */
    private static byte[] frame(Camera camera, BarcodeFormat format, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the full preview size, so each frame pixel maps to one matrix cell.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // the pixels. A 640 by 480 preview, for example, takes 640 × 480 × 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // The chroma bytes get one fixed value. Only the luminance plane, written below, carries
        // the code.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        return nv21;
    }

    /** Hands the scan's result back to the page as the system would, and reads what it gets. */
    private String result(ScanActivity scan) throws Exception {
        assertTrue(scan.isFinishing());
        ShadowActivity shadow = shadowOf(scan);
        // Plays the system returning the scan's result to MainActivity, which in turn evaluates
        // shellScan on the page.
        shadowOf(page.activity).receiveResult(scan.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        return page.await("shellScan(");
    }

    /** The prompt, or the button at index i of the button row. */
    private static TextView view(Activity scan, int button) {
        // The layout order matters here: the prompt is child 0 of the root view and the button row
        // is child 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) (button < 0 ? root.getChildAt(0) : ((ViewGroup) root.getChildAt(2)).getChildAt(button));
    }

    @Test
    public void aQrCodeReachesThePage() throws Exception {
        ScanActivity scan = open("qr", true);
        assertEquals(L.t(scan, "Kasadaki kurulum QR kodunu çerçeveye getirin"), view(scan, -1).getText());
        shadowOf(scan.camera).invokePreviewCallback(frame(scan.camera, BarcodeFormat.QR_CODE, "{\"pin\":\"12345678\"}"));
        // The scanned text reaches the page as a JSON string literal, with its quotes escaped.
        assertEquals("shellScan(\"{\\\"pin\\\":\\\"12345678\\\"}\")", result(scan));
    }

    @Test
    public void barcodeModeReadsProductBarcodesOnly() throws Exception {
        ScanActivity scan = open("barcode", true);
        assertEquals(L.t(scan, "Ürün barkodunu çerçeveye getirin"), view(scan, -1).getText());
        // In barcode mode a QR code is ignored even when its text is digits, and the activity
        // stays open. A real EAN-13 barcode then finishes it.
        shadowOf(scan.camera).invokePreviewCallback(frame(scan.camera, BarcodeFormat.QR_CODE, "8690000000001"));
        assertFalse(scan.isFinishing());
        shadowOf(scan.camera).invokePreviewCallback(frame(scan.camera, BarcodeFormat.EAN_13, "4006381333931"));
        assertEquals("shellScan(\"4006381333931\")", result(scan));
    }

    @Test
    public void aRefusedPermissionShowsItsText() {
        ScanActivity scan = open("qr", false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Plays the user refusing the camera permission, which swaps the prompt for the permission
        // text.
        scan.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(L.t(scan, "Kamera izni verilmedi. Ayarlardan kamera iznini açın."), view(scan, -1).getText());
    }

    @Test
    public void lightWithoutTorchSaysSoAndCancelAnswersNull() throws Exception {
        ScanActivity scan = open("qr", true);
        assertEquals(L.t(scan, "Işık"), view(scan, 0).getText());
        // The Robolectric camera here offers no torch, so the light button only shows the
        // unsupported toast.
        view(scan, 0).performClick();
        assertEquals(L.t(scan, "Bu telefonda ışık desteklenmiyor."), ShadowToast.getTextOfLatestToast());
        view(scan, 1).performClick();
        // The second button cancels, and the page gets shellScan(null).
        assertEquals("shellScan(null)", result(scan));
    }
}
