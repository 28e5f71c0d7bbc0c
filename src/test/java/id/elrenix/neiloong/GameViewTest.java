/*
 * Robolectric UI tests of the GameView that MainActivity builds. Time is driven by advancing the
 * main looper 16 ms per frame and drawing into a bitmap. Taps are dispatched as touch events, and
 * GameUi buttons are pressed by id at their centres. The tests cover the splash-to-auth transition
 * with dictionary translation, registration through the dialog, skin rules and persistence, level
 * start, swipes and back navigation, and the colour of the drawn character.
 */
package id.elrenix.neiloong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Aplikasi dari MainActivity: mulai, layar menu, sentuhan, skin, tokoh. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest {
    GameView g;
    /**
     * 720x1280 equals the w360dp-h640dp configuration at xhdpi, where each dp is 2 pixels.
     */
    final Bitmap layar = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);

    GameView buka() {
        g = LevelTest.buka();
        return g;
    }

    /** Bingkai 16 ms: jam maju lalu view digambar seperti jendela menggambarnya. */
    void bingkai(float detik) {
        // Each pass advances the clock 16 ms and draws once. bingkai(0.05f) runs for s = 0, 0.016,
        // 0.032 and 0.048, so 4 frames.
        for (float s = 0; s < detik; s += 0.016f) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            g.draw(new Canvas(layar));
        }
    }

    void ketuk(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, followed by a few frames so the tap takes
        // effect.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        bingkai(0.05f);
    }

    void tekanTombol(String id) {
        // Iterates a copy so that a tap which changes the button list does not disturb the loop.
        for (GameUi.Btn b : new ArrayList<>(g.ui.btns))
            if (b.id.equals(id)) { ketuk(b.r.centerX(), b.r.centerY()); return; }
        throw new AssertionError("tombol tidak ada: " + id);
    }

    @Test
    public void splashLaluAuthTanpaAkun() throws Exception {
        buka();
        String pesan = "aku mau main lagi";               // kamus.txt dimuat saat mulai
        // Polls up to 200 times, 20 ms apart, asking again each time, until the translation
        // finishes.
        for (int i = 0; i < 200 && Terjemah.status(pesan) != Terjemah.SELESAI; i++) { Terjemah.minta(pesan); Thread.sleep(20); }
        assertEquals("I want to play again", Terjemah.hasil(pesan));
        assertEquals(GameUi.SPLASH, g.ui.screen);
        // 6 seconds of frames take the UI past the splash screen.
        bingkai(6f);
        assertEquals(GameUi.AUTH, g.ui.screen);
        assertTrue(g.sfx.on == g.ui.sndOn);
        // A pixel near the top differs from one near the bottom, so the screen was not drawn as
        // one flat colour.
        assertNotEquals(layar.getPixel(360, 200), layar.getPixel(360, 1100));
        assertFalse(g.onBack());                          // AUTH: aplikasi keluar
    }

    @Test
    public void daftarAkunLaluHome() throws Exception {
        buka();
        bingkai(6f);
        tekanTombol("register");
        // kumpul gathers the dialog's text fields and clickable text views in tree order. The last
        // clickable one is pressed to submit.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<EditText> kolom = new ArrayList<>();
        ArrayList<TextView> tombol = new ArrayList<>();
        kumpul(d, kolom, tombol);
        // The nanoTime-derived suffix makes repeated runs unlikely to reuse an existing account
        // name.
        String nama = "uji" + (System.nanoTime() % 100000000L);
        kolom.get(0).setText(nama);
        kolom.get(1).setText("rahasia1");
        tombol.get(tombol.size() - 1).performClick();
        // Waits up to 400 rounds of 20 ms for registration to reach HOME, drawing a frame each
        // round.
        for (int i = 0; i < 400 && g.ui.screen != GameUi.HOME; i++) { Thread.sleep(20); bingkai(0.016f); }
        assertEquals(GameUi.HOME, g.ui.screen);
        assertEquals(nama, g.sp.getString("acc_user", ""));
        assertEquals(nama, g.multi.myName);
    }

    /**
     * Depth-first walk of the view tree. An EditText counts only as a field, never as a button.
     */
    static void kumpul(View v, ArrayList<EditText> kolom, ArrayList<TextView> tombol) {
        if (v instanceof EditText) kolom.add((EditText) v);
        else if (v instanceof TextView && v.isClickable() && v.isEnabled()) tombol.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) kumpul(((ViewGroup) v).getChildAt(i), kolom, tombol);
    }

    @Test
    public void aturanSkin() {
        // Skins 0, 1 and 7 normalise to 4, while 6 stays 6.
        assertEquals(4, GameView.normSkin(0));
        assertEquals(4, GameView.normSkin(1));
        assertEquals(4, GameView.normSkin(7));
        assertEquals(6, GameView.normSkin(6));
        // Each skin in URUT_SKIN unlocks exactly at its listed requirement and not one below it.
        for (int i = 0; i < GameView.URUT_SKIN.length; i++) {
            int s = GameView.URUT_SKIN[i];
            assertEquals(GameView.SYARAT_SKIN[i], GameView.syaratSkin(s));
            assertTrue(GameView.terbuka(s, GameView.SYARAT_SKIN[i]));
            if (GameView.SYARAT_SKIN[i] > 0) assertFalse(GameView.terbuka(s, GameView.SYARAT_SKIN[i] - 1));
        }
        assertFalse(GameView.terbuka(0, 99));
        // Facing 0 gives yaw 0, facing 2 gives π, and facings 1 and 3 give opposite yaws.
        assertEquals(0f, GameView.yawDariHface(0), 0);
        assertEquals((float) Math.PI, GameView.yawDariHface(2), 0);
        assertEquals(-GameView.yawDariHface(1), GameView.yawDariHface(3), 0);
    }

    @Test
    public void pilihSkinDiHomeTersimpan() {
        buka();
        g.ui.go(GameUi.HOME);
        bingkai(0.1f);
        tekanTombol("skin_n");                            // skin ke-2 masih terkunci
        tekanTombol("skin_pilih");
        // The locked skin is not taken, so the selection stays 4.
        assertEquals(4, g.mySkin);
        // With one game completed, the second skin unlocks.
        g.ui.tamat = 1;
        bingkai(0.05f);
        tekanTombol("skin_pilih");
        int s = GameView.URUT_SKIN[1];
        assertEquals(s, g.mySkin);
        tekanTombol("skin_p");
        assertEquals(0, g.ui.pilihPos);
        g.sp.edit().putInt("tamat", 1).apply();
        assertEquals(s, buka().mySkin);                   // mulai ulang
    }

    @Test
    public void pilihLevelMulaiDanKembali() {
        buka();
        g.ui.go(GameUi.HOME);
        bingkai(0.1f);
        tekanTombol("levels");
        assertEquals(GameUi.LEVELS, g.ui.screen);
        tekanTombol("lv1");
        assertEquals(GameUi.GAME, g.ui.screen);
        assertEquals(1, g.state);
        bingkai(0.1f);
        // The row and the last-action time are recorded so the tap's effect can be checked.
        int baris = g.py;
        g.lastActT = g.t;
        ketuk(360, 900);                                  // ketuk = maju
        bingkai(0.4f);
        // The forward tap moves exactly one row, unless the player died or was stunned.
        assertTrue(g.py == baris + 1 || g.state != 1 || g.stun > 0);
        assertEquals(2, g.hface);
        long t = SystemClock.uptimeMillis();
        // A 200-pixel leftward drag in 80 ms reads as a left swipe.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 300, 905, 0));
        assertEquals(3, g.hface);                         // geser kiri
        // In GAME, back first opens the drawer, then closes it. Back from HELP goes HOME, and back
        // at HOME returns false.
        assertTrue(g.onBack());
        assertTrue(g.ui.drawer);
        assertTrue(g.onBack());
        assertFalse(g.ui.drawer);
        g.ui.go(GameUi.HELP);
        assertTrue(g.onBack());
        assertEquals(GameUi.HOME, g.ui.screen);
        assertFalse(g.onBack());
        g.ui.go(GameUi.GAME);                             // profil dari pengaturan dalam permainan
        g.ui.onBtn("settings");
        g.ui.onBtn("profil");
        // Back from the profile returns to the screen that opened it: SETTINGS here, HOME further
        // below.
        assertTrue(g.onBack());
        assertEquals(GameUi.SETTINGS, g.ui.screen);
        assertTrue(g.onBack());
        assertEquals(GameUi.GAME, g.ui.screen);
        g.ui.go(GameUi.HOME);
        g.ui.onBtn("profil");
        assertTrue(g.onBack());
        assertEquals(GameUi.HOME, g.ui.screen);
    }

    @Test
    public void tokohDigambarDenganWarnaSkin() {
        buka();
        g.mySkin = g.skinSel = 4;
        g.ui.go(GameUi.HOME);
        bingkai(0.2f);
        int n = 0;
        // Samples every 4th pixel in a 200x260 area (50 x 65 = 3250 samples). It counts those
        // within 40 per channel of the RGB value B9,77,3A expected for skin 4.
        for (int y = 300; y < 560; y += 4)
            for (int x = 260; x < 460; x += 4) {
                int c = layar.getPixel(x, y);
                if (Math.abs(((c >> 16) & 255) - 0xB9) < 40 && Math.abs(((c >> 8) & 255) - 0x77) < 40 && Math.abs((c & 255) - 0x3A) < 40) n++;
            }
        assertTrue("model 3D skin 4 tampil: " + n, n > 40);
        assertTrue(g.k3Sendiri.ada);
    }
}
