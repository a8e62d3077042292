package com.zalsarex.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/** The saved pairing and settings, in one private preferences file. */
final class Store {
    private Store() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("shell", Context.MODE_PRIVATE);
    }

    /** This build's app id, from the manifest's application meta-data "app". */
    static String app(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? "" : meta.getString("app", "");
        } catch (Exception e) { return ""; }
    }

    static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    static void save(Context context, String host, int port, String fp, String username,
                     String name, String businessName, String device, String token) {
        prefs(context).edit().putString("host", host).putInt("port", port).putString("fp", fp)
            .putString("username", username).putString("name", name)
            .putString("businessName", businessName).putString("device", device)
            .putString("token", token).apply();
    }

    static void updateHost(Context context, String host, int port) {
        prefs(context).edit().putString("host", host).putInt("port", port).apply();
    }

    /** Drops the pairing; the device name, language and caller-ID settings stay. */
    static void forget(Context context) {
        prefs(context).edit().remove("host").remove("port").remove("fp").remove("token")
            .remove("username").remove("name").remove("businessName").apply();
    }

    /** Everything saved but the token, plus the app id and whether a token is kept. */
    static JSONObject publicConfig(Context context) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet())
                if (!e.getKey().equals("token")) o.put(e.getKey(), e.getValue());
            o.put("app", app(context));
            o.put("paired", token(context).length() > 0);
        } catch (Exception ignored) {}
        return o;
    }
}
