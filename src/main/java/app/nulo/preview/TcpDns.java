/*
 * Answers DNS over TCP on port 53 by working directly on raw IPv4 packets. accept checks each
 * inbound packet and keeps one Flow per client address pair and source port. It runs the
 * handshake, joins two-byte length-prefixed queries and passes each one to the Resolver. Replies
 * go out through emit, transmit and packet to the Sender. accept and tick share the flow map, and
 * every change to a Flow happens while holding its monitor. tick must be called regularly to
 * resend unacknowledged segments and to drop idle or stalled flows.
 */
package app.nulo.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DNS sobre TCP/53: solo acepta segmentos dirigidos al puerto 53, extrae cada
 * consulta con prefijo de longitud y la pasa al resolver; las respuestas se
 * devuelven como paquetes IPv4/TCP construidos a partir del paquete recibido.
 */
public final class TcpDns {
    public interface Resolver { byte[] resolve(byte[] udpQuery) throws Exception; }
    public interface Sender { void send(byte[] ipPacket) throws IOException; }

    /**
     * These are the bit values of the TCP flags byte, which sits 13 bytes into the TCP header.
     */
    private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    /**
     * template keeps the client's IP and TCP headers so replies can be addressed back to it. next
     * is our next sequence number and receive is the next client byte we expect. ready becomes
     * true once the handshake ACK arrives, and fin once our FIN is queued. pending holds the
     * unacknowledged segments in the order they were sent.
     */
    private static final class Flow {
        byte[] template; int next, receive; boolean ready, fin; long seen;
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        Deque<Segment> pending = new ArrayDeque<>();
    }
    private static final class Segment {
        int seq, end, flags; byte[] data; long at; int attempts;
        /**
         * SYN and FIN each take one sequence number. For example, seq 100 with 5 bytes and FIN
         * gives end 106.
         */
        Segment(int seq, int flags, byte[] data) { this.seq = seq; this.flags = flags; this.data = data; this.end = seq + data.length + ((flags & (SYN|FIN)) != 0 ? 1 : 0); }
    }
    private final Map<String, Flow> flows = new ConcurrentHashMap<String,Flow>();
    private final Resolver resolver; private final Sender sender; private final SecureRandom random = new SecureRandom();

    public TcpDns(Resolver resolver, Sender sender) { this.resolver = resolver; this.sender = sender; }

    public void accept(byte[] p) throws Exception {
        // The IHL nibble counts 32-bit words, so a first byte of 0x45 gives 20 header bytes.
        int ih = (p[0] & 0xf) * 4, total = DnsPacket.u16(p,2);
        // The 0x3fff mask rejects the more-fragments bit and any fragment offset, but still allows
        // the don't-fragment bit.
        if (p.length < 40 || ih < 20 || total > p.length || ih + 20 > total || p[9] != 6 || DnsPacket.u16(p,ih+2) != 53 || (DnsPacket.u16(p,6) & 0x3fff) != 0) throw new IllegalArgumentException("TCP inválido");
        int th = ((p[ih+12] & 0xff) >>> 4) * 4; if (th < 20 || th + ih > total) throw new IllegalArgumentException("Cabecera TCP inválida");
        // The destination port is always 53 here, so the client's source port is enough to tell
        // connections apart.
        String key = Arrays.toString(Arrays.copyOfRange(p,12,20)) + ":" + DnsPacket.u16(p,ih);
        int flags = p[ih+13] & 0xff, seq = readInt32(p,ih+4), ack = readInt32(p,ih+8);
        byte[] data = Arrays.copyOfRange(p, ih+th, total);
        if ((flags & RST) != 0) { flows.remove(key); return; }
        Flow f = flows.get(key);
        if ((flags & SYN) != 0) {
            if (f == null) {
                // Once 64 flows exist, new SYNs are ignored without any reply.
                if (flows.size() >= 64) return;
                f = new Flow(); f.template = Arrays.copyOf(p, ih+th); f.receive = seq + 1; f.next = random.nextInt(); f.seen = System.currentTimeMillis();
                // putIfAbsent settles concurrent SYNs for the same key, and the losing caller uses
                // the flow that already exists.
                Flow old = flows.putIfAbsent(key, f); f = old == null ? f : old;
                if (old == null) synchronized (f) { emit(f, SYN|ACK, new byte[0], true); return; }
            }
            // A repeated SYN that arrives before the handshake finishes resends the queued
            // SYN-ACK.
            synchronized(f) { if (!f.ready && !f.pending.isEmpty()) transmit(f, f.pending.peek()); }
            return;
        }
        if (f == null) return;
        synchronized (f) {
            f.seen = System.currentTimeMillis();
            if ((flags & ACK) != 0) {
                // Signed subtraction copes with sequence wraparound. An ack beyond anything we
                // have sent is dropped.
                if (ack - f.next > 0) return;
                while (!f.pending.isEmpty() && ack - f.pending.peek().end >= 0) f.pending.remove();
                // This only holds once the client has acknowledged everything sent so far, which
                // before any data is just the SYN-ACK.
                if (!f.ready && ack == f.next) f.ready = true;
                // After our FIN, the flow is forgotten as soon as nothing remains unacknowledged.
                if (f.fin && f.pending.isEmpty()) { flows.remove(key); return; }
            }
            if (!f.ready) return;
            if (data.length > 0) {
                // Out-of-order data is not buffered. The reply is a duplicate ACK that repeats the
                // current receive.
                if (seq != f.receive) { emit(f, ACK, new byte[0], false); return; }
                if (f.input.size() + data.length > 131074) { emit(f, RST|ACK, new byte[0], false); flows.remove(key); return; }
                f.receive += data.length; f.input.write(data); emit(f, ACK, new byte[0], false);
                byte[] b = f.input.toByteArray(); int off = 0;
                while (off + 2 <= b.length) {
                    // A declared length outside 17 to 4096 resets the connection.
                    int n = DnsPacket.u16(b,off); if (n < 17 || n > 4096) { emit(f,RST|ACK,new byte[0],false); flows.remove(key); return; }
                    // An incomplete message waits for more data, and its bytes survive through the
                    // buffer reset below.
                    if (off + 2 + n > b.length) break;
                    byte[] query = Arrays.copyOfRange(b, off+2, off+2+n), answer;
                    // Any failure in checking or resolving is answered with
                    // DnsPacket.negative(query, 2). If even that fails, the connection is reset.
                    try { DnsPacket.end(query); answer = resolver.resolve(query); } catch (Exception e) { try { answer = DnsPacket.negative(query, 2); } catch (Exception ignored) { emit(f,RST|ACK,new byte[0],false); flows.remove(key); return; } }
                    if (answer.length > 65535) answer = DnsPacket.negative(query, 2);
                    byte[] framed = new byte[answer.length+2]; DnsPacket.put16(framed,0,answer.length); System.arraycopy(answer,0,framed,2,answer.length);
                    // The framed answer is split into queued 1200-byte segments. For example, 3000
                    // bytes go out as 1200, 1200 and 600.
                    for (int o = 0; o < framed.length; o += 1200) {
                        if (f.pending.size() > 128) { emit(f,RST|ACK,new byte[0],false); flows.remove(key); return; }
                        emit(f, PSH|ACK, Arrays.copyOfRange(framed,o,Math.min(o+1200,framed.length)), true);
                    }
                    off += 2+n;
                }
                // Only the bytes after the last complete message are kept for the next call.
                f.input.reset(); f.input.write(b, off, b.length-off);
            }
            // A FIN is only accepted right after all in-order data. It takes one sequence number,
            // and our own FIN is sent only once.
            if ((flags & FIN) != 0 && seq + data.length == f.receive) { f.receive++; emit(f, ACK, new byte[0], false); if (!f.fin) { f.fin = true; emit(f, FIN|ACK, new byte[0], true); } }
        }
    }

    public void tick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Flow> e : flows.entrySet()) {
            Flow f = e.getValue();
            synchronized (f) {
                // Removing entries while iterating is allowed because ConcurrentHashMap iterators
                // are weakly consistent.
                if (now - f.seen > 60000) { flows.remove(e.getKey()); continue; }
                for (Segment s : f.pending) {
                    // attempts is at least 1 after the first send, so the waits are 1000, 2000,
                    // 4000 and then 8000 ms.
                    long delay = Math.min(8000, 1000L << Math.min(s.attempts - 1, 3));
                    if (now - s.at < delay) continue;
                    // The flow is dropped after a segment has been sent five times.
                    if (s.attempts >= 5) { flows.remove(e.getKey()); break; }
                    try { transmit(f, s); } catch (IOException ignored) { flows.remove(e.getKey()); break; }
                }
            }
        }
    }

    private void emit(Flow f, int flags, byte[] data, boolean retransmit) throws IOException {
        // Only segments with retransmit set are queued for retransmission and advance next; pure
        // ACKs reuse next without taking sequence space.
        Segment s = new Segment(f.next, flags, data); if (retransmit) { f.pending.add(s); f.next = s.end; } transmit(f, s);
    }
    private void transmit(Flow f, Segment s) throws IOException {
        // The ack field always carries the current receive, so a resent segment also acknowledges
        // newer data.
        byte[] pkt = packet(f.template, s.seq, f.receive, s.flags, s.data); s.at = System.currentTimeMillis(); s.attempts++;
        sender.send(pkt);
    }

    public static byte[] packet(byte[] t, int seq, int ack, int flags, byte[] data) {
        // The reply always uses 20-byte IP and TCP headers with no options. ih is only used to
        // find the ports in the template.
        int ih = (t[0] & 0xf) * 4, th = 20, total = 20 + th + data.length; byte[] p = new byte[total];
        p[0] = 0x45; DnsPacket.put16(p,2,total); p[8] = 64; p[9] = 6; System.arraycopy(t,16,p,12,4); System.arraycopy(t,12,p,16,4);
        // The ports are swapped from the template, the data offset is 5 words and the window is
        // fixed at 65535.
        DnsPacket.put16(p,20,DnsPacket.u16(t,ih+2)); DnsPacket.put16(p,22,DnsPacket.u16(t,ih)); writeInt32(p,24,seq); writeInt32(p,28,ack); p[32] = 5 << 4; p[33] = (byte)flags; DnsPacket.put16(p,34,65535);
        // The array is freshly allocated, so both checksum fields are still zero when they are
        // summed.
        System.arraycopy(data,0,p,40,data.length); DnsPacket.put16(p,10,checksum(p,0,20,0));
        // Pseudocabecera: longitud TCP + protocolo 6 + direcciones IP
        int sum = total - 20 + 6; for (int i = 12; i < 20; i += 2) sum += DnsPacket.u16(p,i); DnsPacket.put16(p,36,checksum(p,20,total,sum));
        return p;
    }
    private static int checksum(byte[] b, int off, int len, int sum) {
        // len is an end index, not a count, and a final odd byte is padded with zero.
        for (int i = off; i < len; i += 2) sum += ((b[i] & 0xff) << 8) | (i+1 < len ? b[i+1] & 0xff : 0);
        while (sum >>> 16 != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return (~sum) & 0xffff;
    }
    private static void writeInt32(byte[] b, int off, int value) {
        b[off] = (byte)(value >>> 24); b[off+1] = (byte)(value >>> 16); b[off+2] = (byte)(value >>> 8); b[off+3] = (byte)value;
    }
    private static int readInt32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off+1] & 0xff) << 16) | ((b[off+2] & 0xff) << 8) | (b[off+3] & 0xff);
    }

    /**
     * Forgets all flows without sending anything to the clients.
     */
    public void close() { flows.clear(); }
}
