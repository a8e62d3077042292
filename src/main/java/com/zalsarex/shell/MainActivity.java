package com.zalsarex.shell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher: the page in a WebView, with Bridge exposed to it as "Shell". */
public class MainActivity extends Activity {
    WebView web;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(this), "Shell");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        // The caller-ID switch survives restarts: a stored "on" starts the service again.
        if (Store.prefs(this).getBoolean("callerOn", false)) startCaller();
    }

    /** Answers the page's call callId with a result. */
    void reply(String callId, JSONObject result) {
        js("shellReply(" + JSONObject.quote(callId) + ", " + result + ", null)");
    }

    /** Answers the page's call callId with the friendly text of an error. */
    void replyError(String callId, Throwable t) {
        js("shellReply(" + JSONObject.quote(callId) + ", null, "
            + JSONObject.quote(Net.friendly(t)) + ")");
    }

    private void js(final String script) {
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    void setScreenOn(boolean on) {
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the phone permissions (and notifications from API 33), then starts the service. */
    void requestCallerPermissions() {
        List<String> ask = new ArrayList<>();
        ask.add(Manifest.permission.READ_PHONE_STATE);
        ask.add(Manifest.permission.READ_CALL_LOG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ask.add(Manifest.permission.POST_NOTIFICATIONS);
        requestPermissions(ask.toArray(new String[0]), 42);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Notifications may be refused; the phone permissions are what the service needs.
        if (code == 42 && granted(Manifest.permission.READ_PHONE_STATE)
                && granted(Manifest.permission.READ_CALL_LOG)) {
            Store.prefs(this).edit().putBoolean("callerOn", true).apply();
            startCaller();
        }
    }

    private void startCaller() {
        Intent service = new Intent(this, CallerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
    }

    @SuppressLint("BatteryLife")
    void requestBattery() {
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) { toast(this, L.t(this, "Açılamadı")); }
    }

    static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 41) return;
        String text = result == RESULT_OK && data != null ? data.getStringExtra("text") : null;
        js("shellScan(" + (text == null ? "null" : JSONObject.quote(text)) + ")");
    }

    /**
     * Bridge exposed to the page's JavaScript. WebView calls these methods off the UI thread, so UI
     * work is posted with runOnUiThread and network work runs on a new Thread. Async calls answer
     * through activity.reply or activity.replyError under the caller's callId.
     */
    static final class Bridge {

        private final MainActivity activity;

        Bridge(MainActivity activity) { this.activity = activity; }

        /** The saved connection, as public config. */
        @JavascriptInterface
        public String config() {
            return Store.publicConfig(activity).toString();
        }

        /** Human device name for the pairing screen. */
        @JavascriptInterface
        public String deviceName() {
            String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            String d = Build.MODEL == null ? "Telefon" : Build.MODEL;
            // The manufacturer is prefixed only when the model does not already start with it,
            // ignoring case. For example "abc" and "Z1" give "abc Z1", while "abc" and "ABC 5"
            // stay "ABC 5". A null manufacturer becomes "", which every model starts with, so the
            // model is kept as is.
            if (!d.toLowerCase().startsWith(m.toLowerCase())) d = m + " " + d;
            return d.trim();
        }

        /** Installed app version. */
        @JavascriptInterface
        public String version() {
            try {
                return activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) { return ""; }
        }

        /**
         * Run a call authenticated from the saved config.
         * Fire-and-reply: the result comes back through reply().
         */
        @JavascriptInterface
        public void request(String callId, String payload) {
            new Thread(() -> {
                try {
                    // A null payload is treated as an empty object. Malformed JSON throws and is
                    // answered through replyError.
                    JSONObject p = new JSONObject(payload == null ? "{}" : payload);
                    activity.reply(callId, Net.call(activity, p));
                } catch (Throwable t) {
                    activity.replyError(callId, t);
                }
            }).start();
        }

        /**
         * POST the JSON to the given path of the owner's cloud through Net.cloud, which keeps
         * the login token natively. Fire-and-reply — the page gets the parsed JSON back
         * through reply().
         */
        @JavascriptInterface
        public void cloud(String callId, String path, String payload) {
            new Thread(() -> {
                try {
                    JSONObject p = new JSONObject(payload == null ? "{}" : payload);
                    JSONObject r = Net.cloud("POST", path, p.toString());
                    // A null response is turned into an error so the page never receives a null
                    // result.
                    if (r == null) throw new Exception("Bulut yanıt vermedi.");
                    activity.reply(callId, r);
                } catch (Throwable t) {
                    activity.replyError(callId, t);
                }
            }).start();
        }

        /** Sign out of the cloud. */
        @JavascriptInterface
        public void cloudLock() {
            // This clears only the in-memory token. The saved pairing stays until forget().
            Net.cloudToken = "";
        }

        /** Hide the app. */
        @JavascriptInterface
        public void minimize() {
            // The bridge runs off the UI thread, so activity calls like this are posted to it.
            activity.runOnUiThread(() -> activity.moveTaskToBack(true));
        }

        /** Pair with a setup code; stores the token for this device. */
        @JavascriptInterface
        public void setup(String callId, String setupCode, String deviceName) {
            new Thread(() -> {
                try {
                    JSONObject r = Net.setup(activity, setupCode, deviceName);
                    // The response token is stored natively. The reply below carries only ok and
                    // username.
                    Store.save(activity, r.getString("host"), r.getInt("port"), r.getString("fp"),
                        r.optString("username", ""), r.optString("name", ""),
                        r.optString("businessName", ""), deviceName,
                        r.optString("token"));
                    JSONObject ok = new JSONObject().put("ok", true)
                        .put("username", r.optString("username", ""));
                    activity.reply(callId, ok);
                } catch (Throwable t) { activity.replyError(callId, t); }
            }).start();
        }

        /**
         * Network info: the saved public config plus the phone's IPv4s, app version
         * and device name.
         */
        @JavascriptInterface
        public String netInfo() {
            // If a put fails, the fields added before it are kept and the config is still
            // returned.
            JSONObject o = Store.publicConfig(activity);
            try {
                o.put("ips", ipArr());
                o.put("version", version());
                o.put("device", deviceName());
            } catch (Exception ignored) {}
            return o.toString();
        }

        JSONArray ipArr() {
            JSONArray a = new JSONArray();
            for (String ip : Net.localIps()) a.put(ip);
            return a;
        }

        /** Dotted-quad IPv4 check. */
        boolean ipv4(String s) {
            if (s == null) return false;
            return s.matches("(?:(?:25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}"
                    + "(?:25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])");
        }

        /** Switch to the given LAN host. */
        @JavascriptInterface
        public void setHost(String callId, String host, int port) {
            new Thread(() -> {
                try {
                    Net.setHost(activity, host, port);
                    activity.reply(callId, new JSONObject().put("ok", true));
                } catch (Throwable t) { activity.replyError(callId, t); }
            }).start();
        }

        /** Find the station on the LAN. */
        @JavascriptInterface
        public void discover(String callId, int port) {
            new Thread(() -> {
                try {
                    JSONArray devices = Net.discover(port);
                    activity.reply(callId, new JSONObject().put("devices", devices));
                } catch (Throwable t) { activity.replyError(callId, t); }
            }).start();
        }

        /**
         * Verify a LAN host the user typed: reject non-IPv4 and bad ports on the client,
         * then read its key fingerprint and turn it into a security rating before
         * anything is paired.
         */
        @JavascriptInterface
        public void probe(final String callId, final String host, final int port) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Surrounding spaces are trimmed first so they don't fail the IPv4 check.
                        String h = host == null ? "" : host.trim();
                        if (!ipv4(h)) throw new Exception(
                            "Kasa adresini 192.168.1.20 biçiminde yazın (KayraPOS'taki eşleştirme penceresinde yazar).");
                        // Ports outside 1–65535 are rejected before any socket is opened.
                        if (port < 1 || port > 65535)
                            throw new Exception("Bağlantı noktası 1–65535 arasında olmalı.");
                        String fp;
                        try {
                            fp = Net.fingerprint(h, port);
                        } catch (ConnectException e) {
                            Net.Unreachable u = new Net.Unreachable(e.getMessage(), true);
                            u.hint = Net.diagnose(h, true);
                            throw u;
                        } catch (SocketTimeoutException e) {
                            Net.Unreachable u = new Net.Unreachable(e.getMessage(), false);
                            u.hint = Net.diagnose(h, false);
                            throw u;
                        }
                        JSONObject o = new JSONObject()
                            .put("ok", true).put("host", h).put("port", port)
                            .put("fp", fp).put("security", Net.security(fp));
                        activity.reply(callId, o);
                    } catch (Throwable t) { activity.replyError(callId, t); }
                }
            }).start();
        }

        /**
         * Complete pairing over LAN: send op:setupPin to the station and, on success,
         * store the token (Store.save). device is the name to enroll under; '' means
         * derive it here.
         */
        @JavascriptInterface
        public void setupPin(final String callId, final String host, final int port,
                             final String fp, final String pin, final String device) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String h = host == null ? "" : host.trim();
                        // Every non-digit is stripped before the length check, so "1234 5678" and
                        // "1234-5678" both become "12345678".
                        String p = pin == null ? "" : pin.replaceAll("[^0-9]", "");
                        // fp must be exactly 64 hex characters, as returned by probe, before
                        // anything is sent to the station.
                        if (!ipv4(h) || fp == null || !fp.matches("[a-fA-F0-9]{64}"))
                            throw new Exception("Önce kasayı bulun.");
                        if (p.length() != 8) throw new Exception("Eşleştirme kodu 8 haneli olmalı.");
                        // A null or blank name falls back to deviceName(), and the same name is
                        // sent and stored.
                        String dev = (device == null || device.trim().length() == 0)
                            ? deviceName() : device.trim();
                        JSONObject req = new JSONObject()
                            .put("mobile", 1).put("app", Store.app(activity))
                            .put("op", "setupPin").put("pin", p).put("device", dev);
                        JSONObject r = Net.send(h, port, fp, req);
                        // The token is stored only when the station answers ok. Otherwise r goes
                        // back to the page unchanged.
                        if (r.optBoolean("ok")) {
                            Store.save(activity, h, port, fp,
                                r.optString("username", ""), r.optString("name", ""),
                                r.optString("businessName", ""), dev,
                                r.optString("token"));
                            r.remove("token"); // never hand the token to JS
                        }
                        activity.reply(callId, r);
                    } catch (Throwable t) { activity.replyError(callId, t); }
                }
            }).start();
        }

        /** Forget the pairing; the caller-ID app also turns its service off. */
        @JavascriptInterface
        public void forget() {
            // Only the caller-ID app turns its switch off and stops CallerService. Every app then
            // drops its pairing.
            if (Store.app(activity).equals("callerid")) {
                Store.prefs(activity).edit().putBoolean("callerOn", false).apply();
                activity.stopService(new Intent(activity, CallerService.class));
            }
            Store.forget(activity);
        }

        /** Open the scanner in the given mode ("qr" when none is given). */
        @JavascriptInterface
        public void scan(final String formats) {
            activity.runOnUiThread(new Runnable() { public void run() {
                Intent i = new Intent(activity, ScanActivity.class);
                i.putExtra("mode", formats == null ? "qr" : formats);
                // Request code 41 marks this result when it comes back to the activity.
                activity.startActivityForResult(i, 41);
            }});
        }

        /** Short buzz, clamped to 10–400 ms. */
        @JavascriptInterface
        public void vibrate(int ms) {
            try {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                // ms is clamped, so 0 gives 10 ms and 1000 gives 400 ms. Any failure is ignored.
                if (v != null) v.vibrate(Math.max(10, Math.min(ms, 400)));
            } catch (Exception ignored) {}
        }

        /** Native toast. */
        @JavascriptInterface
        public void toast(final String msg) {
            activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
        }

        /** Remember the page's two-letter language code. */
        @JavascriptInterface
        public void setLang(String lang) {
            try {
                // Only exactly two lowercase letters are stored. "EN" or "en-US" are dropped
                // silently.
                if (lang != null && lang.matches("[a-z]{2}"))
                    Store.prefs(activity).edit().putString("lang", lang).apply();
            } catch (Exception ignored) {}
        }

        /** Keep the display awake while on. */
        @JavascriptInterface
        public void keepScreen(boolean on) {
            activity.runOnUiThread(() -> activity.setScreenOn(on));
        }

        /**
         * Open an external app — the phone dialer or Google Maps. Only strings that
         * start with one of those two prefixes are handed over.
         */
        @JavascriptInterface
        public void openUrl(final String url) {
            if (url == null) return;
            final boolean tel = url.startsWith("tel:");
            final boolean maps = url.startsWith("https://www.google.com/maps/");
            // Any url without one of the two prefixes is ignored without feedback.
            if (!tel && !maps) return;
            activity.runOnUiThread(() -> {
                try {
                    // When no app can handle the intent, the catch below shows "Açılamadı".
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    // no app to handle it
                    MainActivity.toast(activity, L.t(activity, "Açılamadı"));
                }
            });
        }

        /** Close the shell. */
        @JavascriptInterface
        public void exit() {
            activity.runOnUiThread(activity::finish);
        }

        /** Snapshot of what the caller-ID screen renders: the on/off switch plus each
         *  permission, as already-decided booleans. Notifications count as granted
         *  below API 33, where the runtime permission does not exist. */
        @JavascriptInterface
        public String callerStatus() {
            JSONObject o = new JSONObject();
            try {
                SharedPreferences p = Store.prefs(activity);
                o.put("enabled", p.getBoolean("callerOn", false));
                // This reports whether the service is running now, separate from the stored switch
                // above.
                o.put("running", CallerService.running);
                o.put("phone", activity.granted(Manifest.permission.READ_PHONE_STATE));
                o.put("callLog", activity.granted(Manifest.permission.READ_CALL_LOG));
                o.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || activity.granted(Manifest.permission.POST_NOTIFICATIONS));
                PowerManager pm =
                    (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager counts as already exempt.
                o.put("battery", pm == null
                    || pm.isIgnoringBatteryOptimizations(activity.getPackageName()));
                // The call log is passed as the stored JSON string, "[]" when never written.
                o.put("log", p.getString("callLog", "[]"));
            } catch (Exception ignored) {}
            return o.toString();
        }

        /** Ask for the caller-ID permissions and start the service. */
        @JavascriptInterface
        public void callerStart() {
            activity.runOnUiThread(activity::requestCallerPermissions);
        }

        @JavascriptInterface
        public void callerStop() {
            // This stops the service and clears the switch but keeps the pairing, unlike forget().
            Store.prefs(activity).edit().putBoolean("callerOn", false).apply();
            activity.stopService(new Intent(activity, CallerService.class));
        }

        /** Open the "ignore battery optimizations" prompt. */
        @JavascriptInterface
        public void openBattery() {
            activity.runOnUiThread(activity::requestBattery);
        }

        /** Open the phone's network settings; falls back to the wireless settings screen. */
        @JavascriptInterface
        public void openSettings() {
            activity.runOnUiThread(() -> {
                try {
                    // The connectivity panel exists from API 29. Below that, or if it fails to
                    // start, the wireless settings screen is tried, and a toast appears only when
                    // both fail.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        activity.startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
                        return;
                    }
                } catch (Exception ignored) {}
                try { activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
                catch (Exception e) { MainActivity.toast(activity, L.t(activity, "Açılamadı")); }
            });
        }

    }
}
