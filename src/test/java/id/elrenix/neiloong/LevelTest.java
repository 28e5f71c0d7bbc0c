/*
 * Tests of level and enemy rules on a GameView built through MainActivity. Before each test, the
 * random source gets seed 11, solo level 1 starts, and enemies are cleared, so each test sets up
 * only the hazards it needs. Helpers find the first row of a given type, advance time in 0.02 s
 * steps through langkah, and place a single enemy on cleared grass. The tests cover seeded map
 * generation, cars, logs, diving turtles, solid obstacles, keys and the gate, timeout and respawn,
 * game over, enemy path following, bite reach and lunges.
 */
package id.elrenix.neiloong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;

/** Aturan level dan musuh, lewat GameView yang dibangun MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LevelTest {
    GameView g;

    /**
     * The game view is the first child of the activity's content frame. GameViewTest reuses this
     * helper.
     */
    static GameView buka() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (GameView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Before
    public void siap() {
        g = buka();
        // A fixed seed makes the row layout that baris searches the same on every run.
        g.rnd = new Random(11);
        g.ui.startSolo(1);
        g.enemies.clear();
    }

    /** Baris pertama berjenis tertentu, mulai dari baris 1. */
    int baris(int jenis) {
        for (int r = 1; r < g.N; r++) if (g.type[r] == jenis) return r;
        throw new AssertionError("tidak ada baris " + jenis);
    }

    void jalan(float detik) {
        // The clock and the simulation advance together. jalan(0.1f) runs about 5 steps.
        for (float s = 0; s < detik; s += 0.02f) { g.t += 0.02; g.langkah(0.02f); }
    }

    @Test
    public void benihSamaPetaSama() {
        String[] peta = new String[2];
        for (int i = 0; i < 2; i++) {
            // Generating level 5 twice with seed 77 must give identical fingerprints of row types,
            // obstacles, lane objects, keys, bots and enemies.
            g.rnd = new Random(77); g.level = 5; g.initLevel();
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < g.N; r++) {
                sb.append(g.type[r]).append(java.util.Arrays.toString(g.obs[r]));
                if (g.jalur[r] != null) for (float[] b : g.jalur[r].benda) sb.append(java.util.Arrays.toString(b));
            }
            sb.append(java.util.Arrays.deepToString(g.kunci)).append(java.util.Arrays.deepToString(g.bot));
            for (GameView.Enemy e : g.enemies) sb.append(e.kol).append(',').append(e.brs).append(e.boss);
            peta[i] = sb.toString();
        }
        assertEquals(peta[0], peta[1]);
        assertTrue(g.N > 6);
        assertEquals(3, g.type[g.N - 1]);
        assertTrue("level 5 punya bos", g.enemies.get(g.enemies.size() - 1).boss);
    }

    @Test
    public void mobilDepanMembunuhBelakangMemusingkan() {
        int r = baris(1);
        GameView.Jalur j = g.jalur[r];
        float[] b = j.benda.get(0);
        // The front is at 80% of the car's length in its direction of travel, and the back at 20%.
        // For a car at x=4 with length 2 moving right, the front is 5.6 and the back 4.4. px is
        // offset by 0.5 so the player's centre sits on that point.
        float x = g.posisi(j, b), depan = j.dir > 0 ? x + b[1] * 0.8f : x + b[1] * 0.2f,
                belakang = j.dir > 0 ? x + b[1] * 0.2f : x + b[1] * 0.8f;
        g.py = r; g.px = belakang - 0.5f;
        // Touching the back only stuns. The front kills, leaving 2 lives.
        g.bahaya(0f);
        assertEquals(1, g.state);
        assertTrue(g.stun > 0);
        g.stun = 0; g.stunCool = 0;
        g.px = depan - 0.5f;
        g.bahaya(0f);
        assertEquals(2, g.state);
        assertEquals("Tertabrak!", g.deadWhy);
        assertEquals(2, g.lives);
    }

    @Test
    public void kayuMembawaAirMenenggelamkan() {
        int r = baris(2);
        GameView.Jalur j = g.jalur[r];
        float[] kayu = null;
        for (float[] b : j.benda) if (b[2] == GameView.KAYU || b[3] == 0) { kayu = b; break; }
        float x = g.posisi(j, kayu) + kayu[1] / 2;
        // If the log's centre lies outside 1..13, the clock is shifted so the centre lands near
        // 7.5. For example, centre 15 with dir 1 and v 2 shifts t by -3.75.
        if (x < 1 || x > 13) { g.t += (7.5 - x) / (j.dir * j.v); x = g.posisi(j, kayu) + kayu[1] / 2; }
        g.py = r; g.px = x - 0.5f;
        g.bahaya(0.1f);
        assertEquals(1, g.state);
        // Riding the log carries the player by dir*v*0.1 in the 0.1 s step.
        assertEquals(x - 0.5f + j.dir * j.v * 0.1f, g.px, 1e-4);
        // The player is put just past the lane's edge. The death reason depends on whether pijakan
        // finds footing there.
        g.px = j.dir > 0 ? 14.44f : -0.44f;
        float[] bawah = g.pijakan(r, g.px + 0.5f);
        g.bahaya(0.1f);
        assertEquals(2, g.state);
        assertEquals(bawah == null ? "Tenggelam!" : "Terbawa arus!", g.deadWhy);
    }

    @Test
    public void kuraMenyelamMenjatuhkanPenumpang() {
        int r = baris(2);
        GameView.Jalur j = g.jalur[r];
        j.benda.clear();
        float[] kura = {5f, 3f, GameView.KURA, 1f, 0f};
        j.benda.add(kura);
        // At one second after level start, the turtle is surfaced and carries the player.
        g.py = r; g.t = g.levelT0 + 1.0;
        g.px = g.posisi(j, kura) + 1f;
        g.bahaya(0f);
        assertEquals(1, g.state);
        g.t = g.levelT0 + 4.2;                         // di bawah air
        g.px = g.posisi(j, kura) + 1f;
        g.bahaya(0f);
        assertEquals("Tenggelam!", g.deadWhy);
    }

    @Test
    public void bendaPadatMenolakDanMemusingkan() {
        g.py = 0; g.px = 4; g.hop = 0;
        // An obstacle at row 1, column 4 blocks the hop from (4,0). Removing it lets the same hop
        // succeed.
        g.type[1] = 0; g.obs[1][4] = 1;
        assertFalse(g.lompat(2));
        assertEquals(0, g.py);
        assertTrue(g.stun > 0);
        g.stun = 0; g.obs[1][4] = 0;
        assertTrue(g.lompat(2));
        assertEquals(1, g.py);
    }

    @Test
    public void kunciDanGerbangMenyelesaikanLevel() {
        // Collecting the three keys scores 150 each, 450 in all, and sets mask bits 0–2, which is
        // 7.
        for (int k = 0; k < 3; k++) {
            g.px = g.kunci[k][0]; g.py = g.kunci[k][1];
            g.mendarat();
        }
        assertEquals(3, g.kunciDapat);
        assertEquals(7, g.maskKunci());
        assertEquals(450, g.score);
        int tamat = g.ui.tamat;
        g.py = g.N - 2; g.px = 7; g.hop = 0; g.obs[g.N - 2][7] = 0;
        // With all keys held, the hop into the gate does not move the player but starts gate phase
        // 1. Five seconds later, level 2 starts from row 0 with progress saved.
        assertFalse(g.lompat(2));                       // kunci dipasang dulu
        assertEquals(1, g.gerbangFase);
        jalan(5f);
        assertEquals(2, g.level);
        assertEquals(tamat + 1, g.ui.tamat);
        assertEquals(2, g.sp.getInt("unlocked", 1));
        assertEquals(450, g.sp.getInt("best", 0));
        assertEquals(0, g.py);
    }

    @Test
    public void gerbangTerkunciTanpaTigaKunci() {
        // Without keys, the gate neither opens nor moves the player.
        g.py = g.N - 2; g.px = 7; g.obs[g.N - 2][7] = 0;
        assertFalse(g.lompat(2));
        assertEquals(0, g.gerbangFase);
        assertEquals(g.N - 2, g.py);
    }

    @Test
    public void waktuHabisLaluKembaliDiRumput() {
        int r = baris(1);
        // The last grass row is set just before the road, so the respawn after the timeout lands
        // there with the timer close to full.
        g.lastGrass = r - 1;
        g.py = r; g.px = 7; g.timeLeft = 0.01f;
        g.jalur[r].benda.clear();
        jalan(0.1f);
        assertEquals("Waktu habis", g.deadWhy);
        jalan(2f);
        assertEquals(1, g.state);
        assertEquals(r - 1, g.py);
        assertEquals(0, g.type[g.py]);
        assertEquals(g.timeMax, g.timeLeft, 1f);
    }

    @Test
    public void nyawaHabisGameOver() {
        // Losing the last life leads to game over (state 3) within 2 seconds.
        g.lives = 1;
        g.mati("Tenggelam!", 2);
        jalan(2f);
        assertEquals(3, g.state);
        assertEquals(0, g.lives);
    }

    // ---- Musuh ----

    GameView.Enemy musuh(boolean boss) {
        int r = 1;
        // Rows 1 and 2 are cleared to grass across all 15 columns, then one enemy is added at
        // column 2, row 1.
        for (int c = 0; c < 15; c++) { g.type[r] = 0; g.obs[r][c] = 0; g.type[r + 1] = 0; g.obs[r + 1][c] = 0; }
        g.tambahMusuh(2, r, boss);
        return g.enemies.get(g.enemies.size() - 1);
    }

    @Test
    public void rencanaSamaDenganLangkah() {
        GameView.Enemy e = musuh(false);
        // With the player at (6,1), the enemy plans the cells 3, 4, 5. Each loop waits until the
        // enemy leaves its previous cell, then checks that it stands on the next planned one.
        g.py = 1; g.px = 6; g.timeLeft = 999;
        jalan(0.05f);
        assertEquals(1, e.st);
        assertEquals(3, e.nPath);
        int[] pc = e.pc.clone(), pr = e.pr.clone();
        assertArrayEquals(new int[]{3, 4, 5}, pc);
        for (int k = 0; k < 3; k++) {
            while (e.kol == (k == 0 ? 2 : pc[k - 1])) jalan(0.02f);
            assertEquals(pc[k], e.kol);
            assertEquals(pr[k], e.brs);
        }
    }

    @Test
    public void jangkauanGigitBiasaDanBos() {
        GameView.Enemy e = musuh(false);
        // An ordinary enemy at (5,1) reaches x 6 on its row but not 6.2 or the next row. A boss
        // reaches both.
        e.kol = 5; e.brs = 1;
        assertTrue(g.jangkauGigit(e, 6f, 1));
        assertFalse(g.jangkauGigit(e, 6.2f, 1));
        assertFalse(g.jangkauGigit(e, 5f, 2));
        e.boss = true;
        assertTrue(g.jangkauGigit(e, 6.2f, 1));
        assertTrue(g.jangkauGigit(e, 5f, 2));
        // Terjangan menggigit sekali.
        e.kol = 5; e.brs = 1; e.st = 2; e.stT = 0; e.biteChecked = false;
        g.py = 1; g.px = 6;
        g.gerakMusuh(0.02f);
        assertEquals("Digigit!", g.deadWhy);
    }

    @Test
    public void hidupLagiTidakDiSelMusuh() {
        GameView.Enemy e = musuh(false);
        // Respawning beside the enemy puts the player in a different column from it.
        g.lastGrass = 1; g.px = 2; g.py = 1;
        g.respawn(false);
        assertTrue(Math.round(g.px) != e.kol);
    }

    @Test
    public void terjanganDariSelTujuan() {
        GameView.Enemy e = musuh(false);
        g.timeLeft = 999;
        e.st = 3; e.stT = 1; e.nPath = 1; e.pc[0] = 2; e.pr[0] = 2;   // langkah terakhir: naik ke (2,2)
        g.py = 1; g.px = 3;                                          // pemain di samping sel yang ditinggalkan
        // The lunge starts from the cell the enemy is moving into, so a player beside the cell it
        // left survives.
        jalan(0.3f);
        assertEquals(1, g.state);
    }

    @Test
    public void sentuhanMenggigitMenjauhAman() {
        GameView.Enemy e = musuh(false);
        // A tired enemy (st 4) is harmless on contact. Contact with an ordinary enemy (st 0)
        // kills, with deadKind 0.
        e.st = 4; g.py = 1; g.px = 2;
        g.gerakMusuh(0.02f);
        assertEquals(1, g.state);                       // lelah: tak berbahaya
        e.st = 0; e.stT = 0;
        g.gerakMusuh(0.02f);
        assertEquals(2, g.state);
        assertEquals(0, g.deadKind);
    }
}
