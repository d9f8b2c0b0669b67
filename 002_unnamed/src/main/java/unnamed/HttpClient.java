/*
 * Unpacks one named entry from a zip response with the platform JarInflater and returns its bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.nttdocomo.util.JarInflater;

/**
 * サーバ応答 (zip) から名前の項目を取り出します。
 */
public final class HttpClient {
    private HttpClient() {
    }

    /**
     * zip の項目を展開する。
     *
     * @param data zip
     * @param name 項目名 ("board", "thread", "datfile")
     * @return byte[] 項目の内容
     */
    public static byte[] extract(byte[] data, String name) {
        return extractRecord(data, 0, data.length, name);
    }

    /**
     * data[off] から len バイトの zip の項目を展開する。
     */
    public static byte[] extractRecord(byte[] data, int off, int len, String name) {
        try {
            // The slice is copied because JarInflater takes a whole array; off and len must lie
            // inside data.
            byte[] zip = new byte[len];
            System.arraycopy(data, off, zip, 0, len);
            JarInflater jar = new JarInflater(zip);
            InputStream in = jar.getInputStream(name);
            // A missing entry is reported as an unchecked exception that names it.
            if (in == null) {
                throw new RuntimeException(name + "がありません");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            jar.close();
            return out.toByteArray();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
