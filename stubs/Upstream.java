// Stand-in for the upstream servers, on 127.0.0.1:443 (stubs/hosts and the keystore the build
// makes point the code's own URLs here): DNS over HTTPS for cloudflare-dns.com and
// dns.adguard-dns.com, answered from stubs/zone, and the membership service of nulo.app, which
// always answers that this install is not a member.
package stubs;

import app.nulo.preview.DnsPacket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Upstream {
    private static HttpsServer server;
    /** What answers each path; a test may swap in its own. */
    public static volatile HttpHandler dns = Upstream::answer,
            membership = exchange -> send(exchange, "application/json", "{\"active\": false}".getBytes(StandardCharsets.UTF_8));

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509"); factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/dns-query", exchange -> dns.handle(exchange));
        server.createContext("/membership", exchange -> membership.handle(exchange));
        server.start();
    }

    /** Answers a POSTed DNS query: an A record for a name in stubs/zone, NXDOMAIN otherwise. */
    private static void answer(HttpExchange exchange) throws IOException {
        byte[] query = exchange.getRequestBody().readAllBytes();
        String host = DnsPacket.name(query), address = null;
        for (String line : Files.readAllLines(Paths.get("stubs/zone"))) if (line.startsWith(host + " ")) address = line.substring(host.length() + 1);
        System.out.println(exchange.getRequestHeaders().getFirst("Host") + " asked for " + host);
        // The header and question, as a response with no records, rcode 3 (NXDOMAIN) or 0.
        byte[] header = DnsPacket.negative(query, address == null ? 3 : 0);
        ByteBuffer answer = ByteBuffer.allocate(header.length + 16).put(header);
        if (address != null) {
            answer.putShort(6, (short) 1).putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4);
            for (String part : address.split("\\.")) answer.put((byte) Integer.parseInt(part));
        }
        send(exchange, "application/dns-message", Arrays.copyOf(answer.array(), answer.position()));
    }

    public static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
