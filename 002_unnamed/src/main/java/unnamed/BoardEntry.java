/*
 * Base for stored records holding a stamp, title and URL; subclasses supply record conversion,
 * matching, parsing and description.
 */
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
    public abstract boolean matches(BoardEntry entry);
    public abstract void readRecord(String[] fields);
    public abstract String describe(int index);

    public final void touchStamp()
    {
        long now;
        now = new Date().getTime();
        // Keeps the low 32 bits of the millisecond clock, written as up to 8 unsigned hex digits.
        stamp = Integer.toHexString((int) now);
    }
}
