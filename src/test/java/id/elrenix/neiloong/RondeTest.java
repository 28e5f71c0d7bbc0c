package id.elrenix.neiloong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Ronde jaringan antara dua GameView di satu dunia, lewat broker sungguhan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RondeTest {
    GameView a, b;

    void tunggu(Callable<Boolean> syarat) throws Exception {
        for (int i = 0; i < 500; i++) {
            a.multi.poll(); b.multi.poll();
            a.multi.tick(0.02f); b.multi.tick(0.02f);
            if (syarat.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("tidak terjadi");
    }

    /** A di kolom 7, B di kolom 8 pada baris 0 (rumput), sampai keduanya saling melihat di sana. */
    void bersebelahan() throws Exception {
        a.px = 7; a.py = 0; b.px = 8; b.py = 0;
        Multi.Remote rb = a.multi.peers.get(b.multi.myName), ra = b.multi.peers.get(a.multi.myName);
        tunggu(() -> rb.tx == 8 && rb.trow == 0 && ra.tx == 7 && ra.trow == 0 && Math.abs(ra.row) < 0.01f);
    }

    @Test
    public void kerjaSamaLaluBalapan() throws Exception {
        a = LevelTest.buka(); b = LevelTest.buka();
        String n = Long.toString(System.nanoTime() % 1000000000L, 36);
        final String na = "ra" + n, nb = "rb" + n;
        a.multi.myName = na; b.multi.myName = nb;
        a.multi.bukaDunia("u" + n, "Uji Ronde");
        tunggu(() -> a.multi.net.connected);
        b.multi.masukDunia("u" + n, "Uji Ronde", false);
        tunggu(() -> b.multi.net.connected && a.multi.peers.containsKey(nb) && b.multi.peers.containsKey(na));

        a.multi.mode = 0;
        a.multi.startRound();
        tunggu(() -> b.netGame && b.state == 1);
        assertEquals(GameUi.GAME, b.ui.screen);
        assertArrayEquals(a.type, b.type);
        assertEquals(Arrays.deepToString(a.kunci), Arrays.deepToString(b.kunci));
        assertEquals(Arrays.deepToString(a.bot), Arrays.deepToString(b.bot));
        assertEquals(5, b.lives);

        a.px = a.kunci[0][0]; a.py = a.kunci[0][1];
        a.mendarat();                                     // kunci diambil A
        tunggu(() -> (b.kunciAmbil & 1) != 0);
        assertEquals(1, b.kunciDapat);
        a.mati("Tenggelam!", 2);                          // nyawa bersama
        tunggu(() -> b.lives == 4);
        a.respawn(false); a.state = 1; a.startAt = a.t;
        a.senjata.stok[Senjata.BOTOL] = 1; a.senjata.slot = Senjata.BOTOL;
        a.senjata.lempar();                               // lemparan sampai ke B
        tunggu(() -> !b.senjata.peluru.isEmpty());

        for (GameView g : new GameView[]{b, a}) {         // B turun sendiri, lalu A menurunkan B
            bersebelahan();
            a.multi.mintaGendong(nb);
            tunggu(() -> na.equals(b.digendongOleh) && a.multi.terhubungGendong());
            g.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
            Multi.Remote pembawa = b.multi.peers.get(na);   // B digambar di atas A
            float x = g == b ? pembawa.sx : g.heroSx, y = g == b ? pembawa.sy - g.cell * pembawa.sc * 0.9f : g.heroSy;
            long w = SystemClock.uptimeMillis();
            g.dispatchTouchEvent(MotionEvent.obtain(w, w, MotionEvent.ACTION_DOWN, x, y, 0));
            g.t += 0.6; g.cekTekanLama();                 // tokoh sendiri ditahan
            assertTrue(g.ui.menuAktif && g.ui.menuTarget == null);
            g.ui.onBtn("emo" + Multi.ID_TURUN);
            tunggu(() -> b.digendongOleh.isEmpty() && !a.multi.terhubungGendong());
        }

        bersebelahan();                                   // naik level melepas gendongan
        a.multi.mintaGendong(nb);
        tunggu(() -> na.equals(b.digendongOleh));
        a.multi.kirimLevelBerikut();
        tunggu(() -> b.level == 2);
        assertEquals("", b.digendongOleh);

        a.multi.kirimKeLobi();                            // ke lobi, lalu segera balapan
        a.multi.mode = 1;
        a.multi.startRound();
        long mulai = System.currentTimeMillis();
        tunggu(() -> System.currentTimeMillis() - mulai > 1600);
        assertEquals(GameUi.GAME, b.ui.screen);
        tunggu(() -> b.multi.mode == 1 && b.lives == 3 && b.state == 1);
        b.lives = 1; b.mati("Tertabrak!", 1);            // nyawa B habis, balapan berlanjut
        b.deadT = 2; b.langkahPemain(0.02f, true);
        assertEquals(3, b.state);
        long habis = System.currentTimeMillis();
        tunggu(() -> System.currentTimeMillis() - habis > 1500);
        assertNull(a.multi.pemainDi(b.px, b.py));
        assertNull(a.multi.nearestAlive(b.px, b.py));

        a.multi.startRound();
        tunggu(() -> b.lives == 3 && b.state == 1);
        b.multi.onLocalGoal();                            // B pertama di gerbang
        tunggu(() -> nb.equals(a.multi.winner) && nb.equals(b.multi.winner));
        assertTrue(b.goalWait);

        bersebelahan();                                   // B keluar akun sambil menggendong A: A lepas
        b.multi.mintaGendong(na);
        tunggu(() -> nb.equals(a.digendongOleh));
        b.ui.onBtn("logout");
        tunggu(() -> a.digendongOleh.isEmpty());
        a.multi.leave(true);
    }
}
