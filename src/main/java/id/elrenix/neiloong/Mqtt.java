/*
 * Implements a minimal MQTT 3.1.1 client over a plain or TLS socket. connect opens the socket,
 * checks the TLS host name with namaCocok, sends CONNECT and reads CONNACK on the calling thread,
 * then starts a daemon reader thread (baca) and a daemon ping thread. Every outgoing packet goes
 * through packet, which wlock serializes, while subscribe waits on ackLock until baca records the
 * matching SUBACK id in acked. The volatile open flag stops both loops, and baca calls onClose
 * only when the link drops while open is still set. connect must succeed first, because packet
 * refuses to write before out exists.
 */
package id.elrenix.neiloong;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Klien MQTT 3.1.1 minimal berbasis TCP soket khusus CONNECT/PUBLISH/SUBSCRIBE/PING. */
public class Mqtt {

    /** Batas bawah timeout baca soket setelah tersambung. */
    static final int BATAS_DIAM_MS = 40_000;
    /** Paket lebih besar dari ini ditolak dan sambungan diputus. */
    static final int MAKS_BUANG = 1048576;
    /** Paket lebih besar dari ini dibuang tanpa disimpan. */
    static final int MAKS_PAKET = 65536;

    /**
     * Both callbacks run on the reader thread, and baca ignores any exception that onMessage
     * throws.
     */
    public interface Listener {
        void onMessage(String topik, byte[] isi, boolean retained);
        void onClose();
    }

    private Socket sock;
    private DataInputStream in;
    private OutputStream out;
    private final Object wlock = new Object();
    private final Object ackLock = new Object();
    private final java.util.Set<Integer> acked = new java.util.HashSet<Integer>();
    private int nextId = 1;
    private volatile boolean open;
    private Listener listener;
    private int keepAlive = 20;

    public boolean isOpen() { return open; }

    // Memeriksa bahwa nama host cocok dengan subjectAltName sertifikat server.
    static boolean namaCocok(String host, Certificate[] chain) {
        // Only the leaf certificate is checked; a certificate with no subjectAltName never matches
        // because there is no fallback to the subject name.
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) return false;
        try {
            X509Certificate xc = (X509Certificate) chain[0];
            java.util.Collection<List<?>> sans = xc.getSubjectAlternativeNames();
            if (sans == null) return false;
            String h = host.toLowerCase(java.util.Locale.ROOT);
            for (List<?> san : sans) {
                // Each entry is a list of a GeneralName tag and a value; tag 7 is an IP address
                // and tag 2 is a DNS name.
                int type = (Integer) san.get(0);
                String nama = String.valueOf(san.get(1)).toLowerCase(java.util.Locale.ROOT);
                if (type == 7 && nama.equals(h)) return true;        // iPAddress
                if (type == 2) {                                     // dNSName
                    if (nama.equals(h)) return true;
                    // A wildcard covers exactly one label, so "*.host.net" matches "a.host.net"
                    // but not "a.b.host.net", whose suffix ".b.host.net" differs, and "*.net" is
                    // rejected because it has no dot after the star's label.
                    if (nama.startsWith("*.") && nama.indexOf('.', 2) > 0) {
                        int i = h.indexOf('.');
                        if (i > 0 && h.substring(i).equals(nama.substring(1))) return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // Any parsing or cast failure counts as a mismatch.
            return false;
        }
    }

    public void connect(final String host, final int port, boolean tls,
                        final String clientId, String user, String pass, final int keepAlive,
                        String willTopic, byte[] willMessage, boolean willRetain,
                        Listener l, int timeoutMs) throws IOException {
        this.listener = l;
        this.keepAlive = keepAlive;
        // The ping runs at half the keep-alive but no faster than every 2 s; for keepAlive 20 that
        // is 10000 ms with a read timeout of max(40000, 30000) = 40000 ms, and for keepAlive 60 it
        // is 30000 ms with 90000 ms.
        final long pingMs = Math.max(2000, keepAlive * 500L);
        final int soTimeout = (int) Math.max(BATAS_DIAM_MS, pingMs * 3);
        Socket raw = new Socket();
        Socket s = raw;
        try {
            raw.connect(new java.net.InetSocketAddress(host, port), timeoutMs);
            raw.setTcpNoDelay(true);
            raw.setSoTimeout(timeoutMs);
            if (tls) {
                // With autoClose set to true, TLS is layered over the connected raw socket, so
                // closing s also closes raw.
                SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(raw, host, port, true);
                s = ss;
                ss.startHandshake();
                // The handshake checks the chain against the default trust store, but the host
                // name is compared here.
                if (!namaCocok(host, ss.getSession().getPeerCertificates()))
                    throw new IOException("Sertifikat server tidak cocok dengan nama host");
            }
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
            // CONNECT
            java.io.ByteArrayOutputStream v = new java.io.ByteArrayOutputStream();
            // "MQTT" with protocol level 4 identifies version 3.1.1.
            str(v, "MQTT"); v.write(4);
            // The flag bits are 0x02 clean session, 0x04 will, 0x20 will retain, 0x80 user name
            // and 0x40 password, and will QoS stays 0; the payload below must follow the order
            // client id, will, user, password.
            int flags = 0x02; // clean session
            if (willTopic != null) { flags |= 0x04; if (willRetain) flags |= 0x20; }
            if (user != null) flags |= 0x80;
            if (pass != null) flags |= 0x40;
            v.write(flags);
            // Sent as a 16-bit big-endian value, so 300 becomes 0x01 0x2C.
            v.write(keepAlive >> 8); v.write(keepAlive & 0xFF);
            str(v, clientId);
            if (willTopic != null) { str(v, willTopic);
                byte[] wm = willMessage == null ? new byte[0] : willMessage;
                v.write(wm.length >> 8); v.write(wm.length & 0xFF); v.write(wm); }
            if (user != null) str(v, user);
            if (pass != null) str(v, pass);
            packet(0x10, v.toByteArray());

            int b1 = in.readUnsignedByte();
            // A CONNACK body is normally 2 bytes, so the cap keeps a garbage length from forcing a
            // large allocation.
            int n = readLen(); if (n > 64) throw new IOException("CONNACK tidak wajar");
            byte[] body = new byte[n]; in.readFully(body);
            // Type 2 is CONNACK and body[1] is the return code; anything but 0 is refused, and -1
            // is reported when the body is too short.
            if ((b1 >> 4) != 2 || n < 2 || body[1] != 0)
                throw new IOException("Broker menolak sambungan (kode " + (n > 1 ? body[1] : -1) + ")");
            s.setSoTimeout(soTimeout);
        } catch (IOException e) {
            try { s.close(); } catch (IOException ig) {}
            throw e;
        }
        // open is set only after the handshake succeeds, so both threads start on a live session.
        open = true;

        Thread read = new Thread(new Runnable() { public void run() { baca(); } }, "mqtt-baca");
        read.setDaemon(true); read.start();
        Thread ping = new Thread(new Runnable() { public void run() {
            // 0xC0 is PINGREQ; baca ignores the PINGRESP, and the loop ends once open clears or a
            // write throws.
            try { while (open) { Thread.sleep(pingMs); if (open) packet(0xC0, new byte[0]); } }
            catch (Exception e) {} } }, "mqtt-ping");
        ping.setDaemon(true); ping.start();
    }

    /** SUBSCRIBE lalu tunggu SUBACK sampai batas waktu habis. */
    public boolean subscribe(String topik, int timeoutMs) throws IOException {
        int id;
        synchronized (ackLock) {
            // Ids cycle from 1 to 65000 and never reach 0, which MQTT forbids as a packet id.
            id = nextId;
            if (++nextId > 65000) nextId = 1;
        }
        java.io.ByteArrayOutputStream v = new java.io.ByteArrayOutputStream();
        v.write(id >> 8); v.write(id & 0xFF);
        // The 0x82 header carries the reserved bits that SUBSCRIBE requires, and the body holds
        // the packet id, the filter and the requested QoS.
        str(v, topik); v.write(0); // QoS 0
        packet(0x82, v.toByteArray());
        long batas = System.currentTimeMillis() + timeoutMs;
        synchronized (ackLock) {
            // baca wakes this wait when a SUBACK arrives and when the connection closes.
            while (!acked.contains(id) && !acked.contains(-id) && open) {
                long sisa = batas - System.currentTimeMillis();
                if (sisa <= 0) return false;
                try { ackLock.wait(sisa); } catch (InterruptedException e) { return false; }
            }
            // A SUBACK that refuses the filter (return code 0x80) is stored as -id.
            boolean terima = acked.remove(id); acked.remove(-id);
            return terima && open;
        }
    }

    public void publish(String topik, byte[] isi, boolean retain) throws IOException {
        java.io.ByteArrayOutputStream v = new java.io.ByteArrayOutputStream();
        str(v, topik); v.write(isi);
        // A QoS 0 PUBLISH has no packet id, so the body is just the topic followed by the payload,
        // and retain is bit 0.
        packet(0x30 | (retain ? 1 : 0), v.toByteArray());
    }

    /** Tutup normal: kirim DISCONNECT lalu putus. */
    public void disconnect() {
        // DISCONNECT is attempted only while open, and a failure is ignored because the socket is
        // closed next.
        if (open) { try { packet(0xE0, new byte[0]); } catch (Exception e) {} }
        open = false;
        try { Socket s = sock; if (s != null) s.close(); } catch (IOException e) {}
    }

    /** Putus mendadak tanpa DISCONNECT — broker menerbitkan topik wasiat. */
    public void abort() {
        // Clearing open before closing makes baca treat the drop as requested, so onClose is not
        // called.
        open = false;
        try { Socket s = sock; if (s != null) s.close(); } catch (IOException e) {}
    }

    private void baca() {
        try {
            while (open) {
                int b1 = in.readUnsignedByte();
                int n = readLen();
                // Paket besar dibuang tanpa disimpan; yang melebihi MAKS_BUANG memutus sambungan.
                if (n > MAKS_PAKET) {
                    if (n > MAKS_BUANG) throw new IOException("Paket terlalu besar");
                    long sisa = n;
                    while (sisa > 0) { int d = in.skipBytes((int) Math.min(sisa, MAKS_PAKET));
                        if (d <= 0) { in.readUnsignedByte(); d = 1; } sisa -= d; }
                    continue;
                }
                byte[] body = new byte[n]; in.readFully(body);
                int tipe = b1 >> 4;
                if (tipe == 3 && n >= 2) {
                    int tl = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
                    // A topic length that runs past the body marks the packet as malformed, so it
                    // is dropped.
                    if (2 + tl > n) continue;
                    String topik = new String(body, 2, tl, "UTF-8");
                    // QoS 1 or 2 puts a 2-byte packet id after the topic; with tl=5 and QoS 1 the
                    // payload starts at 2+5+2 = 9.
                    int pos = 2 + tl + (((b1 >> 1) & 0x3) > 0 ? 2 : 0);
                    byte[] isi = java.util.Arrays.copyOfRange(body, Math.min(pos, n), n);
                    Listener l = listener;
                    if (l != null) { try { l.onMessage(topik, isi, (b1 & 1) != 0); } catch (Exception e) {} }
                } else if (tipe == 9 && n >= 2) {
                    int id = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
                    // Only the first return code is read, and 0x80 marks a refused filter.
                    if (n > 2 && (body[2] & 0x80) != 0) id = -id;
                    synchronized (ackLock) { acked.add(id); ackLock.notifyAll(); }
                }
            }
        } catch (Throwable e) {
        } finally {
            // Whether the close was unexpected is recorded before open is cleared.
            boolean masihBuka = open; open = false;
            // This wakes any subscribe that is still waiting so it sees open as false and returns.
            synchronized (ackLock) { ackLock.notifyAll(); }
            try { Socket s = sock; if (s != null) s.close(); } catch (IOException ig) {}
            Listener l = listener;
            if (masihBuka && l != null) l.onClose();
        }
    }

    private int readLen() throws IOException {
        int n = 0, m = 1, b;
        // Each byte of the remaining length carries 7 bits, low group first, so 0xC1 0x02 gives 65
        // + 2*128 = 321.
        do { b = in.readUnsignedByte(); n += (b & 127) * m; m *= 128; }
        while ((b & 128) != 0 && m <= 128 * 128 * 128 * 128);
        return n;
    }

    private void packet(int b1, byte[] body) throws IOException {
        // The lock keeps the ping thread, publish and subscribe from interleaving their headers
        // and bodies.
        synchronized (wlock) {
            OutputStream os = out;
            if (os == null) throw new IOException("belum tersambung");
            os.write(b1);
            int n = body.length;
            // The same variable-length encoding is used on output, so 321 is written as 0xC1 0x02.
            do { int d = n % 128; n /= 128; if (n > 0) d |= 128; os.write(d); } while (n > 0);
            os.write(body);
            os.flush();
        }
    }

    private static void str(java.io.ByteArrayOutputStream v, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        // An MQTT string is a 2-byte big-endian length followed by its UTF-8 bytes.
        v.write(b.length >> 8); v.write(b.length & 0xFF); v.write(b);
    }
}
