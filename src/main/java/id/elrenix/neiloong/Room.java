/*
 * Keeps one player's membership in a live world room on an MQTT broker. buka or mulai queue gabung
 * on a single room thread. gabung connects, subscribes to the info, presence and message topics,
 * decides whether to admit the player, publishes presence (and the room info for the admin), and
 * only then sets siap. Listener callbacks update the presence map, admin and status under the Room
 * monitor, and push lines into the shared queue only while siap is set and neither tutup nor putus
 * is. close marks the room silent at once and queues pamit on the same thread, so the farewell
 * runs after any pending join.
 */
package id.elrenix.neiloong;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Ruang langsung satu dunia di broker. Topik di bawah R = neiloong/v1/room/<kode>/:
 *   R/info         tertahan, ditulis admin: "nama|admin|jumlah|L" atau "…|B|seed|mode";
 *                  wasiat admin mengosongkannya (dunia hidup selama admin terhubung)
 *   R/hadir/<nama> tertahan, info anggota "skin-warna[-S]"; wasiat anggota mengosongkannya
 *   R/m/<nama>     baris protokol anggota itu (tidak tertahan)
 * Baris masuk didorong ke antrean in sebagai "<pengirim> <baris>", "* PL n:i,…" atau "* X alasan".
 */
public class Room {

    /**
     * Every call in this class to connected or status happens while the Room monitor is held, from
     * the room thread or the listener thread.
     */
    public interface Cb {
        void status(String s);
        void connected(boolean c);
    }

    static final String TOPIK = "neiloong/v1/room/";
    /**
     * Admission cap checked in gabung. A member is refused once the presence map already holds 8
     * entries, the admin's included.
     */
    static final int MAKS = 8;
    /**
     * catat drops the oldest chat entry as soon as the history grows past 100.
     */
    static final int RIWAYAT_MAKS = 100;

    /**
     * Output queue read by the caller. Each entry is "<sender> <line>", a presence list starting
     * "* PL " or a removal notice starting "* X ".
     */
    private final ConcurrentLinkedQueue<String> in;
    private final Cb cb;

    /**
     * While true, terimaBaris drops incoming lines that start with "P " or "E ".
     */
    public volatile boolean latar;
    /**
     * The last status applied by terapkanStatus, either from the admin's info message or from
     * setStatus. rStatus is written after rSeed and rMode, so a reader that sees the new rStatus
     * also sees the matching seed and mode.
     */
    public volatile String rStatus = "L";
    public volatile int rSeed;
    public volatile int rMode;
    public volatile String dunia = "";

    /**
     * Stays empty until an info message names an admin (or buka sets it). gabung refuses a member
     * while it is empty.
     */
    private volatile String admin = "";
    /**
     * Copied from hadir.size() after each presence change and sent in the admin's info payload.
     */
    private volatile int jumlah;
    /**
     * Set once the connection succeeds. Methods copy it into a local before using it, because
     * close can run on another thread.
     */
    private volatile Mqtt mq;
    /**
     * This player's own presence text, published retained on hadir/<name>. It is read again in
     * gabung, so a change made before joining is still used.
     */
    private volatile String info = "";
    /**
     * The admin's own status string, stored by setStatus and written into every info publish.
     */
    private volatile String statusSaya = "L";
    private volatile boolean tutup;      // close() sudah dipanggil: diam total
    /**
     * akar is the topic root "neiloong/v1/room/<kode>/". It is set in mulai before the join task
     * is queued, so the room thread sees it.
     */
    private String akar = "", kode = "", saya = "";
    private boolean host;
    // Dijaga this: siap = sudah bergabung; putus = sudah dikeluarkan; terbit = kehadiran sudah diterbitkan.
    private boolean siap, putus, terbit;
    private final LinkedHashMap<String, String> hadir = new LinkedHashMap<String, String>();
    private final ArrayList<String[]> obrolan = new ArrayList<String[]>();
    /**
     * Serialises publishes to the info topic, so that terbitInfo and the info clearing in pamit do
     * not interleave.
     */
    private final Object infoLock = new Object();
    // Satu utas per ruang: menyambung lalu berpamitan, agar thread UI tidak menunggu jaringan.
    private final ExecutorService kerja = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // A daemon thread does not keep the JVM alive.
        public Thread newThread(Runnable x) { Thread t = new Thread(x, "room"); t.setDaemon(true); return t; }
    });

    /**
     * Nothing connects until buka or masuk is called.
     */
    public Room(ConcurrentLinkedQueue<String> in, Cb cb) {
        this.in = in;
        this.cb = cb;
    }

    /** Buka dunia sebagai admin. Langsung kembali; sambungan dibuat di utas ruang. */
    public void buka(String kode, String user, String nama, String info) {
        // These plain fields are written before kerja.execute, and the executor's hand-off makes
        // them visible to the room thread.
        host = true;
        dunia = nama == null ? "" : nama;
        admin = user;
        mulai(kode, user, info);
    }

    /** Masuk ke dunia sebagai anggota. */
    public void masuk(String kode, String user, String info) {
        host = false;
        mulai(kode, user, info);
    }

    /**
     * Stores the room code, user and presence text, derives the topic root, and hands gabung to
     * the room thread so that the caller returns without waiting.
     */
    private void mulai(String kode, String user, String info) {
        this.kode = kode;
        this.saya = user;
        this.info = info;
        akar = TOPIK + kode + "/";
        kerja.execute(new Runnable() { public void run() { gabung(); } });
    }

    /**
     * The host passes the info topic and a member passes its own presence topic, matching the
     * topics that the class comment says each will empties. Only after all three subscriptions
     * return does it check admission. A refusal queues "* X" and disconnects. Acceptance publishes
     * presence, then sets siap and queues the first presence list.
     */
    private void gabung() {
        // close may have run before this queued task started; in that case nothing connects.
        if (tutup) return;
        Mqtt m;
        try {
            m = Dunia.sambung(host ? "admin" : "anggota", host ? akar + "info" : akar + "hadir/" + saya, pendengar());
        } catch (IOException e) { gagal(null, e); return; }
        mq = m;
        try {
            // Only members subscribe to info. The retained info arrives here and sets admin and
            // dunia before the admission checks below.
            if (!host) Dunia.langgan(m, akar + "info");
            Dunia.langgan(m, akar + "hadir/+");
            // Broker mengirim pesan tertahan sebuah langganan sebelum memproses SUBSCRIBE berikutnya,
            // jadi setelah SUBACK terakhir ini info dan daftar hadir sudah lengkap.
            Dunia.langgan(m, akar + "m/+");
            // Refusal checks in order: no admin, room full, name already present. For example, a
            // member arriving when hadir has 8 entries gets "Dunia penuh (8 pemain)".
            String tolak = null;
            synchronized (this) {
                if (tutup) return;
                if (host) hadir.put(saya, info);
                else if (admin.length() == 0) tolak = "Dunia " + kode + " tidak sedang dibuka admin";
                else if (hadir.size() >= MAKS) tolak = "Dunia penuh (" + MAKS + " pemain)";
                else if (hadir.containsKey(saya)) tolak = "Akun ini sudah berada di dunia tersebut";
                // Setting putus makes onClose and later messages stay silent, so the refusal is
                // reported only by this single "* X" line.
                if (tolak != null) { putus = true; in.add("* X " + tolak); }
                else terbit = true;
                jumlah = hadir.size();
            }
            // Disconnecting happens outside the monitor so that listener callbacks needing it are
            // not blocked.
            if (tolak != null) { m.disconnect(); return; }
            m.publish(akar + "hadir/" + saya, info.getBytes(StandardCharsets.UTF_8), true);
            // The admin publishes info after its presence, so the count it sends already includes
            // itself.
            if (host) terbitInfo();
            synchronized (this) {
                if (tutup) return;
                // If the link dropped during the publishes, onClose returned early because siap
                // was still false, so the failure is reported here through gagal instead.
                if (!m.isOpen()) throw new IOException("Terputus dari server");
                // Adds the member's own entry; the host's entry is already there. Putting it again
                // is harmless if the retained echo arrived first.
                hadir.put(saya, info);
                jumlah = hadir.size();
                // siap is set last. From here on, the listener starts queuing lines and presence
                // lists.
                siap = true;
                in.add(daftarHadir());
                cb.connected(true);
                cb.status(host ? "Dunia \"" + dunia + "\" terbuka" : "Terhubung ke \"" + dunia + "\"");
            }
        } catch (IOException e) {
            gagal(m, e);
        }
    }

    /**
     * m is null when the connection itself failed. The status is reported only while the room is
     * not closed, and the disconnect happens outside the monitor.
     */
    private void gagal(Mqtt m, IOException e) {
        synchronized (this) {
            if (!tutup) { cb.connected(false); cb.status("Gagal menghubungi server: " + Dunia.alasan(e)); }
        }
        if (m != null) m.disconnect();
    }

    private Mqtt.Listener pendengar() {
        // Routes by topic relative to the room root. For example,
        // "neiloong/v1/room/AB12/hadir/budi" with root "neiloong/v1/room/AB12/" gives
        // "hadir/budi", and substring(6) then passes "budi" to terimaHadir.
        return new Mqtt.Listener() {
            public void onMessage(String topik, byte[] isi, boolean retained) {
                if (!topik.startsWith(akar)) return;
                String t = topik.substring(akar.length()), s = new String(isi, StandardCharsets.UTF_8);
                if (t.equals("info")) terimaInfo(s);
                else if (t.startsWith("hadir/")) terimaHadir(t.substring(6), s);
                else if (t.startsWith("m/")) terimaBaris(t.substring(2), s);
            }
            public void onClose() {
                synchronized (Room.this) {
                    // Sebelum bergabung, kegagalan ditangani gabung().
                    if (!siap || tutup || putus) return;
                    // putus stops a later info clearing or close from reporting a second
                    // disconnect.
                    putus = true;
                    in.add("* X Terputus dari server");
                    cb.connected(false);
                    cb.status("Terputus dari server");
                }
            }
        };
    }

    /**
     * An empty payload means the info was cleared. A non-empty one is split into
     * name|admin|count|status with up to two extra status fields.
     */
    private synchronized void terimaInfo(String s) {
        if (s.length() == 0) {
            // Info dikosongkan: admin menutup dunia atau terputus.
            if (!siap) { admin = ""; return; }
            if (tutup || putus) return;
            putus = true;
            in.add("* X Admin terputus, Anda keluar dari dunia");
            cb.connected(false);
            cb.status("Admin terputus");
            return;
        }
        // The split limit is 6. "Kebun|ani|3|B|42|1" gives six parts, so the status becomes
        // "B|42|1". "Kebun|ani|3|L" gives four parts and the status "L". Payloads with fewer than
        // four parts are ignored.
        String[] p = s.split("\\|", 6);
        if (p.length < 4) return;
        dunia = p[0];
        admin = p[1];
        terapkanStatus(p.length > 5 ? p[3] + "|" + p[4] + "|" + p[5] : p[3]);
    }

    /** "L" atau "B|seed|mode". */
    private void terapkanStatus(String s) {
        // Seed and mode are parsed only when there are three parts. If either number fails to
        // parse, both end up 0, since the catch resets seed and mode is still 0 or never assigned.
        String[] p = s.split("\\|");
        int seed = 0, mode = 0;
        try {
            if (p.length > 2) { seed = Integer.parseInt(p[1].trim()); mode = Integer.parseInt(p[2].trim()); }
        } catch (NumberFormatException e) { seed = 0; }
        rSeed = seed;
        rMode = mode;
        rStatus = p[0];
    }

    private void terimaHadir(String nama, String s) {
        boolean ubah;
        synchronized (this) {
            // An empty payload removes the name. Otherwise the put's previous value is compared,
            // so a repeat of the same presence text counts as no change.
            ubah = s.length() == 0 ? hadir.remove(nama) != null : !s.equals(hadir.put(nama, s));
            jumlah = hadir.size();
            if (ubah && siap && !tutup && !putus) in.add(daftarHadir());
        }
        // The admin republishes info after each change so the count stays current. A failed
        // publish is ignored.
        if (ubah && host) { try { terbitInfo(); } catch (IOException e) {} }
    }

    private void terimaBaris(String nama, String s) {
        // Gema baris sendiri dibuang; saat di latar, posisi dan musuh yang basi tidak ditumpuk.
        if (nama.equals(saya) || s.length() == 0) return;
        // The background check runs before taking the monitor, so dropped lines never contend for
        // it.
        if (latar && (s.startsWith("P ") || s.startsWith("E "))) return;
        synchronized (this) {
            // Lines that arrive before joining, or after leaving, are dropped.
            if (!siap || tutup || putus) return;
            // Chat lines also go into the local history before being queued.
            if (s.startsWith("C ")) catat(nama, s);
            in.add(nama + " " + s);
        }
    }

    /**
     * Builds "* PL name:info,…" in first-insertion order of the LinkedHashMap, for example "* PL
     * ani:4-2,budi:6-1-S". Every caller holds the Room monitor while it iterates hadir.
     */
    private String daftarHadir() {
        StringBuilder sb = new StringBuilder("* PL ");
        boolean awal = true;
        for (Map.Entry<String, String> e : hadir.entrySet()) {
            if (!awal) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
            awal = false;
        }
        return sb.toString();
    }

    private void catat(String nama, String baris) {
        // Strips the "C " prefix, trims, and caps the text at 120 characters. Empty messages are
        // skipped. The history uses its own lock, separate from the Room monitor.
        String teks = baris.substring(2).trim();
        if (teks.length() > 120) teks = teks.substring(0, 120);
        if (teks.length() == 0) return;
        synchronized (obrolan) {
            obrolan.add(new String[]{String.valueOf(System.currentTimeMillis()), nama, teks});
            if (obrolan.size() > RIWAYAT_MAKS) obrolan.remove(0);
        }
    }

    /** Terbitkan info ruang (admin saja). */
    private void terbitInfo() throws IOException {
        // Payload is "dunia|saya|jumlah|statusSaya", for example "Kebun|ani|3|B|42|1". It returns
        // without sending once closed or before a connection exists.
        synchronized (infoLock) {
            Mqtt m = mq;
            if (tutup || m == null) return;
            m.publish(akar + "info", (dunia + "|" + saya + "|" + jumlah + "|" + statusSaya)
                    .getBytes(StandardCharsets.UTF_8), true);
        }
    }

    /** Daftar ruang terbuka: {kode dunia, isi info}. */
    public static List<String[]> daftar() throws Exception {
        List<String[]> hasil = new ArrayList<String[]>();
        // Reads the retained info of all rooms through the + wildcard.
        // "neiloong/v1/room/AB12/info" splits into 5 parts, and t[3] is "AB12". Cleared, empty
        // infos are skipped.
        for (String[] b : Dunia.baca(TOPIK + "+/info", 1300)) {
            String[] t = b[0].split("/");
            if (t.length == 5 && b[1].length() > 0) hasil.add(new String[]{t[3], b[1]});
        }
        return hasil;
    }

    /** Salinan riwayat obrolan: {milidetik, pengirim, teks}. */
    public List<String[]> riwayat() {
        // A shallow copy: the list is new, but the String[] entries are shared with the history.
        synchronized (obrolan) { return new ArrayList<String[]>(obrolan); }
    }

    /** Dorong ulang daftar hadir; tanpa jaringan (dipanggil dari thread gambar). */
    public synchronized void segarkan() {
        if (siap && !tutup && !putus) in.add(daftarHadir());
    }

    public void ubahInfo(String info) {
        // Stored even before joining, so gabung publishes the latest value. It is sent now only
        // after joining.
        this.info = info;
        Mqtt m = mq;
        synchronized (this) { if (!siap || tutup || putus || m == null) return; }
        try { m.publish(akar + "hadir/" + saya, info.getBytes(StandardCharsets.UTF_8), true); } catch (IOException e) {}
    }

    /** Status ruang dari admin: "L" atau "B|seed|mode". */
    public void setStatus(String s) {
        // Only the admin changes the status. It is applied locally, then sent in the info payload;
        // a failed publish is ignored.
        if (!host || tutup) return;
        statusSaya = s;
        terapkanStatus(s);
        try { terbitInfo(); } catch (IOException e) {}
    }

    public int jumlahHadir() { return jumlah; }

    public String adminNama() { return admin; }

    public void send(String line) {
        Mqtt m = mq;
        synchronized (this) {
            if (!siap || tutup || putus || m == null) return;
            // Own chat goes into the history here, because terimaBaris drops this player's echoes.
            if (line.startsWith("C ")) catat(saya, line);
        }
        // Published non-retained, so only members connected at the time receive it.
        try { m.publish(akar + "m/" + saya, line.getBytes(StandardCharsets.UTF_8), false); } catch (IOException e) {}
    }

    /** Tinggalkan ruang: langsung diam; pamit ke broker di utas ruang. */
    public void close() {
        // tutup is set under the monitor, so any callback in progress finishes before the room
        // goes silent. The second call returns at once.
        synchronized (this) { if (tutup) return; tutup = true; }
        // Queued on the same single thread, pamit runs after a pending gabung. shutdown still lets
        // the queued tasks run.
        kerja.execute(new Runnable() { public void run() { pamit(); } });
        kerja.shutdown();
    }

    private void pamit() {
        Mqtt m = mq;
        // When no connection was ever made, there is nothing to clear or close.
        if (m == null) return;
        boolean t;
        synchronized (this) { t = terbit; }
        // Retained presence, and the info for the admin, are emptied only if this player published
        // them and the link is still open. The disconnect follows in every case where mq was set.
        if (t && m.isOpen()) {
            try {
                m.publish(akar + "hadir/" + saya, new byte[0], true);
                if (host) synchronized (infoLock) { m.publish(akar + "info", new byte[0], true); }
                // SUBACK menandakan broker sudah menerima penghapusan di atas sebelum DISCONNECT.
                Dunia.langgan(m, akar + "m/" + saya);
            } catch (IOException e) {}
        }
        m.disconnect();
    }
}
