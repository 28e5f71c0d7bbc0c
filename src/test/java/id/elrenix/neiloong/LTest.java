/*
 * Robolectric tests of L.t. With English on, an exact entry and a pattern containing a number and
 * a translatable part come out in English. With it off, the text is returned unchanged.
 */
package id.elrenix.neiloong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LTest {

    @Test
    public void inggrisMenerjemahkanEntriDanPola() {
        L.set(true);
        assertEquals("Translate", L.t("Terjemahkan"));
        // {n} tetap angka; isi {} diterjemahkan lagi lewat entri tepatnya
        assertEquals("Level 3  •  Morning Garden", L.t("Level 3  •  Taman Pagi"));
    }

    @Test
    public void indonesiaTidakMengubahTeks() {
        L.set(false);
        assertEquals("Level 3  •  Taman Pagi", L.t("Level 3  •  Taman Pagi"));
    }
}
