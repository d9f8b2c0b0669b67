package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** A list kept in the scratchpad, saved and read back (the entries and list are the simplest the base takes). */
public class RecordListTest {
    static final class Entry extends BoardEntry {
        public String getKind() {
            return "\"" + dirName + "\",\"" + fileName + "\"\n";
        }

        public boolean matches(BoardEntry e) {
            return fileName.equals(e.fileName);
        }

        public void setArgs(String[] a) {
            dirName = a[0];
            fileName = a[1];
        }

        public String describe(int n) {
            return dirName;
        }
    }

    static final class List extends CachedScreenBase {
        public String getCacheKey() {
            return "TESTLIST";
        }

        public BoardEntry createEntry() {
            return new Entry();
        }
    }

    @BeforeClass
    public static void phone() {
        new File(System.getProperty("doja.storage")).mkdirs();
    }

    private static Entry entry(String name, String url) {
        Entry e = new Entry();
        e.dirName = name;
        e.fileName = url;
        return e;
    }

    @Test
    public void savedAndReadBack() {
        List list = new List();
        list.addItem(entry("a,1", "http://a/"));
        list.addItem(entry("b", "http://b/"));
        list.addItem(entry("b again", "http://b/"));

        List read = new List();
        read.loadFromCache();
        assertEquals(2, read.size());
        assertEquals("b", ((Entry) read.elementAt(0)).dirName);
        assertEquals("a,1", ((Entry) read.elementAt(1)).dirName);

        read.removeEntry(entry("", "http://a/"));
        List again = new List();
        again.loadFromCache();
        assertEquals(1, again.size());
        assertNull(again.findEntry(entry("", "http://a/")));
    }
}
