/*
 * Runs the game screen as one View that redraws itself every animation frame. onDraw measures a
 * clamped time step, and bingkai polls the network, advances logic through langkah unless paused,
 * then draws the level with HUD or another UI screen. Maps are built entirely from rnd, so a
 * shared seed gives every device the same level. The player hops one cell at a time; landing
 * collects items and keys, and the last-row gate opens after three keys. Rows are drawn far to
 * near with perspective, and characters go through drawSpriteFrame using a 3D model when loaded,
 * else a sprite sheet.
 */
package id.elrenix.neiloong;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Layar permainan: satu View yang digambar di Canvas. Memegang keadaan level (peta, pemain, musuh,
 * kunci, gerbang), memutar bingkai (poll jaringan, logika, gambar), meneruskan sentuhan ke GameUi
 * lalu ke permainan, dan menggambar tokoh 2D (lembar sprite) maupun 3D (Model3D + Rangka).
 */
public class GameView extends View {

    // ---- Nama level dan skin (kunci L.java) ----
    static final String[] NAMA = {
            "Taman Pagi", "Jalan Kampung", "Jam Berangkat", "Kali Kecil", "Banjir Pertama",
            "Macet Parah", "Arus Deras", "Kura-kura Selam", "Malam Hari", "Raja Jalanan"
    };
    /**
     * Indexed by skin id 0 to 6.
     */
    static final String[] NAMA_SKIN = {
            "Naga Gemoy", "Naga Pita", "Kucing Oren", "Kelinci Mint", "Beruang Madu", "Naga Ungu", "Panda Bulat"
    };
    // Urutan skin yang bisa dipilih; skin 0 dan 1 sudah pensiun (diganti skin 4).
    static final int[] URUT_SKIN = {4, 2, 3, 6, 5};
    // Sejajar URUT_SKIN: jumlah level selesai yang membuka skin itu. 0 = gratis.
    static final int[] SYARAT_SKIN = {0, 1, 3, 5, 8};

    /**
     * Ids outside 2..6 fall back to skin 4; for example 1 gives 4 and 5 stays 5.
     */
    static int normSkin(int skin) {
        return skin < 2 || skin > 6 ? 4 : skin;
    }

    /**
     * Skins not listed in URUT_SKIN need nothing here; for example skin 6 sits at index 3 and
     * needs 5 finished levels.
     */
    static int syaratSkin(int skin) {
        for (int i = 0; i < URUT_SKIN.length; i++) if (URUT_SKIN[i] == skin) return SYARAT_SKIN[i];
        return 0;
    }

    /**
     * Unlike syaratSkin, a skin missing from URUT_SKIN is reported locked; for example skin 3 with
     * 2 finished levels needs 3, so false.
     */
    static boolean terbuka(int skin, int tamat) {
        for (int i = 0; i < URUT_SKIN.length; i++) if (URUT_SKIN[i] == skin) return tamat >= SYARAT_SKIN[i];
        return false;
    }

    /** Hadap -> yaw (radian), sama dengan Rangka.dariFrame: 0 depan, 1 +x, 2 belakang, 3 -x. */
    static float yawDariHface(int face) {
        // Any facing other than 1, 2 or 3 yields 0.
        return face == 1 ? (float) Math.PI / 2 : face == 2 ? (float) Math.PI : face == 3 ? (float) -Math.PI / 2 : 0f;
    }

    // ---- Musuh ----
    static class Enemy {
        // x kolom, er baris (pecahan, yang tampil); kol/brs sel logis (host/solo).
        float x, er, stT, lunge, tx, ter;
        // st: 0 patroli, 1 waspada "!", 2 terjang & gigit, 3 mengejar, 4 lelah.
        int face, st, nPath, oc, orr, kol, brs;
        /**
         * Up to three planned cells; nPath says how many are valid, and entries shift left as each
         * step is taken.
         */
        final int[] pc = new int[3], pr = new int[3];
        /**
         * biteChecked limits each lunge to one bite test; boss widens detection and bite ranges
         * and slows timings.
         */
        boolean synced, biteChecked, boss;
    }

    /** Keadaan 3D/fisika/tidur per tokoh. */
    static class K3 {
        /**
         * Set once gambar3D has drawn this character, so mulutX and mulutY hold real values for
         * the sleep effect.
         */
        boolean ada;
        float tidurS, mulutX, mulutY;
        /**
         * -1 means not asleep; gambar3D fills it for every K3 except k3Sendiri.
         */
        double tidurMulai = -1;
        final Model3D.Fisika fis = new Model3D.Fisika();
        final Model3D.Hasil has = new Model3D.Hasil();
        final Rangka.Keadaan arah = new Rangka.Keadaan();
        Bitmap bm;
    }

    // Satu jalur jalan atau sungai: arah, kecepatan, benda yang beredar.
    static class Jalur {
        int dir; float v;
        /**
         * Stored as floats, so kind and diving flag are cast back to int where read.
         */
        final ArrayList<float[]> benda = new ArrayList<>(); // {x0, panjang, jenis, menyelam, fase}
    }

    static class Munculan {
        /**
         * Used both for text popups (s) and for effect rings (warna).
         */
        float x, row; String s; double t0; int warna;
    }

    static final String[] MOBIL = {"sedan", "sport", "taxi", "police", "amb", "van", "pickup", "bus", "truck", "moto"};
    /**
     * Parallel to MOBIL and WARNA_MOBIL; lengths are in columns.
     */
    static final float[] PANJANG_MOBIL = {1.3f, 1.3f, 1.3f, 1.3f, 1.6f, 1.6f, 1.6f, 2.4f, 2.4f, 0.8f};
    static final int[] WARNA_MOBIL = {0xFFE53935, 0xFFFFB300, 0xFFFDD835, 0xFF1E3A8A, 0xFFF5F5F5,
            0xFF8D6E63, 0xFF43A047, 0xFFFF7043, 0xFF546E7A, 0xFF212121};
    /**
     * Kinds 0 to 9 are the cars in MOBIL, so one integer names any lane object.
     */
    static final int KAYU = 10, KURA = 11;
    /**
     * Objects wrap around this loop; posisi shifts by -3.5 so they enter and leave beyond the
     * 15-column board.
     */
    static final float PUTARAN = 22f;         // panjang lintasan benda jalur (kolom)
    static final float K_JAUH = 0.07f;        // kekuatan perspektif
    static final float JEDA_TIDUR = 12f;      // detik diam sebelum tertidur
    /**
     * Columns 6 to 8 of the last row form the gate; every other column there holds the TEMBOK
     * obstacle.
     */
    static final int GERBANG_KIRI = 6, GERBANG_KANAN = 8, TEMBOK = 9;

    // ---- Subsistem ----
    final SharedPreferences sp;
    final Sfx sfx;
    final Multi multi;
    final Senjata senjata;
    final GameUi ui;

    // ---- Gambar bersama ----
    float W, H, cell, hudH, camX, camY, density;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), tp = new Paint(Paint.ANTI_ALIAS_FLAG),
            spr = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rf = new RectF();
    final Rect sr = new Rect();
    final Path path = new Path();
    final float[] fx2 = new float[2];
    Bitmap nl;
    /**
     * Both arrays are indexed by skin id; a null entry means that asset failed to load.
     */
    final Bitmap[] skinBm = new Bitmap[Profil.JML_SKIN];
    final Model3D[] model3d = new Model3D[Profil.JML_SKIN];
    final HashMap<String, Bitmap> prop = new HashMap<>();

    // ---- Konteks gambar tokoh 3D (diisi per sprite, sebelum gambar3D) ----
    final K3 k3Sendiri = new K3();
    /**
     * Null means the local player's k3Sendiri; drawing code sets it to another character's K3
     * before drawing that character.
     */
    K3 k3;
    /**
     * c3U is hop progress 0..1, or -1 when not hopping.
     */
    float k3x, k3y, k3z, c3T, c3Arah, c3U = -1f, c3Hadap, c3GU;
    int c3Emote = -1, c3Gendong;
    boolean c3Tidur, c3Pusing, dibawaPose;

    // ---- Pemain ----
    int mySkin, myWarna, skinSel, best;
    float px, hop, deadT, stun, stunCool, stunVx, stunVh, stunH, shake, banner;
    /**
     * state: 1 playing, 2 dying, 3 lost, 4 won. deadKind: 0 bitten, 1 run over, 2 water, 3 time
     * out. antri is a queued hop direction, -1 for none.
     */
    int py, hface = 2, state, lives, score, deadKind, myEmote = -1, antri = -1, lastGrass;
    String deadWhy = "", digendongOleh = "";
    double t, startAt, overAt, lastActT, emoteT;
    float emoteArah, dariX, dariY, heroSx = -999, heroSy = -999;
    boolean netGame, goalWait;
    int interaksiE = -1; String interaksiTarget = ""; double interaksiT0;

    // ---- Level ----
    int level = 1, N, nBot, got, kunciDapat, kunciAmbil, netSeed;
    int[] type;
    /**
     * obs[row][col] is 0 empty, 1 to 5 scenery, 9 wall; bot[i] is {col, row, present flag, kind};
     * kunci[k] is {col, row}.
     */
    int[][] obs, bot, kunci = new int[3][2];
    Jalur[] jalur;
    float timeLeft, timeMax;
    double levelT0, netT0;
    /**
     * rnd drives map building and is reseeded in network games; acak serves cosmetic randomness,
     * so effects never advance the map sequence.
     */
    Random rnd = new Random();
    final Random acak = new Random();
    final ArrayList<Enemy> enemies = new ArrayList<>();
    boolean pintuBuka;
    int gerbangFase, kunciMasuk; float gerbangT;
    final ArrayList<Munculan> munculan = new ArrayList<>(), efek = new ArrayList<>();

    // ---- Loop dan sentuhan ----
    boolean berjalan = true, turun, lamaSelesai;
    long lastNs;
    float tX, tY, curX, curY; double tT;
    int musik = -1, mesinMobil = -1, mesinBesar = -1, mesinMotor = -1;

    public GameView(Context ctx) {
        super(ctx);
        sp = ctx.getSharedPreferences("neiloong", Context.MODE_PRIVATE);
        sfx = new Sfx(ctx);
        multi = new Multi(this);
        senjata = new Senjata(this);
        // Default skin 4 matches the fallback used by normSkin.
        mySkin = sp.getInt("skin", 4);
        myWarna = sp.getInt("warna", 0);
        best = sp.getInt("best", 0);
        skinSel = mySkin;
        density = getResources().getDisplayMetrics().density;
        // Assets load before GameUi is built so skin checks made during its construction can see
        // them.
        muatAset(ctx.getAssets());
        ui = new GameUi(this);
        sfx.on = ui.sndOn;
        Terjemah.mulai(ctx);
        setFocusable(true);
    }

    void muatAset(AssetManager am) {
        nl = bacaBitmap(am, "sprite/nl.png");
        for (int i = 0; i < Profil.JML_SKIN; i++) {
            skinBm[i] = bacaBitmap(am, "sprite/skin" + i + ".png");
            // A missing or unreadable model stays null, which makes drawSpriteFrame fall back to
            // the sprite sheet.
            try (InputStream in = am.open("model/skin" + i + ".bin")) {
                model3d[i] = Model3D.muat(in);
            } catch (Exception e) { model3d[i] = null; }
        }
        for (String n : new String[]{"tree0", "treebig0", "bush0", "pine0"}) prop.put(n, bacaBitmap(am, "prop/" + n + ".png"));
    }

    /**
     * Returns null on any failure; every caller checks for null.
     */
    static Bitmap bacaBitmap(AssetManager am, String nama) {
        try (InputStream in = am.open(nama)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) { return null; }
    }

    /**
     * A skin counts as available when either its model or its sprite sheet loaded.
     */
    boolean skinAda(int skin) {
        return skin >= 0 && skin < Profil.JML_SKIN && (model3d[skin] != null || skinBm[skin] != null);
    }

    /** Aman dipanggil saat ui belum ada (utas GameUi di konstruktornya). */
    boolean skinTerbuka(int skin) {
        // Before ui exists, the saved "tamat" count is read directly.
        return terbuka(skin, ui != null ? ui.tamat : sp.getInt("tamat", 0));
    }

    // ================================================================ LOOP

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // 8.5 columns fit across the screen while the board is 15 wide, so the camera pans
        // sideways.
        W = w; H = h; cell = W / 8.5f; hudH = dp(100);
    }

    @Override
    protected void onDraw(Canvas c) {
        long now = SystemClock.elapsedRealtimeNanos();
        // Step clamped to 0..0.05 s, with 16 ms on the first frame; a 200 ms stall therefore
        // advances logic only 50 ms.
        float dt = lastNs == 0 ? 0.016f : Math.max(0f, Math.min(0.05f, (now - lastNs) / 1e9f));
        lastNs = now;
        t += dt;
        bingkai(c, dt);
        // The loop keeps itself alive only while berjalan; kePause stops it.
        if (berjalan) postInvalidateOnAnimation();
    }

    /** Satu bingkai: pesan jaringan, logika, lalu layar. */
    void bingkai(Canvas c, float dt) {
        multi.poll();
        boolean jalan;
        if (ui.screen == GameUi.GAME) {
            // Permainan solo berhenti selama laci terbuka; ronde jaringan jalan terus.
            ui.paused = ui.drawer && !multi.active;
            jalan = !ui.paused;
            if (jalan) langkah(dt);
            gambarLevel(c);
            ui.drawHud(c, dt);
            ui.drawOverlay(c, dt);
            ui.periksaUpdateDiGame();
        } else {
            // Help or settings opened from a network round keep simulating so this player stays in
            // step with the others.
            jalan = multi.active && ui.back == GameUi.GAME && (ui.screen == GameUi.HELP || ui.screen == GameUi.SETTINGS);
            if (jalan) langkah(dt);
            ui.drawScreen(c, dt);
        }
        // posisi uses t - levelT0 and sleep uses t - lastActT, so pushing both forward by dt
        // freezes traffic and drowsiness during a solo pause.
        if (!jalan && !netGame) { levelT0 += dt; lastActT += dt; }   // jeda solo: jalur dan kantuk ikut berhenti
        suara();
    }

    void kePause() {
        berjalan = false;
        multi.keLatar();
        hentikanSuara();
    }

    void keResume() {
        berjalan = true;
        // Resetting lastNs makes the first frame after resume use the default step instead of the
        // whole time spent in background.
        lastNs = 0;
        multi.dariLatar(true);
        invalidate();
    }

    /** Tombol Kembali; true = sudah ditangani. */
    boolean onBack() {
        int s = ui.screen;
        if (s == GameUi.GAME) {
            // In game, Back closes the emote menu first and otherwise toggles the drawer.
            if (ui.menuAktif) ui.menuAktif = false;
            else ui.drawer = !ui.drawer;
            return true;
        }
        // Returning false on these screens lets the system handle Back; the splash screen swallows
        // it.
        if (s == GameUi.HOME || s == GameUi.AUTH || s == GameUi.UPDATE) return false;
        if (s != GameUi.SPLASH) ui.onBtn("back");
        return true;
    }

    // ================================================================ SENTUHAN

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The UI gets first pick; clearing turun keeps the later release from being read as a
        // move.
        if (ui.touch(ev)) { turun = false; return true; }
        if (ui.screen != GameUi.GAME) return true;
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                turun = true; lamaSelesai = false; tX = curX = x; tY = curY = y; tT = t;
                return true;
            case MotionEvent.ACTION_MOVE:
                curX = x; curY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!turun) return true;
                turun = false;
                if (lamaSelesai) return true;
                if (ui.menuAktif) { ui.menuAktif = false; return true; }
                if (ui.drawer) return true;
                if (multi.penonton) { multi.gantiFokus(); return true; }
                float dx = x - tX, dy = y - tY;
                // A swipe over 28 dp picks its larger axis: right 1, left 3, up 2 (forward), down
                // 0; dx -60, dy 10 gives 3. A short tap below the HUD hops forward.
                if (Math.hypot(dx, dy) > dp(28)) masukan(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy < 0 ? 2 : 0));
                else if (y > hudH) masukan(2);
                return true;
            case MotionEvent.ACTION_CANCEL:
                turun = false;
                return true;
        }
        return true;
    }

    /** Sentuhan lama pada tokoh sendiri atau pemain lain membuka menu emote. */
    void cekTekanLama() {
        // Checked every frame from langkah: fires once the finger has stayed within 16 dp of its
        // start for 0.5 s.
        if (!turun || lamaSelesai || t - tT < 0.5 || Math.hypot(curX - tX, curY - tY) > dp(16)) return;
        lamaSelesai = true;
        if (state != 1 || ui.drawer) return;
        // heroSx and heroSy come from the last drawn frame; the initial -999 keeps them from
        // matching before the first draw.
        boolean diri = Math.hypot(tX - heroSx, tY - heroSy) < cell * 0.9f;
        if (diri && multi.terhubungGendong()) { ui.bukaMenu(null, tX, tY); return; }
        for (Multi.Remote r : multi.peers.values()) {
            if (r.seen && !Float.isNaN(r.cx)
                    && Math.hypot(tX - r.sx, tY - (r.sy - cell * r.sc * 0.4f)) < cell * r.sc * 0.9f) {
                ui.bukaMenu(r.name, tX, tY);
                return;
            }
        }
        if (diri) ui.bukaMenu(null, tX, tY);
    }

    /** Masukan gerak dari pemain (ketuk/geser). */
    void masukan(int arah) {
        // Ignored unless playing, not waiting at the goal, and past the network start time.
        if (state != 1 || goalWait || (netGame && t < startAt)) return;
        boolean tidur = tidur();
        lastActT = t;
        interaksiE = -1;
        // A tap while asleep only resets the idle timer, waking the character, and is not used as
        // a hop.
        if (tidur) return; // bangun saja
        if (digendongOleh.length() > 0 || stun > 0 || gerbangFase > 0) return;
        // Input during a hop is queued, keeping only the latest, and replayed on landing.
        if (hop > 0) { antri = arah; return; }
        lompat(arah);
    }

    // ================================================================ LEVEL

    /** Bangun peta level dari rnd: satu benih memberi satu peta di semua perangkat. */
    void initLevel() {
        // Rows grow by 4 per level: level 1 has 26, level 10 has 62.
        N = 22 + level * 4;
        type = new int[N];
        obs = new int[N][15];
        jalur = new Jalur[N];
        int r = 3;
        // Alternates 1-2 grass rows with a band of road or river; rows 0 to 3 stay grass and the
        // inner limit keeps N-3 and N-2 grass before the gate.
        while (r < N - 2) {
            r += 1 + rnd.nextInt(2);                                 // rumput
            // River chance is 25% before level 4, then 35 + 3 per level, so level 5 gives 50%.
            boolean sungai = rnd.nextInt(100) < (level < 4 ? 25 : 35 + level * 3);
            // Band width is 1 up to min(4, 1 + (level+1)/2); level 1 always 1, level 5 from 1 to
            // 3.
            int lebar = 1 + rnd.nextInt(Math.min(4, 1 + (level + 1) / 2));
            for (int i = 0; i < lebar && r < N - 3; i++, r++) {
                type[r] = sungai ? 2 : 1;
                // The band index lets buatJalur alternate directions inside one band.
                jalur[r] = buatJalur(sungai, i);
            }
        }
        type[N - 1] = 3;                                             // baris gerbang
        for (int c = 0; c < 15; c++) if (c < GERBANG_KIRI || c > GERBANG_KANAN) obs[N - 1][c] = TEMBOK;
        // Rintangan di rumput; baris awal dan baris depan gerbang dibiarkan lapang.
        for (int b = 2; b < N - 2; b++) {
            if (type[b] != 0) continue;
            // Each grass row from 2 to N-3 gets 0 to min(3, level/3)+1 obstacles; two picks on one
            // cell just overwrite.
            int n = rnd.nextInt(2 + Math.min(3, level / 3));
            for (int k = 0; k < n; k++) obs[b][rnd.nextInt(15)] = 1 + rnd.nextInt(5);
        }
        // Tiga kunci: satu di tiap sepertiga peta. Isi level lama dibuang dulu agar benih sama
        // memberi penempatan sama.
        kunciAmbil = 0; kunciDapat = 0;
        kunci = new int[3][2];
        nBot = 3 + level;
        // bot is rebuilt before keys are placed, so terisi sees only zeroed entries, which count
        // as absent.
        bot = new int[nBot][4];
        enemies.clear();
        for (int k = 0; k < 3; k++) {
            // Key k goes in rows 3+k(N-6)/3 up to 3+(k+1)(N-6)/3; with N=26 that is [3,9), [9,16)
            // and [16,23).
            int[] sel = selBebas(3 + k * (N - 6) / 3, 3 + (k + 1) * (N - 6) / 3);
            kunci[k][0] = sel[0]; kunci[k][1] = sel[1];
        }
        for (int i = 0; i < nBot; i++) {
            int[] sel = selBebas(1, N - 2);
            // Present flag 1; kind 0 milk bottle or 1 chicken leg.
            bot[i][0] = sel[0]; bot[i][1] = sel[1]; bot[i][2] = 1; bot[i][3] = rnd.nextInt(2);
        }
        // 1 + level/2 enemies, all in rows 6 to N-4, so the start area stays clear.
        int nm = 1 + level / 2;
        for (int i = 0; i < nm; i++) {
            int[] sel = selBebas(6, N - 3);
            tambahMusuh(sel[0], sel[1], false);
        }
        // Every fifth level adds a boss in column 7 of the row before the gate; tambahMusuh clears
        // any obstacle there.
        if (level % 5 == 0) tambahMusuh(7, N - 2, true);             // bos menjaga gerbang
        // Time limit 40 + 2.5 s per row; level 1 gets 105 s.
        timeMax = timeLeft = 40 + N * 2.5f;
        got = 0; pintuBuka = false; gerbangFase = 0; kunciMasuk = 0; gerbangT = 0;
        // Network levels share netT0, so lane objects sit at the same place on every device.
        levelT0 = netGame ? netT0 : t;
        munculan.clear();
        efek.clear();
        senjata.reset();
    }

    Jalur buatJalur(boolean sungai, int i) {
        Jalur j = new Jalur();
        // Direction alternates with the band index, with the overall sign random.
        j.dir = (i % 2 == 0) == rnd.nextBoolean() ? 1 : -1;
        float tempo = 1f + level * 0.09f;
        // Road speeds 1.2 to 2.8 and river speeds 0.8 to 1.7 columns per second, scaled by tempo
        // (1.9 at level 10).
        j.v = (sungai ? 0.8f + rnd.nextFloat() * 0.9f : 1.2f + rnd.nextFloat() * 1.6f) * tempo;
        float x = rnd.nextFloat() * 4;
        while (x < PUTARAN - 3) {
            float len; int jenis; boolean selam = false;
            if (!sungai) {
                // Kinds 7 to 9 (bus, truck, motorbike) appear only from level 3.
                jenis = rnd.nextInt(level < 3 ? 7 : 10);
                len = PANJANG_MOBIL[jenis];
            } else if (rnd.nextInt(100) < (level >= 8 ? 70 : 35)) {
                jenis = KURA; len = 2 + rnd.nextInt(2);
                selam = level >= 3 && rnd.nextInt(100) < (level >= 8 ? 70 : 40);
            } else {
                jenis = KAYU; len = 2 + rnd.nextInt(level < 5 ? 3 : 2);
            }
            j.benda.add(new float[]{x, len, jenis, selam ? 1 : 0, rnd.nextFloat() * 6});
            // Gaps: river 1.5 to 4 columns, road 2.5 up to 9.5 minus 0.3 per level.
            x += len + (sungai ? 1.5f + rnd.nextFloat() * 2.5f : 2.5f + rnd.nextFloat() * (7f - level * 0.3f));
        }
        return j;
    }

    void tambahMusuh(int kol, int brs, boolean boss) {
        Enemy e = new Enemy();
        e.kol = kol; e.brs = brs; e.x = kol; e.er = brs; e.boss = boss;
        obs[brs][kol] = 0;
        enemies.add(e);
    }

    /** Sel rumput kosong (tanpa rintangan, kunci atau item) di baris [a, b). */
    int[] selBebas(int a, int b) {
        // Up to 400 random tries; when all fail the fallback is column 7, row 1.
        for (int coba = 0; coba < 400; coba++) {
            int r = a + rnd.nextInt(Math.max(1, b - a)), c = rnd.nextInt(15);
            // Rows 0 and N-1 are never chosen.
            if (r <= 0 || r >= N - 1 || type[r] != 0 || obs[r][c] != 0 || terisi(c, r)) continue;
            return new int[]{c, r};
        }
        return new int[]{7, 1};
    }

    boolean terisi(int c, int r) {
        // A key on row 0 counts as absent, since zeroed entries mean unplaced; this is why
        // initLevel recreates kunci.
        for (int k = 0; k < 3; k++) if (kunci[k][0] == c && kunci[k][1] == r && kunci[k][1] != 0) return true;
        // Only items still present block a cell.
        for (int i = 0; bot != null && i < bot.length; i++) if (bot[i][0] == c && bot[i][1] == r && bot[i][2] != 0) return true;
        for (Enemy e : enemies) if (e.kol == c && e.brs == r) return true;
        return false;
    }

    /** Posisi kiri benda jalur pada waktu level sekarang. */
    float posisi(Jalur j, float[] b) {
        // Start plus travel, wrapped into [0,22), then shifted to [-3.5,18.5); start 5, dir -1,
        // speed 2, after 4 s: -3 wraps to 19, giving 15.5.
        float x = (b[0] + j.dir * j.v * (float) (t - levelT0)) % PUTARAN;
        if (x < 0) x += PUTARAN;
        return x - 3.5f;
    }

    /** Kura-kura menyelam: 0 di atas air, 1 mulai menyelam (peringatan), 2 di bawah air. */
    int selam(float[] b) {
        if (b[3] == 0) return 0;
        // A 5 s cycle offset by the object's phase: 0 to 3.2 afloat, 3.2 to 3.8 warning, then
        // under water.
        float f = (float) ((t - levelT0 + b[4]) % 5.0);
        if (f < 0) f += 5;
        return f < 3.2f ? 0 : f < 3.8f ? 1 : 2;
    }

    /** Kayu atau kura-kura di bawah x pada baris sungai, atau null. */
    float[] pijakan(int row, float x) {
        Jalur j = jalur[row];
        if (j == null) return null;
        for (float[] b : j.benda) {
            float bx = posisi(j, b);
            // The point must be strictly inside the object; a turtle still holds during its
            // warning phase.
            if (x > bx && x < bx + b[1] && selam(b) < 2) return b;
        }
        return null;
    }

    void respawn(boolean awal) {
        if (awal) {
            py = 0; lastGrass = 0; timeLeft = timeMax;
            // Network games spread players by multi.kolomAwal.
            px = 7 + (netGame ? multi.kolomAwal() : 0);
        } else {
            py = lastGrass;
            // Respawn is at the last grass row; the clock refills only after a time-out death.
            if (deadKind == 3) timeLeft = timeMax;
        }
        // Then moved to the nearest free column on that row.
        px = kolomBebas(py, Math.round(Math.max(0, Math.min(14, px))));
        dariX = px; dariY = py;
        hface = 2; hop = 0; stun = 0; stunH = 0; stunVx = 0; stunVh = 0; antri = -1;
        myEmote = -1; deadT = 0; lastActT = t; interaksiE = -1;
        // The camera snaps only at level start; otherwise kamera eases it.
        if (awal) { camX = px + 0.5f; camY = py - 1; }
    }

    int kolomBebas(int r, int c) {
        // Searches outward from c: c, c-1, c+1, c-2, c+2 and so on; if the whole row is blocked c
        // is returned unchanged.
        for (int d = 0; d < 15; d++) {
            for (int s = -1; s <= 1; s += 2) {
                int k = c + d * s;
                if (k >= 0 && k < 15 && obs[r][k] == 0 && !terisi(k, r)) return k;
            }
        }
        return c;
    }

    // ================================================================ LOGIKA

    void langkah(float dt) {
        if (type == null) return;
        if (banner > 0) banner -= dt;
        if (shake > 0) shake = Math.max(0, shake - dt);
        cekTekanLama();
        boolean mulai = !netGame || t >= startAt;
        if (multi.active) multi.tick(dt);
        // Non-host network players get enemy moves from multi; the host or a solo game runs
        // gerakMusuh once started and while alive or dying.
        if (multi.active && !multi.host) multi.clientEnemies(dt);
        else if (mulai && (state == 1 || state == 2)) gerakMusuh(dt);
        senjata.tick(dt);
        if (!multi.penonton) langkahPemain(dt, mulai);
        kamera(dt);
        // Popups expire after 1.4 s and rings after 0.5 s, matching their fades in gambarLevel.
        for (int i = munculan.size() - 1; i >= 0; i--) if (t - munculan.get(i).t0 > 1.4) munculan.remove(i);
        for (int i = efek.size() - 1; i >= 0; i--) if (t - efek.get(i).t0 > 0.5) efek.remove(i);
    }

    void langkahPemain(float dt, boolean mulai) {
        if (state == 2) {
            deadT += dt;
            // The death animation lasts 1.6 s before respawn or game over.
            if (deadT > 1.6f) {
                if (lives > 0) { respawn(false); state = 1; }
                else selesaiMain(false);
            }
            return;
        }
        if (state != 1) return;
        // In co-op, lives can be spent by other players, so this is checked every frame.
        if (lives <= 0) { selesaiMain(false); return; }     // kerja sama: nyawa bersama habis
        // Before the network start, the idle timer is held so nobody starts asleep.
        if (!mulai) { lastActT = t; return; }
        if (digendongOleh.length() > 0) {
            Multi.Remote r = multi.peers.get(digendongOleh);
            // While carried, position follows the carrier and nothing else runs.
            if (r != null) { px = r.px; py = Math.max(0, Math.min(N - 1, Math.round(r.row))); }
            lastActT = t;
            return;
        }
        if (gerbangFase > 0) { gerbang(dt); return; }
        if (goalWait) return;
        timeLeft -= dt;
        if (timeLeft <= 0) { timeLeft = 0; mati("Waktu habis", 3); return; }
        if (stunCool > 0) stunCool -= dt;
        if (stun > 0) {
            stun -= dt;
            // Knockback: sideways speed decays by exp(-3 dt) while height follows a 9.8 gravity
            // arc.
            px = Math.max(0, Math.min(14, px + stunVx * dt));
            stunVx *= (float) Math.exp(-3 * dt);
            stunH += stunVh * dt; stunVh -= 9.8f * dt;
            if (stunH < 0) { stunH = 0; stunVh = 0; }
            // On a river row x stays fractional so the player keeps riding; elsewhere it snaps to
            // a free column.
            if (stun <= 0) { stun = 0; stunH = 0; if (type[py] != 2) px = kolomBebas(py, Math.round(px)); }
        }
        if (hop > 0) {
            // hop falls from 1 to 0 at 5.5 per second, so one hop lasts about 0.18 s.
            hop -= dt * 5.5f;
            if (hop <= 0) { hop = 0; mendarat(); }
        } else if (antri >= 0 && stun <= 0) {
            int a = antri; antri = -1; lompat(a);
        }
        // Seconds asleep past the 12 s idle limit; 15 s idle gives 3.
        k3Sendiri.tidurS = hop == 0 && t - lastActT > JEDA_TIDUR ? (float) (t - lastActT - JEDA_TIDUR) : 0f;
        if (myEmote >= 0 && t - emoteT > Multi.durasi(myEmote)) myEmote = -1;
        if (interaksiE >= 0) jalanInteraksi();
        // Hazards are checked only while on the ground.
        if (hop == 0 && state == 1) bahaya(dt);
    }

    boolean tidur() {
        return state == 1 && k3Sendiri.tidurS > 0.05f;
    }

    /** Lompat satu sel ke arah (0 -baris, 1 +x, 2 +baris, 3 -x); false bila ditolak. */
    boolean lompat(int arah) {
        hface = arah;
        int dx = arah == 1 ? 1 : arah == 3 ? -1 : 0, dy = arah == 2 ? 1 : arah == 0 ? -1 : 0;
        // Sideways hops on a river keep the fractional x of the log; all other hops start from the
        // rounded column.
        float nx = type[py] == 2 && dy == 0 ? px + dx : Math.round(px) + dx;
        int ny = py + dy, kol = Math.round(nx);
        // The board allows 0.45 columns of overhang on each side.
        if (ny < 0 || ny >= N || nx < -0.45f || nx > 14.45f) { sfx.play("bump", 0.6f); return false; }
        // The gate cells stop the hop; with three keys the key-fitting sequence starts instead.
        if (ny == N - 1 && kol >= GERBANG_KIRI && kol <= GERBANG_KANAN && !pintuBuka) {
            if (kunciDapat >= 3) {
                gerbangFase = 1; gerbangT = 0; kunciMasuk = 0;
                popup(px + 0.5f, py, "Memasang kunci...");
            } else {
                popup(px + 0.5f, py, "Gerbang terkunci! Kunci " + kunciDapat + "/3");
                sfx.play("bump", 0.8f);
            }
            return false;
        }
        // Hitting an obstacle on grass or the gate row stuns with a small bounce and does not
        // move.
        if ((type[ny] == 0 || type[ny] == 3) && obs[ny][Math.max(0, Math.min(14, kol))] != 0) {
            stun = 0.9f; stunVx = 0; stunVh = 1.6f; stunH = 0.01f;
            popup(px + 0.5f, py, "Aduh! Pusing");
            sfx.play("thud", 0.8f);
            return false;
        }
        if (multi.active) {
            // A remote player standing in the target cell blocks the hop.
            Multi.Remote r = multi.pemainDi(nx, ny);
            if (r != null) { multi.say("Terhalang oleh " + r.name); sfx.play("bump", 0.6f); return false; }
        }
        dariX = px; dariY = py;
        // dariX and dariY keep the origin; gambarX and gambarRow blend toward it while hop decays
        // from 1 to 0.
        px = nx; py = ny; hop = 1f; myEmote = -1;
        sfx.play("hop", 0.6f, 0.9f + acak.nextFloat() * 0.2f);
        return true;
    }

    void mendarat() {
        int c = Math.round(px);
        int ty = type[py];
        // The last grass row landed on is the respawn row.
        if (ty == 0) lastGrass = py;
        if (ty == 2) sfx.play(pijakan(py, px + 0.5f) != null ? "land_log" : "land_water", 0.7f);
        else { px = c; sfx.play(ty == 1 ? "land_road" : "land_grass", 0.5f); }
        efek(px + 0.5f, py, ty == 2 ? 0xFFB3E5FC : 0xFFE8DCC0);
        senjata.ambilJikaAda(c, py);
        for (int i = 0; i < nBot; i++) {
            if (bot[i][2] == 1 && bot[i][0] == c && bot[i][1] == py) {
                // Clearing the present flag removes the item; chicken is worth 100, milk 50.
                bot[i][2] = 0; got++;
                boolean ayam = bot[i][3] == 1;
                tambahSkor(ayam ? 100 : 50);
                popup(c + 0.5f, py, ayam ? "Nyam! +100" : "+50");
                sfx.play(ayam ? "chicken" : "milk", 0.9f);
                if (netGame && multi.active) multi.onItem(i);
            }
        }
        for (int k = 0; k < 3; k++) {
            // The bit test in kunciAmbil stops a key being collected twice.
            if ((kunciAmbil & (1 << k)) == 0 && kunci[k][0] == c && kunci[k][1] == py) {
                ambilKunci(k);
                tambahSkor(150);
                popup(c + 0.5f, py, "Kunci " + kunciDapat + "/3  +150");
                // Only co-op (mode 0) tells the others about a key.
                if (netGame && multi.active && multi.mode == 0) multi.net.send("K " + k);
                if (kunciDapat >= 3) multi.say("Semua kunci terkumpul! Menuju gerbang");
            }
        }
        // Landing on the gate row once it is open starts the entry phase.
        if (py == N - 1 && pintuBuka) {
            gerbangFase = 4; gerbangT = 0;
            sfx.play("masuk", 1f);
        }
    }

    void ambilKunci(int k) {
        kunciAmbil |= 1 << k;
        // The count is recomputed from the mask, so a key also reported over the network counts
        // once; mask 0b101 gives 2.
        kunciDapat = Integer.bitCount(kunciAmbil);
        sfx.play("kunci", 0.9f);
    }

    int maskKunci() {
        return kunciAmbil & 7;
    }

    void tambahSkor(int n) {
        score += n;
        if (multi.tim()) multi.skorKeluar += n;
    }

    /** Kunci dipasang satu per satu dari kiri ke kanan, gerbang terbuka, tokoh masuk. */
    void gerbang(float dt) {
        // Phases: 1 fits keys one per 0.5 s for 1.7 s, 2 opens for 1.5 s, 3 hops through, 4
        // finishes after 0.8 s.
        gerbangT += dt;
        if (gerbangFase == 1) {
            // Keys fitted so far; at 1.2 s that is 2.
            int n = Math.min(3, (int) (gerbangT / 0.5f));
            if (n > kunciMasuk) { kunciMasuk = n; sfx.play("kunci", 0.8f, 0.8f + n * 0.1f); }
            if (gerbangT > 1.7f) {
                gerbangFase = 2; gerbangT = 0;
                popup(px + 0.5f, py, "Gerbang sedang terbuka...");
                sfx.play("pintu", 1f);
            }
        } else if (gerbangFase == 2) {
            if (gerbangT > 1.5f) {
                gerbangFase = 3; pintuBuka = true;
                // With pintuBuka now true, lompat passes the gate check and hops into the gate
                // row.
                lompat(2);
            }
        } else if (gerbangFase == 3) {
            // langkahPemain returns before its own hop code while gerbangFase > 0, so the hop is
            // advanced here.
            if (hop > 0) { hop -= dt * 5.5f; if (hop <= 0) { hop = 0; gerbangFase = 0; mendarat(); } }
            else gerbangFase = 0;
        } else if (gerbangFase == 4 && gerbangT > 0.8f) {
            gerbangFase = 0;
            // A network game reports the goal and waits; solo goes straight to the next level.
            if (netGame) multi.onLocalGoal();
            else selesaiLevel();
        }
    }

    void selesaiLevel() {
        ui.tambahTamat();
        ui.unlock(level + 1);
        catatBest();
        // Level 10 is the last; finishing it wins the game.
        if (level >= 10) { selesaiMain(true); return; }
        multi.say("Level " + level + " selesai!");
        sfx.play("lvup", 1f);
        level++;
        initLevel();
        respawn(true);
        banner = 2f;
    }

    /** state 3 (kalah) atau 4 (menang). */
    void selesaiMain(boolean menang) {
        state = menang ? 4 : 3;
        overAt = t;
        catatBest();
        if (menang) multi.say("Kamu Menang!");
        sfx.play(menang ? "win" : "over", 1f);
    }

    void catatBest() {
        // The best score is saved only when beaten.
        if (score <= best) return;
        best = score;
        sp.edit().putInt("best", best).apply();
        ui.simpanProfil();
    }

    /** Mobil, sungai dan arus, untuk pemain yang berdiri di tanah. */
    void bahaya(float dt) {
        Jalur j = jalur[py];
        float c = px + 0.5f;
        if (type[py] == 1) {
            for (float[] b : j.benda) {
                float x = posisi(j, b);
                if (c <= x || c >= x + b[1]) continue;
                // The half of the vehicle facing its travel direction kills; the rear half stuns
                // and knocks along the lane, with a 2 s cooldown. Car at 3, length 2, moving +1:
                // player centre 4.5 is past the middle 4, so run over.
                boolean depan = j.dir > 0 ? c > x + b[1] / 2 : c < x + b[1] / 2;
                if (depan) { mati("Tertabrak!", 1); sfx.play("hit", 1f); }
                else if (stun <= 0 && stunCool <= 0) {
                    stun = 1.2f; stunCool = 2f; stunVx = j.dir * 3f; stunVh = 2f; stunH = 0.01f;
                    popup(c, py, "Pusing!");
                    sfx.play("faint", 0.9f);
                }
                // Only the first overlapping vehicle is handled.
                return;
            }
        } else if (type[py] == 2) {
            // A stunned rider is carried without a footing check.
            if (stun > 0) { px += j.dir * j.v * dt; return; }   // pusing di atas kayu: tetap terbawa
            if (pijakan(py, c) == null) { mati("Tenggelam!", 2); sfx.play("drown", 1f); return; }
            px += j.dir * j.v * dt;
            // Drifting past the 0.45 overhang with the current is a death.
            if (px < -0.45f || px > 14.45f) { mati("Terbawa arus!", 2); sfx.play("drown", 1f); }
        }
    }

    void mati(String why, int kind) {
        // Guarding on state keeps one death from being counted twice.
        if (state != 1) return;
        state = 2; deadT = 0; deadWhy = why; deadKind = kind;
        lives--;
        hop = 0; stun = 0; stunH = 0; antri = -1; myEmote = -1; gerbangFase = 0;
        shake = Math.max(shake, 0.5f);
        efek(px + 0.5f, py, kind == 2 ? 0xFF4FC3F7 : 0xFFFF5252);
        if (netGame && multi.active) multi.onDeath();
    }

    void killBite(Enemy e) {
        if (state != 1) return;
        mati("Digigit!", 0);
        sfx.play("bite", 1f);
    }

    // ---- Musuh: waspada, rencana tiga langkah, terjang, gigit ----
    void gerakMusuh(float dt) {
        for (Enemy e : enemies) {
            e.stT += dt;
            // Display position eases toward the logical cell; at 16 ms about 0.16 of the gap
            // closes per frame.
            float a = Math.min(1f, dt * 10f);
            e.x += (e.kol - e.x) * a; e.er += (e.brs - e.er) * a;
            // Sentuhan saat patroli atau mengejar juga menggigit.
            if ((e.st == 0 || e.st == 3) && !multi.penonton
                    && Math.abs(px - e.x) < 0.55f && Math.abs(py - e.er) < 0.55f) killBite(e);
            float[] tg = sasaran(e);
            // Detection box half-sizes in columns and rows: 4 and 2, boss 5 and 3.
            int jauh = e.boss ? 5 : 4, jauhB = e.boss ? 3 : 2;
            switch (e.st) {
                case 0:
                    if (tg != null && Math.abs(tg[0] - e.kol) <= jauh && Math.abs(tg[1] - e.brs) <= jauhB) {
                        e.st = 1; e.stT = 0;
                        rencana(e, tg);
                        sfx.play(e.boss ? "roar" : "alert", 0.8f);
                    } else if (e.stT > 1.4f) {
                        e.stT = 0;
                        // Every 1.4 s a patrolling enemy tries one random sideways step.
                        int d = acak.nextBoolean() ? 1 : -1;
                        if (bisaInjak(e.kol + d, e.brs)) { e.kol += d; e.face = d > 0 ? 1 : 3; }
                    }
                    break;
                case 1:
                    // The "!" warning lasts 0.6 s (boss 0.8) before the chase.
                    if (e.stT > (e.boss ? 0.8f : 0.6f)) { e.st = 3; e.stT = 0; }
                    break;
                case 3:
                    // One planned step every 0.45 s (boss 0.55).
                    if (e.stT < (e.boss ? 0.55f : 0.45f)) break;
                    e.stT = 0;
                    if (e.nPath > 0) {
                        e.face = e.pc[0] > e.kol ? 1 : e.pc[0] < e.kol ? 3 : e.pr[0] > e.brs ? 2 : 0;
                        e.kol = e.pc[0]; e.brs = e.pr[0];
                        e.oc = e.kol; e.orr = e.brs;
                        for (int k = 0; k < 2; k++) { e.pc[k] = e.pc[k + 1]; e.pr[k] = e.pr[k + 1]; }
                        e.nPath--;
                        sfx.play(e.boss ? "stomp" : "step", 0.4f);
                    }
                    if (e.nPath == 0) {
                        // With the plan used up: lunge if in bite range, replan if the target is
                        // within one cell beyond the detection box, otherwise return to patrol.
                        if (tg != null && jangkauGigit(e, tg[0], tg[1])) {
                            e.st = 2; e.stT = 0; e.biteChecked = false;
                            sfx.play("lunge", 0.9f);
                        } else if (tg != null && Math.abs(tg[0] - e.kol) <= jauh + 1 && Math.abs(tg[1] - e.brs) <= jauhB + 1) {
                            rencana(e, tg);
                        } else e.st = 0;
                    }
                    break;
                case 2:
                    // Lunge ramps to 1 over 0.2 s, holds until 0.45 s and falls to 0 by 0.7 s; at
                    // 0.6 s it is 0.4.
                    e.lunge = Math.min(1f, e.stT / 0.2f) * (e.stT < 0.45f ? 1f : Math.max(0f, 1f - (e.stT - 0.45f) * 4));
                    if (!e.biteChecked) {
                        e.biteChecked = true;
                        // Bite is tested once, at the start of the lunge.
                        if (!multi.penonton && jangkauGigit(e, px, py)) killBite(e);
                    }
                    // After the lunge comes tired state 4 for 1.2 s (the default branch).
                    if (e.stT > 0.7f) { e.st = 4; e.stT = 0; e.lunge = 0; }
                    break;
                default:
                    if (e.stT > 1.2f) { e.st = 0; e.stT = 0; }
            }
        }
    }

    boolean jangkauGigit(Enemy e, float x, float row) {
        // Dari sel logis: sesaat setelah melangkah, posisi tampil masih di sel lama.
        return Math.abs(x - e.kol) < (e.boss ? 1.35f : 1.1f) && Math.abs(row - e.brs) < (e.boss ? 1.1f : 0.6f);
    }

    /** Sasaran terdekat: pemain sendiri, atau pemain lain yang hidup (host). */
    float[] sasaran(Enemy e) {
        float[] s = null; float terdekat = 1e9f;
        if (state == 1 && !goalWait && !multi.penonton && digendongOleh.length() == 0) {
            // Distance weights rows by 1.6; the local player is targeted by rounded column.
            s = new float[]{Math.round(px), py};
            terdekat = Math.abs(px - e.x) + Math.abs(py - e.er) * 1.6f;
        }
        if (multi.active) {
            Multi.Remote r = multi.nearestAlive(e.x, e.er);
            // A closer remote wins, targeted at its destination cell tx/trow.
            if (r != null && Math.abs(r.px - e.x) + Math.abs(r.row - e.er) * 1.6f < terdekat) s = new float[]{Math.round(r.tx), r.trow};
        }
        return s;
    }

    /** Tiga langkah berikutnya menuju sasaran; ditampilkan sebagai panah 1-3. */
    void rencana(Enemy e, float[] tg) {
        int c = e.kol, r = e.brs;
        e.oc = c; e.orr = r; e.nPath = 0;
        for (int k = 0; k < 3; k++) {
            // Greedy: step along the axis with more distance left, else the other axis, else stop.
            // From (5,10) toward (8,11) this plans (6,10), (7,10), (8,10).
            int dx = (int) Math.signum(tg[0] - c), dy = (int) Math.signum(tg[1] - r);
            boolean datar = Math.abs(tg[0] - c) >= Math.abs(tg[1] - r);
            int nc = c, nr = r;
            if (datar && dx != 0 && bisaInjak(c + dx, r)) nc = c + dx;
            else if (dy != 0 && bisaInjak(c, r + dy)) nr = r + dy;
            else if (dx != 0 && bisaInjak(c + dx, r)) nc = c + dx;
            else break;
            c = nc; r = nr;
            e.pc[k] = c; e.pr[k] = r; e.nPath++;
            if (c == Math.round(tg[0]) && r == Math.round(tg[1])) break;
        }
    }

    boolean bisaInjak(int c, int r) {
        // Enemies walk only grass rows 1 to N-2 without obstacles, so they never enter roads,
        // rivers or the gate row.
        return c >= 0 && c < 15 && r >= 1 && r <= N - 2 && type[r] == 0 && obs[r][c] == 0;
    }

    // ---- Permainan jaringan ----
    void startNet(int seed, int mode, double startAt) {
        netSeed = seed;
        // A java.util.Random with the same seed yields the same numbers, so every device builds
        // the same map as long as rnd is called in the same order.
        rnd = new Random(seed);
        level = 1;
        // Co-op (mode 0) starts with 5 lives, other modes with 3.
        lives = mode == 0 ? 5 : 3;
        score = 0; ui.dispScore = 0;
        netGame = true; goalWait = false; digendongOleh = ""; interaksiE = -1;
        this.startAt = startAt;
        netT0 = startAt;
        initLevel();
        respawn(true);
        state = 1; banner = 2f;
        ui.drawer = false; ui.menuAktif = false;
        ui.go(GameUi.GAME);
    }

    void levelUpNet(boolean menang) {
        // Unlocks follow a win, or a co-op round where this player was already waiting at the
        // goal.
        if (menang || (multi.mode == 0 && goalWait)) { ui.tambahTamat(); ui.unlock(level + 1); }
        catatBest();
        goalWait = false;
        if (level >= 10) { selesaiMain(true); return; }
        level++;
        // Each level's seed comes from netSeed*31 + level, so devices agree without exchanging it.
        rnd = new Random(netSeed * 31L + level);
        initLevel();
        respawn(true);
        state = 1; banner = 2f;
        sfx.play("lvup", 1f);
    }

    void shiftTime(double off) {
        // Moves the local clock while keeping the idle time unchanged.
        t += off;
        lastActT += off;
    }

    void terimaMaskKunci(int mask) {
        // Shared keys only exist in co-op.
        if (multi.mode != 0) return; // balapan: kunci milik sendiri
        kunciAmbil |= mask & 7;
        kunciDapat = Integer.bitCount(kunciAmbil);
    }

    void terimaKunci(int idx, String dari) {
        // Out-of-range or already-held keys are ignored.
        if (multi.mode != 0 || idx < 0 || idx > 2 || (kunciAmbil & (1 << idx)) != 0) return;
        ambilKunci(idx);
        popup(kunci[idx][0] + 0.5f, kunci[idx][1], (dari == null || dari.length() == 0 ? "Teman" : dari) + " ambil kunci " + kunciDapat + "/3");
    }

    void sendChat(String teks) {
        multi.net.send("C " + teks);
    }

    void dapatGendong(String pembawa) {
        digendongOleh = pembawa;
        hop = 0; antri = -1; interaksiE = -1;
        multi.say(pembawa + " menggendongmu. Tahan karakter untuk turun");
    }

    void turunDariGendong(boolean kirim) {
        // The release message goes out only when asked and only if actually carried.
        if (kirim && digendongOleh.length() > 0) multi.net.send("HD " + digendongOleh);
        digendongOleh = "";
        if (type != null) {
            // After release the player is clamped to the map and moved to a free column.
            py = Math.max(0, Math.min(N - 1, py));
            px = kolomBebas(py, Math.round(Math.max(0, Math.min(14, px))));
            if (type[py] == 0) lastGrass = py;
        }
        dariX = px; dariY = py;
    }

    void mulaiEmote(int e, String pasangan) {
        myEmote = e;
        emoteT = t;
        Multi.Remote r = pasangan == null ? null : multi.peers.get(pasangan);
        // -1, 0 or 1 toward the partner; 0 without one.
        emoteArah = r == null ? 0f : Math.signum(r.tx - px);
        lastActT = t;
    }

    /** Menghampiri pemain sasaran, lalu mengirim emote/interaksi. */
    void mulaiInteraksi(int e, String target) {
        interaksiE = e;
        interaksiTarget = target;
        interaksiT0 = t;
        multi.say("Menghampiri " + target);
    }

    void jalanInteraksi() {
        Multi.Remote r = multi.peers.get(interaksiTarget);
        // Gives up after 8 s or when the target has left.
        if (r == null || t - interaksiT0 > 8) { interaksiE = -1; return; }
        if (hop > 0 || stun > 0) return;
        float dx = r.tx - px, dr = r.trow - py;
        // Close enough means within half a row and 1.5 columns.
        if (Math.abs(dr) < 0.5f && Math.abs(dx) <= 1.5f) {
            int e = interaksiE;
            interaksiE = -1;
            if (dx != 0) hface = dx > 0 ? 1 : 3;
            multi.kirimEmote(e, interaksiTarget);
            return;
        }
        int arah;
        // Far sideways gaps are closed first; standing on the target steps toward the board
        // centre; otherwise moves by row.
        if (Math.abs(dx) > 1.5f) arah = dx > 0 ? 1 : 3;
        else if (Math.abs(dr) < 1.5f && Math.abs(dx) < 0.8f) arah = px < 7 ? 1 : 3;
        else arah = dr > 0 ? 2 : 0;
        // A rejected hop cancels the approach.
        if (!lompat(arah)) interaksiE = -1;
    }

    // ---- Kamera ----
    float gambarX() {
        // hop 1 gives the origin dariX, hop 0 the destination px.
        return px + (dariX - px) * hop;
    }

    float gambarRow() {
        return py + (dariY - py) * hop;
    }

    void kamera(float dt) {
        float fx = gambarX(), fr = gambarRow();
        if (multi.penonton) {
            Multi.Remote r = multi.fokus();
            if (r != null) { fx = r.px; fr = r.row; }
        }
        float half = W / 2f / cell;
        // half is half the screen width in columns; the clamp keeps the camera within the board's
        // width plus 0.3 each side.
        float tx = Math.max(half - 0.3f, Math.min(15.3f - half, fx + 0.5f));
        camX += (tx - camX) * Math.min(1f, dt * 6f);
        // The camera trails one row behind the player.
        camY += (fr - 1f - camY) * Math.min(1f, dt * 5f);
    }

    // ================================================================ GAMBAR: bantuan

    float dp(float v) {
        return v * density;
    }

    float sF(float row) {
        // Scale 1/(1 + 0.07 d) with d clamped at -6; 10 rows ahead gives about 0.59.
        return 1f / (1f + K_JAUH * Math.max(-6f, row - camY));
    }

    float yTopF(float row) {
        float d = Math.max(-6f, row - camY);
        // Row tops follow the integral of sF, so each row is about cell times its scale tall; the
        // camera row sits at 70% of screen height.
        return H * 0.70f - cell / K_JAUH * (float) Math.log(1f + K_JAUH * d);
    }

    float lx(float x) {
        return W / 2f + (x - camX) * cell;
    }

    int hash(int a, int b) {
        // A fixed mix of the two ints, used to pick per-cell mirroring that never flickers between
        // frames.
        int h = a * 0x27d4eb2d ^ b * 0x165667b1;
        h ^= h >>> 15; h *= 0x85ebca6b; h ^= h >>> 13;
        return h & 0x7fffffff;
    }

    void useShader(Shader s) {
        p.setShader(s);
        p.setAlpha(255);
    }

    /** Teks (diterjemahkan L.t) dengan bayangan, memakai tp. */
    void text(Canvas c, String s, float x, float y, float size, int color, Paint.Align align) {
        s = L.t(s);
        tp.setStyle(Paint.Style.FILL);
        tp.setShader(null);
        tp.setTextSize(size);
        tp.setTextAlign(align);
        tp.setColor(Color.BLACK);
        // Shadow keeps 45% of the text alpha, offset by 5% and 7% of the size.
        tp.setAlpha((int) (((color >>> 24) & 0xFF) * 0.45f));
        c.drawText(s, x + size * 0.05f, y + size * 0.07f, tp);
        tp.setColor(color);
        c.drawText(s, x, y, tp);
    }

    void popup(float x, int row, String s) {
        Munculan m = new Munculan();
        m.x = x; m.row = row; m.s = s; m.t0 = t;
        munculan.add(m);
        // At most 12 popups; the oldest is dropped first.
        if (munculan.size() > 12) munculan.remove(0);
    }

    /** Cincin efek (debu, cipratan, benturan); hanya tampil bila efek dinyalakan. */
    void efek(float x, int row, int warna) {
        Munculan m = new Munculan();
        m.x = x; m.row = row; m.warna = warna; m.t0 = t;
        efek.add(m);
        // At most 16 rings, oldest dropped first.
        if (efek.size() > 16) efek.remove(0);
    }

    /** Bayangan benda melayang; out[0] = ayunan y (px), out[1] = putaran (derajat). */
    void floatFx(Canvas c, float x, float y, int color, float[] out) {
        float bob = (float) Math.sin(t * 3 + x * 0.05) * cell * 0.06f;
        p.setColor(color);
        rf.set(x - cell * 0.26f, y + cell * 0.1f, x + cell * 0.26f, y + cell * 0.22f);
        c.drawOval(rf, p);
        out[0] = bob - cell * 0.12f;
        out[1] = (float) Math.sin(t * 2 + x * 0.03) * 8f;
    }

    /** Properti pemandangan, titik dasar di tengah bawah; cermin = dicerminkan. */
    void drawProp(Canvas c, String nama, float x, float y, float scale, boolean cermin) {
        Bitmap bm = prop.get(nama);
        if (bm == null) return;
        // Bitmaps are sized at 64 px per cell times scale.
        float w = cell * scale * bm.getWidth() / 64f, h = cell * scale * bm.getHeight() / 64f;
        c.save();
        // Mirroring flips around the base point, so the prop stays in its cell.
        if (cermin) c.scale(-1, 1, x, y);
        rf.set(x - w / 2, y - h, x + w / 2, y);
        spr.setAlpha(255);
        c.drawBitmap(bm, null, rf, spr);
        c.restore();
    }

    void ikonKunci(Canvas c, float x, float y, float size, boolean penuh) {
        int warna = penuh ? 0xFFFFC857 : 0x55FFFFFF;
        float r = size * 0.22f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.1f);
        p.setColor(penuh ? 0xFF8A5A00 : 0x33000000);
        c.drawCircle(x - size * 0.2f, y, r + size * 0.02f, p);
        p.setColor(warna);
        c.drawCircle(x - size * 0.2f, y, r, p);
        p.setStyle(Paint.Style.FILL);
        rf.set(x - size * 0.02f, y - size * 0.05f, x + size * 0.42f, y + size * 0.05f);
        c.drawRect(rf, p);
        rf.set(x + size * 0.24f, y, x + size * 0.32f, y + size * 0.18f);
        c.drawRect(rf, p);
        rf.set(x + size * 0.34f, y, x + size * 0.42f, y + size * 0.14f);
        c.drawRect(rf, p);
    }

    // ================================================================ GAMBAR: dunia

    void gambarLevel(Canvas c) {
        if (type == null) return;
        c.save();
        // Shake moves the canvas up to 8 dp times shake each way.
        if (ui.shakeOn && shake > 0) c.translate((acak.nextFloat() - 0.5f) * shake * dp(16), (acak.nextFloat() - 0.5f) * shake * dp(16));
        // Rows from 17 ahead to 5 behind the camera are drawn.
        int rJauh = (int) Math.ceil(camY + 17), rDekat = (int) Math.floor(camY - 5);
        p.setShader(null);
        p.setColor(level == 9 ? 0xFF141B3A : 0xFF9ED8F5);
        c.drawRect(0, 0, W, yTopF(rJauh) + 1, p);
        Multi.Remote[] rem = multi.active ? multi.urutan() : Multi.KOSONG;
        int ri = 0;
        int barisHero = Math.round(gambarRow());
        // Far rows first, so nearer rows cover farther ones; enemies, remote players and the hero
        // are drawn with their row for the same overlap.
        for (int r = rJauh; r >= rDekat; r--) {
            gambarBaris(c, r);
            for (Enemy e : enemies) if (Math.round(e.er) == r) gambarMusuh(c, e);
            while (ri < rem.length && rem[ri].stage >= r) multi.drawRemote(c, rem[ri++]);
            if (r == barisHero) gambarPahlawan(c);
        }
        while (ri < rem.length) multi.drawRemote(c, rem[ri++]);
        // Path arrows come after all rows so nothing covers them.
        for (Enemy e : enemies) if (e.nPath > 0 && (e.st == 1 || e.st == 3)) panahMusuh(c, e);
        senjata.gambarPeluru(c);
        if (ui.fxOn) for (Munculan m : efek) {
            float u = (float) (t - m.t0) / 0.5f, s = sF(m.row);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(3) * (1 - u));
            // Each ring widens over 0.5 s while its stroke thins and alpha falls from 220.
            p.setColor(m.warna & 0xFFFFFF | (int) (220 * (1 - u)) << 24);
            float ex = W / 2f + (m.x - camX) * cell * s, ey = yTopF(m.row) + cell * s * 0.9f;
            rf.set(ex - cell * s * (0.2f + u * 0.5f), ey - cell * s * (0.08f + u * 0.2f), ex + cell * s * (0.2f + u * 0.5f), ey + cell * s * (0.08f + u * 0.2f));
            c.drawOval(rf, p);
            p.setStyle(Paint.Style.FILL);
        }
        gambarObrolan(c, rem);
        for (Munculan m : munculan) {
            float u = (float) (t - m.t0), s = sF(m.row);
            // Popups stay opaque for 0.9 s, fade out by 1.4 s and rise 0.8 cell per second.
            int a = (int) (255 * Math.max(0, Math.min(1, (1.4f - u) * 2)));
            text(c, m.s, W / 2f + (m.x - camX) * cell * s, yTopF(m.row) - u * cell * 0.8f,
                    Math.max(dp(13), cell * s * 0.3f), (a << 24) | 0xFFFFFF, Paint.Align.CENTER);
        }
        // Level 9 is the night level: dark sky and a dark overlay.
        if (level == 9) { p.setColor(0x55000C2A); c.drawRect(0, 0, W, H, p); }
        c.restore();
        // Drawn after restore so the smoke is not shaken.
        senjata.gambarAsap(c);
    }

    void gambarBaris(Canvas c, int r) {
        // A row spans from its own top to the top of the row nearer the camera.
        float atas = yTopF(r), bawah = yTopF(r - 1), s = sF(r);
        if (bawah < 0 || atas > H) return;
        // Rows outside the map are drawn as grass.
        int ty = r >= 0 && r < N ? type[r] : 0;
        int warna = ty == 1 ? 0xFF5A606B : ty == 2 ? 0xFF3A8FD8 : ty == 3 ? 0xFF4E8F3A : (r & 1) == 0 ? 0xFF6CC04A : 0xFF62B543;
        float kiri = W / 2f + (0 - camX) * cell * s, kanan = W / 2f + (15 - camX) * cell * s;
        p.setShader(null);
        // Full width in the darker shade, then the 15-column board in the normal colour.
        p.setColor(gelap(warna));
        c.drawRect(0, atas, W, bawah + 1, p);
        p.setColor(warna);
        c.drawRect(kiri, atas, kanan, bawah + 1, p);
        if (r < 0 || r >= N) return;
        // Markings only between two adjacent road rows.
        if (ty == 1 && r + 1 < N && type[r + 1] == 1) {           // marka jalur
            p.setColor(0x99FFFFFF);
            for (int k = 0; k < 15; k += 2) c.drawRect(W / 2f + (k + 0.2f - camX) * cell * s, atas - dp(1), W / 2f + (k + 0.8f - camX) * cell * s, atas + dp(1), p);
        }
        c.save();
        // Scales row content by s about the screen centre with the origin at the row top, so
        // content below draws in unscaled cell units with lx.
        c.translate(W / 2f, atas);
        c.scale(s, s);
        c.translate(-W / 2f, 0);
        if (ty == 1 || ty == 2) gambarJalur(c, r);
        for (int k = 0; k < 15; k++) {
            int o = obs[r][k];
            if (o == 0) continue;
            float x = lx(k + 0.5f);
            if (o == TEMBOK) {
                p.setColor(0xFF7B5B3A); rf.set(lx(k), -cell * 0.6f, lx(k + 1), cell * 0.95f); c.drawRect(rf, p);
                p.setColor(0xFF5D4029); c.drawRect(lx(k), -cell * 0.6f, lx(k + 1), -cell * 0.45f, p);
            } else if (o == 5) {
                // Obstacle 5 is drawn as a rock; 1 to 4 use prop bitmaps.
                p.setColor(0xFF8A8F98); rf.set(x - cell * 0.36f, cell * 0.45f, x + cell * 0.36f, cell * 0.95f); c.drawOval(rf, p);
            } else drawProp(c, o == 1 ? "tree0" : o == 2 ? "bush0" : o == 3 ? "pine0" : "treebig0", x, cell * 0.95f, o == 4 ? 0.8f : 0.9f, (hash(r, k) & 1) == 1);
        }
        for (int i = 0; i < nBot; i++) {
            if (bot[i][2] != 1 || bot[i][1] != r) continue;
            float x = lx(bot[i][0] + 0.5f);
            floatFx(c, x, cell * 0.55f, 0x33000000, fx2);
            float y = cell * 0.55f + fx2[0];
            if (bot[i][3] == 0) {                                      // botol susu
                p.setColor(0xFFFAFAFA); rf.set(x - cell * 0.12f, y - cell * 0.22f, x + cell * 0.12f, y + cell * 0.16f); c.drawRoundRect(rf, cell * 0.06f, cell * 0.06f, p);
                p.setColor(0xFF42A5F5); c.drawRect(x - cell * 0.07f, y - cell * 0.3f, x + cell * 0.07f, y - cell * 0.2f, p);
            } else {                                                   // paha ayam
                p.setColor(0xFFB5651D); c.drawCircle(x - cell * 0.04f, y, cell * 0.16f, p);
                p.setColor(0xFFFFF3E0); c.drawRect(x + cell * 0.08f, y - cell * 0.03f, x + cell * 0.24f, y + cell * 0.03f, p);
            }
        }
        for (int k = 0; k < 3; k++) {
            if ((kunciAmbil & (1 << k)) != 0 || kunci[k][1] != r) continue;
            float x = lx(kunci[k][0] + 0.5f);
            floatFx(c, x, cell * 0.55f, 0x55FFC857, fx2);
            ikonKunci(c, x - cell * 0.05f, cell * 0.45f + fx2[0], cell * 0.6f, true);
        }
        if (r == N - 1) gambarGerbang(c);
        senjata.gambarDunia(c, r);
        c.restore();
    }

    static int gelap(int w) {
        // Each channel times 3/4 with alpha forced opaque; 0xFF6CC04A becomes 0xFF519037.
        return 0xFF000000 | ((w >> 16 & 0xFF) * 3 / 4) << 16 | ((w >> 8 & 0xFF) * 3 / 4) << 8 | (w & 0xFF) * 3 / 4;
    }

    void gambarJalur(Canvas c, int r) {
        Jalur j = jalur[r];
        if (j == null) return;
        for (float[] b : j.benda) {
            float x = posisi(j, b), x0 = lx(x), x1 = lx(x + b[1]);
            int jenis = (int) b[2];
            if (jenis == KAYU) {
                p.setColor(0xFF8D5A2B); rf.set(x0, cell * 0.3f, x1, cell * 0.85f); c.drawRoundRect(rf, cell * 0.25f, cell * 0.25f, p);
                p.setColor(0xFFA9743E); c.drawRect(x0 + cell * 0.2f, cell * 0.45f, x1 - cell * 0.2f, cell * 0.5f, p);
            } else if (jenis == KURA) {
                int sl = selam(b);
                // Submerged turtles are not drawn.
                if (sl == 2) continue;
                p.setColor(sl == 1 ? 0x8826A69A : 0xFF2E7D32);
                for (int k = 0; k < (int) b[1]; k++) c.drawCircle(lx(x + k + 0.5f), cell * 0.58f, cell * 0.36f, p);
            } else {
                // Windshield and headlights are placed from the front end; rf.sort orders the
                // rectangle when dir is negative.
                float f = j.dir > 0 ? x1 : x0;                           // ujung depan
                p.setColor(WARNA_MOBIL[jenis]); rf.set(x0, cell * 0.22f, x1, cell * 0.88f); c.drawRoundRect(rf, cell * 0.15f, cell * 0.15f, p);
                p.setColor(0xCC9FD3F0); rf.set(f - j.dir * cell * 0.5f, cell * 0.32f, f - j.dir * cell * 0.25f, cell * 0.78f); rf.sort(); c.drawRect(rf, p);
                p.setColor(0xFFFFF59D); c.drawCircle(f, cell * 0.35f, cell * 0.06f, p); c.drawCircle(f, cell * 0.75f, cell * 0.06f, p);
            }
        }
    }

    void gambarGerbang(Canvas c) {
        // buka runs 0 closed to 1 open, following gerbangT/1.5 in phase 2.
        float x0 = lx(GERBANG_KIRI), x1 = lx(GERBANG_KANAN + 1), buka = gerbangFase == 2 ? gerbangT / 1.5f : pintuBuka ? 1f : 0f;
        float tengah = (x0 + x1) / 2, lebar = (x1 - x0) / 2 * (1 - buka);
        p.setColor(0xFF3E2723); c.drawRect(x0 - cell * 0.15f, -cell * 0.9f, x1 + cell * 0.15f, -cell * 0.6f, p);
        p.setColor(0xFFB07A2F);
        c.drawRect(x0, -cell * 0.6f, x0 + lebar, cell * 0.95f, p);
        c.drawRect(x1 - lebar, -cell * 0.6f, x1, cell * 0.95f, p);
        for (int k = 0; k < 3; k++) {
            float kx = x0 + (x1 - x0) * (0.2f + k * 0.3f);
            // Key icons fill as keys are fitted and vanish once fully open.
            if (buka < 1) ikonKunci(c, kx - cell * 0.12f, cell * 0.1f, cell * 0.55f, k < kunciMasuk || pintuBuka);
        }
        text(c, pintuBuka ? "TERBUKA" : "GERBANG", tengah, -cell * 0.66f, cell * 0.26f, 0xFFFFE082, Paint.Align.CENTER);
    }

    void gambarMusuh(Canvas c, Enemy e) {
        float s = sF(e.er), sx = W / 2f + (e.x + 0.5f - camX) * cell * s, kaki = yTopF(e.er) + cell * s * 0.55f;
        // Size grows 25% at full lunge, with the body pushed 0.3 cell toward a sideways facing.
        float uk = cell * s * (e.boss ? 0.55f : 0.36f) * (1 + e.lunge * 0.25f);
        float maju = e.lunge * cell * s * 0.3f * (e.face == 1 ? 1 : e.face == 3 ? -1 : 0);
        p.setColor(0x33000000); rf.set(sx - uk, kaki - uk * 0.2f, sx + uk, kaki + uk * 0.25f); c.drawOval(rf, p);
        p.setColor(e.boss ? 0xFF7B1FA2 : 0xFFC62828);
        c.drawCircle(sx + maju, kaki - uk, uk, p);
        p.setColor(Color.WHITE);
        c.drawCircle(sx + maju - uk * 0.35f, kaki - uk * 1.2f, uk * 0.22f, p);
        c.drawCircle(sx + maju + uk * 0.35f, kaki - uk * 1.2f, uk * 0.22f, p);
        if (e.st == 1) text(c, "!", sx, kaki - uk * 2.4f, uk * 1.3f, 0xFFFFEB3B, Paint.Align.CENTER);
    }

    /** Panah bernomor 1-3: langkah berikutnya; ungu untuk bos. */
    void panahMusuh(Canvas c, Enemy e) {
        int warna = e.boss ? 0xFFAB47BC : 0xFFE53935;
        float ax = e.x, ar = e.er;
        p.setStrokeWidth(dp(4));
        for (int k = 0; k < e.nPath && k < 3; k++) {
            float bx = e.pc[k], br = e.pr[k];
            // Each arrow starts where the previous one ended, the first at the enemy's displayed
            // position.
            float x1 = W / 2f + (ax + 0.5f - camX) * cell * sF(ar), y1 = yTopF(ar) + cell * sF(ar) * 0.55f;
            float x2 = W / 2f + (bx + 0.5f - camX) * cell * sF(br), y2 = yTopF(br) + cell * sF(br) * 0.55f;
            p.setColor(warna);
            c.drawLine(x1, y1, x2, y2, p);
            // Arrowhead lines sit 0.5 rad either side of the line's angle.
            float sd = (float) Math.atan2(y2 - y1, x2 - x1), uj = dp(10);
            path.reset();
            path.moveTo(x2, y2);
            path.lineTo(x2 - uj * (float) Math.cos(sd - 0.5), y2 - uj * (float) Math.sin(sd - 0.5));
            path.lineTo(x2 - uj * (float) Math.cos(sd + 0.5), y2 - uj * (float) Math.sin(sd + 0.5));
            path.close();
            c.drawPath(path, p);
            c.drawCircle((x1 + x2) / 2, (y1 + y2) / 2, dp(9), p);
            text(c, String.valueOf(k + 1), (x1 + x2) / 2, (y1 + y2) / 2 + dp(4), dp(12), Color.WHITE, Paint.Align.CENTER);
            ax = bx; ar = br;
        }
    }

    void gambarPahlawan(Canvas c) {
        // Nothing is drawn while spectating, carried, or outside states 1 and 2.
        if (multi.penonton || digendongOleh.length() > 0 || (state != 1 && state != 2)) return;
        float row = gambarRow(), s = sF(row);
        float sx = W / 2f + (gambarX() + 0.5f - camX) * cell * s, kaki = yTopF(row) + cell * s * 0.55f;
        // Hop arc peaks at 0.32 cell; stun height adds half its value.
        float hopY = (hop > 0 ? (float) Math.sin((1f - hop) * Math.PI) * 0.32f : 0f) + stunH * 0.5f;
        float badanY = kaki - hopY * cell * s;
        // Saved for the long-press hit test in cekTekanLama.
        heroSx = sx; heroSy = badanY - cell * s * 0.4f;
        boolean online = multi.active;
        if (online) {
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2f, cell * s * 0.05f));
            p.setColor(multi.warnaOf(multi.myName));
            rf.set(sx - cell * s * 0.36f, kaki + cell * s * 0.30f, sx + cell * s * 0.36f, kaki + cell * s * 0.48f);
            c.drawOval(rf, p);
            p.setStyle(Paint.Style.FILL);
        }
        float[] em = myEmote >= 0 ? Multi.gerak(myEmote, (float) (t - emoteT), emoteArah) : null;
        boolean skin3d = model3d[skinSel] != null;
        c.save();
        c.translate(sx + (em != null ? em[0] * cell * s : 0), badanY - (em != null ? em[1] * cell * s : 0));
        // Emote squash and tilt apply only to sprites; 3D emotes come from the Rangka pose.
        c.scale(s * (em != null && !skin3d ? em[3] : 1f), s * (em != null && !skin3d ? em[4] : 1f));
        if (em != null && !skin3d) c.rotate(em[2], 0, cell * 0.4f);
        // A dying hero is drawn at 55% alpha.
        drawHeroBody(c, false, state == 2 ? 0.55f : 1f, 1f, 1f);
        c.restore();
        if (online) multi.labelNama(c, multi.myName, multi.warnaOf(multi.myName), sx, badanY - cell * s * 1.0f, s);
        if (tidur()) {
            if (skin3d && k3Sendiri.ada) drawSleepFx3(c, k3Sendiri, sx, badanY, s);
            else drawSleepFx(c, sx, badanY, s, hface);
        }
        if (myEmote >= 0) drawEmoteBubble(c, myEmote, sx, badanY - cell * s * 1.6f, cell * s, (float) (t - emoteT));
    }

    /** Gelembung obrolan di atas pemain lain yang baru mengirim pesan. */
    void gambarObrolan(Canvas c, Multi.Remote[] rem) {
        long now = System.currentTimeMillis();
        for (Multi.Remote r : rem) {
            if (r.chat.length() == 0 || now - r.chatMs > 5000 || Float.isNaN(r.cx)) continue;
            String s = r.chat.length() > 28 ? r.chat.substring(0, 27) + "…" : r.chat;
            tp.setTextSize(dp(13)); tp.setTextAlign(Paint.Align.CENTER); tp.setStyle(Paint.Style.FILL); tp.setShader(null);
            float w = tp.measureText(s) + dp(16), y = r.sy - cell * r.sc * 1.9f;
            p.setColor(0xF2FFFFFF);
            rf.set(r.sx - w / 2, y - dp(22), r.sx + w / 2, y + dp(6));
            c.drawRoundRect(rf, dp(10), dp(10), p);
            tp.setColor(0xFF1B2A41);
            c.drawText(s, r.sx, y - dp(3), tp);
        }
    }

    // ================================================================ GAMBAR: tokoh

    /** Pahlawan lokal di titik asal kanvas, dari cell/hface/hop/state/skinSel. */
    void drawHeroBody(Canvas c, boolean cermin, float alpha, float sx, float sy) {
        boolean main = state == 1 || state == 2;
        int arah = hface == 0 ? 0 : hface == 2 ? 2 : 1, frame;
        boolean tdr = main && tidur() && hop <= 0 && myEmote < 0;
        // 22 frames per direction row: 0 to 11 idle over 2.4 s, 12 to 21 hop by progress; 70/71
        // are death/faint; sleep alternates 82/83 or 97/98.
        if (main && state == 2) frame = deadKind == 0 || deadKind == 3 ? 70 : 71;
        else if (main && stun > 0) frame = 71;
        else if (hop > 0) frame = arah * 22 + 12 + Math.min(9, (int) ((1f - hop) * 10));
        else if (tdr && arah != 2) frame = (arah == 0 ? 72 : 87) + 10 + ((int) (t * 0.7) & 1);
        else frame = arah * 22 + Math.min(11, (int) (t % 2.4 / 2.4 * 12));
        // Clearing k3 makes gambar3D use k3Sendiri; the old value is restored at the end.
        K3 oK = k3;
        k3 = null;
        k3x = px; k3z = py; k3y = hop > 0 ? (float) Math.sin((1f - hop) * Math.PI) * 0.32f : 0f;
        c3Emote = main && myEmote >= 0 ? myEmote : -1; c3T = (float) (t - emoteT); c3Arah = emoteArah;
        c3U = hop > 0 ? 1f - hop : -1f; c3Tidur = tdr; c3Pusing = main && stun > 0 && state == 1;
        c3Hadap = yawDariHface(hface);
        Multi.Remote dibawa = main && multi.active ? multi.dibawaRemote(multi.myName) : null;
        if (dibawa != null && dibawa.k3 == null) dibawa.k3 = new K3();
        float fase = hop > 0 ? 1f - hop : -1f;
        // Facing 0 draws the carried player first, behind the carrier; other facings draw it
        // after, in front.
        if (dibawa != null && hface == 0) drawDibawa(c, dibawa.skin, dibawa.k3, hface, fase, px, py);
        if (dibawa != null) { c3Gendong = 1; c3GU = fase; }
        drawSpriteFrame(c, frame, hface == 3 ^ cermin, alpha, sx, sy);
        // Resets the shared context so later characters do not inherit the hero's pose flags.
        c3Gendong = 0; c3Emote = -1; c3U = -1f; c3Tidur = false; c3Pusing = false;
        if (dibawa != null && hface != 0) drawDibawa(c, dibawa.skin, dibawa.k3, hface, fase, px, py);
        k3 = oK;
    }

    /** Frame lembar sprite (penomoran Rangka.dariFrame) di titik asal; skin = skinSel. */
    void drawSpriteFrame(Canvas c, int frame, boolean mirror, float alpha, float sx, float sy) {
        int skin = skinSel;
        Model3D m = skin >= 0 && skin < Profil.JML_SKIN ? model3d[skin] : null;
        spr.setAlpha((int) (255 * Math.max(0, Math.min(1, alpha))));
        if (m != null) {
            gambar3D(c, m, frame, mirror, sx, sy);
        } else {
            Bitmap bm = skin >= 0 && skin < Profil.JML_SKIN && skinBm[skin] != null ? skinBm[skin] : nl;
            if (bm == null) return;
            // Sheets are 160 px cells; an out-of-range frame shows frame 0. A 3520 px wide sheet
            // has 22 columns, so frame 34 is column 12, row 1.
            int kol = Math.max(1, bm.getWidth() / 160), brs = Math.max(1, bm.getHeight() / 160);
            int f = frame >= 0 && frame < kol * brs ? frame : 0;
            int uw = Math.min(160, bm.getWidth()), uh = Math.min(160, bm.getHeight());
            sr.set(f % kol * uw, f / kol * uh, f % kol * uw + uw, f / kol * uh + uh);
            float w = cell * 1.1f;
            c.save();
            // A negative x scale mirrors the frame.
            c.scale(mirror ? -sx : sx, sy);
            rf.set(-w / 2, cell * 0.45f - w, w / 2, cell * 0.45f);
            c.drawBitmap(bm, sr, rf, spr);
            c.restore();
        }
        spr.setAlpha(255);
    }

    void gambar3D(Canvas c, Model3D m, int frame, boolean mirror, float sx, float sy) {
        // The local player's sleep time comes from langkahPemain; other characters track their
        // sleep start here.
        K3 k = k3 != null ? k3 : k3Sendiri;
        if (k != k3Sendiri) {
            if (c3Tidur) { if (k.tidurMulai < 0) k.tidurMulai = t; k.tidurS = (float) (t - k.tidurMulai); }
            else { k.tidurMulai = -1; k.tidurS = 0; }
        }
        Rangka.Pose ps;
        // Pose priority: carried, emote, sleep, dizzy, then the frame's pose.
        if (dibawaPose) ps = Rangka.digendong((float) t, c3GU, 1);
        else if (c3Emote >= 0) ps = Rangka.emote(c3Emote, c3T, c3Arah);
        else if (c3Tidur) ps = Rangka.tidurAnim(k.tidurS, (float) t);
        else if (c3Pusing) ps = Rangka.pusing((float) t);
        else ps = Rangka.dariFrame(frame, mirror, (float) t, c3U);
        if (c3Gendong == 1) ps = Rangka.pembawa(ps, (float) t, c3GU);
        // Yaw is smoothed per character; while asleep it follows the facing instead.
        ps.yaw = Rangka.haluskan(k.arah, c3Tidur ? c3Hadap : ps.yaw, t);
        k.fis.langkah(t, k3x, k3y, -k3z, ps.yaw);
        float unit = cell * 0.5f;
        m.gambar(ps, k.fis, 1f, unit, k.has);
        Model3D.Hasil h = k.has;
        // The bitmap is reused unless the rendered size changes.
        if (k.bm == null || k.bm.getWidth() != h.w || k.bm.getHeight() != h.h) k.bm = Bitmap.createBitmap(h.w, h.h, Bitmap.Config.ARGB_8888);
        k.bm.setPixels(h.px, 0, h.w, 0, 0, h.w, h.h);
        float kaki = cell * 0.45f, skala = unit / h.ppu;
        // Places the render so the model's foot line falls 0.45 cell below the origin.
        float kiri = h.x0 * unit, atas = kaki - (h.y1 - Model3D.KAKI) * unit;
        k.mulutX = h.mulutX * unit;
        k.mulutY = kaki - (h.mulutY - Model3D.KAKI) * unit;
        k.ada = true;
        c.save();
        c.scale(sx, sy);
        rf.set(kiri, atas, kiri + h.w * skala, atas + h.h * skala);
        c.drawBitmap(k.bm, null, rf, spr);
        c.restore();
    }

    /** Pemain yang digendong, digambar di atas penggendong (kanvas sudah di badan penggendong). */
    void drawDibawa(Canvas c, int skin, K3 k, int face, float fase, float x, float row) {
        // drawSpriteFrame and gambar3D read these shared fields, so all are saved, replaced for
        // the carried player and restored afterwards.
        int oS = skinSel, oE = c3Emote, oG = c3Gendong; K3 oK = k3;
        float oU = c3U, oGU = c3GU, oX = k3x, oY = k3y, oZ = k3z;
        boolean oT = c3Tidur, oP = c3Pusing;
        skinSel = skin; k3 = k; dibawaPose = true; c3GU = fase; c3Emote = -1; c3Gendong = 0;
        c3U = -1f; c3Tidur = false; c3Pusing = false; k3x = x; k3z = row; k3y = 0.6f;
        c.save();
        // The carried player sits 0.62 cell higher at 80% size.
        c.translate(0, -cell * 0.62f);
        c.scale(0.8f, 0.8f);
        int arah = face == 0 ? 0 : face == 2 ? 2 : 1;
        drawSpriteFrame(c, arah * 22, face == 3, 1f, 1f, 1f);
        c.restore();
        skinSel = oS; k3 = oK; dibawaPose = false; c3GU = oGU; c3Emote = oE; c3Gendong = oG;
        c3U = oU; c3Tidur = oT; c3Pusing = oP; k3x = oX; k3y = oY; k3z = oZ;
    }

    /** "Zzz" di atas kepala tokoh yang tidur (koordinat layar). */
    void drawSleepFx(Canvas c, float x, float y, float scale, int face) {
        float arah = face == 3 ? -1 : 1;
        for (int i = 0; i < 3; i++) {
            // Three z's a third of a cycle apart; one cycle lasts about 1.67 s.
            float f = (float) ((t * 0.6 + i / 3.0) % 1.0);
            int a = (int) (255 * (1 - f));
            text(c, "z", x + arah * cell * scale * (0.25f + f * 0.3f), y - cell * scale * (0.8f + f * 0.6f),
                    cell * scale * (0.2f + f * 0.15f), (a << 24) | 0xFFFFFF, Paint.Align.CENTER);
        }
    }

    void drawSleepFx3(Canvas c, K3 k, float x, float y, float scale) {
        // The z's drift to the side the mouth faces.
        drawSleepFx(c, x + k.mulutX * scale, y + (k.mulutY + cell * 0.55f) * scale, scale, k.mulutX < 0 ? 3 : 1);
    }

    void drawEmoteBubble(Canvas c, int emote, float x, float y, float size, float tt) {
        if (emote < 0 || emote >= Multi.IKON_EMOTE.length) return;
        // The bubble pops in over 0.15 s and fades during its last 0.3 s.
        float muncul = Math.min(1f, tt / 0.15f), sisa = (float) (Multi.durasi(emote) - tt);
        int a = (int) (255 * Math.max(0, Math.min(1, sisa / 0.3f)));
        float r = size * 0.36f * muncul;
        p.setColor((a * 0xF2 / 255) << 24 | 0xFFFFFF);
        c.drawCircle(x, y, r, p);
        path.reset(); path.moveTo(x - r * 0.3f, y + r * 0.8f); path.lineTo(x + r * 0.3f, y + r * 0.8f); path.lineTo(x, y + r * 1.4f); path.close();
        c.drawPath(path, p);
        text(c, Multi.IKON_EMOTE[emote], x, y + r * 0.36f, r * 1.05f, (a << 24) | 0xFFFFFF, Paint.Align.CENTER);
    }

    // ================================================================ SUARA

    void suara() {
        boolean diLevel = ui.screen == GameUi.GAME && (state == 1 || state == 2) && type != null && !ui.paused;
        if (!diLevel) { hentikanSuara(); return; }
        if (musik < 0) musik = sfx.loop("lagu", 0.25f);
        float vMobil = 0, vBesar = 0, vMotor = 0;
        // Only road rows from one behind to two ahead of the player are heard.
        for (int r = Math.max(0, py - 1); r <= Math.min(N - 1, py + 2); r++) {
            if (type[r] != 1) continue;
            Jalur j = jalur[r];
            for (float[] b : j.benda) {
                // Loudness falls linearly with distance plus 1.5 per row, reaching 0 at 6, capped
                // at 0.5; distance 3 gives 0.25.
                float x = posisi(j, b), d = Math.abs(x + b[1] / 2 - (px + 0.5f)) + Math.abs(r - py) * 1.5f;
                float v = Math.max(0, 1 - d / 6f) * 0.5f;
                int jenis = (int) b[2];
                // Kind 9 is the motorbike and 7/8 the big vehicles; the rest share the car loop.
                if (jenis == 9) vMotor = Math.max(vMotor, v);
                else if (jenis == 7 || jenis == 8) vBesar = Math.max(vBesar, v);
                else vMobil = Math.max(vMobil, v);
                float depan = j.dir > 0 ? x + b[1] : x;
                // Honks when an approaching vehicle's front is within 2.5 columns on this row or
                // the next, with a cooldown key per row.
                if ((r == py || r == py + 1) && state == 1 && (depan - (px + 0.5f)) * -j.dir > 0 && Math.abs(depan - (px + 0.5f)) < 2.5f)
                    sfx.playCd("honk" + r, "honk_" + MOBIL[jenis], 0.5f, 1f, 2500);
            }
        }
        mesinMobil = mesin(mesinMobil, "eng_car", vMobil);
        mesinBesar = mesin(mesinBesar, "eng_big", vBesar);
        mesinMotor = mesin(mesinMotor, "eng_moto", vMotor);
    }

    int mesin(int id, String nama, float v) {
        // A loop starts only once its volume passes 0.02 and then keeps running, its volume set
        // every frame.
        if (id < 0 && v > 0.02f) id = sfx.loop(nama, v);
        if (id >= 0) sfx.volume(id, v);
        return id;
    }

    void hentikanSuara() {
        if (musik >= 0) sfx.stop(musik);
        if (mesinMobil >= 0) sfx.stop(mesinMobil);
        if (mesinBesar >= 0) sfx.stop(mesinBesar);
        if (mesinMotor >= 0) sfx.stop(mesinMotor);
        // Cleared ids let suara start fresh loops next time.
        musik = mesinMobil = mesinBesar = mesinMotor = -1;
    }
}
