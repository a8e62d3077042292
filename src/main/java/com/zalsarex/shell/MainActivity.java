package com.zalsarex.shell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The launcher: the page in a WebView, with MainActivity$Bridge exposed to it as "Shell". */
public class MainActivity extends Activity {
    WebView web;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new MainActivity$Bridge(this), "Shell");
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
        if (Build.VERSION.SDK_INT >= 33) ask.add(Manifest.permission.POST_NOTIFICATIONS);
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
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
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
}
