package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.Till;

/** Caller ID from the bridge on, against the till stand-in inside stubs/lan. */
@RunWith(RobolectricTestRunner.class)
public class CallerServiceTest {
    /**
     * Both permissions go into the answer to the request, each with the same result, so a grant or
     * denial covers the pair.
     */
    private static final String[] PHONE = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG };
    private final Page page = new Page();
    /**
     * Taken from the activity so that permission grants and broadcasts reach the same application
     * the bridge and CallerService use.
     */
    private final Application app = page.activity.getApplication();
    private final Till till = new Till("192.168.77.2", 48750);

    /**
     * Needed because the Page and Till field initializers throw checked exceptions.
     */
    public CallerServiceTest() throws Exception {}

    @After
    public void stop() throws Exception {
        till.close();
    }

    /** callerStart, then the phone answers the permission request. */
    private Intent start(int result) {
        page.shell.callerStart();
        // callerStart must have requested READ_PHONE_STATE first before the answer below is
        // delivered.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
            shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permissions are granted on the shadow before the result arrives, so the bridge's own
        // permission check sees them. On a denial nothing is granted, so that check still fails.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(PHONE);
        page.activity.onRequestPermissionsResult(42, PHONE, new int[] { result, result });
        // Null when the bridge recorded no service start, which the denied case relies on.
        return shadowOf(app).getNextStartedService();
    }

    private JSONObject status() throws Exception {
        return new JSONObject(page.shell.callerStatus());
    }

    /** The phone rings with the number; waits until the call is in callerStatus's log. */
    private JSONObject ring(String number) throws Exception {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The call is logged only after its send to the till has finished. The helper therefore
        // idles the main looper and polls, for up to 40 seconds, until the number appears.
        Page.until(() -> page.shell.callerStatus().contains(number));
        // Index 0 must hold the newest call, since the second ring in a test expects its own
        // number there.
        JSONObject call = new JSONArray(status().getString("log")).getJSONObject(0);
        assertEquals(number, call.getString("number"));
        return call;
    }

    private String notified(String number) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notifications are posted under the number's hashCode, so each number has its own
        // notification to look up.
        Notification n = shadowOf(nm).getNotification(number.hashCode());
        assertEquals(L.t(app, "Arayan: ") + number, n.extras.getString(Notification.EXTRA_TEXT));
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void callerStartNeedsThePhonePermissions() throws Exception {
        // A denial starts no service and leaves caller ID disabled. Only the granted answer starts
        // CallerService and reports the phone permission as held.
        assertNull(start(PackageManager.PERMISSION_DENIED));
        assertFalse(status().getBoolean("enabled"));
        assertEquals(CallerService.class.getName(), start(PackageManager.PERMISSION_GRANTED).getComponent().getClassName());
        JSONObject status = status();
        assertTrue(status.getBoolean("enabled"));
        assertTrue(status.getBoolean("phone"));
    }

    @Test
    public void ringingCallsGoToTheTillAndCallerStopEndsIt() throws Exception {
        // Paired first, so the service has a saved till to send each ringing number to.
        page.pair(till);
        start(PackageManager.PERMISSION_GRANTED);
        // create runs only onCreate, and that is what makes the status report running.
        ServiceController<CallerService> service = Robolectric.buildService(CallerService.class).create();
        assertTrue(status().getBoolean("running"));

        assertTrue(ring("05321234567").getBoolean("ok"));
        // The till received exactly one number, the one that rang.
        assertEquals("[05321234567]", till.callerIds.toString());
        assertEquals(L.t(app, "Kasaya gönderildi"), notified("05321234567"));

        // With the till closed the send fails: the log entry has ok false and the notification
        // title changes to the failure text.
        till.close();
        assertFalse(ring("05329876543").getBoolean("ok"));
        assertEquals(L.t(app, "Gönderilemedi"), notified("05329876543"));

        // callerStop records the stop and clears enabled at once. running stays true until the
        // service is actually destroyed.
        page.shell.callerStop();
        assertEquals(CallerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(status().getBoolean("enabled"));
        service.destroy();
        assertFalse(status().getBoolean("running"));
    }
}
