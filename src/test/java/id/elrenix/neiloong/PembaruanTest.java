package id.elrenix.neiloong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PembaruanTest {

    static String tanda(PrivateKey k, String data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(k);
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    public void manifesBertandaTangan() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair(), lain = gen.generateKeyPair();
        String kunci = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        String data = "2|3.26.0|https://contoh.test/neiloong.apk|1700000000000";

        Pembaruan.Info i = Pembaruan.urai(data + "|" + tanda(kp.getPrivate(), data), kunci);
        assertEquals(2, i.kode);
        assertEquals("3.26.0", i.nama);
        assertEquals("https://contoh.test/neiloong.apk", i.url);
        assertEquals(1700000000000L, i.waktu);

        // kode diubah setelah ditandatangani
        assertNull(Pembaruan.urai("9" + data.substring(1) + "|" + tanda(kp.getPrivate(), data), kunci));
        // ditandatangani kunci lain
        assertNull(Pembaruan.urai(data + "|" + tanda(lain.getPrivate(), data), kunci));
    }
}
