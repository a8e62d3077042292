/*
 * Runs as a started foreground service that listens for phone-state broadcasts. On each ringing
 * broadcast that carries a number, it sends the number to the till on a new thread, posts a result
 * notification on the "calls" channel and records the call in the stored log. The static running
 * flag mirrors the span from onCreate to onDestroy, and the receiver is registered and
 * unregistered within that span.
 */
package com.zalsarex.shell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caller ID: while it runs in the foreground, each ringing number goes to the till as op
 * "callerId", is shown in a notification and is put at the head of the stored callLog.
 */
public class CallerService extends Service {
    /**
     * Volatile because other threads read it while the main thread sets it in onCreate and clears
     * it in onDestroy.
     */
    static volatile boolean running;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The number comes only to apps that also hold READ_CALL_LOG; the copy without it is
            // skipped.
            final String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Only the ringing state is acted on, and each such broadcast starts its own thread,
            // since Android forbids network calls on the main thread where onReceive runs.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
                    && number != null && number.length() > 0) new Thread(() -> send(number)).start();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // From API 26 a notification must name an existing channel, so both channels are created
        // before the first notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("service",
                L.t(this, "Kayra Caller Id hizmeti"), NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel("calls",
                L.t(this, "Gelen aramalar"), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Calling startForeground in onCreate meets the deadline that startForegroundService
        // imposes on a newly started service.
        startForeground(1, builder("service").setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(L.t(this, "Kayra Caller Id çalışıyor"))
            .setContentText(L.t(this, "Gelen aramalar kasaya gönderiliyor.")).build());
        registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder builder(String channel) {
        // Before API 26 the channel id is dropped, because the older constructor, hence the
        // deprecation suppression, takes none.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, channel) : new Notification.Builder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, it may recreate the service, and onCreate then
        // re-registers the receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

    /** Runs off the main thread: the request to the till, then the notification and the log. */
    void send(String number) {
        String error = null;
        try {
            JSONObject r = Net.call(this, new JSONObject().put("op", "callerId").put("number", number));
            // A reply without ok true is turned into an exception, so every failure reaches the
            // same catch and becomes the shown error text.
            if (!r.optBoolean("ok")) throw new Exception(r.optString("error"));
        } catch (Throwable t) {
            error = Net.friendly(t);
        }
        String text = L.t(this, "Arayan: ") + number;
        Notification.Builder n = builder("calls").setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(L.t(this, error == null ? "Kasaya gönderildi" : "Gönderilemedi"))
            .setContentText(text);
        // When expanded, the notification shows the error under the number.
        if (error != null) n.setStyle(new Notification.BigTextStyle().bigText(text + "\n" + error));
        // The id comes from the number, so a repeat call from the same number replaces its earlier
        // notification.
        getSystemService(NotificationManager.class).notify(number.hashCode(), n.build());
        log(this, number, error == null);
    }

    /** Puts the call at the head of the stored callLog, keeping the latest 50. */
    private static synchronized void log(Context context, String number, boolean ok) {
        SharedPreferences prefs = Store.prefs(context);
        try {
            JSONArray old = new JSONArray(prefs.getString("callLog", "[]"));
            JSONArray log = new JSONArray().put(new JSONObject().put("number", number)
                .put("time", System.currentTimeMillis()).put("ok", ok));
            // The new entry is first. With 50 stored entries, 49 old ones are copied and the
            // oldest is dropped. If parsing fails, the stored log stays unchanged.
            for (int i = 0; i < old.length() && log.length() < 50; i++) log.put(old.get(i));
            prefs.edit().putString("callLog", log.toString()).apply();
        } catch (Exception ignored) {}
    }
}
