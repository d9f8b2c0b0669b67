package unnamed;

import java.util.Date;

public abstract
class BoardEntry {
    /**
     * タイムスタンプ
     */
    public String stamp = null;
    public String title = null;
    public String url = null;

    public abstract String toRecord();
    public abstract boolean matches(BoardEntry e);
    public abstract void readRecord(String[] a);
    public abstract String describe(int n);

    /**
     * The stamp is the low 32 bits of the current time in milliseconds, written in hex, so it can
     * wrap and repeat.
     */
    public final void touchStamp()
    {
        long d;
        d = new Date().getTime();
        String a;
        a = Integer.toHexString((int) d);
        stamp = a;
    }
}
