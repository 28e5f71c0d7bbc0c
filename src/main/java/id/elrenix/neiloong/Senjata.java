/*
 * Runs throwable weapons for network games. reset scatters pickup items over the grid rows, the
 * local player collects them into per-type stock, and lempar fires the selected type as a
 * projectile. Pickups and throws go out over the net connection, and terimaAmbil and terimaLempar
 * apply the same events when they arrive from other players. tick moves every projectile in short
 * substeps against solid cells, enemies, the local player and remote peers, and turns it into a
 * timed impact effect. Hits change GameView's stun fields or start the smoke timer drawn by
 * gambarAsap, and every drawing method shares GameView's one Paint, Path and RectF.
 */
package id.elrenix.neiloong;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

// ---------------------------------------------------------------- SENJATA

public class Senjata {
    /**
     * Type codes 1 to 3 index NAMA, WARNA and stok directly, and slot value 0 means no weapon is
     * selected.
     */
    static final int BOTOL = 1, TAI = 2, ASAP = 3;
    static final String[] NAMA = {"", "Botol", "Kotoran", "Bom Asap"};
    static final int[] WARNA = {0, 0xFF43A047, 0xFF8D6E63, 0xFF78909C};

    /**
     * KECEPATAN is in cells per second and JANGKAU is the maximum travel in cells, so an
     * unobstructed throw flies for exactly one second.
     */
    static final float KECEPATAN = 9f, JANGKAU = 9f;

    /**
     * Only the first count rows are used; a flag of 1 means the item can still be picked up or
     * drawn, and 0 means it is taken or was never placed.
     */
    final int[][] item = new int[14][4];   // x, baris, tersedia, jenis
    int count;
    int slot;
    final int[] stok = new int[4];
    /**
     * Seconds of smoke blindness left for the local player, counted down in tick and drawn by
     * gambarAsap.
     */
    float asap;
    /**
     * Holds both local and remote projectiles, and also keeps impact effects until their timer
     * runs out.
     */
    final ArrayList<Peluru> peluru = new ArrayList<>();
    final GameView game;

    Senjata(GameView g) { game = g; }

    void reset() {
        slot = 0; asap = 0; peluru.clear();
        stok[ASAP] = stok[TAI] = stok[BOTOL] = 0;
        // Senjata hanya ada di permainan jaringan
        count = game.netGame ? Math.min(item.length, 5 + (game.level + 1) / 2) : 0;
        // For example, level 4 gives 5 + (5 / 2) = 7 items, with 14 as the ceiling; a non-network
        // game gets 0, so every item loop skips.
        for (int i = 0; i < count; i++) {
            int x, br, tr = 0;
            boolean bad;
            // Picks a random cell up to 400 times until it finds one on a row of type 0 with no
            // obstacle in it or in the row below, and no bot, key or earlier item on it.
            do {
                x = game.rnd.nextInt(15);
                // Rows start at 1 so the check of row br - 1 stays inside the obs array.
                br = 1 + game.rnd.nextInt(game.N - 6);
                bad = game.type[br] != 0 || game.obs[br][x] != 0
                        || game.obs[br - 1][x] != 0;
                for (int k = 0; k < game.nBot && !bad; k++)
                    if (game.bot[k][0] == x && game.bot[k][1] == br) bad = true;
                for (int k = 0; k < 3 && !bad; k++)
                    if (game.kunci[k][0] == x && game.kunci[k][1] == br) bad = true;
                for (int k = 0; k < i && !bad; k++)
                    if (item[k][0] == x && item[k][1] == br) bad = true;
                tr++;
            } while (bad && tr < 400);
            // If all 400 tries fail, the last cell is stored but marked unavailable, so it is
            // never drawn or collected.
            item[i][0] = x; item[i][1] = br; item[i][2] = bad ? 0 : 1;
            // Types repeat 1, 2, 3, so with 7 items indices 0, 3 and 6 are bottles, 1 and 4 dung,
            // and 2 and 5 smoke bombs.
            item[i][3] = (i % 3) + 1;   // jenis bergilir
        }
    }

    int total() { return stok[BOTOL] + stok[TAI] + stok[ASAP]; }

    // Ambil senjata yang tersedia di sel (px, py), bila ada.
    void ambilJikaAda(int px, int py) {
        // Takes at most one item per call. The sent index k is what peers pass to terimaAmbil to
        // clear the same entry.
        for (int k = 0; k < count; k++) {
            if (item[k][2] == 1 && item[k][0] == px && item[k][1] == py) {
                item[k][2] = 0; int j = item[k][3]; stok[j]++;
                // The first pickup auto-selects its type only when nothing is selected yet.
                if (slot == 0) slot = j;
                game.popup(px + 0.5f, py, "Dapat " + NAMA[j] + "!");
                game.sfx.play("ambil", 1f);
                // beri tahu pemain lain bahwa item ini sudah diambil
                game.multi.net.send("W " + k);
                break;
            }
        }
    }

    void terimaAmbil(int k) {   // update dari pemain lain yang mengambil senjata
        // Indices from the network outside the used range are ignored.
        if (k >= 0 && k < count) item[k][2] = 0;
    }

    /**
     * Cycles to the next type with stock, checking the current slot last. With slot 1, k = 1..3
     * gives types 2, 3, 1; with slot 0, the order is 1, 2, 3. If no type has stock, slot stays as
     * it was.
     */
    void ganti() {
        for (int k = 1; k <= 3; k++) {
            int j = ((slot - 1 + k) + 3) % 3 + 1;
            if (stok[j] > 0) { slot = j; game.sfx.play("click", 0.5f, 1.4f); return; }
        }
    }

    void lempar() {
        // No throw happens outside play state 1, while waiting at the goal, or while stunned.
        if (game.state != 1 || game.goalWait || game.stun > 0) return;
        if (game.netGame && game.t < game.startAt) return;   // tunggu permainan jaringan dimulai
        if (game.k3Sendiri.tidurS > 0.05f) { game.lastActT = game.t; return; }   // sedang tidur: hanya catat aktivitas, tanpa lempar
        // An empty selection is first cycled; if no type has stock, the throw is dropped and slot
        // is left at 0.
        if (slot == 0 || stok[slot] <= 0) { slot = 0; ganti(); if (slot == 0 || stok[slot] <= 0) { slot = 0; return; } }
        // Arah awal: arah hadap pemain
        float fx = game.hface == 1 ? 1 : (game.hface == 3 ? -1 : 0), fy = game.hface == 2 ? 1 : (game.hface == 0 ? -1 : 0);
        // Bantu bidik: bila ada pemain lain searah hadap dalam jangkau,
        // arahkan lemparan ke pemain terdekat itu.
        float bestd = 9.01f; float bax = fx, bay = fy;
        // bestd starts just above JANGKAU, so only peers within throwing range can win, and each
        // accepted peer shrinks it so the nearest one is kept.
        for (Multi.Remote r : game.multi.peers.values()) {
            // Skips peers not yet seen, spectators, and peers whose flags have bit 1 set.
            if (!r.seen || r.penonton || (r.flags & 1) != 0) continue;
            float ddx = r.px - game.px, ddy = r.row - game.py;
            float dd = (float) Math.sqrt(ddx * ddx + ddy * ddy);
            // Peers closer than 0.4 cells are skipped because the direction to them would be too
            // short to aim with.
            if (dd < 0.4f || dd >= bestd) continue;
            float dot = (ddx * fx + ddy * fy) / dd;   // kosinus sudut terhadap arah hadap
            // 0.64 is roughly the cosine of 50 degrees. Facing right (1, 0), a peer at (3, 2) is
            // 3.61 away with dot 0.83, so the throw aims along (0.83, 0.55).
            if (dot < 0.64f) continue;
            bax = ddx / dd; bay = ddy / dd; bestd = dd;
        }
        fx = bax; fy = bay;
        Peluru p = new Peluru();
        // sendiri marks the projectile as local, so tick never lets the thrower's own shot hit
        // them.
        p.jenis = slot; p.vx = fx; p.vy = fy; p.x = game.px; p.baris = game.py; p.dari = game.multi.myName; p.sendiri = true;
        // The throw is then sent as "T type vx vy x row"; Locale.US keeps a dot as the decimal
        // separator whatever the device locale is.
        peluru.add(p);
        // Kirim lemparan ke pemain lain
        game.multi.net.send(String.format(Locale.US, "T %d %.3f %.3f %.2f %.2f", slot, fx, fy, game.px, (float) game.py));
        // Throwing the last one of a type moves the selection to the next type with stock, or to 0
        // if there is none.
        if (--stok[slot] <= 0) { slot = 0; ganti(); }
        // Turns the player toward the dominant axis of the final direction, with ties going to
        // horizontal. hface 0 is up, 1 right, 2 down, 3 left.
        game.hface = Math.abs(fx) >= Math.abs(fy)
                ? (fx >= 0 ? 1 : 3)
                : (fy > 0 ? 2 : 0);
        game.sfx.play("lempar", 0.9f);
    }

    void terimaLempar(String pemain, int jenis, float vx, float vy, float x, float row) {
        // Validasi data dari jaringan: terima hanya nilai yang wajar.
        float len = (float) Math.sqrt(vx * vx + vy * vy);
        if (jenis < BOTOL || jenis > ASAP) return;
        // Written as a negated comparison so a NaN length is also rejected; the direction is then
        // scaled to unit length.
        if (!(len > 0.1f) || len > 5f) return; // panjang arah harus wajar; dinormalisasi di bawah
        if (Float.isNaN(x) || Float.isNaN(row)) return;
        // Only throws received from others are capped at 40 entries in the list; local throws are
        // not.
        if (peluru.size() > 40) return;
        Peluru p = new Peluru();
        p.jenis = jenis; p.vx = vx / len; p.vy = vy / len; p.x = x; p.baris = row; p.dari = pemain;
        peluru.add(p);
        game.sfx.play("lempar", 0.45f, 1.1f);
    }

    /**
     * Rounds to the nearest cell. Anything outside the 15 columns or N rows counts as solid, and
     * obstacles block only on rows of type 0 or 3.
     */
    boolean padat(float x, float baris) {
        int px = Math.round(x), py = Math.round(baris);
        if (px < 0 || px >= 15 || py < 0 || py >= game.N) return true;
        if ((game.type[py] == 0 || game.type[py] == 3) && game.obs[py][px] != 0) return true;
        return false;
    }

    /**
     * An enemy counts as hit when it is within 0.6 cells on both axes.
     */
    boolean kenaMusuh(float x, float baris) {
        for (int i = 0; i < game.enemies.size(); i++) {
            GameView.Enemy e = game.enemies.get(i);
            if (Math.abs(e.x - x) < 0.6f && Math.abs(e.er - baris) < 0.6f) return true;
        }
        return false;
    }

    void tumbuk(Peluru p, boolean kena) {
        // sisi stores the horizontal travel side, which gambarPeluru uses to offset the dung
        // splat.
        p.status = 1; p.timer = 0; p.sisi = p.vx >= 0 ? 1 : -1;
        if (p.jenis == BOTOL) game.sfx.play("botol", 0.5f, 1.25f);
        else if (p.jenis == TAI) game.sfx.play("slip", 0.45f, 1.5f);
        else game.sfx.play("asap", 0.5f, 1.2f);
        if (kena && p.jenis == TAI) p.timer = 99f;   // kena pemain: kotoran tidak digambar dan segera dibuang
    }

    void tick(float dt) {
        // Smoke blindness runs down in real time even when no projectiles are left.
        if (asap > 0) asap = Math.max(0, asap - dt);
        Iterator<Peluru> it = peluru.iterator();
        while (it.hasNext()) {
            Peluru p = it.next();
            if (p.status == 1) {                    // efek tumbukan
                p.timer += dt;
                // These durations match the fade times in gambarPeluru. Dung marked with timer 99
                // exceeds its duration and is removed on the next tick.
                float dur = p.jenis == BOTOL ? 0.6f : (p.jenis == TAI ? 1.9f : 1.1f);
                if (p.timer > dur) it.remove();
                continue;
            }
            // Movement is split into steps of at most 0.2 cells so fast frames cannot skip over a
            // wall or target. With dt 0.05, adv is 0.45, taken as 0.2, 0.2 and 0.05.
            float adv = KECEPATAN * dt;
            while (adv > 0 && p.status == 0) {
                float langkah = Math.min(adv, 0.2f); adv -= langkah;
                float nx = p.x + p.vx * langkah, nb = p.baris + p.vy * langkah;
                p.jarak += langkah; p.putar += 160f * langkah;
                // Walls and enemies are ignored for the first 0.45 cells so the shot can leave the
                // thrower's own cell.
                if (p.jarak > 0.45f && (padat(nx, nb) || kenaMusuh(nx, nb))) {
                    // On a block, the projectile stops halfway into the step instead of entering
                    // the solid cell.
                    p.x += p.vx * langkah * 0.5f; p.baris += p.vy * langkah * 0.5f;
                    tumbuk(p, false); break;
                }
                p.x = nx; p.baris = nb;
                // kena pemain ini oleh peluru milik pemain lain
                if (!p.sendiri && game.state == 1 && !game.goalWait
                        && Math.abs(game.py - p.baris) < 0.6f && Math.abs(game.px - p.x) < 0.6f) {
                    // Only projectiles from other players damage the local player; each client
                    // applies hits to itself alone.
                    terkena(p.jenis, p.vx, p.vy, p.dari);
                    tumbuk(p, true); break;
                }
                // kena pemain lain yang bukan pelempar: tumbuk secara lokal
                for (Multi.Remote r : game.multi.peers.values()) {
                    // A remote peer other than the thrower only ends the projectile here, with no
                    // damage applied locally.
                    if (!r.seen || r.penonton || r.name.equals(p.dari)) continue;
                    if (Math.abs(r.row - p.baris) < 0.6f && Math.abs(r.px - p.x) < 0.6f) {
                        tumbuk(p, true); break;
                    }
                }
                // Stops substepping once a peer hit has switched the projectile to its impact
                // state.
                if (p.status != 0) break;
                if (p.jarak >= JANGKAU) { tumbuk(p, false); break; }
            }
        }
    }

    void terkena(int jenis, float vx, float vy, String pelaku) {
        int dir = vx >= 0 ? 1 : -1;
        // Bottle and dung hits turn the player to face where the shot came from. For example, vx >
        // 0 with a dominant horizontal axis gives face 3, which is left.
        if (jenis != ASAP) game.hface = Math.abs(vx) >= Math.abs(vy)
                ? (vx > 0 ? 3 : 1) : (vy > 0 ? 0 : 2);
        // Smoke bypasses the stun cooldown, so it can land even during or after a stun.
        if (jenis != ASAP && (game.stunCool > 0 || game.stun > 0)) return;   // kebal sesaat selama/setelah terkena
        if (jenis == BOTOL) {
            game.stun = 1.6f; game.stunCool = 2.4f; game.stunVx = 0; game.stunVh = 2.6f; game.stunH = 0.01f;
            game.shake = Math.max(game.shake, 0.45f);
            game.popup(game.px + 0.5f, game.py, "Terkena botol dari " + pelaku + "!");
            game.sfx.play("botol", 1f);
        } else if (jenis == TAI) {
            // The slip push grows with horizontal speed. vx 0.5 gives 16 * 0.8 = 12.8, vx 0.8 or
            // more gives 16, and anything under 0.35 gives no push.
            game.stun = 1.4f; game.stunCool = 2.6f; game.stunVx = Math.abs(vx) < 0.35f ? 0 : dir * 16f * Math.min(1f, Math.abs(vx) + 0.3f); game.stunVh = 1.8f; game.stunH = 0.01f;
            game.popup(game.px + 0.5f, game.py, "Terpeleset kotoran dari " + pelaku + "!");
            game.sfx.play("slip", 1f);
        } else {
            // Four seconds of blindness, restarted by each new hit rather than added up.
            asap = 4.0f;
            game.popup(game.px + 0.5f, game.py, "Terkena bom asap dari " + pelaku + "!");
            game.sfx.play("asap", 1f);
        }
    }

    // ---- gambar senjata tanah (dipanggil saat baris tsb digambar) ----
    void gambarDunia(Canvas c, int br) {
        for (int i = 0; i < count; i++) {
            // Draws only the available items on row br, at a fixed height within that row.
            if (item[i][2] == 1 && item[i][1] == br) {
                float sx = game.lx(item[i][0] + 0.5f), sy = game.cell * 0.55f;
                // & binds tighter than |, so this is the type's RGB with alpha 0x77. floatFx fills
                // fx2, whose entries are then used as vertical bob and rotation.
                game.floatFx(c, sx, sy, 0x77000000 | WARNA[item[i][3]] & 0xFFFFFF, game.fx2);
                c.save(); c.translate(sx, sy + game.fx2[0] - game.cell * 0.04f); c.rotate(game.fx2[1]);
                ikon(c, item[i][3], 0, 0, game.cell, false);
                c.restore();
            }
        }
    }

    void gambarPeluru(Canvas c) {
        Paint p = game.p;
        for (Peluru pl : peluru) {
            // k is the per-row perspective scale; x is placed relative to the camera and the
            // screen centre.
            float k = game.sF(pl.baris), s = game.cell * k;
            float sx = game.W / 2f + (pl.x + 0.5f - game.camX) * game.cell * k;
            float top = game.yTopF(pl.baris);
            if (pl.status == 0) {
                // Lift follows half a sine wave over the range, peaking at 0.3 * s at 4.5 cells of
                // travel.
                float arc = Math.min(1f, pl.jarak / JANGKAU);
                float lift = (float) Math.sin(arc * Math.PI) * s * 0.3f;   // lenting melengkung
                p.setColor(0x33000000); game.rf.set(sx - .14f * s, top + .62f * s, sx + .14f * s, top + .7f * s); c.drawOval(game.rf, p);
                c.save(); c.translate(sx, top + .5f * s - lift); c.rotate(pl.putar);
                ikon(c, pl.jenis, 0, 0, s * .8f, false); c.restore();
            } else {
                float f = pl.timer, sw = top + s * .5f;
                if (pl.jenis == BOTOL) {    // pecahan botol
                    // Shards spread and fade out over the same 0.6 s that tick keeps a bottle
                    // impact.
                    float fade = Math.min(1f, f / .6f);
                    int a = (int) (255 * (1f - fade));
                    for (int j = 0; j < 9; j++) {
                        float ang = j * .7f + .3f, r = s * (.55f + (j % 3) * .22f) * fade;
                        // The vertical term -0.9f(1-f) + 0.5f² first rises and then falls, so the
                        // shards pop up and drop.
                        float px = sx + (float) Math.cos(ang) * r, py = sw + (float) Math.sin(ang) * r * .8f - s * .9f * fade * (1f - fade) + s * .5f * fade * fade;
                        p.setColor((a << 24) | (j % 2 == 0 ? 0x43A047 : 0xA5D6A7));
                        c.save(); c.translate(px, py); c.rotate(j * 40f + fade * 400f * (j % 2 == 0 ? 1 : -1));
                        game.path.reset(); game.path.moveTo(0, -.07f * s); game.path.lineTo(.05f * s, .05f * s); game.path.lineTo(-.05f * s, .04f * s); game.path.close();
                        c.drawPath(game.path, p); c.restore();
                    }
                    p.setColor(((int) ((1f - fade) * 120) << 24) | 0xFFFFFF); c.drawCircle(sx, sw, s * (.1f + .35f * fade), p);
                } else if (pl.jenis == TAI) {   // kotoran di posisi tumbukan, memudar saat efek habis
                    if (f > 90f) continue;  // timer 99 = tidak digambar
                    float lif = Math.min(1f, f / .12f);   // membentuk diri
                    // Dung stays fully opaque until 1.4 s, then fades to zero at 1.9 s, the moment
                    // tick removes it.
                    float fade = f > 1.4f ? Math.max(0f, 1f - (f - 1.4f) / .5f) : 1f;
                    int a = (int) (fade * 255); float dx = sx + pl.sisi * s * .12f;
                    p.setColor((a << 24) | 0x795548); game.rf.set(dx - .26f * s, sw - .1f * s * lif, dx + .26f * s, sw + (.1f + .06f * lif) * s); c.drawOval(game.rf, p);
                    p.setColor((a << 24) | 0x5D4037); game.rf.set(dx - .17f * s, sw - .06f * s, dx + .13f * s, sw + .09f * s); c.drawOval(game.rf, p);
                    float drip = Math.min(1f, Math.max(0f, (f - .15f) / 1.2f));   // tetesan
                    p.setColor((a << 24) | 0x5D4037); game.rf.set(dx - .05f * s, sw + .05f * s, dx + .02f * s, sw + (.1f + .28f * drip) * s); c.drawRoundRect(game.rf, .03f * s, .03f * s, p);
                    c.drawCircle(dx + .13f * s, sw + (.1f + .18f * drip) * s, .03f * s, p);
                } else {                        // bom asap mengepul
                    // The puff grows and fades over the same 1.1 s as the smoke impact duration.
                    float fade = Math.min(1f, f / 1.1f);
                    for (int j = 0; j < 7; j++) {
                        float ang = j * .9f, r = s * (.16f + fade * .22f) * (1f + (j % 3) * .2f);
                        float px = sx + (float) Math.cos(ang) * fade * .35f * s, py = sw - .25f * s * fade + (float) Math.sin(ang) * .18f * s * fade;
                        p.setColor(((int) ((1f - fade) * 170) << 24) | (j % 2 == 0 ? 0xDDE3E8 : 0x90A4AE)); c.drawCircle(px, py, r, p);
                    }
                }
            }
        }
    }

    // ---- overlay saat terkena bom asap ----
    void gambarAsap(Canvas c) {
        if (asap <= 0) return;
        // Opacity stays at 0.9 while more than about 0.83 s remain, then drops linearly; asap 0.5
        // gives 0.6 * 0.9 = 0.54.
        float a = Math.min(1f, asap * 1.2f) * 0.9f;
        float w = game.W, h = game.H;
        Paint p = game.p;
        p.setColor(((int) (a * 235) << 24) | 0xA9B4BD); c.drawRect(0, 0, w, h, p);
        for (int i = 0; i < 9; i++) {
            // Nine puffs sit on a 3 × 3 grid and drift by sine and cosine of game time.
            float x = (.1f + (i % 3) * .4f) * w + (float) Math.sin(game.t * .9 + i * 1.7) * w * .08f;
            float y = (.18f + (i / 3) * .3f) * h + (float) Math.cos(game.t * .7 + i) * h * .04f;
            p.setColor(((int) (a * 120) << 24) | 0xE6EBEF); c.drawCircle(x, y, w * .28f, p);
            p.setColor(((int) (a * 70) << 24) | 0x778591); c.drawCircle(x + w * .06f, y + h * .03f, w * .2f, p);
        }
        // The countdown rounds up, so 3.2 s left shows as 4s.
        game.text(c, "Tidak terlihat!  " + (int) Math.ceil(asap) + "s", w / 2, h * .5f, w * .07f, ((int) (a * 255) << 24) | 0xFFFFFF, Paint.Align.CENTER);
    }

    // ---- ikon senjata (dibuat lewat vektor Canvas, ada bentuk detail) ----
    void ikon(Canvas c, int jenis, float x, float y, float s, boolean goyang) {
        // The canvas is translated and restored around the drawing, so the caller's transform is
        // unchanged afterwards.
        c.save(); c.translate(x, y);
        // Only tilts when true; the HUD throw button passes true, ground items and projectiles
        // pass false.
        if (goyang) c.rotate((float) Math.sin(game.t * 3 + x * 0.01f) * 8f);
        // Any type other than 1 or 2 draws the smoke bomb.
        if (jenis == BOTOL) botol(c, s);
        else if (jenis == TAI) tai(c, s);
        else bomAsap(c, s);
        c.restore();
    }

    /**
     * Draws centred on the origin at size s. It uses the shared Paint and Path and leaves the
     * paint back in FILL style with no shader.
     */
    void botol(Canvas c, float s) {             // botol kaca berleher dengan label
        Paint p = game.p; Path path = game.path;
        float hw = s * .16f;
        path.reset();
        path.moveTo(-s * .05f, -s * .4f); path.lineTo(s * .05f, -s * .4f); path.lineTo(s * .05f, -s * .2f);
        path.cubicTo(s * .06f, -s * .12f, hw, -s * .1f, hw, -s * .02f); path.lineTo(hw, s * .3f);
        path.quadTo(hw, s * .36f, hw * .6f, s * .36f); path.lineTo(-hw * .6f, s * .36f); path.quadTo(-hw, s * .36f, -hw, s * .3f);
        path.lineTo(-hw, -s * .02f); path.cubicTo(-hw, -s * .1f, -s * .06f, -s * .12f, -s * .05f, -s * .2f); path.close();
        // The gradient applies only to the body fill and is cleared right after, so the label and
        // outline use plain colours.
        game.useShader(new LinearGradient(-hw, 0, hw, 0, new int[]{0xFF1B5E20, 0xFF43A047, 0xFF2E7D32, 0xFF124116}, new float[]{0, .35f, .7f, 1}, Shader.TileMode.CLAMP));
        c.drawPath(path, p); p.setShader(null);
        p.setColor(0xFFFFF3C4); game.rf.set(-hw, s * .06f, hw, s * .24f); c.drawRect(game.rf, p);    // label
        p.setColor(0xFFD83A3A); game.rf.set(-hw, s * .12f, hw, s * .17f); c.drawRect(game.rf, p);
        p.setColor(0x66FFFFFF); game.rf.set(-hw * .7f, -s * .05f, -hw * .4f, s * .3f); c.drawRoundRect(game.rf, s * .03f, s * .03f, p); // kilau
        p.setColor(0xFFFFC107); game.rf.set(-s * .06f, -s * .44f, s * .06f, -s * .38f); c.drawRoundRect(game.rf, s * .02f, s * .02f, p);  // tutup emas
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.5f, s * .02f)); p.setColor(0xFF0B2E10);
        c.drawPath(path, p); p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws centred on the origin at size s and switches the shared paint back to FILL once the
     * stroked parts are done.
     */
    void tai(Canvas c, float s) {               // kotoran lucu, mata melotot
        Paint p = game.p; Path path = game.path;
        p.setColor(0xFF5D4037); game.rf.set(-s * .24f, s * .08f, s * .24f, s * .32f); c.drawOval(game.rf, p);
        p.setColor(0xFF6D4C41); game.rf.set(-s * .18f, -s * .08f, s * .18f, s * .16f); c.drawOval(game.rf, p);
        p.setColor(0xFF795548); game.rf.set(-s * .12f, -s * .22f, s * .12f, -s * .02f); c.drawOval(game.rf, p);
        path.reset(); path.moveTo(-s * .06f, -s * .2f); path.quadTo(s * .02f, -s * .46f, s * .09f, -s * .3f); path.quadTo(s * .04f, -s * .28f, s * .05f, -s * .2f); path.close();
        p.setColor(0xFF795548); c.drawPath(path, p);
        p.setColor(0x44FFFFFF); game.rf.set(-s * .14f, s * .1f, -s * .04f, s * .16f); c.drawOval(game.rf, p);   // kilau
        p.setColor(0xFFFFFFFF); c.drawCircle(-s * .06f, s * .02f, s * .045f, p); c.drawCircle(s * .06f, s * .02f, s * .045f, p);
        p.setColor(0xFF111111); c.drawCircle(-s * .05f, s * .025f, s * .02f, p); c.drawCircle(s * .07f, s * .025f, s * .02f, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.2f, s * .02f)); p.setColor(0xFF111111);    // mulut lucu
        path.reset(); path.moveTo(-s * .05f, s * .11f); path.quadTo(0, s * .15f, s * .05f, s * .11f); c.drawPath(path, p);
        p.setColor(0xAA9CCC65);                                                                                 // garis bau bergelombang
        for (int i = -1; i <= 1; i++) {
            // Each of the three stink lines sways with game time, offset in phase by 1.3 radians
            // from its neighbour.
            float d = (float) (game.t * 3 + i * 1.3), ox = i * .16f * s;
            path.reset(); path.moveTo(ox, -.28f * s); path.cubicTo(ox + (float) Math.sin(d) * .05f * s, -.34f * s, ox - (float) Math.sin(d) * .05f * s, -.4f * s, ox, -.46f * s);
            c.drawPath(path, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws centred on the origin at size s, clearing the gradient shader and stroke style before
     * returning.
     */
    void bomAsap(Canvas c, float s) {           // bom asap dengan sumbu
        Paint p = game.p; Path path = game.path;
        p.setColor(0x55FFFFFF); c.drawCircle(-s * .16f, -s * .18f, s * .08f, p); c.drawCircle(s * .18f, -s * .2f, s * .06f, p); c.drawCircle(0, -s * .34f, s * .07f, p);
        game.useShader(new RadialGradient(-s * .07f, -s * .02f, s * .3f, new int[]{0xFF90A4AE, 0xFF37474F, 0xFF1C262B}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(0, s * .08f, s * .22f, p); p.setShader(null);
        p.setColor(0x66FFFFFF); game.rf.set(-s * .14f, -s * .04f, -s * .04f, s * .06f); c.drawOval(game.rf, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2f, s * .035f)); p.setColor(0xFF6D4C41);     // sumbu
        path.reset(); path.moveTo(s * .08f, -s * .1f); path.quadTo(s * .18f, -s * .2f, s * .1f, -s * .3f); c.drawPath(path, p);
        p.setStyle(Paint.Style.FILL);
        // k pulses between 0.2 and 1.0, so the spark flickers quickly in size.
        float k = (float) Math.sin(game.t * 14) * 0.4f + 0.6f;                                             // percikan api
        p.setColor(0xFFFFC107); c.drawCircle(s * .1f, -s * .31f, s * .05f * k, p);
        p.setColor(0xFFFF5722); c.drawCircle(s * .1f, -s * .31f, s * .028f * k, p);
    }

    /**
     * status 0 means flying and 1 means impact. jarak is distance travelled in cells, putar is
     * spin in degrees, sendiri marks a local shot, and dari is the thrower's name.
     */
    static class Peluru { int jenis; float x, baris, vx, vy, jarak, putar, timer, sisi; int status; boolean sendiri; String dari = ""; }
}
