/*
 * Tests DnsPacket's static helpers on queries and IPv4/UDP packets built by stubs.Start. end()
 * must accept only one plain question and return its length; matchesResponse, negative, extract
 * and reply are checked field by field. with() changes one byte of a copy, so each rejection tests
 * a single field.
 */
package app.nulo.preview;

import static org.junit.Assert.*;
import static stubs.Start.query;
import static stubs.Start.udp;

import java.util.Arrays;

import org.junit.Test;

public class DnsPacketTest {
    private static void rejects(byte[] dns) { assertThrows(IllegalArgumentException.class, () -> DnsPacket.end(dns)); }

    private static byte[] with(byte[] data, int at, int value) { byte[] copy = data.clone(); copy[at] = (byte) value; return copy; }

    @Test public void endAcceptsOneUncompressedQuestionOnly() {
        byte[] q = query("a_b-*.Example.com");
        // Bytes after the question are not counted: end() still returns the bare query's length.
        assertEquals(q.length, DnsPacket.end(Arrays.copyOf(q, q.length + 11)));
        assertEquals("a_b-*.example.com", DnsPacket.name(q));
        // Byte 2 is the first flags byte. 0x81 sets QR, which marks a response, and 0x08 sets an
        // opcode bit; both are refused.
        rejects(with(q, 2, 0x81));
        rejects(with(q, 2, 0x08));
        // Byte 5 makes the question count 2. The last byte makes the class 3. Byte 13, the first
        // name character, becomes a space.
        rejects(with(q, 5, 2));
        rejects(with(q, q.length - 1, 3));
        rejects(with(q, 13, ' '));
        rejects(Arrays.copyOf(q, q.length - 1));
        // A root name (byte 12 is 0) with type and class 1 is refused.
        rejects(new byte[] {0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1});
        // A compression pointer, 0xC0 to offset 12, is refused in place of a name.
        rejects(new byte[] {0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, (byte) 0xC0, 12, 0, 1, 0, 1});
        String label = "a".repeat(63);
        // Four 63-byte labels encode to 4·64+1 = 257 bytes, over 255; 63, 63, 63 and 61 encode to
        // exactly 255 and pass.
        rejects(query(String.join(".", label, label, label, label)));
        DnsPacket.end(query(String.join(".", label, label, label, "a".repeat(61))));
    }

    @Test public void matchesResponseComparesIdFlagsAndQuestion() {
        // r is a reply to q with rcode 0. With 16 trailing bytes it must still match, and so must
        // a name whose case differs (byte 13 becomes 'E').
        byte[] q = query("example.com"), r = DnsPacket.negative(q, 0), answer = Arrays.copyOf(r, r.length + 16);
        assertTrue(DnsPacket.matchesResponse(q, answer));
        assertTrue(DnsPacket.matchesResponse(q, with(r, 13, 'E')));
        // Mismatches are: the query itself, a changed id byte, changed flags, a question count of
        // 0, type 28 in the type's low byte, a different name, and a reply cut by one byte.
        assertFalse(DnsPacket.matchesResponse(q, q));
        assertFalse(DnsPacket.matchesResponse(q, with(r, 1, 0x35)));
        assertFalse(DnsPacket.matchesResponse(q, with(r, 2, 0x88)));
        assertFalse(DnsPacket.matchesResponse(q, with(r, 5, 0)));
        assertFalse(DnsPacket.matchesResponse(q, with(r, r.length - 3, 28)));
        assertFalse(DnsPacket.matchesResponse(q, DnsPacket.negative(query("example.org"), 0)));
        assertFalse(DnsPacket.matchesResponse(q, Arrays.copyOf(r, r.length - 1)));
    }

    @Test public void negativeKeepsTheQuestionAndRdOnly() {
        byte[] q = query("example.com"), edns = Arrays.copyOf(q, q.length + 11);
        // Flags 0x07/0x30 set AA, TC, RD, AD and CD; byte 11 makes one additional record, held in
        // the 11 appended bytes.
        edns[2] = 0x07; edns[3] = 0x30; edns[11] = 1;
        byte[] r = DnsPacket.negative(edns, 3);
        // The reply drops the extra record: flags become 0x81 (QR and RD) and 0x83 (RA and rcode
        // 3), with counts 1, 0, 0, 0.
        assertEquals(q.length, r.length);
        assertEquals(0x81, r[2] & 0xFF);
        assertEquals(0x83, r[3] & 0xFF);
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(r, 4, 12));
    }

    @Test public void extractTakesUdpDnsToPort53AndReplySwapsTheEnds() {
        byte[] q = query("example.com"), p = udp(q);
        // The given length is 4 over the packet, but the payload still comes out exact.
        assertArrayEquals(q, DnsPacket.extract(Arrays.copyOf(p, p.length + 4), p.length + 4));
        // Offsets: 23 is the low byte of the UDP destination port (54), 6 sets More Fragments, 25
        // makes the UDP length one over its real value, and 0 makes version 6.
        assertThrows(IllegalArgumentException.class, () -> DnsPacket.extract(with(p, 23, 54), p.length));
        assertThrows(IllegalArgumentException.class, () -> DnsPacket.extract(with(p, 6, 0x20), p.length));
        assertThrows(IllegalArgumentException.class, () -> DnsPacket.extract(with(p, 25, p.length - 19), p.length));
        assertThrows(IllegalArgumentException.class, () -> DnsPacket.extract(with(p, 0, 0x65), p.length));
        byte[] reply = DnsPacket.reply(p, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {10, 111, 0, 2, 10, 111, 0, 1, 0, 53, (byte) 0x9c, 0x40, 0, 11}, Arrays.copyOfRange(reply, 12, 26));
        assertEquals(31, DnsPacket.u16(reply, 2));
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += DnsPacket.u16(reply, i);
        // A one's-complement sum over the 20-byte header, folded once, is 0xFFFF only when the
        // checksum is right.
        assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >> 16));
    }
}
