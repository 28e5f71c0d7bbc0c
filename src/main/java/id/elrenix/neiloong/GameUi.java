/*
 * Draws the game's menu screens, the in-game HUD and overlays, and turns taps on them into
 * actions. Each frame the drawing methods rebuild the btns list while they paint, and touch()
 * hit-tests against that list, so a tap can reach only the buttons drawn in the latest frame;
 * onBtn then dispatches on the tapped button's id. Shared state lives in the GameView g (its
 * Paints, reusable RectF, Path, preferences and game state) and in its Multi. Network calls for
 * the account, worlds, profiles, leaderboard and update check run on background threads that write
 * volatile status fields, which the draw pass reads. The world lists are guarded by the dunSaya
 * monitor, the leaderboard by papan, and go() switches screens and clears any pending press.
 */
package id.elrenix.neiloong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.text.InputType;
import android.view.MotionEvent;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

// Layar-layar dan HUD. Berbagi status dengan GameView.
/**
 * UI layar dan penanganan tombol: splash, home, level, lobi, bantuan, pengaturan, dunia online,
 * autentikasi, profil, papan peringkat, pembaruan. Juga HUD game: baris pengaturan, burger menu,
 * level, nyawa, skor, kunci, waktu, tombol aksi, daftar pemain dan petunjuk; menu emote; hitung
 * mundur, MULAI!, pengumuman, kartu kalah/menang, dan menu drawer.
 *
 * Memakai sistem tombol bersama Btn. Ukuran komponen memakai dp().
 * Teks dipangkas memakai fit() agar tidak melampaui batas komponen.
 */
public class GameUi {

    /**
     * Tombol layar: id, label, area sentuh. Juga dipakai HUD. id is matched against press to draw
     * the pressed look.
     */
    static class Btn {
        /**
         * Touch and drawing bounds in pixels; hit() tests against it, and it is final so callers
         * change it with set() rather than replacing it.
         */
        final RectF r = new RectF();
        String label;
        String id;
        /**
         * touch() runs onBtn only for an enabled button, but a disabled one still sits in btns, so
         * a tap on it is consumed and does nothing.
         */
        boolean enabled = true;
    }

    /**
     * Seconds spent on the current screen: drawScreen adds each frame's dt and go() resets it to
     * 0, so bobbing, the splash timeline and the 0.3 s splash tap guard all restart on a screen
     * change.
     */
    double sT;

    /**
     * Screen ids held by screen and back; drawScreen switches on them and the code compares them
     * for equality, so their numeric order carries no meaning.
     */
    static final int SPLASH = 0;
    static final int HOME = 1;
    static final int LEVELS = 2;
    static final int LOBBY = 4;
    static final int HELP = 5;
    static final int SETTINGS = 6;
    /** Layar masuk/daftar akun. */
    static final int AUTH = 9;
    static final int ONLINE = 8;
    /** Papan skor. */
    static final int PAPAN = 11;
    static final int PROFIL = 10;
    static final int UPDATE = 12;
    static final int GAME = 7;
    /**
     * Page index in the online world list; drawOnline clamps it to the last page each frame, and
     * switching tabs resets it to 0.
     */
    int page;

    boolean paused, menuAktif;          // menuAktif: menu emote terbuka
    /**
     * Requested centre of the emote ring; drawMenuEmote clamps its own copy so the ring and its
     * labels stay inside the screen.
     */
    float menuCx, menuCy;               // posisi (piksel)
    /**
     * Opening time in the g.t clock; the ring's radius grows from 0 to full over the first 0.18 s
     * after it.
     */
    double menuT0;                      // waktu buka
    String menuTarget;                  // id pemain; null = diri sendiri

    /**
     * Selected tab on the online screen: 0 shows the player's own worlds, 1 shows other players'
     * open worlds; onBtn takes it from the last character of "tab0" or "tab1".
     */
    int tab;
    static final String VERSI = "v3.25.1";

    /**
     * Fill colours for button() styles, one row per style index; button() clamps the style to
     * 0..6, so an out-of-range style reuses the first or last row.
     */
    static final int[][] STYLE = {
        {0xFFFFC857},
        {0xEB141C2E},
        {0xEB141C2E},
        {0xEB141C2E},
        {0x99101725},
        {0xEB1C2535},
        {0xEB141C2E}};

    /**
     * Score shown in the HUD, eased toward g.score each frame and snapped to it once the gap is
     * under 1; startSolo resets it to 0 so a new run does not count down from the old score.
     */
    float dispScore;
    /**
     * Set once the logo sound has played, so the splash plays it a single time even though
     * drawSplash runs every frame.
     */
    boolean logoSnd;

    // panel opsi
    boolean drawer;                 // menu geser terbuka
    /**
     * Eased toward 1 when drawer is true and toward 0 when false; drawOverlay keeps drawing the
     * panel while this is above 0.01, so closing slides out instead of vanishing.
     */
    float drawerA;                  // animasi geser 0..1
    /**
     * Version code and name of this install, filled by bacaVersiSaya; if the package lookup
     * throws, kodeSaya stays 0, so any announced code above 0 counts as newer.
     */
    int kodeSaya; String namaSaya = "";
    /**
     * Written by the update-check thread and read by the draw pass, hence volatile. updCek marks a
     * check in flight, and perluUpdate sends the UI to the UPDATE screen.
     */
    volatile boolean updCek, perluUpdate; volatile Pembaruan.Info updInfo; volatile String updPesan = "";
    /**
     * Start time of the latest update check; drawScreen and periksaUpdateDiGame start another once
     * more than JEDA_CEK_UPDATE ms (30 s) have passed.
     */
    long updTerakhir; static final long JEDA_CEK_UPDATE = 30000L;

    // mode online ("Dunia")
    String accUser = "", accStatus = "";
    /**
     * Account state as set in this class: 0 checking, 1 signed in, 2 signed out, 3 server
     * unreachable with credentials kept. It starts at 2, and verifikasiAwal changes it during
     * construction.
     */
    volatile int authState = 2;
    /**
     * True while verifikasiAwal's thread runs; drawAuth disables its buttons and shows a waiting
     * message while it is set.
     */
    volatile boolean accBusy;
    /**
     * Rebuilt by refreshWorlds inside synchronized (dunSaya), which also guards dunOnline and
     * dunMain, so code that reads these four collections locks dunSaya first.
     */
    final ArrayList<Dunia.W> dunSaya = new ArrayList<>(), dunLain = new ArrayList<>(); // dunSaya: dunia yang dibuat pemain
    /**
     * World code mapped to the player count parsed from the room list; a world with an entry here
     * is treated as open, with or without players.
     */
    final HashMap<String, Integer> dunOnline = new HashMap<>();
    /** Peta kode dunia -> "B" jika sedang bermain, selain itu di lobi. */
    final HashMap<String, String> dunMain = new HashMap<>();
    /**
     * Message shown on the online screen below accStatus; worker threads write it.
     */
    volatile String dunStatus = "";
    static final long JEDA_SEGAR_DUNIA = 4000L;
    /**
     * dunAuto marks a silent refresh in flight, and dunBusy marks a visible refresh or a create or
     * delete; refreshWorlds does nothing while either is set.
     */
    volatile boolean dunAuto, dunBusy;
    /**
     * Start time of the latest world refresh; 0 means none yet, which refreshRooms uses to make
     * the first load visible.
     */
    long dunTerakhir;
    /**
     * Last time drawLobby asked the network layer to refresh the player list, which gives its
     * 4-second pacing.
     */
    long lobiSegarT;

    // profil dan papan skor
    final Set<String> profilDimuat = Collections.synchronizedSet(new HashSet<String>());
    String bio = ""; long bergabung;                       // bergabung: waktu akun dibuat (epoch ms)
    final ArrayList<Profil> papan = new ArrayList<>();     // peringkat semua pemain
    /**
     * Current leaderboard page at six rows per page, clamped by drawPapan to the pages that exist.
     */
    volatile String papanStatus = ""; int papanHal;
    // profilKotor: profil perlu disimpan ulang; papanT: waktu refresh terakhir (ms)
    volatile boolean papanBusy, profilKotor; long papanT, profilT;

    /**
     * splashT holds sT from the previous splash frame to get the frame step, splashProg is the
     * eased bar fill, and splashEnd is the sT at which the fade-out started, or -1 before that.
     */
    float splashT, splashProg; double splashEnd = -1;
    volatile int pilihPos=-1; // posisi skin terpilih di Home (<0 → ikut skin yang dipakai)
    /** Cache kepala per skin agar Tampil tidak dipanggil setiap frame. */
    final HashMap<Integer,Bitmap> kepalaCache=new HashMap<>();

    /**
     * Help text for drawHelp: entries that do not start with "•" are section headings and the rest
     * are bullets. Each entry passes through L.t when drawn, so the current language applies.
     */
    static final String[] ISI_BANTUAN = {
        "GERAK",
        "• Geser jari untuk melompat ke arah geseran. Ketuk untuk maju.",
        "• Karakter menghadap arah lompatannya.",
        "• Tahan karakter (sentuhan lama) untuk emote dan interaksi.",
        "BAHAYA",
        "• Mobil: bagian depan yang menabrak mengurangi nyawa. Menabrak bagian belakang hanya membuat pusing.",
        "• Sungai: berdirilah di kayu atau kura-kura. Kura-kura bisa menyelam!",
        "• Pohon, semak, dan batu itu padat. Menabraknya membuat pusing.",
        "• Pemain lain juga padat dan tidak bisa ditembus.",
        "• Musuh menggigit! Awasi tanda seru dan panah merah atau ungu: panah bernomor 1 sampai 3 menunjukkan tiga langkah berikutnya.",
        "KUNCI DAN GERBANG",
        "• Kumpulkan tiga kunci yang tersebar di peta, lalu pergi ke gerbang di ujung peta.",
        "• Kunci dimasukkan satu per satu dari kiri ke kanan. Setelah gerbang terbuka, karakter masuk dan level berikutnya dimulai.",
        "ITEM",
        "• Botol susu +50 dan paha ayam +100 hanya menambah skor.",
        "• Item lempar (botol, kotoran, bom asap) bisa ditumpuk tanpa batas dan dilempar ke arah hadap. Lemparan berhenti bila menabrak benda padat.",
        "• Baris rumput adalah tempat kembali bila jatuh. Selesaikan sebelum waktu habis.",
        "KARAKTER",
        "• Mulai sebagai Beruang Madu. Selesaikan level untuk membuka karakter lain.",
        "BERMAIN",
        "• Kerja sama: nyawa dibagi bersama dan semua harus sampai.",
        "• Balapan: yang pertama masuk gerbang menang.",
        "KREDIT",
        "• Kamus terjemahan dilatih dari data Tatoeba (CC BY 2.0)."};

    /**
     * screen is the current screen id; back records where "back" returns to from help, settings or
     * profile and is set when those screens open.
     */
    int screen = SPLASH, back = HOME;
    /**
     * Feature toggles loaded from preferences in the constructor and written by save(); sndOn is
     * also copied to g.sfx.on when toggled.
     */
    boolean shakeOn = true, fxOn = true, sndOn = true;
    // cdLast: hitungan terakhir yang dibunyikan. cdMulai: waktu hitung mundur habis, memicu
    // "MULAI!"; it starts far in the past, so g.t-cdMulai<0.9 fails until a countdown has actually
    // finished. skinBaruT likewise starts far in the past so the 5-second new-skin notice stays
    // hidden until a skin is unlocked.
    int cdLast = -1; double cdMulai = -99; int unlocked = 1, tamat=0; String skinBaru = ""; double skinBaruT = -99;
    /**
     * Display name, replaced by the account name once an account is known.
     */
    String nick = "Pemain";
    final ArrayList<Btn> btns = new ArrayList<>();
    /**
     * downX and downY hold the last ACTION_DOWN point; go() sets them to NaN, and RectF.contains
     * and the padded comparisons in hit() are false for NaN, so an old down point cannot match a
     * new screen's buttons.
     */
    float downX, downY; Btn press; String lobiInfo = ""; // press: tombol yang sedang ditekan, untuk efek tekan
    /**
     * The owning view; drawing helpers here reuse its shared Paints (p, tp, spr), RectF rf and
     * Path path, so state left set on them carries into the next drawing call.
     */
    final GameView g;

    /**
     * Restores saved settings, makes the stored skin valid, and then starts the version read,
     * update check and session check. bacaVersiSaya runs before cekPembaruan so kodeSaya is set
     * when the update thread compares codes.
     */
    GameUi(GameView g) {
        this.g = g;
        // tanpa pilihan tersimpan, bahasa mengikuti perangkat
        String lang = g.sp.getString("lang", "");
        // With no saved choice, English is used unless the device language is "in" or "id", which
        // are Java's old and new codes for Indonesian.
        L.set(lang.length() > 0 ? lang.equals("en")
                : !Locale.getDefault().getLanguage().equals("in") && !Locale.getDefault().getLanguage().equals("id"));
        // If the asset cannot be opened or decoded, logo stays null and the splash draws a text
        // title instead.
        try { InputStream in = g.getContext().getAssets().open("logo_elrenix.webp"); logo = BitmapFactory.decodeStream(in); in.close(); }
        catch (Exception e) { logo = null; }
        // Math.max keeps unlocked at least 1 and tamat at least 0 even if the stored values are
        // bad.
        unlocked = Math.max(1, g.sp.getInt("unlocked", 1));
        tamat = Math.max(0, g.sp.getInt("tamat", 0));
        g.mySkin = GameView.normSkin(g.mySkin);
        // A stored skin that the current tamat count has not unlocked falls back to skin id 4, and
        // skinSel follows it.
        if (!GameView.terbuka(g.mySkin, tamat)) g.mySkin = 4;
        g.skinSel = g.mySkin;
        shakeOn = g.sp.getBoolean("shake", true);
        fxOn = g.sp.getBoolean("fx", true);
        sndOn = g.sp.getBoolean("snd", true);
        nick = g.sp.getString("nick", "Pemain");
        bio = g.sp.getString("bio", "");
        bergabung = g.sp.getLong("bergabung", 0);
        accUser = g.sp.getString("acc_user", "");
        // A remembered account name overrides the saved nick.
        if (accUser.length() > 0) nick = accUser;
        bacaVersiSaya();
        cekPembaruan();
        verifikasiAwal();
    }

    Bitmap logo;

    /**
     * Reads this install's version code and name from the package manager; on any exception the
     * fields keep their previous values.
     */
    void bacaVersiSaya() {
        try {
            Context c = g.getContext();
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            kodeSaya = pi.versionCode;
            namaSaya = pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {}
    }

    void cekPembaruan() {
        // Runs one check at a time: updCek is set here and cleared in the thread's finally, even
        // when the fetch throws.
        if (updCek) return; updCek = true; updPesan = "Sedang menghubungi server..."; updTerakhir = System.currentTimeMillis();
        new Thread(new Runnable() { public void run() {
            try {
                Pembaruan.Info hasil = Pembaruan.ambil();
                // An update is required only when the server's code is higher than kodeSaya and
                // its URL passes Pembaruan.urlAman; for example, installed 41 and announced 42
                // sets perluUpdate, while announced 41 reports that the app is current. A null
                // result means nothing was announced.
                if (hasil != null && hasil.kode > kodeSaya && Pembaruan.urlAman(hasil.url)) { updInfo = hasil; perluUpdate = true; updPesan = ""; }
                else { perluUpdate = false; updPesan = hasil == null ? "Belum ada pengumuman versi" : "Aplikasi sudah versi terbaru"; }
            } catch (Exception e) { updPesan = "Tidak bisa memeriksa pembaruan"; } finally { updCek = false; }
        } }, "cek-update").start();
    }

    /**
     * A paced recheck for use during play; once an update is required it leaves any room, closes
     * the drawer, resets the game state to 0 and shows UPDATE.
     */
    void periksaUpdateDiGame() {
        if (System.currentTimeMillis() - updTerakhir > JEDA_CEK_UPDATE) cekPembaruan();
        if (perluUpdate) { g.multi.leave(true); drawer = false; paused = false; g.state = 0; go(UPDATE); }
    }

    void bukaUnduhan() {
        // Reads updInfo once into a local and validates the URL again before launching, so a value
        // changed by the check thread in between cannot bypass the check.
        Pembaruan.Info info = updInfo; if (info == null || !Pembaruan.urlAman(info.url)) { updPesan = "Alamat unduhan tidak valid"; return; }
        // Starting ACTION_VIEW needs the view's context to be an Activity; if no app can handle
        // the link, startActivity throws and the message is shown instead.
        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)); ((Activity) g.getContext()).startActivity(i); }
        catch (Exception e) { updPesan = "Tidak ada peramban untuk membuka tautan"; }
    }

    /**
     * HOME is chosen only for a remembered account that verified (authState 1); checking,
     * signed-out and unreachable states all go to AUTH.
     */
    void afterSplash() { go(accUser.length() > 0 && authState == 1 ? HOME : AUTH); }

    /**
     * With no stored name or token, the state becomes signed out at once. Otherwise the check runs
     * on a thread: result 0 signs in and starts the profile sync and world refresh, result 3 keeps
     * the credentials so "acoba" can retry, and any other result drops them.
     */
    void verifikasiAwal() {
        // Captured as finals so the thread checks the values as they were at the time of the call,
        // even if accUser changes meanwhile.
        final String u = accUser, tok = g.sp.getString("acc_tok", "");
        if (u.length() == 0 || tok.length() == 0) { accUser = ""; authState = 2; return; }
        authState = 0; accBusy = true; accStatus = "Sedang menghubungi server...";
        new Thread(new Runnable() { public void run() {
            int hasil = Akun.cek(u, tok);
            if (hasil == 0) { authState = 1; accStatus = ""; sinkronProfil(); refreshRooms(); }
            else if (hasil == 3) { authState = 3; accStatus = "Tidak bisa menghubungi server. Periksa internet Anda."; }
            else {
                // Stored credentials are removed so the next launch goes to AUTH instead of
                // repeating a check that failed.
                authState = 2; accUser = ""; g.sp.edit().remove("acc_user").remove("acc_tok").apply();
                // Result 1 is reported as an account that does not exist; any other rejection is
                // reported as a changed password.
                accStatus = hasil == 1 ? "Akun tidak ditemukan. Silakan daftar atau masuk lagi." : "Kata sandi akun berubah. Silakan masuk lagi.";
            }
            // Cleared after authState and accStatus are written, so drawAuth re-enables its
            // buttons only once the result is visible.
            accBusy = false;
        } }, "akun-awal").start();
    }

    /**
     * Silent when an earlier refresh already ran and some worlds are listed, so the list stays on
     * screen without the "contacting server" message; the first load (dunTerakhir 0) is visible.
     */
    void refreshRooms() { refreshWorlds(dunTerakhir > 0 && dunSaya.size() + dunLain.size() > 0); }
    void refreshWorlds() { refreshWorlds(false); }

    /**
     * Does nothing when signed out or when a refresh is in flight. The room list is fetched on a
     * second thread in parallel with Dunia.semua and joined before use. A silent refresh uses
     * dunAuto and leaves dunStatus alone, and a visible one uses dunBusy and writes the status.
     */
    void refreshWorlds(boolean senyap) {
        // Stamped at the start so the interval timers in drawHome and drawOnline measure from the
        // request.
        if (accUser.length() == 0 || dunBusy || dunAuto) return; dunTerakhir = System.currentTimeMillis();
        if (senyap) dunAuto = true; else { dunBusy = true; dunStatus = "Sedang menghubungi server..."; }
        new Thread(new Runnable() { public void run() {
            try {
                // daftar room diambil bersamaan dengan daftar dunia
                final List[] rmBox = new List[1]; final Exception[] galat = new Exception[1];
                // The one-element arrays carry the inner thread's result or exception out, since
                // an anonymous class can assign only into captured final objects.
                Thread tRoom = new Thread(new Runnable() { public void run() {
                    try { rmBox[0] = Room.daftar(); } catch (Exception e) { galat[0] = e; }
                } }, "dunia-room");
                // join() ensures rmBox[0] or galat[0] is set before either is read.
                tRoom.start(); List<Dunia.W> daftar = Dunia.semua(); tRoom.join();
                // A room-list failure aborts the refresh before the collections are cleared, so
                // the previous lists stay on screen.
                if (galat[0] != null) throw galat[0];
                List<String[]> rv = rmBox[0];
                synchronized (dunSaya) {
                    dunSaya.clear(); dunLain.clear(); dunOnline.clear(); dunMain.clear();
                    for (String[] kv : rv) {
                        // Room values split on "|": field 2 is the online count, field 3 "B" means
                        // a round is being played (Multi publishes "B|seed|mode" then), anything else
                        // "L" (lobby). "a|b|3|B" gives 3 players, "B". A missing or bad count becomes 0.
                        String[] p = kv[1].split("\\|", 6); int n = 0;
                        // For example, "a|b|3|B" gives 3; a value with fewer than three fields or
                        // an unparseable count gives 0.
                        try { n = p.length > 2 ? Integer.parseInt(p[2].trim()) : 0; } catch (Exception e) {}
                        dunOnline.put(kv[0], n); dunMain.put(kv[0], p.length > 3 && p[3].trim().equals("B") ? "B" : "L");
                    }
                    // Own worlds are kept whether or not they are open; another player's world is
                    // listed only if it has a room entry, so the "other worlds" tab shows open
                    // worlds.
                    for (Dunia.W w : daftar) {
                        if (w.pemilik.equals(accUser)) dunSaya.add(w); else if (dunOnline.containsKey(w.id)) dunLain.add(w);
                    }
                }
                if (!senyap) dunStatus = "";
            } catch (Exception e) { if (!senyap) dunStatus = "Gagal menghubungi server"; }
            finally { if (senyap) dunAuto = false; else dunBusy = false; }
        } }, "dunia-daftar").start();
    }

    void buatDunia(final String nama) {
        // Duplicate names are rejected locally before any network call, and these early returns
        // leave dunBusy false.
        if (dunBusy) return;
        synchronized (dunSaya) {
            // Names are compared with Dunia.samaNama across both lists, and the message shows the
            // cleaned name from Dunia.bersihNama.
            for (Dunia.W w : dunSaya) if (Dunia.samaNama(w.nama, nama)) { dunStatus = "Nama dunia \"" + Dunia.bersihNama(nama) + "\" sudah dipakai"; return; }
            for (Dunia.W w : dunLain) if (Dunia.samaNama(w.nama, nama)) { dunStatus = "Nama dunia \"" + Dunia.bersihNama(nama) + "\" sudah dipakai"; return; }
        }
        dunBusy = true; dunStatus = "Sedang menghubungi server...";
        new Thread(new Runnable() { public void run() {
            try {
                String id = Dunia.buat(accUser, nama);
                // On success the status shows the new world's code; on failure it shows the
                // exception's message when there is one.
                dunStatus = "Dunia dibuat (kode " + id + ")"; g.sfx.play("join", 0.8f);
            } catch (Exception e) { dunStatus = e.getMessage() != null ? e.getMessage() : "Gagal membuat dunia"; }
            finally { dunBusy = false; }
            // Runs after finally has cleared dunBusy; otherwise refreshWorlds would return at
            // once. Silent, so the result above stays on screen.
            refreshWorlds(true);
        } }, "dunia-buat").start();
    }

    // masuk ke dunia pemain lain yang paling sepi (kurang dari Room.MAKS); yang seri dipilih acak
    void joinAcak() {
        // Does nothing when signed out. The pick and its playing state are read together under the
        // dunSaya lock, so they come from the same refresh.
        if (accUser.length() == 0) return;
        Dunia.W w = null; boolean bersama = false;
        synchronized (dunSaya) {
            int paling = Integer.MAX_VALUE, kandidat = 0;
            for (Dunia.W dl : dunLain) { Integer on = dunOnline.get(dl.id); if (on == null || on >= Room.MAKS) continue;
                // Skips worlds with no count or Room.MAKS+ players. Ties use reservoir sampling: the k-th
                // tie replaces the pick with chance 1/k. With three worlds at 2 players, each is
                // chosen with chance 1/3.
                if (on < paling) { paling = on; w = dl; kandidat = 1; } else if (on == paling && new Random().nextInt(++kandidat) == 0) w = dl; }
            // bersama is true when the chosen world's host is mid-round ("B"); it is passed to
            // masukDunia.
            if (w != null) bersama = "B".equals(dunMain.get(w.id));
        }
        if (w == null) { dunStatus = "Belum ada dunia aktif dari pemain lain"; return; }
        // The account name is set as the multiplayer name before joining, so other players see the
        // account name.
        g.multi.myName = accUser;g.multi.masukDunia(w.id,w.nama,bersama);
        go(LOBBY);
    }

    void hapusDunia(final Dunia.W w) {
        // Uses the same busy flag as creation, so only one create or delete runs at a time, and
        // the trailing refreshWorlds(true) runs after finally has cleared it.
        if (dunBusy) return; dunBusy = true; dunStatus = "Sedang menghubungi server...";
        new Thread(new Runnable() { public void run() {
            try { Dunia.hapus(accUser, w.id); dunStatus = "Dunia dihapus"; }
            catch (Exception e) { dunStatus = "Gagal menghapus dunia"; }
            finally { dunBusy = false; }
            refreshWorlds(true);
        } }, "dunia-hapus").start();
    }

    /**
     * Starts at most one fetch per name: it skips null or empty names, names already in
     * Profil.cache, and names that profilDimuat.add rejects as already present. The fetched result
     * is not used here; a failure removes the name so a later call retries it.
     */
    void muatProfil(final String nama) {
        if (nama == null || nama.length() == 0 || Profil.cache.containsKey(nama) || !profilDimuat.add(nama)) return;
        new Thread(new Runnable() { public void run() {
            try { Profil.ambil(nama); }
            catch (Exception e) { profilDimuat.remove(nama); }
        } }, "profil-muat").start();
    }
    /**
     * Builds a profile from local state; a join time of 0 or less is replaced by the current time,
     * and the score is g.best.
     */
    Profil profilSaya() { Profil p = new Profil(); p.user=accUser; p.skin=g.mySkin; p.warna=g.myWarna; p.bio=bio;
        p.bergabung = bergabung <= 0 ? System.currentTimeMillis() : bergabung; p.skor=g.best; return p; }
    /**
     * Fetches the server copy of the account's profile. With none, it stamps a join time if
     * missing and uploads the local profile. Otherwise it adopts the server's skin, colour, bio
     * and join time, keeps the higher best score, and stores them in preferences. The
     * u.equals(accUser) checks drop the result if the account changed during the fetch.
     */
    void sinkronProfil() {
        final String u = accUser; if (u.length()==0) return;
        new Thread(new Runnable(){public void run(){try{Profil p=Profil.ambil(u);
            if(p==null){ if(u.equals(accUser)){ if(bergabung==0) bergabung=System.currentTimeMillis(); simpanProfil(); } }
            else if(u.equals(accUser)){ int skin=GameView.normSkin(p.skin); g.mySkin=!g.skinAda(skin)||!g.skinTerbuka(skin)?4:skin; g.skinSel=g.mySkin; g.myWarna=p.warna; pilihPos=-1; bio=p.bio; bergabung=p.bergabung;
                // The best score is merged upward, so a lower server score never lowers the local
                // best.
                if(p.skor>g.best) g.best=p.skor; g.sp.edit().putInt("skin",g.mySkin).putInt("warna",g.myWarna).putString("bio",bio).putLong("bergabung",bergabung).putInt("best",g.best).apply(); }
        }catch(Exception e){}}},"profil-sinkron").start();
    }
    /**
     * Saves locally first, then uploads a snapshot on a thread; an upload failure sets
     * profilKotor, and drawScreen retries 15 s after profilT.
     */
    void simpanProfil() { if (accUser.length()==0) return; if (bergabung==0) bergabung=System.currentTimeMillis(); g.sp.edit().putString("bio",bio).putLong("bergabung",bergabung).putInt("warna",g.myWarna).apply();
        final Profil pr = profilSaya(); profilT = System.currentTimeMillis();
        new Thread(new Runnable(){public void run(){try{Profil.simpan(pr);}catch(Exception e){profilKotor=true;}}},"profil-simpan").start(); }
    void bukaProfil() { drawer=false; go(PROFIL); }

    void refreshPapan() { refreshPapan(false); }
    /**
     * Runs one refresh at a time under papanBusy. When signed in, the local profile is merged in:
     * an existing row's score is raised to the local best, a missing row is appended, and the list
     * is sorted by score descending, with ties ordered by earlier join time first. A silent
     * refresh leaves papanStatus alone on failure.
     */
    void refreshPapan(boolean senyap) {
        if (papanBusy) return; papanBusy = true; papanT = System.currentTimeMillis(); if (!senyap) papanStatus="Sedang menghubungi server...";
        new Thread(new Runnable(){public void run(){try{final List<Profil> hasil=Profil.semua();
            final Profil saya=accUser.length()>0?profilSaya():null;
            synchronized(papan){papan.clear();papan.addAll(hasil);
                if(saya!=null){boolean ada=false;for(Profil p:papan){if(p.user.equals(saya.user)){if(saya.skor>p.skor)p.skor=saya.skor;ada=true;}}
                    // For example, two players at 500 points rank by bergabung, so the one who
                    // joined earlier comes first.
                    if(!ada)papan.add(saya);Collections.sort(papan,new Comparator<Profil>(){public int compare(Profil a,Profil b){return a.skor!=b.skor?b.skor-a.skor:Long.compare(a.bergabung,b.bergabung);}});}}
            // The "no scores" message depends on the server list alone, so it can show while the
            // player's own appended row is listed.
            papanStatus=hasil.isEmpty()?"Belum ada skor":"";
        }catch(Exception e){if(!senyap)papanStatus="Gagal menghubungi server";}finally{papanBusy=false;}
        }},"papan-muat").start();
    }
    /**
     * Opens at page 0 and refreshes silently when a list is already loaded, so old rows stay
     * visible while the new ones load.
     */
    void bukaPapan() { drawer=false; papanHal=0; go(PAPAN); refreshPapan(papanT>0&&!papan.isEmpty()); }

    /**
     * Bounds-checked lookup under the list lock; an index from a button drawn before a refresh can
     * be out of range, and then null is returned.
     */
    Dunia.W duniaKe(ArrayList<Dunia.W> rv,int i){ synchronized(dunSaya){return i>=0&&i<rv.size()?rv.get(i):null;} }

    /**
     * The confirm button is always labelled "HAPUS", so this suits only delete confirmations.
     */
    void konfirmasi(String judul, String pesan, Runnable aksi) {
        Tampil.konfirmasi((Activity) g.getContext(), judul, pesan, "HAPUS", aksi);
    }

    void chatDialog() { Tampil.chat((Activity) g.getContext(), g); }

    /**
     * Drops out of a game back to the online list: it clears pause, drawer and net-game flags, and
     * shows the reason through accStatus, which drawOnline ranks above dunStatus.
     */
    void keluarPaksa(String pesan) {
        drawer = false; paused = false; g.state = 0; g.netGame = false; g.goalWait = false;
        accStatus = pesan; dunStatus = ""; go(ONLINE); refreshWorlds(dunTerakhir > 0); g.sfx.play("back", 0.8f);
    }


    // ===== Menu akun (masuk / daftar) =====
    void askAccount(boolean daftar) {
        // daftar true opens the registration form and false the sign-in form; proses forwards the
        // form to Akun.proses, and berhasil applies the result.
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
     * Signs out: clears the account, bio, join time and stored credentials, empties the cached
     * room list, leaves any world, and returns to AUTH.
     */
    void keluarAkun() {
        accUser = ""; accStatus = "Anda sudah keluar";
        authState = 2; bio = ""; bergabung = 0;
        g.sp.edit().remove("acc_user").remove("acc_tok")
                .remove("bio").remove("bergabung").apply();
        g.multi.net.rooms.clear();
        g.multi.leave(true); // keluar juga dari dunia, bila profil dibuka dari permainan
        go(AUTH);
    }

    // ===== Capaian & skin =====
    void tambahTamat() {
        // Counts a finished level and checks each skin's requirement against the new count;
        // requirement 0 is skipped. If several skins match, the last one's notice wins; drawHud
        // shows it for 5 s of play.
        tamat++;
        for (int i = 0; i < GameView.URUT_SKIN.length; i++)
            if (GameView.SYARAT_SKIN[i] == tamat && GameView.SYARAT_SKIN[i] > 0) {
                skinBaru = "Karakter baru terbuka: "
                        + GameView.NAMA_SKIN[GameView.URUT_SKIN[i]] + "!";
                skinBaruT = g.t;
            }
        save();
    }

    /**
     * Persists progress and settings but not skin, colour or best score, which are written where
     * they change.
     */
    void save() {
        g.sp.edit().putInt("tamat", tamat).putInt("unlocked", unlocked)
                .putBoolean("shake", shakeOn).putBoolean("fx", fxOn)
                .putBoolean("snd", sndOn).putString("nick", nick).apply();
    }

    /**
     * Raises the unlocked level and never lowers it, capped at 10: with 3 unlocked, unlock(5)
     * gives 5, unlock(12) gives 10 and unlock(2) changes nothing.
     */
    void unlock(int level) {
        if (level > unlocked) { unlocked = Math.min(10, level); save(); }
    }

    /**
     * Clears btns and the press state so taps between the switch and the next draw cannot reach
     * the old screen's buttons.
     */
    void go(int s) { screen = s; sT = 0; btns.clear(); press = null; downX = downY = Float.NaN; }

    Paint P() { return g.p; }
    float dp(float v) { return g.dp(v); }

    // === Teks bergaris luar ===
    void outlined(Canvas c, String text, float x, float y, float size, int fill,
            int stroke, Paint.Align align) {
        // Draws a stroke pass and then a fill pass with g.tp; the stroke is at least 2 px or 16%
        // of the size. A stroke colour with zero alpha gives plain text. g.tp is left in FILL
        // style with the fill colour and given alignment.
        text = L.t(text);
        Paint tp = g.tp;
        tp.setTextSize(size); tp.setTextAlign(align);
        tp.setStyle(Paint.Style.STROKE);
        tp.setStrokeWidth(Math.max(2f, size * 0.16f));
        tp.setStrokeJoin(Paint.Join.ROUND); tp.setColor(stroke);
        c.drawText(text, x, y, tp);
        tp.setStyle(Paint.Style.FILL); tp.setColor(fill);
        c.drawText(text, x, y, tp);
    }

    // === Panel melayang ===
    void panel(Canvas c, float l, float t, float r, float b, float rad, int fill, int aksen, int alpha) {
        // Draws three offset rounded shadows, with alpha (8 + 5i) << 24, so 23 for i = 3 down to
        // 13 for i = 1, and then the body and a thin outline. Only fill is used for colour, and
        // its alpha is replaced.
        Paint p = P();
        for (int i = 3; i >= 1; i--) {
            p.setColor((8 + i * 5) << 24);
            g.rf.set(l - dp(i), t + dp(2f + i * 1.5f), r + dp(i), b + dp(2f + i * 1.5f));
            c.drawRoundRect(g.rf, rad + dp(i), rad + dp(i), p);
        }
        g.rf.set(l, t, r, b);
        p.setColor((fill & 0xFFFFFF) | 0xF4000000);
        c.drawRoundRect(g.rf, rad, rad, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.2f));
        p.setColor(638588709);
        c.drawRoundRect(g.rf, rad, rad, p);
        p.setStyle(Paint.Style.FILL);
    }

    // === Tombol bundar modern ===
    Btn button(Canvas c, String id, String label, float cx, float cy, float w, float h,
            int style, boolean enabled) {
        // A size of -1 makes the full overload compute the label size with ukuranTombol.
        return button(c, id, label, cx, cy, w, h, style, enabled, -1);
    }

    // Ukuran huruf agar muat
    float ukuranTombol(String label, float w, float h) {
        // Starts at 38% of the height and shrinks 0.5 px at a time until the translated label fits
        // 84% of the width or the size reaches 8.5 dp; a button 100 px tall starts at 38 px.
        label = L.t(label);
        float ts = h * 0.38f;
        g.tp.setTextSize(ts);
        while (g.tp.measureText(label) > w * 0.84f && ts > dp(8.5f)) {
            ts -= 0.5f; g.tp.setTextSize(ts);
        }
        return ts;
    }

    /**
     * Registers the button before drawing so hit tests match what is shown. Enabled style 0 is the
     * solid highlighted look with dark text, enabled style 5 adds a highlighted border and text,
     * style 4 has its own fill, and other styles take STYLE's colour. A positive ukt gives several
     * buttons one shared text size.
     */
    Btn button(Canvas c, String id, String label, float cx, float cy, float w, float h,
            int style, boolean enabled, float ukt) {
        label = L.t(label);
        Btn b = new Btn(); b.id = id; b.label = label; b.enabled = enabled;
        b.r.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        btns.add(b);

        // The pressed look is matched by id rather than by object, because every frame creates new
        // Btn objects.
        boolean tekan = press != null && press.id.equals(id);
        // The face moves down by oy while the shadows move up by it, so a pressed button looks
        // pushed in.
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
            p.setColor(tekan ? -349818294 : STYLE[Math.max(0, Math.min(6, style))][0]);
        }
        c.drawRoundRect(g.rf, r, r, p);

        // The gloss strip and outline are skipped for the solid style, which stays flat.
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
        // Offsetting the baseline by 35% of the text size centres the caps roughly on cy.
        c.drawText(label, cx, cy + oy + ts * 0.35f, tp);
        return b;
    }

    // Gembok kecil: skalanya ikut h, warna diteruskan pemanggil.
    void gembokKecil(Canvas c, float gx, float gy, float h, int warna) {
        // The shackle arc's stroke and the body scale with h, so one call works at any icon size.
        Paint p = P();
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(h * 0.15f);
        p.setStrokeCap(Paint.Cap.ROUND); p.setColor(warna);
        g.rf.set(gx - h * 0.28f, gy - h * 0.62f,
                gx + h * 0.28f, gy - h * 0.02f);
        c.drawArc(g.rf, 180, 180, false, p);
        p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT);
        g.rf.set(gx - h * 0.44f, gy - h * 0.12f,
                gx + h * 0.44f, gy + h * 0.5f);
        c.drawRoundRect(g.rf, h * 0.12f, h * 0.12f, p);
    }

    // Pecah teks jadi beberapa baris agar muat di lebar max
    ArrayList<String> bungkus(String teks, float ts, float max) {
        // Greedy word wrap on single spaces: a word that does not fit the current line starts a
        // new one, and a word wider than max stays unbroken on its own line. An empty string
        // yields an empty list.
        teks = L.t(teks);
        ArrayList<String> baris = new ArrayList<>();
        g.tp.setTextSize(ts);
        StringBuilder b = new StringBuilder();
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
        // The border is the yellow accent when aksen is true and a faint light line otherwise; the
        // paint is reset to FILL afterwards.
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
        // A flat drawer-style button. The label shrinks 1 px at a time until it fits 86% of the
        // width or reaches 10 dp, and fake bold is switched off again so later text using g.tp is
        // not bold.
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

        float ts = h * 0.36f;
        g.tp.setTextSize(ts);
        while (g.tp.measureText(label) > w * 0.86f && ts > dp(10))
        { ts -= 1; g.tp.setTextSize(ts); }
        g.tp.setFakeBoldText(true);
        g.tp.setColor(aktif && enabled ? -14999765
                : enabled ? 0xFFFFFFFF : 0x66FFFFFF);
        g.tp.setTextAlign(Paint.Align.CENTER);
        c.drawText(label, cx, cy + oy + ts * 0.35f, g.tp);
        g.tp.setFakeBoldText(false);
        return b;
    }

    /**
     * The padded pass runs only when the exact pass finds nothing, so a tap inside one button is
     * never taken by a neighbour whose padding overlaps it.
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
        // The heart is two mirrored cubic curves; pulse scales it. A solid heart gets a shadow,
        // gradient, outline and highlight, and an empty one a translucent fill with a light
        // outline.
        Paint p = P();
        Path pa = g.path;
        float s = size * pulse;
        pa.reset(); float w2 = s * 0.95f;
        pa.moveTo(cx, cy + w2);
        pa.cubicTo(cx - s * 1.65f, cy - s * 0.05f, cx - w2, cy - s * 1.25f, cx, cy - s * 0.42f);
        pa.cubicTo(cx + w2, cy - s * 1.25f, cx + s * 1.65f, cy - s * 0.05f, cx, cy + w2);
        pa.close();
        if (solid) {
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

    /**
     * Ten vertices alternate between radius r and 0.45r, 36° apart, starting straight up at -π/2,
     * which gives a five-point star.
     */
    void star(Canvas c, float cx, float cy, float r, int color) {
        Path pa = g.path;
        pa.reset();
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            float rr = i % 2 == 0 ? r : r * 0.45f;
            float x = cx + (float) Math.cos(ang) * rr, y = cy + (float) Math.sin(ang) * rr;
            if (i == 0) pa.moveTo(x, y); else pa.lineTo(x, y);
        }
        pa.close(); P().setColor(color); c.drawPath(pa, P());
    }

    /**
     * A darker disc offset 1.5 dp down forms the coin's edge, and a small star at 60% of the
     * radius forms the face.
     */
    void coin(Canvas c, float cx, float cy, float r) {
        Paint p = P();
        p.setColor(-4684277); c.drawCircle(cx, cy + dp(1.5f), r, p);
        g.useShader(new LinearGradient(0, cy - r, 0, cy + r, -6528, -19712, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p); p.setShader(null);
        star(c, cx, cy, r * 0.6f, -1840);
    }

    // === Input ===
    boolean touch(MotionEvent ev) {
        // DOWN records the point and the button under it. UP fires onBtn only when it lands on an
        // enabled button with the same id as the pressed one. The return value reports whether a
        // button took the gesture.
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y;
                press = hit(x, y);
                return press != null;
            case MotionEvent.ACTION_UP:
                // On the splash, any tap after 0.3 s skips ahead, before any button test.
                if (screen == SPLASH && sT > 0.3) { afterSplash(); return true; }
                Btn hit = hit(x, y);
                // Falls back to the button under the down point when none was drawn there yet at
                // the down. A go() between down and up clears the down point, so nothing fires.
                Btn tekan = press != null ? press : hit(downX, downY); press = null;
                // Ids are compared instead of objects because btns is rebuilt each frame, so the
                // Btn found at UP is a different object from the one found at DOWN.
                if (tekan != null && hit != null && hit.id.equals(tekan.id) && hit.enabled) {
                    onBtn(hit.id); return true;
                }
                // A press that ends off its button is still consumed, so the gesture does not fall
                // through.
                if (tekan != null) return true;
                // 0.74 matches the drawer width in drawOverlay, so this is a tap on the dimmed
                // area to the drawer's right.
                if (screen == GAME && drawer && x > g.W * 0.74f) {
                    drawer = false; return true;
                }
                return false;
            // A cancelled gesture drops the press without firing anything.
            case MotionEvent.ACTION_CANCEL: press = null; return false;
        }
        return false;
    }

    /** Callback hasil ketik teks. */
    interface Teks { void ok(String v); }

    // Input teks dengan batas karakter
    void ask(final String judul, final String pesan, String def, final int tipe, final Teks cb) {
        // Defaults the text limit to 40 characters.
        ask(judul, pesan, def, tipe, 40, cb);
    }

    /**
     * Shows a text dialog through Tampil.input and passes the trimmed text to cb.
     */
    void ask(final String judul, final String pesan, String def, final int tipe,
            int maks, final Teks cb) {
        Tampil.input((Activity) g.getContext(), judul, pesan, def, tipe, maks,
                "OK", new Tampil.Hasil() {
            @Override public void ok(String teks) { cb.ok(teks.trim()); }
        });
    }

    /**
     * Plays a sound and then dispatches on the id. Ids with an index suffix (lv, dbuka, dlain,
     * dhapus, rk, pm, pw, emo, cc, tr) carry the position from the last drawn frame, so their
     * handlers check bounds again. The order of the checks matters, since some ids are matched by
     * prefix.
     */
    void onBtn(String id) {
        g.sfx.play(id.equals("back") || id.equals("home") || id.equals("d_resume") ? "back" : "click", 0.8f);
        if (id.equals("acoba")) { verifikasiAwal(); return; }
        // "lv3" starts solo level 3; startSolo clamps the number to 1..10.
        if (id.startsWith("lv")) { startSolo(Integer.parseInt(id.substring(2))); return; }
        if (id.equals("mabar")) { go(ONLINE); refreshRooms(); return; }
        if (id.equals("levels")) { go(LEVELS); return; }
        if (id.equals("login")) { askAccount(false); return; }
        if (id.equals("register")) { askAccount(true); return; }
        if (id.equals("logout")) { keluarAkun(); return; }
        // "tab1" gives charAt(3) - '0' = 1; the page resets because page counts differ between the
        // tabs.
        if (id.equals("tab0") || id.equals("tab1")) { tab = id.charAt(3) - '0'; page = 0; return; }
        if (id.equals("pprev")) { if (page > 0) page--; return; }
        // No upper bound is checked here; drawOnline clamps page to the last page on the next
        // frame.
        if (id.equals("pnext")) { page++; return; }
        if (id.equals("dbuat")) {
            // The dialog limits the name to Dunia.NAMA_MAKS characters, and buatDunia runs with
            // the trimmed text.
            ask("Nama dunia baru", "mis. Dunia Seru", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, Dunia.NAMA_MAKS, new Teks() {
                @Override public void ok(String v) { buatDunia(v); }
            }); return;
        }
        if (id.startsWith("dbuka")) {
            // "dbuka2" gives substring(5) = "2", an index into dunSaya.
            final Dunia.W w = duniaKe(dunSaya, Integer.parseInt(id.substring(5)));
            if (w != null && accUser.length() > 0) {
                g.multi.myName = accUser;
                g.multi.bukaDunia(w.id, w.nama);
                go(LOBBY);
            }
            return;
        }
        if (id.startsWith("dlain")) {
            final Dunia.W w = duniaKe(dunLain, Integer.parseInt(id.substring(5)));
            // Read under the lock so the world and its online state come from the same refresh.
            boolean online, main;
            synchronized (dunSaya) {
                online = w != null && dunOnline.containsKey(w.id);
                main = online && "B".equals(dunMain.get(w.id));
            }
            if (w != null && online && accUser.length() > 0) {
                g.multi.myName = accUser;
                g.multi.masukDunia(w.id, w.nama, main);
                go(LOBBY);
                return;
            }
            // Reached when the world disappeared from the list or the room list since the frame
            // was drawn.
            dunStatus = "Dunia ini sedang tidak dibuka admin"; return;
        }
        if (id.startsWith("dhapus")) {
            final Dunia.W w = duniaKe(dunSaya, Integer.parseInt(id.substring(6)));
            if (w != null) {
                // Deletes only after the player confirms; hapusDunia receives the world captured
                // here.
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
        // Opened from settings, the profile returns there (and on to the game); elsewhere to HOME.
        if (id.equals("profil")) { if (screen != SETTINGS) back = HOME; bukaProfil(); return; }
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
            ask("Bio profil", "tulis sesuatu tentang dirimu", bio, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, Profil.BIO_MAKS, new Teks() {
                @Override public void ok(String v) {
                    bio = Profil.bersihBio(v);
                    simpanProfil();
                }
            }); return;
        }
        if (id.startsWith("pw")) {
            // "pw3" gives 3; the clamp keeps the index inside Multi.WARNA's 8 colours.
            g.myWarna = Math.max(0, Math.min(7, id.charAt(2) - '0'));
            simpanProfil();
            return;
        }
        if (id.startsWith("pm")) {
            // Rebuilds the names in the same order drawLobby uses for its chips (own name, then
            // peers), so pi names the same player as long as the peers have not changed since that
            // frame.
            ArrayList<String> users = new ArrayList<>();
            users.add(g.multi.myName);
            users.addAll(g.multi.peers.keySet());
            int pi = Integer.parseInt(id.substring(2));
            if (pi >= 0 && pi < users.size()) Tampil.profilKartu((Activity) g.getContext(), g, users.get(pi));
            return;
        }
        // This remembers whether help or settings was opened from the game screen (GAME), so back can
        // return there.
        if (id.equals("help")) { back = screen == GAME ? GAME : HOME; drawer = false; go(HELP); return; }
        if (id.equals("settings")) { back = screen == GAME ? GAME : HOME; drawer = false; go(SETTINGS); return; }
        if (id.equals("home")) { g.multi.leave(true); drawer = false; paused = false; g.state = 0; go(HOME); return; }
        // From the lobby, back leaves the room and reopens the online list. From help or settings
        // it returns to the game by setting screen directly, and from a profile opened there to
        // settings.
        if (id.equals("back")) { if (screen == LOBBY) { g.multi.leave(true); go(ONLINE); refreshRooms(); } else if (screen == HELP || screen == SETTINGS) { if (back == GAME) { screen = GAME; sT = 0; } else go(HOME); } else if (screen == PROFIL && back == GAME) go(SETTINGS); else go(HOME); return; }
        // The host also broadcasts "MODE n" when connected; a guest only changes its local value.
        if (id.equals("mode0") || id.equals("mode1")) { g.multi.mode = id.charAt(4) - '0'; if (g.multi.host && g.multi.net.connected) g.multi.net.send("MODE " + g.multi.mode); return; }
        if (id.equals("start")) { g.multi.startRound(); return; }
        if (id.equals("burger")) { drawer = !drawer; return; }
        if (id.equals("d_resume")) { drawer = false; return; }
        // Solo restarts the current level and a host restarts the round; a guest only closes the
        // drawer, and the drawer draws this button disabled for guests.
        if (id.equals("d_restart")) { drawer = false; if (!g.multi.active) startSolo(g.level); else if (g.multi.host) g.multi.startRound(); return; }
        if (id.equals("again")) {
            if (!g.multi.active) startSolo(Math.max(1, g.level));
            else if (g.multi.host) g.multi.startRound();
            return;
        }
        if (id.equals("lobi")) {
            // Solo leaves and returns home; in multiplayer the host sends everyone to the lobby
            // and a guest goes there alone.
            if (!g.multi.active) { g.multi.leave(false); g.state = 0; go(HOME); }
            else if (g.multi.host) g.multi.kirimKeLobi();
            else g.multi.keLobi();
            return;
        }
        if (id.startsWith("emo")) {
            int e = Integer.parseInt(id.substring(3));
            // The target is read before the menu closes; a named target starts an interaction with
            // that player, and null sends a self emote.
            String t = menuTarget; menuAktif = false;
            if (t != null) g.mulaiInteraksi(e, t); else g.multi.kirimEmote(e, t);
            return;
        }
        if (id.equals("t_shake")) { shakeOn = !shakeOn; save(); return; }
        // Steps the preview through URUT_SKIN with wraparound, where adding n - 1 is the same as
        // subtracting 1 mod n: with 6 skins, "previous" from position 0 gives 5. The sound tells
        // whether the previewed skin can be used.
        if (id.equals("skin_p") || id.equals("skin_n")) {
            int n = GameView.URUT_SKIN.length;
            int cur = (pilihPos >= 0 && pilihPos < n) ? pilihPos : posisiSkin(g.mySkin); // posisi pratinjau saat ini
            pilihPos = (cur + (id.equals("skin_n") ? 1 : n - 1)) % n;
            int sid = GameView.URUT_SKIN[pilihPos];
            g.sfx.play(g.skinAda(sid) && g.skinTerbuka(sid) ? "click" : "bump", 0.8f, 1.2f);
            return;
        }
        if (id.equals("skin_pilih")) {
            // An out-of-range pilihPos falls back to position 0.
            int p = (pilihPos >= 0 && pilihPos < GameView.URUT_SKIN.length) ? pilihPos : 0;
            int sid = GameView.URUT_SKIN[p];
            // Only a skin the player has and has unlocked is applied; it is saved to preferences
            // and uploaded with the profile.
            if (g.skinAda(sid) && g.skinTerbuka(sid)) { g.skinSel = sid; g.mySkin = sid; g.sp.edit().putInt("skin", sid).apply(); simpanProfil(); }
            return;
        }
        if (id.equals("dacak")) { joinAcak(); return; }
        // chat cepat: cc + indeks frase dari Tampil.CEPAT
        if (id.startsWith("cc") && id.length() == 3) {
            // "cc4" gives quick phrase 4; the bounds check covers ids past the end of
            // Tampil.CEPAT.
            int ci = id.charAt(2) - '0';
            if (ci >= 0 && ci < Tampil.CEPAT.length) g.sendChat(L.t(Tampil.CEPAT[ci]));
            return;
        }
        // terjemahkan pesan dari riwayat chat
        if (id.startsWith("tr") && id.length() > 2) {
            // The index refers to the chat history as drawn in the lobby bubbles; a non-numeric
            // suffix is ignored.
            try {
                List<String[]> lb = g.multi.net.riwayat();
                int ti = Integer.parseInt(id.substring(2));
                if (ti >= 0 && ti < lb.size()) Terjemah.minta(lb.get(ti)[2]);
            } catch (NumberFormatException ignored) { }
            return;
        }
        if (id.equals("lchat")) {
            ask("Chat Lobi", "Ketik pesan...", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 40, new Teks() {
                @Override public void ok(String v) { if (v.length() > 0) g.sendChat(v); }
            }); return;
        }
        // Flips the language and stores "en" or "id", which the constructor reads on the next
        // start.
        if (id.equals("t_lang")) { L.set(!L.en); g.sp.edit().putString("lang", L.en ? "en" : "id").apply(); return; }
        if (id.equals("t_fx")) { fxOn = !fxOn; save(); return; }
        if (id.equals("t_snd")) {
            // Sound is enabled before the click plays, so turning it on is audible and turning it
            // off is silent.
            sndOn = !sndOn; g.sfx.on = sndOn; save();
            g.sfx.play("click", 0.8f);
            return;
        }
        if (id.equals("nick")) {
            ask("Nama pemain", "nama", nick, InputType.TYPE_CLASS_TEXT, new Teks() {
                @Override public void ok(String v) {
                    // Empty input is ignored and longer names are cut to 12 characters.
                    if (v.length() > 0) { nick = v.length() > 12 ? v.substring(0, 12) : v; save(); }
                }
            }); return;
        }
    }

    /**
     * Leaves any room, clamps the level to 1..10, resets lives to 3 and score to 0, rebuilds the
     * level, and sets state 1 with a 2-second level banner.
     */
    void startSolo(int lv) {
        g.multi.leave(false);
        g.netGame = false;
        g.goalWait = false;
        g.level = Math.max(1, Math.min(10, lv));
        g.lives = 3; g.score = 0; dispScore = 0;
        g.initLevel(); g.respawn(true); g.state = 1; g.banner = 2.0f; g.sfx.play("go", 0.8f);
        drawer = false; paused = false; go(GAME);
    }

    /**
     * Does per-frame housekeeping before drawing: retries a failed profile save, paces the update
     * check and forces UPDATE once one is required, except on the splash. It then clears btns so
     * the chosen screen registers fresh buttons; screen GAME has no case here, so nothing is drawn
     * for it.
     */
    void drawScreen(Canvas c, float dt) {
        sT += dt;
        // simpan ulang profil yang belum tersimpan setelah jeda 15 detik
        if (profilKotor && accUser.length() > 0 && authState == 1 && System.currentTimeMillis() - profilT > 15000) { profilKotor = false; simpanProfil(); }
        // pantau pembaruan berkala & paksa layar wajib-update, kecuali saat splash
        if (System.currentTimeMillis() - updTerakhir > JEDA_CEK_UPDATE && screen != SPLASH) cekPembaruan();
        // The screen != UPDATE check keeps go() from resetting sT and the buttons every frame
        // while the update screen is open.
        if (perluUpdate && screen != UPDATE && screen != SPLASH) go(UPDATE);
        btns.clear();
        switch (screen) {
            case HOME: drawHome(c); break;
            case LEVELS: drawLevels(c); break;
            case HELP: drawHelp(c); break;
            case SETTINGS: drawSettings(c); break;
            case ONLINE: drawOnline(c); break;
            case LOBBY: drawLobby(c); break;
            case AUTH: drawAuth(c); break;
            case PROFIL: drawProfil(c); break;
            case PAPAN: drawPapan(c); break;
            case UPDATE: drawUpdate(c); break;
            case SPLASH:
                drawSplash(c); break;
        }
    }


    // ===== splash =====
    void drawSplash(Canvas c) {
        // The 46 stars come from g.hash(7, i), so they sit in the same place each frame: x from
        // the low 10 bits, y from the next 10, and size from bits 20–21 as 1, 1.6, 2.2 or 2.8 dp.
        // Their alpha twinkles between 35% and 100%.
        float W = g.W, H = g.H; Paint q = P();
        g.useShader(new LinearGradient(0, 0, 0, H, 0xFF0B1B3F, 0xFF1D4E89, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, q); q.setShader(null);
        for (int i = 0; i < 46; i++) {
            int h = g.hash(7, i);
            float x = (h & 1023) / 1023f * W, y = ((h >> 10) & 1023) / 1023f * H, s = 1 + ((h >> 20) & 3) * 0.6f;
            q.setColor((int) (255 * (0.35 + 0.65 * Math.abs(Math.sin(sT * 1.6 + i)))) << 24 | 0xFFFFFF);
            c.drawCircle(x, y, dp(s), q);
        }
        if (!logoSnd && sT > 0.5) { logoSnd = true; g.sfx.play("logo", 0.8f); }
        // t runs from 0 to 1 over 0.9 s; pop gives 0 at t = 0, about 1.025 at t = 0.5 (a slight
        // overshoot) and 1 at t = 1, and the scale is kept at least 0.05.
        double t = Math.min(1.0, sT / 0.9);
        float pop = (float) (Math.pow(t - 1, 3) * 2.2 + 1 + Math.pow(t - 1, 2) * 1.2);
        float cx = W / 2f, cy = H * 0.38f, size = Math.min(W * 0.86f, H * 0.52f);
        if (logo != null) {
            float s = size / logo.getHeight() * Math.max(0.05f, pop);
            // The logo turns from -8° to 0° as t reaches 1.
            c.save(); c.translate(cx, cy); c.scale(s, s); c.rotate(-8 * (1 - (float) t));
            // The separate layer lets the SRC_ATOP shine paint only where logo pixels already are.
            int lay = c.saveLayer(-logo.getWidth() / 2f, -logo.getHeight() / 2f, logo.getWidth() / 2f, logo.getHeight() / 2f, null);
            g.spr.setAlpha((int) (255 * Math.min(1, sT / 0.5)));
            c.drawBitmap(logo, -logo.getWidth() / 2f, -logo.getHeight() / 2f, g.spr);
            g.spr.setAlpha(255);
            // The shine sweeps across the logo between sT 1.3 and 2.2 s.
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
        boolean authOk = authState != 0, upd = updCek;
        boolean siap = authOk && !upd;
        // For example, at sT 3.6 with checks still pending the target is 0.45 + 2.0 × 0.07 = 0.59,
        // and it stops at 0.92 until both checks finish.
        float target = sT < 1.6 ? (float) (sT / 1.6) * 0.45f                  // animasi: 0 -> 45%
                : !siap ? (float) Math.min(0.92, (sT - 1.6) * 0.07 + 0.45)     // nyata: cek sesi/update
                : 1f;                                                          // selesai: penuh
        float step = (float) (sT - splashT); splashT = (float) sT;
        // Each frame covers step × 5 of the remaining gap (capped at all of it), so the bar fills
        // smoothly at any frame rate.
        splashProg += (target - splashProg) * Math.min(1f, step * 5f); // isi halus
        float prog = Math.min(1f, splashProg);
        // The fade starts once checks are done and the bar is above 98%, or after 9 s in any case,
        // so a slow server cannot hold the splash forever.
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
        // The runner is drawn at the bar's fill edge with g.cell borrowed for its size; cell,
        // hface and hop are restored afterwards so the game's values are not changed.
        if (g.nl != null && sT > 0.6) { // sprite berlari di ujung bilah
            float sc = g.cell, hp = g.hop; int fhs = g.hface;
            g.cell = W * 0.12f;
            double rp = sT * 1.8 % 1.0;
            float yy = by - dp(22) - (float) Math.sin(Math.PI * rp) * W * 0.07f;
            c.save(); c.translate(fillX, yy);
            // The frame index runs 34..43 across each hop cycle (rp from 0 to 1).
            g.drawSpriteFrame(c, 34 + Math.min(9, (int) (rp * 10)), false, 1, 1, 1);
            c.restore(); g.cell = sc; g.hface = fhs; g.hop = hp;
        }
        // The black fade starts 0.25 s after splashEnd and lasts 0.4 s; when it reaches full,
        // afterSplash changes the screen, so it fires once.
        if (splashEnd >= 0) { // transisi: fade out -> menu
            double fa = Math.min(1, Math.max(0, (sT - splashEnd - 0.25) / 0.4));
            if (fa > 0) { q.setColor(((int) (255 * fa)) << 24); c.drawRect(0, 0, W, H, q); }
            if (fa >= 1) afterSplash();
        }
    }

    void bgDay(Canvas c) {
        final float w = g.W, h = g.H;
        Paint p = P();
        // langit
        float horizon = h * 0.66f;
        // The sky gradient ends at the horizon, and CLAMP extends its last colour below it.
        g.useShader(new LinearGradient(0, 0, 0, horizon,
                0xFF4FB2FF, 0xFFDDF4FF, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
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
            // The cloud x is (i·0.45w + sT·(3i+6)) mod 1.5w − 0.25w, so the clouds drift right at
            // 6 to 15 px/s and reappear past the left edge.
            double d = i * w * 0.45 + sT * (i * 3 + 6);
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
        // Two hill bands are sampled every 20 px with different sine frequencies and heights, and
        // closed below the base line.
        for (int i = 0; i < 2; i++) {
            p.setColor(i == 0 ? 0xFF9ED8A8 : 0xFF6CBF6F);
            Path path = g.path;
            path.reset();
            path.moveTo(0, base + dp(8));
            for (float x = 0; x <= w + 20; x += 20) {
                path.lineTo(x, base - (i == 0 ? 0.07f : 0.035f) * h
                        * ((float) Math.sin((i == 0 ? 0.008f : 0.013f) * x + (i << 1)) * 0.45f + 0.55f));
            }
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
        // g.cell is borrowed to size the props for the menu backdrop and restored after.
        g.cell = w / 6.5f;
        g.drawProp(c, "tree0", w * 0.1f, h * 0.8f, 1f, false);
        g.drawProp(c, "treebig0", w * 0.9f, h * 0.82f, 1f, false);
        g.drawProp(c, "bush0", w * 0.3f, h * 0.93f, 1f, false);
        g.drawProp(c, "bush0", w * 0.74f, h * 0.95f, 1f, false);
        g.drawProp(c, "pine0", w * 0.04f, horizon, 0.8f, false);
        g.cell = oC;
    }

    /**
     * Shrinks the size when the text plus 30% of the size is wider than 94% of the screen, then
     * draws a dark offset stroke, a mid stroke and a gradient fill.
     */
    void title(Canvas c, String s, float cy, float size) {
        s = L.t(s);
        float w = g.W; Paint p = g.tp;
        p.setStyle(Paint.Style.FILL); p.setShader(null); p.setTextSize(size);
        float nat = p.measureText(s) + size * 0.3f;
        if (nat > w * 0.94f) size *= (w * 0.94f) / nat;
        p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(size * 0.2f);
        p.setStrokeJoin(Paint.Join.ROUND); p.setShader(null);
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
            // Refreshes worlds every 20 s and the leaderboard every 40 s while signed in,
            // silently, so returning to those screens shows recent data.
            if (!dunBusy && !dunAuto && now0 - dunTerakhir > 20000) refreshWorlds(true);
            if (!papanBusy && now0 - papanT > 40000) refreshPapan(true);
        }
        bgDay(c);
        float bob = (float) Math.sin(sT * 2.2) * dp(5);
        title(c, "NEILOONG", h * 0.145f, w * 0.165f);
        Paint p = P();
// papan tulis menu
        float bw = w * 0.62f;
        // The translucent board behind the subtitle, with a lighter strip along its top.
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
        // A missing or out-of-range preview position resets to the equipped skin's position.
        if (pos < 0 || pos >= GameView.URUT_SKIN.length) {
            pos = posisiSkin(g.mySkin);
            pilihPos = pos;
        }
        int sid = GameView.URUT_SKIN[pos];
        boolean terkunci = !g.skinAda(sid) || !g.skinTerbuka(sid);

        // preview pahlawan
        if (g.nl != null) {
            // Several view fields are overridden so the preview draws large, idle and in the
            // previewed skin, and all of them are restored right after.
            float oC = g.cell; int oF = g.hface; float oH = g.hop;
            int oS = g.state, oSel = g.skinSel;
            g.cell = w * 0.40f;
            g.hface = 0; g.hop = 0; g.state = 0; g.skinSel = sid;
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
        if (terkunci) gembok(c, w * 0.5f, h * 0.37f + bob, w * 0.085f);
        // Ketuk pratinjau untuk memakai skin itu. Tombolnya tak digambar: area sentuhnya selebar
        // bayangan, dari atas kepala sampai bawah bayangan, tanpa ikut bob.
        Btn pb = new Btn(); pb.id = "skin_pilih"; pb.label = ""; pb.enabled = !terkunci;
        pb.r.set(w * 0.5f - w * 0.20f, h * 0.35f - w * 0.24f, w * 0.5f + w * 0.20f, h * 0.385f + w * 0.12f);
        btns.add(pb);

        // Panah ◄ ► untuk ganti skin
        for (int sd = 0; sd < 2; sd++) {
            // The arrows are built by hand rather than with button(), so they have no panel, only
            // a triangle that shrinks and turns yellow while pressed.
            float ax = sd == 0 ? w * 0.12f : w * 0.88f, ay = h * 0.37f;
            float as = w * 0.04f;
            Btn ab = new Btn(); ab.id = sd == 0 ? "skin_p" : "skin_n";
            ab.r.set(ax - as * 1.7f, ay - as * 2.2f, ax + as * 1.7f, ay + as * 2.2f);
            btns.add(ab);
            boolean tk = press != null && press.id.equals(ab.id);
            float dir = sd == 0 ? -1 : 1, sc = tk ? 0.88f : 1f;
            g.path.reset();
            g.path.moveTo(ax + dir * as * sc, ay);
            g.path.lineTo(ax - dir * as * 0.80f * sc, ay - as * 1.05f * sc);
            g.path.lineTo(ax - dir * as * 0.80f * sc, ay + as * 1.05f * sc);
            g.path.close();
            p.setStyle(Paint.Style.FILL);
            c.save();
            c.translate(0, dp(3));
            p.setColor(0x55000000);
            c.drawPath(g.path, p);
            c.restore();
            p.setColor(tk ? 0xFFFFE08A : 0xFFFFFFFF);
            c.drawPath(g.path, p);
        }

        // Nama skin + status (centang = dipakai, gembok = terkunci + syarat)
        String nm = L.t(GameView.NAMA_SKIN[sid]);
        Paint tp = g.tp;
        tp.setStyle(Paint.Style.FILL); tp.setShader(null);
        tp.setTextAlign(Paint.Align.LEFT); tp.setTextSize(dp(13));
        // Reserves room for the lock or check icon before the name; an unlocked skin that is not
        // equipped gets none.
        float nw = terkunci || sid == g.mySkin ? dp(20) : 0;
        float pw = tp.measureText(nm) + dp(26) + nw;
        float bh2 = dp(28), cy = h * 0.468f;
        pil(c, w / 2f - pw / 2f, cy - bh2 / 2f, w / 2f + pw / 2f, cy + bh2 / 2f,
                bh2 / 2f, 0xC8101725, false);
        float tx = w / 2f - pw / 2f + dp(13);
        if (terkunci) gembokKecil(c, tx + dp(6), cy + dp(2), dp(13), 0xFFFFC857);
        else if (sid == g.mySkin) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.2f));
            p.setStrokeCap(Paint.Cap.ROUND); p.setColor(0xFF69F0AE);
            c.drawLine(tx, cy, tx + dp(4), cy + dp(4.5f), p);
            c.drawLine(tx + dp(4), cy + dp(4.5f), tx + dp(12), cy - dp(5), p);
            p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT);
        }
        tp.setColor(0xFFFFFFFF);
        c.drawText(nm, tx + nw, cy + dp(4.6f), tp);
        if (terkunci) outlined(c, "Terkunci: selesaikan " + GameView.syaratSkin(sid) + " level",
                w / 2f, cy + bh2 / 2f + dp(12), dp(11.5f), 0xFFFFE08A, 0xFF5A3A00,
                Paint.Align.CENTER);

        // Menu sizes follow the screen height, capped at 62 dp per row.
        float mw = w * 0.74f, bh = Math.min(h * 0.075f, dp(62)), menuY = h * 0.56f;
        button(c, "mabar", "BERMAIN", w / 2f, menuY,
                mw, bh * 1.25f, 0, true);
        button(c, "papan", "PERINGKAT GLOBAL", w / 2f, menuY + 1.6f * bh,
                mw, bh * 0.95f, 1, true);
        // Three buttons each 32.5% of the menu width, with the remaining 2.5% split into two gaps;
        // esl is the smallest fitting size of the three labels, so all of them use one size.
        float ew = mw * 0.325f;
        float gap = (mw - ew * 3) / 2f;
        float eh = bh * 0.92f;
        float esl = Math.min(ukuranTombol("PROFIL", ew, eh),
                Math.min(ukuranTombol("CARA MAIN", ew, eh), ukuranTombol("PENGATURAN", ew, eh)));
        float ecx0 = ew / 2f + (w / 2f - mw / 2f), ey = menuY + bh * 2.75f;
        button(c, "profil", "PROFIL", ecx0, ey,
                ew, eh, 1, true, esl);
        button(c, "help", "CARA MAIN", ecx0 + ew + gap, ey,
                ew, eh, 1, true, esl);
        button(c, "settings", "PENGATURAN", ecx0 + (ew + gap) * 2, ey,
                ew, eh, 1, true, esl);
        // Satu baris lagi di bawahnya: layar pilih level (solo).
        button(c, "levels", "PILIH LEVEL", w / 2f, ey + bh * 1.1f,
                mw, eh, 1, true);
        // status akun + versi
        outlined(c, "Masuk sebagai " + accUser + "   \u2022   Skor terbaik " + g.best,
                w / 2f, h * 0.935f, dp(14), 0xFFFFFFFF, 0xFF2B5E22, Paint.Align.CENTER);
        outlined(c, "Studio Contoh  " + VERSI,
                w / 2f, h * 0.965f, dp(12), 0xFFEFFFE0, 0xFF2B5E22, Paint.Align.CENTER);
    }

    /**
     * Ten level buttons in two columns of five; the current (highest unlocked) level uses the
     * solid style and locked ones are disabled with a lock icon.
     */
    void drawLevels(Canvas c) {
        final float w = g.W, h = g.H;
        bgDay(c);
        title(c, "PILIH LEVEL", h * 0.10f, w * 0.12f);
        float bw = w * 0.43f, bh = Math.min(h * 0.082f, dp(66));
        float top = h * 0.18f, gx = 0.46f, gy = 1.28f;
        float nz = bh * 0.62f, lx = nz * 0.78f;
        float tw = bw - (bh * 0.5f + lx) - dp(38);
        float tsz = 99;
        // The label size is the smallest that fits any unlocked name. Dividing tw by 0.84 cancels
        // ukuranTombol's 84% margin, so names fit tw itself.
        for (int i = 0; i < 10; i++) {
            if (i + 1 > unlocked) continue;
            tsz = Math.min(tsz, ukuranTombol(GameView.NAMA[i], tw / 0.84f, bh * 0.95f));
        }
        // 99 is a sentinel that means no name was measured; 13 dp is used then.
        if (tsz > 90) tsz = dp(13);
        for (int i = 0; i < 10; i++) {
            int col = i % 2, row = i / 2;
            float cx0 = w * (0.27f + col * gx), cy0 = row * (bh * gy) + top + bh * 0.6f;
            boolean open = i + 1 <= unlocked, cur = i + 1 == unlocked;

            // (cur ? 1 : 0) ^ 1 gives style 0 for the current level and style 1 for the others.
            Btn b = button(c, "lv" + (i + 1), "", cx0, cy0, bw, bh, (cur ? 1 : 0) ^ 1, open);
            float nx = b.r.left + bh * 0.5f;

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
        // Without a required update, this switches at once to HOME when signed in, otherwise
        // to AUTH.
        if (!perluUpdate) { go(accUser.length() > 0 && authState == 1
                ? HOME : AUTH); return; }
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
        String pes = updPesan.length() > 0 ? updPesan : "Setelah selesai, buka berkas APK yang diunduh.";
        float psz = dp(12.5f);
        outlined(c, fit(pes, psz, w * 0.86f), w / 2f, h * 0.93f, psz,
                0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
    }

    void drawPapan(Canvas c) {
        float w = g.W, h = g.H;
        if (accUser.length() == 0) { go(AUTH); return; }
        bgDay(c);
        // Refreshes silently every 15 s while the board is open.
        if (!papanBusy && System.currentTimeMillis() - papanT > 15000) refreshPapan(true);
        title(c, "PERINGKAT", h * 0.09f, w * 0.13f);
        Paint p = P();
        ArrayList<Profil> snap;
        // Draws from a copy taken under the lock, so a refresh finishing mid-frame cannot change
        // the rows being drawn.
        synchronized (papan) { snap = new ArrayList<>(papan); }
        // Pages hold 6 rows: 13 players give (13 + 5) / 6 = 3 pages, and an empty list still
        // counts as 1 page.
        int n = snap.size(), perHal = 6, hal = Math.max(1, (n + 5) / 6);
        if (papanHal >= hal) papanHal = hal - 1;
        int me = -1;
        for (int i = 0; i < n; i++) if (snap.get(i).user.equals(accUser)) { me = i; break; }
        boolean busy = papanBusy;
        String info = busy ? "Sedang menghubungi server..." : (papanStatus.length() > 0 ? papanStatus : "Skor terbaik semua pemain");
        info = fit(info, dp(13), w * .86f); outlined(c, info, w / 2, h * 0.135f, dp(13), -1, 0xFF1F5E9E, Paint.Align.CENTER);
        float rh = Math.min(h * 0.078f, dp(64)), top = h * 0.17f;
        for (int i = 0; i < perHal; i++) {
            int idx = papanHal * perHal + i; if (idx >= n) break;
            Profil pr = snap.get(idx); float ry = top + i * (rh + dp(8)), cy = ry + rh / 2;
            boolean mine = pr.user.equals(accUser);
            // The first three ranks get their own palettes. k[2] is reused for the rank badge.
            int[] k = idx == 0 ? new int[]{0xFFFFF3C4, 0xFFFFD54F, 0xFFFFA000}
                    : idx == 1 ? new int[]{0xFFF4F6F9, 0xFFD5DBE3, 0xFF8FA0B5}
                    : idx == 2 ? new int[]{0xFFFFE6D2, 0xFFE0A478, 0xFFB8743F}
                    : new int[]{0xEEFFFFFF, 0xEEE6F3FF, 0xFF8FB9E8};
            // The button id carries the global index; onBtn looks it up in papan again, which a
            // refresh may have re-sorted.
            Btn b = new Btn(); b.id = "rk" + idx; b.r.set(w * .06f, cy - rh / 2, w * .94f, cy + rh / 2); btns.add(b);
            boolean pressD = press != null && press.id.equals(b.id);
            float dy = pressD ? dp(2) : 0;
            panel(c, b.r.left, b.r.top + dy, b.r.right, b.r.bottom + dy, dp(16), k[0], k[1], mine ? 0xFF1E7BD8 : k[2]);
            // lencana peringkat
            float bx = w * .14f; p.setColor(idx < 3 ? k[2] : 0xFF8FB9E8); c.drawCircle(bx, cy + dy, rh * .34f, p);
            // Ranks of 10 and above (idx 9 or more) get a smaller font so two digits fit the
            // badge.
            outlined(c, String.valueOf(idx + 1), bx, dp(6) + (cy + dy), idx < 9 ? dp(18) : dp(15), -1, 0xFF22364F, Paint.Align.CENTER);
            // foto pemain
            float fr = Math.min(rh * .36f, dp(23)), fx = w * .235f + fr;
            // The name's width runs from nx to 66% of the screen, leaving the right side for the
            // coin and score.
            float nx = fx + fr + dp(8);
            fotoKecil(c, fx, cy + dy, fr, GameView.normSkin(pr.skin), Multi.WARNA[Math.max(0, Math.min(7, pr.warna))]);
            outlined(c, fit(mine ? pr.user + " (Anda)" : pr.user, dp(16), w * .66f - nx), nx, cy + dy + dp(6), dp(16), 0xFF22364F, 0x00FFFFFF, Paint.Align.LEFT);
            // koin + skor
            coin(c, w * .7f, cy + dy, dp(11)); outlined(c, String.valueOf(pr.skor), w * .9f, cy + dy + dp(6), dp(18), 0xFF1F5E9E, 0x00FFFFFF, Paint.Align.RIGHT);
        }
        if (n == 0 && !busy) outlined(c, "Belum ada skor. Mainkan dunia dan jadilah yang pertama!", w / 2, h * 0.32f, dp(14), -1, 0xFF1F5E9E, Paint.Align.CENTER);
        // baris "skor Anda" + navigasi halaman
        float fy = h * 0.745f;
        panel(c, w * .06f, fy - h * .032f, w * .94f, fy + h * .032f, dp(14), 0xFFFFF3C4, 0xFFFFE9A8, 0xFFFFA000);
        // me is the first row whose user matches the account, so the shown rank and score are
        // those of the merged list.
        String mine = me >= 0 ? "Peringkat Anda: #" + (me + 1) + " dari " + n + "   \u2022   skor " + snap.get(me).skor : "Peringkat Anda: belum ada skor";
        outlined(c, mine, w / 2, fy + dp(5), dp(14), 0xFF22364F, 0x00FFFFFF, Paint.Align.CENTER);
        float by = h * .83f, bh = Math.min(h * .065f, dp(52));
        button(c, "kprev", "<", w * .17f, by, w * .18f, bh, 3, papanHal > 0);
        button(c, "knext", ">", w * .83f, by, w * .18f, bh, 3, papanHal < hal - 1);
        Paint tp = g.tp; tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.CENTER); tp.setTextSize(dp(15)); tp.setColor(-1);
        c.drawText(L.t("Halaman") + " " + (papanHal + 1) + "/" + hal, w / 2, by + dp(5), tp);
        button(c, "back", "KEMBALI", w / 2, h * 0.93f, w * .5f, Math.min(h * .07f, dp(54)), 4, true);
    }

    // PROFIL: foto, nama, bio, pemilih warna nama, dan statistik.
    void drawProfil(Canvas c) {
        // Redirects to AUTH when signed out, since a profile needs an account.
        float w = g.W, h = g.H;
        if (accUser.length() == 0) { go(AUTH); return; }   // akun diganti di layar autentikasi
        bgDay(c);
        title(c, "PROFIL", h * 0.09f, w * 0.13f);
        Paint p = P();
        int myCol = Multi.WARNA[Math.max(0, Math.min(7, g.myWarna))];

        // Kartu identitas: foto (karakter pilihan) + nama.
        panel(c, w * .06f, h * .12f, w * .94f, h * .505f, dp(22), 0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        // The photo is a circle ringed in the chosen name colour, with the idle hero clipped
        // inside it.
        float cx = w / 2, fy = h * 0.225f, fr = w * .155f;
        p.setColor(myCol); c.drawCircle(cx, fy, dp(5) + fr, p);
        p.setColor(0xFFFFF3C4); c.drawCircle(cx, fy, fr, p);
        if (g.nl != null) {
            float sc = g.cell; int sf = g.hface; float sh = g.hop; int ss = g.state;
            g.cell = w * .19f; g.hface = 0; g.hop = 0; g.state = 0;
            c.save(); c.clipPath(circleClip(cx, fy, fr));
            c.translate(cx, g.cell * .17f + fy + (float) Math.sin(sT * 2.2) * dp(2));
            g.drawHeroBody(c, false, 1, 1, 1); c.restore();
            g.cell = sc; g.hface = sf; g.hop = sh; g.state = ss;
        }
        outlined(c, accUser, cx, fy + fr + dp(34), dp(24), myCol, 0xFF22364F, Paint.Align.CENTER);
        // The join date is formatted in L.loc(); a join time of 0 shows "Baru bergabung" instead.
        String sejak = bergabung > 0 ? new SimpleDateFormat("d MMMM yyyy", L.loc()).format(new Date(bergabung)) : "baru bergabung";
        outlined(c, bergabung > 0 ? "Bergabung " + sejak : "Baru bergabung", cx, fy + fr + dp(56), dp(12.5f), 0xFF4A6080, 0x00FFFFFF, Paint.Align.CENTER);

        // Bio (ketuk untuk mengubah).
        Btn bb = new Btn(); bb.id = "pbio"; bb.r.set(w * .1f, h * .405f, w * .9f, h * .485f); btns.add(bb);
        // The whole bio box is a hand-built button; the tap opens the edit dialog through "pbio".
        boolean ditekan = press != null && press.id.equals(bb.id);
        p.setColor(ditekan ? 0xFFDCE7F7 : 0xFFEAF1FB); c.drawRoundRect(bb.r, dp(14), dp(14), p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.5f)); p.setColor(0xFFB7C6DD); c.drawRoundRect(bb.r, dp(14), dp(14), p); p.setStyle(Paint.Style.FILL);
        boolean ada = bio.length() > 0;
        String bt = ada ? "\u201c" + bio + "\u201d" : "Ketuk untuk menulis bio...";
        bt = fit(bt, dp(14), w * .64f);
        outlined(c, bt, w * .14f, dp(5) + h * .4425f, dp(14), ada ? 0xFF22364F : 0xFF8A97A8, 0x00FFFFFF, Paint.Align.LEFT);
        outlined(c, "UBAH", w * .86f, h * .4425f + dp(5), dp(12), 0xFF1E7BD8, 0x00FFFFFF, Paint.Align.RIGHT);

        // Pemilih warna nama (8 warna).
        outlined(c, "WARNA NAMA", cx, h * .545f, dp(12), -1, 0xFF1F5E9E, Paint.Align.CENTER);
        // The 8 swatches are centred by starting 3.5 gaps left of centre; each hit box extends 4
        // dp past the circle.
        float cr = Math.min(w * .042f, dp(19)), gap = w * .108f, x0 = cx - gap * 3.5f;
        for (int i = 0; i < 8; i++) {
            float ccx = i * gap + x0, ccy = h * .585f;
            Btn bc = new Btn(); bc.id = "pw" + i; bc.r.set(ccx - cr - dp(4), ccy - cr - dp(4), ccx + cr + dp(4), ccy + cr + dp(4)); btns.add(bc);
            if (i == g.myWarna) { p.setColor(-1); c.drawCircle(ccx, ccy, dp(4) + cr, p); }
            p.setColor(0x44000000); c.drawCircle(ccx, dp(2) + ccy, cr, p);
            p.setColor(Multi.WARNA[i]); c.drawCircle(ccx, ccy, cr, p);
            if (i == g.myWarna) { p.setColor(-1); c.drawCircle(ccx, ccy, cr * .35f, p); }
        }

        // Statistik pemain: skor terbaik, jumlah dunia buatan, level terbuka.
        String[] lab = {"Skor terbaik", "Dunia dibuat", "Level"};
        // "Dunia dibuat" counts dunSaya, the player's own listed worlds, as of the latest refresh.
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
        // Redirects to HOME once signed in, so a finished sign-in leaves this screen on the next
        // frame.
        float w = g.W, h = g.H;
        if (accUser.length() > 0 && authState == 1) { go(HOME); return; }
        bgDay(c);
        float t = (float) Math.sin(sT * 2.2) * dp(5);
        title(c, "NEILOONG", h * 0.12f, w * .165f);
        Paint p = P();
        // hero sprite idle
        if (g.nl != null) {
            float sc = g.cell; int sf = g.hface; float sh = g.hop; int ss = g.state;
            g.cell = w * .34f; g.hface = 0; g.hop = 0; g.state = 0;
            p.setColor(0x33000000); g.rf.set(w / 2 - w * .17f, h * .345f + w * .05f, w * .17f + w / 2, h * .345f + w * .1f); c.drawOval(g.rf, p);
            c.save(); c.translate(w / 2, h * 0.31f + t); g.drawHeroBody(c, false, 1, 1, 1); c.restore();
            g.cell = sc; g.hface = sf; g.hop = sh; g.state = ss;
        }
        // While accBusy, a fixed waiting message replaces accStatus.
        boolean masuk = accUser.length() > 0; String st = accBusy ? "Sedang menghubungi server..." : (accStatus.length() > 0 ? accStatus : "Masuk atau buat akun untuk bermain");
        float bh = Math.min(h * .07f, dp(56)), bw = w * .78f;
        panel(c, w * .08f, h * .495f, w * .92f, h * .575f, dp(16), 0xEEFFFFFF, 0xEEE6F3FF, 0xFF8FB9E8);
        String sapa = masuk ? "Akun: " + accUser : "Neiloong dimainkan lewat internet";
        outlined(c, sapa, w / 2, h * .52f, dp(15), 0xFF22364F, 0x00FFFFFF, Paint.Align.CENTER);
        outlined(c, fit(st, dp(12.5f), w * .8f), w / 2, h * .52f + dp(22), dp(12.5f), accBusy ? 0xFFB36200 : 0xFF1F5E9E, 0x00FFFFFF, Paint.Align.CENTER);
        // With no account the sign-in and register buttons show; with a stored account and an
        // unreachable server, only retry shows.
        if (!masuk) {
            button(c, "login", "MASUK", w / 2, h * .64f, bw, bh, 0, !accBusy);
            button(c, "register", "DAFTAR AKUN BARU", w / 2, h * .64f + bh * 1.3f, bw, bh, 1, !accBusy);
        } else if (authState == 3) {
            button(c, "acoba", "COBA LAGI", w / 2, h * .64f, bw, bh, 2, !accBusy);
        }
        outlined(c, "Akun tersimpan di HP ini untuk masuk otomatis.", w / 2, h * .935f, dp(12), -1, 0xFF2B5E22, Paint.Align.CENTER);
        outlined(c, "Studio Contoh  " + VERSI, w / 2, h * .965f, dp(12), 0xFFEFFFE0, 0xFF2B5E22, Paint.Align.CENTER);
    }

    // Menerjemahkan lalu memotong teks dengan "…" agar muat dalam lebar max (pencarian biner).
    String fit(String s, float sz, float max) {
        // Translates, caps the text at 300 characters, and returns text of 4 characters or fewer,
        // or text that already fits, unchanged. Otherwise a binary search finds the longest prefix
        // whose trimmed text plus "…" fits; if even one character does not fit, min(3, length − 2)
        // characters are kept.
        s = L.t(s); g.tp.setTextSize(sz); if (s.length() > 300) s = s.substring(0, 300);
        if (s.length() <= 4 || g.tp.measureText(s) <= max) return s;
        int lo = 1, hi = s.length() - 2, best = -1;
        while (lo <= hi) { int mid = (lo + hi) >>> 1; if (g.tp.measureText(s.substring(0, mid).trim() + "\u2026") <= max) { best = mid; lo = mid + 1; } else hi = mid - 1; }
        return s.substring(0, best < 0 ? Math.min(3, s.length() - 2) : best).trim() + "\u2026";
    }

    // =========================================================
    // DUNIA ONLINE
    // =========================================================

    void drawOnline(Canvas c) {
        // Draws the two world tabs, the current page of three world cards, pager buttons, and a
        // create or random-join button.
        float w = g.W;
        float h = g.H;

        // With no user, nothing is drawn and the screen switches to AUTH.
        if (accUser.length() == 0) {
            go(AUTH);
            return;
        }

        bgDay(c);

        // Perbarui otomatis tiap ~4 detik saat di layar ini.
        if (!dunBusy && !dunAuto && System.currentTimeMillis() - dunTerakhir > JEDA_SEGAR_DUNIA) {
            // This runs inside the draw pass, so it fires on the first frame more than
            // JEDA_SEGAR_DUNIA ms after dunTerakhir.
            refreshWorlds(true);
        }

        // The status shown is chosen in order: busy, account message, world message, then a hint
        // for the tab.
        title(c, "DUNIA", 0.10f * h, 0.15f * w);

        String status;
        boolean dunSedang = accBusy || dunBusy;
        if (dunSedang) {
            status = "Sedang menghubungi server...";
        } else if (accStatus.length() > 0) {
            status = accStatus;
        } else if (dunStatus.length() > 0) {
            status = dunStatus;
        } else {
            status = tab == 0 ? "Pilih dunia atau buat dunia baru" : "Pilih dunia atau gabung dunia acak";
        }
        // Pangkas teks panjang agar tidak pernah melampaui lebar komponennya.
        status = fit(status, dp(13), w * 0.9f);
        // Saat menunggu server, teks berwarna oranye tanpa garis tepi.
        outlined(c, status, w / 2f, h * 0.155f, dp(13), dunSedang ? 0xFFB36200 : 0xFFFFFFFF, dunSedang ? 0x00FFFFFF : 0xFF1F5E9E, Paint.Align.CENTER);

        // Dua tab: dunia sendiri di kiri, dunia online yang lain di kanan.
        float tbH = Math.min(0.07f * h, dp(56)) * 0.8f;
        float tbY = h * 0.225f;
        button(c, "tab0", "DUNIA SAYA", w * 0.28f, tbY, w * 0.42f, tbH, tab == 0 ? 0 : 4, true);
        button(c, "tab1", "DUNIA LAIN", w * 0.72f, tbY, w * 0.42f, tbH, tab == 1 ? 2 : 4, true);

        ArrayList<Dunia.W> daftar = tab == 0 ? dunSaya : dunLain;
        float lc = w * 0.5f;
        float ly0 = tbY + tbH + dp(12);
        float lh = Math.min(0.07f * h, dp(56));
        int maks;
        // Daftar dibaca di bawah kunci dunSaya.
        synchronized (dunSaya) {
            // Drawn under the dunSaya lock so a refresh cannot clear the list mid-draw; maks is
            // ceil(n / 3) with at least 1, so 7 worlds give 3 pages and the last page shows index
            // 6 alone.
            boolean kosong = daftar.size() == 0;
            maks = Math.max(1, (daftar.size() + 2) / 3);
            if (page >= maks) page = maks - 1;
            if (kosong) {
                String msg = tab == 0 ? "Belum ada dunia. Buat dunia barumu!" : "Belum ada dunia aktif dari pemain lain";
                outlined(c, msg, lc, ly0 + lh * 0.9f, dp(13.5f), 0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
            }
            // Tiap halaman tampil 3 kartu dunia.
            int awal = page * 3, sisa = daftar.size() - awal, per = Math.min(3, Math.max(0, sisa));
            // per is 3 on full pages, fewer on the last, and 0 past the end.
            for (int i = 0; i < per; i++) {
                int di = awal + i;
                Dunia.W dw = daftar.get(di);
                Integer onl = dunOnline.get(dw.id);
                boolean online = onl != null;
                float ry = ly0 + i * lh * 0.95f + tbH / 2f;
                if (tab == 0) {
                    // Dunia sendiri - tombol kartu lebar, tombol X terpisah di kanan
                    Btn kartu = button(c, "dbuka" + di, "", w * 0.44f, ry, w * 0.64f, tbH, 1, true);
                    // Nama dipangkas agar tidak melampaui kartu.
                    String namaTampil = fit(dw.nama, dp(15), kartu.r.width() - dp(36));
                    // An own world with no room entry is shown as closed, but its card still opens
                    // it through "dbuka".
                    String kode = L.t("Kode") + " " + dw.id + (online ? "   \u2022   " + onl + " " + L.t("orang") : "   \u2022   " + L.t("Tertutup"));
                    kartuDunia(c, kartu, namaTampil, kode, online, null);
                    if (online) lencanaDunia(c, kartu, dunMain.get(dw.id));
                    button(c, "dhapus" + di, "X", w * 0.86f, ry, dp(46), tbH, 5, true);
                } else {
                    // Dunia online pemain lain
                    boolean mainkan = online && "B".equals(dunMain.get(dw.id));
                    // A card is enabled only while its world has a room entry in dunOnline.
                    Btn kartu = button(c, "dlain" + di, "", lc, ry, w * 0.80f, tbH, 1, online);
                    // Ruang di sisi kanan disisihkan untuk lencana GABUNG/LIHAT.
                    String labelLencana = mainkan ? "LIHAT" : "GABUNG";
                    String namaTampil = fit(dw.nama, dp(15), kartu.r.width() - dp(36) - dp(80));
                    String info = dw.pemilik + (online ? "   \u2022   " + onl + " " + L.t("orang") : "   \u2022   " + L.t("Tertutup"));
                    kartuDunia(c, kartu, namaTampil, info, online, online ? labelLencana : null);
                    if (online) lencanaDunia(c, kartu, dunMain.get(dw.id));
                }
            }
        }
        float foot = ly0 + 3 * lh * 0.95f + dp(6);
        if (maks > 1) {
            float pagerW = w * 0.16f;
            button(c, "pprev", "<", w * 0.30f, foot, pagerW, lh * 0.65f, 3, page > 0);
            button(c, "pnext", ">", w * 0.70f, foot, pagerW, lh * 0.65f, 3, page < maks - 1);
            outlined(c, "Hal " + (page + 1) + "/" + maks, lc, foot + dp(5), dp(13), 0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
        }

        boolean busy = dunBusy;
        if (tab == 0) {
            button(c, "dbuat", "BUAT DUNIA", lc, h * 0.80f, w * 0.62f, lh * 0.95f, 0, !busy);
        } else {
            // Random join is disabled while a request is busy or no other worlds are listed.
            button(c, "dacak", "GABUNG DUNIA ACAK", lc, h * 0.80f, w * 0.62f, lh * 0.95f, 0, !busy && !dunLain.isEmpty());
        }
        button(c, "back", "KEMBALI", lc, h * 0.93f, w * 0.5f, Math.min(0.07f * h, dp(54)), 4, true);
    }

    /**
     * Kartu dunia dengan nama, kode + hitungan, dan opsional lencana
     * di sisi kanan (GABUNG untuk dunia orang lain yang masih di lobi; LIHAT
     * untuk dunia yang sudah bertanding). Lencana mati bila badge==null.
     */
    void kartuDunia(Canvas c, Btn btn, String nama, String info, boolean hidup, String badge) {
        // Paints only the text and optional capsule over a card already drawn by button(); sink
        // follows the press so the text moves with the card.
        Paint p = P();
        Paint tp = g.tp;
        float sink = press != null && press.id.equals(btn.id) ? dp(2) : 0f;
        float pad = dp(18);
        float left = btn.r.left + pad;
        float bh = btn.r.height();
        // Nama di baris atas.
        tp.setStyle(Paint.Style.FILL);
        tp.setShader(null);
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTextSize(dp(15));
        tp.setColor(hidup || badge == null ? 0xFFFFFFFF : 0x99FFFFFF);
        c.drawText(nama, left, btn.r.top + sink + bh * 0.45f, tp);
        // Kode dunia dan hitungan, lebih kecil di baris bawah.
        tp.setTextSize(dp(11));
        tp.setColor(hidup ? 0xFFFFC857 : 0xFF8D99AE);
        // The info line's width reserves 80 dp for the capsule when one is shown.
        c.drawText(fit(info, dp(11), btn.r.width() - dp(36) - (badge != null ? dp(80) : 0)), left, btn.r.top + sink + bh * 0.8f, tp);
        // Lencana opsional di sisi kanan - hanya tampil bila diminta.
        if (badge != null) {
            // Lencana memakai teks yang sama untuk lebar kapsul dan teks gambar.
            String label = L.t(badge);
            tp.setTextSize(dp(11.5f));
            float lebar = tp.measureText(label) + dp(22);
            float tinggi = dp(26);
            float kanan = btn.r.right - dp(12);
            float lCy = btn.r.centerY() + sink;
            p.setColor(0xFFFFC857);
            g.rf.set(kanan - lebar, lCy - tinggi / 2, kanan, lCy + tinggi / 2);
            c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(0xFF1B1F2B);
            c.drawText(label, kanan - lebar / 2, lCy + dp(4.2f), tp);
        }
    }

    /**
     * Lencana di sudut kanan atas kartu yang menyatakan status host di
     * dunia itu: SEDANG BERMAIN bila status "B", selebihnya DI LOBI. Hanya
     * digambar bila dunia sedang online.
     */
    void lencanaDunia(Canvas c, Btn btn, String status) {
        // The badge sits 9 dp above the card's top edge, so it overlaps the border.
        final boolean main = "B".equals(status);
        String teks = main ? "SEDANG BERMAIN" : "DI LOBI";
        Paint tp = g.tp;
        float ukuran = dp(9.5f);
        tp.setTextSize(ukuran);
        float lebar = tp.measureText(teks) + dp(16);
        float tinggi = dp(17);
        float kanan = btn.r.right - dp(4);
        float atas = btn.r.top - dp(9);
        Paint p = P();
        p.setColor(0x55000000);
        g.rf.set(kanan - lebar, atas + dp(2), kanan, atas + tinggi + dp(2));
        c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
        p.setColor(main ? 0xFFE0573A : 0xFF2FA24A);
        g.rf.set(kanan - lebar, atas, kanan, atas + tinggi);
        c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.5f));
        p.setColor(0xCCFFFFFF);
        c.drawRoundRect(g.rf, tinggi / 2, tinggi / 2, p);
        p.setStyle(Paint.Style.FILL);
        outlined(c, teks, kanan - lebar / 2, atas + tinggi / 2 + 0.35f * ukuran, ukuran, 0xFFFFFFFF, 0x00FFFFFF, Paint.Align.CENTER);
    }

    /**
     * Returns the skin's position in URUT_SKIN, or 0 when it is not listed.
     */
    static int posisiSkin(int skin) {
        for (int i = 0; i < GameView.URUT_SKIN.length; i++) {
            if (GameView.URUT_SKIN[i] == skin) {
                return i;
            }
        }
        return 0;
    }

    // =========================================================
    // GEMBOK - digambar lewat kode (bayangan + gagang + badan + lubang kunci)
    // =========================================================

    void gembok(Canvas c, float cx, float cy, float r) {
        // Draws a large padlock from primitives: a shadow disc, shackle arc and legs, body,
        // lighter top band, and keyhole; all sizes scale with r.
        Paint p = P();
        p.setColor(0x66000000);
        c.drawCircle(cx, cy + r * 0.06f, r * 0.9f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(r * 0.17f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFFE8EDF3);
        g.rf.set(cx - r * 0.32f, cy - r * 0.62f, cx + r * 0.32f, cy + r * 0.10f);
        c.drawArc(g.rf, 180, 180, false, p);
        c.drawLine(cx - r * 0.32f, cy - r * 0.26f, cx - r * 0.32f, cy - r * 0.06f, p);
        c.drawLine(cx + r * 0.32f, cy - r * 0.26f, cx + r * 0.32f, cy - r * 0.06f, p);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setColor(0xFFFFC107);
        g.rf.set(cx - r * 0.5f, cy - r * 0.08f, cx + r * 0.5f, cy + r * 0.56f);
        c.drawRoundRect(g.rf, r * 0.12f, r * 0.12f, p);
        p.setColor(0xFFFFE082);
        g.rf.set(cx - r * 0.5f, cy - r * 0.08f, cx + r * 0.5f, cy + r * 0.12f);
        c.drawRoundRect(g.rf, r * 0.12f, r * 0.12f, p);
        p.setColor(0xFF5A3A00);
        c.drawCircle(cx, cy + r * 0.22f, r * 0.1f, p);
        g.rf.set(cx - r * 0.04f, cy + r * 0.22f, cx + r * 0.04f, cy + r * 0.42f);
        c.drawRect(g.rf, p);
    }

    // =========================================================
    // FOTO KECIL - kepala skin di dalam bingkai lingkaran
    // =========================================================

    void fotoKecil(Canvas c, float cx, float cy, float r, int skin, int warna) {
        // Draws a coloured ring and a cream disc, then the skin's head bitmap clipped to a circle.
        // Heads come from Tampil.kepala and are cached per skin; a null result is not cached, so
        // it is requested again on the next call and only the empty frame is drawn meanwhile.
        Paint p = P();
        p.setColor(warna);
        c.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFF3C4);
        c.drawCircle(cx, cy, r - dp(1.5f), p);
        Bitmap bmp = kepalaCache.get(skin);
        if (bmp == null) {
            bmp = Tampil.kepala(g, skin);
            if (bmp != null) kepalaCache.put(skin, bmp);
        }
        if (bmp == null) return;
        g.rf.set(cx - r, cy - r, cx + r, cy + r);
        c.save();
        c.clipPath(circleClip(cx, cy, r - dp(1.5f)));
        c.drawBitmap(bmp, null, g.rf, p);
        c.restore();
    }

    void drawLobby(Canvas c) {
        // Draws the lobby: a player card, a chat box with quick phrases and history, then the
        // host's mode and start buttons or the guest's waiting line.
        float w=g.W, h=g.H; Multi m=g.multi;
        bgDay(c);
        String dunia = m.namaDunia(); if (dunia.length()<=0) dunia="DUNIA";
        title(c, fit(dunia, w*.12f, w*.9f), h*.10f, w*.12f);

        // daftar pemain
        boolean on = m.net.connected;
        // segarkan daftar tiap 4 detik selama di lobi
        if (on && System.currentTimeMillis()-lobiSegarT>4000) { lobiSegarT=System.currentTimeMillis(); m.net.segarkan(); }
        float bx=w*.06f, bw=w*.88f;
        // ukur tinggi kartu pemain (chip bisa turun baris, paling banyak 3)
        ArrayList<String> semua = new ArrayList<>();
        // The same chip widths and wrapping as the drawing loop below are used here to count
        // lines, so the card height matches; at most 3 lines are kept.
        semua.add(m.myName); semua.addAll(m.peers.keySet());
        float cHpx=dp(30f), cGpx=dp(6f), cIn=cHpx-dp(6f), start=dp(16f), innerX=bx+start;
        float maxLx = bw-dp(32f);
        g.tp.setTextSize(dp(12.5f));
        int linesNow=1; float rx0=0;
        for (String name:semua) {
            // Chip width is the label width plus 24 dp padding plus the avatar space.
            float cwv = g.tp.measureText(labelPemain(m, name)) + dp(24f) + cIn;
            if (rx0>0 && rx0+cwv > maxLx) { linesNow++; rx0=0; }
            rx0 += cwv+cGpx;
        }
        linesNow = Math.min(3, linesNow);
        float cardTop = h*.135f, headerH = dp(44f);
        // When offline the card holds a one-line status instead of chips.
        float cardH = headerH + (on ? linesNow*(cHpx+cGpx) : dp(20f)) + dp(10f);
        panel(c, bx, cardTop, bx+bw, cardTop+cardH, dp(18f),
              0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        Paint tp = g.tp; tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.LEFT);
        if (!on) {
            tp.setTextSize(dp(13.5f)); tp.setColor(0xFFB36200);
            c.drawText(fit(m.net.status,dp(13.5f),bw-dp(32f)), innerX, cardTop+dp(30f), tp);
        } else {
            tp.setTextSize(dp(13.5f)); tp.setColor(0xFF0F7A3A);
            // Shows the larger of the local and network player counts, out of Room.MAKS.
            c.drawText(L.t("Pemain di dunia: "+Math.max(m.jumlahPemain(), m.net.jumlah())+"/"+Room.MAKS), innerX, cardTop+dp(26f), tp);
            tp.setTextAlign(Paint.Align.RIGHT); tp.setTextSize(dp(12f)); tp.setColor(0xFF4A6080);
            c.drawText(fit(m.host?"Anda admin":"Admin: "+m.adminName,dp(12f),bw*.45f), bx+bw-dp(16f), cardTop+dp(26f), tp);
            // satu chip per pemain dengan foto, warna pemain, dan tanda admin
            float cy=cardTop+dp(42f), cx=innerX, cyLn=cy+cHpx*.72f, maxX=bx+bw-dp(16f), lines=0;
            // The first chip starts at the left; a chip that would pass maxX wraps, and once a
            // fourth line would begin the loop stops, so those players get no chip and no button.
            final float radius = cHpx*.5f;
            Paint bg = P();
            for (int i=0;i<semua.size();i++) {
                String name=semua.get(i);
                String lab = labelPemain(m, name);
                tp.setTextSize(dp(12.5f));
                float cwv = tp.measureText(lab) + dp(24f) + cIn;
                if (cx>innerX && cx+cwv>maxX) { lines++; if (lines>=3) break; cx=innerX; cyLn+=cHpx+cGpx; }
                Btn b=new Btn(); b.id="pm"+i;
                b.r.set(cx, cyLn-cHpx+cHpx*.28f, cx+cwv, cyLn+cHpx*.28f);
                btns.add(b);
                bg.setColor(0x33000000); g.rf.set(b.r.left, b.r.top+dp(1.5f), b.r.right, b.r.bottom+dp(1.5f)); c.drawRoundRect(g.rf, radius, radius, bg);
                bg.setColor(m.warnaOf(name)); c.drawRoundRect(b.r, radius, radius, bg);
                float av=cIn*.5f; fotoKecil(c, b.r.left+dp(3f)+av, b.r.centerY(), av, Tampil.skinNama(g, name), 0xFFFFFFFF);
                tp.setTextAlign(Paint.Align.LEFT); tp.setColor(0xFFFFFFFF);
                c.drawText(lab, b.r.left+cIn+dp(10f), b.r.centerY()+dp(4.3f), tp);
                cx+=cwv+cGpx;
            }
        }

        // kotak chat lobi di bawah daftar pemain
        float chatTop = cardTop+cardH+dp(10f), chatBot = h*(m.host?.715f:.80f);
        // The chat box ends higher for the host, leaving room for the mode buttons under it.
        panel(c, bx, chatTop, bx+bw, chatBot, dp(18f), 0xF2FFFFFF, 0xF2E8F4FF, 0xFF8FB9E8);
        tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.LEFT);
        tp.setTextSize(dp(14f)); tp.setColor(0xFF1F5E9E);
        c.drawText(L.t("Chat Lobi"), innerX, chatTop+dp(26f), tp);

        // kolom ketik + tombol kirim
        float rowH=dp(40f), rowY=chatBot-dp(12f)-rowH;
        // The input row is a hand-built button that opens the chat dialog through "lchat"; it is
        // disabled while offline.
        Btn ib=new Btn(); ib.id="lchat"; ib.enabled=on;
        ib.r.set(bx+dp(12f), rowY, bx+bw-dp(12f), rowY+rowH); btns.add(ib);
        Paint bg=P(); bg.setColor(press!=null&&press.id.equals("lchat")?0xFFE3E9F2:0xFFF1F4F9);
        c.drawRoundRect(ib.r, rowH/2, rowH/2, bg);
        bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(dp(1.2f)); bg.setColor(0x33101725);
        c.drawRoundRect(ib.r, rowH/2, rowH/2, bg); bg.setStyle(Paint.Style.FILL);
        tp.setTextSize(dp(13f)); tp.setColor(0xFF8A97A8);
        c.drawText(L.t("Ketik pesan..."), ib.r.left+dp(18f), ib.r.centerY()+dp(4.5f), tp);
        float br=rowH/2-dp(5f);
        float bcx=ib.r.right-dp(5f)-br, bcy=ib.r.centerY();
        bg.setColor(on?0xFFFFC857:0xFFD5DBE3);
        c.drawCircle(bcx, bcy, br, bg);
        bg.setColor(0xFF1B1F2B);
        g.path.reset(); g.path.moveTo(bcx-br*.35f, bcy-br*.45f); g.path.lineTo(bcx+br*.5f, bcy); g.path.lineTo(bcx-br*.35f, bcy+br*.45f); g.path.close();
        c.drawPath(g.path, bg); // panah kirim

        // tombol CEPAT 3x2, tinggi tetap di atas kolom ketik
        float qh=dp(28f), qg=dp(6f), qw=(bw-dp(24f)-qg*2)/3, ky=rowY-dp(8f);
        String[] cepat = Tampil.CEPAT;
        for (int i=0;i<cepat.length && i<6;i++) {
            // Row 1 ends at the input row's top and row 0 sits one row height plus a gap above it:
            // row 0 at ky − 2·qh − qg, row 1 at ky − qh.
            int row=i/3, col=i%3; float qx=bx+dp(12f)+col*(qw+qg), qy=ky-(2-row)*qh-(1-row)*qg;
            Btn b=new Btn(); b.id="cc"+i; b.enabled=on;
            b.r.set(qx, qy, qx+qw, qy+qh); btns.add(b);
            bg.setColor(press!=null&&press.id.equals(b.id)?0xFFFFE08A:0xFFFFF3C4);
            c.drawRoundRect(b.r, qh/2, qh/2, bg);
            bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(dp(1f)); bg.setColor(0x55FFA000);
            c.drawRoundRect(b.r, qh/2, qh/2, bg); bg.setStyle(Paint.Style.FILL);
            String label=L.t(cepat[i]); float fsz=dp(12f); tp.setTextSize(fsz);
            // Each quick label shrinks 0.5 px at a time until it fits the chip or reaches 9 dp.
            while (tp.measureText(label)>qw-dp(10f) && fsz>dp(9f)) { fsz-=.5f; tp.setTextSize(fsz); }
            tp.setTextAlign(Paint.Align.CENTER); tp.setColor(0xFF22364F);
            c.drawText(label, b.r.centerX(), b.r.centerY()+fsz*.36f, tp);
        }

        // area riwayat chat (terbaru di bawah), memberi ruang agar tidak menyentuh tombol
        float hTop = chatTop+dp(38f), hBot = ky-qh*2-qg-dp(8f);
        // hBot leaves room above the two quick-phrase rows; with no connection the history list is
        // empty.
        List<String[]> riwayat = on ? m.net.riwayat() : new ArrayList<String[]>();
        if (riwayat.isEmpty()) {
            tp.setTextAlign(Paint.Align.CENTER); tp.setTextSize(dp(12.5f)); tp.setColor(0xFF6A7A8C);
            c.drawText(L.t(on ? "Belum ada chat." : ""), w/2f, (hTop+hBot)/2f, tp);
        }
        // gelembung chat (terbaru di bawah). Pesan orang lain bisa diterjemahkan.
        float as=dp(13f), maxBw=bw*.66f, bfs=dp(13f), lh=bfs*1.32f, pad=dp(9f);
        // Bubbles are laid from the newest upward starting at hBot; when the next one would cross
        // hTop the loop stops and older messages are not drawn.
        float bot=hBot;
        for (int i=riwayat.size()-1;i>=0;i--) {
            String[] r=riwayat.get(i); boolean dariSaya=r[1].equals(m.myName);
            // Starts a profile fetch for each other sender, for the avatar and name colour.
            if (!dariSaya) muatProfil(r[1]);
            // A local translation is used as the main text when available; otherwise the original
            // is shown and the remote translation state decides the extra section.
            String asli=r[2], utama=dariSaya?null:Terjemah.lokal(asli);
            ArrayList<String> la=bungkus(utama!=null?utama:asli, bfs, maxBw-pad*2);
            // tanpa terjemahan lokal: tampilkan hasil terjemahan atau statusnya
            ArrayList<String> lt=null; String trlLabel=null; boolean trlOn=false;
            if (!dariSaya && utama==null) {
                int st=Terjemah.status(asli);
                if (st==Terjemah.SELESAI && Terjemah.hasil(asli)!=null) { lt=bungkus(Terjemah.hasil(asli), bfs, maxBw-pad*2); }
                else {
                    // Only status BELUM gives a tappable "Terjemahkan" label. The other labels only
                    // show the state.
                    trlLabel = st==Terjemah.MEMUAT?"Menerjemahkan...":st==Terjemah.SAMA?"Sudah dalam bahasa Anda":st==Terjemah.TIDAK?"Tidak bisa diterjemahkan":"Terjemahkan";
                    // Only the BELUM status makes the label tappable.
                    trlOn = st==Terjemah.BELUM;
                }
            }
            float nameH = dariSaya?0:lh*.9f;
            float trbH = lt!=null ? dp(7f)+lt.size()*lh : trlLabel!=null ? (lh+dp(7f)) : 0;
            // Bubble height is the padding, the sender's name row (other senders only), the
            // wrapped lines and any translation section.
            float bubbleH = pad*2 + nameH + la.size()*lh + trbH;
            float btop=bot-bubbleH; if (btop<hTop) break; // ruang habis
            tp.setTextSize(bfs); float w0=0;
            for (String s:la) w0=Math.max(w0,tp.measureText(s));
            if (lt!=null) for (String s:lt) w0=Math.max(w0,tp.measureText(s));
            if (trlLabel!=null) w0=Math.max(w0, tp.measureText(L.t(trlLabel)));
            // The bubble is at least wide enough for the sender's name at 85% size.
            if (!dariSaya){tp.setTextSize(bfs*.85f); w0=Math.max(w0,tp.measureText(r[1]));tp.setTextSize(bfs);} // lebar min agar nama muat
            float wB=Math.min(maxBw, w0+pad*2);
            float bl;
            // Own bubbles sit on the right in yellow and others on the left, with the avatar
            // beside each.
            if (dariSaya){bl=bx+bw-dp(12f)-as*2-dp(6f)-wB;bg.setColor(0xFFFFE9A8);} else {bl=bx+dp(12f)+as*2+dp(6f);bg.setColor(0xFFEEF2F8);}
            g.rf.set(bl,btop,bl+wB,bot); c.drawRoundRect(g.rf,dp(14f),dp(14f),bg);
            float acx = dariSaya?bx+bw-dp(12f)-as:bx+dp(12f)+as;
            fotoKecil(c, acx, bot-as, as, Tampil.skinNama(g, r[1]), m.warnaOf(r[1]));
            float ty=btop+pad+lh*.72f;
            tp.setTextAlign(Paint.Align.LEFT);
            if (!dariSaya) {
                tp.setTextSize(bfs*.85f); tp.setColor(m.warnaOf(r[1]));
                c.drawText(r[1], bl+pad, btop+pad+lh*.62f, tp);
                ty=btop+pad+nameH+lh*.72f; // sisakan baris nama agar tidak menempel ke isi
                tp.setTextSize(bfs);
            }
            tp.setColor(0xFF22364F);
            for (String l:la){ c.drawText(l, bl+pad, ty, tp); ty+=lh; }
            if (lt!=null) {
                bg.setColor(0x26000000); // batas terjemahan
                float sy=ty-lh*.55f; c.drawRect(bl+pad, sy+dp(1f), bl+wB-pad, sy+dp(2f), bg);
                float ty2=ty-lh*.1f+dp(7f); tp.setColor(0xFF1F5E9E);
                for (String l:lt){ c.drawText(l, bl+pad, ty2, tp); ty2+=lh; }
            } else if (trlLabel!=null) {
                bg.setColor(0x26000000); // batas
                float sy=ty-lh*.55f; c.drawRect(bl+pad, sy+dp(1f), bl+wB-pad, sy+dp(2f), bg);
                float ty2=ty-lh*.1f+dp(7f);
                tp.setColor(trlOn?0xFF1F6FD0:0xFF778899); tp.setTextSize(trlOn?bfs*.95f:bfs*.88f);
                c.drawText(L.t(trlLabel), bl+pad, ty2, tp);
                // The tap area runs from the translate label to the bubble's bottom, and the id
                // carries the history index i.
                if (trlOn){Btn t=new Btn();t.id="tr"+i;t.r.set(bl,ty2-lh,bl+wB,bot);btns.add(t);}
                tp.setTextSize(bfs);
            }
            bot=btop-dp(7f);
        }

        // The host gets mode buttons and a start button that waits for the connection; a guest
        // gets a waiting line.
        if (m.host) {
            float cbw=w*.40f, cbh=Math.min(h*.060f,dp(48f));
            button(c,"mode0",  "KERJA SAMA",w*.29f,h*.757f,cbw,cbh, m.mode==0?0:1, true);
            button(c,"mode1",  "BALAPAN",   w*.71f,h*.757f,cbw,cbh, m.mode==1?0:1, true);
            button(c,"start", on?"MULAI!":"Membuka dunia...", w/2f,h*.84f,w*.78f,Math.min(h*.075f,dp(62f)), on?0:4, on);
        } else {
            String lblS = on ? "Menunggu admin memulai permainan..." : "";
            outlined(c, lblS, w/2f, h*.845f, dp(14f), 0xFFFFFFFF, 0xFF1F5E9E, Paint.Align.CENTER);
        }
        button(c,"back","KELUAR", w/2f, h*.93f, w*.50f, Math.min(h*.070f,dp(54f)), 5, true);
    }

    // Awalan bintang untuk admin; nama sendiri diganti "Anda"
    String labelPemain(Multi m, String name) {
        // Adds a star before the admin's name and shows the player's own name as the translated
        // "Anda".
        String adm = name.equals(m.adminName)?"\u2605 ":"";
        return adm + (name.equals(m.myName)?L.t("Anda"):name);
    }

    // --- Bantuan ----------------------------------------------------------------
    void drawHelp(Canvas c) {
        // Draws the help text in a single panel, shrinking the font until the estimated height
        // fits.
        float w=g.W, h=g.H;
        bgDay(c);
        title(c, "CARA MAIN", h*.10f, w*.13f);
        // hitung tinggi isi agar muat di panel, lalu skala font bila perlu
        float bx=w*.05f, bw=w*.90f, top=h*.14f, bh=h*.745f; float pad=dp(20f);
        panel(c, bx, top, bx+bw, top+bh, dp(20f), 0xFFFFFFFF, 0xFFFFFFFF, 0);
        // need leaves a 34 dp margin inside the panel.
        float fs=dp(14.5f), lh=fs*1.42f, maxw=bw-pad*2-dp(14f);
        ArrayList<Object[]> lines=new ArrayList<>();
        float need=bh-dp(34f);
        // Rebuilds the lines each pass and lowers the font 0.5dp per pass until the estimated
        // height fits need, or the font reaches 8dp.
        while (true) {
            // The estimate counts 2·fs per heading, lh per wrapped line and 0.18·fs after each
            // bullet; each pass lowers the size by 0.5 dp, stopping when it fits or at 8 dp.
            lines.clear(); float used=0;
            for (String raw:ISI_BANTUAN) {
                if (!raw.startsWith("\u2022")) {               // judul
                    lines.add(new Object[]{L.t(raw),0}); used+=fs*2f; continue;
                }
                // The "• " prefix is stripped after translation, and the dot is drawn separately.
                String t=L.t(raw); if (t.startsWith("\u2022 ")) t=t.substring(2);
                ArrayList<String> hw=bungkus(t, fs, maxw);
                // Kind 1 is a bullet's first line, which gets the dot; kind 2 is a continuation
                // line without one.
                for (int i=0;i<hw.size();i++){ lines.add(new Object[]{hw.get(i), i==0?1:2}); used+=lh; }
                used+=fs*.18f;
            }
            if (used<=need || fs<=dp(8f)) break;
            fs-=dp(0.5f); lh=fs*1.42f; maxw=bw-pad*2-dp(14f);
        }
        Paint bg=P(); Paint tp=g.tp;
        float ty=top+dp(22f)+fs*.80f;
        for (Object[] ln:lines) {
            String s=(String)ln[0]; int kind=(Integer)ln[1];
            tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.LEFT);
            if (kind==0){ // judul bagian
                // A heading advances ty by 0.35 + 1.65 = 2 font sizes, matching the estimate's
                // 2·fs.
                ty+=fs*.35f;
                bg.setColor(0xFFFFC857); g.rf.set(bx+pad, ty-fs*.95f, bx+pad+dp(4f), ty+fs*.15f);
                c.drawRoundRect(g.rf, dp(2f), dp(2f), bg);
                tp.setTextSize(fs*1.12f); tp.setColor(0xFF1B2A55);
                c.drawText(s, bx+pad+dp(12f), ty, tp);
                ty+=fs*1.65f;
            } else {    // paragraf
                tp.setTextSize(fs); tp.setColor(0xFF3A4458);
                if (kind==1){ bg.setColor(0xFFFFC857); c.drawCircle(bx+pad+dp(4f), ty-fs*.30f, dp(2.6f), bg); }
                c.drawText(s, bx+pad+dp(14f), ty, tp);
                ty+=lh;
            }
        }
        button(c,"back","KEMBALI", w/2f, h*.945f, w*.50f, Math.min(h*.060f,dp(50f)), 4, true);
    }

    // --- Pengaturan -------------------------------------------------------------
    void drawSettings(Canvas c) {
        // Draws three toggle rows, two value rows (language and profile), a progress pill and
        // back.
        float w=g.W, h=g.H;
        bgDay(c);
        title(c, "PENGATURAN", h*.10f, w*.12f);
        float bw=w*.86f, bh=Math.min(h*.072f,dp(58f));
        float y=h*.235f, gap=bh*1.22f;
        barisPengaturan(c,"t_shake","Getar layar",   0, shakeOn, "", y, bw, bh);
        barisPengaturan(c,"t_fx",   "Partikel & efek",0, fxOn,   "", y+gap, bw, bh);
        barisPengaturan(c,"t_snd",  "Efek suara",    0, sndOn,   "", y+gap*2, bw, bh);
        String loca = L.en?"English":"Indonesia";
        barisPengaturan(c,"t_lang","Bahasa", 1, false, loca, y+gap*3, bw, bh);
        barisPengaturan(c,"profil","Profil saya", 1, false, accUser, y+gap*4, bw, bh);
        String info = L.t("Level terbuka")+" "+unlocked+"/10   \u2022   "
                     +L.t("Skor terbaik")+" "+g.best;
        g.tp.setTextSize(dp(12.5f));
        float iw=g.tp.measureText(info)+dp(36f);
        pil(c, w/2f-iw/2, y+gap*5+dp(6f)-dp(17f), w/2f+iw/2, y+gap*5+dp(6f)+dp(17f),
                 dp(17f), 0xB3101725, false);
        Paint tp=g.tp; tp.setStyle(Paint.Style.FILL); tp.setShader(null); tp.setTextAlign(Paint.Align.CENTER);
        tp.setTextSize(dp(12.5f)); tp.setColor(0xFFFFFFFF);
        c.drawText(info, w/2f, y+gap*5+dp(6f)+dp(4.5f), tp);
        button(c,"back","KEMBALI", w/2f, h*.93f, w*.50f, Math.min(h*.070f,dp(54f)), 4, true);
    }

    // --- Baris pengaturan: label di kiri, sakelar atau nilai di kanan ------
    void barisPengaturan(Canvas canvas, String id, String label, int type,
                         boolean value, String valueText, float centerY,
                         float width, float height) {
        // The row's background and touch area come from button() with an empty label; type 0 draws
        // a switch whose knob sits right when value is true, and type 1 draws the value text and a
        // chevron.
        Btn row = button(canvas, id, "", g.W / 2f, centerY, width, height,
                1, true);
        Paint paint = P();
        Paint text = g.tp;
        float sink = this.press != null && this.press.id.equals(id) ? dp(2) : 0;
        float size = height * 0.30f;
        text.setStyle(Paint.Style.FILL); text.setShader(null);
        text.setTextAlign(Paint.Align.LEFT); text.setTextSize(size);
        text.setColor(0xFFFFFFFF);
        canvas.drawText(L.t(label), row.r.left + dp(18),
                centerY + sink + size * .35f, text);
        if (type == 0) {
            float switchWidth = dp(50), switchHeight = dp(28);
            float sx = row.r.right - dp(18) - switchWidth;
            float sy = centerY + sink - switchHeight / 2f;
            paint.setColor(value ? 0xFFFFC857 : 0x55FFFFFF);
            g.rf.set(sx, sy, sx + switchWidth, sy + switchHeight);
            canvas.drawRoundRect(g.rf, switchHeight / 2f, switchHeight / 2f, paint);
            paint.setColor(value ? 0xFF1B1F2B : 0xFFFFFFFF);
            float knob = switchHeight / 2f;
            float knobX = value ? sx + switchWidth - knob : sx + knob;
            canvas.drawCircle(knobX, sy + switchHeight / 2f, knob - dp(3.5f), paint);
        } else {
            size *= .92f;
            // The value text is cut to 40% of the row width.
            String shown = fit(valueText, size, width * .40f);
            text.setTextAlign(Paint.Align.RIGHT); text.setColor(0xFFFFC857);
            text.setTextSize(size);
            canvas.drawText(shown, row.r.right - dp(40),
                    centerY + sink + size * .35f, text);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.2f));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0xFFFFC857);
            canvas.drawLine(row.r.right - dp(26), centerY + sink - dp(6),
                    row.r.right - dp(19), centerY + sink,
                    paint);
            canvas.drawLine(row.r.right - dp(19), centerY + sink,
                    row.r.right - dp(26), centerY + sink + dp(6),
                    paint);
            paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    /**
     * Clears btns and registers the HUD's own buttons, then draws the top bar, the action buttons,
     * the peer list, notices and the emote menu.
     */
    void drawHud(Canvas canvas, float delta) {
        float hudWidth = g.W;
        float hudHeight = g.hudH;
        Paint paint = P();
        btns.clear();
        paint.setColor(0xF2101725);
        g.rf.set(-dp(10), -dp(14),
                hudWidth + dp(10), hudHeight);
        canvas.drawRoundRect(g.rf, dp(20), dp(20), paint);
        paint.setColor(0x14FFFFFF);
        g.rf.set(0, 0, hudWidth, hudHeight * .46f);
        canvas.drawRect(g.rf, paint);
        paint.setColor(0x2EFFFFFF);
        canvas.drawRect(0, hudHeight - dp(1.2f), hudWidth, hudHeight, paint);
        float centerY = hudHeight * .30f;
        float rowY = hudHeight * .74f;
        float x = dp(30), y = centerY, bsz = dp(19);
        {
            // The burger's hit box is 52 dp square, larger than the 38 dp drawn pill.
            Btn tombol = new Btn(); tombol.id = "burger";
            tombol.r.set(x - dp(26), y - dp(26), x + dp(26), y + dp(26)); btns.add(tombol);
            boolean press = this.press != null && this.press.id.equals("burger");
            pil(canvas, x - bsz, y - bsz, x + bsz, y + bsz, dp(12), press ? 0xFF2C3852 : 0xFF1C2535, false);
            paint.setColor(0xFFE8ECF4);
            for (int i = -1; i <= 1; i++) {
                g.rf.set(x - dp(9), y + i * dp(6) - dp(1.5f),
                        x + (i == 0 ? dp(5) : dp(9)),
                        y + i * dp(6) + dp(1.5f));
                canvas.drawRoundRect(g.rf, dp(2), dp(2), paint);
            }
        }
        x = dp(64); float pillWidth = hudWidth * .40f, pillHeight = dp(20);
        pil(canvas, x, y - pillHeight, x + pillWidth, y + pillHeight, dp(20), 0xFF1C2535, false);
        paint.setColor(0xFFFFC857); canvas.drawCircle(x + dp(20), y, dp(16), paint);
        g.text(canvas, String.valueOf(g.level), x + dp(20), y + dp(6.5f),
                dp(17), 0xFF1B1F2B, Paint.Align.CENTER);
        g.text(canvas, "LEVEL", x + dp(45), y - dp(3), dp(9.5f), 0xFF8D99AE, Paint.Align.LEFT);
        // The level number is capped at 10 to index NAMA.
        g.text(canvas, GameView.NAMA[Math.min(g.level, 10) - 1], x + dp(45), y + dp(13),
                dp(14), 0xFFFFFFFF, Paint.Align.LEFT);
        // Co-op multiplayer (mode 0) shows 5 hearts and other play shows 3. They are drawn from
        // right to left, and a heart is solid when its index from the left is below lives, so
        // lives are lost from the right: 2 of 3 fills the two left hearts. With one life left the
        // last heart pulses.
        int hearts = g.multi.active && g.multi.mode == 0 ? 5 : 3;
        float hs = dp(11), gap = dp(28);
        float startX = hudWidth - dp(14) - 1.6f * hs;
        for (int i = 0; i < hearts; i++) {
            int sim = hearts - 1 - i;
            heart(canvas, startX - i * gap, y, hs, sim < g.lives,
                    sim < g.lives && g.lives == 1 ? 1f + (float) Math.sin(g.t * 9) * .12f : 1f);
        }
        // Moves min(1, dt·8) of the gap per frame, so at 60 fps about 13% of the difference.
        dispScore += (g.score - dispScore) * Math.min(1, delta * 8);
        if (Math.abs(g.score - dispScore) < 1) dispScore = g.score;
        float coinX = dp(14), coinWidth = hudWidth * .30f;
        pil(canvas, coinX, rowY - dp(16), coinX + coinWidth,
                rowY + dp(16), dp(16), 0xFF1C2535, false);
        coin(canvas, coinX + dp(17), rowY, dp(10.5f));
        g.text(canvas, String.valueOf(Math.round(dispScore)), coinX + dp(34), rowY + dp(6),
                dp(16.5f), 0xFFFFFFFF, Paint.Align.LEFT);
        float keyX = coinX + coinWidth + dp(8), keyWidth = Math.max(hudWidth * .21f, dp(84));
        pil(canvas, keyX, rowY - dp(16), keyX + keyWidth,
                rowY + dp(16), dp(16), 0xFF1C2535, g.kunciDapat >= 3);
        // Three key slots; collected ones get a glow, and the pill border turns to the accent at 3
        // keys.
        for (int i = 0; i < 3; i++) {
            float kx = keyX + keyWidth * (.2f + i * .30f);
            if (i < g.kunciDapat) { paint.setColor(0x40FFC857); canvas.drawCircle(kx, rowY, dp(12), paint); }
            g.ikonKunci(canvas, kx, rowY, dp(23), i < g.kunciDapat);
        }
        float timerX = keyX + keyWidth + dp(8), timerWidth = hudWidth - timerX - dp(14);
        // Math.max(1, timeMax) avoids division by zero. The bar colour changes below 45% and 20%,
        // it blinks under 20%, and the fill keeps at least 10 dp so it stays visible.
        float frac = Math.max(0, Math.min(1, g.timeLeft / Math.max(1, g.timeMax)));
        int warna = frac > .45f ? 0xFF5EEAD4 : frac > .2f ? 0xFFFFC857 : 0xFFFF6B6B;
        paint.setColor(0xFF1C2535);
        g.rf.set(timerX, rowY - dp(5), timerX + timerWidth, rowY + dp(5));
        canvas.drawRoundRect(g.rf, dp(5), dp(5), paint);
        float blink = frac < .2f ? .65f + .35f * (float) Math.sin(g.t * 8) : 1;
        paint.setColor(warna); paint.setAlpha((int) (255 * blink));
        g.rf.set(timerX, rowY - dp(5), timerX + Math.max(dp(10), timerWidth * frac), rowY + dp(5));
        canvas.drawRoundRect(g.rf, dp(5), dp(5), paint);
        paint.setAlpha(255); paint.setColor(0x40FFFFFF);
        g.rf.set(timerX + dp(3), rowY - dp(3.5f),
                timerX + Math.max(dp(10), timerWidth * frac) - dp(3), rowY - dp(1.2f));
        canvas.drawRoundRect(g.rf, dp(2), dp(2), paint);
        paint.setColor(0xFF101725); canvas.drawCircle(timerX - dp(1), rowY, dp(11), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(warna);
        canvas.drawCircle(timerX - dp(1), rowY, dp(9), paint);
        paint.setStrokeWidth(dp(1.8f));
        canvas.drawLine(timerX - dp(1), rowY, timerX - dp(1), rowY - dp(5), paint);
        canvas.drawLine(timerX - dp(1), rowY, timerX + dp(3), rowY + dp(1), paint);
        paint.setStyle(Paint.Style.FILL);
        // A spectator gets a banner near the bottom naming the followed player.
        if (g.multi.penonton) {
            Multi.Remote focus = g.multi.fokus();
            String focusText = focus == null ? "Menonton  \u2022  menunggu pemain..."
                    : "Menonton: " + focus.name + "  \u2022  ketuk layar untuk berganti";
            g.tp.setTextSize(dp(12));
            float panelWidth = Math.min(hudWidth * .94f, g.tp.measureText(focusText)
                    + dp(28));
            paint.setColor(0xDD1B3A6B);
            g.rf.set(hudWidth / 2f - panelWidth / 2f, g.H - dp(64),
                    hudWidth / 2f + panelWidth / 2f, g.H - dp(34));
            canvas.drawRoundRect(g.rf, dp(15), dp(15), paint);
            g.text(canvas, focusText, hudWidth / 2f, g.H - dp(44),
                    dp(12), 0xFFFFFFFF, Paint.Align.CENTER);
        }
        // Throw controls show in multiplayer for a non-spectator with stock while playing; an
        // empty or zero slot is reset and ganti() is called before the slot is read.
        if (g.multi.active && !g.multi.penonton && g.senjata.total() > 0
                && g.state == 1) {
            if (g.senjata.slot == 0 || g.senjata.stok[g.senjata.slot] <= 0) {
                g.senjata.slot = 0; g.senjata.ganti();
            }
            int s = g.senjata.slot;
            int owned = (g.senjata.stok[Senjata.BOTOL] > 0 ? 1 : 0)
                    + (g.senjata.stok[Senjata.TAI] > 0 ? 1 : 0)
                    + (g.senjata.stok[Senjata.ASAP] > 0 ? 1 : 0);
            if (owned > 1) {
                int next = s;
                for (int i = 1; i <= 3; i++) {
                    // Tries the slots after s in order 1→2→3→1: for s = 2 the candidates are 3, 1,
                    // 2. The swap button shows the first one with stock.
                    int cand = 1 + (s - 1 + i) % 3;
                    if (g.senjata.stok[cand] > 0) { next = cand; break; }
                }
                float swapX = hudWidth - dp(124), swapY = g.H - dp(116);
                float r = dp(26);
                Btn b = new Btn(); b.id = "ganti";
                b.r.set(swapX - r - dp(6), swapY - r - dp(6),
                        swapX + r + dp(6), swapY + r + dp(6)); btns.add(b);
                boolean press = this.press != null && this.press.id.equals("ganti");
                paint.setColor(press ? 0xFF3A4C8C : 0xDD141B3A); canvas.drawCircle(swapX, swapY, r, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                paint.setColor(Senjata.WARNA[next]); canvas.drawCircle(swapX, swapY, r, paint);
                paint.setStyle(Paint.Style.FILL);
                g.senjata.ikon(canvas, next, swapX, swapY - dp(1), dp(34), false);
                outlined(canvas, "x" + g.senjata.stok[next], swapX,
                        swapY + r + dp(12), dp(11), 0xFFFFFFFF, 0xFF141B3A, Paint.Align.CENTER);
            }
            float throwX = hudWidth - dp(52), throwY = g.H - dp(124);
            float r = dp(42);
            Btn throwButton = new Btn(); throwButton.id = "lempar";
            throwButton.r.set(throwX - r - dp(6), throwY - r - dp(6),
                    throwX + r + dp(6), throwY + r + dp(14)); btns.add(throwButton);
            // The throw button pulses ±6% in size with g.t; the red badge shows the current slot's
            // stock.
            float pulse = 1f + (float) Math.sin(g.t * 6) * .06f;
            boolean press = this.press != null && this.press.id.equals("lempar");
            paint.setColor(0x44000000);
            canvas.drawCircle(throwX, throwY + dp(4), r * pulse, paint);
            paint.setColor(press ? 0xFF3A4C8C : 0xEE141B3A);
            canvas.drawCircle(throwX, throwY, r * pulse, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3));
            paint.setColor(Senjata.WARNA[s]); canvas.drawCircle(throwX, throwY, r * pulse, paint);
            paint.setStyle(Paint.Style.FILL);
            g.senjata.ikon(canvas, s, throwX, throwY - dp(2), dp(60), true);
            outlined(canvas, "LEMPAR", throwX, throwY + r + dp(14), dp(12),
                    0xFFFFFFFF, 0xFF141B3A, Paint.Align.CENTER);
            paint.setColor(0xFFE53435);
            canvas.drawCircle(throwX + r * .72f, throwY - r * .72f, dp(12), paint);
            g.text(canvas, String.valueOf(g.senjata.stok[s]), throwX + r * .72f,
                    throwY - r * .72f + dp(4.5f), dp(13), 0xFFFFFFFF, Paint.Align.CENTER);
        }
        // Tombol obrolan melayang (hanya kalau online).
        if (g.multi.active && g.multi.net.connected) {
            // The floating chat button shows only while in multiplayer and connected.
            Btn chat = new Btn(); chat.id = "chat";
            float cx = hudWidth - dp(34), cy = hudHeight + dp(40), r = dp(22);
            chat.r.set(cx - r - dp(4), cy - r - dp(4), cx + r + dp(4), cy + r + dp(4));
            btns.add(chat);
            boolean press = this.press != null && this.press.id.equals("chat");
            paint.setColor(press ? 0xFF3A4C8C : 0xDD2B3B78); canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            paint.setColor(0x88FFFFFF); canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
            g.rf.set(cx - dp(11), cy - dp(9), cx + dp(11), cy + dp(6));
            canvas.drawRoundRect(g.rf, dp(5), dp(5), paint);
            Path tail = g.path; tail.reset();
            tail.moveTo(cx - dp(6), cy + dp(5));
            tail.lineTo(cx - dp(9), cy + dp(12));
            tail.lineTo(cx + dp(1), cy + dp(5));
            tail.close(); canvas.drawPath(tail, paint);
            paint.setColor(0xFF2B3B78);
            for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * dp(5), cy - dp(1.5f), dp(1.7f), paint);
        }
        if (g.multi.active) {
            // Lists up to 4 non-spectator peers with a progress bar from remote.row relative to
            // g.N − 1, clamped to 0..1; the rest are counted in the "+N" line.
            float pillY = hudHeight + dp(8);
            g.tp.setTextSize(dp(13));
            int idx = 0, lebih = 0;
            for (Multi.Remote remote : g.multi.peers.values()) {
                if (remote.penonton) continue;
                if (idx >= 4) { lebih++; continue; }
                float width = Math.max(dp(150), g.tp.measureText(remote.name) + dp(100));
                float y0 = pillY + idx * dp(30);
                int userColor = g.multi.warnaOf(remote.name);
                paint.setColor(0xCC141B3A); g.rf.set(dp(10), y0, dp(10) + width, y0 + dp(26));
                canvas.drawRoundRect(g.rf, dp(13), dp(13), paint);
                paint.setColor(userColor);
                canvas.drawCircle(dp(24), y0 + dp(13), dp(7), paint);
                g.text(canvas, remote.name, dp(38), y0 + dp(18), dp(13), 0xFFFFFFFF, Paint.Align.LEFT);
                float progress = Math.max(0, Math.min(1, remote.row / Math.max(1, g.N - 1)));
                paint.setColor(0x55FFFFFF);
                g.rf.set(dp(10) + width - dp(64), y0 + dp(10), dp(10) + width - dp(10), y0 + dp(16));
                canvas.drawRoundRect(g.rf, dp(3), dp(3), paint);
                paint.setColor(userColor);
                g.rf.set(dp(10) + width - dp(64), y0 + dp(10),
                        dp(10) + width - dp(64) + dp(54) * progress, y0 + dp(16));
                canvas.drawRoundRect(g.rf, dp(3), dp(3), paint);
                idx++;
            }
            if (lebih > 0)
                g.text(canvas, "+" + lebih + " pemain lagi", dp(14),
                        pillY + idx * dp(30) + dp(16), dp(12), 0xFFFFFFFF, Paint.Align.LEFT);
        }
        // Notifikasi skin baru yang baru saja terbuka, tampil selama 5 detik.
        if (g.state == 1 && g.t - skinBaruT < 5.0 && skinBaru.length() > 0) {
            // The notice pill is sized to the translated text, capped to the screen width minus 20
            // dp.
            g.tp.setTextSize(dp(13));
            float nw = Math.min(hudWidth - dp(20),
                    g.tp.measureText(L.t(skinBaru)) + dp(36));
            paint.setColor(0xEE1B3A6B);
            g.rf.set(hudWidth / 2f - nw / 2f, hudHeight + dp(8),
                    hudWidth / 2f + nw / 2f, hudHeight + dp(42));
            canvas.drawRoundRect(g.rf, dp(17), dp(17), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            paint.setColor(0xFFFFD43B);
            canvas.drawRoundRect(g.rf, dp(17), dp(17), paint);
            paint.setStyle(Paint.Style.FILL);
            g.text(canvas, skinBaru, hudWidth / 2f, hudHeight + dp(30),
                    dp(13), 0xFFFFFFFF, Paint.Align.CENTER);
        }
        if (g.state == 1 && !menuAktif && !g.multi.penonton) {
            // Petunjuk kunci dan gerbang (kiri bawah).
            boolean pintuBuka = g.pintuBuka; boolean lengkap = g.kunciDapat >= 3;
            // The hint is hidden while the emote menu is open or when spectating, and the text
            // follows the gate state: open, all three keys, or keys so far.
            String gateText = pintuBuka ? "Gerbang terbuka!" : lengkap ? "Kunci lengkap!"
                    : "Kunci " + g.kunciDapat + "/3";
            String hint = pintuBuka ? "Masuk lewat gerbang di akhir peta"
                    : lengkap ? "Pergi ke gerbang untuk memasang kunci"
                    : "Kumpulkan 3 kunci untuk membuka gerbang di akhir";
            g.tp.setTextSize(dp(10.5f));
            float hw = Math.min(hudWidth - dp(20),
                    g.tp.measureText(L.t(hint)) + dp(58));
            float top = g.H - dp(74), bottom = g.H - dp(26);
            paint.setColor(0xCC141B3A);
            g.rf.set(dp(10), top, dp(10) + hw, bottom);
            canvas.drawRoundRect(g.rf, dp(12), dp(12), paint);
            // Bingkai hijau kalau gerbang sudah terbuka, kuning redup kalau belum.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f));
            paint.setColor(pintuBuka ? 0xFF69F0AE : 0x55FFD43B);
            canvas.drawRoundRect(g.rf, dp(12), dp(12), paint);
            paint.setStyle(Paint.Style.FILL);
            g.ikonKunci(canvas, dp(32), (top + bottom) / 2f, dp(34), g.kunciDapat > 0);
            g.text(canvas, gateText, dp(52), top + dp(19), dp(13),
                    pintuBuka ? 0xFF69F0AE : 0xFFFFD43B, Paint.Align.LEFT);
            g.text(canvas, hint, dp(52), top + dp(36), dp(10.5f),
                    0xFFFFFFFF, Paint.Align.LEFT);
        }
        // Drawn last, so the menu covers the HUD and its buttons come last in btns, which makes
        // them win hit tests.
        drawMenuEmote(canvas);
    }

    /** Buka menu emote di (cx,cy). target null = sendiri; kalau punya gendong + sendiri → turun. */
    void bukaMenu(String target, float cx, float cy){
        // Records the target and centre, and the opening time that drives the ring's grow-in.
        menuAktif=true; menuTarget=target; menuCx=cx; menuCy=cy; menuT0=g.t;
        g.sfx.play("click",0.7f);
    }

    void drawMenuEmote(Canvas c){
        if(!menuAktif) return;
        // jaga-jaga tutup kalau keadaan tak valid lagi
        if(g.state!=1 || !g.multi.active || !g.multi.net.connected
                || g.multi.penonton || (menuTarget!=null && !g.multi.peers.containsKey(menuTarget))){
            menuAktif=false; return;
        }
        // Closes itself when play stops, the connection drops, the player spectates, or the target
        // has left. The option set is MENU_TURUN when the player is its own target and
        // terhubungGendong holds, and otherwise the self or other-player set.
        float vw=g.W, vh=g.H;
        Paint p=P();
        boolean diri = menuTarget==null;
        boolean punyaTurun = diri && g.multi.terhubungGendong();
        final int[] opsi = punyaTurun ? Multi.MENU_TURUN : (diri?Multi.MENU_DIRI:Multi.MENU_ORANG);
        int n=opsi.length;
        float pr=dp(27), radius=Math.min(vw*0.30f, dp(96));
        // jaga agar cluster tak keluar layar (sampai padding)
        float pad=radius+pr+dp(6);
        // The centre is clamped so the whole ring stays inside the screen and below the HUD.
        float scx=Math.max(pad, Math.min(vw-pad, menuCx));
        float scy=Math.max(g.hudH+radius+pr+dp(34), Math.min(vh-radius-pr-dp(34), menuCy));
        // grow goes from 0 to 1 over 0.18 s after opening.
        float grow=(float)Math.min(1.0,(g.t-menuT0)/0.18);

        // redam layar
        p.setColor(0x66000000); c.drawRect(0,0,vw,vh,p);
        // cincin pusat
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(3)); p.setColor(0xCCFFFFFF);
        c.drawCircle(scx,scy,dp(30),p); p.setStyle(Paint.Style.FILL);
        // judul di atas
        String judul = punyaTurun?"Gendong": (diri?"Emote":"Interaksi dengan "+menuTarget);
        // The title sits above the ring but never under the HUD.
        outlined(c,judul, vw/2f, Math.max(g.hudH+dp(24), scy-radius-pr-dp(16)), dp(15), 0xFFFFFFFF, 0xFF1B3A6B, Paint.Align.CENTER);

        for(int k=0;k<n;k++){
            int id=opsi[k];
            // n options are spread evenly starting straight up: for n = 4 they fall at top, right,
            // bottom and left.
            double ang=-Math.PI/2+2*Math.PI*k/n;
            float kx=(float)Math.cos(ang)*radius*grow+scx, ky=(float)Math.sin(ang)*radius*grow+scy;
            Btn b=new Btn(); b.id="emo"+id;
            b.r.set(kx-pr-dp(6),ky-pr-dp(6),kx+pr+dp(6),ky+pr+dp(6));
            btns.add(b);
            boolean tekan=press!=null && press.id.equals(b.id);
            float rr=pr*(tekan?0.92f:1f);
            p.setColor(0x55000000); c.drawCircle(kx,ky+dp(3),rr,p);
            g.useShader(new LinearGradient(0,ky-rr,0,ky+rr, 0xFFFFFFFF, 0xFFCFE4FF, Shader.TileMode.CLAMP));
            c.drawCircle(kx,ky,rr,p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.5f)); p.setColor(0xFF1B3A6B);
            c.drawCircle(kx,ky,rr,p); p.setStyle(Paint.Style.FILL);
            g.text(c,Multi.IKON_EMOTE[id],kx,ky+rr*0.36f,rr*1.05f,0xFFFFFFFF,Paint.Align.CENTER);
        }
        // Nama emote digambar sesudah semua lingkaran, agar tak tertutup lingkaran tetangganya.
        for(int k=0;k<n;k++){
            // Recomputes the same positions as the loop above, so each name sits 14 dp below its
            // circle.
            double ang=-Math.PI/2+2*Math.PI*k/n;
            outlined(c,Multi.NAMA_EMOTE[opsi[k]],(float)Math.cos(ang)*radius*grow+scx,(float)Math.sin(ang)*radius*grow+scy+pr+dp(14),dp(11),0xFFFFFFFF,0xFF1B3A6B,Paint.Align.CENTER);
        }
    }

    // ====================== HUD & HUBUNGAN ======================

    /** Overlay HUD: pengumuman, mulai, game over/win, drawer. */
    void drawOverlay(Canvas c, float dt){
        // Draws over the game: level banner, countdown and "MULAI!", death reason, waiting and
        // notice boxes, the end card and the drawer. It adds buttons to btns without clearing it,
        // so they join those registered earlier in the frame and, coming later, win overlapping
        // hit tests.
        float vw=g.W, vh=g.H, hudH=g.hudH;
        Paint p=P();
        // BANNER LEVEL: hanya sekilas di awal level
        if(g.state==1 && g.banner>0){
            // The banner is fully opaque while g.banner ≥ 1, then fades and rises 12 dp as it
            // counts down.
            float a=Math.min(1f,g.banner);
            float rise=(1-a)*dp(-12);
            float cy=hudH+dp(46)+rise;
            g.useShader(new LinearGradient(0,cy-dp(30),0,cy+dp(30),
                    ((int)(a*255)<<24)|0xFFC857,((int)(a*255)<<24)|0xF28C1B,Shader.TileMode.CLAMP));
            g.rf.set(vw*0.12f,cy-dp(30),vw*0.88f,cy+dp(30)); c.drawRoundRect(g.rf,dp(30),dp(30),p);
            p.setShader(null);
            outlined(c,"Level "+g.level+"  •  "+GameView.NAMA[Math.min(g.level,10)-1],
                    vw/2f,cy+dp(7),dp(21),((int)(a*255)<<24)|0xFFFFFF,((int)(a*255)<<24)|0x864300,Paint.Align.CENTER);
        }
        // === HITUNG MUNDUR DI DALAM GAME: 3-2-1 melayang di tengah ===
        if(g.netGame && g.state==1 && g.t<g.startAt){
            // ceil turns 2.3 s remaining into 3; the warning sound plays once each time the shown
            // number changes.
            int detik=(int)Math.ceil(g.startAt-g.t);
            if(detik!=cdLast){ cdLast=detik; g.sfx.play("warn",0.9f,1.3f); }
            // redam sedikit area tengah biar angka menonjol
            p.setColor(0x55000000); c.drawRect(0,vh*0.30f,vw,vh*0.56f,p);
            outlined(c,String.valueOf(detik),vw/2f,vh*0.455f,vw*0.30f,0xFFFFE066,0xFF8A4B00,Paint.Align.CENTER);
            outlined(c,"Bersiap... semua mulai bersamaan",vw/2f,vh*0.53f,dp(15),0xFFFFFFFF,0xFF1F5E9E,Paint.Align.CENTER);
        } else if(cdLast!=-1){ // hitung mundur baru habis → GO!
            // When the countdown ends, cdLast resets, cdMulai records the moment and the go sound
            // plays once.
            cdLast=-1; cdMulai=g.t; g.sfx.play("go",0.9f);
        }
        // "MULAI!" besar sesaat setelah hitungan habis
        if(g.netGame && g.state==1 && g.t>=g.startAt && g.t-cdMulai<0.9){
            // "MULAI!" shows for 0.9 s after cdMulai.
            outlined(c,"MULAI!",vw/2f,vh*0.46f,vw*0.16f,0xFFFFFFFF,0xFF2B7A28,Paint.Align.CENTER);
        }
        // alasan kalah
        if(g.state==2 && g.deadT>0.35f){
            // The death reason fades in over 0.25 s, starting 0.35 s after death.
            float af=Math.min(1,(g.deadT-0.35f)*4);
            int a=(int)(af*255);
            outlined(c,g.deadWhy, vw/2f,hudH+dp(70), dp(26), (a<<24)|0xFFFFFF, (a<<24)|0xB71C1C, Paint.Align.CENTER);
        }
        // menunggu pemain lain (atau pengumuman pemenang versus)
        if(g.goalWait && g.state==1){
            // In race mode with a winner the box shows the multiplayer notice; otherwise it shows
            // the waiting text.
            String pesan = g.multi.mode==1 && g.multi.winner!=null
                    ? g.multi.notice : "Menunggu pemain lain...";
            p.setColor(0xDD141B3A); g.rf.set(vw*0.12f,vh*0.80f-dp(24),vw*0.88f,vh*0.80f+dp(24));
            c.drawRoundRect(g.rf,dp(24),dp(24),p);
            g.text(c,pesan,vw/2f,vh*0.80f+dp(7),dp(17),0xFFFFE066,Paint.Align.CENTER);
        }
        // pengumuman online sekilas
        if(g.multi.notice.length()>0 && g.t-g.multi.noticeT<3 && !g.goalWait){
            // Notices show for 3 s, but not while the waiting box is up.
            p.setColor(0xDD141B3A); g.rf.set(vw*0.15f,vh*0.86f-dp(20),vw*0.85f,vh*0.86f+dp(20));
            c.drawRoundRect(g.rf,dp(20),dp(20),p);
            g.text(c,g.multi.notice,vw/2f,vh*0.86f+dp(6),dp(15),0xFFFFFFFF,Paint.Align.CENTER);
        }
        // game over / win → kartu dengan bintang + aksi
        if(g.state==3 || g.state==4){
            // State 4 shows the win card with stars and state 3 the game-over card; both show the
            // score, best score and level reached.
            boolean win=g.state==4;
            p.setColor(0xCC000000); c.drawRect(0,0,vw,vh,p); // redam lebih pekat
            float kw=vw*0.84f, kh=Math.max(dp(404), vh*0.50f);
            float kx=vw/2f-kw/2f, ky=vh*0.47f-kh/2f, kbx=kx+kw, kby=ky+kh;
            panel(c,kx,ky,kbx,kby,dp(26), win?0xFFFFF3C4:0xFFFFFFFF, win?0xFFFFD27A:0xFFE3EAF5, win?0xFFFFA000:0xFF8FA6C8);
            outlined(c,win?"KAMU MENANG!":"GAME OVER", vw/2f,ky+dp(52), Math.min(vw*0.10f,dp(40)), win?0xFFFFD54F:0xFFFF6B6B, win?0xFF8A4B00:0xFF7A13F8, Paint.Align.CENTER);
            if(win){ // bintang menang
                for(int i=0;i<3;i++) star(c,vw/2f+(i-1)*dp(46),ky+dp(96)-(i==1?dp(8):0),dp(20),0xFFFFC107);
            }
            // baris skor, diposisikan relatif kartu
            float ly=ky+dp(win?150:124);
            // The score row sits lower on the win card, below the stars.
            coin(c,vw/2f-dp(80),ly-dp(8),dp(13)); outlined(c,"Skor "+g.score, vw/2f-dp(58),ly, dp(24),0xFF22364F,0x00FFFFFF,Paint.Align.LEFT);
            outlined(c,"Terbaik "+g.best+"   •   Sampai level "+g.level, vw/2f,ly+dp(28), dp(14),0xFF4A6080,0x00FFFFFF,Paint.Align.CENTER);
            // tombol di bagian bawah kartu
            boolean tungguAdmin = g.multi.active && !g.multi.host; // rematch dikomandoi admin
            // A guest sees a disabled waiting label in place of retry; for others retry stays
            // disabled for 0.6 s after g.overAt.
            float by=kby-dp(38), bw=kw*0.78f;
            button(c,"home","MENU UTAMA",       vw/2f, by, bw, dp(46), 6, true);
            button(c,"lobi","KEMBALI KE LOBI",  vw/2f, by-dp(58), bw, dp(46), 1, true);
            button(c,"again", tungguAdmin?"Menunggu admin...":"COBA LAGI", vw/2f, by-dp(58)-dp(66), bw, dp(54),
                   tungguAdmin?4:0, !tungguAdmin && g.t-g.overAt>0.6);
        }
        // menu drawer (burger)
        float drawerTarget = drawer?1f:0f;
        // The drawer slides from x = −w at drawerA 0 to x = 0 at 1, and the backdrop darkens with
        // it.
        drawerA += (drawerTarget-drawerA)*Math.min(1,dt*12);
        if(drawerA>0.01f){
            float w=vw*0.74f, x=-w*(1-drawerA);
            p.setColor((int)(0x96*drawerA)<<24); c.drawRect(0,0,vw,vh,p);
            p.setColor(0xFF101725); c.drawRect(x,0,x+w,vh,p);
            p.setColor(0x2EFFFFFF); c.drawRect(x+w-dp(1.2f),0,x+w,vh,p); // garis tepi
            // header kartu: judul brand + garis pemisah
            g.tp.setFakeBoldText(true);
            g.text(c,"NEILOONG", x+w/2f, vh*0.085f, vw*0.075f, 0xFFFFC857, Paint.Align.CENTER); g.tp.setFakeBoldText(false);
            g.text(c,"Level "+g.level+"  •  Skor "+g.score, x+w/2f, vh*0.085f+dp(24), dp(12.5f), 0xFF8D99AE, Paint.Align.CENTER);
            p.setColor(0x1FFFFFFF); c.drawRect(x+w/2f-w*0.42f, vh*0.085f+dp(40), x+w/2f+w*0.42f, vh*0.085f+dp(41), p);

            float mw=w*0.84f, mh=Math.min(vh*0.062f, dp(50)), my=vh*0.20f;
            // hapus tombol burger dari daftar sentuh selama drawer terbuka
            for(int i=btns.size()-1;i>=0;i--){
                // The burger is removed from the touch list while the drawer is drawn, since the
                // drawer covers it and a tap there must not toggle it.
                if(btns.get(i).id.equals("burger")) btns.remove(i);
            }
            // menu drawer: lanjutkan, ulang, bantuan, settings, menu utama
            tombolModern(c,"d_resume","LANJUTKAN",x+w/2f,my,mw,mh,true,true);
            // Restart is enabled in solo play or for the host.
            tombolModern(c,"d_restart","MULAI ULANG",x+w/2f,my+mh*1.24f,mw,mh,false,!g.multi.active || g.multi.host);
            tombolModern(c,"help","CARA MAIN",x+w/2f,my+mh*2.48f,mw,mh,false,true);
            tombolModern(c,"settings","PENGATURAN",x+w/2f,my+mh*3.72f,mw,mh,false,true);
            tombolModern(c,"home","MENU UTAMA",x+w/2f,my+mh*4.96f,mw,mh,false,true);
            // versi di footer
            g.text(c,"Pixel Lantern Studio  " + VERSI,x+w/2f,vh*0.96f,dp(11.5f),0xFF6F7C90,Paint.Align.CENTER);
        }
    }

}
