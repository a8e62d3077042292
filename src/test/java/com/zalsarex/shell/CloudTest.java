package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Cloud;

/** The owner's cloud through the bridge, against the cloud stand-in that pom.xml points Net.CLOUD at. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final String USER = "{\"username\":\"ayse\",\"password\":\"gizli\"}";
    private final Page page = new Page();
    private final Cloud cloud = new Cloud(48760, "target/cloud.p12");

    public CloudTest() throws Exception {}

    @After
    public void stop() {
        cloud.close();
    }

    private JSONObject cloud(String path, String json) throws Exception {
        page.shell.cloud(path, path, json);
        return page.reply(path);
    }

    @Test
    public void registerKeepsTheTokenForTheNextCalls() throws Exception {
        JSONObject registered = cloud("/register", USER);
        assertTrue(registered.getBoolean("ok"));
        // The token stays on the native side and never reaches the page.
        assertFalse(registered.has("token"));
        JSONObject me = cloud("/report?day=1", "{}");
        // The echo names the user, which shows register's token went with this later call.
        assertEquals("ayse", me.getString("user"));
        assertEquals(200, me.getInt("status"));
    }

    @Test
    public void refusedPathLockAndLogout() throws Exception {
        // A path without a leading slash is refused with an error text rather than a result.
        page.shell.cloud("bad", "report", "{}");
        assertEquals("İstek geçersiz.", page.error("bad"));

        cloud("/register", USER);
        page.shell.cloudLock();
        JSONObject locked = cloud("/report", "{}");
        // After cloudLock the call is unauthorized. It still arrives as a result, carrying status
        // and ok false, not as an error.
        assertEquals(401, locked.getInt("status"));
        assertFalse(locked.getBoolean("ok"));

        assertTrue(cloud("/login", USER).getBoolean("ok"));
        assertTrue(cloud("/logout", "{}").getBoolean("ok"));
        // Logout ended the server session, so the same call is unauthorized again.
        assertEquals(401, cloud("/report", "{}").getInt("status"));
    }
}
