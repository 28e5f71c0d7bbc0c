package id.elrenix.neiloong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.text.InputType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** UI layar dan penanganan tombol. */
public class GameUi {
    interface Teks { void ok(String v); }
    final GameView g;
    int screen = 0, back = 1;
    final ArrayList<Btn> btns = new ArrayList<>();
    boolean shakeOn = true, fxOn = true, sndOn = true;
    String nick = "Pemain", accUser = "", bio = "";
    volatile String dunStatus = "";
    volatile int authState = 2; // 0: sedang diperiksa, 1: masuk
    Bitmap logo; boolean logoSnd;
    final ArrayList<Dunia.W> dunSaya = new ArrayList<>();
    final ArrayList<Dunia.W> dunLain = new ArrayList<>();
    final HashMap<String, Integer> dunOnline = new HashMap<>();
    final HashMap<String, String> dunMain = new HashMap<>(); // id dunia -> "B" bila sedang bermain
    final ArrayList<Profil> papan = new ArrayList<>();
    int papanHal;

    volatile boolean updCek, perluUpdate;
    long updTerakhir;

    int page; boolean drawer, paused, menuAktif; volatile boolean profilKotor; String menuTarget; long profilT; // profilKotor: profil perlu disimpan ulang
    float splashT, splashProg; double splashEnd = -1; volatile int pilihPos = -1;
    float dispScore;
    int tab;
    double sT;

    /**
     * Dispatch by button id. The first matching branch wins, so exact ids must come before any
     * prefix that could also match them.
     */
    void onBtn(String id) {
        // The sound is chosen before dispatch, so every press is heard with the sound setting as
        // it was before the press.
        g.sfx.play(id.equals("back") || id.equals("home") || id.equals("d_resume") ? "back" : "click", 0.8f);
        if (id.equals("acoba")) { verifikasiAwal(); return; }
        if (id.startsWith("lv")) { startSolo(Integer.parseInt(id.substring(2))); return; }
        if (id.equals("mabar")) { go(8); refreshRooms(); return; }
        if (id.equals("login")) { askAccount(false); return; }
        if (id.equals("register")) { askAccount(true); return; }
        if (id.equals("logout")) { keluarAkun(); return; }
        if (id.equals("tab0") || id.equals("tab1")) { tab = id.charAt(3) - '0'; page = 0; return; }
        if (id.equals("pprev")) { if (page > 0) page--; return; }
        if (id.equals("pnext")) { page++; return; }
        if (id.equals("dbuat")) {
            // 0x2000 is the capitalize-words input flag. Names are limited to 16 characters.
            ask("Nama dunia baru", "mis. Dunia Seru", "", InputType.TYPE_CLASS_TEXT | 0x2000, 16, new Teks() {
                @Override public void ok(String v) { buatDunia(v); }
            }); return;
        }
        if (id.startsWith("dbuka")) {
            final Dunia.W w = duniaKe(dunSaya, Integer.parseInt(id.substring(5)));
            if (w != null && accUser.length() > 0) {
                g.multi.myName = accUser;
                g.multi.bukaDunia(w.id, w.nama);
                go(4);
            }
            return;
        }
        if (id.startsWith("dlain")) {
            final Dunia.W w = duniaKe(dunLain, Integer.parseInt(id.substring(5)));
            boolean online, main;
            // Locking dunSaya makes dunOnline and dunMain read as one consistent pair. main can
            // only be true when the world is online.
            synchronized (dunSaya) {
                online = w != null && dunOnline.containsKey(w.id);
                main = online && "B".equals(dunMain.get(w.id));
            }
            if (w != null && online && accUser.length() > 0) {
                g.multi.myName = accUser;
                g.multi.masukDunia(w.id, w.nama, main);
                go(4);
                return;
            }
            // This is reached when the world index is missing, the world is not online, or no
            // account is logged in.
            dunStatus = "Dunia ini sedang tidak dibuka admin"; return;
        }
        if (id.startsWith("dhapus")) {
            final Dunia.W w = duniaKe(dunSaya, Integer.parseInt(id.substring(6)));
            if (w != null) {
                konfirmasi("Hapus dunia?", "Dunia \"" + w.nama + "\" (kode " + w.id + ") akan dihapus dari akunmu.", new Runnable() {
                    @Override public void run() { hapusDunia(w); }
                });
            }
            return;
        }
        if (id.equals("lempar")) { g.senjata.lempar(); return; }
        if (id.equals("ganti")) { g.senjata.ganti(); return; }
        if (id.equals("unduh")) { bukaUnduhan(); return; }
        if (id.equals("cekulang")) { cekPembaruan(); return; }
        if (id.equals("chat")) { chatDialog(); return; }
        if (id.equals("profil")) { bukaProfil(); return; }
        if (id.equals("papan")) { bukaPapan(); return; }
        if (id.equals("kprev")) { if (papanHal > 0) papanHal--; return; }
        if (id.equals("knext")) { papanHal++; return; }
        if (id.startsWith("rk")) {
            Profil pr;
            synchronized (papan) {
                int pi = Integer.parseInt(id.substring(2));
                pr = (pi >= 0 && pi < papan.size()) ? papan.get(pi) : null;
            }
            if (pr != null) Tampil.profilKartu((Activity) g.getContext(), g, pr.user);
            return;
        }
        if (id.equals("pbio")) {
            // 16384 is the capitalize-sentences input flag.
            ask("Bio profil", "tulis sesuatu tentang dirimu", bio, InputType.TYPE_CLASS_TEXT | 16384, 40, new Teks() {
                @Override public void ok(String v) {
                    bio = Profil.bersihBio(v);
                    simpanProfil();
                }
            }); return;
        }
        if (id.startsWith("pw")) {
            // Any character after "pw" is clamped to colours 0–7, so "pw9" gives 7.
            g.myWarna = Math.max(0, Math.min(7, id.charAt(2) - '0'));
            simpanProfil();
            return;
        }
        if (id.startsWith("pm")) {
            ArrayList<String> users = new ArrayList<>();
            // Index 0 is the local player. The following indexes follow the iteration order of the
            // peers keys.
            users.add(g.multi.myName);
            users.addAll(g.multi.peers.keySet());
            int pi = Integer.parseInt(id.substring(2));
            if (pi >= 0 && pi < users.size()) Tampil.profilKartu((Activity) g.getContext(), g, users.get(pi));
            return;
        }
        // This remembers whether help or settings was opened from the game screen (7), so back can
        // return there.
        if (id.equals("help")) { back = screen == 7 ? 7 : 1; drawer = false; go(5); return; }
        if (id.equals("settings")) { back = screen == 7 ? 7 : 1; drawer = false; go(6); return; }
        if (id.equals("home")) { g.multi.leave(true); drawer = false; paused = false; g.state = 0; go(1); return; }
        // From the lobby, back leaves the room and reopens the online list. From help or settings
        // it returns to the game by setting screen directly.
        if (id.equals("back")) { if (screen == 4) { g.multi.leave(true); go(8); refreshRooms(); } else if (screen == 5 || screen == 6) { if (back == 7) { screen = 7; sT = 0; } else go(1); } else go(1); return; }
        // Only a connected host broadcasts the mode change.
        if (id.equals("mode0") || id.equals("mode1")) { g.multi.mode = id.charAt(4) - '0'; if (g.multi.host && g.multi.net.connected) g.multi.net.send("MODE " + g.multi.mode); return; }
        if (id.equals("start")) { g.multi.startRound(); return; }
        if (id.equals("burger")) { drawer = !drawer; return; }
        if (id.equals("d_resume")) { drawer = false; return; }
        // In multiplayer, only the host can restart. For clients the drawer simply closes.
        if (id.equals("d_restart")) { drawer = false; if (!g.multi.active) startSolo(g.level); else if (g.multi.host) g.multi.startRound(); return; }
        if (id.equals("again")) {
            if (!g.multi.active) startSolo(Math.max(1, g.level));
            else if (g.multi.host) g.multi.startRound();
            return;
        }
        if (id.equals("lobi")) {
            if (!g.multi.active) { g.multi.leave(false); g.state = 0; go(1); }
            else if (g.multi.host) g.multi.kirimKeLobi();
            else g.multi.keLobi();
            return;
        }
        if (id.startsWith("emo")) {
            int e = Integer.parseInt(id.substring(3));
            String t = menuTarget; menuAktif = false;
            // With no target, the emote is sent untargeted.
            if (t != null) g.mulaiInteraksi(e, t); else g.multi.kirimEmote(e, t);
            return;
        }
        if (id.equals("t_shake")) { shakeOn = !shakeOn; save(); return; }
        if (id.equals("skin_p") || id.equals("skin_n")) {
            int n = GameView.URUT_SKIN.length;
            int cur = (pilihPos >= 0 && pilihPos < n) ? pilihPos : posisiSkin(g.mySkin); // posisi pratinjau saat ini
            // Adding n − 1 steps back one without going negative. With n = 5 and cur = 0, stepping
            // back gives (0 + 4) % 5 = 4.
            pilihPos = (cur + (id.equals("skin_n") ? 1 : n - 1)) % n;
            int sid = GameView.URUT_SKIN[pilihPos];
            // Missing or locked skins only play a bump. The preview still moves, but nothing is
            // selected.
            g.sfx.play(g.skinAda(sid) && g.skinTerbuka(sid) ? "click" : "bump", 0.8f, 1.2f);
            return;
        }
        if (id.equals("skin_pilih")) {
            // An invalid preview position falls back to the first skin.
            int p = (pilihPos >= 0 && pilihPos < GameView.URUT_SKIN.length) ? pilihPos : 0;
            int sid = GameView.URUT_SKIN[p];
            if (g.skinAda(sid) && g.skinTerbuka(sid)) { g.skinSel = sid; g.mySkin = sid; g.sp.edit().putInt("skin", sid).apply(); simpanProfil(); }
            return;
        }
        if (id.equals("dacak")) { joinAcak(); return; }
        // chat cepat: cc + indeks frase dari Tampil.CEPAT
        if (id.startsWith("cc") && id.length() == 3) {
            // A single digit after "cc", so only phrases 0–9 are reachable.
            int ci = id.charAt(2) - '0';
            if (ci >= 0 && ci < Tampil.CEPAT.length) g.sendChat(L.t(Tampil.CEPAT[ci]));
            return;
        }
        // terjemahkan pesan dari riwayat chat
        if (id.startsWith("tr") && id.length() > 2) {
            try {
                List<String[]> lb = g.multi.net.riwayat();
                int ti = Integer.parseInt(id.substring(2));
                // Index 2 of a history record is the message text that gets translated.
                if (ti >= 0 && ti < lb.size()) Terjemah.minta(lb.get(ti)[2]);
            } catch (NumberFormatException ignored) { }
            return;
        }
        if (id.equals("lchat")) {
            ask("Chat Lobi", "Ketik pesan...", "", InputType.TYPE_CLASS_TEXT | 16384, 40, new Teks() {
                @Override public void ok(String v) { if (v.length() > 0) g.sendChat(v); }
            }); return;
        }
        if (id.equals("t_lang")) { L.set(!L.en); g.sp.edit().putString("lang", L.en ? "en" : "id").apply(); return; }
        if (id.equals("t_fx")) { fxOn = !fxOn; save(); return; }
        if (id.equals("t_snd")) {
            // sfx.on is updated before the click plays.
            sndOn = !sndOn; g.sfx.on = sndOn; save();
            g.sfx.play("click", 0.8f);
            return;
        }
        if (id.equals("nick")) {
            ask("Nama pemain", "nama", nick, InputType.TYPE_CLASS_TEXT, new Teks() {
                @Override public void ok(String v) {
                    // Empty input keeps the old nick. Longer names are cut to 12 characters.
                    if (v.length() > 0) { nick = v.length() > 12 ? v.substring(0, 12) : v; save(); }
                }
            }); return;
        }
    }

    void startSolo(int lv) {
        g.multi.leave(false);
        g.netGame = false;
        g.goalWait = false;
        // The level is clamped to 1–10. Lives and both the real and displayed score are reset.
        g.level = Math.max(1, Math.min(10, lv));
        g.lives = 3; g.score = 0; dispScore = 0;
        g.initLevel(); g.respawn(true); g.state = 1; g.banner = 2.0f; g.sfx.play("go", 0.8f);
        drawer = false; paused = false; go(7);
    }

    void drawScreen(Canvas c, float dt) {
        sT += dt;
        // simpan ulang profil yang belum tersimpan setelah jeda 15 detik
        if (profilKotor && accUser.length() > 0 && authState == 1 && System.currentTimeMillis() - profilT > 15000) { profilKotor = false; simpanProfil(); }
        // pantau pembaruan berkala & paksa layar wajib-update, kecuali saat splash
        if (System.currentTimeMillis() - updTerakhir > 30000 && screen != 0) cekPembaruan();
        if (perluUpdate && screen != 12 && screen != 0) go(12);
        // Buttons are rebuilt every frame by the draw methods, so ids always match what is on
        // screen.
        btns.clear();
        switch (screen) {
            case 1: drawHome(c); break;
            case 2: drawLevels(c); break;
            case 5: drawHelp(c); break;
            case 6: drawSettings(c); break;
            case 8: drawOnline(c); break;
            case 4: drawLobby(c); break;
            case 9: drawAuth(c); break;
            case 10: drawProfil(c); break;
            case 11: drawPapan(c); break;
            case 12: drawUpdate(c); break;
            case 0:
                drawSplash(c); break;
        }
    }


    // ===== splash =====
    void drawSplash(Canvas c) {
        float W = g.W, H = g.H; Paint q = P();
        g.useShader(new LinearGradient(0, 0, 0, H, 0xFF0B1B3F, 0xFF1D4E89, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, q); q.setShader(null);
        for (int i = 0; i < 46; i++) {
            int h = g.hash(7, i);
            // hash(7, i) keeps each star fixed between frames. Bits 0–9 give x, bits 10–19 give y,
            // and bits 20–21 give a radius of 1, 1.6, 2.2 or 2.8 dp.
            float x = (h & 1023) / 1023f * W, y = ((h >> 10) & 1023) / 1023f * H, s = 1 + ((h >> 20) & 3) * 0.6f;
            // Alpha pulses between 0.35 and 1 of 255 and is shifted into the top byte over white.
            q.setColor((int) (255 * (0.35 + 0.65 * Math.abs(Math.sin(sT * 1.6 + i)))) << 24 | 0xFFFFFF);
            c.drawCircle(x, y, dp(s), q);
        }
        if (!logoSnd && sT > 0.5) { logoSnd = true; g.sfx.play("logo", 0.8f); }
        double t = Math.min(1.0, sT / 0.9);
        // Easing with overshoot: t = 0 gives 0, t = 0.8 gives about 1.03, t = 1 gives 1. The 0.05
        // floor below keeps the scale from reaching zero.
        float pop = (float) (Math.pow(t - 1, 3) * 2.2 + 1 + Math.pow(t - 1, 2) * 1.2);
        float cx = W / 2f, cy = H * 0.38f, size = Math.min(W * 0.86f, H * 0.52f);
        if (logo != null) {
            float s = size / logo.getHeight() * Math.max(0.05f, pop);
            c.save(); c.translate(cx, cy); c.scale(s, s); c.rotate(-8 * (1 - (float) t));
            // The layer bounds match the logo, so the SRC_ATOP shine only tints pixels the logo
            // has already drawn.
            int lay = c.saveLayer(-logo.getWidth() / 2f, -logo.getHeight() / 2f, logo.getWidth() / 2f, logo.getHeight() / 2f, null);
            g.spr.setAlpha((int) (255 * Math.min(1, sT / 0.5)));
            c.drawBitmap(logo, -logo.getWidth() / 2f, -logo.getHeight() / 2f, g.spr);
            g.spr.setAlpha(255);
            // The shine sweeps from sT 1.3 to 2.2. Its left edge moves from −0.7 to +0.9 logo
            // widths.
            double sw = (sT - 1.30) / 0.9;
            if (sw > 0 && sw < 1) {
                float bw = logo.getWidth() * 0.35f, bx = (float) (-logo.getWidth() * 0.7 + sw * logo.getWidth() * 1.6);
                Paint sp = new Paint(); sp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                sp.setShader(new LinearGradient(bx, 0, bx + bw, 0, new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                c.drawRect(-logo.getWidth() / 2f, -logo.getHeight() / 2f, logo.getWidth() / 2f, logo.getHeight() / 2f, sp);
            }
            c.restoreToCount(lay); c.restore();
        } else {
            outlined(c, "Pixel Kelapa Studio", cx, cy, W * 0.09f, 0xFFFFFFFF, 0xFF3A1F8C, Paint.Align.CENTER);
        }
        // Only authState 0 counts as still checking. The default 2 and 1 both let the splash
        // finish.
        boolean authOk = authState != 0, upd = updCek;
        boolean siap = authOk && !upd;
        // Progress target: 0 to 45% over the first 1.6 s, then it creeps 7% per second, capped at
        // 92%, until auth and update checks finish. At sT 3.6 that gives 0.45 + 2 × 0.07 = 0.59.
        float target = sT < 1.6 ? (float) (sT / 1.6) * 0.45f                  // animasi: 0 -> 45%
                : !siap ? (float) Math.min(0.92, (sT - 1.6) * 0.07 + 0.45)     // nyata: cek sesi/update
                : 1f;                                                          // selesai: penuh
        float step = (float) (sT - splashT); splashT = (float) sT;
        // Eases toward the target at rate 5 per second of frame time. A long frame (step ≥ 0.2 s)
        // jumps straight to the target.
        splashProg += (target - splashProg) * Math.min(1f, step * 5f); // isi halus
        float prog = Math.min(1f, splashProg);
        // The splash ends once checks are done and the bar is past 98%, or after 9 seconds no
        // matter what, so a slow server never blocks the menu.
        if (splashEnd < 0 && ((siap && sT >= 1.6 && prog > 0.98f) || sT > 9)) splashEnd = sT;
        String lab = sT < 1.6 ? "Menyiapkan dunia Neiloong..."
                : !authOk ? (sT > 6 ? "Server lambat merespons, mohon tunggu..." : "Memeriksa akun...")
                : upd ? "Memeriksa pembaruan..." : "Siap!";
        float bw = W * 0.56f, bx = cx - bw / 2, bxEnd = cx + bw / 2, by = H * 0.82f, bh = dp(10);
        q.setColor(0x44000000); g.rf.set(bx, by, bxEnd, by + bh); c.drawRoundRect(g.rf, dp(5), dp(5), q);
        g.useShader(new LinearGradient(bx, 0, bxEnd, 0, 0xFF8FC9FF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
        float fillX = bx + bw * prog;
        g.rf.set(bx, by, fillX, by + bh); c.drawRoundRect(g.rf, dp(5), dp(5), q); q.setShader(null);
        g.tp.setTextSize(dp(13)); g.tp.setTextAlign(Paint.Align.CENTER); g.tp.setColor(0xFFBBD6F5);
        c.drawText(L.t(lab), cx, by + dp(30), g.tp);
        if (g.nl != null && sT > 0.6) { // sprite berlari di ujung bilah
            // drawSpriteFrame runs with a temporary cell size. cell, hop and hface are restored
            // afterwards so the game's own values stay intact.
            float sc = g.cell, hp = g.hop; int fhs = g.hface;
            g.cell = W * 0.12f;
            // One hop every 1/1.8 s. Frames 34 to 43 are chosen by the phase.
            double rp = sT * 1.8 % 1.0;
            float yy = by - dp(22) - (float) Math.sin(Math.PI * rp) * W * 0.07f;
            c.save(); c.translate(fillX, yy);
            g.drawSpriteFrame(c, 34 + Math.min(9, (int) (rp * 10)), false, 1, 1, 1);
            c.restore(); g.cell = sc; g.hface = fhs; g.hop = hp;
        }
        if (splashEnd >= 0) { // transisi: fade out -> menu
            // The fade starts 0.25 s after splashEnd and is fully black 0.4 s later. Only then
            // does afterSplash run.
            double fa = Math.min(1, Math.max(0, (sT - splashEnd - 0.25) / 0.4));
            if (fa > 0) { q.setColor(((int) (255 * fa)) << 24); c.drawRect(0, 0, W, H, q); }
            if (fa >= 1) afterSplash();
        }
    }

}
