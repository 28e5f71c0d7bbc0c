// Does the host's part: stands in for the Android device/host (screen, touches, Back key, the phone's storage) and starts the broker.
package id.elrenix.neiloong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Menjalankan aplikasi seperti di HP 720x1280 (360x640 dp, xhdpi), digerakkan skrip aksi pengguna:
 *
 *   mvn -q test -Dtest=RunApp -Dscript=stubs/scripts/daftar.txt -Dprofil=ana
 *
 * Tiap profil punya folder runs/&lt;profil&gt;/: prefs.properties (SharedPreferences "neiloong", jadi
 * menjalankan lagi dengan profil sama = membuka lagi aplikasi di HP yang sama), shots/&lt;NAMA&gt;.png
 * dan log.txt. Bila broker belum ada di neiloong.mqtt.host:port (bawaan localhost:1883), mosquitto
 * dinyalakan di latar dengan data di runs/mosquitto-&lt;port&gt;/ dan dibiarkan hidup untuk jalan berikutnya.
 * Perintah skrip ada di README (bagian Start). Skrip gagal = kelas ini gagal = mvn keluar bukan 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    static final long BINGKAI_MS = 16;
    static final String[] NAMA_LAYAR = new String[GameUi.UPDATE + 1];
    static {
        NAMA_LAYAR[GameUi.SPLASH] = "SPLASH"; NAMA_LAYAR[GameUi.HOME] = "HOME"; NAMA_LAYAR[GameUi.LEVELS] = "LEVELS";
        NAMA_LAYAR[GameUi.LOBBY] = "LOBBY"; NAMA_LAYAR[GameUi.HELP] = "HELP"; NAMA_LAYAR[GameUi.SETTINGS] = "SETTINGS";
        NAMA_LAYAR[GameUi.GAME] = "GAME"; NAMA_LAYAR[GameUi.ONLINE] = "ONLINE"; NAMA_LAYAR[GameUi.AUTH] = "AUTH";
        NAMA_LAYAR[GameUi.PROFIL] = "PROFIL"; NAMA_LAYAR[GameUi.PAPAN] = "PAPAN"; NAMA_LAYAR[GameUi.UPDATE] = "UPDATE";
    }

    String profil;
    File folder;
    PrintWriter logF;
    ActivityController<MainActivity> ctl;
    MainActivity act;
    GameView g;
    View dekor;
    Bitmap layar;
    Canvas kanvas;
    ShadowLooper utama;
    long mulaiMs, laluNs;
    int bingkai, baris;
    boolean selesai;
    // Pengecualian yang tak tertangkap di thread latar aplikasi: di HP aplikasi akan tertutup paksa.
    final List<String> galatLatar = Collections.synchronizedList(new ArrayList<String>());
    // Yang terakhir dicatat, agar log hanya berisi perubahan.
    String lLayar = "", lDialog = "", lAkun = "", lDunia = "";

    static class Gagal extends Exception {
        Gagal(String s) { super(s); }
    }

    @Test
    public void jalan() throws Exception {
        String skrip = System.getProperty("script", "");
        if (skrip.isEmpty()) throw new AssertionError("Sebutkan skripnya: -Dscript=PATH");
        profil = System.getProperty("profil", "utama");
        if (!profil.matches("[A-Za-z0-9_-]{1,32}")) throw new AssertionError("Nama profil hanya huruf, angka, _ dan -: " + profil);
        File runs = new File(System.getProperty("user.dir"), "runs");
        folder = new File(runs, profil);
        new File(folder, "shots").mkdirs();
        // runs/ adalah isi HP dan broker, bukan sumber: git mengabaikannya.
        File abaikan = new File(runs, ".gitignore");
        if (!abaikan.exists()) Files.write(abaikan.toPath(), "*\n".getBytes(StandardCharsets.UTF_8));
        logF = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, "log.txt"), true), StandardCharsets.UTF_8), true);
        catat("=== " + new java.util.Date() + "  skrip " + skrip + "  profil " + profil);
        List<String> isi = Files.readAllLines(new File(skrip).toPath(), StandardCharsets.UTF_8);

        brokerSiap(runs);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (!selesai) galatLatar.add("thread \"" + t.getName() + "\": " + jejak(e));
            }
        });
        File prefs = new File(folder, "prefs.properties");
        muatPrefs(prefs);

        String gagal = null;
        try {
            mulai();
            for (baris = 1; baris <= isi.size() && gagal == null; baris++) {
                String s = isi.get(baris - 1).trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                s = ganti(s);
                if (act.isFinishing()) { gagal = "aplikasi sudah tertutup, perintah tidak dijalankan: " + s; break; }
                catat(s);
                try { perintah(s); }
                catch (Gagal e) { gagal = e.getMessage(); }
                simpanPrefs(prefs);
            }
        } catch (Gagal e) {
            gagal = e.getMessage();
        } finally {
            if (gagal != null) {
                gagal = skrip + ":" + (baris > isi.size() ? isi.size() : baris) + ": " + gagal;
                catat("GAGAL " + gagal);
                if (layar != null) try { foto("gagal"); } catch (Throwable ignored) {}
            }
            tutup();
            simpanPrefs(prefs);
            catat(gagal == null ? "selesai: " + bingkai + " bingkai" : "selesai dengan galat");
            logF.close();
        }
        if (gagal != null) {
            // Jejak tumpukan RunApp tak berguna bagi pembaca skrip: pesannya sudah menyebut baris skrip.
            AssertionError e = new AssertionError(gagal);
            e.setStackTrace(new StackTraceElement[0]);
            throw e;
        }
    }

    // ================================================================ HP

    void mulai() throws Gagal {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        utama = shadowOf(Looper.getMainLooper());
        utama.idle();
        // Sesudah setup (sebelumnya tampilan masih 0x0): satu bingkai hanya datang bila jam dimajukan.
        ShadowChoreographer.setPaused(true);
        act = ctl.get();
        dekor = act.getWindow().getDecorView();
        ViewGroup isi = act.findViewById(android.R.id.content);
        g = (GameView) isi.getChildAt(0);
        layar = Bitmap.createBitmap(dekor.getWidth(), dekor.getHeight(), Bitmap.Config.ARGB_8888);
        kanvas = new Canvas(layar);
        mulaiMs = SystemClock.uptimeMillis();
        catat("layar " + dekor.getWidth() + "x" + dekor.getHeight() + ", broker " + Dunia.host() + ":" + Dunia.port());
        frame();
    }

    void tutup() {
        selesai = true;
        if (ctl == null) return;
        try {
            if (!act.isFinishing()) act.finish();
            ctl.pause().stop().destroy();
            utama.idle();
            // Biar pesan pamit MQTT sempat terkirim.
            Thread.sleep(300);
        } catch (Throwable e) { catat("saat menutup: " + jejak(e)); }
        ShadowChoreographer.setPaused(false);
    }

    /** Satu bingkai: jam aplikasi maju sebanyak waktu nyata yang lewat (paling sedikit 16 ms), lalu layar digambar. */
    void frame() throws Gagal {
        long now = System.nanoTime();
        if (laluNs != 0) {
            long sisa = laluNs + BINGKAI_MS * 1_000_000 - now;
            if (sisa > 0) {
                try { Thread.sleep(sisa / 1_000_000, (int) (sisa % 1_000_000)); }
                catch (InterruptedException e) { throw new Gagal("dihentikan"); }
            }
            now = System.nanoTime();
        }
        // Unlike a phone, whose clock just runs, the app's clock here moves only inside frame().
        // It moves by the real time elapsed, rounded to whole ms and never less than 16 ms, or by
        // exactly 16 ms per frame when -DjamTetap=true. For example, a 40 ms real gap advances the
        // app 40 ms, or 16 ms with jamTetap.
        long ms = laluNs == 0 || Boolean.getBoolean("jamTetap") ? BINGKAI_MS : Math.max(BINGKAI_MS, (now - laluNs + 500_000) / 1_000_000);
        laluNs = now;
        try {
            utama.idleFor(Duration.ofMillis(ms));
            layar.eraseColor(Color.BLACK);
            dekor.draw(kanvas);
        } catch (Throwable e) {
            throw new Gagal("aplikasi galat (thread UI): " + jejak(e));
        }
        bingkai++;
        if (!galatLatar.isEmpty()) throw new Gagal("aplikasi galat di " + galatLatar.get(0));
        amati();
    }

    void tunggu(double detik) throws Gagal {
        long akhir = SystemClock.uptimeMillis() + Math.round(detik * 1000);
        do frame(); while (SystemClock.uptimeMillis() < akhir);
    }

    /** Catat yang berubah sejak bingkai lalu: layar, dialog, pesan akun/dunia. */
    void amati() {
        String s = nama(g.ui.screen);
        if (!s.equals(lLayar)) { catat("layar " + s); lLayar = s; }
        Dialog d = dialog();
        String t = d == null ? "" : teksDialog(d);
        if (!t.equals(lDialog)) { catat(t.isEmpty() ? "dialog tertutup" : "dialog: " + t); lDialog = t; }
        String a = g.ui.accStatus;
        if (!a.equals(lAkun)) { if (a.length() > 0) catat("pesan akun: " + a); lAkun = a; }
        String w = g.ui.dunStatus;
        if (!w.equals(lDunia)) { if (w.length() > 0) catat("pesan dunia: " + w); lDunia = w; }
    }

    // ================================================================ PERINTAH

    void perintah(String s) throws Gagal {
        String[] k = s.split("\\s+", 2);
        String sisa = k.length > 1 ? k[1].trim() : "";
        switch (k[0]) {
            case "wait": tunggu(angka(sisa)); break;
            case "tap": { float[] a = angka(sisa, 2); jari(a[0], a[1], a[0], a[1], 1); break; }
            case "swipe": { float[] a = angka(sisa, 4); jari(a[0], a[1], a[2], a[3], 5); break; }
            case "longpress": { float[] a = angka(sisa, 2); jari(a[0], a[1], a[0], a[1], 50); break; }
            case "back": {
                Dialog d = dialog();
                // Back is delivered by calling onBackPressed directly, not as a KEYCODE_BACK
                // KeyEvent as Android delivers the key. Any dispatchKeyEvent, onKeyDown or
                // OnKeyListener code in the app is therefore not reached by this command.
                if (d != null) d.onBackPressed(); else act.onBackPressed();
                frame();
                if (act.isFinishing()) catat("aplikasi ditutup (Kembali)");
                break;
            }
            case "type": ketik(sisa); break;
            case "press": tekan(sisa); break;
            case "shot": foto(sisa); break;
            case "log": catat("keadaan " + (sisa.isEmpty() ? "" : sisa + ": ") + keadaan()); break;
            case "expect": harap(sisa); break;
            case "seed": { long benih = (long) angka(sisa); g.rnd = new java.util.Random(benih); g.acak.setSeed(benih); catat("benih level " + sisa); break; }
            case "peta": peta(sisa.isEmpty() ? 8 : (int) angka(sisa)); break;
            default: throw new Gagal("perintah tidak dikenal: " + k[0]);
        }
    }

    /**
     * Peta di sekitar pemain ke log, baris terjauh di atas: '.' rumput, '=' jalan, '~' air, 'T' rintangan,
     * 'K' kunci, 'o' item, 'M'/'B' musuh/bos, 'C' mobil, 'L' kayu, 'U' kura-kura, '@' pemain.
     */
    void peta(int n) {
        if (g.type == null) { catat("peta: belum ada level"); return; }
        for (int r = Math.min(g.N - 1, g.py + n); r >= Math.max(0, g.py - 2); r--) {
            char[] b = new char[15];
            for (int c = 0; c < 15; c++) b[c] = g.type[r] == 1 ? '=' : g.type[r] == 2 ? '~' : g.obs[r][c] != 0 ? 'T' : '.';
            if (g.jalur[r] != null) for (float[] o : g.jalur[r].benda) {
                float x = g.posisi(g.jalur[r], o);
                for (int c = 0; c < 15; c++) if (c + 0.5f > x && c + 0.5f < x + o[1] && (o[2] != GameView.KURA || g.selam(o) < 2))
                    b[c] = o[2] == GameView.KAYU ? 'L' : o[2] == GameView.KURA ? 'U' : 'C';
            }
            for (int i = 0; i < g.nBot; i++) if (g.bot[i][2] == 1 && g.bot[i][1] == r) b[g.bot[i][0]] = 'o';
            for (int k = 0; k < 3; k++) if ((g.kunciAmbil & (1 << k)) == 0 && g.kunci[k][1] == r) b[g.kunci[k][0]] = 'K';
            for (GameView.Enemy e : g.enemies) if (Math.round(e.er) == r) b[Math.max(0, Math.min(14, Math.round(e.x)))] = e.boss ? 'B' : 'M';
            if (r == g.py) b[Math.max(0, Math.min(14, Math.round(g.px)))] = '@';
            String arah = g.jalur[r] == null ? "" : (g.jalur[r].dir > 0 ? " >" : " <") + String.format(java.util.Locale.US, " %.1f", g.jalur[r].v);
            catat(String.format(java.util.Locale.US, "peta %3d %s%s", r, new String(b), arah));
        }
    }

    /** Jari turun di (x1,y1), bergeser ke (x2,y2) selama n bingkai, lalu diangkat. Bila ada dialog, dialog yang menerimanya. */
    void jari(float x1, float y1, float x2, float y2, int n) throws Gagal {
        long turun = SystemClock.uptimeMillis();
        kirim(turun, MotionEvent.ACTION_DOWN, x1, y1);
        frame();
        for (int i = 1; i < n; i++) {
            kirim(turun, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n);
            frame();
        }
        kirim(turun, MotionEvent.ACTION_UP, x2, y2);
        frame();
    }

    void kirim(long turun, int aksi, float x, float y) throws Gagal {
        Dialog d = dialog();
        int[] o = d == null ? new int[2] : letak(d);
        MotionEvent ev = MotionEvent.obtain(turun, SystemClock.uptimeMillis(), aksi, x - o[0], y - o[1], 0);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try { if (d != null) d.dispatchTouchEvent(ev); else act.dispatchTouchEvent(ev); }
        catch (RuntimeException e) { throw new Gagal("aplikasi galat (sentuhan): " + jejak(e)); }
        finally { ev.recycle(); }
    }

    /** Isi kolom dialog yang terbuka berurutan, lalu tekan tombol konfirmasinya (tombol terakhir). */
    void ketik(String sisa) throws Gagal {
        Dialog d = dialog();
        if (d == null) throw new Gagal("tidak ada dialog untuk diketik");
        List<View> semua = new ArrayList<>();
        jelajah(d.getWindow().getDecorView(), semua);
        List<EditText> kolom = new ArrayList<>();
        TextView ok = null;
        for (View v : semua) {
            if (v instanceof EditText) kolom.add((EditText) v);
            else if (v instanceof TextView && v.isClickable()) ok = (TextView) v;
        }
        String[] teks = sisa.split("\\|", -1);
        if (teks.length > kolom.size()) throw new Gagal(teks.length + " teks untuk " + kolom.size() + " kolom");
        // The fields are filled with setText rather than entered through an input method as on a
        // phone, so no InputConnection or key-event path is exercised when typing.
        for (int i = 0; i < teks.length; i++) kolom.get(i).setText(teks[i].trim());
        frame();
        if (ok == null) throw new Gagal("dialog tanpa tombol");
        catat("  tombol " + ok.getText());
        ketuk(d, ok);
    }

    /** Tekan tombol berlabel itu: di dialog yang terbuka, atau tombol layar (label atau id GameUi). */
    void tekan(String label) throws Gagal {
        String lt = L.t(label);
        Dialog d = dialog();
        if (d != null) {
            List<View> semua = new ArrayList<>();
            jelajah(d.getWindow().getDecorView(), semua);
            for (View v : semua)
                if (v instanceof TextView && v.isClickable() && !(v instanceof EditText)) {
                    String t = ((TextView) v).getText().toString().trim();
                    if (t.equalsIgnoreCase(label) || t.equalsIgnoreCase(lt)) { ketuk(d, v); return; }
                }
            throw new Gagal("tidak ada tombol \"" + label + "\" di dialog: " + teksDialog(d));
        }
        GameUi.Btn b = cariTombol(label, lt);
        // Layar yang baru berganti di tengah gambar belum punya tombol: satu bingkai lagi.
        if (b == null) { frame(); b = cariTombol(label, lt); }
        if (b == null) {
            StringBuilder ada = new StringBuilder();
            for (GameUi.Btn x : new ArrayList<>(g.ui.btns)) ada.append(' ').append(x.id).append(x.label != null && x.label.length() > 0 ? "=\"" + x.label + "\"" : "");
            throw new Gagal("tidak ada tombol \"" + label + "\" di layar " + nama(g.ui.screen) + "; ada:" + ada);
        }
        if (!b.enabled) catat("  tombol " + b.id + " nonaktif");
        jari(b.r.centerX(), b.r.centerY(), b.r.centerX(), b.r.centerY(), 1);
    }

    /** Tombol layar (GameUi) dari bingkai terakhir menurut id atau label; yang tergambar terakhir menang. */
    GameUi.Btn cariTombol(String label, String lt) {
        GameUi.Btn b = null;
        for (GameUi.Btn x : new ArrayList<>(g.ui.btns))
            if (x.id.equals(label) || (x.label != null && x.label.length() > 0
                    && (x.label.equalsIgnoreCase(label) || x.label.equalsIgnoreCase(lt)))) b = x;
        return b;
    }

    /** Ketuk tengah sebuah view di dialog, lewat sentuhan sungguhan. */
    void ketuk(Dialog d, View v) throws Gagal {
        if (!v.isEnabled()) catat("  tombol \"" + ((TextView) v).getText() + "\" nonaktif");
        int[] p = new int[2];
        v.getLocationInWindow(p);
        int[] o = letak(d);
        float x = o[0] + p[0] + v.getWidth() / 2f, y = o[1] + p[1] + v.getHeight() / 2f;
        jari(x, y, x, y, 1);
    }

    void harap(String sisa) throws Gagal {
        String[] k = sisa.split("\\s+");
        double batas = k.length > 1 ? angka(k[1]) : 0;
        long akhir = SystemClock.uptimeMillis() + Math.round(batas * 1000);
        while (!nama(g.ui.screen).equalsIgnoreCase(k[0])) {
            if (SystemClock.uptimeMillis() >= akhir) throw new Gagal("layar " + nama(g.ui.screen) + ", bukan " + k[0]);
            frame();
        }
        // Satu bingkai lagi, agar layar baru sudah tergambar (untuk shot/press berikutnya).
        frame();
    }

    /** PNG layar; dialog yang terbuka digambar di atasnya (dengan peredupan) di tengah layar. */
    void foto(String nm) throws Gagal {
        if (!nm.matches("[A-Za-z0-9_.-]+")) throw new Gagal("nama foto hanya huruf, angka, _ . -: " + nm);
        Bitmap b = layar.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            // Only the screenshot combines dialogs with the screen. frame() draws just the
            // activity's decor view into layar, whereas on a phone the window manager shows each
            // dialog window, and its dim, over the activity.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            int[] o = letak(d);
            c.save();
            c.translate(o[0], o[1]);
            d.getWindow().getDecorView().draw(c);
            c.restore();
        }
        File f = new File(folder, "shots/" + nm + ".png");
        try (OutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        catch (IOException e) { throw new Gagal("gagal menulis " + f + ": " + e); }
        catat("  foto " + f);
    }

    // ================================================================ BANTU

    /** Dialog teratas yang sedang tampil, atau null. */
    static Dialog dialog() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) return ds.get(i);
        return null;
    }

    /** Letak jendela dialog di layar: di tengah (gravitasi bawaan dialog). */
    int[] letak(Dialog d) {
        View v = d.getWindow().getDecorView();
        // This always gives the centred position. On Android a dialog window is placed by its
        // LayoutParams gravity and x/y, so a dialog that changes those would sit elsewhere on a
        // phone than where the touches and screenshots here assume it is.
        return new int[]{(layar.getWidth() - v.getWidth()) / 2, (layar.getHeight() - v.getHeight()) / 2};
    }

    static void jelajah(View v, List<View> hasil) {
        if (v.getVisibility() != View.VISIBLE) return;
        hasil.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) jelajah(((ViewGroup) v).getChildAt(i), hasil);
    }

    /** Teks yang tampak di dialog (judul, pesan, status, label tombol [..], isi kolom {..}). */
    static String teksDialog(Dialog d) {
        List<View> semua = new ArrayList<>();
        jelajah(d.getWindow().getDecorView(), semua);
        StringBuilder sb = new StringBuilder();
        for (View v : semua) {
            if (!(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString().replace('\n', ' ').trim();
            if (v instanceof EditText) t = "{" + t + "}";
            else if (t.isEmpty()) continue;
            else if (v.isClickable()) t = "[" + t + "]";
            if (sb.length() > 0) sb.append(" | ");
            sb.append(t);
        }
        return sb.toString();
    }

    String keadaan() {
        Dialog d = dialog();
        return "layar=" + nama(g.ui.screen) + " akun=" + (g.ui.accUser.isEmpty() ? "-" : g.ui.accUser) + "/" + g.ui.authState
                + " state=" + g.state + " level=" + g.level + " nyawa=" + g.lives + " skor=" + g.score
                + " px=" + g.px + " py=" + g.py + " kunci=" + g.kunciDapat + " item=" + g.got + " online=" + g.multi.active
                + " dialog=" + (d == null ? "-" : "\"" + teksDialog(d) + "\"");
    }

    static String nama(int layar) {
        return layar >= 0 && layar < NAMA_LAYAR.length && NAMA_LAYAR[layar] != null ? NAMA_LAYAR[layar] : String.valueOf(layar);
    }

    /** ${nama} diganti properti sistem (mis. -Dsandi=...); ${profil} selalu ada. */
    String ganti(String s) throws Gagal {
        Matcher m = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = m.group(1).equals("profil") ? profil : System.getProperty(m.group(1));
            if (v == null) throw new Gagal("${" + m.group(1) + "} tidak diisi (-D" + m.group(1) + "=...)");
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static double angka(String s) throws Gagal {
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { throw new Gagal("bukan angka: \"" + s + "\""); }
    }

    static float[] angka(String s, int n) throws Gagal {
        String[] k = s.trim().split("\\s+");
        if (k.length != n) throw new Gagal("perlu " + n + " angka: \"" + s + "\"");
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = (float) angka(k[i]);
        return a;
    }

    void catat(String s) {
        String t = mulaiMs == 0 ? "" : String.format(java.util.Locale.ROOT, "%7.2fs ", (SystemClock.uptimeMillis() - mulaiMs) / 1000.0);
        String b = "[" + profil + "] " + t + s;
        System.out.println(b);
        if (logF != null) logF.println(b);
    }

    static String jejak(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString().trim();
    }

    // ================================================================ PENYIMPANAN HP

    /** prefs.properties: kunci=jenis:nilai, jenis s (String), i (int), l (long), b (boolean), f (float). */
    static void muatPrefs(File f) throws IOException {
        if (!f.exists()) return;
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) { p.load(r); }
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("neiloong", Context.MODE_PRIVATE).edit();
        for (String k : p.stringPropertyNames()) {
            String v = p.getProperty(k);
            String isi = v.length() > 2 ? v.substring(2) : "";
            switch (v.charAt(0)) {
                case 's': e.putString(k, isi); break;
                case 'i': e.putInt(k, Integer.parseInt(isi)); break;
                case 'l': e.putLong(k, Long.parseLong(isi)); break;
                case 'b': e.putBoolean(k, Boolean.parseBoolean(isi)); break;
                case 'f': e.putFloat(k, Float.parseFloat(isi)); break;
                default: throw new IOException(f + ": jenis tidak dikenal pada " + k);
            }
        }
        e.commit();
    }

    static void simpanPrefs(File f) throws IOException {
        final TreeMap<Object, Object> urut = new TreeMap<>();
        for (Map.Entry<String, ?> en : RuntimeEnvironment.getApplication().getSharedPreferences("neiloong", Context.MODE_PRIVATE).getAll().entrySet()) {
            Object v = en.getValue();
            String j = v instanceof String ? "s" : v instanceof Integer ? "i" : v instanceof Long ? "l"
                    : v instanceof Boolean ? "b" : v instanceof Float ? "f" : null;
            if (j != null) urut.put(en.getKey(), j + ":" + v);
        }
        // Properties yang urut kuncinya, agar berkasnya enak dibaca.
        Properties p = new Properties() {
            @Override public synchronized Set<Map.Entry<Object, Object>> entrySet() { return urut.entrySet(); }
        };
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            p.store(w, "SharedPreferences \"neiloong\" profil ini (RunApp)");
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ================================================================ BROKER

    static boolean menjawab(String host, int port) {
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, port), 500); return true; }
        catch (IOException e) { return false; }
    }

    /** Bila tak ada yang menerima di host:port broker, nyalakan mosquitto (lepas dari jalan ini) dengan data tersimpan. */
    void brokerSiap(File runs) throws Exception {
        String host = Dunia.host();
        int port = Dunia.port();
        if (menjawab(host, port)) return;
        if (!host.equals("localhost") && !host.equals("127.0.0.1") && !host.equals("::1"))
            throw new AssertionError("broker " + host + ":" + port + " tidak menjawab");
        File dir = new File(runs, "mosquitto-" + port).getAbsoluteFile();
        dir.mkdirs();
        String conf = "# ditulis RunApp: broker mesin ini untuk jalan aplikasi; data tetap ada antar-jalan\n"
                + "listener " + port + " localhost\n"
                + "allow_anonymous true\n"
                + "persistence true\n"
                + "persistence_location " + dir + "/\n"
                + "autosave_interval 5\n"
                + "pid_file " + dir + "/mosquitto.pid\n"
                + "log_dest file " + dir + "/mosquitto.log\n"
                // Dijalankan root, mosquitto pindah ke pengguna "mosquitto" yang tak bisa menulis di sini.
                + "user " + System.getProperty("user.name") + "\n";
        File f = new File(dir, "mosquitto.conf"), tmp = File.createTempFile("mosquitto", ".conf", dir);
        Files.write(tmp.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        catat("menyalakan mosquitto -c " + f + " -d");
        Process pr = new ProcessBuilder("mosquitto", "-c", f.getPath(), "-d")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "mulai.txt"))).start();
        pr.waitFor();
        for (int i = 0; i < 50 && !menjawab(host, port); i++) Thread.sleep(100);
        if (!menjawab(host, port)) throw new AssertionError("mosquitto tidak menyala, lihat " + dir + "/mosquitto.log");
    }
}
