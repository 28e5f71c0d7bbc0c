package id.elrenix.neiloong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Model3DTest {

    /**
     * Kotak badan (bone 1, kaki di y -1.5) dan satu titik kepala (bone 0, vertex 8) tanpa segitiga.
     * telinga mengisi header[20].
     */
    static Model3D model(float telinga) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(0); o.writeInt(9); o.writeInt(12);
        for (int i = 0; i < 32; i++) o.writeFloat(i == 20 ? telinga : 0f);
        for (int i = 0; i < 9; i++) {
            float x = (i & 1) != 0 ? .5f : -.5f, y = (i & 2) != 0 ? .5f : -1.5f, z = (i & 4) != 0 ? .5f : -.5f;
            if (i == 8) { x = 0; y = 0.8f; z = 0; }
            o.writeFloat(x); o.writeFloat(y); o.writeFloat(z);
            o.writeByte(x > 0 ? 73 : -73); o.writeByte(y > 0 ? 73 : -73); o.writeByte(z > 0 ? 73 : -73);
            o.writeByte(0xE0); o.writeByte(0x80); o.writeByte(0x30);
            int bone = i == 8 ? 0 : 1;
            o.writeByte(bone); o.writeByte(bone); o.writeByte(255); o.writeByte(0);
        }
        for (int v : new int[]{4, 5, 7, 4, 7, 6, 1, 0, 2, 1, 2, 3, 5, 1, 3, 5, 3, 7, 0, 4, 6, 0, 6, 2, 6, 7, 3, 6, 3, 2, 0, 1, 5, 0, 5, 4})
            o.writeShort(v);
        return Model3D.muat(new ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    public void kotakTergambar() throws IOException {
        Model3D.Hasil h = new Model3D.Hasil();
        model(0f).gambar(Rangka.diam(0f), null, 1f, 12f, h);
        int isi = 0;
        for (int i = 0; i < h.w * h.h; i++) if ((h.px[i] >>> 24) != 0) isi++;
        assertTrue("piksel terisi: " + isi, isi > 100);
    }

    @Test
    public void kepalaTanpaTelingaNaikSekali() throws IOException {
        Rangka.Pose p = new Rangka.Pose();
        p.turun = 0.3f;
        Model3D tanpa = model(0f), dengan = model(1f);
        tanpa.gambar(p, null, 1f, 12f, new Model3D.Hasil());
        dengan.gambar(p, null, 1f, 12f, new Model3D.Hasil());
        // kaki kembali ke tanah, dan kepala naik sama jauhnya dengan model bertelinga
        assertEquals(-1.5f, tanpa.worldY[0], 1e-4f);
        assertEquals(dengan.worldY[8], tanpa.worldY[8], 1e-4f);
    }
}
