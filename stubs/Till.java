// Stand-in for the shop's till (POS station): a TLS 1.2 server speaking Net.send's frames
// (4-byte big-endian length + UTF-8 JSON; one request and one answer per connection). It listens
// on every address of its network and names host in its setup QR text.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Makes a throwaway self-signed RSA key with keytool, then serves TLS 1.2 on a daemon accept loop
 * with one daemon thread per connection. A setupPin request with the right PIN gets a new random
 * token. A callerId request with a known token adds its number to callerIds. Any other op with a
 * known token gets the request echoed back with its token blanked. Tokens are kept only in memory,
 * so they are lost when the process ends.
 */
public class Till implements Closeable {
    public final String host, fp, pin;
    public final int port;
    public final List<String> callerIds = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final SSLServerSocket server;

    public Till(String host, int port) throws Exception {
        Path file = Files.createTempFile("till", ".p12");
        Files.delete(file);   // keytool makes a fresh key and certificate in it
        var p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Till",
            "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "till-pass")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        char[] pass = "till-pass".toCharArray();
        var keys = KeyStore.getInstance(file.toFile(), pass);
        Files.delete(file);
        var kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        var ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port, 50);
        server.setEnabledProtocols(new String[] { "TLSv1.2" });
        this.host = host;
        this.port = server.getLocalPort();   // the real one if 0 was asked for
        // As Net.fingerprint: SHA-256 of the certificate's DER encoding.
        fp = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("mykey").getEncoded()));
        pin = String.format("%08d", new SecureRandom().nextInt(100_000_000));
        daemon(() -> {
            while (!server.isClosed()) {
                try { Socket s = server.accept(); daemon(() -> serve(s)); } catch (IOException ignored) {}
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    public String qr() {
        return "{\"host\":\"" + host + "\",\"port\":" + port + ",\"fp\":\"" + fp + "\",\"pin\":\"" + pin + "\"}";
    }

    public void close() throws IOException { server.close(); }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            int n = in.readInt();
            if (n < 2 || n > 1 << 25) return;
            byte[] data = new byte[n];
            in.readFully(data);
            byte[] out = answer(new String(data, UTF_8)).getBytes(UTF_8);
            s.getOutputStream().write(ByteBuffer.allocate(4 + out.length).putInt(out.length).put(out).array());
        } catch (Exception ignored) {}
    }

    String answer(String req) {
        String op = field(req, "op");
        if ("setupPin".equals(op)) {
            if (!pin.equals(field(req, "pin"))) return "{\"ok\":false,\"error\":\"Eşleştirme kodu yanlış.\"}";
            String token = String.format("%064x", new BigInteger(256, new SecureRandom()));
            tokens.add(token);
            return "{\"ok\":true,\"token\":\"" + token + "\",\"username\":\"kasa\",\"name\":\"Kasa 1\",\"businessName\":\"Test Market\"}";
        }
        if (!tokens.contains(field(req, "token"))) return "{\"ok\":false,\"error\":\"Oturum geçersiz. Yeniden eşleştirin.\"}";
        // Other ops are answered from the request itself, less its token.
        if (!"callerId".equals(op)) return "{\"ok\":true,\"op\":\"" + op + "\",\"echo\":"
            + req.replaceFirst("\"token\"\\s*:\\s*\"[^\"]*\"", "\"token\":\"\"") + "}";
        callerIds.add(field(req, "number"));
        return "{\"ok\":true}";
    }

    // "name":"value" or "name":number, else null. Values here never contain quotes.
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([-+.\\w]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    public static void main(String[] args) throws Exception {
        Till till = new Till(args.length > 0 ? args[0] : "192.168.77.2", args.length > 1 ? Integer.parseInt(args[1]) : 48750);
        System.out.println(till.qr());
        System.out.println("PIN: " + till.pin);
        Thread.currentThread().join();
    }
}
