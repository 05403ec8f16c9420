/*
 * Runs MainActivity and DnsVpnService together under Robolectric. Start.connect starts the
 * service, which gets a loopback tunnel from ShadowVpnServiceBuilder; ask, send and receive then
 * write IP packets into it and read the answers. Upstream serves the DNS-over-HTTPS and membership
 * endpoints locally. open() wraps the DNS handler to record each request's Host, so tests can see
 * which resolver a query reached, or that none was asked. DnsVpnService's counters are static, so
 * tests compare against values read before acting.
 */
package app.nulo.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.*;
import stubs.Start;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.ShadowVpnServiceBuilder;
import stubs.Upstream;

/** DnsVpnService as the app starts it, through the tunnel and upstream stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DnsVpnServiceTest {
    /**
     * The HTTP server calls the handler on its own threads while the test reads this list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * The handlers found at start, kept so tests can replace them freely and restore() can put
     * them back.
     */
    private HttpHandler dns, membership;
    private Activity activity;
    private ServiceController<DnsVpnService> service;

    @Before public void open() throws Exception {
        Upstream.start();
        dns = Upstream.dns; membership = Upstream.membership;
        Upstream.dns = exchange -> { asked.add(exchange.getRequestHeaders().getFirst("Host")); dns.handle(exchange); };
        // setup() runs onCreate, so the activity reads its config before any service starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void restore() {
        Upstream.dns = dns; Upstream.membership = membership;
        // Null when a test fails before connecting.
        if (service != null) service.destroy();
    }

    /**
     * ask returns the DNS payload; the low 4 bits of byte 3 are its rcode.
     */
    private int rcode(String name) throws Exception { return ask(udp(query(name)))[3] & 15; }

    /**
     * commit() writes synchronously, so the next query already sees the new config.
     */
    private void config(String json) { activity.getSharedPreferences("nulo", Context.MODE_PRIVATE).edit().putString("config", json).commit(); }

    @Test public void udpQueryIsAnsweredThroughCloudflareWithoutMembership() throws Exception {
        service = Start.connect(activity);
        long passed = DnsVpnService.passed.get();
        byte[] answer = ask(udp(query("example.com")));
        assertEquals(0, answer[3] & 15);
        assertEquals(1, DnsPacket.u16(answer, 6));
        // The last 4 bytes are the A record's address, from Upstream's answer.
        assertArrayEquals(new byte[] {93, (byte) 184, (byte) 215, 14}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));
        // Without a membership a listed name still resolves.
        assertEquals(0, rcode("doubleclick.net"));
        assertEquals(List.of("cloudflare-dns.com", "cloudflare-dns.com"), asked);
        assertEquals(passed + 2, DnsVpnService.passed.get());
        assertTrue(DnsVpnService.connected && DnsVpnService.lastSeen.get() > 0);
    }

    @Test public void membersGetListedNamesBlockedBySettings() throws Exception {
        // Only this test's membership endpoint answers active.
        Upstream.membership = exchange -> Upstream.send(exchange, "application/json", "{\"active\": true}".getBytes(StandardCharsets.UTF_8));
        service = Start.connect(activity);
        MembershipClient client = new MembershipClient(activity);
        // Polls up to 100 × 50 ms, about 5 s, for the stored membership answer to turn true.
        for (int i = 0; i < 100 && !client.canFilter(); i++) Thread.sleep(50);
        long blocked = DnsVpnService.blocked.get();
        // A listed name and its mixed-case subdomain get rcode 3 with no upstream request, and
        // each counts as blocked.
        assertEquals(3, rcode("doubleclick.net"));
        assertEquals(3, rcode("ads.DoubleClick.net"));
        assertEquals(blocked + 2, DnsVpnService.blocked.get());
        // An unlisted name is sent to dns.adguard-dns.com, whose answer here is rcode 3.
        assertEquals(3, rcode("nada.example"));
        assertEquals(List.of("dns.adguard-dns.com"), asked);
        // "click.net" in allow does not cover doubleclick.net, which stays blocked. In custom mode
        // the unlisted example.com goes to cloudflare-dns.com.
        config("{\"mode\":\"custom\",\"skip\":[],\"allow\":[\"click.net\"]}");
        assertEquals(3, rcode("doubleclick.net"));
        assertEquals(0, rcode("example.com"));
        config("{\"skip\":[],\"allow\":[\"doubleclick.net\"]}");
        assertEquals(0, rcode("doubleclick.net"));
        // Skipping "google-ads" unblocks doubleclick.net, but criteo.com stays blocked.
        config("{\"skip\":[\"google-ads\"],\"allow\":[]}");
        assertEquals(0, rcode("doubleclick.net"));
        assertEquals(3, rcode("criteo.com"));
        // Only nada.example reached the adguard host; locally blocked names made no request.
        assertEquals(List.of("dns.adguard-dns.com", "cloudflare-dns.com", "cloudflare-dns.com", "cloudflare-dns.com"), asked);
        // While "until" is in the future a paused config lets listed names through; once it has
        // passed they are blocked again, even with "on" false.
        config("{\"on\":false,\"until\":" + (System.currentTimeMillis() + 60_000) + ",\"skip\":[],\"allow\":[]}");
        assertEquals(0, rcode("doubleclick.net"));
        config("{\"on\":false,\"until\":" + (System.currentTimeMillis() - 1) + ",\"skip\":[],\"allow\":[]}");
        assertEquals(3, rcode("doubleclick.net"));
    }

    @Test public void tcpQueryIsAnsweredAndClosed() throws Exception {
        service = Start.connect(activity);
        byte[] template = TcpDnsTest.template(40001);
        send(TcpDns.packet(template, 1000, 0, 2, new byte[0]));
        byte[] synAck = receive();
        // Bytes 24 to 27 carry the server's sequence number and byte 33 its TCP flags. 0x12 is
        // SYN|ACK, acknowledging 1000 + 1.
        int server = TcpDnsTest.seq(synAck, 24) + 1;
        assertEquals(0x12, synAck[33]);
        assertEquals(1001, TcpDnsTest.seq(synAck, 28));
        send(TcpDns.packet(template, 1001, server, 16, new byte[0]));
        byte[] query = query("example.com"), framed = TcpDnsTest.frame(query);
        send(TcpDns.packet(template, 1001, server, 24, framed));
        // The data segment is first acknowledged alone (flag 16), then answered with PSH|ACK. That
        // answer carries a 2-byte length at 40 and the DNS message from 42.
        assertEquals(16, receive()[33]);
        byte[] answer = receive();
        assertEquals(24, answer[33]);
        assertEquals(answer.length - 42, DnsPacket.u16(answer, 40));
        assertTrue(DnsPacket.matchesResponse(query, Arrays.copyOfRange(answer, 42, answer.length)));
        // FIN|ACK (17) after the data, acknowledging server + (answer.length − 40), gets an ACK
        // and then the service's own FIN|ACK.
        send(TcpDns.packet(template, 1001 + framed.length, server + answer.length - 40, 17, new byte[0]));
        assertEquals(16, receive()[33]);
        assertEquals(17, receive()[33]);
    }

    @Test public void fragmentedQueryGetsAnAnswerSplitOverTheMtu() throws Exception {
        service = Start.connect(activity);
        // The answer copies the query and adds 100 16-byte A records. Each is a 0xC00C name
        // pointer, type 1, class 1, rdlength 4 and a zero address.
        Upstream.dns = exchange -> {
            byte[] query = exchange.getRequestBody().readAllBytes(), answer = Arrays.copyOf(query, query.length + 100 * 16);
            answer[2] |= (byte) 0x80; DnsPacket.put16(answer, 6, 100);
            for (int at = query.length; at < answer.length; at += 16) { DnsPacket.put16(answer, at, 0xC00C); answer[at + 3] = 1; answer[at + 5] = 1; answer[at + 11] = 4; }
            Upstream.send(exchange, "application/dns-message", answer);
        };
        // Fragments of 36 bytes carry 16 payload bytes each, so the service must reassemble them
        // before answering.
        for (byte[] fragment : Ipv4Fragments.split(udp(query("example.com")), 36)) send(fragment);
        Ipv4Fragments reassembly = new Ipv4Fragments();
        byte[] first = receive(), second = receive();
        assertEquals(1500, first.length);
        assertNull(reassembly.accept(first));
        byte[] answer = reassembly.accept(second);
        // 28 bytes of IP and UDP headers + a 29-byte query + 1600 bytes of records exceed the
        // 1500-byte MTU, so two fragments come back. Offset 34 is the answer count (28 + 6).
        assertEquals(28 + 29 + 1600, answer.length);
        assertEquals(100, DnsPacket.u16(answer, 34));
    }

    @Test public void failingUpstreamGetsServfail() throws Exception {
        service = Start.connect(activity);
        long errors = DnsVpnService.errors.get();
        // A 500 with no body must give SERVFAIL (rcode 2) and one more error.
        Upstream.dns = exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); };
        assertEquals(2, rcode("example.com"));
        assertEquals(errors + 1, DnsVpnService.errors.get());
    }

    @Test public void stopEndsTheServiceAndClosesTheTunnel() throws Exception {
        service = Start.connect(activity);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification opens MainActivity, and its first action sends STOP.
        assertEquals("Nulo · filtro DNS local", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("STOP", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());
        // Stopping closes the apps' end of the tunnel; onRevoke below must stop the service too.
        Start.disconnect(activity, service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(DnsVpnService.connected);
        assertTrue(ShadowVpnServiceBuilder.phone.isClosed());
        service = Start.connect(activity);
        service.get().onRevoke();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
