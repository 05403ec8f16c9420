/*
 * Tests Ipv4Fragments on a UDP DNS packet cut into 36-byte pieces, each a 20-byte header plus 16
 * payload bytes, giving four fragments. Every test gets a fresh instance, whose held datagrams
 * carry over between accept calls.
 */
package app.nulo.preview;

import static org.junit.Assert.*;
import static stubs.Start.query;
import static stubs.Start.udp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Ipv4FragmentsTest {
    private final Ipv4Fragments fragments = new Ipv4Fragments();
    private final byte[] packet = udp(query("the-fragments.example.com"));
    private final List<byte[]> parts = Ipv4Fragments.split(packet, 36);

    /**
     * Sums the header's ten 16-bit words, folds once, and expects 0xFFFF when the checksum is
     * valid.
     */
    private static void valid(byte[] header) {
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += DnsPacket.u16(header, i);
        assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >> 16));
    }

    private void rejects(byte[] fragment) { assertThrows(IllegalArgumentException.class, () -> fragments.accept(fragment)); }

    @Test public void splitSetsOffsetsAndMoreFragments() {
        // A packet that already fits comes back alone and unchanged.
        assertEquals(List.of(packet), Ipv4Fragments.split(packet, packet.length));
        assertEquals(4, parts.size());
        for (int i = 0; i < 4; i++) {
            byte[] part = parts.get(i);
            assertEquals(i < 3 ? 36 : 20 + packet.length - 20 - 48, part.length);
            // The offset field counts 8-byte units: 0, 2, 4, 6 for payload offsets 0 to 48.
            // 0x2000, More Fragments, is set on all but the last piece.
            assertEquals((i < 3 ? 0x2000 : 0) | i * 2, DnsPacket.u16(part, 6));
            assertEquals(DnsPacket.u16(parts.get(0), 4), DnsPacket.u16(part, 4));
            valid(part);
        }
    }

    @Test public void acceptReassemblesInAnyOrderWithAgreeingOverlaps() {
        // An unfragmented packet is returned at once, cut to its total length.
        assertEquals(packet.length, fragments.accept(Arrays.copyOf(packet, packet.length + 5)).length);
        assertNull(fragments.accept(parts.get(3)));
        assertNull(fragments.accept(parts.get(0)));
        assertNull(fragments.accept(parts.get(2)));
        // A repeated fragment is ignored; the one that completes the datagram returns it with
        // fragment fields cleared.
        assertNull(fragments.accept(parts.get(0)));
        byte[] whole = fragments.accept(parts.get(1));
        valid(whole);
        assertEquals(0, DnsPacket.u16(whole, 6));
        // The rebuilt packet differs from the original only in id and checksum.
        whole[4] = whole[5] = whole[10] = whole[11] = 0;
        assertArrayEquals(packet, whole);
    }

    @Test public void acceptDropsConflictingDatagrams() {
        fragments.accept(parts.get(1));
        byte[] conflict = parts.get(1).clone();
        // Byte 30 is payload byte 10 of fragment 1. Changing it conflicts with the held copy, so
        // the whole datagram is dropped and 0, 2 and 3 no longer complete it.
        conflict[30] ^= 1;
        rejects(conflict);
        fragments.accept(parts.get(0)); fragments.accept(parts.get(2));
        assertNull(fragments.accept(parts.get(3)));
        byte[] shorter = parts.get(3).clone();
        // A last fragment one byte shorter than the held one conflicts. A total of 35 leaves 15
        // payload bytes, not a multiple of 8, on a fragment with more to follow.
        DnsPacket.put16(shorter, 2, shorter.length - 1);
        rejects(shorter);
        byte[] uneven = parts.get(0).clone();
        DnsPacket.put16(uneven, 2, 35);
        rejects(uneven);
    }

    @Test public void acceptKeepsAtMost32Datagrams() {
        // 32 different ids are held; a fragment of a 33rd datagram is refused.
        for (int id = 0; id < 32; id++) {
            byte[] part = parts.get(0).clone();
            DnsPacket.put16(part, 4, id);
            assertNull(fragments.accept(part));
        }
        byte[] another = parts.get(1).clone();
        DnsPacket.put16(another, 4, 40000);
        rejects(another);
    }
}
