/*
 * Turns incoming IPv4 packets into whole datagrams and splits outgoing ones to fit the MTU. accept
 * passes unfragmented packets straight through. Other packets are collected per source,
 * destination, identification and protocol, and the datagram is returned once the first fragment,
 * the last fragment and every byte between have arrived. At most 32 datagrams are pending at once.
 * An entry expires 10 seconds after creation, and conflicting overlaps or ends discard it.
 */
package app.nulo.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bounded, overlap-checked IPv4 fragment reassembly for DNS packets seen by the VPN reader. */
public final class Ipv4Fragments {
    private final Map<String, Parts> pending = new HashMap<>();

    public synchronized byte[] accept(byte[] p) {
        if (p.length < 20 || (p[0] & 240) != 64) throw new IllegalArgumentException("IPv4 requerido");
        // The offset is in 8-byte units: a field of 0x2003 means more fragments follow, at offset
        // 24.
        int ihl = (p[0] & 15) * 4, total = DnsPacket.u16(p, 2), field = DnsPacket.u16(p, 6), offset = (field & 0x1FFF) * 8;
        boolean more = (field & 0x2000) != 0;
        if (ihl < 20 || ihl > total || total > p.length) {
            throw new IllegalArgumentException("IPv4 truncado");
        }
        // With neither MF nor an offset, the packet is a whole datagram, trimmed of any padding
        // past its total length.
        if ((field & 0x3FFF) == 0) return Arrays.copyOf(p, total);
        // 65515 is 65535 minus a minimal header, and it bounds every index into the data buffer.
        // Only the last fragment may have a length that is not a multiple of 8.
        if (total - ihl == 0 || (more && (total - ihl) % 8 != 0) || offset + total - ihl > 65515) {
            throw new IllegalArgumentException("Fragmento inválido");
        }
        long now = System.currentTimeMillis();
        // Expiry runs only when a fragment arrives, and it counts from an entry's creation.
        pending.entrySet().removeIf(entry -> now - entry.getValue().at > 10_000);
        String key = Arrays.toString(Arrays.copyOfRange(p, 12, 20)) + ":" + DnsPacket.u16(p, 4) + ":" + p[9];
        Parts parts = pending.get(key);
        if (parts == null) {
            if (pending.size() >= 32) throw new IllegalArgumentException("Límite de fragmentos");
            parts = new Parts(); pending.put(key, parts);
        }
        // The first fragment's header, options included, becomes the reassembled header.
        if (offset == 0) parts.header = Arrays.copyOf(p, ihl);
        if (!more) {
            if (parts.end >= 0 && parts.end != offset + total - ihl) { pending.remove(key); throw new IllegalArgumentException("Final ambiguo"); }
            parts.end = offset + total - ihl;
        }
        for (int i = 0; i < total - ihl; i++) {
            // Overlaps are accepted only where the bytes agree.
            if (parts.seen.get(offset + i) && parts.data[offset + i] != p[ihl + i]) {
                pending.remove(key);
                throw new IllegalArgumentException("Fragmentos solapados");
            }
            parts.data[offset + i] = p[ihl + i];
            parts.seen.set(offset + i);
        }
        // Waits for the first and last fragments and for no gap before end.
        if (parts.header == null || parts.end < 0 || parts.seen.nextClearBit(0) < parts.end) return null;
        if (parts.header.length + parts.end > 65535) {
            pending.remove(key);
            throw new IllegalArgumentException("Datagrama demasiado grande");
        }
        byte[] out = Arrays.copyOf(parts.header, parts.header.length + parts.end);
        System.arraycopy(parts.data, 0, out, parts.header.length, parts.end);
        // Total length, flags and offset are rewritten, and the checksum is recomputed over the
        // header.
        DnsPacket.put16(out, 2, out.length); DnsPacket.put16(out, 6, 0); DnsPacket.put16(out, 10, 0);
        int sum = 0;
        for (int i = 0; i < parts.header.length; i += 2) sum += DnsPacket.u16(out, i);
        while ((sum >>> 16) != 0) sum = (sum & 65535) + (sum >>> 16);
        DnsPacket.put16(out, 10, ~sum); pending.remove(key); return out;
    }

    public static List<byte[]> split(byte[] p, int mtu) {
        if (p.length <= mtu) return Collections.singletonList(p);
        // Payload per fragment is rounded down to a multiple of 8. With mtu 1500 and a 20-byte
        // header, a 3028-byte packet becomes 1480, 1480 and 48 payload bytes, at offset fields 0,
        // 185 and 370, with MF set on the first two.
        int ihl = (p[0] & 15) * 4, each = (mtu - ihl) / 8 * 8;
        if (each < 8) throw new IllegalArgumentException();
        ArrayList<byte[]> out = new ArrayList<>();
        // All fragments share one identification, the low 16 bits of nanoTime.
        int id = (int) System.nanoTime();
        for (int start = ihl; start < p.length; start += each) {
            int bytes = Math.min(each, p.length - start);
            byte[] fragment = Arrays.copyOf(p, ihl + bytes);
            System.arraycopy(p, start, fragment, ihl, bytes);
            DnsPacket.put16(fragment, 2, fragment.length); DnsPacket.put16(fragment, 4, id);
            DnsPacket.put16(fragment, 6, ((start - ihl) / 8) | (start + bytes < p.length ? 0x2000 : 0));
            DnsPacket.put16(fragment, 10, 0); int sum = 0;
            for (int i = 0; i < ihl; i += 2) sum += DnsPacket.u16(fragment, i);
            while ((sum >>> 16) != 0) sum = (sum & 65535) + (sum >>> 16);
            DnsPacket.put16(fragment, 10, ~sum); out.add(fragment);
        }
        return out;
    }
    /**
     * data and seen cover every possible payload offset; end stays -1 until the last fragment
     * arrives.
     */
    private static class Parts { byte[] header; byte[] data = new byte[65515];
        BitSet seen = new BitSet(65515); int end = -1; long at = System.currentTimeMillis(); }
}
