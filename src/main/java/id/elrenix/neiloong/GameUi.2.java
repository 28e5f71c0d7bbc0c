package id.elrenix.neiloong;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import java.util.ArrayList;

public class GameUi {

    static final int[][] STYLE = new int[][]{
        { -14249 },
        { -351003602 },
        { -351003602 },
        { -351003602 },
        { -1726998747 },
        { -350477003 },
        { -351003602 },
    };

    final GameView g;

    int screen = 0;
    double sT;

    final ArrayList<Btn> btns = new ArrayList<>();
    Btn press;
    boolean drawer;

    boolean shakeOn = true;
    boolean fxOn = true;
    boolean sndOn = true;
    int unlocked = 1;
    String nick = "Pemain";

    // Akun
    String accUser = "", accStatus = "";
    volatile int authState = 2;

    // Biodata
    String bio = "";
    long bergabung;

    // Jumlah tamat + skin baru yang baru terbuka
    int tamat;
    String skinBaru = ""; double skinBaruT = -99;

    interface Teks { void ok(String s); }

    // ===== Menu akun (masuk / daftar) =====
    void askAccount(boolean daftar) {
        Tampil.akun((Activity) g.getContext(), daftar, new Tampil.AkunProses() {
            @Override
            public Akun.Hasil proses(boolean d, String u, String p) {
                return Akun.proses(d, u, p);
            }

            @Override
            public void berhasil(Akun.Hasil h, String user) {
                // simpan user/token
                accUser = user.trim().toLowerCase();
                nick = accUser;
                authState = 1;
                accStatus = "";
                g.sp.edit().putString("acc_user", accUser)
                        .putString("acc_tok", h.token).apply();
                save();
                g.multi.myName = accUser;
                g.sfx.play("join", 0.8f);
                sinkronProfil();
                refreshRooms();
            }
        });
    }

    /**
     * Clears the stored user, token, bio and join time. The nick and progress keys stay.
     */
    void keluarAkun() {
        accUser = ""; accStatus = "Anda sudah keluar";
        authState = 2; bio = ""; bergabung = 0;
        g.sp.edit().remove("acc_user").remove("acc_tok")
                .remove("bio").remove("bergabung").apply();
        g.multi.net.rooms.clear();
        go(9);
    }

    // ===== Capaian & skin =====
    void tambahTamat() {
        tamat++;
        // If several skins share the same requirement, the last one in URUT_SKIN order sets the
        // message. Skins with a requirement of 0 or less are never announced.
        for (int i = 0; i < GameView.URUT_SKIN.length; i++)
            if (GameView.SYARAT_SKIN[i] == tamat && GameView.SYARAT_SKIN[i] > 0) {
                skinBaru = "Karakter baru terbuka: "
                        + GameView.NAMA_SKIN[GameView.URUT_SKIN[i]] + "!";
                skinBaruT = g.t;
            }
        save();
    }

    void save() {
        g.sp.edit().putInt("tamat", tamat).putInt("unlocked", unlocked)
                .putBoolean("shake", shakeOn).putBoolean("fx", fxOn)
                .putBoolean("snd", sndOn).putString("nick", nick).apply();
    }

    void unlock(int level) {
        // Only ever raises the level, capped at 10. Lower or equal levels change nothing and skip
        // the save.
        if (level > unlocked) { unlocked = Math.min(10, level); save(); }
    }

    /**
     * Resets the screen timer and drops every registered button and any pending press, so a touch
     * held across a screen change cannot fire on the new screen.
     */
    void go(int s) { screen = s; sT = 0; btns.clear(); press = null; }

    Paint P() { return g.p; }
    float dp(float v) { return g.dp(v); }

    // === Teks bergaris luar ===
    void outlined(Canvas c, String text, float x, float y, float size, int fill,
            int stroke, Paint.Align align) {
        text = L.t(text);
        Paint tp = g.tp;
        tp.setTextSize(size); tp.setTextAlign(align);
        // The outline is drawn first and the fill over it, so the fill covers the inner half of
        // the stroke. Stroke width is 16% of size with a 2 px minimum, e.g. 40 → 6.4.
        tp.setStyle(Paint.Style.STROKE);
        tp.setStrokeWidth(Math.max(2f, size * 0.16f));
        tp.setStrokeJoin(Paint.Join.ROUND); tp.setColor(stroke);
        c.drawText(text, x, y, tp);
        tp.setStyle(Paint.Style.FILL); tp.setColor(fill);
        c.drawText(text, x, y, tp);
    }

    // === Panel melayang ===
    void panel(Canvas c, float l, float t, float r, float b, float rad, int fill, int aksen, int alpha) {
        Paint p = P();
        // Three shadow layers, largest first. Alpha is (8 + 5i): 23, 18, then 13. Each layer is
        // spread i dp and offset 2 + 1.5i dp downward.
        for (int i = 3; i >= 1; i--) {
            p.setColor((8 + i * 5) << 24);
            g.rf.set(l - dp(i), t + dp(2f + i * 1.5f), r + dp(i), b + dp(2f + i * 1.5f));
            c.drawRoundRect(g.rf, rad + dp(i), rad + dp(i), p);
        }
        g.rf.set(l, t, r, b);
        // Keeps the fill's RGB but forces alpha 0xF4.
        p.setColor((fill & 0xFFFFFF) | 0xF4000000);
        c.drawRoundRect(g.rf, rad, rad, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.2f));
        p.setColor(638588709);
        c.drawRoundRect(g.rf, rad, rad, p);
        // The paint is shared with other drawing code, so it is left in FILL style.
        p.setStyle(Paint.Style.FILL);
    }

    // === Tombol bundar modern ===
    static class Btn {
        final RectF r = new RectF();
        String id; String label; boolean enabled = true;
    }

    Btn button(Canvas c, String id, String label, float cx, float cy, float w, float h,
            int style, boolean enabled) {
        return button(c, id, label, cx, cy, w, h, style, enabled, -1);
    }

    // Ukuran huruf agar muat
    float ukuranTombol(String label, float w, float h) {
        label = L.t(label);
        float ts = h * 0.38f;
        g.tp.setTextSize(ts);
        while (g.tp.measureText(label) > w * 0.84f && ts > dp(8.5f)) {
            ts -= 0.5f; g.tp.setTextSize(ts);
        }
        return ts;
    }

    Btn button(Canvas c, String id, String label, float cx, float cy, float w, float h,
            int style, boolean enabled, float ukt) {
        label = L.t(label);
        Btn b = new Btn(); b.id = id; b.label = label; b.enabled = enabled;
        b.r.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        btns.add(b);

        // Each draw creates a new Btn, so the press from ACTION_DOWN is an older object. Matching
        // is by id, not by reference.
        boolean tekan = press != null && press.id.equals(id);
        float oy = tekan ? dp(2) : 0;
        float r = h * 0.34f;
        Paint p = P();
        boolean aktif = style == 0 && enabled;
        boolean sorot = style == 5 && enabled;

        // Bayangan berlapis
        for (int i = 2; i >= 1; i--) {
            p.setColor((10 + i * 6) << 24);
            g.rf.set(b.r.left - dp(i * 0.6f), b.r.top + dp(1 + i * 1.6f) - oy,
                    b.r.right + dp(i * 0.6f), b.r.bottom + dp(1 + i * 1.6f) - oy);
            c.drawRoundRect(g.rf, r + dp(i), r + dp(i), p);
        }

        g.rf.set(b.r.left, b.r.top + oy, b.r.right, b.r.bottom + oy);
        if (!enabled) {
            p.setColor(1930434341);
        } else if (aktif) {
            p.setColor(tekan ? -870849 : -14249);
        } else if (style == 4) {
            p.setColor(tekan ? -1290791131 : -1726998747);
        } else {
            // An out-of-range style is clamped to a valid STYLE row.
            p.setColor(tekan ? -349818294 : STYLE[Math.max(0, Math.min(6, style))][0]);
        }
        c.drawRoundRect(g.rf, r, r, p);

        if (!aktif) {
            // cahaya atas + bingkai
            p.setColor(318767103);
            g.rf.set(b.r.left + dp(1), b.r.top + oy + dp(1),
                    b.r.right - dp(1), b.r.top + oy + h * 0.46f);
            c.drawRoundRect(g.rf, r, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.2f));
            p.setColor(sorot ? -1711306102 : 788529151);
            g.rf.set(b.r.left, b.r.top + oy,
                    b.r.right, b.r.bottom + oy);
            c.drawRoundRect(g.rf, r, r, p);
            p.setStyle(Paint.Style.FILL);
        }

        // Teks: warna gelap di atas latar terang, putih di atas latar gelap
        float ts = ukt > 0 ? ukt : ukuranTombol(label, w, h);
        Paint tp = g.tp;
        tp.setStyle(Paint.Style.FILL); tp.setShader(null);
        tp.setTextSize(ts);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(!enabled ? -1711276033 : aktif ? -14999765
                : sorot ? -19276 : -1);
        // The 0.35 × size baseline offset roughly centres the glyphs vertically on cy.
        c.drawText(label, cx, cy + oy + ts * 0.35f, tp);
        return b;
    }

    // Gembok kecil: skalanya ikut h, warna diteruskan pemanggil.
    void gembokKecil(Canvas c, float gx, float gy, float h, int warna) {
        Paint p = P();
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(h * 0.15f);
        p.setStrokeCap(Paint.Cap.ROUND); p.setColor(warna);
        g.rf.set(gx - h * 0.28f, gy - h * 0.62f,
                gx + h * 0.28f, gy - h * 0.02f);
        // Sweeps from 180° through 360°, which draws the top half of the oval as the shackle.
        c.drawArc(g.rf, 180, 180, false, p);
        p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT);
        g.rf.set(gx - h * 0.44f, gy - h * 0.12f,
                gx + h * 0.44f, gy + h * 0.5f);
        c.drawRoundRect(g.rf, h * 0.12f, h * 0.12f, p);
    }

    // Pecah teks jadi beberapa baris agar muat di lebar max
    ArrayList<String> bungkus(String teks, float ts, float max) {
        teks = L.t(teks);
        ArrayList<String> baris = new ArrayList<>();
        g.tp.setTextSize(ts);
        StringBuilder b = new StringBuilder();
        // A single word wider than max still gets its own line, unbroken.
        for (String kata : teks.split(" ")) {
            String coba = b.length() == 0 ? kata : b + " " + kata;
            if (b.length() > 0 && g.tp.measureText(coba) > max) {
                baris.add(b.toString()); b.setLength(0); b.append(kata);
            } else {
                b.setLength(0); b.append(coba);
            }
        }
        if (b.length() > 0) baris.add(b.toString());
        return baris;
    }

    // Kotak bundar polos
    void pil(Canvas c, float l, float t, float r, float b, float rad, int fill, boolean aksen) {
        Paint p = P();
        g.rf.set(l, t, r, b); p.setColor(fill);
        c.drawRoundRect(g.rf, rad, rad, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.2f));
        p.setColor(aksen ? -14249 : 788529151);
        c.drawRoundRect(g.rf, rad, rad, p);
        p.setStyle(Paint.Style.FILL);
    }

    // Tombol datar: kartu bulat biru tua, garis tipis, teks putih (kuning bila "aktif").
    Btn tombolModern(Canvas c, String id, String label, float cx, float cy,
            float w, float h, boolean aktif, boolean enabled) {
        label = L.t(label);
        Btn b = new Btn(); b.id = id; b.label = label; b.enabled = enabled;
        b.r.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        btns.add(b);

        boolean tekan = press != null && press.id.equals(id);
        float oy = tekan ? dp(1.5f) : 0;
        float r = h * 0.3f;
        Paint p = P();

        g.rf.set(b.r.left, b.r.top + oy,
                b.r.right, b.r.bottom + oy);
        if (aktif && enabled) {
            p.setColor(tekan ? -870849 : -14249);
            c.drawRoundRect(g.rf, r, r, p);
        } else {
            p.setColor(enabled ? (tekan ? -13879214 : -14932683) : -15262164);
            c.drawRoundRect(g.rf, r, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.2f));
            p.setColor(0x33FFFFFF);            // garis tipis
            c.drawRoundRect(g.rf, r, r, p);
            p.setStyle(Paint.Style.FILL);
        }

        // Same fitting idea as ukuranTombol, but with 1 px steps, 86% of the width and a 10 dp
        // floor.
        float ts = h * 0.36f;
        g.tp.setTextSize(ts);
        while (g.tp.measureText(label) > w * 0.86f && ts > dp(10))
        { ts -= 1; g.tp.setTextSize(ts); }
        g.tp.setFakeBoldText(true);
        g.tp.setColor(aktif && enabled ? -14999765
                : enabled ? 0xFFFFFFFF : 0x66FFFFFF);
        g.tp.setTextAlign(Paint.Align.CENTER);
        c.drawText(label, cx, cy + oy + ts * 0.35f, g.tp);
        // The text paint is shared, so fake bold must be switched off again for later draws.
        g.tp.setFakeBoldText(false);
        return b;
    }

    /**
     * Exact bounds are checked for every button before any padded bounds. A direct hit on one
     * button beats a near miss on a later-drawn neighbour.
     */
    Btn hit(float x, float y) {
        // Tombol tergambar terakhir tampil di atas, jadi ia menang hit-test
        // ketimbang tombol di bawahnya. Iterasi mundur.
        for (int i = btns.size() - 1; i >= 0; i--)
            if (btns.get(i).r.contains(x, y)) return btns.get(i);
        // Area sentuh lebih lega sedikit (±6dp) untuk sasaran kecil.
        float pad = dp(6);
        for (int i = btns.size() - 1; i >= 0; i--) {
            Btn b = btns.get(i);
            if (x >= b.r.left - pad && x <= b.r.right + pad
                    && y >= b.r.top - pad && y <= b.r.bottom + pad) return b;
        }
        return null;
    }

    // === Bentuk modern ===
    void heart(Canvas c, float cx, float cy, float size, boolean solid, float pulse) {
        Paint p = P();
        Path pa = g.path;
        // pulse scales the whole heart, so 1 draws it at its base size.
        float s = size * pulse;
        pa.reset(); float w2 = s * 0.95f;
        pa.moveTo(cx, cy + w2);
        pa.cubicTo(cx - s * 1.65f, cy - s * 0.05f, cx - w2, cy - s * 1.25f, cx, cy - s * 0.42f);
        pa.cubicTo(cx + w2, cy - s * 1.25f, cx + s * 1.65f, cy - s * 0.05f, cx, cy + w2);
        pa.close();
        if (solid) {
            // A translated copy drawn first acts as a drop shadow 2.5 dp below.
            p.setColor(0x55000000); c.save(); c.translate(0, dp(2.5f)); c.drawPath(pa, p); c.restore();
            g.useShader(new LinearGradient(0, cy - s, 0, cy + s, -33645, -2614459, Shader.TileMode.CLAMP));
            c.drawPath(pa, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(-7467220);
            c.drawPath(pa, p); p.setStyle(Paint.Style.FILL);
            p.setColor(0xBBFFFFFF);
            g.rf.set(cx - s * 0.85f, cy - s * 0.75f, cx - s * 0.25f, cy - s * 0.3f);
            c.save(); c.rotate(-28, cx - s * 0.55f, cy - s * 0.5f);
            c.drawOval(g.rf, p); c.restore();
        } else {
            p.setColor(0x33000000); c.drawPath(pa, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2)); p.setColor(0x88FFFFFF);
            c.drawPath(pa, p); p.setStyle(Paint.Style.FILL);
        }
    }

    void star(Canvas c, float cx, float cy, float r, int color) {
        Path pa = g.path;
        pa.reset();
        // Ten vertices 36° apart, starting straight up. They alternate between the outer radius
        // and 0.45 × r.
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            float rr = i % 2 == 0 ? r : r * 0.45f;
            float x = cx + (float) Math.cos(ang) * rr, y = cy + (float) Math.sin(ang) * rr;
            if (i == 0) pa.moveTo(x, y); else pa.lineTo(x, y);
        }
        pa.close(); P().setColor(color); c.drawPath(pa, P());
    }

    void coin(Canvas c, float cx, float cy, float r) {
        Paint p = P();
        p.setColor(-4684277); c.drawCircle(cx, cy + dp(1.5f), r, p);
        g.useShader(new LinearGradient(0, cy - r, 0, cy + r, -6528, -19712, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p); p.setShader(null);
        star(c, cx, cy, r * 0.6f, -1840);
    }

    // === Input ===
    boolean touch(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y;
                press = hit(x, y);
                return press != null;
            case MotionEvent.ACTION_UP:
                // On the splash screen any release after 0.3 s leaves it, whatever was pressed.
                if (screen == 0 && sT > 0.3) { afterSplash(); return true; }
                Btn hit = hit(x, y);
                // Falls back to the button under the down point when press was already cleared,
                // for example by a go() between down and up.
                Btn tekan = press != null ? press : hit(downX, downY); press = null;
                // A button fires only when release lands on the same id as the press and that
                // button is enabled. Sliding off before lifting cancels the action.
                if (tekan != null && hit != null && hit.id.equals(tekan.id) && hit.enabled) {
                    onBtn(hit.id); return true;
                }
                // A press that did not fire is still consumed, so it does not fall through to the
                // drawer check below.
                if (tekan != null) return true;
                if (screen == 7 && drawer && x > g.W * 0.74f) {
                    drawer = false; return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL: press = null; return false;
        }
        return false;
    }

    float downX, downY;

    // Input teks dengan batas karakter
    void ask(final String judul, final String pesan, String def, final int tipe, final Teks cb) {
        // Defaults to a 40-character limit.
        ask(judul, pesan, def, tipe, 40, cb);
    }

    void ask(final String judul, final String pesan, String def, final int tipe,
            int maks, final Teks cb) {
        Tampil.input((Activity) g.getContext(), judul, pesan, def, tipe, maks,
                "OK", new Tampil.Hasil() {
            // The callback always receives trimmed text.
            @Override public void ok(String teks) { cb.ok(teks.trim()); }
        });
    }

}
