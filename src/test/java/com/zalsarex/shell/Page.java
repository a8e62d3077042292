package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

import stubs.Till;

/** The page's side in tests: the started activity, its "Shell" object and the answers it gets. */
class Page {
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final MainActivity.Bridge shell =
        (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Shell");

    /** Runs the main looper until done holds. */
    static void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the page to be handed a script that starts with the given text. */
    String await(String start) throws Exception {
        until(() -> String.valueOf(shadowOf(activity.web).getLastEvaluatedJavascript()).startsWith(start));
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    /** Pairs through the bridge's setup with the till's QR text. */
    void pair(Till till) throws Exception {
        shell.setup("pair", till.qr(), "Test");
        assertTrue(reply("pair").getBoolean("ok"));
    }

    /** The result that shellReply gets for callId, with no error. */
    JSONObject reply(String callId) throws Exception {
        JSONTokener t = answer(callId);
        Object result = t.nextValue();
        t.nextClean();
        assertEquals(JSONObject.NULL, t.nextValue());
        return (JSONObject) result;
    }

    /** The error text that shellReply gets for callId, with a null result. */
    String error(String callId) throws Exception {
        JSONTokener t = answer(callId);
        assertEquals(JSONObject.NULL, t.nextValue());
        t.nextClean();
        return (String) t.nextValue();
    }

    private JSONTokener answer(String callId) throws Exception {
        String start = "shellReply(" + JSONObject.quote(callId) + ",";
        String js = await(start);
        return new JSONTokener(js.substring(start.length(), js.length() - 1));
    }
}
