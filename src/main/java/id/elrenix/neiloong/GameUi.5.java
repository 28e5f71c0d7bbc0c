package id.elrenix.neiloong;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Layar non-permainan (autentikasi, profil, papan peringkat) dan render tombolnya. Berbagi field
 *  dengan GameView lewat referensi induk. */
public class GameUi {

    static class Btn { String id; String label; final RectF r = new RectF(); boolean enabled = true; }

    final GameView g;

    int unlocked = 1;
    final ArrayList<Btn> btns = new ArrayList<>();
    Btn press;
    double sT;

    String accUser = "", accStatus = "";
    volatile int authState = 2;
    volatile boolean accBusy = false;

    // PROFIL (bio, warna, statistik) + papan peringkat.
    final ArrayList<Dunia.W> dunSaya = new ArrayList<>();   // dunia yang dibuat pemain
    long bergabung = 0;                                   // waktu akun dibuat (epoch ms)
    String bio = "";
    final ArrayList<Profil> papan = new ArrayList<>();   // peringkat semua pemain
    int papanHal = 0;
    long papanT = 0;                                     // waktu refresh terakhir (ms)
    volatile boolean papanBusy = false;
    volatile String papanStatus = "";

    void drawPapan(Canvas c) {
        float w = g.W, h = g.H;
        if (accUser.length() == 0) { go(9); return; }
        bgDay(c);
        // The board is reloaded while this screen is drawn, at most once per 15 s, and never while
        // a request is still running.
        if (!papanBusy && System.currentTimeMillis() - papanT > 15000) refreshPapan(true);
        title(c, "PERINGKAT", h * 0.09f, w * 0.13f);
        Paint p = P();
        ArrayList<Profil> snap;
        // The board is copied under its lock, and the rest of the frame reads only the copy. A
        // refresh that changes papan mid-draw therefore can't disturb the loop.
        synchronized (papan) { snap = new ArrayList<>(papan); }
        // The page count is at least 1, so an empty board shows "1/1" and the clamp below yields
        // page 0. For example, 13 entries give (13+5)/6 = 3 pages.
        int n = snap.size(), perHal = 6, hal = Math.max(1, (n + 5) / 6);
        // This keeps the current page valid when a refresh returns fewer entries.
        if (papanHal >= hal) papanHal = hal - 1;
        int me = -1;
        for (int i = 0; i < n; i++) if (snap.get(i).user.equals(accUser)) { me = i; break; }
        boolean busy = papanBusy;
        String info = busy ? "Sedang menghubungi server..." : (papanStatus.length() > 0 ? papanStatus : "Skor terbaik semua pemain");
        info = fit(info, dp(13), w * .86f); outlined(c, info, w / 2, h * 0.135f, dp(13), -1, 0xFF1F5E9E, Paint.Align.CENTER);
        float rh = Math.min(h * 0.085f, dp(64)), top = h * 0.17f;
        for (int i = 0; i < perHal; i++) {
            int idx = papanHal * perHal + i; if (idx >= n) break;
            Profil pr = snap.get(idx); float ry = top + i * (rh + dp(8)), cy = ry + rh / 2;
            boolean mine = pr.user.equals(accUser);
            // The first three ranks get their own palettes. k[2] is reused for the rank badge, and
            // the player's own row swaps the border colour.
            int[] k = idx == 0 ? new int[]{0xFFFFF3C4, 0xFFFFD54F, 0xFFFFA000}
                    : idx == 1 ? new int[]{0xFFF4F6F9, 0xFFD5DBE3, 0xFF8FA0B5}
                    : idx == 2 ? new int[]{0xFFFFE6D2, 0xFFE0A478, 0xFFB8743F}
                    : new int[]{0xEEFFFFFF, 0xEEE6F3FF, 0xFF8FB9E8};
            // Row buttons are created anew each frame with id "rk"+idx. Because of that, press is
            // matched by id rather than by instance.
            Btn b = new Btn(); b.id = "rk" + idx; b.r.set(w * .06f, cy - rh / 2, w * .94f, cy + rh / 2); btns.add(b);
            boolean pressD = press != null && press.id.equals(b.id);
            float dy = pressD ? dp(2) : 0;
            panel(c, b.r.left, b.r.top + dy, b.r.right, b.r.bottom + dy, dp(16), k[0], k[1], mine ? 0xFF1E7BD8 : k[2]);
            // lencana peringkat
            float bx = w * .14f; p.setColor(idx < 3 ? k[2] : 0xFF8FB9E8); c.drawCircle(bx, cy + dy, rh * .34f, p);
            // Ranks 1 to 9 are single digits and use the larger font.
            outlined(c, String.valueOf(idx + 1), bx, dp(6) + (cy + dy), idx < 9 ? dp(18) : dp(15), -1, 0xFF22364F, Paint.Align.CENTER);
            // foto pemain
            float fr = Math.min(rh * .36f, dp(23)), fx = w * .235f + fr;
            float nx = fx + fr + dp(8);
            // The colour index is clamped to 0..7 so an out-of-range value can't index past WARNA.
            fotoKecil(c, fx, cy + dy, fr, GameView.normSkin(pr.skin), Multi.WARNA[Math.max(0, Math.min(7, pr.warna))]);
            outlined(c, fit(mine ? pr.user + " (Anda)" : pr.user, dp(16), w * .66f - nx), nx, cy + dy + dp(6), dp(16), 0xFF22364F, 0x00FFFFFF, Paint.Align.LEFT);
            // koin + skor
            coin(c, w * .7f, cy + dy, dp(11)); outlined(c, String.valueOf(pr.skor), w * .9f, cy + dy + dp(6), dp(18), 0xFF1F5E9E, 0x00FFFFFF, Paint.Align.RIGHT);
        }
        if (n == 0 && !busy) outlined(c, "Belum ada skor. Mainkan dunia dan jadilah yang pertama!", w / 2, h * 0.32f, dp(14), -1, 0xFF1F5E9E, Paint.Align.CENTER);
        // baris "skor Anda" + navigasi halaman
        float fy = h * 0.745f;
        panel(c, w * .06f, fy - h * .032f, w * .94f, fy + h * .032f, dp(14), 0xFFFFF3C4, 0xFFFFE9A8, 0xFFFFA000);
        // The player's rank comes from the full snapshot, so it shows even when their row is on
        // another page.
        String mine = me >= 0 ? "Peringkat Anda: #" + (me + 1) + " dari " + n + "   \u2022   skor " + snap.get(me).skor : "Peringkat Anda: belum ada skor";
        outlined(c, mine, w / 2, fy + dp(5), dp(14), 0xFF22364F, 0x00FFFFFF, Paint.Align.CENTER);
        float by = h * .83f, bw = Math.min(h * .065f, dp(52));
        // Prev and next are enabled only when a page exists in that direction.
        button(c, "kprev", "<", w * .17f, by, w * .18f, bw, 3, papanHal > 0);
        button(c, "knext", ">", w * .83f, by, w * .18f, bw, 3, papanHal < hal - 1);
        Paint tp = g.tp; tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.CENTER); tp.setTextSize(dp(15)); tp.setColor(-1);
        c.drawText(L.t("Halaman") + " " + (papanHal + 1) + "/" + hal, w / 2, by + dp(5), tp);
        button(c, "back", "KEMBALI", w / 2, h * 0.93f, w * .5f, Math.min(h * .07f, dp(54)), 4, true);
    }

    // PROFIL: foto, nama, bio, pemilih warna nama, dan statistik.
    void drawProfil(Canvas c) {
        float w = g.W, h = g.H;
        if (accUser.length() == 0) { go(9); return; }   // akun diganti di layar autentikasi
        bgDay(c);
        title(c, "PROFIL", h * 0.09f, w * 0.13f);
        Paint p = P();
        // Same 0..7 clamp as the board uses for WARNA.
        int myCol = Multi.WARNA[Math.max(0, Math.min(7, g.myWarna))];

        // Kartu identitas: foto (karakter pilihan) + nama.
        panel(c, w * .06f, h * .12f, w * .94f, h * .505f, dp(22), 0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        float cx = w / 2, fy = h * 0.225f, fr = w * .155f;
        p.setColor(myCol); c.drawCircle(cx, fy, dp(5) + fr, p);
        p.setColor(0xFFFFF3C4); c.drawCircle(cx, fy, fr, p);
        if (g.nl != null) {
            // The shared hero fields are saved and overridden so the hero draws at profile size in
            // a neutral pose. They are restored right after, so the game view keeps its own
            // values.
            float sc = g.cell; int sf = g.hface; float sh = g.hop; int ss = g.state;
            g.cell = w * .19f; g.hface = 0; g.hop = 0; g.state = 0;
            c.save(); c.clipPath(circleClip(cx, fy, fr));
            c.translate(cx, g.cell * .17f + fy + (float) Math.sin(sT * 2.2) * dp(2));
            g.drawHeroBody(c, false, 1, 1, 1); c.restore();
            g.cell = sc; g.hface = sf; g.hop = sh; g.state = ss;
        }
        outlined(c, accUser, cx, fy + fr + dp(34), dp(24), myCol, 0xFF22364F, Paint.Align.CENTER);
        // A value of 0 means the join time is unknown, and the text falls back to "Baru
        // bergabung".
        String sejak = bergabung > 0 ? new SimpleDateFormat("d MMMM yyyy", L.loc()).format(new Date(bergabung)) : "baru bergabung";
        outlined(c, bergabung > 0 ? "Bergabung " + sejak : "Baru bergabung", cx, fy + fr + dp(56), dp(12.5f), 0xFF4A6080, 0x00FFFFFF, Paint.Align.CENTER);

        // Bio (ketuk untuk mengubah).
        Btn bb = new Btn(); bb.id = "pbio"; bb.r.set(w * .1f, h * .405f, w * .9f, h * .485f); btns.add(bb);
        boolean din = press != null && press.id.equals(bb.id);
        p.setColor(din ? 0xFFDCE7F7 : 0xFFEAF1FB); c.drawRoundRect(bb.r, dp(14), dp(14), p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.5f)); p.setColor(0xFFB7C6DD); c.drawRoundRect(bb.r, dp(14), dp(14), p); p.setStyle(Paint.Style.FILL);
        boolean ada = bio.length() > 0;
        String bt = ada ? "\u201c" + bio + "\u201d" : "Ketuk untuk menulis bio...";
        bt = fit(bt, dp(14), w * .64f);
        outlined(c, bt, w * .14f, dp(5) + h * .4425f, dp(14), ada ? 0xFF22364F : 0xFF8A97A8, 0x00FFFFFF, Paint.Align.LEFT);
        outlined(c, "UBAH", w * .86f, h * .4425f + dp(5), dp(12), 0xFF1E7BD8, 0x00FFFFFF, Paint.Align.RIGHT);

        // Pemilih warna nama (8 warna).
        outlined(c, "WARNA NAMA", cx, h * .545f, dp(12), -1, 0xFF1F5E9E, Paint.Align.CENTER);
        // x0 centres the eight swatches on cx: i=0 sits at cx-3.5·gap and i=7 at cx+3.5·gap.
        float cr = Math.min(w * .042f, dp(19)), gap = w * .108f, x0 = cx - gap * 3.5f;
        for (int i = 0; i < 8; i++) {
            float ccx = i * gap + x0, ccy = h * .585f;
            // The touch area extends dp(4) beyond the swatch on every side.
            Btn bc = new Btn(); bc.id = "pw" + i; bc.r.set(ccx - cr - dp(4), ccy - cr - dp(4), ccx + cr + dp(4), ccy + cr + dp(4)); btns.add(bc);
            // The white ring is drawn before the shadow and the swatch, so only its outer edge
            // stays visible around the selected colour.
            if (i == g.myWarna) { p.setColor(-1); c.drawCircle(ccx, ccy, dp(4) + cr, p); }
            p.setColor(0x44000000); c.drawCircle(ccx, dp(2) + ccy, cr, p);
            p.setColor(Multi.WARNA[i]); c.drawCircle(ccx, ccy, cr, p);
            if (i == g.myWarna) { p.setColor(-1); c.drawCircle(ccx, ccy, cr * .35f, p); }
        }

        // Statistik pemain: skor terbaik, jumlah dunia buatan, level terbuka.
        String[] lab = {"Skor terbaik", "Dunia dibuat", "Level"};
        String[] val = {String.valueOf(g.best), String.valueOf(dunSaya.size()), unlocked + "/10"};
        for (int i = 0; i < 3; i++) {
            float sx = w * (i * .31f + .19f), sy = h * .7f;
            panel(c, sx - w * .135f, sy - h * .035f, w * .135f + sx, sy + h * .035f, dp(14), 0xEEFFFFFF, 0xEEE6F3FF, 0xFF8FB9E8);
            outlined(c, val[i], sx, sy + dp(2), dp(18), 0xFF1F5E9E, 0x00FFFFFF, Paint.Align.CENTER);
            outlined(c, lab[i], sx, sy + dp(19), dp(10.5f), 0xFF4A6080, 0x00FFFFFF, Paint.Align.CENTER);
        }
        button(c, "logout", "KELUAR AKUN", w / 2, h * .82f, w * .62f, Math.min(h * .065f, dp(52)), 5, true);
        button(c, "back", "KEMBALI", w / 2, h * 0.93f, w * .5f, Math.min(h * .07f, dp(54)), 4, true);
    }

    Path circleClip(float cx, float cy, float r) { Path pa = new Path(); pa.addCircle(cx, cy, r, Path.Direction.CW); return pa; }

    void drawAuth(Canvas c) {
        float w = g.W, h = g.H;
        // When a user is signed in and authState is 1, this screen is skipped entirely.
        if (accUser.length() > 0 && authState == 1) { go(1); return; }
        bgDay(c);
        float t = (float) Math.sin(sT * 2.2) * dp(5);
        title(c, "NEILOONG", h * 0.12f, w * .165f);
        Paint p = P();
        // hero sprite idle
        if (g.nl != null) {
            // Same save, override and restore of the shared hero fields as on the profile screen,
            // here at w * .34f.
            float sc = g.cell; int sf = g.hface; float sh = g.hop; int ss = g.state;
            g.cell = w * .34f; g.hface = 0; g.hop = 0; g.state = 0;
            p.setColor(0x33000000); RectF rf = g.rf; rf.set(w / 2 - w * .17f, h * .345f + w * .05f, w * .17f + w / 2, h * .345f + w * .1f); c.drawOval(g.rf, p);
            c.save(); c.translate(w / 2, h * 0.31f + t); g.drawHeroBody(c, false, 1, 1, 1); c.restore();
            g.cell = sc; g.hface = sf; g.hop = sh; g.state = ss;
        }
        // While a request is running, the busy message replaces any stored status.
        boolean masuk = accUser.length() > 0; String st = accBusy ? "Sedang menghubungi server..." : (accStatus.length() > 0 ? accStatus : "Masuk atau buat akun untuk bermain");
        float bh = Math.min(h * .07f, dp(56)), bw = w * .78f;
        panel(c, w * .08f, h * .495f, w * .92f, h * .575f, dp(16), 0xEEFFFFFF, 0xEEE6F3FF, 0xFF8FB9E8);
        String sapa = masuk ? "Akun: " + accUser : "Neiloong dimainkan lewat internet";
        outlined(c, sapa, w / 2, h * .52f, dp(15), 0xFF22364F, 0x00FFFFFF, Paint.Align.CENTER);
        outlined(c, fit(st, dp(12.5f), w * .8f), w / 2, h * .52f + dp(22), dp(12.5f), accBusy ? 0xFFB36200 : 0xFF1F5E9E, 0x00FFFFFF, Paint.Align.CENTER);
        // Both buttons are disabled while a request is in flight.
        if (!masuk) {
            button(c, "login", "MASUK", w / 2, h * .64f, bw, bh, 0, !accBusy);
            button(c, "register", "DAFTAR AKUN BARU", w / 2, h * .64f + bh * 1.3f, bw, bh, 1, !accBusy);
        } else if (authState == 3) {
            button(c, "acoba", "COBA LAGI", w / 2, h * .64f, bw, bh, 2, !accBusy);
        }
        outlined(c, "Akun tersimpan di HP ini untuk masuk otomatis.", w / 2, h * .935f, dp(12), -1, 0xFF2B5E22, Paint.Align.CENTER);
        outlined(c, "Studio Contoh  v3.25.1", w / 2, h * .965f, dp(12), 0xFFEFFFE0, 0xFF2B5E22, Paint.Align.CENTER);
    }

    // Menerjemahkan lalu memotong teks dengan "…" agar muat dalam lebar max (pencarian biner).
    String fit(String s, float sz, float max) {
        // Input is capped at 300 characters first, which bounds the cost of each measureText call.
        s = L.t(s); g.tp.setTextSize(sz); if (s.length() > 300) s = s.substring(0, 300);
        // Strings of four characters or fewer are returned whole, even when they are wider than
        // max.
        if (s.length() <= 4 || g.tp.measureText(s) <= max) return s;
        int lo = 1, hi = s.length() - 2, best = -1;
        // Binary search for the longest prefix that still fits with "…" appended. Only prefixes of
        // 1 to length-2 characters are tried, so a truncated result always drops at least two
        // characters.
        while (lo <= hi) { int mid = (lo + hi) >>> 1; if (g.tp.measureText(s.substring(0, mid).trim() + "\u2026") <= max) { best = mid; lo = mid + 1; } else hi = mid - 1; }
        // If no prefix fits, it falls back to min(3, length-2) characters plus "…". The result may
        // then still be wider than max.
        return s.substring(0, best < 0 ? Math.min(3, s.length() - 2) : best).trim() + "\u2026";
    }
}
