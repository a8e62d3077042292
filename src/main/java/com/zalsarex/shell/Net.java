/*
 * Talks to a cash-register server ("kasa") on the local network and to a separate HTTPS cloud
 * endpoint. Local requests go through call, which adds identity fields and hands off to send. send
 * opens TCP, runs a TLS 1.2 handshake that accepts the server certificate only if its SHA-256
 * matches the stored fingerprint, then exchanges one length-prefixed JSON request and reply. When
 * the connection fails, call may rescan the phone's private subnets (scan, then findKasa via
 * fingerprint) at most once a minute and retry at a new address; otherwise it attaches a hint to
 * the Unreachable error, which friendly turns into a user message. cloud keeps a session token in
 * a static field shared by every cloud request.
 */
package com.zalsarex.shell;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Net {
    private Net() {}

    /**
     * Writes each byte as two lowercase hex digits; b & 255 maps negative bytes to 0–255, so -1
     * becomes "ff". A 32-byte SHA-256 digest gives 64 characters, the length findKasa requires.
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /**
     * Returns the server's JSON reply or throws. It adds mobile, app and token to the caller's own
     * request object before sending. An empty stored host means no pairing yet, so it fails before
     * any network work; the port falls back to 48750.
     */
    public static JSONObject call(Context context, JSONObject request) throws Exception {
        SharedPreferences prefs = Store.prefs(context);
        String host = prefs.getString("host", "");
        if (host.length() == 0) throw new Exception("Önce kasadaki kurulum QR kodunu okutun.");
        request.put("mobile", 1);
        request.put("app", Store.app(context));
        request.put("token", Store.token(context));
        int port = prefs.getInt("port", 48750);
        String fp = prefs.getString("fp", "");
        // Only Unreachable leads to the relocation path; handshake, fingerprint, read-timeout and
        // protocol errors from send propagate unchanged.
        try {
            return send(host, port, fp, request);
        } catch (Unreachable first) {
            // Kasanın adresi değişmiş olabilir; ağ en çok 60 sn'de bir taranır.
            String relocated = null;
            long now = System.currentTimeMillis();
            // lastDiscover is shared by all callers, so a failure at 30 s after a scan at 0 s
            // skips scanning and goes straight to the hint. Scan errors are swallowed so the
            // original connection error is the one reported.
            if (now - lastDiscover > 60_000) {
                lastDiscover = now;
                try { relocated = findKasa(port, fp); } catch (Exception ignored) {}
            }
            // A relocated address equal to the current host would only repeat the failed send, so
            // only a different address is stored and retried; a failure of that retry propagates
            // without a hint.
            if (relocated != null && !relocated.equals(host)) {
                Store.updateHost(context, relocated, port);
                return send(relocated, port, fp, request);
            }
            // Reached when the scan was skipped, found nothing, or found the same host.
            first.hint = diagnose(host, first.reachable);
            throw first;
        }
    }

    /**
     * Milliseconds of the last scan started by call, volatile so other threads see the latest
     * value; it starts at 0, so the first failure always scans.
     */
    static volatile long lastDiscover;

    /**
     * Collects IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) of interfaces that are up
     * and not loopback. An interface whose state can't be read is skipped, and an enumeration
     * failure returns whatever was gathered, possibly an empty list.
     */
    public static List<String> localIps() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
            while (list != null && list.hasMoreElements()) {
                NetworkInterface nif = list.nextElement();
                try { if (!nif.isUp() || nif.isLoopback()) continue; }
                catch (Exception e) { continue; }
                // Mobil veri, tünel ve sanal arayüzler atlanır; yalnızca yerel ağ adresleri alınır.
                String name = nif.getName() == null ? "" : nif.getName().toLowerCase();
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("tun")
                        || name.startsWith("dummy") || name.startsWith("p2p")) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) out.add(a.getHostAddress());
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // 192.168.1.77 -> 192.168.1
    static String prefix(String ip) {
        // With no dot, or a dot only at index 0, the input comes back unchanged.
        int last = ip.lastIndexOf('.');
        return last > 0 ? ip.substring(0, last) : ip;
    }

    // Kullanıcıya bağlantı sorununun olası nedenine göre ipucu üretir.
    static String diagnose(String kasaIp, boolean reachable) {
        List<String> mine = localIps();
        if (mine.isEmpty()) return "Telefon Wi-Fi ağına bağlı değil. Telefonu kasanın bağlı olduğu Wi-Fi ağına bağlayın.";
        boolean same = false;
        for (String ip : mine) if (prefix(ip).equals(prefix(kasaIp))) { same = true; break; }
        if (!same) return "Telefon farklı bir ağda (telefon " + mine.get(0) + ", kasa " + kasaIp
            + "). Telefonu kasanın bağlı olduğu Wi-Fi ağına bağlayın; misafir ağı kullanmayın.";
        if (reachable) return "Kasa bilgisayarı bulundu ama bağlantıyı kabul etmedi. DemoPOS açık mı ve"
            + " Ayarlar → Mobil uygulamalar ekranında bağlantı açık mı kontrol edin.";
        return "Kasa (" + kasaIp + ") yanıt vermiyor. DemoPOS'ta Ayarlar → Mobil uygulamalar → "
            + "“Ağ iznini hazırla” düğmesine basıp Windows'un sorusuna Evet deyin. "
            + "Kasa bilgisayarı uyku modunda olmamalı.";
    }

    /**
     * Plain TCP probe: true only if connect completes within ms. The socket is closed either way
     * and no data is sent.
     */
    static boolean open(String host, int port, int ms) {
        Socket s = new Socket();
        try { s.connect(new InetSocketAddress(host, port), ms); return true; }
        catch (Exception e) { return false; }
        finally { try { s.close(); } catch (Exception ignored) {} }
    }

    // Aynı ağdaki açık portu verilen adresleri döndürür.
    public static List<String> scan(int port) throws Exception {
        // A synchronized list because up to 48 pool threads add to it concurrently.
        final List<String> found = java.util.Collections.synchronizedList(new ArrayList<String>());
        List<String> prefixes = new ArrayList<>();
        for (String local : localIps()) {
            String pre = prefix(local);
            if (!prefixes.contains(pre)) prefixes.add(pre);
        }
        // Each prefix yields 254 probes (hosts 1–254) of up to 450 ms; with 48 threads that is
        // about 6 rounds, roughly 2.7 s per prefix in the worst case.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        try {
            for (String pre : prefixes) {
                for (int host = 1; host < 255; host++) {
                    final String ip = pre + "." + host;
                    // Her adres kısa bir zaman aşımıyla yalnızca TCP bağlantısıyla denenir
                    pool.execute(new Runnable() { public void run() { if (open(ip, port, 450)) found.add(ip); } });
                }
            }
            pool.shutdown();
            // Waits at most 20 s; whatever was found by then is returned, and shutdownNow in the
            // finally interrupts any probes still queued or running. Results come in completion
            // order, not address order.
            pool.awaitTermination(20, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
        return new ArrayList<>(found);
    }

    // Kurulum kodundaki sertifika parmak iziyle taranan ağda aynı kasayı bulur.
    // Sunucuya tek bir komut göndermez: yalnızca TLS el sıkışması ile sertifika sorulur (giriş yapmaz).
    public static String findKasa(int port, String fp) throws Exception {
        // A SHA-256 hex fingerprint has 64 characters, so any other length returns null without
        // scanning. The first scanned address whose certificate digest matches, ignoring case,
        // wins; addresses whose handshake fails are skipped.
        if (fp == null || fp.length() != 64) return null;
        for (String ip : scan(port)) {
            try {
                if (fp.equalsIgnoreCase(fingerprint(ip, port))) return ip;
            } catch (Exception ignored) {}
        }
        return null;
    }

    // Verilen adresteki sunucunun sertifika parmak izini döndürür (doğrulamadan; yalnızca keşif için).
    public static String fingerprint(String host, int port) throws Exception {
        // A one-element array lets the anonymous trust manager pass the digest back out.
        final String[] got = new String[1];
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException { throw new CertificateException(); }
            // Records the leaf certificate's SHA-256 hex without comparing it to anything, so the
            // handshake goes on for whatever certificate the address presents.
            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("Sertifika yok.");
                try { got[0] = hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())); }
                catch (Exception e) { throw new CertificateException(e.getMessage()); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, new SecureRandom());
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 2500);
            socket.setSoTimeout(5000);
            // TLS is layered over the already connected socket, so the 2.5 s connect and 5 s read
            // timeouts stay in force.
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, host, port, true);
            try {
                tls.setEnabledProtocols(new String[] { "TLSv1.2" });
                tls.startHandshake();   // sertifika burada alınır
            } finally {
                try { tls.close(); } catch (Exception ignored) {}
            }
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
        // If no digest was recorded, the result is an error rather than a null fingerprint.
        if (got[0] == null) throw new IOException("Kasa kimliği alınamadı.");
        return got[0];
    }

    // Taranan ağdaki kasalar: adres, port, parmak izi ve güvenlik kodu. El sıkışması başarısız olan adres atlanır.
    public static JSONArray discover(int port) throws Exception {
        // Each entry carries the raw fingerprint plus its short form from security; a digest
        // starting "ab12cd34ef56" shows as "AB12-CD34-EF56".
        JSONArray out = new JSONArray();
        for (String ip : scan(port)) {
            try {
                String fp = fingerprint(ip, port);
                out.put(new JSONObject().put("host", ip).put("port", port).put("fp", fp).put("security", security(fp)));
            } catch (Exception ignored) {}
        }
        return out;
    }

    // Eşleşmeyi yeni adrese yalnızca oradaki kasa kayıtlı parmak izini gösterirse taşır.
    public static void setHost(Context context, String host, int port) throws Exception {
        // A fresh handshake is made at the new address, and only a matching fingerprint updates
        // the stored host. A mismatch throws and leaves the stored host as it was, and connection
        // errors from fingerprint propagate.
        if (!fingerprint(host, port).equalsIgnoreCase(Store.prefs(context).getString("fp", "")))
            throw new Exception("Kasa kimliği değişti. Kasada yeni kurulum QR kodu oluşturup okutun.");
        Store.updateHost(context, host, port);
    }

    // Kurulum QR kodundaki kasayla setupPin ile eşleşir; yanıta kodun adresini ve parmak izini ekler.
    public static JSONObject setup(Context context, String code, String device) throws Exception {
        // The QR text must be JSON with host, fp and pin (getString throws if one is missing),
        // while port defaults to 48750. The pin goes out as op setupPin without a token. host,
        // port and fp are added to the reply so the caller can keep them.
        JSONObject c = new JSONObject(code);
        String host = c.getString("host"), fp = c.getString("fp");
        int port = c.optInt("port", 48750);
        JSONObject r = send(host, port, fp, new JSONObject().put("mobile", 1).put("app", Store.app(context))
            .put("op", "setupPin").put("pin", c.getString("pin")).put("device", device));
        if (!r.optBoolean("ok")) throw new Exception(r.optString("error", "Eşleştirme başarısız."));
        return r.put("host", host).put("port", port).put("fp", fp);
    }

    // Güvenlik kodunun ilk 12 karakterini okunabilir üç gruba ayırır
    public static String security(String hex) {
        // Locale.ROOT keeps the upper-casing independent of the device language. "3fa9c01b7e22…"
        // gives "3FA9-C01B-7E22"; null or fewer than 12 characters gives an empty string.
        String s = hex == null ? "" : hex.toUpperCase(java.util.Locale.ROOT);
        return s.length() < 12 ? "" : s.substring(0,4) + "-" + s.substring(4,8) + "-" + s.substring(8,12);
    }

    public static JSONObject send(String host, int port, final String fp, JSONObject request) throws Exception {
        // The name is resolved here, and only private, loopback or link-local results pass, so a
        // name resolving to a public address is refused before any connection.
        InetAddress address = InetAddress.getByName(host);
        if (!address.isSiteLocalAddress() && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
            throw new Exception("Kasa yerel ağda olmalı.");
        }
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException { throw new CertificateException(); }
            // Pins the leaf certificate: its SHA-256 must equal fp ignoring case. A
            // CertificateException is rethrown as is so its identity message reaches friendly,
            // while other failures are wrapped.
            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("Sertifika yok.");
                try {
                    String got = hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                    if (!got.equalsIgnoreCase(fp)) throw new CertificateException("Kasa kimliği değişti. Kasada yeni kurulum QR kodu oluşturup okutun.");
                } catch (CertificateException e) { throw e; }
                catch (Exception e) { throw new CertificateException(e.getMessage()); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, new SecureRandom());

        Socket socket = new Socket();
        try {
            // Connect failures become Unreachable so call can try relocation. Refusal
            // (ConnectException) means the host answered, so reachable is true. The broader
            // SocketException is caught last so the more specific types above it are matched
            // first.
            try { socket.connect(new InetSocketAddress(address, port), 6000); }
            // ConnectException = kasa cevap verdi "bağlantıyı reddettim" (IP doğru, sunucu kapalı)
            catch (java.net.ConnectException e) { throw new Unreachable(e.getMessage(), true); }
            // Zaman aşımı / menzil dışı = o adreste kasa yok
            catch (java.net.SocketTimeoutException e) { throw new Unreachable(e.getMessage(), false); }
            catch (java.net.NoRouteToHostException e) { throw new Unreachable(e.getMessage(), false); }
            catch (java.net.SocketException e) { throw new Unreachable(e.getMessage(), false); }
            // After connect, each blocking read may wait 30 s. A timeout here surfaces as
            // SocketTimeoutException, not Unreachable, so it never triggers relocation.
            socket.setSoTimeout(30000);
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, host, port, true);
            try {
                tls.setEnabledProtocols(new String[] { "TLSv1.2" });
                tls.startHandshake();
                // action defaults to "api" unless the caller set one; this also changes the
                // caller's object.
                if (request.optString("action", "").length() == 0) request.put("action", "api");
                byte[] json = request.toString().getBytes(StandardCharsets.UTF_8);
                java.io.DataOutputStream out = new java.io.DataOutputStream(tls.getOutputStream());
                // Each frame is a 4-byte big-endian length followed by UTF-8 JSON, so {"a":1} goes
                // out as 00 00 00 07 then 7 bytes. The reply is read with the same framing.
                out.writeInt(json.length);
                out.write(json);
                out.flush();
                java.io.DataInputStream in = new java.io.DataInputStream(tls.getInputStream());
                int length = in.readInt();
                // Lengths under 2 (the smallest JSON object, "{}") or over 32 MiB (33554432 = 32 ×
                // 1024 × 1024) are rejected before the buffer is allocated.
                if (length < 2 || length > 33554432) throw new IOException("Kasa yanıtı geçersiz.");
                byte[] data = new byte[length];
                in.readFully(data);
                return new JSONObject(new String(data, StandardCharsets.UTF_8));
            } finally {
                try { tls.close(); } catch (Exception ignored) {}
            }
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    // Bağlantı hata mesajını kullanıcı dostu Türkçeye çevirir
    public static String friendly(Throwable e) {
        // Order matters. Unreachable is a ConnectException, so one without a hint gets the generic
        // connect message. Messages about the kasa identity are passed through before the
        // SSLException branch, because the pinning check's exception may arrive inside an SSL
        // error carrying that text.
        String msg = e.getMessage();
        if (e instanceof Unreachable) {
            Unreachable u = (Unreachable) e;
            if (u.hint != null && u.hint.length() > 0) return "Kasaya ulaşılamadı. " + u.hint;
        }
        if (e instanceof java.net.ConnectException || e instanceof java.net.NoRouteToHostException) {
            return "Kasaya ulaşılamadı. Telefon ile kasa aynı Wi-Fi ağında mı, DemoPOS açık mı ve mobil bağlantı açık mı kontrol edin.";
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return "Kasa yanıt vermedi. İşlem kasaya ulaşmış olabilir; tekrar denemeden önce kasada kontrol edin.";
        }
        if (e instanceof java.net.UnknownHostException) {
            return "Kasa adresi bulunamadı.";
        }
        if (msg != null && msg.contains("Kasa kimliği")) return msg;
        if (e instanceof javax.net.ssl.SSLException) {
            return "Güvenli bağlantı kurulamadı. Kasada yeni kurulum QR kodu oluşturup okutun.";
        }
        return (msg == null || msg.length() == 0) ? "Bağlantı hatası." : msg;
    }

    // Bağlantı hatasında IP'nin nedenini sınıflandırır: kasa buluyor ama kabul etmiyor mu, hiç yoksa mı.
    public static final class Unreachable extends java.net.ConnectException {
        String hint = "";
        boolean reachable;
        Unreachable(String msg, boolean reachable) { super(msg); this.reachable = reachable; }
    }

    // The "shell.cloud" system property points a run or a test at another server.
    static final String CLOUD = System.getProperty("shell.cloud", "https://cloud.example/api/patron");
    /**
     * Shared by all cloud requests in the process. It is set after a successful login or register
     * and cleared on logout or any 401.
     */
    static String cloudToken = "";

    public static JSONObject cloud(String method, String path, String json) throws Exception {
        // The path must start with a slash and hold only lowercase letters, slashes and hyphens,
        // optionally followed by a restricted query. "/orders?day=2" passes, while "/Orders" or
        // "/../x" throws before any connection.
        if (path == null || !path.matches("^/[a-z/-]+(?:\\?[a-zA-Z0-9_=&%.:-]*)?$")) {
            throw new Exception("İstek geçersiz.");
        }
        // Any method other than exactly "POST" is sent as GET.
        boolean post = "POST".equals(method);
        HttpsURLConnection http = (HttpsURLConnection) new URL(CLOUD + path).openConnection();
        try {
            http.setConnectTimeout(12000);
            http.setReadTimeout(30000);
            // With redirects off, a 3xx response is handled below like any other status.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setRequestMethod(post ? "POST" : "GET");
            http.setRequestProperty("Accept", "application/json");
            if (cloudToken != null && cloudToken.length() > 0) {
                http.setRequestProperty("Authorization", "Bearer " + cloudToken);
            }
            if (post) {
                // A null or empty body sends "{}". Fixed-length streaming declares the exact UTF-8
                // byte count.
                byte[] bytes = (json == null || json.length() == 0 ? "{}" : json).getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                http.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = http.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = http.getResponseCode();
            // For status 400 and above the error stream is read so the server's JSON error body
            // still comes back. If that stream is null, the text stays empty.
            InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[16384];
                int n, total = 0;
                // Reads to end of stream. Past 16 MiB in total it throws rather than truncating,
                // which bounds memory.
                while ((n = in.read(tmp)) > 0) {
                    total += n;
                    if (total > 16 * 1024 * 1024) throw new IOException("Yanıt çok büyük.");
                    buf.write(tmp, 0, n);
                }
                in.close();
                text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject result;
            // A body that is not JSON, empty text included, becomes ok=false with a generic error.
            try { result = new JSONObject(text); }
            catch (Exception parse) {
                result = new JSONObject();
                result.put("ok", false);
                result.put("error", "Patron bağlantı hizmetine erişilemiyor. İnterneti ve hizmet erişimini kontrol edin.");
            }
            // status is always added, and a 4xx/5xx body claiming ok=true is forced to false so
            // callers can rely on ok.
            result.put("status", code);
            if (code >= 400 && result.optBoolean("ok")) result.put("ok", false);

            // Oturum anahtarı yalnızca bellekte tutulur ve yanıttan çıkarılır.
            if (result.optBoolean("ok") && ("/login".equals(path) || "/register".equals(path))) {
                String token = result.optString("token");
                // The token must be exactly 64 lowercase hex characters; otherwise this throws and
                // the stored token is left unchanged.
                if (!token.matches("[a-f0-9]{64}")) throw new IOException("Oturum anahtarı geçersiz.");
                cloudToken = token;
                result.remove("token");
            }
            // A 401 clears the token on any path, including login.
            if ("/logout".equals(path) || code == 401) cloudToken = "";
            return result;
        } finally {
            http.disconnect();
        }
    }
}
