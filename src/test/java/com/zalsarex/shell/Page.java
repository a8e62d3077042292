package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/** The page's side in tests: the started activity, its "Shell" object and the answers it gets. */
class Page {
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final MainActivity$Bridge shell =
        (MainActivity$Bridge) shadowOf(activity.web).getJavascriptInterface("Shell");

    /** Runs the main looper until the page is handed a script that starts with the given text. */
    String await(String start) throws Exception {
        String js = null;
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(activity.web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(start)) return js;
        }
        fail("no " + start + " in time; last: " + js);
        return null;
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
        return new JSONTokener(await(start).substring(start.length()));
    }
}
