/*
 * Reads signed update manifests. ambil takes the latest message on a topic from Dunia.baca and
 * passes its payload to urai. urai checks an SHA256withRSA signature over the first four fields
 * using the public key, and only then parses those fields into an Info. The local decoder b64
 * decodes both the key and the signature. urlAman is a separate check on a link and is not called
 * here.
 */
package id.elrenix.neiloong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Pembaruan {

    public static final String TOPIK = "neiloong/v1/app/versi";

    /**
     * Kunci umum untuk memverifikasi tanda tangan manifes pembaruan (dalam format
     * X.509 SubjectPublicKeyInfo, lalu Base64).
     */
    public static final String KUNCI_PUBLIK =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArI1vq1EHhDBrh603BZG0RWpC3gulg8a/ImoT4Ju/JZL8UY2f5NzyYhdAYg65vGsBhCf2KXapUCnU8zkDETJ1bGK/6RSAKKmJMlKdi3llnBQqKiIkBIQLTP8w6tf/bRKyk0qnw4WY+OF+dx771BMnny6e8nPAaSeeggdw3IbJ9og11O3C0PU7MJ3+MT1cWX9VCHl7e8og2lJGQkqU5mrG1MlkwrNKsqZTGjxc2RV2oUXXTQ8z9ZPQUA7+2UAASYHLhM+1OVEcwJ/GBJCfhSL5kXATUZ2IgYzscRiho5GNWWtBqufszr8YzSxg7PPJZNe2DYDRv9RlzUO3VbyR27WoDQIDAQAB";

    /**
     * Holds the four signed manifest fields once urai has parsed them: number, name, download link
     * and a long time value.
     */
    public static class Info {
        public int kode;
        public long waktu;
        public String nama = "";
        public String url = ""; // tautan unduhan
    }

    /** Urai pesan topik; null bila field hilang, tidak terbaca atau tanda tangan tidak sah. */
    public static Info urai(String isi, String kunciPublik) {
        try {
            // "kode|nama|url|waktu" | tanda tangan (Base64).
            String[] b = isi.split("\\|", 5);
            // With limit 5 the array never has more than five pieces, so this only rejects
            // payloads with fewer than four separators. Any further | stays inside the signature
            // piece.
            if (b.length != 5) return null;
            String data = b[0] + "|" + b[1] + "|" + b[2] + "|" + b[3];

            PublicKey kunci = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(b64(kunciPublik)));
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(kunci);
            v.update(data.getBytes("UTF-8"));
            // Fields are parsed only after the signature passes. A bad key, bad signature bytes,
            // null input or a non-numeric kode or waktu all reach the catch and give null.
            if (!v.verify(b64(b[4]))) return null;

            Info r = new Info();
            r.kode = Integer.parseInt(b[0].trim());
            r.nama = b[1];
            r.url = b[2];
            r.waktu = Long.parseLong(b[3].trim());
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    public static Info urai(String isi) { return urai(isi, KUNCI_PUBLIK); }

    /** Ambil manifes pembaruan terakhir; null bila belum ada. */
    public static Info ambil(String topik, String kunciPublik) throws IOException {
        for (String[] b : Dunia.baca(topik, 1300)) {
            // The first message for the exact topic with a non-empty payload decides the result,
            // even when urai rejects it; later messages are not tried.
            if (b[0].equals(topik) && b[1].length() > 0) return urai(b[1], kunciPublik);
        }
        return null;
    }

    public static Info ambil() throws IOException { return ambil(TOPIK, KUNCI_PUBLIK); }

    /** Terima tautan unduhan hanya bila aman: HTTPS tanpa spasi, panjang wajar. */
    public static boolean urlAman(String url) {
        return url != null && url.startsWith("https://")
                && url.indexOf(' ') < 0 && url.length() < 200;
    }

    static byte[] b64(String teks) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Removing everything outside the alphabet also drops = padding and line breaks, so
        // indexOf below never returns -1.
        teks = teks.replaceAll("[^A-Za-z0-9+/]", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bit = 0;
        for (int i = 0; i < teks.length(); i++) {
            // Each character adds 6 bits, and a byte is written whenever 8 are pending. Four
            // characters give three bytes; two give one byte and the 4 leftover bits are dropped.
            // High bits lost from buf do not matter, since only the low bits are read.
            buf = (buf << 6) | a.indexOf(teks.charAt(i));
            bit += 6;
            if (bit >= 8) { bit -= 8; out.write((buf >> bit) & 0xFF); }
        }
        return out.toByteArray();
    }
}
