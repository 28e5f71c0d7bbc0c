package id.elrenix.neiloong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

// Layar-layar non-gameplay. Berbagi status dengan GameView.
public class GameUi {

    /** Tombol di layar non-gameplay. */
    static class Btn {
        final RectF r = new RectF();
        String label;
        String id;
        boolean enabled = true;
    }

    double sT;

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
    int page;

    boolean paused, menuAktif;
    float menuCx, menuCy;
    double menuT0;
    String menuTarget;

    int tab;
    static final String VERSI = "v3.25.1";

    static final int[][] STYLE = {
        {0xFFFFC857},
        {0xEB141C2E},
        {0xEB141C2E},
        {0xEB141C2E},
        {0x99101725},
        {0xEB1C2535},
        {0xEB141C2E}};

    float dispScore;
    boolean logoSnd;

    // panel opsi
    boolean drawer;
    float drawerA;
    int kodeSaya; String namaSaya = "";
    volatile boolean updCek, perluUpdate; volatile Pembaruan.Info updInfo; volatile String updPesan = "";
    long updTerakhir; static final long JEDA_CEK_UPDATE = 30000L;

    // mode online ("Dunia")
    String accUser = "", accStatus = "";
    /**
     * 0 while checking, 1 verified, 2 signed out, 3 server unreachable with credentials kept.
     */
    volatile int authState = 2;
    volatile boolean accBusy;
    final ArrayList<Dunia.W> dunSaya = new ArrayList<>(), dunLain = new ArrayList<>();
    final HashMap<String, Integer> dunOnline = new HashMap<>();
    final HashMap<String, String> dunMain = new HashMap<>();
    volatile String dunStatus = "";
    static final long JEDA_SEGAR_DUNIA = 4000L;
    volatile boolean dunAuto, dunBusy;
    long dunTerakhir;
    long lobiSegarT;

    // profil dan papan skor
    final Set<String> profilDimuat = Collections.synchronizedSet(new HashSet<String>());
    String bio = ""; long bergabung;
    final ArrayList<Profil> papan = new ArrayList<>();
    volatile String papanStatus = ""; int papanHal;
    volatile boolean papanBusy, profilKotor; long papanT, profilT;

    float splashT, splashProg; double splashEnd = -1;
    volatile int pilihPos=-1;
    final HashMap<Integer,Bitmap> kepalaCache=new HashMap<>();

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

    int screen = SPLASH, back = HOME;
    boolean shakeOn = true, fxOn = true, sndOn = true;
    int cdLast = -1; double cdMulai = -99; int unlocked = 1, tamat=0; String skinBaru = ""; double skinBaruT = -99;
    String nick = "Pemain";
    final ArrayList<Btn> btns = new ArrayList<>();
    float downX, downY; Btn press; String lobiInfo = "";
    final GameView g;

    GameUi(GameView g) {
        this.g = g;
        // tanpa pilihan tersimpan, bahasa mengikuti perangkat
        String lang = g.sp.getString("lang", "");
        // A saved "lang" choice wins: English only when it is "en". With none saved, English
        // unless the device language is "in" or "id", since Java may report Indonesian under
        // either code.
        L.set(lang.length() > 0 ? lang.equals("en")
                : !Locale.getDefault().getLanguage().equals("in") && !Locale.getDefault().getLanguage().equals("id"));
        try { InputStream in = g.getContext().getAssets().open("logo_elrenix.webp"); logo = BitmapFactory.decodeStream(in); in.close(); }
        catch (Exception e) { logo = null; }
        // Stored progress is clamped, so at least one level is open and the finished count never
        // goes below zero.
        unlocked = Math.max(1, g.sp.getInt("unlocked", 1));
        tamat = Math.max(0, g.sp.getInt("tamat", 0));
        g.mySkin = GameView.normSkin(g.mySkin);
        // A saved skin that the finished-level count does not unlock falls back to skin 4.
        if (!GameView.terbuka(g.mySkin, tamat)) g.mySkin = 4;
        g.skinSel = g.mySkin;
        shakeOn = g.sp.getBoolean("shake", true);
        fxOn = g.sp.getBoolean("fx", true);
        sndOn = g.sp.getBoolean("snd", true);
        nick = g.sp.getString("nick", "Pemain");
        bio = g.sp.getString("bio", "");
        bergabung = g.sp.getLong("bergabung", 0);
        accUser = g.sp.getString("acc_user", "");
        // A signed-in account name replaces the local nickname.
        if (accUser.length() > 0) nick = accUser;
        // Must run before cekPembaruan, which compares the server code with kodeSaya. If reading
        // fails, kodeSaya stays 0 and any positive server code counts as newer.
        bacaVersiSaya();
        cekPembaruan();
        verifikasiAwal();
    }

    Bitmap logo;

    void bacaVersiSaya() {
        try {
            Context c = g.getContext();
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            kodeSaya = pi.versionCode;
            namaSaya = pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {}
    }

    void cekPembaruan() {
        // updCek stops a second check from starting while one runs. The worker clears it in
        // finally, so a failed check does not block later ones.
        if (updCek) return; updCek = true; updPesan = "Sedang menghubungi server..."; updTerakhir = System.currentTimeMillis();
        new Thread(new Runnable() { public void run() {
            try {
                Pembaruan.Info hasil = Pembaruan.ambil();
                // An update is offered only when the server code is strictly greater than the
                // installed versionCode and the URL passes urlAman. Otherwise perluUpdate is
                // cleared.
                if (hasil != null && hasil.kode > kodeSaya && Pembaruan.urlAman(hasil.url)) { updInfo = hasil; perluUpdate = true; updPesan = ""; }
                else { perluUpdate = false; updPesan = hasil == null ? "Belum ada pengumuman versi" : "Aplikasi sudah versi terbaru"; }
            } catch (Exception e) { updPesan = "Tidak bisa memeriksa pembaruan"; } finally { updCek = false; }
        } }, "cek-update").start();
    }

    void periksaUpdateDiGame() {
        // Rechecks at most once every 30 seconds of play. Once an update is known, the match is
        // left and the UPDATE screen is forced.
        if (System.currentTimeMillis() - updTerakhir > JEDA_CEK_UPDATE) cekPembaruan();
        if (perluUpdate) { g.multi.leave(true); drawer = false; paused = false; g.state = 0; go(UPDATE); }
    }

    void bukaUnduhan() {
        // The volatile field is read once into a local, so the check and the launch use the same
        // info. The URL is checked again right before opening.
        Pembaruan.Info info = updInfo; if (info == null || !Pembaruan.urlAman(info.url)) { updPesan = "Alamat unduhan tidak valid"; return; }
        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)); ((Activity) g.getContext()).startActivity(i); }
        catch (Exception e) { updPesan = "Tidak ada peramban untuk membuka tautan"; }
    }

    /**
     * HOME only for an account whose token has been verified (authState 1). Every other state goes
     * to AUTH.
     */
    void afterSplash() { go(accUser.length() > 0 && authState == 1 ? HOME : AUTH); }

    void verifikasiAwal() {
        final String u = accUser, tok = g.sp.getString("acc_tok", "");
        // Without both a saved name and a token there is nothing to verify, so it goes straight to
        // signed out.
        if (u.length() == 0 || tok.length() == 0) { accUser = ""; authState = 2; return; }
        authState = 0; accBusy = true; accStatus = "Sedang menghubungi server...";
        new Thread(new Runnable() { public void run() {
            int hasil = Akun.cek(u, tok);
            // Result 0 verified, 3 network failure with credentials kept. Any other result clears
            // the saved credentials, 1 meaning the account is gone.
            if (hasil == 0) { authState = 1; accStatus = ""; sinkronProfil(); refreshRooms(); }
            else if (hasil == 3) { authState = 3; accStatus = "Tidak bisa menghubungi server. Periksa internet Anda."; }
            else {
                authState = 2; accUser = ""; g.sp.edit().remove("acc_user").remove("acc_tok").apply();
                accStatus = hasil == 1 ? "Akun tidak ditemukan. Silakan daftar atau masuk lagi." : "Kata sandi akun berubah. Silakan masuk lagi.";
            }
            accBusy = false;
        } }, "akun-awal").start();
    }

    /**
     * Refreshes silently only after a first load that returned at least one world.
     */
    void refreshRooms() { refreshWorlds(dunTerakhir > 0 && dunSaya.size() + dunLain.size() > 0); }
    void refreshWorlds() { refreshWorlds(false); }

    void refreshWorlds(boolean senyap) {
        if (accUser.length() == 0 || dunBusy || dunAuto) return; dunTerakhir = System.currentTimeMillis();
        // A silent refresh uses dunAuto and leaves dunStatus alone. A visible one uses dunBusy.
        // Either flag blocks further refreshes.
        if (senyap) dunAuto = true; else { dunBusy = true; dunStatus = "Sedang menghubungi server..."; }
        new Thread(new Runnable() { public void run() {
            try {
                // daftar room diambil bersamaan dengan daftar dunia
                final List[] rmBox = new List[1]; final Exception[] galat = new Exception[1];
                Thread tRoom = new Thread(new Runnable() { public void run() {
                    try { rmBox[0] = Room.daftar(); } catch (Exception e) { galat[0] = e; }
                } }, "dunia-room");
                // Rooms load on their own thread while worlds load here. join() waits for the room
                // result before it is read.
                tRoom.start(); List<Dunia.W> daftar = Dunia.semua(); tRoom.join();
                // A room-list failure is rethrown so the whole refresh fails and the old lists
                // stay.
                if (galat[0] != null) throw galat[0];
                List<String[]> rv = rmBox[0];
                // This lock guards all four collections, and duniaKe reads under the same lock.
                synchronized (dunSaya) {
                    dunSaya.clear(); dunLain.clear(); dunOnline.clear(); dunMain.clear();
                    for (String[] kv : rv) {
                        // Room values split on "|": field 2 is the online count, field 3 "B" means
                        // cooperative, anything else "L". "a|b|3|B" gives 3 players, "B". A
                        // missing or bad count becomes 0.
                        String[] p = kv[1].split("\\|", 6); int n = 0;
                        try { n = p.length > 2 ? Integer.parseInt(p[2].trim()) : 0; } catch (Exception e) {}
                        dunOnline.put(kv[0], n); dunMain.put(kv[0], p.length > 3 && p[3].trim().equals("B") ? "B" : "L");
                    }
                    for (Dunia.W w : daftar) {
                        // Own worlds are always listed. Others only when they have a room entry.
                        if (w.pemilik.equals(accUser)) dunSaya.add(w); else if (dunOnline.containsKey(w.id)) dunLain.add(w);
                    }
                }
                if (!senyap) dunStatus = "";
            } catch (Exception e) { if (!senyap) dunStatus = "Gagal menghubungi server"; }
            finally { if (senyap) dunAuto = false; else dunBusy = false; }
        } }, "dunia-daftar").start();
    }

    void buatDunia(final String nama) {
        if (dunBusy) return;
        synchronized (dunSaya) {
            // Duplicate names are checked against the cached lists only.
            for (Dunia.W w : dunSaya) if (Dunia.samaNama(w.nama, nama)) { dunStatus = "Nama dunia \"" + Dunia.bersihNama(nama) + "\" sudah dipakai"; return; }
            for (Dunia.W w : dunLain) if (Dunia.samaNama(w.nama, nama)) { dunStatus = "Nama dunia \"" + Dunia.bersihNama(nama) + "\" sudah dipakai"; return; }
        }
        dunBusy = true; dunStatus = "Sedang menghubungi server...";
        new Thread(new Runnable() { public void run() {
            try {
                String id = Dunia.buat(accUser, nama);
                dunStatus = "Dunia dibuat (kode " + id + ")"; g.sfx.play("join", 0.8f);
            } catch (Exception e) { dunStatus = e.getMessage() != null ? e.getMessage() : "Gagal membuat dunia"; }
            finally { dunBusy = false; }
            // Runs after finally has cleared dunBusy; otherwise refreshWorlds would return at
            // once.
            refreshWorlds();
        } }, "dunia-buat").start();
    }

    // masuk ke dunia pemain lain yang paling sepi (kurang dari 8); yang seri dipilih acak
    void joinAcak() {
        if (accUser.length() == 0) return;
        Dunia.W w = null; boolean bersama = false;
        synchronized (dunSaya) {
            int paling = Integer.MAX_VALUE, kandidat = 0;
            for (Dunia.W dl : dunLain) { Integer on = dunOnline.get(dl.id); if (on == null || on >= 8) continue;
                // Skips worlds with no count or 8+ players. Ties use reservoir sampling: the k-th
                // tie replaces the pick with chance 1/k. With three worlds at 2 players, each is
                // chosen with chance 1/3.
                if (on < paling) { paling = on; w = dl; kandidat = 1; } else if (on == paling && new Random().nextInt(++kandidat) == 0) w = dl; }
            if (w != null) bersama = "B".equals(dunMain.get(w.id));
        }
        if (w == null) { dunStatus = "Belum ada dunia aktif dari pemain lain"; return; }
        g.multi.myName = accUser;g.multi.masukDunia(w.id,w.nama,bersama);
        go(LOBBY);
    }

    void hapusDunia(final Dunia.W w) {
        if (dunBusy) return; dunBusy = true; dunStatus = "Sedang menghubungi server...";
        new Thread(new Runnable() { public void run() {
            try { Dunia.hapus(accUser, w.id); dunStatus = "Dunia dihapus"; }
            catch (Exception e) { dunStatus = "Gagal menghapus dunia"; }
            finally { dunBusy = false; }
            refreshWorlds();
        } }, "dunia-hapus").start();
    }

    void muatProfil(final String nama) {
        // add() returns false while the same name is already loading. The name is removed on
        // failure so a later call can retry.
        if (nama == null || nama.length() == 0 || Profil.cache.containsKey(nama) || !profilDimuat.add(nama)) return;
        new Thread(new Runnable() { public void run() {
            try { Profil.ambil(nama); }
            catch (Exception e) { profilDimuat.remove(nama); }
        } }, "profil-muat").start();
    }
    Profil profilSaya() { Profil p = new Profil(); p.user=accUser; p.skin=g.mySkin; p.warna=g.myWarna; p.bio=bio;
        p.bergabung = bergabung <= 0 ? System.currentTimeMillis() : bergabung; p.skor=g.best; return p; }
    void sinkronProfil() {
        final String u = accUser; if (u.length()==0) return;
        new Thread(new Runnable(){public void run(){try{Profil p=Profil.ambil(u);
            // Results are dropped if the account changed during the request. With no profile on
            // the server, the local one is uploaded.
            if(p==null){ if(u.equals(accUser)){ if(bergabung==0) bergabung=System.currentTimeMillis(); simpanProfil(); } }
            else if(u.equals(accUser)){ int skin=GameView.normSkin(p.skin); g.mySkin=!g.skinAda(skin)||!g.skinTerbuka(skin)?4:skin; g.skinSel=g.mySkin; g.myWarna=p.warna; pilihPos=-1; bio=p.bio; bergabung=p.bergabung;
                // The best score only ever rises from the server copy.
                if(p.skor>g.best) g.best=p.skor; g.sp.edit().putInt("skin",g.mySkin).putInt("warna",g.myWarna).putString("bio",bio).putLong("bergabung",bergabung).putInt("best",g.best).apply(); }
        }catch(Exception e){}}},"profil-sinkron").start();
    }
    /**
     * Saved locally first. A failed upload only sets profilKotor.
     */
    void simpanProfil() { if (accUser.length()==0) return; if (bergabung==0) bergabung=System.currentTimeMillis(); g.sp.edit().putString("bio",bio).putLong("bergabung",bergabung).putInt("warna",g.myWarna).apply();
        final Profil pr = profilSaya(); profilT = System.currentTimeMillis();
        new Thread(new Runnable(){public void run(){try{Profil.simpan(pr);}catch(Exception e){profilKotor=true;}}},"profil-simpan").start(); }
    void bukaProfil() { drawer=false; go(PROFIL); }

    void refreshPapan() { refreshPapan(false); }
    void refreshPapan(boolean senyap) {
        if (papanBusy) return; papanBusy = true; papanT = System.currentTimeMillis(); if (!senyap) papanStatus="Sedang menghubungi server...";
        new Thread(new Runnable(){public void run(){try{final List<Profil> hasil=Profil.semua();
            final Profil saya=accUser.length()>0?profilSaya():null;
            synchronized(papan){papan.clear();papan.addAll(hasil);
                // Own entry keeps the higher of local and server score and is added if absent.
                // Order is score descending, then earlier join first.
                if(saya!=null){boolean ada=false;for(Profil p:papan){if(p.user.equals(saya.user)){if(saya.skor>p.skor)p.skor=saya.skor;ada=true;}}
                    if(!ada)papan.add(saya);Collections.sort(papan,new Comparator<Profil>(){public int compare(Profil a,Profil b){return a.skor!=b.skor?b.skor-a.skor:Long.compare(a.bergabung,b.bergabung);}});}}
            // Reflects the server list only, even when the own entry was added.
            papanStatus=hasil.isEmpty()?"Belum ada skor":"";
        }catch(Exception e){if(!senyap)papanStatus="Gagal menghubungi server";}finally{papanBusy=false;}
        }},"papan-muat").start();
    }
    /**
     * Refreshes silently when a previous load already filled the board.
     */
    void bukaPapan() { drawer=false; papanHal=0; go(PAPAN); refreshPapan(papanT>0&&!papan.isEmpty()); }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    Dunia.W duniaKe(ArrayList<Dunia.W> rv,int i){ synchronized(dunSaya){return i>=0&&i<rv.size()?rv.get(i):null;} }

    void konfirmasi(String judul, String pesan, Runnable aksi) {
        Tampil.konfirmasi((Activity) g.getContext(), judul, pesan, "HAPUS", aksi);
    }

    void chatDialog() { Tampil.chat((Activity) g.getContext(), g); }

    void keluarPaksa(String pesan) {
        // Clears game and pause state before returning to ONLINE. The world list refreshes
        // silently if it was loaded before.
        drawer = false; paused = false; g.state = 0; g.netGame = false; g.goalWait = false;
        accStatus = pesan; dunStatus = ""; go(ONLINE); refreshWorlds(dunTerakhir > 0); g.sfx.play("back", 0.8f);
    }

}
