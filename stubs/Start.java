// The start: runs Nulo under Robolectric as a user would, with the stand-in upstream. It opens
// MainActivity, taps Conectar, does the host's part (hands the started intent to the service),
// sends each name given as a UDP DNS query through the tunnel, prints each answer and the
// service's counters, then taps Desconectar.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.nulo.preview.DnsPacket;
import app.nulo.preview.DnsVpnService;
import app.nulo.preview.MainActivity;
import app.nulo.preview.R;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] RCODES = {"NOERROR", "FORMERR", "SERVFAIL", "NXDOMAIN", "NOTIMP", "REFUSED"};

    public static void main(String[] names) {
        System.setProperty("nulo.names", String.join(" ", names));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Upstream.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<DnsVpnService> service = connect(activity);
        for (String name : System.getProperty("nulo.names").split(" ")) {
            byte[] query = query(name), answer = ask(udp(query));
            int rcode = answer[3] & 15;
            StringBuilder line = new StringBuilder(name + ": " + (rcode < 6 ? RCODES[rcode] : "rcode " + rcode));
            int at = query.length;
            for (int count = DnsPacket.u16(answer, 6); count > 0; count--) {
                while (answer[at] != 0 && (answer[at] & 0xC0) != 0xC0) at += (answer[at] & 0xFF) + 1;
                at += answer[at] == 0 ? 1 : 2;
                int length = DnsPacket.u16(answer, at + 8);
                if (DnsPacket.u16(answer, at) == 1 && length == 4) line.append(' ').append(answer[at + 10] & 255).append('.').append(answer[at + 11] & 255).append('.').append(answer[at + 12] & 255).append('.').append(answer[at + 13] & 255);
                at += 10 + length;
            }
            System.out.println(line);
        }
        System.out.println("bloqueadas " + DnsVpnService.blocked + ", resueltas " + DnsVpnService.passed + ", errores " + DnsVpnService.errors);
        disconnect(activity, service);
    }

    /** Taps Conectar, then hands the intent the activity started to the service. */
    public static ServiceController<DnsVpnService> connect(Activity activity) {
        activity.findViewById(R.id.connect).performClick();
        return Robolectric.buildService(DnsVpnService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Taps Desconectar, hands the STOP intent to the service, and destroys it once it has stopped itself. */
    public static void disconnect(Activity activity, ServiceController<DnsVpnService> service) {
        activity.findViewById(R.id.disconnect).performClick();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
    }

    /** A type-A query for name, id 0x1234, RD set. */
    public static byte[] query(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) { out.write(label.length()); out.writeBytes(label.getBytes(StandardCharsets.US_ASCII)); }
        out.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return out.toByteArray();
    }

    /** An IPv4/UDP packet from 10.111.0.1:40000 to 10.111.0.2:53 carrying dns. */
    public static byte[] udp(byte[] dns) {
        byte[] packet = new byte[28 + dns.length];
        packet[0] = 0x45; DnsPacket.put16(packet, 2, packet.length); packet[8] = 64; packet[9] = 17;
        System.arraycopy(new byte[] {10, 111, 0, 1, 10, 111, 0, 2}, 0, packet, 12, 8);
        DnsPacket.put16(packet, 20, 40000); DnsPacket.put16(packet, 22, 53); DnsPacket.put16(packet, 24, 8 + dns.length);
        System.arraycopy(dns, 0, packet, 28, dns.length);
        return packet;
    }

    /** Writes packet into the tunnel and returns the DNS payload of the next UDP packet out of it. */
    public static byte[] ask(byte[] packet) throws Exception {
        send(packet);
        byte[] in = receive();
        return Arrays.copyOfRange(in, 28, in.length);
    }

    /** Writes an IP packet into the tunnel. */
    public static void send(byte[] packet) throws Exception { ShadowVpnServiceBuilder.phone.send(new DatagramPacket(packet, packet.length)); }

    /** The next IP packet out of the tunnel. */
    public static byte[] receive() throws Exception {
        DatagramPacket in = new DatagramPacket(new byte[65535], 65535);
        ShadowVpnServiceBuilder.phone.receive(in);
        return Arrays.copyOf(in.getData(), in.getLength());
    }
}
