package id.elrenix.neiloong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Test
    public void gabungEMenggantiEntriBerkunciSama() {
        // entri b diperbarui dan pindah ke belakang; c ditambahkan
        assertEquals("E k a,1|b,3|c,4", Net.gabungE("E k a,1|b,2", "E k b,3|c,4"));
        // kunci berbeda: baris baru menang
        assertEquals("E j b,3", Net.gabungE("E k a,1", "E j b,3"));
    }
}
