/*
 * Drives TcpDns with hand-built IPv4/TCP segments. TcpDns.packet(template, seq, ack, flags,
 * payload) makes a client segment, accept() takes it, and every segment TcpDns emits is appended
 * to sent. The resolver returns the answer field, so a test can swap it, and throws for a name
 * whose first character is 'x'. In emitted segments, byte 24 starts seq, 28 ack, 33 holds the
 * flags, and 45 holds the DNS rcode nibble, after 40 header bytes and a 2-byte length.
 */
package app.nulo.preview;

import static org.junit.Assert.*;
import static stubs.Start.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TcpDnsTest {
    private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    private final List<byte[]> sent = new ArrayList<>();
    private byte[] answer = DnsPacket.negative(query("example.com"), 0);
    /**
     * q[13] is the first character after the first label's length byte.
     */
    private final TcpDns tcp = new TcpDns(q -> { if (q[13] == 'x') throw new Exception(); return answer; }, sent::add);

    /** The server's end of a flow from 10.111.0.1:port, which TcpDns.packet swaps into the client's. */
    static byte[] template(int port) {
        byte[] t = new byte[40];
        // 0x45 is IPv4 with a 20-byte header; 5 << 4 is a TCP data offset of five words, 20 bytes.
        t[0] = 0x45; t[32] = 5 << 4;
        System.arraycopy(new byte[] {10, 111, 0, 2, 10, 111, 0, 1, 0, 53, (byte) (port >> 8), (byte) port}, 0, t, 12, 12);
        return t;
    }

    /**
     * Reads a big-endian 32-bit number as two 16-bit halves.
     */
    static int seq(byte[] p, int at) { return DnsPacket.u16(p, at) << 16 | DnsPacket.u16(p, at + 2); }

    private byte[] last() { return sent.get(sent.size() - 1); }

    /** Opens a flow; returns the next sequence number the server expects acknowledged. */
    private int open(byte[] t) throws Exception {
        tcp.accept(TcpDns.packet(t, 100, 0, SYN, new byte[0]));
        // The client's ISN is 100, so its data starts at 101; the server's next byte is its ISN +
        // 1.
        int server = seq(last(), 24) + 1;
        tcp.accept(TcpDns.packet(t, 101, server, ACK, new byte[0]));
        return server;
    }

    /**
     * Each query gets a 2-byte big-endian length prefix, as DNS over TCP needs.
     */
    static byte[] frame(byte[]... queries) {
        byte[] out = new byte[0];
        for (byte[] q : queries) {
            int at = out.length;
            out = Arrays.copyOf(out, at + 2 + q.length);
            DnsPacket.put16(out, at, q.length); System.arraycopy(q, 0, out, at + 2, q.length);
        }
        return out;
    }

    @Test public void retransmitsAfterOneSecondOnTheTick() throws Exception {
        tcp.accept(TcpDns.packet(template(5000), 100, 0, SYN, new byte[0]));
        // A tick within the first second sends nothing; after 1.1 s the SYN|ACK is sent again
        // unchanged. A repeated SYN gets that same segment.
        tcp.tick();
        assertEquals(1, sent.size());
        Thread.sleep(1100);
        tcp.tick();
        assertEquals(2, sent.size());
        assertArrayEquals(sent.get(0), sent.get(1));
        tcp.accept(TcpDns.packet(template(5000), 100, 0, SYN, new byte[0]));
        assertArrayEquals(sent.get(0), last());
    }

    @Test public void framesQueriesAndSlicesAnswers() throws Exception {
        byte[] t = template(5001), data = frame(query("a.example.com"), query("x.example.com"), query("b.example.com"));
        int server = open(t);
        // Each query is 31 bytes, 33 framed, so the first 40 bytes hold a whole and 7 bytes of x.
        // Three segments so far: the SYN|ACK, an ACK and a's answer.
        tcp.accept(TcpDns.packet(t, 101, server, PSH | ACK, Arrays.copyOf(data, 40)));
        assertEquals(3, sent.size());
        tcp.accept(TcpDns.packet(t, 141, server, PSH | ACK, Arrays.copyOfRange(data, 40, data.length)));
        assertEquals(6, sent.size());
        // The resolver's failure on x answers SERVFAIL; b is answered after it.
        assertEquals(2, sent.get(4)[45] & 15);
        assertEquals(0, sent.get(5)[45] & 15);
        answer = Arrays.copyOf(answer, 3000);
        int before = sent.size();
        tcp.accept(TcpDns.packet(t, 101 + data.length, server, PSH | ACK, frame(query("c.example.com"))));
        // A 3000-byte answer, 3002 framed, goes out after a bare 40-byte ACK as 1200 + 1200 + 602
        // payload bytes, each plus 40 header bytes.
        assertEquals(List.of(40, 1240, 1240, 642), sent.subList(before, sent.size()).stream().map(p -> p.length).toList());
        tcp.accept(TcpDns.packet(t, 5000, server, PSH | ACK, frame(query("d.example.com"))));
        // A segment at the wrong sequence is not taken; the reply still acknowledges 101 +
        // data.length + 33, the end of c's frame.
        assertEquals(101 + data.length + 33, seq(last(), 28));
    }

    @Test public void resetsEndFlowsAndLimitsHoldThem() throws Exception {
        byte[] t = template(5002);
        int server = open(t);
        tcp.accept(TcpDns.packet(t, 101, server, PSH | ACK, new byte[] {0, 16}));
        // The 2-byte message {0, 16} is answered with RST|ACK.
        assertEquals(RST | ACK, last()[33]);
        int count = sent.size();
        tcp.accept(TcpDns.packet(t, 103, server, PSH | ACK, frame(query("example.com"))));
        open(template(5003));
        tcp.accept(TcpDns.packet(template(5003), 101, 0, RST, new byte[0]));
        tcp.accept(TcpDns.packet(template(5003), 101, server, PSH | ACK, frame(query("example.com"))));
        // After the reset, and after the client's RST on port 5003, data on either flow gets no
        // reply; count + 1 is 5003's SYN|ACK.
        assertEquals(count + 1, sent.size());
        for (int port = 6000; port < 6063; port++) tcp.accept(TcpDns.packet(template(port), 100, 0, SYN, new byte[0]));
        tcp.accept(TcpDns.packet(template(7000), 100, 0, SYN, new byte[0]));
        // 63 SYNs from ports 6000 to 6062, then one from 7000, each get exactly one segment back.
        assertEquals(count + 65, sent.size());
    }
}
