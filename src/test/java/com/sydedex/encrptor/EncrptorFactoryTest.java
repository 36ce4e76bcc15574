/*
 * Checks the key file format and the coordinate round trip of the singleton factory: strings made
 * under a key version decode back exactly, report that version, and still decode after the keys
 * are reloaded.
 */
package com.sydedex.encrptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EncrptorFactoryTest {

    @Test
    public void producesKeyFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncrptorFactory.produceKeyFile(out);
        byte[] b = out.toByteArray();
        // 3328 bytes is 256 groups of 13; the first byte of each group may be only 0 or 1, and
        // every other byte 0 to 9.
        assertEquals(3328, b.length);
        for (int i = 0; i < b.length; i++) {
            int max = i % 13 == 0 ? 1 : 9;
            assertTrue(b[i] >= 0 && b[i] <= max);
        }
    }

    @Test
    public void encryptsAndDecryptsUnderItsVersion() throws Exception {
        EncrptorFactory f = EncrptorFactory.getInstance();
        String east = f.getStrFormCoordinate(116.397428, 0);
        String south = f.getStrFormCoordinate(-39.90923, 255);
        // A delta of 0 demands exactly the same double back.
        assertEquals(116.397428, f.getCoordinate(east), 0);
        assertEquals(-39.90923, f.getCoordinate(south), 0);
        assertEquals(0, f.getKeyNum(east));
        assertEquals(255, f.getKeyNum(south));
    }

    @Test
    public void reloadKeepsEncryptedStrings() throws Exception {
        EncrptorFactory f = EncrptorFactory.getInstance();
        String s = f.getStrFormCoordinate(116.397428, f.getRandomKeyVersion());
        f.reloadEncrpterKeys();
        assertEquals(116.397428, f.getCoordinate(s), 0);
    }
}
