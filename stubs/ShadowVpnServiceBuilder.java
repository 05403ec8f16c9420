// Stand-in for the phone's VPN interface (a device): a Robolectric shadow of VpnService.Builder.
// establish() hands the service one end of a connected loopback UDP pair, one IP packet a
// datagram; the other end, phone, is where the phone's apps write queries and read answers.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The apps' end of the last tunnel established. */
    public static volatile DatagramSocket phone;
    @RealObject private VpnService.Builder builder;

    // The real ones parse addresses with Android's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) { return builder; }

    @Implementation protected ParcelFileDescriptor establish() throws Exception {
        DatagramChannel tunnel = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramSocket apps = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        apps.connect(tunnel.getLocalAddress()); tunnel.connect(apps.getLocalSocketAddress());
        apps.setSoTimeout(10_000); phone = apps;
        Field fd = tunnel.getClass().getDeclaredField("fd"); fd.setAccessible(true);
        FileDescriptor descriptor = (FileDescriptor) fd.get(tunnel);
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override public FileDescriptor getFileDescriptor() { return descriptor; }
            @Override public void close() throws IOException { tunnel.close(); apps.close(); }
        };
    }
}
