/*
 * Runs the webapp in an embedded Jetty server and checks the KeyProducer endpoint: a request
 * carrying an encrypted coordinate gets the key bytes of that string's version, and a request
 * without the parameter gets a one-byte answer.
 */
package com.sydedex.encrptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class KeyProducerTest {

    @Test
    public void answersKeyOfVersion() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the first connector
        // below.
        Server server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        try {
            String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/KeyProducer";
            EncrptorFactory f = EncrptorFactory.getInstance();
            String s = f.getStrFormCoordinate(116.397428, 200);
            HttpURLConnection c = (HttpURLConnection) new URL(base + "?smdula=" + s).openConnection();
            assertEquals("image/gif", c.getContentType());
            // The expected 33-byte body holds the 13 key bytes of version 200 followed by 20 zero
            // bytes.
            byte[] expected = new byte[33];
            System.arraycopy(f.getKeys(200), 0, expected, 0, 13);
            assertArrayEquals(expected, read(c.getInputStream()));
            assertArrayEquals(new byte[] {-1}, read(new URL(base).openStream()));
        } finally {
            server.stop();
        }
    }

    /**
     * Reads the stream byte by byte until it ends, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }
}
