/*
 * Checks the activity's start and the smaller Shell bridge calls under Robolectric: the asset page
 * it loads, config and netInfo on a fresh install, setLang, openUrl and keepScreen. Each test gets
 * a new Page, which builds MainActivity and fetches its "Shell" JavaScript interface.
 */
package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Page page = new Page();

    @Test
    public void startShowsThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(page.activity.web).getLastLoadedUrl());
        assertTrue(page.shell != null);
        try (InputStream in = page.activity.getAssets().open("index.html")) {
            // The bridge answers calls by evaluating shellReply(...) scripts, so the page must
            // define that function.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("function shellReply("));
        }
    }

    @Test
    public void configAndNetInfoOnAFreshInstall() throws Exception {
        JSONObject config = new JSONObject(page.shell.config());
        // The app id comes from the manifest meta-data through Store.app. paired is false because
        // no token is saved yet.
        assertEquals("callerid", config.getString("app"));
        assertFalse(config.getBoolean("paired"));
        JSONObject info = new JSONObject(page.shell.netInfo());
        assertEquals("192.168.77.2", info.getJSONArray("ips").getString(0));
        assertEquals("1.0", info.getString("version"));
        // netInfo reports the same device name the bridge's deviceName returns.
        assertEquals(page.shell.deviceName(), info.getString("device"));
    }

    @Test
    public void setLangChangesTheTextsAndRejectsOtherCodes() {
        page.shell.setLang("de");
        assertEquals("Abbrechen", L.t(page.activity, "Vazgeç"));
        // Only lower-case codes are taken, so "EN" is ignored and the German text stays. Under
        // "tr" the Turkish key comes back unchanged.
        page.shell.setLang("EN");
        assertEquals("Abbrechen", L.t(page.activity, "Vazgeç"));
        page.shell.setLang("tr");
        assertEquals("Vazgeç", L.t(page.activity, "Vazgeç"));
    }

    @Test
    public void openUrlHandsOnlyDialerAndMapsLinksOver() {
        page.shell.openUrl("tel:02125550000");
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:02125550000", dial.getDataString());
        // Maps links are handed to the system like tel: links. A link to any other site starts
        // nothing.
        page.shell.openUrl("https://www.google.com/maps/place/Kadikoy");
        assertEquals("https://www.google.com/maps/place/Kadikoy",
            shadowOf(page.activity).getNextStartedActivity().getDataString());
        page.shell.openUrl("https://example.com/");
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        // With activity checking on, Robolectric fails startActivity when nothing resolves the
        // intent, so openUrl shows its "could not open" toast instead.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        page.shell.openUrl("tel:02125550000");
        assertEquals(L.t(page.activity, "Açılamadı"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepScreenSetsAndClearsTheFlag() {
        // keepScreen sets or clears only FLAG_KEEP_SCREEN_ON on the activity's window.
        page.shell.keepScreen(true);
        assertTrue((page.activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.shell.keepScreen(false);
        assertEquals(0, page.activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
