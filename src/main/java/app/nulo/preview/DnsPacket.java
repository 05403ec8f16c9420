/*
 * Validates single-question DNS queries and frames them in IPv4/UDP. extract pulls a port-53
 * payload from an unfragmented IPv4 packet, matchesResponse checks a resolver answer against its
 * query, negative builds an error reply from the query's header and question, and reply wraps a
 * payload in a packet back to the sender. end is the shared check that name, negative and extract
 * run first.
 */
package app.nulo.preview;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/** Validates DNS wire messages and extracts UDP DNS from IPv4 tunnel packets. */
public final class DnsPacket {
    /**
     * Reads a big-endian 16-bit value as 0..65535; put16 writes only the low 16 bits of value.
     */
    public static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Returns the offset just past QTYPE and QCLASS of the only question, or throws
     * IllegalArgumentException. Byte 2 masked with 0xF8 must be zero, so QR and opcode must mark a
     * standard query, and QDCOUNT must be 1. For the name a.b the zero label byte sits at 16, so
     * the result is 21.
     */
    public static int end(byte[] dns) {
        if (dns.length < 17 || dns.length > 4096
                || (dns[2] & 0xF8) != 0
                || u16(dns, 4) != 1) {
            throw new IllegalArgumentException("DNS inválido");
        }
        int offset = 12;
        int length = 0;
        while (true) {
            if (offset >= dns.length) {
                throw new IllegalArgumentException("DNS truncado");
            }
            int label = dns[offset++] & 0xFF;
            if (label == 0) {
                // QCLASS must be 1 (IN), and the root name, which has no labels, is refused.
                if (offset + 4 > dns.length || u16(dns, offset + 2) != 1 || length == 0) {
                    throw new IllegalArgumentException("DNS truncado");
                }
                return offset + 4;
            }
            // Lengths over 63 also refuse compression pointers, so only uncompressed names pass.
            if (label > 63 || offset + label > dns.length) {
                throw new IllegalArgumentException("DNS truncado");
            }
            length += label + 1;
            // Together with the closing zero byte, this keeps the encoded name within 255 bytes.
            if (length > 254) {
                throw new IllegalArgumentException("DNS truncado");
            }
            for (int i = offset; i < offset + label; i++) {
                int c = dns[i] & 0xFF;
                boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                        || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '*';
                if (!ok) throw new IllegalArgumentException("Etiqueta DNS");
            }
            offset += label;
        }
    }

    /**
     * end runs first so this walk cannot overrun; lowercasing lets names compare
     * case-insensitively.
     */
    public static String name(byte[] dns) {
        end(dns);
        StringBuilder out = new StringBuilder();
        for (int offset = 12; (dns[offset] & 0xFF) != 0;) {
            int label = dns[offset++] & 0xFF;
            if (out.length() > 0) out.append('.');
            out.append(new String(dns, offset, label, StandardCharsets.US_ASCII));
            offset += label;
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * True only for a response flagged QR, with the query's opcode and ID, one question of the
     * same encoded length, and an equal name (ignoring case), QTYPE and QCLASS. Any parse failure
     * gives false instead of an exception.
     */
    public static boolean matchesResponse(byte[] query, byte[] response) {
        try {
            int end = end(query);
            if (response.length < end || response.length > 65535
                    || (response[2] & 0x80) == 0
                    || (response[2] & 0x78) != (query[2] & 0x78)
                    || u16(response, 0) != u16(query, 0)
                    || u16(response, 4) != 1) {
                return false;
            }
            byte[] echoed = Arrays.copyOf(response, end);
            // Clearing QR lets end, which refuses responses, parse the echoed question.
            echoed[2] &= 0x7F;
            int answerEnd = end(echoed);
            return answerEnd == end
                    && name(echoed).equals(name(query))
                    && u16(echoed, answerEnd - 4) == u16(query, end - 4)
                    && u16(echoed, answerEnd - 2) == u16(query, end - 2);
        } catch (IllegalArgumentException | IndexOutOfBoundsException unused) {
            return false;
        }
    }

    /**
     * Keeps header and question, sets QR and RA, keeps the query's RD bit, puts rcode in the low
     * four bits and zeroes the answer, authority and additional counts.
     */
    public static byte[] negative(byte[] query, int rcode) {
        byte[] out = Arrays.copyOf(query, end(query));
        out[2] = (byte) (0x80 | (query[2] & 0x01));
        out[3] = (byte) (0x80 | rcode);
        Arrays.fill(out, 6, 12, (byte) 0);
        return out;
    }

    /**
     * The 0x3FFF mask refuses packets with MF set or a nonzero fragment offset, so reassembly must
     * come first.
     */
    public static byte[] extract(byte[] packet, int length) {
        if (length < 28 || ((packet[0] >> 4) & 15) != 4 || packet[9] != 17
                || (u16(packet, 6) & 0x3FFF) != 0) {
            throw new IllegalArgumentException("Solo DNS UDP sin fragmentar");
        }
        int ip = (packet[0] & 15) * 4, total = u16(packet, 2);
        if (ip < 20 || ip + 8 > length || total > length || total < ip + 8
                || u16(packet, ip + 2) != 53) {
            throw new IllegalArgumentException("UDP inválido");
        }
        int udp = u16(packet, ip + 4);
        if (udp < 8 || ip + udp > total) throw new IllegalArgumentException("Longitud UDP");
        byte[] dns = Arrays.copyOfRange(packet, ip + 8, ip + udp);
        end(dns);
        return dns;
    }

    /**
     * Swaps the request's addresses and ports so the reply comes from port 53 back to the asker.
     * Identification, flags and the UDP checksum stay zero, which IPv4 UDP reads as no checksum.
     */
    public static byte[] reply(byte[] request, byte[] payload) {
        int requestIp = (request[0] & 15) * 4, size = 28 + payload.length;
        byte[] packet = new byte[size];
        packet[0] = 0x45;
        put16(packet, 2, size);
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(request, 16, packet, 12, 4);
        System.arraycopy(request, 12, packet, 16, 4);
        put16(packet, 20, 53);
        put16(packet, 22, u16(request, requestIp));
        put16(packet, 24, 8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        // Header checksum: one's-complement sum of the ten header words with the checksum field
        // zero, carries folded back in, then inverted.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += u16(packet, i);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        put16(packet, 10, ~sum);
        return packet;
    }
}
