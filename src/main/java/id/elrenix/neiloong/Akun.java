/*
 * Registers and signs in player accounts whose records are retained MQTT messages, read and
 * written through Dunia.baca and Dunia.kirim. Registration draws a random 16-byte salt and derives
 * a token with PBKDF2-HMAC-SHA256. It then publishes the salt, the SHA-256 of the token and the
 * creation time. Login re-derives the token from the password and the stored salt and compares
 * hashes. cek later re-checks a token kept on the device without needing the password.
 */
package id.elrenix.neiloong;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Akun pemain, tersimpan di topik neiloong/v1/akun/<nama> dengan format
 * "garam|pemeriksa|dibuat". Token = PBKDF2(sandi, garam) disimpan di HP;
 * pemeriksa = SHA-256(token). Sandi dan token tidak pernah ada di broker.
 */
public class Akun {

    /**
     * The account name is appended to this prefix, so each account has its own retained topic.
     */
    static final String TOPIK = "neiloong/v1/akun/";
    /**
     * Changing this count changes every derived token, so verifiers already stored would stop
     * matching.
     */
    static final int PUTARAN = 20000;

    public static class Hasil {
        public boolean ok;
        public String pesan = "";
        public String token;
    }

    /** null bila nama sah; selain itu pesan galat. Tanpa jaringan (dipanggil di thread UI). */
    public static String cekNama(String user) {
        return Dunia.namaSah(user) ? null : "Username 3-12 karakter: huruf kecil, angka, atau _";
    }

    /** Daftar (daftar=true) atau masuk. Tidak pernah null. */
    public static Hasil proses(boolean daftar, String user, String sandi) {
        // ok starts false, so every early return below reports failure with only pesan set.
        Hasil h = new Hasil();
        try {
            // Both branches need the record: registration uses it to reject a taken name, login to
            // read the salt.
            String rek = rekam(user);
            if (daftar) {
                if (rek != null) { h.pesan = "Username \"" + user + "\" sudah dipakai"; return h; }
                byte[] g = new byte[16];
                new java.security.SecureRandom().nextBytes(g);
                // The salt is used as the UTF-8 bytes of its 32-character hex form, so login must
                // pass the same hex string back in.
                String garam = hex(g), token = turunan(sandi, garam);
                Dunia.kirim(TOPIK + user, (garam + "|" + hex(sha256(token)) + "|"
                        + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                h.ok = true; h.token = token; h.pesan = "Akun \"" + user + "\" berhasil dibuat";
                return h;
            }
            if (rek == null) { h.pesan = "Akun \"" + user + "\" tidak ditemukan"; return h; }
            // Record fields: b[0] salt, b[1] hex SHA-256 of the token, b[2] creation time.
            String[] b = rek.split("\\|");
            if (b.length < 3 || b[0].length() == 0) { h.pesan = "Data akun rusak"; return h; }
            String token = turunan(sandi, b[0]);
            if (!hex(sha256(token)).equals(b[1])) { h.pesan = "Kata sandi salah"; return h; }
            h.ok = true; h.token = token; h.pesan = "Berhasil masuk sebagai " + user;
        } catch (SocketTimeoutException e) {
            h.pesan = "Server tidak menjawab";
        } catch (InterruptedIOException e) {
            h.pesan = "Dibatalkan";
        } catch (IOException e) {
            h.pesan = "Gagal menghubungi server: " + Dunia.alasan(e);
        }
        return h;
    }

    /** 0 sah, 1 akun tidak ada, 2 token tidak cocok (sandi berubah) atau data rusak, 3 server tak terjangkau. */
    public static int cek(String user, String token) {
        String rek;
        try { rek = rekam(user); } catch (IOException e) { return 3; }
        if (rek == null) return 1;
        String[] b = rek.split("\\|");
        // A missing token counts as a mismatch, not as a missing account.
        if (b.length < 3 || token == null) return 2;
        return hex(sha256(token)).equals(b[1]) ? 0 : 2;
    }

    /** Isi catatan akun; null bila tidak ada. */
    private static String rekam(String user) throws IOException {
        String topik = TOPIK + user;
        // Only an exact topic match with a non-empty payload counts, because publishing an empty
        // payload deletes the record.
        for (String[] b : Dunia.baca(topik, 1300))
            if (b[0].equals(topik) && b[1].length() > 0) return b[1];
        return null;
    }

    private static String turunan(String sandi, String garam) {
        try {
            // A 256-bit key gives a 64-character hex token.
            PBEKeySpec k = new PBEKeySpec(sandi.toCharArray(), garam.getBytes(StandardCharsets.UTF_8), PUTARAN, 256);
            return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(k).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first; for example 0x3A gives
        // "3a".
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }
}
