// Stand-in for the page and the phone, run by stubs/run (it is not a test): MainActivity runs under
// Robolectric, and each line of standard input plays the page or the phone:
//   <Shell method> <arguments...>  calls that method of the page's "Shell" object (the last argument
//                                  takes the rest of the line), prints what it returns, waits for a
//                                  call id's shellReply, and prints each shellReply/shellScan;
//   phone grant | phone deny       answers the latest permission request;
//   phone image <file>             hands the open camera the picture as a preview frame;
//   phone ring <number>            an incoming call; prints the notification it gives;
//   phone toast | phone intent     the latest toast; the latest started intent (action and data).
// It sits in the app's package to reach the bridge and the scanner's camera.
package com.zalsarex.shell;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final MainActivity main = Robolectric.setupActivity(MainActivity.class);
    private final Object shell = shadowOf(main.web).getJavascriptInterface("Shell");
    private Activity top = main;
    private ServiceController<CallerService> service;
    private Intent intent;
    private String shown;

    @Test
    public void console() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            try {
                if (w[0].equals("phone")) phone(rest.split("\\s+", 2));
                else if (!w[0].isEmpty()) page(w[0], rest);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            step();
        }
    }

    private void page(String name, String rest) throws Exception {
        for (Method m : shell.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            String[] words = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
            if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)
                || words.length != types.length) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) args[i] = types[i] == int.class ? Integer.valueOf(words[i])
                : types[i] == boolean.class ? Boolean.valueOf(words[i]) : words[i];
            m.setAccessible(true);
            Object result = m.invoke(shell, args);
            if (m.getReturnType() != void.class) System.out.println(result);
            // Calls that take a call id first answer later through shellReply.
            else if (types.length > 1) {
                String start = "shellReply(" + JSONObject.quote(words[0]) + ",";
                until(() -> String.valueOf(shadowOf(main.web).getLastEvaluatedJavascript()).startsWith(start));
            }
            return;
        }
        System.out.println("? no Shell." + name + " with those arguments");
    }

    private void phone(String[] w) throws Exception {
        switch (w[0]) {
            case "grant":
            case "deny":
                ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                // Every permission in the request gets the same answer, unlike Android, where the
                // user can grant some permissions of a request and deny others.
                int[] results = new int[asked.requestedPermissions.length];
                if (w[0].equals("grant")) shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
                else shadowOf(main.getApplication()).denyPermissions(asked.requestedPermissions);
                Arrays.fill(results, w[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            case "image":
                Camera camera = ((ScanActivity) top).camera;
                Camera.Size size = camera.getParameters().getPreviewSize();
                BufferedImage image = ImageIO.read(new File(w[1]));
                // Only the luminance plane comes from the picture, sampled at the nearest pixel,
                // and the chroma bytes stay at one fixed value. A real camera frame carries the
                // picture's colour there.
                byte[] nv21 = new byte[size.width * size.height * 3 / 2];
                Arrays.fill(nv21, (byte) 128);
                for (int y = 0; y < size.height; y++)
                    for (int x = 0; x < size.width; x++) {
                        int rgb = image.getRGB(x * image.getWidth() / size.width, y * image.getHeight() / size.height);
                        nv21[y * size.width + x] = (byte) ((((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
                    }
                shadowOf(camera).invokePreviewCallback(nv21);
                break;
            case "ring":
                main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, w[1]));
                until(() -> service == null || Store.prefs(main).getString("callLog", "").contains(w[1]));
                Notification n = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(w[1].hashCode());
                System.out.println(n == null ? "no notification" : n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getString(Notification.EXTRA_TEXT));
                break;
            case "toast":
                System.out.println(ShadowToast.getTextOfLatestToast());
                break;
            case "intent":
                System.out.println(intent == null ? null : intent.getAction() + " " + intent.getDataString());
                break;
            default:
                System.out.println("? phone grant|deny|image <file>|ring <number>|toast|intent");
        }
    }

    private static void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Plays the system after each line: starts what the app asked for, then prints what the page got. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) intent = started;
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(ScanActivity.class.getName()))
            top = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        if (top != main && top.isFinishing()) {
            shadowOf(main).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            top = main;
        }
        if (shadowOf(main.getApplication()).getNextStartedService() != null && service == null)
            service = Robolectric.buildService(CallerService.class).create();
        if (shadowOf(main.getApplication()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(main.web).getLastEvaluatedJavascript();
        if (js != null && !js.equals(shown)) System.out.println(shown = js);
    }
}
