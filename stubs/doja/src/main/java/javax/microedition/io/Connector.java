// Stand-in for the phone's CLDC runtime (javax.microedition.io.Connector): opens HTTP connections.
package javax.microedition.io;

import java.io.IOException;

import com.nttdocomo.io.HttpConnection;

public class Connector {
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int READ_WRITE = 3;

    public static Object open(String url, int mode, boolean timeouts) throws IOException {
        return new HttpConnection(url);
    }
}
