package com.zalsarex.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Till;

/** Pairing and requests against the till stand-in, inside stubs/lan (the till is 192.168.77.2). */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Page page = new Page();
    private final Till till = new Till("192.168.77.2", 48750);

    public PairingTest() throws Exception {}

    @After
    public void stop() throws Exception {
        till.close();
    }

    private JSONObject config() throws Exception {
        return new JSONObject(page.shell.config());
    }

    @Test
    public void probeThenSetupPinKeepsTheTokenNatively() throws Exception {
        // Text that is not an address is refused with the address-format hint.
        page.shell.probe("p1", "kasa", 48750);
        assertTrue(page.error("p1").startsWith("Kasa adresini 192.168.1.20 biçiminde yazın"));
        // Spaces around the address are accepted.
        page.shell.probe("p2", " 192.168.77.2 ", 48750);
        JSONObject found = page.reply("p2");
        assertEquals(till.fp, found.getString("fp"));
        // The reply's security text must equal Net.security applied to the till's fingerprint.
        assertEquals(Net.security(till.fp), found.getString("security"));

        // The chosen PIN always differs from the till's: "1" when the till's PIN is 99999999,
        // otherwise "9999 9999". A wrong PIN comes back as a result with ok false, not as an
        // error, and nothing is saved.
        page.shell.setupPin("s1", "192.168.77.2", 48750, till.fp, till.pin.equals("99999999") ? "1" : "9999 9999", "");
        JSONObject wrong = page.reply("s1");
        assertFalse(wrong.getBoolean("ok"));
        assertFalse(config().getBoolean("paired"));

        // For example 12345678 becomes "1234-5678". Pairing must still succeed, so the dash is
        // accepted in the PIN.
        String pin = till.pin.substring(0, 4) + "-" + till.pin.substring(4);
        page.shell.setupPin("s2", "192.168.77.2", 48750, till.fp, pin, "Kasa telefonu");
        JSONObject paired = page.reply("s2");
        assertTrue(paired.getBoolean("ok"));
        // The token is kept natively: it is absent from both the reply and config.
        assertFalse(paired.has("token"));
        JSONObject config = config();
        assertTrue(config.getBoolean("paired"));
        assertFalse(config.has("token"));
        // The business name comes from the till's answer, while the device name is the one passed
        // to setupPin.
        assertEquals("Test Market", config.getString("businessName"));
        assertEquals("Kasa telefonu", config.getString("device"));
    }

    @Test
    public void setupFromTheQrCodeSavesTheTill() throws Exception {
        // The QR text's PIN is swapped for one sure to be wrong, in the same way as above. setup
        // reports it as an error and saves no host.
        page.shell.setup("q0", till.qr().replace(till.pin, till.pin.equals("00000000") ? "1" : "00000000"), "T");
        assertEquals("Eşleştirme kodu yanlış.", page.error("q0"));
        assertFalse(config().has("host"));
        page.pair(till);
        JSONObject config = config();
        assertEquals("192.168.77.2", config.getString("host"));
        assertEquals(48750, config.getInt("port"));
        assertEquals(till.fp, config.getString("fp"));
        assertTrue(config.getBoolean("paired"));
    }

    @Test
    public void requestGoesToThePairedTillOnly() throws Exception {
        // Without a pairing, a request is refused with the text asking to scan the setup QR code
        // first.
        page.shell.request("r1", "{\"op\":\"stock\"}");
        assertEquals("Önce kasadaki kurulum QR kodunu okutun.", page.error("r1"));
        page.pair(till);
        page.shell.request("r2", "{\"op\":\"stock\"}");
        JSONObject echo = page.reply("r2").getJSONObject("echo");
        // The till echoes what it received, showing the request went out with the app id and the
        // "api" action added.
        assertEquals("callerid", echo.getString("app"));
        assertEquals("api", echo.getString("action"));
        till.close();
        page.shell.request("r3", "{\"op\":\"stock\"}");
        // With the till closed, the request fails with the unreachable-till text.
        assertTrue(page.error("r3").startsWith("Kasaya ulaşılamadı. Kasa bilgisayarı bulundu ama"));
    }

    @Test
    public void discoverFindsTheTillAndSetHostChecksItsIdentity() throws Exception {
        page.shell.discover("d1", 48750);
        JSONArray devices = page.reply("d1").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("192.168.77.2", devices.getJSONObject(0).getString("host"));
        assertEquals(till.fp, devices.getJSONObject(0).getString("fp"));

        page.pair(till);
        page.shell.setHost("h1", "127.0.0.1", 48750);
        assertTrue(page.reply("h1").getBoolean("ok"));
        assertEquals("127.0.0.1", config().getString("host"));
        try (Till other = new Till("192.168.77.2", 48751)) {
            page.shell.setHost("h2", "192.168.77.2", 48751);
            assertTrue(page.error("h2").startsWith("Kasa kimliği değişti."));
        }
        assertEquals("127.0.0.1", config().getString("host"));
    }

    @Test
    public void forgetDropsThePairing() throws Exception {
        page.pair(till);
        page.shell.forget();
        JSONObject config = config();
        assertFalse(config.getBoolean("paired"));
        assertFalse(config.has("host"));
        // callerOn has to be present and false after forget. Store.forget leaves that key alone,
        // so the bridge's forget turns caller ID off on its own.
        assertFalse(config.getBoolean("callerOn"));
    }
}
