package id.elrenix.neiloong;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerjemahTest {

    /**
     * Kamus kecil dalam format kamus.txt. Kata-katanya karangan, agar kamus.txt asli yang mungkin
     * sudah dimuat tes lain di sandbox yang sama tidak mengubah hasilnya.
     */
    static final String KAMUS = "# uji\n[slang]\nzbk\tzebok\n[ie]\nzebok\tzork\nmowa\tplum\nzuh\t\n"
            + "[ei]\nzork\tzebok\nplum\tmowa\n[partikel]\nzuh\n";

    @BeforeClass
    public static void muatKamus() throws Exception {
        Kamus.muat(new ByteArrayInputStream(KAMUS.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void balik() { L.set(false); }

    /** Minta terjemahan lalu tunggu sampai utas "terjemah" selesai. */
    static int tunggu(String teks) throws InterruptedException {
        Terjemah.minta(teks);
        for (int i = 0; i < 500 && Terjemah.status(teks) == Terjemah.MEMUAT; i++) Thread.sleep(10);
        return Terjemah.status(teks);
    }

    @Test
    public void indonesiaKeInggris() throws Exception {
        L.set(true);
        assertEquals(Terjemah.SELESAI, tunggu("zbk mowa"));
        assertEquals("Zork plum", Terjemah.hasil("zbk mowa"));
        assertEquals(Terjemah.SAMA, tunggu("zork plum"));
        assertEquals(Terjemah.TIDAK, tunggu("qqx vvj"));
        // "zuh" (entri [ie] kosong, juga partikel) membuatnya terbaca Indonesia, tapi tak satu kata pun diterjemahkan
        assertEquals(Terjemah.TIDAK, tunggu("Rizky zuh"));
    }

    @Test
    public void inggrisKeIndonesia() throws Exception {
        L.set(false);
        assertEquals(Terjemah.SELESAI, tunggu("Zork plum"));
        assertEquals("Zebok mowa", Terjemah.hasil("Zork plum"));
        assertEquals(Terjemah.SAMA, tunggu("zebok mowa"));
    }
}
