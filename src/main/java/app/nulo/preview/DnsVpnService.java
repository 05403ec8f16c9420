/*
 * Runs a foreground VPN whose only route is the advertised DNS address, so queries sent there
 * arrive as IPv4 packets. The reader thread reassembles fragments, hands TCP to TcpDns and UDP DNS
 * to a bounded worker pool. resolveDNS then either answers NXDOMAIN for a listed network's domains
 * or forwards the query over DNS-over-HTTPS. Replies go back through sendIP, which workers and
 * TcpDns share. The static flag and counters expose state to other code.
 */
package app.nulo.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local VPN that filters DNS queries sent over UDP and TCP to the tunnel's resolver address. */
public class DnsVpnService extends VpnService {
    /**
     * Cleared only in onDestroy; the counters below are static, so every instance adds to the same
     * totals.
     */
    public static volatile boolean connected = false;
    public static final AtomicLong blocked = new AtomicLong();
    public static final AtomicLong passed = new AtomicLong();
    public static final AtomicLong errors = new AtomicLong();
    public static final AtomicLong lastSeen = new AtomicLong();
    /** The config read while none is saved; MainActivity starts from it too. */
    static final String DEFAULT_CONFIG = "{\"on\":true,\"mode\":\"balanced\",\"skip\":[],\"allow\":[]}";
    private volatile boolean running;
    private ParcelFileDescriptor tunnel;
    private Thread reader;
    private FileOutputStream output;
    private MembershipClient membership;
    /**
     * Maps a domain suffix to a network id. It is filled from the bundled networks.json before the
     * tunnel starts and is only read afterwards.
     */
    private final Map<String, String> hosts = new HashMap<>();
    /**
     * Holds at most 8 threads and 128 queued tasks. Beyond that, AbortPolicy throws
     * RejectedExecutionException, which the reader counts as an error before dropping the packet.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(4, 8, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), new ThreadPoolExecutor.AbortPolicy());
    /**
     * One thread runs both the membership refresh and the TcpDns ticks, so the refresh is handed
     * to workers instead of blocking the ticks here.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private TcpDns tcp;
    private final Ipv4Fragments fragments = new Ipv4Fragments();
    @Override public int onStartCommand(Intent intent, int flags, int start) {
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (running) return START_NOT_STICKY;
        try {
            membership = new MembershipClient(this);
            clock.scheduleAtFixedRate(() -> {
                try { workers.execute(() -> { try { membership.refresh(); } catch (Exception ignored) {} }); }
                catch (RejectedExecutionException ignored) {}
            }, 0, 60, TimeUnit.SECONDS);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("filter", "Protección DNS", NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent disconnect = PendingIntent.getService(this, 1, new Intent(this, DnsVpnService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);
            startForeground(1, new Notification.Builder(this, "filter").setSmallIcon(getApplicationInfo().icon).setContentTitle("Nulo · filtro DNS local").setContentText("Toca para ver el estado o pausar el filtro.").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null, "Desconectar", disconnect).build()).build());
            try (InputStream stream = getAssets().open("web/networks.json")) {
                JSONArray networks = new JSONArray(new String(Io.read(stream, 200_000), StandardCharsets.UTF_8));
                for (int i = 0; i < networks.length(); i++) {
                    JSONObject network = networks.getJSONObject(i);
                    JSONArray domains = network.getJSONArray("domains");
                    for (int j = 0; j < domains.length(); j++) hosts.put(domains.getString(j), network.getString("id"));
                }
            }
            Builder builder = new Builder().setSession("Nulo DNS").setMtu(1500)
                    .addAddress("10.111.0.1", 32).addDnsServer("10.111.0.2")
                    .addRoute("10.111.0.2", 32)
                    .allowFamily(OsConstants.AF_INET6).setBlocking(true);
            // Excluding this app means its own traffic never enters the tunnel.
            builder.addDisallowedApplication(getPackageName());
            tunnel = builder.establish();
            if (tunnel == null) throw new IOException("Permiso VPN no disponible");
            output = new FileOutputStream(tunnel.getFileDescriptor());
            // These flags must be set before the reader starts, because loop exits at once while
            // running is false.
            running = true; connected = true;
            tcp = new TcpDns(this::resolveDNS, this::sendIP);
            clock.scheduleAtFixedRate(() -> tcp.tick(), 1, 1, TimeUnit.SECONDS);
            reader = new Thread(this::loop, "nulo-dns");
            reader.start();
        } catch (Exception ignored) { errors.incrementAndGet(); stopSelf(); }
        return START_NOT_STICKY;
    }
    /**
     * Reader thread that runs until onDestroy clears running or the read throws.
     */
    private void loop() {
        try (FileInputStream input = new FileInputStream(tunnel.getFileDescriptor())) {
            byte[] buffer = new byte[65535];
            while (running) {
                int length = input.read(buffer);
                if (length <= 0) continue;
                try {
                    // The copy keeps queued tasks independent of the reused buffer. accept returns
                    // null while a fragmented datagram is still incomplete.
                    byte[] packet = fragments.accept(Arrays.copyOf(buffer, length));
                    if (packet == null) continue;
                    // Byte 9 is the IPv4 protocol: 6 is TCP, 17 is UDP, and any other protocol is
                    // dropped silently.
                    if (packet[9] == 6) workers.execute(() -> {
                        try { tcp.accept(packet); } catch (Exception ignored) { errors.incrementAndGet(); }
                    });
                    else if (packet[9] == 17) {
                        // Parsed on the reader thread, so malformed UDP throws here and is counted
                        // before a worker is used.
                        byte[] query = DnsPacket.extract(packet, packet.length);
                        workers.execute(() -> {
                            byte[] response = resolveDNS(query);
                            try {
                                // 65507 leaves room for the 28 header bytes that reply adds,
                                // keeping the total length within 65535; larger answers become
                                // SERVFAIL.
                                if (response.length > 65507) response = DnsPacket.negative(query, 2);
                                sendIP(DnsPacket.reply(packet, response));
                            }
                            catch (Exception ignored) { errors.incrementAndGet(); }
                        });
                    }
                } catch (IllegalArgumentException | RejectedExecutionException ignored) {
                    errors.incrementAndGet();
                }
            }
        } catch (IOException ignored) { if (running) errors.incrementAndGet(); }
        finally { if (running) stopSelf(); }
    }
    /**
     * Returns answer bytes even when resolution fails: any exception counts an error and yields
     * SERVFAIL (rcode 2). Settings are reread on each query, so changes apply without a restart.
     */
    private byte[] resolveDNS(byte[] query) {
        try {
            String host = DnsPacket.name(query);
            JSONObject settings = new JSONObject(getSharedPreferences("nulo", MODE_PRIVATE).getString("config", DEFAULT_CONFIG));
            long until = settings.optLong("until", 0);
            // Filtering needs membership and either the on flag or an until time already in the
            // past.
            boolean enabled = membership.canFilter() && (settings.optBoolean("on", true) || (until > 0 && until <= System.currentTimeMillis()));
            boolean allowed = false;
            JSONArray customAllow = settings.getJSONArray("allow");
            for (int i = 0; i < customAllow.length(); i++) {
                String rule = customAllow.getString(i);
                if (host.equals(rule) || host.endsWith("." + rule)) allowed = true;
            }
            String networkId = null;
            // Walks suffixes while a dot remains. For a.b.example.com it tries a.b.example.com,
            // b.example.com and example.com, never the bare com, and stops at the first listed
            // one.
            for (String candidate = host; candidate.contains("."); candidate = candidate.substring(candidate.indexOf('.') + 1)) {
                if (hosts.containsKey(candidate)) { networkId = hosts.get(candidate); break; }
            }
            JSONArray skipped = settings.getJSONArray("skip");
            if (networkId != null) for (int i = 0; i < skipped.length(); i++) if (networkId.equals(skipped.getString(i))) allowed = true;
            // A listed network that is neither allowed nor skipped gets NXDOMAIN without any
            // network request.
            if (enabled && !allowed && networkId != null) { blocked.incrementAndGet(); lastSeen.set(System.currentTimeMillis()); return DnsPacket.negative(query, 3); }
            // The first endpoint is used only when filtering is on, the name is not allowed and
            // mode is not custom; every other case uses the second.
            String endpoint = enabled && !allowed && !"custom".equals(settings.optString("mode", "balanced")) ? "https://dns.adguard-dns.com/dns-query" : "https://cloudflare-dns.com/dns-query";
            HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
            try {
                connection.setConnectTimeout(4000); connection.setReadTimeout(4000); connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/dns-message");
                connection.setRequestProperty("Accept", "application/dns-message");
                connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(query); }
                // A status other than 200, or a non-DNS content type, is treated as failure and
                // becomes SERVFAIL below.
                if (connection.getResponseCode() != 200 || connection.getContentType() == null || !connection.getContentType().startsWith("application/dns-message")) throw new IOException();
                byte[] response;
                try (InputStream stream = connection.getInputStream()) { response = Io.read(stream, 65535); }
                if (!DnsPacket.matchesResponse(query, response)) throw new IOException();
                // A SERVFAIL from upstream is still returned, but it counts as an error, not a
                // pass.
                if ((response[3] & 15) == 2) errors.incrementAndGet(); else passed.incrementAndGet();
                lastSeen.set(System.currentTimeMillis()); return response;
            } finally { connection.disconnect(); }
        } catch (Exception ignored) { errors.incrementAndGet(); return DnsPacket.negative(query, 2); }
    }
    /**
     * Synchronized so replies from workers and TcpDns never interleave on the tunnel. Packets over
     * the 1500-byte MTU are written as IPv4 fragments.
     */
    private synchronized void sendIP(byte[] packet) throws IOException {
        if (running && output != null) for (byte[] part : Ipv4Fragments.split(packet, 1500)) output.write(part);
    }
    @Override public void onRevoke() { stopSelf(); }
    /**
     * Clearing running first means a later reader exit is neither counted as an error nor calls
     * stopSelf again, and sendIP stops writing.
     */
    @Override public void onDestroy() { running = false; connected = false; try { if (tunnel != null) tunnel.close(); } catch (IOException ignored) {} clock.shutdownNow(); workers.shutdownNow(); if (tcp != null) tcp.close(); if (reader != null) reader.interrupt(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
