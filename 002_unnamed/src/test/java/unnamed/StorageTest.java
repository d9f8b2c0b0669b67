/*
 * Tests the scratchpad store FileExistsCheck and the SD store from ServiceLocator.getFileCache
 * directly, without starting the client. A begin followed by rollback must restore both the
 * contents and the free space. A begin followed by commit must persist, so that a new
 * FileExistsCheck sees the change. A write larger than the whole scratchpad must throw and leave
 * no entry, and the SD store must report null bytes and size -1 for a missing entry.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scratchpad and SD stores, in the folder the pom names (doja.storage, doja.spsize). */
public class StorageTest {
    @BeforeClass
    public static void card() {
        // The sd folder under doja.storage is created before any test runs, so the SD store finds
        // a card to use.
        new File(System.getProperty("doja.storage"), "sd").mkdirs();
    }

    @Test
    public void scratchpadTransactionRolledBack() {
        FileExistsCheck sp = new FileExistsCheck();
        sp.write("tx.a", "old".getBytes());
        long free = sp.getFreeSpace();
        sp.begin();
        sp.write("tx.a", "newer".getBytes());
        sp.delete("tx.b");
        sp.write("tx.c", "c".getBytes());
        assertEquals("newer", new String(sp.readBytes("tx.a")));
        // Free space drops by 3, because tx.a grows from 3 to 5 bytes and tx.c adds 1, while
        // deleting tx.b, which this test never wrote, frees nothing.
        assertEquals(free - 3, sp.getFreeSpace());
        sp.rollback();
        assertEquals("old", new String(sp.readBytes("tx.a")));
        assertFalse(sp.exists("tx.c"));
        assertEquals(free, sp.getFreeSpace());
    }

    @Test
    public void scratchpadCommitIsKeptAcrossStarts() {
        FileExistsCheck sp = new FileExistsCheck();
        sp.write("keep.a", "a".getBytes());
        sp.begin();
        sp.write("keep.b", "b".getBytes());
        sp.delete("keep.a");
        sp.commit();
        // A fresh instance can only see what commit stored, not the earlier instance's in-memory
        // state.
        FileExistsCheck again = new FileExistsCheck();
        assertFalse(again.exists("keep.a"));
        assertArrayEquals("b".getBytes(), again.readBytes("keep.b"));
    }

    @Test
    public void scratchpadOverflowLeavesItUnchanged() {
        FileExistsCheck sp = new FileExistsCheck();
        sp.write("big.a", "a".getBytes());
        try {
            // getTotalMemory bytes cannot fit while big.a holds a byte, so this write must throw a
            // RuntimeException.
            sp.write("big.b", new byte[FileExistsCheck.getTotalMemory()]);
            fail();
        } catch (RuntimeException expected) {
        }
        // Checking through a new instance shows that the refused write left nothing in storage
        // either.
        assertFalse(new FileExistsCheck().exists("big.b"));
        assertTrue(sp.exists("big.a"));
    }

    @Test
    public void sdCardTransaction() {
        AccessRecord sd = ServiceLocator.getFileCache();
        assertTrue(sd.isWritable());
        // Deleting first lets the test start without sd.a even if an earlier run committed it.
        sd.delete("sd.a");
        sd.begin();
        sd.write("sd.a", "x".getBytes());
        sd.rollback();
        assertNull(sd.readBytes("sd.a"));
        assertEquals(-1, sd.getSize("sd.a"));
        sd.begin();
        sd.write("sd.a", "xy".getBytes());
        sd.commit();
        assertEquals(2, sd.getSize("sd.a"));
        // After the committed write, lastAccess holds a positive value.
        assertTrue(sd.lastAccess > 0);
    }
}
