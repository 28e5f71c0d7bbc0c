/*
 * Stores and reads player profiles as pipe-separated text, one topic per name under
 * neiloong/v1/prof/. kode writes the fields and dari parses them back in the same order, clamping
 * the numbers and cleaning the bio through bersihBio. ambil and semua read through Dunia.baca, and
 * simpan writes through Dunia.kirim. All three update the shared concurrent cache keyed by name.
 */
package id.elrenix.neiloong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profil pemain tersimpan di topik neiloong/v1/prof/<nama> dengan
 * format:
 *   "skin|warna|bio|bergabung|skor"
 * skin 0..JML_SKIN-1, warna 0..7, bio maksimal BIO_MAKS karakter,
 * skor tidak negatif.
 */
public class Profil {

    public static final int BIO_MAKS = 40;
    public static final int JML_SKIN = 7;

    public String user = "";
    public int skin;
    public int warna;
    public String bio = "";
    public long bergabung;
    public int skor;

    /**
     * The bio is cleaned here so a | typed into it cannot shift the later fields when dari splits
     * the text.
     */
    public String kode() {
        return skin + "|" + warna + "|" + bersihBio(bio)
                + "|" + bergabung + "|" + skor;
    }

    /** Bersihkan bio: buang karakter kendali, ganti | dengan spasi, potong. */
    public static String bersihBio(String s) {
        if (s == null) return "";
        // Steps run in order: | and control characters become spaces, the ends are trimmed, and
        // runs of whitespace collapse to one space. The text is then cut to BIO_MAKS and trimmed
        // again so the cut leaves no trailing space.
        s = s.replace("|", " ").replaceAll("[\\p{Cntrl}]", " ").trim();
        s = s.replaceAll("\\s+", " ");
        if (s.length() > BIO_MAKS) s = s.substring(0, BIO_MAKS).trim();
        return s;
    }

    public static Profil dari(String user, String isi) {
        // Text over 300 characters is rejected before splitting.
        if (isi == null || isi.length() > 300) return null;
        // With limit 5, any extra | stays inside the score field; that field then fails parseInt,
        // so dari returns null.
        String[] b = isi.split("\\|", 5);
        if (b.length < 5) return null;
        Profil p = new Profil();
        p.user = user;
        try {
            // Out-of-range skins are clamped, so 9 becomes 6 and -3 becomes 0; 0 or 1 then become
            // 4 on the next line.
            p.skin = Math.max(0, Math.min(JML_SKIN - 1, Integer.parseInt(b[0].trim())));
            // Skin 0 dan 1 diganti menjadi skin 4.
            if (p.skin <= 1) p.skin = 4;
            // Clamped to a valid index into Multi.WARNA.
            p.warna = Math.max(0, Math.min(Multi.WARNA.length - 1, Integer.parseInt(b[1].trim())));
            p.bio = bersihBio(b[2]);
            p.bergabung = Long.parseLong(b[3].trim());
            p.skor = Math.max(0, Integer.parseInt(b[4].trim()));
        } catch (NumberFormatException e) { return null; }
        return p;
    }

    // Cache profil per nama.
    public static final ConcurrentHashMap<String, Profil> cache =
            new ConcurrentHashMap<String, Profil>();

    public static Profil ambil(String user) throws IOException {
        String topik = "neiloong/v1/prof/" + user;
        for (String[] b : Dunia.baca(topik, 1300))
            if (b[0].equals(topik) && b[1].length() > 0) {
                Profil p = dari(user, b[1]);
                if (p != null) cache.put(user, p);
                return p;
            }
        return null;
    }

    /**
     * Ambil semua profil sekaligus dan urutkan: skor tertinggi dulu,
     * lalu yang bergabung lebih awal.
     */
    public static List<Profil> semua() throws IOException {
        List<Profil> hasil = new ArrayList<Profil>();
        for (String[] pesan : Dunia.baca("neiloong/v1/prof/+", 1800)) {
            if (!pesan[0].startsWith("neiloong/v1/prof/")) continue;
            if (pesan[1].length() == 0) continue;
            String user = pesan[0].substring("neiloong/v1/prof/".length());
            // Here the payload limit is a stricter 200 characters, and the name after the prefix
            // must pass Dunia.namaSah.
            if (!Dunia.namaSah(user) || pesan[1].length() > 200) continue;
            Profil p = dari(user, pesan[1]);
            if (p != null) {
                hasil.add(p);
                // Cache dibatasi 1000 nama; nama yang sudah ada tetap diperbarui.
                if (cache.size() < 1000 || cache.containsKey(p.user))
                    cache.put(p.user, p);
            }
        }
        Collections.sort(hasil, new Comparator<Profil>() {
            public int compare(Profil a, Profil b) {
                // Scores from dari are never negative, so this subtraction cannot overflow. For
                // example, 80 sorts before 50, and equal scores put the smaller bergabung first.
                if (a.skor != b.skor) return b.skor - a.skor;
                return Long.compare(a.bergabung, b.bergabung);
            }
        });
        return hasil;
    }

    public static void simpan(Profil p) throws IOException {
        // The cache is updated only after kirim returns, so if kirim throws, the old cached entry
        // stays.
        Dunia.kirim("neiloong/v1/prof/" + p.user, p.kode().getBytes("UTF-8"));
        cache.put(p.user, p);
    }
}
