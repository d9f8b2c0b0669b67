/*
 * Checks HttpClient.extract against zip archives built in memory: the named entry's bytes come
 * back unchanged, and a name that is absent from the archive ends in a RuntimeException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class HttpClientTest {
    /**
     * Builds a one-entry archive from the string's bytes in the platform charset. Closing the
     * stream writes the archive's end records before the bytes are taken.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(out);
        z.putNextEntry(new ZipEntry(name));
        z.write(content.getBytes());
        z.close();
        return out.toByteArray();
    }

    @Test
    public void extractsTheNamedEntry() throws Exception {
        byte[] data = zip("board", "ニュース,http://news.example/n/,ニュース\n");
        assertEquals("ニュース,http://news.example/n/,ニュース\n", new String(HttpClient.extract(data, "board")));
    }

    @Test
    public void missingEntryFails() throws Exception {
        try {
            HttpClient.extract(zip("thread", "x"), "board");
            // fail() is reached only if extract returns normally for an entry the archive lacks.
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
