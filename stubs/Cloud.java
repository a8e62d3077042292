// Stand-in for the owner's cloud (Net.cloud): an HTTPS server with register, login, logout
// and, for any other path, an echo that needs a Bearer token.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class Cloud implements Closeable {
    public final int port;
    private final Map<String, String> users = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public Cloud(int port, String keystore) throws Exception {
        // Made once and kept: callers trust this file as their trust store.
        if (!new File(keystore).exists()) {
            new File(keystore).getAbsoluteFile().getParentFile().mkdirs();
            var p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore,
                "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        char[] pass = "changeit".toCharArray();
        var kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(new File(keystore), pass), pass);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();   // the real one if 0 was asked for
    }

    public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        // Any prefix: the last path segment decides, e.g. /api/patron/login -> login.
        String path = x.getRequestURI().getPath(), last = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (last.equals("register") || last.equals("login")) {
            String user = Till.field(body, "username"), password = Till.field(body, "password");
            boolean given = user != null && password != null;
            if (given && last.equals("register") && users.putIfAbsent(user, password) != null) {
                send(x, 409, "{\"ok\":false,\"error\":\"Kullanıcı zaten var.\"}");
            } else if (!given || !password.equals(users.get(user))) {
                send(x, 401, "{\"ok\":false,\"error\":\"Kullanıcı adı veya şifre yanlış.\"}");
            } else {
                token = String.format("%064x", new BigInteger(256, new SecureRandom()));
                tokens.put(token, user);
                send(x, 200, "{\"ok\":true,\"token\":\"" + token + "\"}");
            }
        } else if (last.equals("logout")) {
            tokens.remove(token);
            send(x, 200, "{\"ok\":true}");
        } else if (!tokens.containsKey(token)) {
            send(x, 401, "{\"ok\":false,\"error\":\"Oturum gerekli.\"}");
        } else {
            send(x, 200, "{\"ok\":true,\"path\":\"" + x.getRequestURI() + "\",\"user\":\"" + tokens.get(token) + "\"}");
        }
    }

    static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (x) { x.getResponseBody().write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 1 ? args[1] : "target/cloud.p12";
        Cloud cloud = new Cloud(args.length > 0 ? Integer.parseInt(args[0]) : 48760, keystore);
        System.out.println("Cloud stub on https://localhost:" + cloud.port + "/ (keystore " + keystore + ")");
        Thread.currentThread().join();
    }
}
