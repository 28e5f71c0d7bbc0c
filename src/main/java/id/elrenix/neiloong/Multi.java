/*
 * Runs the multiplayer side of a GameView session: it keeps room and round state plus a
 * name-ordered map of remote players, turns incoming text lines from net into state changes, and
 * sends local position, score, emotes and, on the host, enemy state back out. poll() is meant to
 * run each frame to drain queued messages and fire repeat timers, while tick(dt) smooths remote
 * positions and sends rate-limited updates. The host drives the session with GO (round start,
 * resent with an id), N (next level), R (duel winner) and LB (back to lobby), and clients apply
 * these only when the sender is adminName. Clients align their time with the host through Y/Z ping
 * pairs. Emote motion curves, the carry pairing between players and the drawing of each remote
 * player, in the order given by urutan(), also live here.
 */
package id.elrenix.neiloong;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Multi {
    final GameView g;
    final Net net = new Net();

    // ---- Menu emote + gendong ----
    static final int ID_GENDONG = 14, ID_TURUN = 15;
    /**
     * Durations in the same seconds as the difference g.t - emoteT; the two dance emotes from
     * tari() run 8.0 s and every other emote 2.2 s.
     */
    static final double DURASI_EMOTE = 2.2, DURASI_TARI = 8.0;
    /**
     * Seconds added to g.t to get the start time of the next level, both in the N message the host
     * sends and in the fallback when N carries no time.
     */
    static final double JEDA_LEVEL = 1.8;
    /**
     * Seconds added to g.t to get a round's start time, giving every machine time to receive GO
     * before play begins.
     */
    static final double JEDA_MULAI = 3.0;
    /**
     * Index is the emote id; its length bounds the ids accepted by kirimEmote and terimaEmote, and
     * ids 14 and 15 match ID_GENDONG and ID_TURUN, which kirimEmote routes to carry actions
     * instead of sending them as emotes.
     */
    static final String[] NAMA_EMOTE = {
            "Lambai", "Joget", "Tawa", "Cinta", "Marah", "Terkejut", "Tos", "Peluk",
            "Colek", "Tantang", "Semangat", "Putar", "Salto", "Goyang", "Gendong", "Turunkan"
    };
    /**
     * Parallel to NAMA_EMOTE, one entry per emote id.
     */
    static final String[] IKON_EMOTE = {
            "\uD83D\uDC4B", "\uD83D\uDC83", "\uD83D\uDE02", "\u2764\uFE0F", "\uD83D\uDE20", "\uD83D\uDE2E",
            "\uD83D\uDE4C", "\uD83E\uDD17", "\uD83D\uDC49", "\u2694\uFE0F", "\uD83D\uDCAA", "\uD83C\uDF00",
            "\uD83E\uDD38", "\uD83D\uDD7A", "\uD83C\uDF92", "\u2B07\uFE0F"
    };
    // Emote untuk diri sendiri.
    static final int[] MENU_DIRI = {0, 1, 13, 11, 12, 2, 3, 4, 5};
    // Emote yang diarahkan ke pemain lain.
    static final int[] MENU_ORANG = {6, 7, 8, 9, 10, ID_GENDONG};
    // Balasan otomatis saat emote ditujukan ke saya. -1 = tanpa balasan.
    static final int[] REAKSI = {
            -1, -1, -1, -1, -1, -1, 6, 7, 5, 9, 2, -1, -1, -1, -1, -1
    };
    /**
     * The only menu entry offered while a carry is in progress.
     */
    static final int[] MENU_TURUN = {ID_TURUN};
    /**
     * ARGB player colours; every lookup clamps or wraps its index into this array's range.
     */
    static final int[] WARNA = {
            0xFFFF5C8A, 0xFF4FC3F7, 0xFFFFB300, 0xFF9CCC65, 0xFFBA68C8, 0xFFFF7043, 0xFF26C6DA, 0xFFEC407A
    };
    /**
     * Start-column offsets by position in urutNama, alternating around the centre: 1st player 0,
     * 2nd -1, 3rd 1, 4th -2 and so on; kolomAwal clamps the index, so the 9th and later players
     * all get -4.
     */
    static final int[] SLOT = {0, -1, 1, -2, 2, -3, 3, -4};
    /**
     * Shared empty result returned by urutan() when no remote player has been seen.
     */
    static final Remote[] KOSONG = new Remote[0];
    /**
     * Host: the last segment sent for each enemy index, so kirimMusuh can skip enemies that have
     * not changed; clearing it forces everything to be resent.
     */
    final HashMap<Integer, String> enemyLast = new HashMap<>();
    /**
     * Buffer reused by urutan() while the count of seen players stays the same.
     */
    private Remote[] urutArr = KOSONG;

    /**
     * Picks the length that decides when an emote ends and where gerak's closing fade begins.
     */
    static double durasi(int e) {
        return tari(e) ? DURASI_TARI : DURASI_EMOTE;
    }

    // ---- Gerak emote ----
    static float[] gerak(int e, float t) {
        // Overload for emotes with no partner: with arah 0, the lean and push terms of the partner
        // emotes work out to zero.
        return gerak(e, t, 0f);
    }

    /**
     * Returns {tx, ty, rot, sx, sy} for emote e at t seconds after it began: offsets in cell
     * units, rotation in degrees and scale factors, where ids without a case give the neutral
     * 0,0,0,1,1. hap fades everything back to neutral over the last 0.40 s; with the 2.2 s
     * duration, t = 2.0 gives hap = 0.2/0.4 = 0.5, so every offset is halved, and for t <= 1.8 hap
     * stays 1. naik = |sin(2πt)| peaks twice per second and drives the bouncing.
     */
    static float[] gerak(int e, float t, float arah) {
        float tx = 0, ty = 0, rot = 0, sx = 1f, sy = 1f;
        double dur = durasi(e);
        float hap = (float) Math.max(0, Math.min(1, (dur - t) / 0.40));
        float naik = (float) Math.abs(Math.sin(t * Math.PI * 2));
        switch (e) {
            case 0: // Lambai
                rot = (float) Math.sin(t * 10) * 12;
                ty = 0.03f;
                break;
            case 1: // Joget
                // Changes phase every 2 s through four phases, so an 8 s dance plays each once: t
                // in [0,2) is phase 0, [2,4) phase 1, [4,6) phase 2, [6,8) phase 3.
                switch ((int) (t / 2) % 4) {
                    case 0:
                        tx = (float) Math.sin(t * Math.PI * 2) * 0.1f;
                        ty = naik * 0.08f;
                        rot = (float) Math.sin(t * Math.PI * 2) * 12;
                        break;
                    case 1:
                        ty = naik * 0.26f;
                        sy = 1 + naik * 0.08f;
                        rot = (float) Math.sin(t * Math.PI * 4) * 6;
                        break;
                    case 2:
                        sx = (float) Math.cos(t * Math.PI * 2);
                        ty = naik * 0.14f;
                        // cos passes through zero, which would squash the sprite to nothing;
                        // keeping |sx| at 0.12 or more leaves a thin figure while still giving the
                        // mirrored-spin look.
                        if (Math.abs(sx) < 0.12f) sx = sx < 0 ? -0.12f : 0.12f;
                        break;
                    default:
                        ty = naik * 0.22f;
                        rot = (float) Math.sin(t * Math.PI * 2) * 18;
                        tx = (float) Math.sin(t * Math.PI) * 0.12f;
                        break;
                }
                break;
            case 2: { // Tawa
                float g = t * 20;
                sy = 1 + (float) Math.sin(g) * 0.08f;
                sx = 1 - (float) Math.sin(g) * 0.05f;
                ty = (float) Math.abs(Math.sin(t * 14)) * 0.05f;
                break;
            }
            case 3: // Cinta
                sx = sy = 1 + (float) Math.sin(t * 8) * 0.07f;
                break;
            case 4: // Marah
                tx = (float) Math.sin(t * 40) * 0.04f;
                rot = (float) Math.sin(t * 40) * 3;
                break;
            case 5: { // Terkejut
                // A single up-and-down arc over the first 0.45 s; after that sin(π) is zero, so
                // the figure rests for the rest of the emote.
                float s = (float) Math.sin(Math.min(1, t / 0.45) * Math.PI);
                ty = s * 0.4f;
                sy = 1 + s * 0.12f;
                break;
            }
            case 6: { // Tos
                // k ramps from 0 to 1 over 0.35 s, then the lean and tilt hold toward the partner
                // side given by arah; the hopping stops after 1.2 s.
                float k = Math.min(1, t / 0.35f);
                tx = 0.16f * arah * k;
                ty = t < 1.2f ? (float) Math.abs(Math.sin(t * 6)) * 0.3f : 0;
                rot = 9 * arah * k;
                break;
            }
            case 7: { // Peluk
                float k = Math.min(1, t / 0.5f);
                // Smoothstep: k*k*(3-2k) eases in and out, so k = 0.5 maps to 0.5 and k = 0.25 to
                // about 0.156.
                k = k * k * (3 - 2 * k);
                tx = 0.30f * arah * k;
                rot = arah * (9 * k + (float) Math.sin(t * 4.5f) * 2.5f);
                sx = 1 - 0.04f * k + (float) Math.sin(t * 7) * 0.06f * k;
                sy = 1 + 0.03f * k - (float) Math.sin(t * 7) * 0.06f * k * 0.6f;
                ty = k * 0.03f * (float) Math.abs(Math.sin(t * 2.2));
                break;
            }
            case 8: // Colek
                tx = 0.14f * arah * (float) Math.abs(Math.sin(t * 8));
                rot = 6 * arah * (float) Math.abs(Math.sin(t * 8));
                break;
            case 9: // Tantang
                rot = 7 * arah + (float) Math.sin(t * 12) * 5;
                tx = 0.06f * arah;
                sx = sy = 1.1f;
                break;
            case 10: // Semangat
                ty = (float) Math.abs(Math.sin(t * 10)) * 0.25f;
                sy = 1 + (float) Math.abs(Math.sin(t * 10)) * 0.1f;
                break;
            case 11: { // Putar
                // k*6π over 1.2 s covers three full cosine periods, which reads as three spins,
                // with one arc of rise across the whole spin.
                float k = Math.min(1, t / 1.2f);
                sx = (float) Math.cos(k * Math.PI * 6);
                if (Math.abs(sx) < 0.12f) sx = sx < 0 ? -0.12f : 0.12f;
                ty = (float) Math.sin(k * Math.PI) * 0.25f;
                break;
            }
            case 12: { // Salto
                float k = Math.min(1, t / 0.8f);
                ty = (float) Math.sin(k * Math.PI) * 0.6f;
                // Rotates through -360 degrees over 0.8 s while rising and falling 0.6 cell, then
                // holds at a full turn, which draws the same as upright.
                rot = -360 * k;
                break;
            }
            case 13: // Goyang
                tx = (float) Math.sin(t * 6) * 0.08f;
                rot = (float) Math.sin(t * 12) * 14;
                sy = 1 + (float) Math.abs(Math.sin(t * 12)) * 0.06f;
                ty = naik * 0.10f;
                break;
        }
        // Scales the offsets toward zero and the scales toward 1 by hap, so every emote, including
        // the dance phases, ends on the neutral pose.
        tx *= hap;
        ty *= hap;
        rot *= hap;
        sx = 1 + (sx - 1) * hap;
        sy = 1 + (sy - 1) * hap;
        return new float[]{tx, ty, rot, sx, sy};
    }

    /**
     * First visible, living player, not a spectator or carried, within half a row and 0.8
     * columns of (c, b).
     */
    Remote pemainDi(float c, int b) {
        for (Remote r : peers.values())
            if (r.seen && !r.penonton && (r.flags & 1) == 0 && r.dibawaOleh.length() <= 0
                    && Math.abs(r.trow - b) < 0.5f && Math.abs(r.tx - c) < 0.8f) return r;
        return null;
    }

    /** Kembali ke layar lobi; klien saat menerima "LB", host lewat kirimKeLobi(). */
    void keLobi() {
        // Resets round state but keeps the connection and peer list; a local spectator becomes a
        // normal player again and re-sends its info without the "-S" suffix.
        active = false;
        lobby = true;
        winner = null;
        nextSent = false;
        goRepeat = 0;
        goalSet.clear();
        roundNames.clear();
        urutNama.clear();
        enemyLast.clear();
        if (penonton) {
            penonton = false;
            penontonSeed = 0;
            net.ubahInfo(info());
        }
        // Semua gendongan dilepas.
        for (Remote r : peers.values()) {
            // Clears spectator flags and emotes on every remote too, so the lobby shows everyone
            // as a regular player.
            r.penonton = false;
            r.emote = -1;
            r.dibawaOleh = "";
        }
        // Resets the carry, goal and emote fields on the GameView, puts it back in state 0 and
        // closes every overlay before showing the lobby screen.
        g.digendongOleh = "";
        g.netGame = false;
        g.goalWait = false;
        g.myEmote = -1;
        g.state = 0;
        g.ui.menuAktif = false;
        g.ui.drawer = false;
        g.ui.paused = false;
        g.ui.go(GameUi.LOBBY);
    }

    void kirimKeLobi() {
        // Only the host may end a round; clients reach keLobi through the LB message instead.
        if (!host) return;
        net.send("LB");
        // poll() resends LB twice more at 700 ms intervals, and startRound zeroes lbRepeat so a
        // late LB cannot follow a new GO.
        lbRepeat = 2;
        // Milliseconds derived from System.nanoTime, the same time base poll() compares against.
        nextLbMs = System.nanoTime() / 1_000_000L + 700;
        keLobi(); // host ikut kembali ke lobi
    }

    /** Kirim emote ke pemain lain; pasangan "-" bila tanpa target. */
    void kirimEmote(int e, String pasangan) {
        // The carry ids are actions, not animations, so they are routed before the range check and
        // never sent as "M".
        if (e == ID_GENDONG) { mintaGendong(pasangan); return; }
        if (e == ID_TURUN) { turunkan(); return; }
        // Spectators cannot emote, and ids outside NAMA_EMOTE are dropped silently.
        if (e < 0 || e >= NAMA_EMOTE.length || penonton) return;
        net.send("M " + e + " " + (pasangan == null || pasangan.length() == 0 ? "-" : pasangan));
        g.mulaiEmote(e, pasangan);
    }

    /**
     * Returns the first seen remote whose dibawaOleh equals nama, that is, whoever nama is
     * carrying.
     */
    Remote dibawaRemote(String nama) {
        for (Remote r : peers.values())
            if (r.dibawaOleh.equals(nama) && r.seen) return r;
        return null;
    }

    /**
     * Returns myName when the local player is carried by nama, otherwise the remote nama carries,
     * or null.
     */
    String membawaSiapa(String nama) {
        if (g.digendongOleh.length() > 0 && g.digendongOleh.equals(nama)) return myName;
        Remote r = dibawaRemote(nama);
        return r == null ? null : r.name;
    }

    boolean terhubungGendong() {
        // True while the local player is carried or is carrying someone; mintaGendong refuses a
        // new carry in that case.
        return g.digendongOleh.length() > 0 || membawaSiapa(myName) != null;
    }

    /** Minta menggendong pemain yang berada di dekat kita. */
    void mintaGendong(String target) {
        // The target must be a seen, living, non-spectator peer, and the local player must be a
        // non-spectator in GameView state 1.
        Remote t = target == null ? null : peers.get(target);
        if (t == null || !t.seen || penonton || g.state != 1 || t.penonton
                || (t.flags & 1) != 0) return;
        // Refuses when either side is already part of a carry, either as carrier or as carried.
        if (terhubungGendong() || t.dibawaOleh.length() > 0 || membawaSiapa(target) != null) {
            say("Sedang menggendong atau digendong");
            return;
        }
        // The target must stand on exactly the same row (trow compared with g.py) and within 1.5
        // columns.
        float dx = Math.abs(t.tx - g.px);
        if (t.trow != g.py || dx > 1.5f) {
            say("Dekati " + target + " dulu");
            return;
        }
        // Only the request goes out here; the target applies it in its "H" handler via
        // dapatGendong, so the notice just says the carry is under way.
        net.send("H " + target);
        say("Menggendong " + target + "...");
    }

    void turunkan() {
        // Two roles: a carried player dismounts, or a carrier sets down its load; both are refused
        // unless the type of row g.py is 0.
        if (g.digendongOleh.length() > 0) {
            if (g.type[g.py] != 0) { say("Turun di rumput saja"); return; }
            // Sends HD naming the carrier, who clears its own link from the P messages that
            // follow; the local side leaves the carry right away.
            net.send("HD " + g.digendongOleh);
            g.turunDariGendong(false);
            return;
        }
        Remote r = dibawaRemote(myName);
        if (r == null) return;
        if (g.type[g.py] != 0) { say("Turunkan di rumput saja"); return; }
        net.send("HD " + r.name);
        // The carrier clears the link locally at once; the carried side drops it when its HD
        // handler sees a matching sender.
        r.dibawaOleh = "";
        say("Menurunkan " + r.name);
    }

    /** Arah (-1, 0, 1) dari pemain menuju pasangan emotenya. */
    float arahPasangan(Remote r, String tg) {
        if (tg == null || tg.equals("-")) return 0f;
        float px = tg.equals(myName) ? g.px
                : (peers.get(tg) != null ? peers.get(tg).tx : r.tx);
        if (px > r.tx) return 1f;
        if (px < r.tx) return -1f;
        return 0f;
    }

    /** Terima emote dari pemain lain: "M <emote> <target> [r]". */
    void terimaEmote(String d, String[] p) {
        // p[0] is "M", p[1] the emote id, p[2] the target name ("-" when missing) and p[3] "r"
        // when the emote is itself an automatic reply.
        Remote r = peers.get(d);
        if (r == null || p.length < 2) return;
        int e = bacaAngka(p[1]);
        if (e < 0 || e >= NAMA_EMOTE.length) return;
        String tg = p.length > 2 ? p[2] : "-";
        boolean balas = p.length > 3 && p[3].equals("r");
        // Stamps the start with g.t so drawRemote can measure elapsed time against durasi() and
        // feed it to gerak.
        r.emote = e;
        r.emoteT = g.t;
        r.emoteArah = arahPasangan(r, tg);
        g.sfx.play("chat", 0.5f, 1.4f);
        // Emote yang ditujukan ke saya dibalas otomatis. Balasan ("r") tak
        // dibalas lagi — cukup satu pantulan.
        if (tg.equals(myName) && !penonton && !balas) {
            // Reply table: receiving Tos (6) answers 6, Peluk (7) answers 7, Colek (8) answers 5,
            // Tantang (9) answers 9 and Semangat (10) answers 2; the reply carries "r" so the
            // other side never answers it again.
            int rx = REAKSI[e];
            if (rx >= 0) {
                net.send("M " + rx + " " + d + " r");
                g.mulaiEmote(rx, d);
            }
        }
    }

    // ---- State ----
    boolean host, active, lobby, kicked;
    /** Masuk sebagai penonton: tidak ikut bermain, hanya melihat. */
    boolean penonton;
    /**
     * Seed of the round a spectator joined through cekPenonton; a GO with the same seed is ignored
     * so that round is not restarted.
     */
    int penontonSeed;
    /**
     * Name of the player the spectator camera follows; fokus() replaces it when that player is
     * gone.
     */
    String fokusNama = "";
    String kickReason = "";
    /**
     * Sent in GO and MODE messages and used to choose between the shared-goal flow and the
     * first-to-goal flow.
     */
    int mode;                 // 0 tim, 1 duel
    /**
     * Seed of the current round, published by the host in its status string.
     */
    int rondeSeed;
    /**
     * adminName is the host's name, and only messages from that sender are applied as round
     * commands on clients.
     */
    String roomCode = "", worldName = "", myName = "Pemain", adminName = "";
    /**
     * Insertion order sets the search order in pemainDi, fokus, gantiFokus and nearestAlive.
     */
    final LinkedHashMap<String, Remote> peers = new LinkedHashMap<>();
    /**
     * noticeT starts at -99 so no notice counts as recent before say() is first called.
     */
    String notice = ""; double noticeT = -99;
    String winner = null;     // duel: pemenang level ini / null
    /**
     * goalSet holds the names that reached the goal this level; roundNames holds everyone taking
     * part in the round, including the local player.
     */
    final Set<String> goalSet = new HashSet<>(), roundNames = new HashSet<>();
    final ArrayList<String> urutNama = new ArrayList<>(); // urutan tetap pemain
    boolean nextSent;         // level berikut sudah dikirim
    /**
     * Value of g.t when the duel winner was recorded; tick moves to the next level 2.6 later.
     */
    double winAt;
    /**
     * lastY is the millisecond time of the last Y ping, ySeq its tag counter, and yNano maps each
     * pending tag to its System.nanoTime send time.
     */
    long lastY; int ySeq; boolean synced; final HashMap<Integer, Long> yNano = new HashMap<>();
    /**
     * Smallest accepted round trip in seconds; 1e9 means none has been measured yet.
     */
    double bestRtt = 1e9;
    /**
     * enemyAcc counts seconds toward the host's next enemy broadcast every 0.2 s.
     */
    double sendAcc, enemyAcc;
    /**
     * Time of the last full enemy resend; kirimMusuh resends everything once this is 5000 ms old.
     */
    long enemyFullMs;
    /**
     * skorKeluar is the score total waiting to be sent; skorAcc counts seconds toward tick's next
     * score message.
     */
    float skorAcc; int skorKeluar;

    // State posisi terakhir yang dikirim.
    float sPx = -99; int sPy = -99, sFace = -1, sFlags = -1; long sMs;
    /**
     * Level, mask and carrier tag of the last P message, compared so that a change forces a fast
     * send.
     */
    String sEkor = "";
    int lastRid;              // versi pesan GO terakhir yang diterapkan
    int rid;                  // urutan GO buatan host
    long nextGoMs;            // jadwal pengulangan GO berikutnya (ms)
    int goRepeat;             // sisa pengulangan GO
    /**
     * The exact GO line, kept so poll() can resend it unchanged and clients drop the copies by
     * rid.
     */
    String goLine = "";
    long nextLbMs;            // jadwal pengulangan LB berikutnya (ms)
    int lbRepeat;             // sisa pengulangan LB

    Multi(GameView gv) { g = gv; }

    /**
     * Team play needs an active team-mode round, a non-spectator local player and at least two
     * names in roundNames.
     */
    boolean tim() { return active && mode == 0 && !penonton && roundNames.size() > 1; }
    boolean sendiri() {
        return roundNames.size() <= 1;
    }

    void keLatar() {
        net.setLatar(true);
    }

    /**
     * Leaving the background: clears queued stale P and E messages, optionally restarts clock sync
     * on clients, and forces fresh enemy and position sends.
     */
    void dariLatar(boolean minta) {
        net.setLatar(false);
        // Buang pesan posisi (P) dan musuh (E) basi yang menumpuk selama di latar.
        Iterator<String> it = net.in.iterator();
        while (it.hasNext()) {
            String m = it.next();
            int sp = m.indexOf(' ');
            // Matches only single-letter kinds: in "Ana P 3.00 ..." the character after the first
            // space is 'P' and the next one is a space, so it is removed, while "Ana PL ..." would
            // not match.
            if (sp > 0 && m.length() > sp + 2 && m.charAt(sp + 2) == ' ') {
                char c = m.charAt(sp + 1);
                if (c == 'P' || c == 'E') it.remove();
            }
        }
        if (minta && net.connected && !host) {
            // Clearing synced returns the ping interval to 500 ms, and the next Z reply applies
            // its full offset.
            synced = false; bestRtt = 1e9; lastY = 0; yNano.clear(); // sinkron jam ulang
        }
        enemyLast.clear();
        // sMs 0 makes now - sMs exceed 1000, so kirimPosisi sends immediately on the next tick.
        sMs = 0;
    }

    /**
     * Parses a skin number, clamps it to [0, Profil.JML_SKIN-1] and normalises it; any parse
     * failure returns 4 without normalising.
     */
    static int skinOf(String s) {
        try {
            return GameView.normSkin(Math.max(0, Math.min(Profil.JML_SKIN - 1, Integer.parseInt(s.trim()))));
        } catch (Exception e) {
            return 4;
        }
    }

    /** Warna bawaan dari hash nama. */
    static int warnaDari(String nama) {
        // Masking the sign bit keeps the remainder non-negative even when hashCode() is negative,
        // so the result always falls in 0..WARNA.length-1.
        return (nama.hashCode() & 0x7fffffff) % WARNA.length;
    }

    /**
     * Priority: the local player's own colour, then a peer's announced colour (warna >= 0), then a
     * cached profile, and finally the name hash.
     */
    int warnaIdx(String nama) {
        if (nama.equals(myName)) return g.myWarna;
        Remote r = peers.get(nama);
        if (r != null && r.warna >= 0) return r.warna;
        Profil p = Profil.cache.get(nama);
        return p != null ? p.warna : warnaDari(nama);
    }

    int warnaOf(String nama) {
        // Clamped because a cached profile colour is used as it stands and may fall outside the
        // table.
        return WARNA[Math.max(0, Math.min(WARNA.length - 1, warnaIdx(nama)))];
    }

    /** Info pemain untuk dikirim: skin-warna. */
    String info() {
        // Parsed back in sistem by splitting on "-", where index 0 is the skin and index 1 the
        // colour; masukDunia appends "-S" for spectators.
        return g.mySkin + "-" + g.myWarna;
    }


    // ---- Siklus ----
    /** Buka dunia sebagai host (admin). */
    void bukaDunia(String kode, String nama) {
        // leave first so no state from an earlier session survives into the new room.
        leave(false);
        host = true;
        lobby = true;
        active = false;
        kicked = false;
        roomCode = kode;
        worldName = nama;
        adminName = myName;
        net.bukaDunia(kode, myName, nama, info());
    }

    /** Masuk ke dunia lewat kode; penonton ditandai akhiran "-S". */
    void masukDunia(String kode, String nama, boolean sebagaiPenonton) {
        leave(false);
        host = false;
        lobby = true;
        active = false;
        kicked = false;
        penonton = sebagaiPenonton;
        penontonSeed = 0;
        fokusNama = "";
        roomCode = kode;
        worldName = nama;
        adminName = "";
        // The "-S" suffix becomes index 2 of the split info that other players parse into
        // Remote.penonton.
        net.masukDunia(kode, myName, sebagaiPenonton ? info() + "-S" : info());
    }

    void leave(boolean batal) {
        // Closes the connection and clears the session state; host, mode and roomCode keep their
        // values until the next bukaDunia or masukDunia sets them.
        net.close();
        penonton = false;
        penontonSeed = 0;
        fokusNama = "";
        active = false;
        lobby = false;
        winner = null;
        nextSent = false;
        goalSet.clear();
        roundNames.clear();
        urutNama.clear();
        peers.clear();
        enemyLast.clear();
        yNano.clear();
        synced = false;
        bestRtt = 1e9;
        goRepeat = 0;
        lastRid = 0;
        rid = 0;
        g.netGame = false;
        g.goalWait = false;
        g.digendongOleh = "";
    }

    void say(String s) {
        notice = s;
        // Records g.t with the text so the notice can be judged by age.
        noticeT = g.t;
    }

    String namaDunia() {
        if (worldName.length() > 0) return worldName;
        return net.namaDunia();
    }

    int jumlahPemain() {
        // Counts the peers plus the local player.
        return peers.size() + 1;
    }

    /** Kolom awal pemain menurut urutannya dalam ronde. */
    int kolomAwal() {
        // Position of the local player in urutNama mapped through SLOT; for example index 2 gives
        // column offset 1, and not being listed counts as index 0.
        int i = urutNama.indexOf(myName);
        return SLOT[Math.max(0, Math.min(SLOT.length - 1, i < 0 ? 0 : i))];
    }

    // ---- Ronde ----
    void startRound() {
        // Host only; the seed lies in 1..1,000,000 and is never 0, the value cekPenonton treats as
        // no round.
        if (!host || !net.connected) return;
        int seed = new Random().nextInt(1_000_000) + 1;
        double startAt = g.t + JEDA_MULAI;
        // The incremented rid lets clients drop GO copies they already applied.
        lastRid = ++rid;
        goLine = String.format(Locale.US, "GO %d %d %.3f %d", seed, mode, startAt, lastRid);
        // Three resends: poll() sends the first 700 ms later and the rest 1200 ms apart.
        goRepeat = 3;
        nextGoMs = System.nanoTime() / 1_000_000L + 700;
        lbRepeat = 0; // LB yang belum diulang tak boleh menyusul GO ini
        net.send(goLine);
        begin(seed, startAt);
    }

    /**
     * Starts a round on both host and client; it clears round and carry state, rebuilds the player
     * order and hands seed and start time to GameView.
     */
    void begin(int seed, double startAt) {
        active = true;
        lobby = false;
        winner = null;
        nextSent = false;
        rondeSeed = seed;
        // Gendongan tidak bertahan lintas ronde.
        for (Remote r : peers.values()) { r.penonton = false; r.dibawaOleh = ""; }
        // Penonton ikut bermain di ronde baru.
        if (penonton) { penonton = false; penontonSeed = 0; net.ubahInfo(info()); }
        goalSet.clear();
        roundNames.clear();
        urutNama.clear();
        roundNames.add(myName);
        // Both branches produce the same list everywhere: the host first, then everyone else
        // sorted. With host Zed and players Ana and Bo, the host builds [Zed, Ana, Bo], and client
        // Bo sorts [Ana, Bo, Zed], drops Zed and appends the rest after him, giving the same list.
        ArrayList<String> rest = new ArrayList<>(peers.keySet());
        Collections.sort(rest);
        if (host) {
            urutNama.add(myName);
            urutNama.addAll(rest);
        } else {
            if (adminName.length() > 0) urutNama.add(adminName);
            ArrayList<String> tail = new ArrayList<>(rest);
            tail.add(myName);
            Collections.sort(tail);
            for (String nm : tail) if (!nm.equals(adminName)) urutNama.add(nm);
        }
        // seen stays false until a peer's first P of this round arrives, so no one is drawn at a
        // stale position.
        for (Remote r : peers.values()) {
            r.seen = false;
            r.flags = 0;
            roundNames.add(r.name);
        }
        // Resetting the sent-position cache and enemyLast makes the first position and enemy
        // messages of the round go out in full.
        sendAcc = enemyAcc = 0;
        sPx = -99;
        sPy = -99;
        sFlags = -1;
        sMs = 0;
        enemyLast.clear();
        // Only a host or a clock-synced client can use the host's startAt; an unsynced client
        // starts at its own g.t.
        g.startNet(seed, mode, (synced || host) ? startAt : g.t);
    }

    // ---- Pesan masuk ----
    void poll() {
        // Batasi jumlah pesan yang diproses per frame.
        // At most 200 messages are handled per frame; the rest stay queued for the next frame.
        int sisa = 200;
        for (String m; sisa-- > 0 && (m = net.in.poll()) != null; ) handle(m);
        // Host status is "B|seed|mode" while GameView state is 1 or 2 in an active round, and "L"
        // otherwise.
        if (host) net.setStatus(active && (g.state == 1 || g.state == 2)
                ? "B|" + rondeSeed + "|" + mode : "L");
        // Penonton tanpa ronde menunggu ronde yang sedang berjalan.
        if (penonton && !active && net.connected) cekPenonton();
        long now = System.nanoTime() / 1_000_000L;
        if (net.connected) {
            // Clients ping every 500 ms until synced, then every 3000 ms.
            if (!host && now - lastY >= (synced ? 3000 : 500)) {
                lastY = now;
                int tag = ++ySeq;
                yNano.put(tag, System.nanoTime());
                // Keeps at most 12 pending tags by dropping the smallest one; a late Z for a
                // dropped tag is then ignored in sinkronJam.
                if (yNano.size() > 12)
                    yNano.remove(Collections.min(yNano.keySet()));
                net.send(String.format(Locale.US, "Y %d %.3f", tag, g.t));
            }
            if (host && goRepeat > 0 && now >= nextGoMs) {
                goRepeat--;
                nextGoMs = now + 1200;
                net.send(goLine);
            }
            if (host && lbRepeat > 0 && now >= nextLbMs) {
                lbRepeat--;
                nextLbMs = now + 700;
                net.send("LB");
            }
        }
        // A kick from sistem() only sets the flag, and the UI call runs here after the message
        // loop.
        if (kicked) {
            kicked = false;
            g.ui.keluarPaksa(kickReason);
        }
    }

    /** Penonton masuk ke ronde yang sedang berjalan menurut status ruang. */
    void cekPenonton() {
        // Spectator join: needs status "B" and a non-zero seed, then starts the round at local
        // time without waiting for GO.
        int seed = net.seedRuang();
        if (!net.statusRuang().equals("B") || seed == 0) return;
        // Remembering the seed makes a repeated GO for this same round get ignored in handle.
        penontonSeed = seed;
        mode = net.modeRuang();
        active = true;
        lobby = false;
        winner = null;
        nextSent = false;
        goalSet.clear();
        roundNames.clear();
        urutNama.clear();
        enemyLast.clear();
        g.startNet(seed, mode, g.t);
    }

    /** Pemain yang diikuti kamera penonton: pilihan terakhir, admin, lalu siapa saja. */
    Remote fokus() {
        // Falls back from the chosen name to the admin, then to the first seen non-spectator in
        // peers order, and stores the choice in fokusNama.
        Remote r = peers.get(fokusNama);
        if (r != null && r.seen && !r.penonton) return r;
        Remote admin = peers.get(adminName);
        if (admin != null && admin.seen && !admin.penonton) {
            fokusNama = admin.name;
            return admin;
        }
        for (Remote o : peers.values()) {
            if (o.seen && !o.penonton) {
                fokusNama = o.name;
                return o;
            }
        }
        return null;
    }

    /**
     * Cycles through seen non-spectators in peers order; when the current name is not in the list,
     * indexOf gives -1 and the first entry is chosen.
     */
    void gantiFokus() {
        ArrayList<String> list = new ArrayList<>();
        for (Remote r : peers.values()) if (r.seen && !r.penonton) list.add(r.name);
        if (list.isEmpty()) return;
        fokusNama = list.get((list.indexOf(fokusNama) + 1) % list.size());
        g.sfx.play("click", 0.5f);
    }

    /** Pesan masuk: "<pengirim> <jenis> <isi>", atau "* <pesan sistem>". */
    void handle(String m) {
        // A line without a space is treated as sender only, and its empty kind field matches no
        // branch.
        int sp = m.indexOf(' ');
        String d = sp < 0 ? m : m.substring(0, sp);
        String rest = sp < 0 ? "" : m.substring(sp + 1);
        if (d.equals("*")) {
            sistem(rest);
            return;
        }
        String[] p = rest.split(" ");
        if (p.length == 0) return;
        String k = p[0];
        // On clients the round-control kinds (Z, GO, LB, MODE, E, N, R) are applied only when the
        // sender is adminName.
        boolean dariAdmin = d.equals(adminName);
        try {
            if (k.equals("C")) {   // chat: "C <teks>"
                Remote r = peers.get(d);
                // rest begins with "C ", so substring(2) is the chat text, trimmed and cut to 120
                // characters.
                String txt = rest.length() > 2 ? rest.substring(2).trim() : "";
                if (txt.length() > 120) txt = txt.substring(0, 120);
                if (r != null && txt.length() > 0) { r.chat = txt; r.chatMs = System.currentTimeMillis(); }
                g.sfx.play("chat", 0.8f, 1.2f);
                return;
            }
            if (host && k.equals("Y")) {
                // Balas ping jam dengan waktu host.
                net.send(String.format(Locale.US, "Z %s %s %s %.3f",
                        d, p[1], p[2], g.t));
                return;
            }
            if (dariAdmin && !host && k.equals("Z")) {
                // p[1] names the client the reply is for, so other clients ignore it; p[2] is the
                // tag and p[4] the host time.
                if (p.length >= 5 && p[1].equals(myName))
                    sinkronJam(Integer.parseInt(p[2]), Double.parseDouble(p[4]));
                return;
            }
            if (dariAdmin && !host && k.equals("GO")) {
                // <seed> <mode> <startAt> <rid>
                int id = p.length > 4 ? Integer.parseInt(p[4]) : lastRid + 1;
                if (id <= lastRid) return;
                lastRid = id;
                int seed = Integer.parseInt(p[1]);
                // Penonton yang sudah menonton ronde ini tidak memulainya ulang.
                if (penonton && seed == penontonSeed) return;
                mode = Integer.parseInt(p[2]);
                begin(seed, p.length > 3 ? Double.parseDouble(p[3]) : (g.t + JEDA_MULAI));
                return;
            }
            if (dariAdmin && !host && k.equals("LB")) {
                // Host menutup ronde: semua kembali ke lobi.
                if (active) keLobi();
                return;
            }
            if (dariAdmin && !host && k.equals("MODE")) {
                // "MODE <mode>"
                mode = Integer.parseInt(p[1]);
                return;
            }
            if (dariAdmin && !host && k.equals("E")) {
                if (active) terapkanMusuh(rest);
                return;
            }
            if (dariAdmin && !host && k.equals("N")) {
                // level berikut: <startAt>
                if (active) nextLevel(p.length > 1 ? Double.parseDouble(p[1]) : (g.t + JEDA_LEVEL));
                return;
            }
            if (dariAdmin && !host && k.equals("R")) {
                // Hasil duel level ini: <namaPemenang>.
                if (active) {
                    winner = p.length > 1 ? p[1] : null;
                    g.goalWait = true;
                    String txt = "";
                    if (winner != null) txt = winner.equals(myName) ? "Kamu menang level ini!" : winner + " menang level ini!";
                    say(txt);
                }
                return;
            }
            // Layout "P x row face hop flags [level*8+mask] [carrier or -]"; at least six fields
            // are required.
            if (k.equals("P")) {
                Remote r = peers.get(d);
                if (r == null || p.length < 6) return;
                r.tx = Float.parseFloat(p[1]);
                r.trow = Integer.parseInt(p[2]);
                r.face = Integer.parseInt(p[3]);
                float arcRemote = Float.parseFloat(p[4]);
                // The hop sound plays only when a new hop starts, that is, when the locally
                // decaying hop has almost reached zero.
                if (arcRemote > 0 && r.hop <= 0.01f && g.state == 1)
                    g.sfx.play("hop", 0.2f, 1.15f);
                // Keeps the larger value so repeated P lines during one hop do not restart the
                // animation.
                if (arcRemote > r.hop) r.hop = arcRemote;
                r.flags = Integer.parseInt(p[5]);
                if (p.length > 6) {
                    // level * 8 + mask kunci
                    int ck = Integer.parseInt(p[6]);
                    // Decodes level*8+mask, so 43 means level 5 and mask 3; the mask is applied
                    // only on the same level.
                    if (ck / 8 == g.level && active) g.terimaMaskKunci(ck % 8);
                }
                if (p.length > 7) r.dibawaOleh = p[7].equals("-") ? "" : p[7];
                // First sighting snaps the display position to the target instead of sliding from
                // 0.
                if (!r.seen) {
                    r.seen = true;
                    r.px = r.tx;
                    r.row = r.trow;
                }
                return;
            }
            if (k.equals("M")) {
                terimaEmote(d, p);
                return;
            }
            if (k.equals("W")) {
                if (active) g.senjata.terimaAmbil(Integer.parseInt(p[1]));
                return;
            }
            if (k.equals("T")) {
                if (active && p.length >= 6)
                    g.senjata.terimaLempar(d, Integer.parseInt(p[1]),
                            Float.parseFloat(p[2]), Float.parseFloat(p[3]),
                            Float.parseFloat(p[4]), Float.parseFloat(p[5]));
                return;
            }
            if (k.equals("I")) {
                if (active) {
                    int id = Integer.parseInt(p[1]);
                    if (id >= 0 && id < g.nBot && g.bot[id][2] == 1) {
                        g.bot[id][2] = 0;
                        g.got++;
                        g.popup(g.bot[id][0] + 0.5f, g.bot[id][1], d + " ambil item");
                    }
                }
                return;
            }
            if (k.equals("D")) {
                Remote r = peers.get(d);
                // Team mode only: another player's fall costs one shared life, but never takes
                // lives below zero.
                if (active && mode == 0 && g.lives > 0) {
                    g.lives--;
                    if (r != null) g.popup(r.px + 0.5f, Math.round(r.row), d + " jatuh!");
                }
                return;
            }
            if (k.equals("H")) {
                if (active && p.length > 1 && p[1].equals(myName)) g.dapatGendong(d);
                return;
            }
            if (k.equals("HD")) {
                if (active && p.length > 1 && p[1].equals(myName) && d.equals(g.digendongOleh))
                    g.turunDariGendong(false);
                return;
            }
            if (k.equals("K")) {
                if (active && p.length > 1) g.terimaKunci(Integer.parseInt(p[1]), d);
                return;
            }
            if (k.equals("S")) {
                if (active && mode == 0 && !penonton && p.length > 1)
                    g.score += Math.max(0, Math.min(500, Integer.parseInt(p[1])));
                return;
            }
            if (k.equals("G")) {
                // Goal arrivals count only on the host and only for names in this round.
                if (host && active && roundNames.contains(d)) pemainSampai(d);
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Worked example: the reply arrives 0.1 s after the ping, so hostNow = hostStamp + 0.05; with
     * hostStamp 10.0 and g.t 9.8 the offset is 0.25. The first reply applies the whole offset.
     * Later replies update bestRtt to min(rtt, bestRtt*1.1+0.002), which lets it creep back up,
     * and are used only when rtt <= bestRtt*1.25+0.02. In that case the GameView shifts by 30% of
     * the offset in state 1 and by 50% otherwise.
     */
    void sinkronJam(int tag, double hostStamp) {
        Long sendN = yNano.remove(tag);
        if (sendN == null) return;
        double rtt = (System.nanoTime() - sendN) / 1e9;
        double hostNow = hostStamp + rtt / 2.0;
        double off = hostNow - g.t;
        if (!synced) {
            g.shiftTime(off);
            synced = true;
            bestRtt = rtt;
        } else if (rtt <= (bestRtt = Math.min(rtt, bestRtt * 1.1 + 0.002))
                * 1.25 + 0.02)
            g.shiftTime(off * (g.state == 1 ? 0.3 : 0.5));
    }

    void sistem(String m) {
        // "PL name:info,..." is the full player list; lastIndexOf keeps colons inside names, and
        // an entry without ":" gets info "0-0".
        if (m.startsWith("PL ")) {
            if (!host) adminName = net.adminNama();
            LinkedHashMap<String, String> daftar = new LinkedHashMap<>();
            for (String tok : m.substring(3).split(",")) {
                if (tok.length() == 0) continue;
                int titikDua = tok.lastIndexOf(':');
                String n = titikDua < 0 ? tok : tok.substring(0, titikDua);
                String info = titikDua < 0 ? "0-0" : tok.substring(titikDua + 1);
                daftar.put(n, info);
            }
            for (Map.Entry<String, String> e : daftar.entrySet()) {
                if (e.getKey().equals(myName)) continue;
                Remote r = peers.get(e.getKey());
                if (r == null) {
                    r = new Remote();
                    r.name = e.getKey();
                    peers.put(r.name, r);
                    say(r.name + " bergabung");
                    g.sfx.play("join", 0.9f);
                    g.ui.muatProfil(r.name);
                }
                String[] inf = e.getValue().split("-");
                r.skin = skinOf(inf[0]);
                // A missing colour field gives -1, so warnaIdx falls back to the profile or the
                // name hash.
                r.warna = inf.length > 1 ? Math.max(0, Math.min(WARNA.length - 1, bacaAngka(inf[1]))) : -1;
                r.penonton = inf.length > 2 && inf[2].equals("S");
            }
            // Anyone missing from the list is removed from peers, roundNames and goalSet; if they
            // were carrying the local player, the carry ends.
            Iterator<Map.Entry<String, Remote>> it = peers.entrySet().iterator();
            while (it.hasNext()) {
                Remote r = it.next().getValue();
                if (!daftar.containsKey(r.name)) {
                    it.remove();
                    roundNames.remove(r.name);
                    goalSet.remove(r.name);
                    // Pemain yang pergi melepas siapa pun yang ia gendong.
                    if (r.name.equals(g.digendongOleh)) g.turunDariGendong(false);
                    say(r.name + " keluar");
                    g.sfx.play("leave", 0.8f);
                }
            }
            // Removing a player can mean everyone left has reached the goal, so the host checks
            // again.
            if (host && active) cekSemuaSampai();
        } else if (m.startsWith("X")) {
            // dikeluarkan: "X <alasan>"
            kickReason = m.length() > 2 ? m.substring(2) : "Terputus dari dunia";
            leave(false);
            kicked = true;
        }
    }

    static int bacaAngka(String s) {
        // Returns 0 for any unparseable input, which terimaEmote then treats as emote 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    void pemainSampai(String d) {
        // Duel: the first arrival becomes the winner and later arrivals are ignored until
        // nextLevel clears winner; team: arrivals collect in goalSet.
        if (mode == 1) {
            if (winner == null) {
                winner = d;
                winAt = g.t;
                net.send("R " + d);
                g.goalWait = true;
                say(d.equals(myName) ? "Kamu menang level ini!" : d + " menang level ini!");
            }
        } else {
            goalSet.add(d);
            cekSemuaSampai();
        }
    }

    void cekSemuaSampai() {
        // Team mode only, and at most once per level; the host must have reached the goal itself
        // before every name in roundNames is checked.
        if (mode != 0 || nextSent) return;
        if (!goalSet.contains(myName)) return;
        for (String s : roundNames) if (!goalSet.contains(s)) return;
        kirimLevelBerikut();
    }

    /** Host: siarkan "level berikut", lalu naik level sendiri. */
    void kirimLevelBerikut() {
        // nextSent is set before the broadcast; nextLevel resets the per-level state.
        nextSent = true;
        double at = g.t + JEDA_LEVEL;
        net.send(String.format(Locale.US, "N %.3f", at));
        nextLevel(at);
    }

    void nextLevel(double startAt) {
        // winner is read before it is cleared because levelUpNet needs to know whether the local
        // player won the duel.
        String won = winner;
        winner = null;
        nextSent = false;
        goalSet.clear();
        enemyLast.clear();
        // Gendongan dilepas saat naik level.
        for (Remote r : peers.values()) r.dibawaOleh = "";
        g.digendongOleh = "";
        g.levelUpNet(mode == 1 && won != null && won.equals(myName));
        // As in begin, an unsynced client cannot use the host's time and starts the level at its
        // own g.t.
        g.startAt = (synced || host) ? startAt : g.t;
    }

    // ---- Tick ----
    void tick(float dt) {
        if (!active || !net.connected) return;
        // Exponential smoothing: at dt = 1/60 each frame closes about 23% of the gap, and from dt
        // 1/14 s on the display jumps straight to the target.
        float relA = Math.min(1f, dt * 14f);
        for (Remote r : peers.values()) {
            r.px += (r.tx - r.px) * relA;
            r.row += (r.trow - r.row) * relA;
            // Lompatan turun lebih lambat saat menggendong.
            if (r.hop > 0) r.hop = Math.max(0, r.hop - (membawaSiapa(r.name) != null ? 4.2f : 5.5f) * dt);
        }
        // Skor dikirim terkumpul, paling cepat tiap 0,4 detik.
        if ((skorAcc += dt) >= 0.4f && skorKeluar != 0) {
            net.send("S " + skorKeluar);
            skorKeluar = 0;
            skorAcc = 0;
        }
        // Posisi sendiri: paling cepat tiap 40 ms (gerak x saja 100 ms), detak tiap 1 s
        if (!penonton) kirimPosisi();
        // Host: kirim state musuh ke klien tiap 0,2 detik
        if (host && ((enemyAcc += dt) >= 0.2)) {
            enemyAcc = 0;
            kirimMusuh();
        }
        // Duel: the host moves to the next level 2.6 after winAt, unless it has already sent one.
        if (host && mode == 1 && winner != null && !nextSent && g.t - winAt > 2.6)
            kirimLevelBerikut();
    }

    void kirimPosisi() {
        long now = System.nanoTime() / 1_000_000L;
        // Flag bits read by receivers: 1 dead (state 2) or out of the round (3), 2 stunned, 4
        // waiting at goal, bits 4-5 the death kind, 64 asleep.
        int fl = (g.state == 2 || g.state == 3 ? 1 : 0)
                | (g.stun > 0 ? 2 : 0)
                | (g.goalWait ? 4 : 0)
                | ((g.deadKind & 3) << 4)
                | (g.tidur() ? 64 : 0);
        // Level in the upper bits and a 3-bit mask in the low bits; level 5 with mask 3 gives 43,
        // which receivers split again with /8 and %8.
        int levelKunci = (g.level << 3) + g.maskKunci();
        String tag = levelKunci + " " + (g.digendongOleh.length() > 0 ? g.digendongOleh : "-");
        boolean sama = tag.equals(sEkor);
        // Changed means a different row, facing, flags or tag, or an x move of more than 0.04.
        boolean berubah = !(g.py == sPy && g.hface == sFace && fl == sFlags
                && Math.abs(g.px - sPx) <= 0.04f && sama);
        // A change in row, facing, flags or tag may go out 40 ms after the last send, a pure x
        // move after 100 ms.
        long need = g.py == sPy && fl == sFlags && g.hface == sFace && sama ? 100 : 40;
        // Skips when nothing changed or the interval has not passed, but a message is always sent
        // once 1000 ms have gone by, as a heartbeat.
        if ((!berubah || now - sMs < need) && now - sMs < 1000) return;
        sMs = now;
        sPx = g.px;
        sPy = g.py;
        sFace = g.hface;
        sFlags = fl;
        sEkor = tag;
        // x has two decimals and hop one decimal, matching the order of the P fields parsed in
        // handle.
        net.send(String.format(Locale.US, "P %.2f %d %d %.1f %d %s",
                g.px, g.py, g.hface, g.hop, fl, tag));
    }

    // ---- State musuh (host) + interpolasi (klien) ----
    void kirimMusuh() {
        long now = System.nanoTime() / 1_000_000L;
        // Every 5 s all enemies in view are resent even when unchanged, so a client that missed a
        // message catches up.
        boolean penuh = now - enemyFullMs > 5000;
        if (penuh) { enemyFullMs = now; enemyLast.clear(); }
        // Hanya musuh di dekat baris host atau pemain yang terlihat.
        float[] viewRows = new float[peers.size() + 1];
        viewRows[0] = g.py;
        int vp = 1;
        for (Remote r : peers.values()) if (r.seen) viewRows[vp++] = r.row;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.enemies.size(); i++) {
            GameView.Enemy e = g.enemies.get(i);
            boolean terlihat = false;
            for (int p = 0; p < vp && !terlihat; p++)
                if (Math.abs(e.er - viewRows[p]) <= 14f) terlihat = true;
            if (!terlihat) continue;
            // The 16 fields in this order are what terapkanMusuh reads by position.
            String seg = String.format(Locale.US, "%d,%.2f,%.2f,%d,%d,%.2f,%.2f,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                    i, e.x, e.er, e.face, e.st, e.stT, e.lunge,
                    e.nPath, e.oc, e.orr,
                    e.pc[0], e.pr[0],
                    e.pc[1], e.pr[1],
                    e.pc[2], e.pr[2]);
            if (!penuh && seg.equals(enemyLast.get(i))) continue; // tak berubah: tidak dikirim
            enemyLast.put(i, seg);
            if (sb.length() > 0) sb.append('|');
            sb.append(seg);
        }
        // Sent even when no segment changed, so clients still receive the host's level.
        net.send("E " + g.level + " " + sb);
    }

    // ---- Lapor lokal (dipanggil GameView) ----
    void onLocalGoal() {
        // goalWait is set first; the host settles the goal itself, while a client sends G and
        // waits for R or N.
        g.goalWait = true;
        if (host) {
            if (mode == 1) pemainSampai(myName);
            else {
                say("Menunggu pemain lain...");
                goalSet.add(myName);
                cekSemuaSampai();
            }
        } else {
            net.send("G");
            if (mode == 0) say("Menunggu pemain lain...");
        }
    }

    void onItem(int slot) {
        net.send("I " + slot);
    }

    void onDeath() {
        net.send("D");
    }

    /** Pemain lain yang masih hidup terdekat dari (x, row). */
    Remote nearestAlive(float x, float row) {
        Remote best = null;
        float bestD = 1e9f;
        for (Remote r : peers.values()) {
            if (r.seen && (r.flags & 1) == 0) {
                // Rows weigh 1.6 times columns: dx 2 with drow 1 gives 3.6.
                float d = Math.abs(r.px - x) + Math.abs(r.row - row) * 1.6f;
                if (d < bestD) {
                    best = r;
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** Terapkan state musuh dari host.
     *  Format: "E <level> <musuh>|<musuh>|...", tiap musuh 16 nilai dipisah koma. */
    void terapkanMusuh(String msg) {
        // msg is "E <level> <segments>", so the level lies between the first and second spaces.
        int sp = msg.indexOf(' ');
        int sp2 = sp < 0 ? -1 : msg.indexOf(' ', sp + 1);
        if (sp < 0) return;
        int lvHost;
        try { lvHost = Integer.parseInt(msg.substring(sp + 1, sp2 < 0 ? msg.length() : sp2).trim()); }
        catch (NumberFormatException ex) { return; }
        // A level below the local one is stale and dropped.
        if (lvHost < g.level) return;
        if (lvHost > g.level) { // tertinggal level: ikuti host
            // Catches up by calling levelUpNet until the host's level is reached, capped at level
            // 10 and 12 steps.
            for (int g2 = 0; g.level < lvHost && g.level < 10 && g2 < 12; g2++) g.levelUpNet(false);
            g.startAt = g.t;
            goalSet.clear();
            winner = null;
        }
        // A message with no segments stops here once the level has been handled.
        if (sp2 < 0 || sp2 + 1 >= msg.length()) return;
        String[] parts = msg.substring(sp2 + 1).split("\\|");
        for (String part : parts) {
            String[] q = part.split(",");
            // Segments with fewer than 16 fields and out-of-range indices are skipped; a number
            // that fails to parse throws to handle's catch, which drops the remaining segments.
            if (q.length < 16) continue;
            int idx = Integer.parseInt(q[0]);
            if (idx < 0 || idx >= g.enemies.size()) continue;
            GameView.Enemy e = g.enemies.get(idx);
            e.tx = Float.parseFloat(q[1]);
            e.ter = Float.parseFloat(q[2]);
            e.face = Integer.parseInt(q[3]);
            int ns = Integer.parseInt(q[4]);
            if (ns != e.st) {
                e.st = ns;
                // Entering a new state allows the bite check in clientEnemies to run again for it.
                e.biteChecked = false; // state baru: gigitan boleh dicek lagi
            }
            e.stT = Float.parseFloat(q[5]);
            e.lunge = Float.parseFloat(q[6]);
            e.nPath = Integer.parseInt(q[7]);
            e.oc = Integer.parseInt(q[8]);
            e.orr = Integer.parseInt(q[9]);
            for (int k = 0; k < 3; k++) {
                e.pc[k] = Integer.parseInt(q[10 + k * 2]);
                e.pr[k] = Integer.parseInt(q[11 + k * 2]);
            }
            if (!e.synced) { // baru muncul: langsung di posisi target
                e.x = e.tx;
                e.er = e.ter;
                e.synced = true;
            }
        }
    }

    /** Klien: musuh mengikuti state host; gigitan dan sentuhan dicek lokal. */
    void clientEnemies(float dt) {
        // Same smoothing as the remote players but with rate 12.
        float a = Math.min(1f, dt * 12f);
        for (int ei = 0; ei < g.enemies.size(); ei++) {
            GameView.Enemy e = g.enemies.get(ei);
            if (!e.synced) continue;
            e.x += (e.tx - e.x) * a;
            e.er += (e.ter - e.er) * a;
            // Spectators and players outside GameView state 1 only see the enemies move; no
            // contact is checked for them.
            if (g.state != 1 || penonton) continue;
            // Tiap state gigit hanya dicek sekali.
            if (e.st == 2 && !e.biteChecked) {
                e.biteChecked = true;
                // Boss bites reach 1.35 columns and 1.1 rows, others 1.1 and 0.6; a bite is
                // checked once when it begins, so stepping in later in the same bite is not
                // caught.
                float biteReach = e.boss ? 1.35f : 1.1f;
                if (Math.abs(g.px - e.x) < biteReach
                        && Math.abs(g.py - e.er) < (e.boss ? 1.1f : 0.6f)) {
                    g.killBite(e);
                    continue;
                }
            }
            // In states 0 and 3, overlapping within 0.55 on both axes counts as a hit every frame.
            if ((e.st == 0 || e.st == 3)
                    && Math.abs(g.px - e.x) < 0.55f
                    && Math.abs(g.py - e.er) < 0.55f)
                g.killBite(e);
        }
    }

    /** Remote yang terlihat, diurutkan menurut stage menurun (insertion sort,
     *  array dipakai ulang). */
    Remote[] urutan() {
        int n = 0;
        for (Remote r : peers.values()) if (r.seen) n++;
        if (n == 0) return KOSONG;
        // The returned array is reused, so the next call overwrites it.
        Remote[] buf = urutArr.length == n ? urutArr : (urutArr = new Remote[n]);
        int i = 0;
        for (Remote r : peers.values()) if (r.seen) {
            // stage is the rounded row clamped to 0..g.N-1, and the sort puts the largest first,
            // so stages 2,5,3 come out as 5,3,2.
            r.stage = Math.max(0, Math.min(g.N - 1, Math.round(r.row)));
            buf[i++] = r;
        }
        for (int s = 1; s < n; s++) {
            Remote r = buf[s];
            int p = s - 1;
            while (p >= 0 && buf[p].stage < r.stage) { buf[p + 1] = buf[p]; p--; }
            buf[p + 1] = r;
        }
        return buf;
    }

    void labelNama(Canvas cv, String nama, int warna, float x, float y, float scale) {
        // Text size, padding and corner radius are all fractions of g.cell*scale, so labels shrink
        // with depth.
        g.tp.setTextSize(g.cell * scale * 0.26f);
        float wt = g.tp.measureText(nama) + g.cell * scale * 0.3f;
        g.p.setColor(warna);
        g.rf.set(x - wt / 2, y - g.cell * scale * 0.26f, x + wt / 2, y + g.cell * scale * 0.08f);
        cv.drawRoundRect(g.rf, g.cell * scale * 0.16f, g.cell * scale * 0.16f, g.p);
        g.text(cv, nama, x, y, g.cell * scale * 0.26f, Color.WHITE, Paint.Align.CENTER);
    }

    void drawRemote(Canvas cv, Remote r) {
        // Screen position from the display row and column; the values stored in sx, sy, sc, cx and
        // cy serve as this player's screen anchor for later use.
        float depthScale = g.sF(r.row);
        float px = g.W / 2f + (r.px + 0.5f - g.camX) * g.cell * depthScale;
        float py = g.yTopF(r.row) + g.cell * depthScale * 0.55f;
        r.sx = px; r.sy = py; r.sc = depthScale;
        float hopY = r.hop > 0 ? (float) Math.sin((1f - r.hop) * Math.PI) * g.cell * depthScale * 0.32f : 0;
        float badanY = py - hopY;
        r.cx = px; r.cy = badanY - g.cell * depthScale * 1.42f;
        // A carried player whose carrier is present is not drawn here; the carrier's call draws it
        // and overwrites these anchor values.
        if (r.dibawaOleh.length() > 0 && (r.dibawaOleh.equals(myName)
                || peers.containsKey(r.dibawaOleh))) {
            // Sedang digendong: digambar bersama penggendongnya.
            r.sy = py - g.cell * depthScale * 0.5f;
            r.cy -= g.cell * depthScale * 0.5f;
            return;
        }
        Remote dibawa = dibawaRemote(r.name);
        boolean olehSaya = r.name.equals(g.digendongOleh);
        boolean digendong = dibawa != null || olehSaya;
        float carryPhase = r.hop > 0 ? 1f - r.hop : -1f;
        boolean mati = (r.flags & 1) != 0, pingsan = (r.flags & 2) != 0;
        // Facing 0 and 2 keep their own sprite rows; any other facing uses row 1, and facing 3 is
        // drawn mirrored.
        int arah = r.face == 0 ? 0 : r.face == 2 ? 2 : 1;
        int frame;
        boolean tidur = (r.flags & 64) != 0 && !mati && !pingsan && r.hop <= 0
                && r.emote < 0;
        // Death kinds 0 and 3 use frame 70, kinds 1 and 2 frame 71; a stunned player also uses 71.
        if (mati) {
            int jenis = (r.flags >> 4) & 3;
            // Hop frames run from arah*22+12 through 9 steps of progress; for example arah 1 with
            // hop 0.45 gives 22+12+5 = 39. The idle cycle steps through 12 frames every 2.4 s, so
            // g.t 1.2 gives frame arah*22+6.
            frame = jenis == 0 || jenis == 3 ? 70 : 71;
        }
        else if (pingsan) frame = 71;
        else if (r.hop > 0) frame = arah * 22 + 12 + Math.min(9, (int) ((1f - r.hop) * 10));
        else if (tidur && arah != 2)
            frame = (arah == 0 ? 72 : 87) + 10 + ((int) (g.t * 0.7) & 1);
        else frame = arah * 22 + Math.min(11, (int) (g.t % 2.4 / 2.4 * 12));
        int warna = warnaOf(r.name);
        // Lingkar warna di kaki.
        g.p.setStyle(Paint.Style.STROKE);
        g.p.setStrokeWidth(Math.max(2f, g.cell * depthScale * 0.05f));
        g.p.setColor(warna);
        g.rf.set(px - g.cell * depthScale * 0.36f, py + g.cell * depthScale * 0.30f,
                px + g.cell * depthScale * 0.36f, py + g.cell * depthScale * 0.48f);
        cv.drawOval(g.rf, g.p);
        g.p.setStyle(Paint.Style.FILL);
        // Emote berhenti saat habis durasinya, melompat, atau mati.
        float[] em = null;
        if (r.emote >= 0) {
            double lampau = g.t - r.emoteT;
            // Emotes stop once their duration has passed, on a hop or on death; setting emote to
            // -1 also hides the bubble below.
            if (lampau > durasi(r.emote) || r.hop > 0 || mati) r.emote = -1;
            else em = gerak(r.emote, (float) lampau, r.emoteArah);
        }
        cv.save();
        cv.translate(px + (em != null ? em[0] * g.cell * depthScale : 0),
                badanY - (em != null ? em[1] * g.cell * depthScale : 0));
        // Skin 3D menganimasikan emote sendiri; skala/rotasi emote hanya untuk skin 2D.
        boolean skin3d = r.skin >= 0 && r.skin < 7 && g.model3d[r.skin] != null;
        cv.scale(depthScale * (em != null && !skin3d ? em[3] : 1f),
            depthScale * (em != null && !skin3d ? em[4] : 1f));
        if (em != null && !skin3d) cv.rotate(em[2], 0, g.cell * 0.4f);
        // The shared GameView drawing fields are switched to this player's skin and pose for
        // drawSpriteFrame, then reset right after.
        int savedSkin = g.skinSel; g.skinSel = r.skin;
        if (skin3d) {
            if (r.k3 == null) r.k3 = new GameView.K3();
            g.k3 = r.k3; g.k3x = r.px; g.k3z = r.row;
            g.k3y = r.hop > 0 ? (float) Math.sin((1f - r.hop) * Math.PI) * 0.32f : 0f;
            g.c3Emote = em != null ? r.emote : -1; g.c3T = (float) (g.t - r.emoteT);
            g.c3Arah = r.emoteArah; g.c3U = r.hop > 0 ? 1f - r.hop : -1f;
            g.c3Tidur = tidur; g.c3Pusing = pingsan && !mati; g.c3Hadap = GameView.yawDariHface(r.face);
        }
        GameView.K3 bawaK3 = null; int bawaSkin = 0;
        if (olehSaya) { bawaK3 = g.k3Sendiri; bawaSkin = g.mySkin; }
        if (dibawa != null) {
            if (dibawa.k3 == null) dibawa.k3 = new GameView.K3();
            bawaK3 = dibawa.k3; bawaSkin = dibawa.skin;
        }
        // Pemain yang digendong digambar sebelum atau sesudah tokoh menurut arah hadap.
        if (digendong && r.face == 0)
            g.drawDibawa(cv, bawaSkin, bawaK3, r.face, carryPhase, r.px, r.row);
        if (digendong && skin3d) { g.c3Gendong = 1; g.c3GU = carryPhase; }
        g.drawSpriteFrame(cv, frame, r.face == 3, mati ? 0.55f : 1f, 1f, 1f);
        g.c3Gendong = 0; g.c3Emote = -1; g.k3 = null; g.c3U = -1f; g.c3Tidur = false; g.c3Pusing = false; g.skinSel = savedSkin;
        if (digendong && r.face != 0)
            g.drawDibawa(cv, bawaSkin, bawaK3, r.face, carryPhase, r.px, r.row);
        cv.restore();
        // Saat menggendong, plakat nama turun ke bawah tokoh.
        float labelY = digendong ? badanY + g.cell * depthScale * 0.88f : badanY - g.cell * depthScale * 1.0f;
        labelNama(cv, r.name, warna, px, labelY, depthScale);
        if (dibawa != null) {
            // Supplies the screen anchor that the early return skipped for the carried remote.
            dibawa.sx = px; dibawa.sy = badanY - g.cell * depthScale * 0.5f; dibawa.sc = depthScale;
            dibawa.cx = px; dibawa.cy = badanY - g.cell * depthScale * 2f;
            labelNama(cv, dibawa.name, warnaOf(dibawa.name), px, badanY - g.cell * depthScale * 1.45f, depthScale);
        }
        if (olehSaya) { g.heroSx = px; g.heroSy = badanY - g.cell * depthScale * 0.9f; }
        if (tidur) {
            if (skin3d && r.k3 != null && r.k3.ada) g.drawSleepFx3(cv, r.k3, px, badanY, depthScale);
            else g.drawSleepFx(cv, px, badanY, depthScale, r.face);
        }
        if (r.emote >= 0 && !mati)
            g.drawEmoteBubble(cv, r.emote, px, badanY - g.cell * depthScale * 1.6f, g.cell * depthScale, (float) (g.t - r.emoteT));
        // Penanda arah bila pemain berada di luar layar.
        float tepi = g.dp(34f);
        float ix = Math.max(tepi, Math.min(g.W - tepi, px));
        float iy = Math.max(g.hudH + g.dp(40f), Math.min(g.H - g.dp(40f), py));
        // The player is on screen below the HUD, so no edge marker is drawn.
        if (px >= 0 && px <= g.W && py >= g.hudH && py <= g.H) return;
        // Above or below takes precedence over left or right when choosing the arrow.
        String panah = py < g.hudH ? "\u25b2" : py > g.H ? "\u25bc" : px < 0 ? "\u25c0" : "\u25b6";
        // Keeps the player's RGB colour and replaces its alpha with 0xcc.
        g.p.setColor(warna & 0xffffff | 0xcc000000);
        cv.drawCircle(ix, iy, g.dp(22f), g.p);
        g.text(cv, panah, ix, iy + g.dp(7f), g.dp(20f), Color.WHITE, Paint.Align.CENTER);
    }

    /** Emote tarian: Joget dan Goyang. */
    static boolean tari(int e) {
        // Only ids 1 and 13 get the long duration.
        return e == 1 || e == 13;
    }

    // ---- Remote player ----
    static class Remote {
        /**
         * dibawaOleh is the carrier's name, with "" meaning not carried; chat holds the last
         * message, at most 120 characters.
         */
        String name, chat = "", dibawaOleh = "";
        long chatMs;
        /**
         * warna -1 means no colour was announced, so warnaIdx looks further; stage is written by
         * urutan() for sorting.
         */
        int skin, warna = -1, stage;
        boolean penonton;
        /**
         * face starts at 2; flags use the bit layout built in kirimPosisi.
         */
        int face = 2, flags;
        float tx, trow;           // target interpolasi
        float px, row;            // posisi tampil
        float hop;                // animasi lompat
        float sx, sy, sc, cx = Float.NaN, cy; // posisi di layar; cx NaN sampai pertama digambar
        boolean seen, btAktif; float btL, btR, btT, btB;
        /**
         * emote -1 means none; emoteT is the g.t at its start and emoteArah the partner direction
         * passed to gerak.
         */
        int emote = -1; double emoteT; float emoteArah;
        GameView.K3 k3;
    }
}
