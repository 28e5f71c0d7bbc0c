package id.elrenix.neiloong;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import java.util.ArrayList;

public class GameUi {

    int unlocked = 1;
    double sT;
    final ArrayList<Btn> btns = new ArrayList<>();
    Btn press;
    volatile boolean perluUpdate = false;
    volatile Pembaruan.Info updInfo;
    volatile String updPesan = "";
    String namaSaya = "";
    int kodeSaya = 0;

    /** Autentikasi akun (1 = sudah masuk). */
    String accUser = "";
    volatile int authState = 2;

    /** Peringkat Global. */
    volatile boolean papanBusy = false;
    long papanT;

    /** Tombol layar: id, label, area sentuh. */
    static class Btn { String id, label; final RectF r = new RectF(); boolean enabled = true; }

    volatile int pilihPos = -1; // posisi skin terpilih di Home (<0 → ikut skin yang dipakai)

    volatile boolean dunBusy = false, dunAuto = false;
    long dunTerakhir;

    final GameView g;

    void bgDay(Canvas c) {
        final float w = g.W, h = g.H;
        Paint p = P();
        // langit
        float horizon = h * 0.66f;
        g.useShader(new LinearGradient(0, 0, 0, horizon,
                0xFF4FB2FF, 0xFFDDF4FF, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        // A shader overrides the paint colour, so it is cleared before solid fills.
        p.setShader(null);
        // matahari + cahaya
        float sx = w * 0.82f, sy = h * 0.12f, glow = w * 0.34f;
        g.useShader(new RadialGradient(sx, sy, glow, 0xAAFFF6C0, 0x00FFF6C0,
                Shader.TileMode.CLAMP));
        c.drawCircle(sx, sy, glow, p);
        p.setShader(null);
        p.setColor(0xFFFFF3A0);
        c.drawCircle(sx, sy, w * 0.075f, p);
        // awan berjalan
        for (int i = 0; i < 4; i++) {
            // Clouds start 0.45w apart and drift at (3i+6) per unit of sT, so the lower clouds
            // move faster.
            double d = i * w * 0.45 + sT * (i * 3 + 6);
            // Clouds wrap on a 1.5w track shifted left by 0.25w, so each one enters past the left
            // edge and leaves past the right. With w=1000, i=1 and sT=10: d=450+90=540,
            // cx=540%1500-250=290.
            float cx = (float) (d % (1.5 * w) - w * 0.25);
            float cy = (i * 0.075f + 0.07f) * h;
            float cs = w * (i * 0.012f + 0.07f);
            p.setColor(0xCCFFFFFF);
            g.rf.set(cx - cs * 2.2f, cy - cs * 0.55f, cx + cs * 2.2f, cy + cs * 0.55f);
            c.drawOval(g.rf, p);
            g.rf.set(cx - cs * 1.2f, cy - cs * 1.1f, cx + cs * 1.0f, cy + cs * 0.2f);
            c.drawOval(g.rf, p);
        }
        // dua lapis bukit
        float base = h * 0.62f;
        for (int i = 0; i < 2; i++) {
            p.setColor(i == 0 ? 0xFF9ED8A8 : 0xFF6CBF6F);
            Path path = g.path;
            path.reset();
            path.moveTo(0, base + dp(8));
            // Samples every 20px up to w+20 so the last segment passes the right edge. The sine
            // factor ranges from 0.1 to 1, so the back hill rises at most 0.07h above base and the
            // front one 0.035h.
            for (float x = 0; x <= w + 20; x += 20) {
                path.lineTo(x, base - (i == 0 ? 0.07f : 0.035f) * h
                        * ((float) Math.sin((i == 0 ? 0.008f : 0.013f) * x + (i << 1)) * 0.45f + 0.55f));
            }
            // Closing below base lets the grass drawn next hide the hills' lower edge.
            path.lineTo(w, base + dp(20));
            path.lineTo(0, base + dp(20));
            path.close();
            c.drawPath(path, p);
        }
        // rumput
        g.useShader(new LinearGradient(0, base, 0, h,
                0xFF63B85A, 0xFF3F8F43, Shader.TileMode.CLAMP));
        c.drawRect(0, base, w, h, p);
        p.setShader(null);
        // pohon & semak
        float oC = g.cell;
        // drawProp sizes props from g.cell, so cell is set for the background and restored
        // afterwards.
        g.cell = w / 6.5f;
        g.drawProp(c, "tree0", w * 0.1f, h * 0.8f, 1f, false);
        g.drawProp(c, "treebig0", w * 0.9f, h * 0.82f, 1f, false);
        g.drawProp(c, "bush0", w * 0.3f, h * 0.93f, 1f, false);
        g.drawProp(c, "bush0", w * 0.74f, h * 0.95f, 1f, false);
        g.drawProp(c, "pine0", w * 0.04f, horizon, 0.8f, false);
        g.cell = oC;
    }

    void title(Canvas c, String s, float cy, float size) {
        s = L.t(s);
        float w = g.W; Paint p = g.tp;
        p.setStyle(Paint.Style.FILL); p.setShader(null); p.setTextSize(size);
        float nat = p.measureText(s) + size * 0.3f;
        // Shrinks the font so the text plus 0.3·size of padding fits in 94% of the width. With
        // w=1000 and nat=1175, size is scaled by 940/1175 = 0.8.
        if (nat > w * 0.94f) size *= (w * 0.94f) / nat;
        p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(size * 0.2f);
        p.setStrokeJoin(Paint.Join.ROUND); p.setShader(null);
        // Two offset strokes form a dark outline. The gradient fill must be drawn last so it
        // covers their inner half.
        p.setColor(0xFF0F2347); c.drawText(s, w / 2f + size * 0.05f, cy + size * 0.08f, p);
        p.setColor(0xFF1B3A6B); c.drawText(s, w / 2f, cy + size * 0.04f, p);
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(0, cy - size, 0, cy,
                0xFFFFFFFF, 0xFFCFE4FF, Shader.TileMode.CLAMP));
        c.drawText(s, w / 2f, cy, p); p.setShader(null);
    }

    void drawHome(Canvas c) {
        final float w = g.W, h = g.H;
        long now0 = System.currentTimeMillis();
        // Refresh otomatis: dunia tiap 20 dtk, papan tiap 40 dtk (hanya bila sudah masuk).
        if (accUser.length() > 0 && authState == 1) {
            // Worlds refresh after 20000 ms and the board after 40000 ms, never while a request is
            // still busy.
            if (!dunBusy && !dunAuto && now0 - dunTerakhir > 20000) refreshWorlds(true);
            if (!papanBusy && now0 - papanT > 40000) refreshPapan(true);
        }
        bgDay(c);
        float bob = (float) Math.sin(sT * 2.2) * dp(5);
        title(c, "NEILOONG", h * 0.145f, w * 0.165f);
        Paint p = P();
// papan tulis menu
        float bw = w * 0.62f;
        float bcy = h * 0.185f;
        p.setColor(0xCC1B3A6B);
        g.rf.set(w / 2f - bw / 2f, bcy - dp(16),
                w / 2f + bw / 2f, bcy + dp(12));
        c.drawRoundRect(g.rf, dp(14), dp(14), p);
// papan kapur
        p.setColor(0x22FFFFFF);
        g.rf.set(w / 2f - bw / 2f + dp(4), bcy - dp(14),
                w / 2f + bw / 2f - dp(4), bcy - dp(2));
        c.drawRoundRect(g.rf, dp(10), dp(10), p);

        outlined(c, "Petualangan Seru di Taman", w / 2f, bcy + dp(4),
                dp(14), -1, 0x00FFFFFF, Paint.Align.CENTER);

        // skin terpilih
        int pos = pilihPos;
        // pilihPos is volatile, so it is read once into pos. An out-of-range value falls back to
        // the skin in use and is written back.
        if (pos < 0 || pos >= GameView.URUT_SKIN.length) {
            pos = posisiSkin(g.mySkin);
            pilihPos = pos;
        }
        int wid = GameView.URUT_SKIN[pos];
        boolean terkunci = !g.skinAda(wid) || !g.skinTerbuka(wid);

        // preview pahlawan
        if (g.nl != null) {
            // The preview borrows the game's hero fields. Every field overwritten here must be
            // restored after drawing, or the game hero keeps the preview size, pose and skin.
            float oC = g.cell; int oF = g.hface; float oH = g.hop;
            int oS = g.state, oSel = g.skinSel;
            g.cell = w * 0.40f;
            g.hface = 0; g.hop = 0; g.state = 0; g.skinSel = wid;
            p.setColor(0x33000000);
            g.rf.set(w * 0.5f - w * 0.20f, h * 0.385f + w * 0.06f,
                    w * 0.5f + w * 0.20f, h * 0.385f + w * 0.12f);
            c.drawOval(g.rf, p);
            c.save();
            c.translate(w * 0.5f, h * 0.35f + bob);
            g.drawHeroBody(c, false, terkunci ? 0.45f : 1f, 1f, 1f);
            c.restore();
            g.cell = oC; g.hface = oF; g.hop = oH; g.state = oS; g.skinSel = oSel;
        }
        // Drawn after the hero with the same bob, so the lock sits on top and moves with it.
        if (terkunci) gembok(c, w * 0.5f, h * 0.37f + bob, w * 0.085f);

        // Panah ◄ ► untuk ganti skin
        for (int sd = 0; sd < 2; sd++) {
            float ax = sd == 0 ? w * 0.12f : w * 0.88f, ay = h * 0.37f;
            float as = w * 0.04f;
            Btn ab = new Btn(); ab.id = sd == 0 ? "skin_p" : "skin_n";
            // The hit area is 3.4·as by 4.4·as, larger than the drawn arrow of about 1.8·as by
            // 2.1·as.
            ab.r.set(ax - as * 1.7f, ay - as * 2.2f, ax + as * 1.7f, ay + as * 2.2f);
            btns.add(ab);
            boolean tk = press != null && press.id.equals(ab.id);
            // While pressed, the arrow shrinks to 88% and turns yellow.
            float dir = sd == 0 ? -1 : 1, sc = tk ? 0.88f : 1f;
            g.path.reset();
            g.path.moveTo(ax + dir * as * sc, ay);
            g.path.lineTo(ax - dir * as * 0.80f * sc, ay - as * 1.05f * sc);
            g.path.lineTo(ax - dir * as * 0.80f * sc, ay + as * 1.05f * sc);
            g.path.close();
            p.setStyle(Paint.Style.FILL);
            c.save();
            // The shadow copy is drawn 3dp lower first so the arrow covers it.
            c.translate(0, dp(3));
            p.setColor(0x55000000);
            c.drawPath(g.path, p);
            c.restore();
            p.setColor(tk ? 0xFFFFE08A : 0xFFFFFFFF);
            c.drawPath(g.path, p);
        }

        // Nama skin + status (centang = dipakai, gembok = terkunci + syarat)
        String nm = L.t(GameView.NAMA_SKIN[wid]);
        Paint tp = g.tp;
        tp.setStyle(Paint.Style.FILL); tp.setShader(null);
        tp.setTextAlign(Paint.Align.LEFT); tp.setTextSize(dp(13));
        // Space for the lock or check icon is reserved only when one is drawn. Pill width is text
        // plus 26dp of padding plus the icon.
        float nw = terkunci || wid == g.mySkin ? dp(20) : 0;
        float pw = tp.measureText(nm) + dp(26) + nw;
        float bh2 = dp(28), cy = h * 0.468f;
        pil(c, w / 2f - pw / 2f, cy - bh2 / 2f, w / 2f + pw / 2f, cy + bh2 / 2f,
                bh2 / 2f, 0xC8101725, false);
        float tx = w / 2f - pw / 2f + dp(13);
        if (terkunci) gembokKecil(c, tx + dp(6), cy + dp(2), dp(13), 0xFFFFC857);
        else if (wid == g.mySkin) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.2f));
            p.setStrokeCap(Paint.Cap.ROUND); p.setColor(0xFF69F0AE);
            c.drawLine(tx, cy, tx + dp(4), cy + dp(4.5f), p);
            c.drawLine(tx + dp(4), cy + dp(4.5f), tx + dp(12), cy - dp(5), p);
            p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT);
        }
        tp.setColor(0xFFFFFFFF);
        c.drawText(nm, tx + nw, cy + dp(4.6f), tp);
        if (terkunci) outlined(c, "Terkunci: selesaikan " + GameView.syaratSkin(wid) + " level",
                w / 2f, cy + bh2 / 2f + dp(15), dp(11.5f), 0xFFFFE08A, 0xFF5A3A00,
                Paint.Align.CENTER);

        // Button height follows the screen height but is capped at 62dp.
        float mw = w * 0.74f, bh = Math.min(h * 0.075f, dp(62)), menuY = h * 0.56f;
        button(c, "mabar", "BERMAIN", w / 2f, menuY,
                mw, bh * 1.25f, 0, true);
        button(c, "papan", "PERINGKAT GLOBAL", w / 2f, menuY + 1.6f * bh,
                mw, bh * 0.95f, 1, true);
        float ew = mw * 0.325f;
        // Three buttons of 0.325·mw leave 0.025·mw, split into two gaps. With mw=740: ew=240.5 and
        // gap=9.25.
        float gap = (mw - ew * 3) / 2f;
        float eh = bh * 0.92f;
        // The three buttons share the smallest size that fits any of their labels, so their texts
        // match.
        float esl = Math.min(ukuranTombol("PROFIL", ew, eh),
                Math.min(ukuranTombol("CARA MAIN", ew, eh), ukuranTombol("PENGATURAN", ew, eh)));
        // Centre of the first button is the menu's left edge plus half a button width.
        float ecx0 = ew / 2f + (w / 2f - mw / 2f), ey = menuY + bh * 2.75f;
        button(c, "profil", "PROFIL", ecx0, ey,
                ew, eh, 1, true, esl);
        button(c, "help", "CARA MAIN", ecx0 + ew + gap, ey,
                ew, eh, 1, true, esl);
        button(c, "settings", "PENGATURAN", ecx0 + (ew + gap) * 2, ey,
                ew, eh, 1, true, esl);
        // status akun + versi
        outlined(c, "Masuk sebagai " + accUser + "   \u2022   Skor terbaik " + g.best,
                w / 2f, h * 0.935f, dp(14), 0xFFFFFFFF, 0xFF2B5E22, Paint.Align.CENTER);
        outlined(c, "Studio Contoh  v3.25.1",
                w / 2f, h * 0.965f, dp(12), 0xFFEFFFE0, 0xFF2B5E22, Paint.Align.CENTER);
    }

    void drawLevels(Canvas c) {
        final float w = g.W, h = g.H;
        bgDay(c);
        title(c, "PILIH LEVEL", h * 0.10f, w * 0.12f);
        float bw = w * 0.43f, bh = Math.min(h * 0.082f, dp(66));
        float top = h * 0.18f, gx = 0.46f, gy = 1.28f;
        float nz = bh * 0.62f, lx = nz * 0.78f;
        float tw = bw - (bh * 0.5f + lx) - dp(38);
        float tsz = 99;
        // Only unlocked names are measured, since locked rows show "Level n" instead. tsz starts
        // at 99, and any result still above 90 is replaced by 13dp.
        for (int i = 0; i < 10; i++) {
            // unlocked counts open levels from 1. With unlocked=3, levels 1 to 3 are open and
            // level 3 is the current one.
            if (i + 1 > unlocked) continue;
            tsz = Math.min(tsz, ukuranTombol(GameView.NAMA[i], tw / 0.84f, bh * 0.95f));
        }
        if (tsz > 90) tsz = dp(13);
        for (int i = 0; i < 10; i++) {
            // Two columns sit at 0.27w and 0.73w, and the five rows are spaced 1.28·bh apart.
            int col = i % 2, row = i / 2;
            float cx0 = w * (0.27f + col * gx), cy0 = row * (bh * gy) + top + bh * 0.6f;
            boolean open = i + 1 <= unlocked, cur = i + 1 == unlocked;

            // Style 0 marks the current level and 1 the completed ones. Only completed rows get
            // the check mark.
            Btn b = button(c, "lv" + (i + 1), "", cx0, cy0, bw, bh, (cur ? 1 : 0) ^ 1, open);
            float nx = b.r.left + bh * 0.5f;

            // Pressed rows shift their number and name 2dp down.
            float bob = press != null && press.id.equals(b.id) ? dp(2) : 0;
            float ny = cy0 + bob;

            Paint p = P();
            p.setColor(open ? (cur ? 0xFF1B1F2B : 0xFFFFC857) : 0x33FFFFFF);
            c.drawCircle(nx, ny, nz / 2f, p);
            Paint tp = g.tp;
            tp.setStyle(Paint.Style.FILL); tp.setShader(null);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(nz * 0.5f);
            tp.setColor(open ? (cur ? 0xFFFFC857 : 0xFF1B1F2B) : 0xCCFFFFFF);
            c.drawText(String.valueOf(i + 1), nx, ny + nz * 0.18f, tp);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTextSize(tsz);
            String nm = open ? L.t(GameView.NAMA[i]) : L.t("Level") + " " + (i + 1);
            tp.setColor(open ? (cur ? 0xFF1B1F2B : 0xFFFFFFFF) : 0xB3FFFFFF);
            c.drawText(nm, nx + lx, ny + tsz * 0.35f, tp);
            if (open) {
                if (!cur) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.2f));
                    p.setStrokeCap(Paint.Cap.ROUND); p.setColor(0xFF69F0AE);
                    float ccx = b.r.right - dp(22);
                    c.drawLine(ccx - dp(6), ny, ccx - dp(2), ny + dp(4.5f), p);
                    c.drawLine(ccx - dp(2), ny + dp(4.5f), ccx + dp(6), ny - dp(5), p);
                    p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT);
                }
            } else gembokKecil(c, b.r.right - dp(20), ny + dp(2),
                    dp(15), 0xCCFFFFFF);
        }
        button(c, "back", "KEMBALI", w / 2f, h * 0.93f,
                w * 0.5f, Math.min(h * 0.07f, dp(54)), 4, true);
    }

    void drawUpdate(Canvas c) {
        final float w = g.W, h = g.H;
        // Without a required update, this switches at once to screen 1 when signed in, otherwise
        // to screen 9.
        if (!perluUpdate) { go(accUser.length() > 0 && authState == 1
                ? 1 : 9); return; }
        bgDay(c);
        float bob = (float) Math.sin(sT * 2.2) * dp(5);

        title(c, "PEMBARUAN", h * 0.11f, w * 0.13f);

        Paint p = P();
        // hero berdiri
        if (g.nl != null) {
            float oC = g.cell; int oF = g.hface; float oH = g.hop;
            int oS = g.state;
            g.cell = w * 0.30f; g.hface = 0; g.hop = 0; g.state = 0;
            p.setColor(0x33000000);
            g.rf.set(w / 2f - w * 0.15f, h * 0.31f + w * 0.05f,
                    w / 2f + w * 0.15f, h * 0.31f + w * 0.095f);
            c.drawOval(g.rf, p);
            c.save();
            c.translate(w / 2f, h * 0.28f + bob);
            g.drawHeroBody(c, false, 1f, 1f, 1f);
            c.restore();
            g.cell = oC; g.hface = oF; g.hop = oH; g.state = oS;
        }

        // updInfo is volatile. Reading it once keeps the null check, name and code on the same
        // object.
        Pembaruan.Info info = updInfo;
        panel(c, w * 0.07f, h * 0.42f, w * 0.93f, h * 0.64f, dp(20),
                0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        outlined(c, "Aplikasi perlu diperbarui", w / 2f, h * 0.455f,
                dp(19), 0xFFD83A3A, 0x00FFFFFF, Paint.Align.CENTER);
        outlined(c, "Versi Anda:  " + namaSaya + " (" + kodeSaya + ")",
                w / 2f, h * 0.50f, dp(14), 0xFF22364F, 0x00FFFFFF, Paint.Align.CENTER);
        outlined(c, "Versi terbaru:  " + (info == null ? "-"
                        : info.nama + " (" + info.kode + ")"),
                w / 2f, h * 0.53f, dp(14), 0xFF0F7A3A, 0x00FFFFFF, Paint.Align.CENTER);
        outlined(c, "Bermain hanya bisa dilakukan dengan versi terbaru.",
                w / 2f, h * 0.575f, dp(12), 0xFF4A6080, 0x00FFFFFF, Paint.Align.CENTER);
        outlined(c, "Unduh, lalu pasang di atas aplikasi lama (data tetap aman).",
                w / 2f, h * 0.60f, dp(12), 0xFF4A6080, 0x00FFFFFF, Paint.Align.CENTER);
        button(c, "unduh", "UNDUH PEMBARUAN", w / 2f, h * 0.72f,
                w * 0.78f, Math.min(h * 0.075f, dp(60)) * 1.1f, 0, true);
        // An empty message falls back to the default hint.
        String pes = updPesan.length() > 0 ? updPesan : "Setelah selesai, buka berkas APK yang diunduh.";
        float psz = dp(12.5f);
        outlined(c, fit(pes, psz, w * 0.86f), w / 2f, h * 0.93f, psz,
                0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
    }

}
