package id.elrenix.neiloong;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Dunia milik pemain, tersimpan di topik neiloong/v1/dunia/<kode> dengan
 * format "pemilik|nama". Kelas ini juga memegang setelan broker MQTT dan
 * sambungan sekali pakai (baca/kirim) yang dipakai Room, Profil, Pembaruan dan Akun.
 */
public class Dunia {

    static final String TOPIK = "neiloong/v1/dunia/";
    /** Batas waktu menyambung dan menunggu SUBACK. */
    static final int TUNGGU_MS = 8000;
    static final int NAMA_MAKS = 16;

    private static final Random acak = new java.security.SecureRandom();

    public static class W {
        public String id = "";
        public String nama = "";
        public String pemilik = "";
    }

    // Setelan broker: bawaan mesin ini, bisa diganti lewat properti sistem (dibaca tiap sambung).
    static String host() { return System.getProperty("neiloong.mqtt.host", "localhost"); }

    static int port() {
        try { return Integer.parseInt(System.getProperty("neiloong.mqtt.port", "1883").trim()); }
        catch (NumberFormatException e) { return 1883; }
    }

    /** Sambung ke broker dengan id klien unik; wasiat (will) boleh null. */
    static Mqtt sambung(String peran, String wasiat, Mqtt.Listener l) throws IOException {
        Mqtt m = new Mqtt();
        String id = "nl-" + peran + "-" + Long.toHexString(acak.nextLong() & Long.MAX_VALUE);
        // Wasiat selalu kosong dan tertahan: bila sambungan putus mendadak, broker menghapus topiknya.
        m.connect(host(), port(), false, id, null, null, 20,
                wasiat, new byte[0], true, l, TUNGGU_MS);
        return m;
    }

    /** Alasan gagal yang ditampilkan setelah "Gagal menghubungi server: ". */
    static String alasan(IOException e) {
        if (e instanceof UnknownHostException || e instanceof NoRouteToHostException || e.getMessage() == null)
            return "tidak ada jaringan";
        return e.getMessage();
    }

    /** SUBSCRIBE lalu tunggu SUBACK; gagal menjadi IOException. */
    static void langgan(Mqtt m, String filter) throws IOException {
        if (!m.subscribe(filter, TUNGGU_MS))
            throw m.isOpen() ? new SocketTimeoutException("Server tidak menjawab") : new IOException("Terputus dari server");
    }

    /**
     * Baca pesan tertahan (retained) pada filter selama ms milidetik setelah SUBACK.
     * Hasil: {topik, isi UTF-8}.
     */
    public static List<String[]> baca(String filter, int ms) throws IOException {
        final List<String[]> hasil = Collections.synchronizedList(new ArrayList<String[]>());
        Mqtt m = sambung("baca", null, new Mqtt.Listener() {
            public void onMessage(String topik, byte[] isi, boolean retained) {
                if (retained) hasil.add(new String[]{topik, new String(isi, java.nio.charset.StandardCharsets.UTF_8)});
            }
            public void onClose() {}
        });
        try {
            langgan(m, filter);
            // MQTT 3.1.1 tidak punya tanda "pesan tertahan selesai", jadi ditunggu selama ms.
            try { Thread.sleep(ms); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Dibatalkan"); }
        } finally {
            m.disconnect();
        }
        synchronized (hasil) { return new ArrayList<String[]>(hasil); }
    }

    /** Terbitkan isi tertahan pada topik; isi kosong menghapus topik. */
    public static void kirim(String topik, byte[] isi) throws IOException {
        Mqtt m = sambung("kirim", null, null);
        try {
            m.publish(topik, isi, true);
            // Broker memproses paket satu sambungan berurutan: SUBACK berarti PUBLISH sudah diterima.
            langgan(m, topik);
        } finally {
            m.disconnect();
        }
    }

    /** Semua dunia semua pemain, urut kode. */
    public static List<W> semua() throws IOException {
        List<W> hasil = new ArrayList<W>();
        for (String[] b : baca(TOPIK + "+", 1500)) {
            if (!b[0].startsWith(TOPIK) || b[1].length() == 0) continue;
            String[] p = b[1].split("\\|", 2);
            if (p.length < 2 || !namaSah(p[0])) continue;
            W w = new W();
            w.id = b[0].substring(TOPIK.length());
            w.pemilik = p[0];
            w.nama = bersihNama(p[1]);
            hasil.add(w);
        }
        Collections.sort(hasil, new Comparator<W>() {
            public int compare(W a, W b) { return a.id.compareTo(b.id); }
        });
        return hasil;
    }

    /** Buat dunia baru milik pemilik; hasilnya kode dunia. Pesan galat ditampilkan ke pemain. */
    public static String buat(String pemilik, String nama) throws Exception {
        nama = bersihNama(nama);
        if (nama.length() == 0) throw new Exception("Nama dunia tidak boleh kosong");
        List<W> ada;
        try { ada = semua(); } catch (IOException e) { throw new Exception("Gagal menghubungi server"); }
        java.util.HashSet<String> dipakai = new java.util.HashSet<String>();
        for (W w : ada) {
            if (samaNama(w.nama, nama)) throw new Exception("Nama dunia \"" + nama + "\" sudah dipakai");
            dipakai.add(w.id);
        }
        // Kode 4 angka; beberapa kali coba, lalu menyerah.
        for (int coba = 0; coba < 30; coba++) {
            String kode = String.valueOf(1000 + acak.nextInt(9000));
            if (dipakai.contains(kode)) continue;
            try { kirim(TOPIK + kode, (pemilik + "|" + nama).getBytes("UTF-8")); }
            catch (IOException e) { throw new Exception("Gagal menghubungi server"); }
            return kode;
        }
        throw new Exception("Kode dunia penuh, coba lagi");
    }

    /** Hapus dunia bila pemiliknya cocok. */
    public static void hapus(String pemilik, String id) throws IOException {
        for (String[] b : baca(TOPIK + id, 1300)) {
            if (!b[0].equals(TOPIK + id) || b[1].length() == 0) continue;
            if (!b[1].split("\\|", 2)[0].equals(pemilik)) throw new IOException("Bukan pemilik dunia");
            kirim(TOPIK + id, new byte[0]);
            return;
        }
    }

    /** Nama pengguna yang sah sebagai segmen topik: [a-z0-9_]{3,12}. */
    public static boolean namaSah(String user) {
        return user != null && user.matches("[a-z0-9_]{3,12}");
    }

    public static boolean samaNama(String a, String b) {
        return bersihNama(a).equalsIgnoreCase(bersihNama(b));
    }

    /** Bersihkan nama dunia: buang karakter kendali dan |, rapikan spasi, potong. */
    public static String bersihNama(String s) {
        if (s == null) return "";
        s = s.replace("|", " ").replaceAll("[\\p{Cntrl}]", " ").trim().replaceAll("\\s+", " ");
        if (s.length() > NAMA_MAKS) s = s.substring(0, NAMA_MAKS).trim();
        return s;
    }
}
