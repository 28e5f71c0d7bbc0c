package id.elrenix.neiloong;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Terjemahan di latar belakang.
 *
 * Hasilnya disimpan di cache dan dipakai pada pemanggilan berikutnya.
 * Cache merawat status per teks: BELUM (belum diminta), MEMUAT (sedang
 * dikerjakan), SELESAI (ada hasil), SAMA (terjemahan = asli), TIDAK (tak
 * ada terjemahan atau gagal).
 */
final class Terjemah {

    static final int BELUM  = 0;
    static final int MEMUAT = 1;
    static final int SELESAI = 2;
    static final int SAMA   = 3;
    static final int TIDAK  = 4;

    /** Naik tiap ada perubahan kamus/terjemahan; pemanggil bisa memakainya
     *  untuk tahu kapan tampilan perlu diperbarui. */
    static volatile int versi;

    /** Pesan cepat dalam bahasa Indonesia dan padanan Inggrisnya; indeks
     *  kedua larik saling berpasangan. */
    private static final String[] CEPAT_ID = {"Halo! \uD83D\uDC4B",
            "Ayo mulai!", "Tunggu aku", "Keren! \uD83D\uDD25",
            "Bantu aku!", "GG \uD83C\uDF89"};
    /**
     * This array must match CEPAT_ID in length and order, since lokal indexes both arrays with the
     * same i.
     */
    private static final String[] CEPAT_EN = {"Hello! \uD83D\uDC4B",
            "Let's start!", "Wait for me", "Cool! \uD83D\uDD25",
            "Help me!", "GG \uD83C\uDF89"};

    private static final HashMap<String, String> hasil = new HashMap<>();
    private static final HashMap<String, Integer> status = new HashMap<>();

    /** Satu thread latar (daemon) untuk memuat kamus dan menerjemahkan;
     *  permintaan mengantre di sini. */
    private static final ExecutorService kolam = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "terjemah");
                    // A daemon thread does not keep the process alive while work is queued.
                    t.setDaemon(true);
                    return t;
                }
            });

    /** Muat kamus dari aset "kamus.txt" di latar. */
    static void mulai(final Context konteks) {
        // The single thread runs tasks in order, so requests made after this call are only
        // translated once the dictionary load has finished or failed.
        kolam.execute(new Runnable() {
            @Override public void run() {
                try {
                    InputStream is = konteks.getAssets().open("kamus.txt");
                    try {
                        Kamus.muat(is);
                    } finally {
                        is.close();
                    }
                } catch (Exception ignored) {
                    // tanpa kamus, terjemahan tetap tak tersedia
                }
                // This runs even when loading fails, so callers waiting on versi still refresh and
                // see TIDAK results.
                synchronized (Terjemah.class) { versi++; } // kamus sudah (dicoba) dimuat
            }
        });
    }

    private static String kunci(String teks) {
        return (L.en ? "en|" : "id|") + teks;
    }

    /** Terjemahan LOKAL yang instan untuk pesan cepat, kalau teks adalah
     *  salah satu pesan cepat; kalau bukan, null. Menerima versi ID
     *  maupun EN; hasilnya sesuai bahasa antarmuka. */
    static String lokal(String teks) {
        if (teks == null) return null;
        for (int i = 0; i < CEPAT_ID.length; i++) {
            if (teks.equals(CEPAT_ID[i]) || teks.equals(CEPAT_EN[i])) {
                return L.en ? CEPAT_EN[i] : CEPAT_ID[i];
            }
        }
        return null;
    }

    /** Yang perlu tampil: tampilan lokal kalau pesan cepat, selain itu teksnya
     *  sendiri. */
    static String tampilLokal(String teks) {
        String lokal = lokal(teks);
        return lokal != null ? lokal : teks;
    }

    static synchronized int status(String teks) {
        Integer s = status.get(kunci(teks));
        return s == null ? BELUM : s;
    }

    static synchronized String hasil(String teks) {
        return hasil.get(kunci(teks));
    }

    /** Antrekan terjemahan untuk teks ini (lewati kalau sudah diminta):
     *  dikerjakan oleh mesin kamus (Kamus) di latar. */
    static void minta(final String teks) {
        if (teks == null || teks.length() == 0) return;
        // The key carries the interface language, so Indonesian and English results for the same
        // text are cached separately.
        final String k = kunci(teks);
        // The language is captured now, so the result matches its key even if L.en changes before
        // the task runs.
        final boolean keInggris = L.en;
        synchronized (Terjemah.class) {
            Integer s = status.get(k);
            // Only new keys are queued. A TIDAK result is never retried until the cache is
            // cleared.
            if (s != null && s != BELUM) return;
            status.put(k, MEMUAT);
            versi++; // status MEMUAT kini terlihat
        }
        kolam.execute(new Runnable() {
            @Override public void run() {
                int s;
                String h = null;
                int bhs = Kamus.bahasa(teks);
                if (bhs == 0) {
                    // bahasa tak dikenali
                    s = TIDAK;
                } else if ((bhs == 1 && !keInggris) || (bhs == 2 && keInggris)) {
                    // sudah dalam bahasa tujuan: tak perlu diterjemah
                    s = SAMA;
                } else {
                    // A change in case alone counts as SAMA. Only SELESAI stores text, so callers
                    // show the original for SAMA.
                    h = Kamus.terjemahkan(teks, keInggris);
                    if (h == null || h.trim().length() == 0) s = TIDAK;
                    else if (h.trim().equalsIgnoreCase(teks.trim())) s = SAMA;
                    else s = SELESAI;
                }
                synchronized (Terjemah.class) {
                    if (s == SELESAI) {
                        // Both maps are cleared together so that no SELESAI status is left without
                        // a result. The check runs before the put, so at most 501 results are
                        // kept.
                        if (hasil.size() > 500) {
                            hasil.clear();
                            status.clear();
                        }
                        hasil.put(k, h);
                    }
                    status.put(k, s);
                    versi++;
                }
            }
        });
    }
}
