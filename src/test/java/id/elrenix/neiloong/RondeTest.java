package id.elrenix.neiloong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

        a.multi.mode = 1;
        a.multi.startRound();
        tunggu(() -> b.multi.mode == 1 && b.lives == 3 && b.state == 1);
        b.multi.onLocalGoal();                            // B pertama di gerbang
        tunggu(() -> nb.equals(a.multi.winner) && nb.equals(b.multi.winner));
        assertTrue(b.goalWait);
        a.multi.leave(true); b.multi.leave(true);
    }
}
